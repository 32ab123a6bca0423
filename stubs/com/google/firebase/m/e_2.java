// Stand-in for Firebase's internal heartbeat consumer marker (Firebase is not served here).
package com.google.firebase.m;

public interface e_2 {
}
