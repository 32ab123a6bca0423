// Stand-in for Firebase's internal Boolean value encoder (Firebase is not served here).
package com.google.firebase.k.i;

import com.google.firebase.k.f_2;

final class c_2 {
  static f_2<Boolean> b() {
    return (value, context) -> context.c(value);
  }
}
