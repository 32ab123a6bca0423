// Stand-in for Firebase's internal component factory (Firebase is not served here).
package com.google.firebase.components;

public interface g_2<T> {
    T a(e_2 container);
}
