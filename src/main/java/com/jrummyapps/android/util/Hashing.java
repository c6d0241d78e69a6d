/*
 * Digests bytes with a named MessageDigest algorithm and writes bytes as hex text; together,
 * toHex(digest(data, "MD5")) gives a 32-character checksum.
 */
package com.jrummyapps.android.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Hashing {

  /**
   * @param algorithm A {@link MessageDigest} algorithm name, such as "MD5"
   * @throws IllegalArgumentException if the algorithm is not available
   */
  public static byte[] digest(byte[] data, String algorithm) {
    try {
      return MessageDigest.getInstance(algorithm).digest(data);
    } catch (NoSuchAlgorithmException e) {
      // The checked exception becomes an unchecked one, so callers need no try block.
      throw new IllegalArgumentException(e);
    }
  }

  /** @return The bytes as lowercase hex, two digits each */
  public static String toHex(byte[] bytes) {
    StringBuilder hex = new StringBuilder(bytes.length * 2);
    for (byte b : bytes) {
      // Masking with 0xF drops the sign bits that the shift carries in: byte 0xAB (-85) gives the
      // digits 'a' and 'b'.
      hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
    }
    return hex.toString();
  }
}
