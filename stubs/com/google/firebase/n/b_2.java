// Stand-in for Firebase's internal provider interface (Firebase is not served here).
package com.google.firebase.n;

public interface b_2<T> {
    T get();
}
