package com.jrummyapps.android.text;

/**
 * Interface for transforming strings
 */
public interface Transformer {

  /**
   * Transforms a string
   *
   * @param str The string to be transformed
   * @return The transformed string
   */
  String transform(String str);
}
