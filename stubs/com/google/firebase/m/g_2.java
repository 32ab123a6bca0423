// Stand-in for Firebase's internal heartbeat storage (Firebase is not served here): keeps the last
// heartbeat per tag and the global one in SharedPreferences.
package com.google.firebase.m;

import android.content.Context;
import android.content.SharedPreferences;

class g_2 {
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private final SharedPreferences a;

    private g_2(Context context) {
        a = context.getSharedPreferences("heartbeat-storage", Context.MODE_PRIVATE);
    }

    static g_2 a(Context context) {
        return new g_2(context);
    }

    /** Whether the heartbeat for the tag is due; when it is, stores millis as its last one. */
    synchronized boolean d(String tag, long millis) {
        return e("sdk:" + tag, millis);
    }

    /** Whether the global heartbeat is due; when it is, stores millis as its last one. */
    synchronized boolean c(long millis) {
        return e("global", millis);
    }

    private boolean e(String key, long millis) {
        if (a.contains(key) && millis - a.getLong(key, 0) < DAY) {
            return false;
        }
        a.edit().putLong(key, millis).apply();
        return true;
    }
}
