// Stand-in for the answers kit's custom event (CustomEvent, minified as com.c.a.a.k).
package com.c.a.a;

import java.util.LinkedHashMap;
import java.util.Map;

public class k {

  private final String name;
  private final Map<String, String> attributes = new LinkedHashMap<>();

  public k(String name) {
    this.name = name;
  }

  /** Puts a custom attribute. */
  public k a(String key, String value) {
    attributes.put(key, value);
    return this;
  }

  @Override public String toString() {
    return name + " " + attributes;
  }
}
