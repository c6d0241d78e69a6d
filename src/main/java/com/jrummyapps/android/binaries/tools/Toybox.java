/*
 * Toybox singleton whose command list is read once from the output of running toybox with no
 * arguments.
 */
package com.jrummyapps.android.binaries.tools;

import android.os.Parcel;
import android.os.Parcelable;

import com.jrummyapps.android.shell.Shell;
import com.jrummyapps.android.shell.ShellResult;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

public class Toybox extends Binary {

    private static final Toybox instance = new Toybox();

    public static Toybox getInstance() {
        return instance;
    }

    private Toybox() {
        super("toybox");
    }

    protected Toybox(Parcel in) {
        super(in);
    }

    @SuppressWarnings("WeakerAccess")
    @Override
    public synchronized Set<String> getCommands() {
        if (commands == null) {
            commands = new TreeSet<>();
            // Each output line may hold several names separated by whitespace; for example, "cat
            // ls mv" adds cat, ls and mv. A failed run leaves the empty set cached, so later calls
            // do not retry.
            ShellResult output = Shell.executor.run(absolutePath);
            if (output.isSuccessful()) {
                for (String line : output.output) {
                    Collections.addAll(commands, line.split("\\s+"));
                }
            }
        }
        return commands;
    }


    public static final Parcelable.Creator<Toybox> CREATOR = new Parcelable.Creator<Toybox>() {
        @Override
        public Toybox createFromParcel(Parcel source) {
            return new Toybox(source);
        }

        @Override
        public Toybox[] newArray(int size) {
            return new Toybox[size];
        }
    };
}
