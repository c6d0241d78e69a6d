/*
 * Locates shell tools and storage paths for code that runs commands on a possibly rooted device.
 * The storage helpers probe the primary volumes once and cache the winning mount path in
 * primaryPath, and toPrimaryStorage then uses that path to rewrite file paths. Binary lookups
 * check /system/bin first. They then ask the Toybox, BusyBox and Toolbox singletons whether they
 * provide the command, and finally scan StorageUtils.searchPaths and the app's files directory.
 * runWithRemount wraps a batch of shell commands in a read-write remount of the mount points that
 * hold the given files.
 */
package com.jrummyapps.android.binaries;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import com.jrummyapps.android.app.AppContext;
import com.jrummyapps.android.root.superuser.RootInfo;
import com.jrummyapps.android.root.superuser.SuBinary;
import com.jrummyapps.android.binaries.tools.Binary;
import com.jrummyapps.android.binaries.tools.BusyBox;
import com.jrummyapps.android.binaries.tools.Toolbox;
import com.jrummyapps.android.binaries.tools.Toybox;
import com.jrummyapps.android.shell.Shell;
import com.jrummyapps.android.shell.ShellResult;
import com.jrummyapps.android.storage.MountPoint;
import com.jrummyapps.android.storage.StorageManager;
import com.jrummyapps.android.storage.StorageUtils;
import com.jrummyapps.android.storage.StorageVolume;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class BinaryUtils {

    /**
     * Cached result of getPrimaryStoragePath; null until the first call, and read and written only
     * inside that synchronized method.
     */
    private static String primaryPath;

    public static boolean isSuUsable() {
        // The usability check itself is done by the SuBinary singleton; this only reads its flag.
        return SuBinary.getInstance().isUsable;
    }

    public static boolean isRunningAsRoot() {
        return RootInfo.getInstance().isRootUid;
    }

    /**
     * This gets the mount path for the primary shared storage, falling back to a default location.
     * The value is cached in global static var primaryPath.
     *
     * @return mount path for the primary shared storage
     */
    @SuppressLint("SdCardPath")
    public static synchronized String getPrimaryStoragePath() {
        // The probe below runs once per process; later calls return the cached path even if the
        // volumes change.
        if (primaryPath == null) {
            for (StorageVolume volume : StorageManager.getInstance().getVolumes()) {
                if (volume.getType() != StorageVolume.StorageType.PRIMARY) {
                    continue;
                }

                // The file name is the hex form of a random double's bits, so each probe writes to
                // a fresh name.
                String random = Long.toHexString(Double.doubleToLongBits(Math.random()));
                File temp = new File(volume.getPath(), random + ".tmp");
                String command = "echo 'test' > \"%s\"";
                // The write goes through Shell, so success means a shell command could create a
                // file at this volume's path.
                final ShellResult output = Shell.ShellExecutor.run(
                        new String[]{String.format(command, temp.getAbsolutePath())});

                // Cleanup comes before the result check, so the probe file is removed even when
                // this volume is accepted; if File.delete fails, a shell rm is tried instead.
                if (temp.exists() && !temp.delete()) {
                    Shell.ShellExecutor.run(new String[]{String.format("rm \"%s\"", temp.getAbsolutePath())});
                }

                // The first primary volume whose shell write succeeds wins, and the loop stops
                // there.
                if (output.isSuccessful()) {
                    primaryPath = volume.getPath();
                    break;
                }
            }

            // No primary volume accepted the write: use StorageUtils' fallback directory, or the
            // literal /sdcard when that is null.
            if (primaryPath == null) {
                File fallbackDirectory = StorageUtils.getFallbackDirectory();
                if (fallbackDirectory != null) {
                    primaryPath = fallbackDirectory.getAbsolutePath();
                } else { primaryPath = "/sdcard"; }
            }
        }
        return primaryPath;
    }

    public static File toPrimaryStorage(File file) {
        String absPath = file.getAbsolutePath();
        for (StorageVolume volume : StorageManager.getInstance().getVolumes()) {
            if (volume.getType() == StorageVolume.StorageType.PRIMARY) {
                // The trailing separator keeps /storage/emulated/01 from matching a volume at
                // /storage/emulated/0. Example: volume /storage/emulated/0, cached primary path
                // /sdcard and file /storage/emulated/0/Download/a give /sdcard/Download/a.
                if (absPath.startsWith(volume.getPath() + File.separator)) {
                    file = new File(getPrimaryStoragePath()
                            + absPath.substring(volume.getPath().length()));
                    break;
                }
            }
        }
        // Files outside every primary volume come back unchanged.
        return file;
    }

    public static String resolvePrimaryPath(File file) {
        // Same rewrite as toPrimaryStorage, returned as an absolute path string.
        return toPrimaryStorage(file).getAbsolutePath();
    }

    /**
     * Attempts to find the preferred Busybox binary, one of either busybox, toybox or toolbox
     *
     * @return {@link BusyBox}, {@link Toybox} or {@link Toolbox}
     */
    public static Binary getPreferredBinary() {
        // Order of preference: BusyBox if its file exists, else Toybox on Android M and later when
        // present, else Toolbox, which is returned without checking that it exists.
        Binary binary = BusyBox.getInstance();
        if (!binary.exists()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                //noinspection ConstantConditions
                Toybox toybox = Toybox.getInstance();
                if (toybox.exists()) {
                    binary = toybox;
                } else {
                    binary = Toolbox.getInstance();
                }
            } else {
                binary = Toolbox.getInstance();
            }
        }
        return binary;
    }
    
    /**
     * Returns the first hit in this order: an executable file in /system/bin, a Toybox applet (M
     * and later), a BusyBox applet, a Toolbox applet, a file in StorageUtils.searchPaths, then a
     * file in the app's files directory; null if none. Applet hits are command strings such as
     * "<toybox path> ls", not file paths, so they must be run through a shell rather than opened
     * as files.
     */
    public static String findBinary(String binaryName) {
        File file = new File("/system/bin", binaryName);
        if (file.exists() && file.canExecute()) {
            return file.getAbsolutePath();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //noinspection ConstantConditions
            Toybox toybox = Toybox.getInstance();
            if (toybox.exists() && toybox.hasCommand(binaryName)) {
                return toybox.formatCommand(binaryName);
            }
        }

        BusyBox busyBox = BusyBox.getInstance();
        if(busyBox.exists() && busyBox.hasCommand(binaryName)) {
            return busyBox.formatCommand(binaryName);
        }

        Toolbox toolbox = Toolbox.getInstance();
        if(toolbox.exists() && toolbox.hasCommand(binaryName)) {
            return toolbox.formatCommand(binaryName);
        }

        // These later locations only need to exist; unlike /system/bin, they are not checked for
        // execute permission.
        for (String searchPath : StorageUtils.searchPaths) {
            file = new File(searchPath, binaryName);
            if(file.exists()) {
                return file.getAbsolutePath();
            }
        }

        Context context = AppContext.getAppContext();

        // When no app context is available, the files-directory check is skipped and the method
        // falls through to null.
        if (context != null) {
            file = new File(context.getFilesDir(), binaryName);
            if (file.exists()) {
                return file.getAbsolutePath();
            }
        }

        return null;
    }

    /**
     * Try and find a binary. This method searches all possible locations for a binary and returns the absolute path
     * to each instead of checking for the first occurrence.
     * @param binaryName the name of the executable file
     * @return the absolute path to every file by the given name
     */
    public static Set<String> findAllBinaries(String binaryName) {
        // LinkedHashSet keeps the order in which locations are checked (the same order as
        // findBinary) and drops duplicate strings.
        Set<String> paths = new LinkedHashSet<>();

        // Unlike findBinary, the /system/bin entry is added whenever the file exists, whether or
        // not it is executable.
        File file = new File("/system/bin", binaryName);
        if (file.exists()) {
            paths.add(file.getAbsolutePath());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //noinspection ConstantConditions
            Toybox toybox = Toybox.getInstance();
            if (toybox.exists() && toybox.hasCommand(binaryName)) {
                paths.add(toybox.formatCommand(binaryName));
            }
        }

        BusyBox busyBox = BusyBox.getInstance();
        if(busyBox.exists() && busyBox.hasCommand(binaryName)) {
            paths.add(busyBox.formatCommand(binaryName));
        }

        Toolbox toolbox = Toolbox.getInstance();
        if(toolbox.exists() && toolbox.hasCommand(binaryName)) {
            paths.add(toolbox.formatCommand(binaryName));
        }

        for (String searchPath : StorageUtils.searchPaths) {
            file = new File(searchPath, binaryName);
            if(file.exists()) {
                paths.add(file.getAbsolutePath());
            }
        }

        Context context = AppContext.getAppContext();

        if (context != null) {
            file = new File(context.getFilesDir(), binaryName);
            if (file.exists()) {
                paths.add(file.getAbsolutePath());
            }
        }

        return paths;
    }

    /**
     * Used by the Binary constructor to pick the file a tool wraps. It checks only searchPaths and
     * the files directory, and returns binaryName unchanged when nothing is found.
     */
    public static String resolveBinaryPath(String binaryName) {
        for (String searchPath : StorageUtils.searchPaths) {
            File file = new File(searchPath, binaryName);
            if(file.exists()) {
                return file.getAbsolutePath();
            }
        }

        Context context = AppContext.getAppContext();
        if (context != null) {
            File file = new File(context.getFilesDir(), binaryName);
            if (file.exists()) {
                return file.getAbsolutePath();
            }
        }
        return binaryName;
    }

    /**
     *  Remounts a set of mount points in read-write mode, executes multiple shell commands,
     *  then switches the mount points back to read-only mode.
     */
    public static ShellResult runWithRemount(File[] files, String... commands) {
        // Files that MountPoint cannot parse are skipped, and the set drops MountPoints that
        // compare equal, so a shared mount point is remounted once.
        Set<MountPoint> mountPoints = new LinkedHashSet<>();
        for (File file : files) {
            try {
                MountPoint mountPoint = MountPoint.parse(file.getAbsolutePath());
                mountPoints.add(mountPoint);
            } catch (MountPoint.MountException ignored) {}
        }

        // Records, for each remountable mount point, whether switching to rw succeeded; only the
        // ones that succeeded are switched back afterwards.
        Map<MountPoint, Boolean> map = new LinkedHashMap<>();
        for (MountPoint mountPoint : mountPoints) {
            if (mountPoint.isRemountable()) {
                boolean remounted = mountPoint.remount("rw");
                map.put(mountPoint, remounted);
            }
        }

        // The commands run even if no remount succeeded.
        ShellResult result = Shell.ShellExecutor.run(commands);

        for (Map.Entry<MountPoint, Boolean> entry : map.entrySet()) {
            // Each successfully remounted point is set to ro after the commands, whatever their
            // result.
            if (entry.getValue()) {
                entry.getKey().remount("ro");
            }
        }

        return result;
    }

}
