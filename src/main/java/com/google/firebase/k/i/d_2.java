package com.google.firebase.k.i;

import com.google.firebase.k.f_2;
import com.google.firebase.k.g_2;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Serializes objects through per-class encoders. A class is in at most one of the two maps, so the
 * latest registration for it wins.
 */
public final class d_2 implements com.google.firebase.k.h.b_2 {
  private static final com.google.firebase.k.d_2<Object> e = a.b();
  private static final f_2<String> f = com.google.firebase.k.i.b_2.b();
  private static final f_2<Boolean> g = c_2.b();
  private static final b_2 h = new b_2();

  /**
   * Object encoders by class. The writers built in f() share this map, so later registrations also
   * affect encoders already returned.
   */
  private final Map<Class<?>, com.google.firebase.k.d_2<?>> a_4 = new HashMap();
  private final Map<Class<?>, f_2<?>> b = new HashMap();
  private com.google.firebase.k.d_2<Object> c = e;
  private boolean d = false;

  /** Registers the default value encoders for String, Boolean and Date. */
  public d_2() {
    m(String.class, f);
    m(Boolean.class, g);
    m(Date.class, h);
  }

  @Override
  public com.google.firebase.k.h.b_2 a(Class clazz, com.google.firebase.k.d_2 encoder) {
    return l(clazz, encoder);
  }

  /** Creates an encoder that writes to a character stream using the registered encoders. */
  public com.google.firebase.k.a f() {
    return new com.google.firebase.k.a() {
      @Override
      public String a(Object value) {
        StringWriter stringWriter = new StringWriter();
        try {
          b(value, stringWriter);
        } catch (IOException unused) {
        }
        return stringWriter.toString();
      }

      @Override
      public void b(Object value, Writer writer)
          throws IOException {
        // A new writer per call, holding the current maps, fallback encoder and flag.
        e_2 json =
            new e_2(
                writer,
                d_2.this.a_4,
                d_2.this.b,
                d_2.this.c,
                d_2.this.d);
        json.i(value, false);
        json.r();
      }
    };
  }

  public d_2 g(com.google.firebase.k.h.a configurator) {
    configurator.a(this);
    return this;
  }

  /** Sets the flag passed to each writer created by {@link #f()}. Default is false. */
  public d_2 h(boolean ignore) {
    d = ignore;
    return this;
  }

  /** Adds an object encoder for a given class, replacing any value encoder for it. */
  public <T> d_2 l(Class<T> clazz, com.google.firebase.k.d_2<? super T> encoder) {
    a_4.put(clazz, encoder);
    b.remove(clazz);
    return this;
  }

  /** Adds a value encoder for a given class, replacing any object encoder for it. */
  public <T> d_2 m(Class<T> clazz, f_2<? super T> encoder) {
    b.put(clazz, encoder);
    a_4.remove(clazz);
    return this;
  }

  private static final class b_2 implements f_2<Date> {
    private static final DateFormat a;

    static {
      // Locale.US keeps the digits and fields independent of the device locale, and 'Z' is a
      // literal, which is why the zone is pinned to UTC below.
      a = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
      a.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public void a(Date value, g_2 writer) throws IOException {
      writer.d(a.format(value));
    }
  }
}
