/*
 * Expects e_2.a() to return the running Kotlin version string, and null when the same class is
 * loaded through a loader that sees only its own code location plus the platform classes, and so
 * no Kotlin runtime.
 */
package com.google.firebase.p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.URL;
import java.net.URLClassLoader;
import kotlin.KotlinVersion;
import org.junit.Test;

public class KotlinVersionTest {
    @Test
    public void kotlinVersionOrNullWithoutKotlin() throws Exception {
        assertEquals(KotlinVersion.CURRENT.toString(), e_2.a());
        URL classes = e_2.class.getProtectionDomain().getCodeSource().getLocation();
        ClassLoader noKotlin = new URLClassLoader(new URL[] {classes}, ClassLoader.getPlatformClassLoader());
        assertNull(noKotlin.loadClass(e_2.class.getName()).getMethod("a").invoke(null));
    }
}
