// Stand-in for Firebase's internal provider of the heartbeat storage (Firebase is not served here).
package com.google.firebase.m;

import android.content.Context;

final class a {
    static com.google.firebase.n.b_2<g_2> a(Context context) {
        return () -> d_2.access$100(context);
    }
}
