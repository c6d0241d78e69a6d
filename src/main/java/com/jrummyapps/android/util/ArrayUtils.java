/*
 * Null-tolerant checks on object arrays.
 */
package com.jrummyapps.android.util;

public final class ArrayUtils {

  /** @return {@code true} if the array is null or has no elements */
  public static boolean isEmpty(Object[] array) {
    return array == null || array.length == 0;
  }

  /** @return {@code true} if the array holds an element equal to value; false for a null array */
  public static boolean contains(Object[] array, Object value) {
    if (array != null) {
      for (Object element : array) {
        // A null element matches only a null value; otherwise the element's equals decides, so
        // contains(new String[] {"a"}, "a") is true.
        if (element == null ? value == null : element.equals(value)) {
          return true;
        }
      }
    }
    return false;
  }
}
