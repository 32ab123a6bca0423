// Stand-in for Firebase's internal thread factory of the heartbeat executor (Firebase is not served
// here).
package com.google.firebase.m;

import java.util.concurrent.ThreadFactory;

final class c_2 {
    static ThreadFactory a() {
        return d_2::access$200;
    }
}
