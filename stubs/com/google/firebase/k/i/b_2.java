// Stand-in for Firebase's internal String value encoder (Firebase is not served here).
package com.google.firebase.k.i;

import com.google.firebase.k.f_2;

final class b_2 {
  static f_2<String> b() {
    return (value, context) -> context.d(value);
  }
}
