// Stand-in for Firebase's internal encoder config (Firebase is not served here).
package com.google.firebase.k.h;

import com.google.firebase.k.d_2;

public interface b_2 {
  <U> b_2 a(Class<U> clazz, d_2<? super U> encoder);
}
