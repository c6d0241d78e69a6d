/*
 * Parses one line of ls -l output in the toolbox layout, which has no link count column, into an
 * LsEntry. The flow is the same as LinkCountLsParser: match the whole line, read the groups, then
 * pass name, link, size and date to the LsLineParser helpers.
 */
package com.jrummyapps.android.root.listing;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parser for ls -l output without a link count column
 */
public class ToolboxLsParser extends LsLineParser {

    /** Pattern for a single ls -l output line */
    private static final Pattern TOOLBOX_LINE_PATTERN = Pattern.compile("^\\s*(\\d+)?\\s?([rwxSTstdcb\\-lp?]{10})\\s+(\\S+)\\s+(\\S+)\\s+([0-9,]+)?\\s+(\\d+)?\\s?([0-9\\-]{10}\\s+[0-9:]{5}|[A-Z][a-z]{2}\\s+[0-9]{1,2}\\s+[0-9:]{4,5})\\s(.*)");

    /**
     * listDirectory is passed on to LsLineParser only.
     */
    public ToolboxLsParser(boolean listDirectory) {
        super(TOOLBOX_LINE_PATTERN, listDirectory);
    }

    /** {@inheritDoc} */
    @Override public LsEntry parseLine(String dir, String line) throws LsParseException {
        try {
            Matcher matcher = linePattern.matcher(line);
            if (!matcher.matches()) {
                // This throw is caught below and wrapped again, so callers see the outer message
                // with the line in it.
                throw new LsParseException("The line does not match the regex");
            }

            // Groups are 1 inode, 2 permissions, 3 owner, 4 group, 5 size, 6 an unused number, 7
            // date, and 8 the name with any link target.
            String inodeStr = matcher.group(1);
            String perms = matcher.group(2);
            String user = matcher.group(3);
            String group = matcher.group(4);
            // The size group is optional. A null sizeStr still goes to parseSize, together with
            // the type.
            String sizeStr = matcher.group(5);
            // The date is either "2019-07-08 12:19" or a month-name form like "Jul 8 12:19".
            String dateStr = matcher.group(7);
            String rawName = matcher.group(8);

            // The first permission character is the file type, such as 'd' or 'l'.
            char type = perms.charAt(0);
            // Name and link come from the same raw text, keyed on the type letter.
            String name = stripLinkTarget(rawName, type);
            String link = resolveLinkTarget(dir, rawName, type);

            // No hardLinks() call is made, so the entry keeps the Builder's default of -1.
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
}
