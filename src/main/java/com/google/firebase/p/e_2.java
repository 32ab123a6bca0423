package com.google.firebase.p;

public final class e_2 {
    // Returns null when the class is missing at runtime.
    public static String a() {
        try {
            return f.c_2.e.toString();
        } catch (NoClassDefFoundError e2) {
            return null;
        }
    }
}
