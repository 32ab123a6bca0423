// Stand-in for Firebase's internal component declaration and its builder (Firebase is not served
// here).
package com.google.firebase.components;

import java.util.ArrayList;
import java.util.List;

public final class d_2<T> {
    private final Class<T> a;
    private final List<q> b;
    private final g_2<T> c;

    private d_2(Class<T> provided, List<q> dependencies, g_2<T> factory) {
        a = provided;
        b = dependencies;
        c = factory;
    }

    public static <T> b_2<T> a(Class<T> provided) {
        return new b_2<>(provided);
    }

    public Class<T> b() {
        return a;
    }

    public List<q> c() {
        return b;
    }

    public g_2<T> d() {
        return c;
    }

    public static final class b_2<T> {
        private final Class<T> a;
        private final List<q> b = new ArrayList<>();
        private g_2<T> c;

        private b_2(Class<T> provided) {
            a = provided;
        }

        public b_2<T> b(q dependency) {
            b.add(dependency);
            return this;
        }

        public b_2<T> e(g_2<T> factory) {
            c = factory;
            return this;
        }

        /**
         * A factory that was never set is passed on as null here, whereas Firebase's builder
         * throws on build.
         */
        public d_2<T> c() {
            return new d_2<>(a, new ArrayList<>(b), c);
        }
    }
}
