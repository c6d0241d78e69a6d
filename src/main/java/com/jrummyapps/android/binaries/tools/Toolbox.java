/*
 * Toolbox singleton whose command list is the set of names of sibling files that link to the
 * toolbox binary, computed once through getLinkedFiles.
 */
package com.jrummyapps.android.binaries.tools;

import android.os.Parcel;
import android.os.Parcelable;

import com.jrummyapps.android.files.CachedFile;

import java.util.Set;
import java.util.TreeSet;

public class Toolbox extends Binary {

    private static final Toolbox instance = new Toolbox();

    public static Toolbox getInstance() {
        return instance;
    }

    private Toolbox() {
        super("toolbox");
    }

    protected Toolbox(Parcel in) {
        super(in);
    }

    @Override
    public synchronized Set<String> getCommands() {
        if (commands == null) {
            // Example: /system/bin/ls linking to toolbox adds "ls". With no links, the empty set
            // is cached and not rebuilt.
            commands = new TreeSet<>();
            for (CachedFile file : getLinkedFiles()) {
                commands.add(file.name);
            }
        }
        return commands;
    }

    public static final Parcelable.Creator<Toolbox> CREATOR = new Parcelable.Creator<Toolbox>() {
        @Override
        public Toolbox createFromParcel(Parcel source) {
            return new Toolbox(source);
        }

        @Override
        public Toolbox[] newArray(int size) {
            return new Toolbox[size];
        }
    };
}
