// Stand-in for Firebase's internal encoder configurator (Firebase is not served here).
package com.google.firebase.k.h;

public interface a {
  void a(b_2 config);
}
