// Stand-in for Firebase's internal object encoder context (Firebase is not served here).
package com.google.firebase.k;

import java.io.IOException;

public interface e_2 {
  /** Adds a named field to the object being encoded. */
  e_2 a(String name, Object value) throws IOException;
}
