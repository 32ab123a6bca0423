// Stand-in for Firebase's internal value encoder context (Firebase is not served here).
package com.google.firebase.k;

import java.io.IOException;

public interface g_2 {
  g_2 c(boolean value) throws IOException;

  g_2 d(String value) throws IOException;
}
