/*
 * Base for a shell tool binary stored as a CachedFile. Subclasses fill the shared commands set
 * lazily in getCommands, and hasCommand and formatCommand turn that set into lookups and runnable
 * command strings. canExecute caches the result of a one-time shell probe. Both cached values
 * travel through a Parcel, written and read in the same order.
 */
package com.jrummyapps.android.binaries.tools;

import android.os.Parcel;

import com.jrummyapps.android.binaries.BinaryUtils;
import com.jrummyapps.android.files.CachedFile;
import com.jrummyapps.android.shell.Shell;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public abstract class Binary extends CachedFile {

    /**
     * Null means not yet loaded; subclasses assign it inside their synchronized getCommands, and a
     * parcel carries the null state as -1.
     */
    Set<String> commands; // list of command names provided by binary
    private final Object executableLock = new Object();
    private Boolean executable;

    public Binary(String binaryName) {
        super(BinaryUtils.resolveBinaryPath(binaryName));
    }

    /**
     * Must read in the order writeToParcel writes: CachedFile state, the command count (or -1),
     * the names, then the nullable executable flag.
     */
    protected Binary(Parcel in) {
        super(in);
        final int length = in.readInt();
        if (length != -1) {
            String[] commandStrings = new String[length];
            in.readStringArray(commandStrings);
            commands = new TreeSet<>(Arrays.asList(commandStrings));
        }
        executable = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    /**
     * Collects sibling files in this binary's directory whose canonical copy equals this file,
     * such as links that resolve to it, and skips the binary itself. Returns an empty list when
     * the parent is missing or unreadable.
     */
    public List<CachedFile> getLinkedFiles() {
        List<CachedFile> linked = new ArrayList<>();
        CachedFile parent = parentCopy();
        if (parent != null && parent.canRead()) {
            CachedFile[] children = parent.listChildren();
            if (children != null) {
                for (CachedFile file : children) {
                    if (file.equals(this)) {
                        continue;
                    }
                    CachedFile linkFile = file.canonicalCopy();
                    if (linkFile.equals(this)) {
                        linked.add(file);
                    }
                }
            }
        }
        return linked;
    }

    /**
     * Get the list of command names provided by this binary.
     */
    public abstract Set<String> getCommands();

    public boolean hasCommand(String command) {
        // The first call triggers the subclass's command loading.
        return getCommands().contains(command);
    }

    public String formatCommand(String command) {
        // Example: absolutePath /system/bin/toybox and command ls give "/system/bin/toybox ls".
        return String.format("%s %s", absolutePath, command);
    }

    @Override
    public boolean canExecute() {
        // Checked again under executableLock so the shell probe runs at most once in the usual case.
        // True only if the file exists and running it with no arguments succeeds.
        if (executable == null) {
            synchronized (executableLock) {
                if (executable == null) {
                    executable = exists() && Shell.executor.run(absolutePath).isSuccessful();
                }
            }
        }
        return executable;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        if (commands == null) {
            dest.writeInt(-1);
        } else {
            int length = commands.size();
            dest.writeInt(length);
            dest.writeStringArray(commands.toArray(new String[length]));
        }
        dest.writeValue(executable);
    }

}
