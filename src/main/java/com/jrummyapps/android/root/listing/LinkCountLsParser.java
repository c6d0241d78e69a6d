/*
 * Turns one line of ls -l output that may carry a link count into an LsEntry. The line regex is
 * handed to LsLineParser. parseLine reads the capture groups and leaves name splitting, link
 * resolving, size and date parsing to the inherited helpers. Every failure, from a line that
 * doesn't match to a bad number, leaves as an LsParseException that names the line.
 */
package com.jrummyapps.android.root.listing;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parser for `ls -l` output that includes a link count column.
 */
public class LinkCountLsParser extends LsLineParser {

    /**
     * Pattern for a single ls -l output line.
     */
    private static final Pattern LINK_COUNT_LINE_PATTERN = Pattern.compile("^\\s*(\\d+)?\\s?" + // inode (optional)
            "([rwxSTstdcb\\-lp?]{10})\\s+" + // permissions
            "(\\d+)?\\s?" + // link count (optional)
            "(\\S+)\\s+" + // owner
            "(\\S+)\\s+" + // group
            "([0-9,]+)?\\s+" + // size (optional)
            "(\\d+)?\\s?" + // unused number (optional)
            "([0-9\\-]{10}\\s+[0-9:]{5}|[A-Z][a-z]{2}\\s+[0-9]{1,2}\\s+[0-9:]{4,5})" + // date
            "\\s(.*)"); // name


    /**
     * listDirectory goes straight to LsLineParser; this class never reads it.
     */
    public LinkCountLsParser(boolean listDirectory) {
        super(LINK_COUNT_LINE_PATTERN, listDirectory);
    }

    /** {@inheritDoc} */
    @Override public LsEntry parseLine(String dir, String line) throws LsParseException {
        try {
            Matcher matcher = linePattern.matcher(line);
            // matches() must cover the whole line, so a line without ten permission characters or
            // one of the two date forms fails here.
            if (!matcher.matches()) {
                throw new LsParseException("The line does not match the regex");
            }

            // The layout matches the toolbox pattern plus an optional link count in group 3. That
            // shifts the owner to group 4 and the name to group 9. Group 7 is never read.
            String inodeStr = matcher.group(1);
            String perms = matcher.group(2);
            // A missing link count gives hardLinks of -1, and a missing inode gives an inode of
            // -1.
            String linkCountStr = matcher.group(3);
            String user = matcher.group(4);
            String group = matcher.group(5);
            String sizeStr = matcher.group(6);
            String dateStr = matcher.group(8);
            String rawName = matcher.group(9);

            // The first permission character is the type letter, such as 'd' for a directory or
            // 'l' for a link.
            char type = perms.charAt(0);
            // Both helpers get the raw name and the type letter. The name they give becomes the
            // entry's name and path, and the link becomes its canonicalPath.
            String name = stripLinkTarget(rawName, type);
            String link = resolveLinkTarget(dir, rawName, type);

            // parseLongOrDefault is inherited and turns an absent inode column into -1. Of the two
            // parsers, only this one calls hardLinks().
            return LsEntry.builder()
                    .path(joinPath(dir, name))
                    .permissions(perms)
                    .name(name)
                    .link(link)
                    .user(user)
                    .group(group)
                    .size(parseSize(sizeStr, type))
                    .lastModified(parseDate(dateStr))
                    .inode(parseLongOrDefault(inodeStr, -1))
                    .hardLinks(parseIntOrDefault(linkCountStr, -1))
                    .directory(isDirectoryEntry(link, type))
                    .symlink(type == 'l')
                    .type(type)
                    .build();
        } catch (Exception e) {
            // Any failure, including a rejected date, becomes an LsParseException that carries the
            // line.
            throw new LsParseException("Error parsing line: '" + line + "'", e);
        }
    }

    /**
     * Null text, non-integer text and values outside int range all return the default.
     */
    private int parseIntOrDefault(String s, int defaultValue) {
        // For example, "2" gives 2, and null gives the default. "12a" and "99999999999" both throw
        // NumberFormatException and also give the default.
        if (s != null) {
            try {
                return Integer.parseInt(s);
            } catch (NumberFormatException ignored) {
            }
        }
        return defaultValue;
    }
}
