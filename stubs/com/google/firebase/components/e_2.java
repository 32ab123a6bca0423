// Stand-in for Firebase's internal component container (Firebase is not served here).
package com.google.firebase.components;

import java.util.Set;

public interface e_2 {
    <T> T a(Class<T> clazz);

    <T> Set<T> b(Class<T> clazz);
}
