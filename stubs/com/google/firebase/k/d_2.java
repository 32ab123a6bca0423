// Stand-in for Firebase's internal object encoder (Firebase is not served here).
package com.google.firebase.k;

import java.io.IOException;

public interface d_2<T> {
  void a(T value, e_2 context) throws IOException;
}
