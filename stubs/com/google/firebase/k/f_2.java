// Stand-in for Firebase's internal value encoder (Firebase is not served here).
package com.google.firebase.k;

import java.io.IOException;

public interface f_2<T> {
  void a(T value, g_2 context) throws IOException;
}
