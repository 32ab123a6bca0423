/*
 * Holds one process-wide RingtoneRepository, a RingtonesProvider created when the class
 * initializes. It is handed out through getInstance or the equivalent Companion.getInstance.
 */
package com.meltalio.birdsoundsringtonesfree.data;

import android.content.Context;

import java.util.ArrayList;

import kotlin.jvm.internal.DefaultConstructorMarker;

public class RingtoneRepository {

    private static RingtoneRepository instance = new RingtonesProvider();

    public static final Companion Companion = new Companion(null);

    // Implemented by subclasses
    public ArrayList<Ringtone> loadRingtones(Context context) {
        // On this base class the call throws NullPointerException, so loadRingtones works only
        // through a subclass that overrides it.
        throw null;
    }

    public static final RingtoneRepository getInstance() {
        return instance;
    }

    public static final class Companion {

        private Companion() {
        }

        public final RingtoneRepository getInstance() {
            return RingtoneRepository.getInstance();
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
