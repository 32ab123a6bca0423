// Stand-in for Firebase's internal data encoder (Firebase is not served here).
package com.google.firebase.k;

import java.io.IOException;
import java.io.Writer;

public interface a {
  String a(Object value);

  void b(Object value, Writer writer) throws IOException;
}
