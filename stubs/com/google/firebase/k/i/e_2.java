// Stand-in for Firebase's internal JSON writer context (Firebase is not served here).
package com.google.firebase.k.i;

import android.util.JsonWriter;

import com.google.firebase.k.f_2;
import com.google.firebase.k.g_2;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

final class e_2 implements com.google.firebase.k.e_2, g_2 {
  private final JsonWriter a;
  private final Map<Class<?>, com.google.firebase.k.d_2<?>> b;
  private final Map<Class<?>, f_2<?>> c;
  private final com.google.firebase.k.d_2<Object> d;
  private final boolean e;

  e_2(Writer writer, Map<Class<?>, com.google.firebase.k.d_2<?>> objectEncoders,
      Map<Class<?>, f_2<?>> valueEncoders, com.google.firebase.k.d_2<Object> fallback,
      boolean ignoreNullValues) {
    a = new JsonWriter(writer);
    a.setLenient(true); // a lone top-level value, such as a string, is allowed
    b = objectEncoders;
    c = valueEncoders;
    d = fallback;
    e = ignoreNullValues;
  }

  @Override
  public e_2 a(String name, Object value) throws IOException {
    if (value == null && e) {
      return this;
    }
    a.name(name);
    return i(value, false);
  }

  @Override
  public e_2 c(boolean value) throws IOException {
    a.value(value);
    return this;
  }

  @Override
  public e_2 d(String value) throws IOException {
    a.value(value);
    return this;
  }

  /** Writes a value. With inline, an object encoder adds its fields to the object already open. */
  e_2 i(Object value, boolean inline) throws IOException {
    Class<?> type = value == null ? null : value.getClass();
    if (value == null) {
      a.nullValue();
    } else if (c.containsKey(type)) {
      ((f_2) c.get(type)).a(value, this);
    } else if (b.containsKey(type) || !(value instanceof Number || value instanceof Collection
        || value instanceof Map || type.isArray())) {
      if (!inline) {
        a.beginObject();
      }
      ((com.google.firebase.k.d_2) b.getOrDefault(type, d)).a(value, this);
      if (!inline) {
        a.endObject();
      }
    } else if (value instanceof Number) {
      a.value((Number) value);
    } else if (value instanceof Map) {
      a.beginObject();
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
        // Any key is turned into a string here, whereas Firebase's JSON encoder takes only String
        // keys and throws an encoding error for any other key.
        a(String.valueOf(entry.getKey()), entry.getValue());
      }
      a.endObject();
    } else {
      // A byte[] comes out here as an array of numbers, whereas Firebase's JSON encoder writes it
      // as one Base64 string.
      a.beginArray();
      Object[] items = value instanceof Collection ? ((Collection<?>) value).toArray() : null;
      for (int k = 0; k < (items != null ? items.length : Array.getLength(value)); k++) {
        i(items != null ? items[k] : Array.get(value, k), false);
      }
      a.endArray();
    }
    return this;
  }

  void r() throws IOException {
    a.flush();
  }
}
