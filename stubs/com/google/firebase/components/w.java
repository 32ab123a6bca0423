// Stand-in for Firebase's internal lazy provider (Firebase is not served here): asks the wrapped
// provider once and keeps the answer.
package com.google.firebase.components;

import com.google.firebase.n.b_2;

public class w<T> implements b_2<T> {
    private b_2<T> a;
    private T b;

    public w(b_2<T> provider) {
        a = provider;
    }

    @Override
    public synchronized T get() {
        if (a != null) {
            b = a.get();
            a = null;
        }
        return b;
    }
}
