/*
 * Singleton that maps a file to a MIME type by looking up the file's extension in Android's
 * MimeTypeMap.
 */
package com.jrummyapps.android.util;

import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

public final class DocumentIds {

  private static final DocumentIds INSTANCE = new DocumentIds();

  public static DocumentIds getInstance() {
    return INSTANCE;
  }

  /**
   * @return The MIME type for the file's extension, or "application/octet-stream" when unknown
   */
  public String getMimeType(File file) {
    String name = file.getName();
    int dot = name.lastIndexOf('.');
    // The text after the last dot, lowercased: "Photo.JPG" gives "jpg" and "a.tar.gz" gives "gz";
    // a name without a dot gives an empty extension.
    String extension = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ENGLISH);
    String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    return type != null ? type : "application/octet-stream";
  }
}
