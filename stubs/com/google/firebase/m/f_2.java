// Stand-in for Firebase's internal heartbeat info interface (Firebase is not served here).
package com.google.firebase.m;

public interface f_2 {
    a a(String heartBeatTag);

    enum a {
        NONE, SDK, GLOBAL, COMBINED
    }
}
