/*
 * Supplies the 25 built-in ringtones from three arrays matched by index: asset file names, display
 * names and durations. loadRingtones builds one Ringtone per index and takes its category from
 * getRingtoneInfo. The migrations use this list and the duration array to seed and patch the
 * database.
 */
package com.meltalio.birdsoundsringtonesfree.data;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

import kotlin.Pair;

public final class RingtonesProvider extends RingtoneRepository {

    public static final Companion Companion = new Companion();

    @Override
    public ArrayList<Ringtone> loadRingtones(Context context) {
        ArrayList<Ringtone> ringtones = new ArrayList<>();
        // Only sounds and names are compared; if their lengths differ, nothing is built, the
        // mismatch is reported to Crashlytics and the log, and an empty list is returned.
        if (sounds.length == names.length) {
            for (int i = 0, length = sounds.length; i < length; i++) {
                // getRingtoneInfo is called twice per row, for the category name and then the
                // category index; its result depends only on the index, so both values come from
                // the same pair.
                Ringtone ringtone = new Ringtone(
                    names[i],
                    Companion.getRingtoneInfo(i, context).getFirst(),
                    Companion.getRingtoneInfo(i, context).getSecond(),
                    null,
                    sounds[i],
                    -1L,
                    false,
                    false,
                    false,
                    durations[i]
                );
                ringtones.add(ringtone);
            }
        } else {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Wrong ringtone dataset input: LINKS and NAMES not match"));
            Log.e("RingtonesProvider","Wrong ringtone dataset input: LINKS and NAMES not match");
        }
        return ringtones;
    }

    public static final class Companion {

        private Companion() {

        }

        /**
         * Example: index 3 gives the bird-sounds name with category 1, while index 25 or -1 gives
         * "None" with 0.
         */
        public Pair<String, Integer> getRingtoneInfo(int index, Context context) {
            // indices 0..24 belong to category 1 (bird sounds), any other index to category 0 (None)
            return (0 <= index) && (index <= 24) ? new Pair<>("Bird Sounds Ringtones Free", 1) : new Pair<>("None", 0);
        }

        /**
         * Returns the array itself, and Migration2To3 reads it by index.
         */
        public int[] getDurations() {
            return durations;
        }

    }

    /** STATICS **/

    private static final String[] sounds = new String[]{
            "sound1.mp3",  "sound2.mp3",  "sound3.mp3",  "sound4.mp3",  "sound5.mp3",
            "sound6.mp3",  "sound7.mp3",  "sound8.mp3",  "sound9.mp3",  "sound10.mp3",
            "sound11.mp3", "sound12.mp3", "sound13.mp3", "sound14.mp3", "sound15.mp3",
            "sound16.mp3", "sound17.mp3", "sound18.mp3", "sound19.mp3", "sound20.mp3",
            "sound21.mp3", "sound22.mp3", "sound23.mp3","sound24.mp3", "sound25.mp3"
    };

    /**
     * Names for ringtones, matching the sounds by index
     */
    private final static String[] names = new String[]{
            "Mallard", "Hummingbird", "Nightjar", "Gull", "Stork",
            "Dove", "Hornbill", "Cuckoo", "Pheasants", "Loon",
            "Crane", "Pelican", "Flamingos", "Woodpecker", "Grebe",
            "Albatross", "Parrot", "Penguin", "Owl", "Ostrich",
            "Tinamou", "Trogon", "Eagle", "Crow", "Swan"
    };

    /**
     * Listed in the same order as sounds; Migration2To3 writes durations[i] to the row with id
     * i+1, so 8 goes to id 1 and 15 to id 25.
     */
    private static final int[] durations = {8,15,16,14,30, 7,23,17, 9,15, 16,18,21,11,15, 18,10, 9,13, 2,24,14,13,19,15};

}
