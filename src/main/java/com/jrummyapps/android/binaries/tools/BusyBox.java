/*
 * Wraps the busybox binary as a process-wide singleton. Its applet list is loaded once, from
 * --list output or, when that fails, from the function list in the usage text. The version and
 * per-applet usage are read from a fresh shell run on each call. The Installer enum holds
 * installer app package names, each with an optional second proPackageName.
 */
package com.jrummyapps.android.binaries.tools;

import android.os.Parcel;
import android.os.Parcelable;

import com.jrummyapps.android.shell.Shell;
import com.jrummyapps.android.shell.ShellResult;

import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The busybox binary and the applets it provides.
 */
public class BusyBox extends Binary {

    private static final BusyBox instance = new BusyBox();

    public static BusyBox getInstance() {
        return instance;
    }

    private BusyBox() {
        super("busybox");
    }

    protected BusyBox(Parcel in) {
        super(in);
    }

    @Override
    public synchronized Set<String> getCommands() {
        if (commands == null) {
            // --list prints one applet name per line, so each output line becomes a command.
            final ShellResult output = Shell.executor.run(absolutePath + " --list");
            if (output.isSuccessful()) {
                commands = new TreeSet<>(output.output);
            } else {
                // The set is assigned before the fallback runs, so a failed fallback leaves an
                // empty set that is cached and never retried.
                commands = new TreeSet<>();
                final ShellResult usageOutput = Shell.executor.run(absolutePath);
                if (usageOutput.isSuccessful()) {
                    boolean inFunctionList = false;
                    for (String line : usageOutput.output) {
                        // Lines after the marker (matched in any case) are comma-separated names.
                        // For example, " ls, mv, rm," yields ls, mv and rm, because split drops
                        // the trailing empty piece and trim removes the spaces.
                        if (!inFunctionList && line.toLowerCase(Locale.ENGLISH).contains("currently defined functions:")) {
                            inFunctionList = true;
                        } else if (inFunctionList) {
                            for (String command : line.split(",")) {
                                commands.add(command.trim());
                            }
                        }
                    }
                }
            }
        }
        return commands;
    }

    public String getVersion() {
        final ShellResult output = Shell.executor.run(absolutePath);
        // Only the first output line is examined; for example, "BusyBox v1.2 (...)" gives "1.2".
        // Returns null when the run fails or the line does not match.
        if (output.isSuccessful() && output.output.size() >= 1) {
            String line = output.output.get(0);
            Pattern pattern = Pattern.compile("^BusyBox v?([v0-9.]+)");
            Matcher matcher = pattern.matcher(line);
            if (matcher.find()) {
                return matcher.group(1);
            }
        }
        return null;
    }

    public String getUsage(String appletName) {
        // The help text is read from errorOutput, and the exit status is not checked.
        final ShellResult helpOutput = Shell.executor.run(absolutePath + " " + appletName + " --help");
        StringBuilder usage = new StringBuilder();
        boolean inUsage = false;
        String separator = "";
        for (String line : helpOutput.errorOutput) {
            // Everything from the first line that starts with usage: (after trimming, in any case)
            // to the end is kept, joined by newlines; an empty string means no such line was
            // found.
            if (!inUsage && line.trim().toLowerCase(Locale.ENGLISH).startsWith("usage:")) {
                inUsage = true;
            }
            if (inUsage) {
                usage.append(separator).append(line);
                separator = "\n";
            }
        }
        return usage.toString();
    }

    /**
     * Unparcelling builds a new object, separate from the singleton instance.
     */
    public static final Parcelable.Creator<BusyBox> CREATOR = new Parcelable.Creator<BusyBox>() {
        @Override
        public BusyBox createFromParcel(Parcel in) {
            return new BusyBox(in);
        }

        @Override
        public BusyBox[] newArray(int size) {
            return new BusyBox[size];
        }
    };

    public enum Installer {

        JRUMMY_APPS("com.example.busybox.installer", "com.example.busybox.installer.pro"),
        STERICSON("org.example.busybox", "org.example.busybox.donate"),
        MEEFIK("net.example.busybox"),
        NEDIYAKALAPARAMBIL("com.bitcubate.root.busybox.complete"),
        TEAM_TRICKSTER("io.example.busyboxonrails");

        public final String packageName;
        public final String proPackageName;

        /**
         * Installers with a single package leave proPackageName null.
         */
        Installer(String packageName) {
            this(packageName, null);
        }

        Installer(String packageName, String proPackageName) {
            this.packageName = packageName;
            this.proPackageName = proPackageName;
        }
    }

}
