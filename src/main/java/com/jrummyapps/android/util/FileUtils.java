/*
 * File helpers for recursive delete, size formatting, extension lookup and hashing of file
 * contents. Hashing reads through openInputStream. On Lollipop and later, that method first tries
 * the storage-access layer for paths that need document access, then falls back to a plain
 * FileInputStream after checks for existence, type and readability. digest returns null on any
 * read or algorithm failure instead of throwing.
 */
package com.jrummyapps.android.util;

import android.os.Build;

import com.jrummyapps.android.files.storage.StorageAccess;
import com.jrummyapps.android.storage.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * File helper methods
 */
public class FileUtils {

    /**
     * Files are deleted before their parent folder, because a non-empty folder cannot be deleted.
     * The return value covers only the given path itself, not its children.
     */
    public static boolean deleteRecursively(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            File[] files = fileOrDirectory.listFiles();
            // listFiles returns null when the folder cannot be listed, and then only deleting the
            // folder itself is attempted.
            if (files == null) return fileOrDirectory.delete();
            for (File child : files) {
                if (child.isDirectory()) {
                    deleteRecursively(child);
                } else {
                    child.delete();
                }
            }

        }
        return fileOrDirectory.delete();
    }

    /**
     * Get an exact human readable size string
     * eg. for 1400 it returns 1.37KB
     *
     * @param bytes Size in bytes
     * @return A human readable size string
     */
    public static String formatSize(long bytes) {
        return formatSize(bytes, false);
    }

    /**
     * Get a human readable size string
     *
     * @param bytes    Size in bytes
     * @param truncate Round off small decimal values
     * @return A human readable size string
     */
    private static String formatSize(long bytes, boolean truncate) {
        // Each step divides by 1024 once the value is above 900, so 950 bytes shows as "0.93KB"
        // and not "950B".
        float result = bytes;
        String suffix = "B";
        if (result > 900) {
            suffix = "KB";
            result /= 1024;
        }
        if (result > 900) {
            suffix = "MB";
            result /= 1024;
        }
        if (result > 900) {
            suffix = "GB";
            result /= 1024;
        }
        if (result > 900) {
            suffix = "TB";
            result /= 1024;
        }
        if (result > 900) {
            suffix = "PB";
            result /= 1024;
        }
        String value;
        // For example, 1400 becomes 1.367 KB, which is below 10, so without truncate it prints
        // "1.37KB". Values of 100 or more always print with no decimals.
        if (result < 1) {
            value = String.format(Locale.ENGLISH, "%.2f", result);
        } else if (result < 10) {
            if (truncate) {
                value = String.format(Locale.ENGLISH, "%.1f", result);
            } else {
                value = String.format(Locale.ENGLISH, "%.2f", result);
            }
        } else if (result < 100) {
            if (truncate) {
                value = String.format(Locale.ENGLISH, "%.0f", result);
            } else {
                value = String.format(Locale.ENGLISH, "%.2f", result);
            }
        } else {
            value = String.format(Locale.ENGLISH, "%.0f", result);
        }
        return value + suffix;
    }

    public static String getFileExtension(File file) {
        return getExtension(file.getName());
    }

    public static String getExtension(String fileName) {
        int dot = fileName.lastIndexOf(".");
        // dot > 0 means a leading dot does not count, so ".bashrc" gives "" and "a.tar.gz" gives
        // "gz".
        return dot > 0 ? fileName.substring(dot + 1) : "";
    }

    public static String digest(File file, String algorithm) {
        InputStream inputStream = null;

        try {
            inputStream = FileUtils.openInputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            MessageDigest digest = MessageDigest.getInstance(algorithm);

            // read file and process
            do {
                // read returns -1 at end of stream, which ends the loop. A zero-length read is
                // skipped but keeps the loop going.
                read = inputStream.read(buffer);
                if (read > 0) {
                    digest.update(buffer, 0, read);
                }
            } while (read != -1);

            byte[] hash = digest.digest();

            String hexString = "";
            for (byte aHash : hash) {
                // Adding 0x100 forces three hex digits, and substring(1) keeps the last two, so
                // the byte 0x0A becomes "10a", then "0a", then "0A".
                hexString += Integer.toString((aHash & 0xff) + 0x100, 16)
                        .substring(1)
                        .toUpperCase(Locale.ENGLISH);
            }
            return hexString;
        } catch (NoSuchAlgorithmException | IOException ignored) {
        } finally {
            IoUtils.closeQuietly(inputStream);
        }
        // This null is reached only when the algorithm is unknown or the file cannot be opened or
        // read.
        return null;
    }

    /**
     * Calculate the MD5 hash for a {@link File}
     *
     * @param file The file to calculate the hash
     * @return The MD5 hash for the file
     */
    public static String md5(File file) {
        return digest(file, "MD5");
    }

    /**
     * Calculate the SHA1 hash for a {@link File}
     *
     * @param file The file to calculate the hash
     * @return The SHA1 hash for the file
     */
    public static String sha1(File file) {
        return digest(file, "SHA1");
    }

    public static InputStream openInputStream(File file) throws IOException {

        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                && StorageUtils.requiresDocumentAccess(file)) {
            try {
                // If the storage-access layer fails, the exception is only logged, and the
                // plain-file checks below are tried next.
                return StorageAccess.getInstance().openInputStream(file);
            } catch (Exception e) {
                Logger.warn(String.format(Locale.ENGLISH,
                        "Error opening an InputStream for '%s' using DocumentFile.", file.getAbsolutePath()));
            }
        }

        // A missing file, a folder and an unreadable file each throw an IOException with their own
        // message.
        if (file.exists()) {
            if (file.isDirectory()) {
                throw new IOException("File '" + file + "' exists but is a directory");
            }
            if (file.canRead()) {
                return new FileInputStream(file);
            }
            throw new IOException("File '" + file + "' cannot be read");
        } else {
            throw new FileNotFoundException("File '" + file + "' does not exist");
        }
    }

}
