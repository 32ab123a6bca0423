/*
 * Asserts the exact JSON text expected from chains on d_2 after a lambda is registered for Bird.
 * It covers a mixed map, a Bird written into a StringWriter after h(true), a class with nothing
 * registered, and a class registered again after f() was called.
 */
package com.google.firebase.k.i;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonEncoderTest {
  static class Bird {
    String name = "Swan";
    /**
     * Left null so the expected strings show how a null field comes out: as null in the first
     * assertion and absent after h(true).
     */
    Object none;
  }

  private final d_2 birds = new d_2().l(Bird.class, (b, c) -> c.a("name", b.name).a("none", b.none));

  @Test
  public void writesJsonToStringOrWriter() throws Exception {
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("bird", new Bird());
    // Date(1) is one millisecond after the epoch, which the expected string writes in UTC as
    // 1970-01-01T00:00:00.001Z.
    m.put("at", new Date(1));
    m.put("ok", true);
    // Mixes an Integer, a Double and an int array, expected as 8, 2.5 and a nested [3].
    m.put("n", Arrays.asList(8, 2.5, new int[] {3}));
    assertEquals("{\"bird\":{\"name\":\"Swan\",\"none\":null},\"at\":\"1970-01-01T00:00:00.001Z\","
        + "\"ok\":true,\"n\":[8,2.5,[3]]}", birds.f().a(m));
    StringWriter w = new StringWriter();
    birds.h(true).f().b(new Bird(), w);
    assertEquals("{\"name\":\"Swan\"}", w.toString());
  }

  @Test
  public void typeWithoutEncoderFailsNamingIt() {
    // A fresh d_2 with nothing registered is expected to throw c_2, with a message ending in the
    // canonical name com.google.firebase.k.i.JsonEncoderTest.Bird.
    Exception e = assertThrows(com.google.firebase.k.c_2.class, () -> new d_2().f().a(new Bird()));
    assertEquals("Couldn't find encoder for type " + Bird.class.getCanonicalName(), e.getMessage());
  }

  @Test
  public void latestRegistrationForAClassWins() {
    // json is taken before both later registrations, yet the expected outputs change after each: m
    // makes a Bird a bare string, then the registration inside g makes it an object with key n.
    com.google.firebase.k.a json = birds.f();
    birds.m(Bird.class, (b, c) -> c.d(b.name));
    assertEquals("\"Swan\"", json.a(new Bird()));
    birds.g(config -> config.a(Bird.class, (b, c) -> c.a("n", b.name)));
    assertEquals("{\"n\":\"Swan\"}", json.a(new Bird()));
  }
}
