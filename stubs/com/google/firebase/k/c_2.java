// Stand-in for Firebase's internal encoding exception (Firebase is not served here).
package com.google.firebase.k;

public final class c_2 extends RuntimeException {
  public c_2(String message) {
    super(message);
  }
}
