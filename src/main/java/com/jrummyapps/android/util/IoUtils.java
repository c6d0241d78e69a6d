/*
 * Stream helpers: copying one stream into another in 8 KB chunks, and closing without exceptions.
 */
package com.jrummyapps.android.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class IoUtils {

  /**
   * Copies everything left in the input to the output. Neither stream is closed.
   */
  public static void copy(InputStream in, OutputStream out) throws IOException {
    byte[] buffer = new byte[8192];
    int count;
    // read returns -1 only at the end of the stream; each pass writes just the count bytes it
    // filled.
    while ((count = in.read(buffer)) != -1) {
      out.write(buffer, 0, count);
    }
  }

  /**
   * Closes the closeable if it is not null, ignoring any IOException.
   */
  public static void closeQuietly(Closeable closeable) {
    if (closeable != null) {
      try {
        closeable.close();
      } catch (IOException ignored) {
      }
    }
  }
}
