// Stand-in for Firebase's internal factory of the heartbeat component (Firebase is not served here).
package com.google.firebase.m;

import com.google.firebase.components.g_2;

final class b_2 {
    static g_2<f_2> b() {
        return d_2::access$000;
    }
}
