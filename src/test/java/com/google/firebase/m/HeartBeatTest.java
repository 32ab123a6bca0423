/*
 * Checks the list that d_2.b().c() returns and the answers from f_2 instances built against a
 * component container. The test package is instrumented so that ShadowSystemClock moves the clock
 * those answers depend on. Each assertion fixes the expected answer for a tag at a given time:
 * first COMBINED, then NONE for a repeat, SDK for a new tag 12 hours on, and GLOBAL a full day
 * after the start.
 */
package com.google.firebase.m;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import com.google.firebase.components.q;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.google.firebase.m") // its clock is then Robolectric's
public class HeartBeatTest {
    /**
     * Builds a new instance on each call. The container answers a(c) by casting the Application to
     * c, so asking for a type the Application is not throws ClassCastException, and b(c) always
     * returns an empty set.
     */
    private static f_2 heartBeats() {
        return d_2.b().d().a(new com.google.firebase.components.e_2() {
            public <T> T a(Class<T> c) {
                return c.cast(RuntimeEnvironment.getApplication());
            }

            public <T> Set<T> b(Class<T> c) {
                return Collections.emptySet();
            }
        });
    }

    @Test
    public void componentNeedsContextAndConsumersAndKeepsHeartBeatsOnDevice() {
        assertEquals(Arrays.asList(q.i(Context.class), q.j(e_2.class)), d_2.b().c());
        assertEquals(f_2.a.COMBINED, heartBeats().a("fire-core"));
        // A separately built second instance still answers NONE for the same tag, so what the
        // first call recorded is kept outside that instance.
        assertEquals(f_2.a.NONE, heartBeats().a("fire-core"));
    }

    @Test
    public void eachHeartBeatIsDueOnceADay() {
        f_2 info = heartBeats();
        assertEquals(f_2.a.COMBINED, info.a("a"));
        assertEquals(f_2.a.NONE, info.a("a"));
        ShadowSystemClock.advanceBy(Duration.ofHours(12));
        // At 12 hours, tag b, never asked before, is expected to get SDK rather than COMBINED.
        assertEquals(f_2.a.SDK, info.a("b"));
        ShadowSystemClock.advanceBy(Duration.ofHours(12));
        // At 24 hours, b gets GLOBAL although it was answered 12 hours earlier, and a then gets
        // SDK, a day after its first answer.
        assertEquals(f_2.a.GLOBAL, info.a("b"));
        assertEquals(f_2.a.SDK, info.a("a"));
    }
}
