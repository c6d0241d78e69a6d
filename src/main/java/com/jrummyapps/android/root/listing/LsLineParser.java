package com.jrummyapps.android.root.listing;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base class for parsing output from `ls -l` commands.
 * <p>
 * This handles various flavors of the `ls` command (busybox, toolbox, etc.)
 * that may produce slightly different output formats.
 * </p>
 */
public abstract class LsLineParser {

    /** Common date formats used in ls output */
    static final SimpleDateFormat monthDayTimeFormat = new SimpleDateFormat("MMM d HH:mm", Locale.ENGLISH);
    static final SimpleDateFormat monthDayYearFormat = new SimpleDateFormat("MMM d yyyy", Locale.ENGLISH);
    static final SimpleDateFormat isoDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);

    /** Patterns for different date formats */
    static final Pattern monthDayTimePattern = Pattern.compile("([A-Z][a-z]{2})\\s+([0-9]{1,2})\\s+([0-9]{1,2}:[0-9]{1,2})");
    /**
     * Matches a date like "Jul 8 2019". The pattern above matches "Jul 8 12:19".
     */
    static final Pattern monthDayYearPattern = Pattern.compile("([A-Z][a-z]{2})\\s+([0-9]{1,2})\\s+([0-9]{4})");
    /**
     * Matches "2019-07-08 12:19" only, with exactly two digits for the hour and the minute.
     */
    static final Pattern isoDateTimePattern = Pattern.compile("([0-9]{4}-[0-9]{2}-[0-9]{2})\\s+([0-9]{2}:[0-9]{2})");

    /** Current year for date parsing */
    static final int currentYear = Calendar.getInstance().get(Calendar.YEAR);

    /** The regex pattern used to parse ls -l output lines */
    final Pattern linePattern;
    /** If true, an entry's path is the listed path itself instead of the path joined with the name */
    final boolean listDirectory;

    /**
     * Create a new LsLineParser with the specified pattern.
     *
     * @param pattern The regex pattern to use for parsing
     */
    public LsLineParser(Pattern pattern, boolean listDirectory) {
        // Subclass parseLine methods read groups by index, so a pattern and its parseLine must
        // change together.
        this.linePattern = pattern;
        this.listDirectory = listDirectory;
    }

    /**
     * Parses a line of output from an `ls -l` command into an entry.
     *
     * @param dir  The listed path
     * @param line The line to parse
     * @return An entry representing the line
     * @throws LsParseException if the line cannot be parsed
     */
    public abstract LsEntry parseLine(String dir, String line) throws LsParseException;

    /**
     * Exception thrown when ls output cannot be parsed.
     */
    public static class LsParseException extends Exception {

        public LsParseException(String message) {
            super(message);
        }

        public LsParseException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Joins a directory path with a filename, handling trailing slashes appropriately.
     *
     * @param dir      The directory path
     * @param filename The filename to append
     * @return The joined path
     */
    protected String joinPath(String dir, String filename) {
        if(listDirectory) {
            return dir;
        } else {
            // "/system" and "/system/" both join with "bin" to "/system/bin".
            return dir.endsWith(File.separator) ? dir + filename : dir + File.separator + filename;
        }
    }

    /**
     * Parse a date string in various formats.
     *
     * @param dateString The date string to parse
     * @return The timestamp as milliseconds since epoch
     */
    protected long parseDate(String dateString) throws ParseException {
        // parse a date like 2019-07-08 12:19
        if (isoDateTimePattern.matcher(dateString).matches()) {
            // ISO is tried first, then the two month-name forms.
            return isoDateTimeFormat.parse(dateString).getTime();
        }

        // parse a format like MMM dd HH:mm
        Matcher matcher = monthDayTimePattern.matcher(dateString);
        if (matcher.matches()) {
            String month = matcher.group(1);
            String day = matcher.group(2);
            String time = matcher.group(3);
            Date date = monthDayTimeFormat.parse(month + " " + day + " " + time);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // A date from late last year that is parsed early this year lands in the future.
            calendar.set(Calendar.YEAR, currentYear);
            return calendar.getTime().getTime();
        }

        // parse a format like MMM dd yyyy
        matcher = monthDayYearPattern.matcher(dateString);
        if (matcher.matches()) {
            String month = matcher.group(1);
            String day = matcher.group(2);
            String year = matcher.group(3);
            Date date = monthDayYearFormat.parse(month + " " + day + " " + year);
            return date.getTime();
        }

        // we didnt recognize the string, throw an error
        throw new ParseException("Unknown date string: " + dateString, 0);
    }

    /**
     * Gets the size portion of the file listing, or returns a
     * default value if the size cannot be parsed.
     *
     * @param sizeString Size string to parse.
     * @param fileType   The file type character of the entry
     * @return The size of the file or 0 in case of any error
     */
    protected long parseSize(String sizeString, char fileType) {
        // Size stays 0 for null, for the c, d and s types, and for any text that is not a plain
        // long, such as one containing a comma.
        long size = 0;
        if (sizeString != null) {
            switch (fileType) {
                case 'c':
                case 'd':
                case 's':
                    // no size is read for these types
                    break;
                default:
                    // probably a normal file
                    try {
                        size = Long.parseLong(sizeString);
                    } catch (NumberFormatException ignored) {
                    }
            }
        }
        return size;
    }

    /**
     * Strip symlink arrow if the file is a symlink
     *
     * @param name     the name
     * @param fileType the file type
     * @return the stripped name
     */
    protected String stripLinkTarget(String name, char fileType) {
        if (fileType == 'l') {
            // if we're a link, let's update name and dir/sym link accordingly
            int linkArrowIndex = name.lastIndexOf(" -> ");
            if (linkArrowIndex != -1) {
                name = name.substring(0, linkArrowIndex);
            }
        }
        return name;
    }

    /**
     * Resolve symlink if the entry is a symlink
     *
     * @param parent   parent dir
     * @param name     the name of the entry
     * @param fileType the file type
     * @return resolved link
     */
    protected String resolveLinkTarget(String parent, String name, char fileType) {
        String result = null;
        if (fileType == 'l') {
            int linkArrowIndex = name.lastIndexOf(" -> ");
            if (linkArrowIndex != -1) {
                // 4 skips the " -> " separator. A relative target is joined to parent without
                // normalising: "ls -> toybox" in /system/bin gives /system/bin/toybox, and "../x"
                // stays as written.
                result = name.substring(linkArrowIndex + 4);
                // make result an absolute path if it isn't already
                if (!result.startsWith("/")) {
                    result = parent + "/" + result;
                }
            }
        }
        return result;
    }

    /**
     * Check if the entry is a directory
     *
     * @param link     the link target
     * @param fileType the file type
     * @return true if it is a directory
     */
    protected boolean isDirectoryEntry(String link, char fileType) {
        switch (fileType) {
            case 'd':
                return true;
            case 'l':
                if (link != null) {
                    // The target is checked on the local file system with this process's
                    // permissions, so an unreadable target counts as not a directory.
                    File target = new File(link);
                    return !target.isFile() && target.isDirectory();
                }
                break;
        }
        return false;
    }

    /**
     * Parses a long value or returns a default if parsing fails.
     *
     * @param s            The string to parse
     * @param defaultValue The default value to return if parsing fails
     * @return The parsed long or the default value
     */
    protected long parseLongOrDefault(String s, long defaultValue) {
        // Null or unparsable text returns the default.
        if (s != null) {
            try {
                return Long.parseLong(s);
            } catch (NumberFormatException ignored) {
            }
        }
        return defaultValue;
    }
}
