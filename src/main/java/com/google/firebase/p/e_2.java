package com.google.firebase.p;

public final class e_2 {
    // Returns null when the class is missing at runtime.
    public static String a() {
        try {
            return kotlin.KotlinVersion.CURRENT.toString();
        } catch (NoClassDefFoundError e2) {
            return null;
        }
    }
}
