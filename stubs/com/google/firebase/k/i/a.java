// Stand-in for Firebase's internal fallback encoder of the JSON encoder builder (Firebase is not
// served here): it fails for the type that has no encoder.
package com.google.firebase.k.i;

import com.google.firebase.k.c_2;

final class a {
  static com.google.firebase.k.d_2<Object> b() {
    return (value, context) -> {
      throw new c_2("Couldn't find encoder for type " + value.getClass().getCanonicalName());
    };
  }
}
