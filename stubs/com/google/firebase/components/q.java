// Stand-in for Firebase's internal component dependency (Firebase is not served here).
package com.google.firebase.components;

import java.util.Objects;

public final class q {
    private final Class<?> a;
    private final boolean b;

    private q(Class<?> clazz, boolean set) {
        a = clazz;
        b = set;
    }

    /** One instance of the class is required. */
    public static q i(Class<?> clazz) {
        return new q(clazz, false);
    }

    /** All instances of the class, as a set. */
    public static q j(Class<?> clazz) {
        return new q(clazz, true);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof q && ((q) o).a == a && ((q) o).b == b;
    }

    @Override
    public int hashCode() {
        return Objects.hash(a, b);
    }
}
