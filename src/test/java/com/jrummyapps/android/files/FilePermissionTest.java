/*
 * Checks FilePermission's three conversions against a table of Java octal st_mode values, each
 * paired with its ls string and its octal permission string.
 */
package com.jrummyapps.android.files;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FilePermissionTest {

  /** st_mode, its ls string and its octal mode agree both ways, special bits and types included. */
  @Test public void modesAndPermissionStringsAgree() {
    // Example row: 0104755 is a regular file (010) with setuid (4) and 755, giving "-rwsr-xr-x"
    // and "4755". In 0102744 the setgid bit has no group execute, so it shows as a capital S.
    Object[][] modes = {
        {0100644, "-rw-r--r--", "644"}, {0104755, "-rwsr-xr-x", "4755"},
        {0102744, "-rwxr-Sr--", "2744"}, {0102754, "-rwxr-sr--", "2754"},
        {041776, "drwxrwxrwT", "1776"}, {041777, "drwxrwxrwt", "1777"},
        {0120777, "lrwxrwxrwx", "777"}, {020620, "crw--w----", "620"},
        {060660, "brw-rw----", "660"}, {010600, "prw-------", "600"},
        {0140755, "srwxr-xr-x", "755"},
    };
    for (Object[] mode : modes) {
      // The modes are boxed in the Object array, so each one is cast back to Integer.
      assertEquals(mode[1], FilePermission.toSymbolicMode((Integer) mode[0]));
      assertEquals(mode[2], FilePermission.toOctalMode((Integer) mode[0]));
      // The symbolic string is the failure message, so a broken row names itself.
      assertEquals((String) mode[1], mode[2], FilePermission.symbolicToOctal((String) mode[1]));
    }
  }
}
