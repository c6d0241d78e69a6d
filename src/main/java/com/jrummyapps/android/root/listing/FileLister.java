package com.jrummyapps.android.root.listing;

import android.os.Build;

import com.jrummyapps.android.files.CachedFile;
import com.jrummyapps.android.binaries.BinaryUtils;
import com.jrummyapps.android.binaries.tools.Binary;
import com.jrummyapps.android.binaries.tools.BusyBox;
import com.jrummyapps.android.binaries.tools.Toolbox;
import com.jrummyapps.android.binaries.tools.Toybox;
import com.jrummyapps.android.shell.Shell;
import com.jrummyapps.android.shell.ShellException;
import com.jrummyapps.android.util.ArrayUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A class for listing files.
 */
public class FileLister {

    /**
     * volatile makes the double-checked lock below publish a fully built instance.
     */
    private static volatile FileLister instance;

    public static FileLister getInstance() {
        if (instance == null) {
            synchronized (FileLister.class) {
                if (instance == null) {
                    instance = builder().build();
                }
            }
        }
        return instance;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * listPath uses this result as its root flag. Root is requested only when su is usable and
     * the file is either unreadable or one of the listed paths.
     */
    public static boolean shouldListAsRoot(CachedFile file) {
        return BinaryUtils.isSuUsable() && (!file.canRead() || ArrayUtils.contains(new String[]{
                "/", "/proc", "/system/bin", "/system/xbin",
        }, file.absolutePath));
    }

    /**
     * Find a file at path by running a ls. Returns this entry if found,
     * otherwise null.
     *
     * @param path The path of the file to find
     * @return The entry if found, otherwise null
     */
    public static LsEntry findFile(String path) {
        // Uses a fresh lister of the path itself (ls -d), not the shared one. Zero entries and more
        // than one entry both give null.
        FileLister lister = builder().listDirectory(true).build();
        try {
            List<LsEntry> entries = lister.listPath(path);
            return entries.size() == 1 ? entries.get(0) : null;
        } catch (ShellException ignored) {
            return null;
        }
    }

    public static List<LsEntry> listFiles(boolean useRoot, String path) {
        FileLister lister = getInstance();
        try {
            // Any shell failure becomes an empty list, so callers cannot tell it apart from an
            // empty directory.
            return lister.listWithMode(useRoot, path);
        } catch (ShellException ignored) {
            return Collections.emptyList();
        }
    }

    private final boolean listDirectory;
    private final boolean showAll;
    private final boolean showInode;
    private final boolean numericIds;
    private final Binary prefix;
    private final LsLineParser parser;

    FileLister(Builder builder) {
        parser = builder.parser;
        prefix = builder.prefix;
        listDirectory = builder.listDirectory;
        showAll = builder.showAll;
        showInode = builder.showInode;
        numericIds = builder.numericIds;
    }

    /**
     * Build the shell command to list the specified path
     *
     * @param path The path of the directory to list
     * @return The list command
     */
    public String buildCommand(String path) {
        // Only one pass is made: "/a//b" becomes "/a/b", but "/a///b" becomes "/a//b".
        String fixedPath = path.replaceAll("//", "/");
        StringBuilder commandBuilder = new StringBuilder();

        if (prefix != null) {
            commandBuilder.append(prefix.name).append(' ');
        }

        commandBuilder.append("ls -l");
        if (showAll) {
            // Toolbox gets -a. Every other prefix, including none, gets -A.
            if (prefix instanceof Toolbox) {
                commandBuilder.append('a'); // toolbox uses -a for hidden files
            } else {
                commandBuilder.append('A');
            }
        }
        if (listDirectory) {
            commandBuilder.append('d');
        }
        if (showInode) {
            commandBuilder.append('i');
        }
        if (numericIds) {
            commandBuilder.append('n');
        }
        // single quotes keep the shell from expanding anything in the path
        commandBuilder.append(" '").append(fixedPath.replace("'", "'\\''")).append("'");

        // In the quoted path each ' is written as '\'', so a'b becomes 'a'\''b'.
        return commandBuilder.toString();
    }

    /**
     * Lists the given path. If the files should be listed with root
     * permissions will be determined automatically.
     *
     * @param path The path to list
     * @return A list of entries on the given path
     * @throws ShellException if an error occurs while listing the path
     */
    public List<LsEntry> listPath(String path) throws ShellException {
        return listWithMode(shouldListAsRoot(new CachedFile(path)), path);
    }

    /**
     * Lists the given directory with the given mode
     *
     * @param root If true, the command is run with root
     * @param path The path to list
     * @return A list of entries on the given directory
     * @throws ShellException If an error occurs while listing the directory
     */
    public List<LsEntry> listWithMode(boolean root, String path) throws ShellException {
        Shell.Console console = root ? Shell.ShellExecutor.openConsole() : Shell.UserExecutor.openConsole();
        return listParsed(console, path);
    }

    public List<LsEntry> listParsed(Shell.Console console, String path) {
        List<LsEntry> result = new ArrayList<>();
        // Lines that fail to parse are logged and dropped, along with "." and "..", so the result
        // can hold fewer entries than ls printed.
        for (String line : console.run(buildCommand(path)).output) {
            // skip the summary line (example: total 37384)
            if (line.startsWith("total")) {
                continue;
            }
            try {
                LsEntry entry = parser.parseLine(path, line);
                if (".".equals(entry.name)) {
                    continue;
                }
                if ("..".equals(entry.name)) {
                    continue;
                }
                result.add(entry);
            } catch (LsLineParser.LsParseException ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    public static final class Builder {

        LsLineParser parser;
        Binary prefix = BinaryUtils.getPreferredBinary();
        boolean listDirectory = false;
        boolean showAll = true;
        boolean showInode = false;
        boolean numericIds = true;

        Builder() {
        }

        public Builder listDirectory(boolean listDirectory) {
            this.listDirectory = listDirectory;
            return this;
        }

        public FileLister build() {
            // A parser already set is kept. Otherwise one is chosen from the prefix binary type,
            // and only an unrecognised or missing prefix falls back to the SDK level.
            if (parser == null) {
                if (prefix instanceof BusyBox) {
                    parser = new LegacyDateLsParser(listDirectory);
                } else if (prefix instanceof Toybox) {
                    parser = new LinkCountLsParser(listDirectory);
                } else if (prefix instanceof Toolbox) {
                    parser = new ToolboxLsParser(listDirectory);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    parser = new LinkCountLsParser(listDirectory);
                } else {
                    parser = new ToolboxLsParser(listDirectory);
                }
            }
            return new FileLister(this);
        }
    }
}
