/*
 * Builds a bug-report email for the current app and hands it to an installed email app. A Builder
 * collects the recipient and options, and sendEmail then does its work in a background task. That
 * task writes logcat.txt and info.txt into a shared bugreport folder in the external cache, adds
 * them as attachments, and wraps one targeted copy of the intent per email app in a chooser. The
 * Activity is started only once the task is back on the main thread, and only if the screen is
 * still alive. cleanReportDir deletes the same folder when the attachments are no longer needed.
 */
package com.jrummyapps.android.util;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.jrummyapps.android.app.AppContext;
import com.jrummyapps.android.binaries.BinaryUtils;
import com.jrummyapps.android.files.CachedFile;
import com.jrummyapps.android.shell.Shell;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BugReporter {

    /**
     * Default subject for every Builder. It is computed when the class loads, so AppContext must
     * already be set up before BugReporter is first touched.
     */
    static final String subjectPrefix = String.format("[BUG_REPORT][%s]", AppContext.getAppContext().getPackageName());
    /**
     * Shared working folder: writeLogcatFile and writeInfoFile create files here, and
     * cleanReportDir deletes it as a whole.
     */
    static final File reportDir = new File(AppContext.getAppContext().getExternalCacheDir(), "bugreport");

    /**
     * Create a builder for the {@link BugReporter}
     *
     * @param activity Needed for starting the {@link Intent}
     * @return A Builder object
     */
    public static Builder builder(final Activity activity) {
        return new Builder(activity);
    }

    /**
     * Get an ordered map of useful info about this app on this device
     *
     * @return A generated map of info
     */
    public static Map<String, String> getAppInfo() {
        // A LinkedHashMap keeps insertion order, so the info file lists the app fields first and
        // then the build fields in sorted order.
        Map<String, String> infoForBug = new LinkedHashMap<>();

        PackageInfo packageInfo;
        // The package manager is looked up once because it is needed both for getPackageInfo and
        // for loadLabel below.
        PackageManager packageManager = AppContext.getAppContext().getPackageManager();
        try {
            packageInfo = packageManager.getPackageInfo(AppContext.getAppContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ex) {
            throw new RuntimeException("What a terrible failure");
        }

        DisplayMetrics dm = AppContext.getAppContext().getResources().getDisplayMetrics();

        infoForBug.put("App name", packageInfo.applicationInfo.loadLabel(packageManager).toString());
        infoForBug.put("Package name", AppContext.getAppContext().getPackageName());
        infoForBug.put("Version name", packageInfo.versionName);
        infoForBug.put("Version code", Integer.toString(packageInfo.versionCode));
        // Height comes before width, so a portrait phone gives something like "1920x1080".
        infoForBug.put("Resolution", dm.heightPixels + "x" + dm.widthPixels);
        infoForBug.put("Density", dm.densityDpi + "dpi (" + DeviceUtils.getDensityBucket() + ")");
        infoForBug.putAll(BugReporter.getBuildInfo());

        return infoForBug;

    }

    /**
     * Generate a map of useful build info to help debug
     *
     * @return An ordered map of relative info about the device
     */
    public static Map<String, String> getBuildInfo() {
        // getDeclaredFields returns only the fields declared directly on Build itself, not those
        // of nested classes such as Build.VERSION.
        Field[] buildFields = android.os.Build.class.getDeclaredFields();

        // Sort fields by name, ignoring case
        Arrays.sort(buildFields, new Comparator<Field>() {
            @Override
            public int compare(Field field, Field field2) {
                // Sorting by name ignoring case makes "BOARD" and "board" order the same, so the
                // map output is alphabetical no matter the case.
                return compareNames(field, field2);
            }

            public int compareNames(Field field, Field field2) {
                return field.getName().compareToIgnoreCase(field2.getName());
            }
        });

        Map<String, String> infoForBug = new LinkedHashMap<>();

        for (Field field : buildFields) {
            // Only public static final fields are used
            int modifiers = field.getModifiers();
            if (Modifier.isPublic(modifiers)
                    && Modifier.isStatic(modifiers)
                    && Modifier.isFinal(modifiers)) {

                //ignore constants that aren't useful
                if (field.getName().equals("IS_DEBUGGABLE"))
                    continue;

                // Fields of any type other than String, String[], long or boolean leave this null,
                // and the isEmpty check below then drops them.
                String fieldValue = null;
                try {

                    // All reads use field.get(null), which works because only static fields reach
                    // this point.
                    if (String.class.isAssignableFrom(field.getType())) // Log string types without encapsulation //
                        fieldValue = (String) field.get(null);
                    else if (String[].class.isAssignableFrom(field.getType())) { // Log arrays without square brackets //
                        // Arrays.toString gives "[arm64-v8a, armeabi]", and the bracket strip
                        // turns it into "arm64-v8a, armeabi".
                        fieldValue = Arrays.toString((String[]) field.get(null));
                        if (fieldValue.startsWith("[") && fieldValue.endsWith("]"))
                            fieldValue = fieldValue.substring(1, fieldValue.length() - 1);
                    } else if (long.class.isAssignableFrom(field.getType())) // Log longs
                        fieldValue = Long.toString((Long) field.get(null));
                    else if (boolean.class.isAssignableFrom(field.getType())) // Log booleans
                        fieldValue = Boolean.toString((Boolean) field.get(null));
                } catch (Exception exc) {
                    // A field that cannot be read is skipped instead of failing the whole report.
                    continue;
                }

                // Only log non empty and known values //
                if (!TextUtils.isEmpty(fieldValue) && !fieldValue.equals("unknown"))
                    infoForBug.put(field.getName().replaceAll("_", " "), fieldValue);
            }
        }

        // Keys have underscores turned into spaces, so SUPPORTED_ABIS is stored as "SUPPORTED
        // ABIS".
        return infoForBug;

    }

    /**
     * Delete the working bugreport directory and all of its contents
     */
    public static void cleanReportDir() {
        Runnable cleanReportDirRunnable = new Runnable() {
            @Override
            public void run() {
                FileUtils.deleteRecursively(reportDir);
            }
        };
        // On the main thread the delete runs on a new thread so disk I/O does not block the UI,
        // and this method returns before the folder is gone. On any other thread it runs inline
        // and has finished when the method returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Thread cleanReportDirThread = new Thread(cleanReportDirRunnable);
            cleanReportDirThread.start();
        } else {
            cleanReportDirRunnable.run();
        }
    }

    private final String email;
    private final boolean attachLogcat;
    private final boolean attachInfo;
    private final String subject;
    private final String body;
    /**
     * A weak reference means the pending AsyncTask does not keep a destroyed Activity in memory.
     * onPostExecute checks it for null.
     */
    final WeakReference<Activity> activityRef;

    BugReporter(Builder builder) {
        this.activityRef = new WeakReference<>(builder.activity);
        this.email = builder.email;
        this.attachLogcat = builder.attachLogcat;
        this.attachInfo = builder.attachInfo;
        this.subject = builder.subject;
        this.body = builder.body;
    }

    public void sendEmail() {

        // Building the intent writes files and may run logcat, so it happens in doInBackground.
        // Only startActivity runs on the main thread, in onPostExecute.
        new AsyncTask<Void, Void, Intent>() {

            @Override
            protected Intent doInBackground(Void... params) {

                Intent emailIntent = createEmailIntent();
                // A mailto SENDTO intent is used only to ask which apps handle email, so that the
                // SEND_MULTIPLE intent is not offered to other share targets.
                Uri emailUri = Uri.fromParts("mailto", email, null);
                Intent targetedIntent = new Intent(Intent.ACTION_SENDTO, emailUri);
                List<ResolveInfo> resInfoList = AppContext.getAppContext().getPackageManager().queryIntentActivities(targetedIntent, 0);

                // build a chooser with one intent per email app
                if (!resInfoList.isEmpty()) {
                    List<Intent> targetedShareIntents = new ArrayList<>();
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        // Each copy is pinned to one email app so that the chooser lists only
                        // those apps.
                        Intent packageIntent = new Intent(emailIntent);
                        packageIntent.setPackage(packageName);
                        ArrayList<Parcelable> uris = (ArrayList<Parcelable>) packageIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                        // From SDK levels above M, each attachment Uri gets an explicit read grant
                        // for that package before the app can open it. createEmailIntent always
                        // puts the EXTRA_STREAM list, so uris is never missing here.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                            for (Parcelable uri : uris) {
                                AppContext.getAppContext().grantUriPermission(packageName, (Uri) uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }
                        }
                        targetedShareIntents.add(packageIntent);
                    }

                    // The last targeted intent becomes the chooser's main target, and the rest go
                    // in EXTRA_INITIAL_INTENTS. With three email apps, for example, one is the
                    // main target and two are extra entries.
                    Intent chooserIntent = Intent.createChooser(
                            targetedShareIntents.remove(targetedShareIntents.size() - 1),
                            null);

                    Intent[] intentArray = targetedShareIntents.toArray(new Intent[targetedShareIntents.size()]);
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
                    emailIntent = chooserIntent;
                }

                // If no email app was found, the plain SEND_MULTIPLE intent is returned unchanged.
                // Starting it may then throw ActivityNotFoundException, which onPostExecute
                // catches.
                return emailIntent;
            }

            @Override
            protected void onPostExecute(Intent intent) {
                Activity activity = activityRef.get();
                // Starting an activity from a finished or finishing Activity is skipped, so a
                // report sent just before leaving the screen is dropped without error.
                if (activity != null && !activity.isFinishing()) {
                    try {
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // The exception message is shown to the user as a toast and also logged.
                        Toaster.show(e.getLocalizedMessage());
                        Logger.error(e);
                    }
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    Intent createEmailIntent() {
        // SEND_MULTIPLE is used because up to two attachments may go in EXTRA_STREAM. The
        // message/rfc822 type asks for email-type handlers.
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        intent.putExtra(Intent.EXTRA_SUBJECT, this.subject);
        intent.putExtra(Intent.EXTRA_TEXT, this.body);
        intent.setType("message/rfc822");

        ArrayList<Uri> extraStreams = new ArrayList<>();

        if (this.attachLogcat) {
            try {
                CachedFile logcat = writeLogcatFile();
                // An attachment is added only if the file exists and can be read, so a failed or
                // skipped write simply leaves it out.
                if (logcat.exists() && logcat.canRead()) {
                    extraStreams.add(logcat.toUri());
                }
            } catch (IOException e) {
                // A logcat failure is logged, and the email still goes out with whatever else was
                // attached.
                Logger.error(e);
            }
        }

        if (this.attachInfo) {
            CachedFile info = writeInfoFile();
            if (info.exists() && info.canRead()) {
                extraStreams.add(info.toUri());
            }
        }

        // The list is always put, even when it is empty, which the per-package grant loop in
        // sendEmail relies on.
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, extraStreams);

        return intent;
    }

    private CachedFile writeLogcatFile() throws IOException {
        OutputStream os = null;
        InputStream logcat = null;

        // mkdirs is called each time because cleanReportDir may have removed the folder since the
        // last report.
        reportDir.mkdirs();

        CachedFile logcatFile = new CachedFile(reportDir, "logcat.txt");
        Process process;

        // "logcat -d" dumps the current log and exits, so copying its stdout ends when the dump
        // ends.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(AppContext.getAppContext(), Manifest.permission.READ_LOGS) == PackageManager.PERMISSION_GRANTED) {
            // We have the READ_LOGS permission, so we can read log normally
            process = Runtime.getRuntime().exec("logcat -d");
            try {
                logcat = new BufferedInputStream(process.getInputStream());
                os = new BufferedOutputStream(new FileOutputStream(logcatFile));
                IoUtils.copy(logcat, os);
            } finally {
                IoUtils.closeQuietly(logcat);
                IoUtils.closeQuietly(os);
                // The process is destroyed in finally so that a failed copy does not leave a child
                // process running.
                process.destroy();
            }
        } else if (BinaryUtils.isSuUsable()) {
            // Let logcat write the log to the file through the shell
            Shell.SU.run(new String[]{"logcat -d -f \"" + logcatFile + "\""});
        }

        return logcatFile;
    }

    private CachedFile writeInfoFile() {
        reportDir.mkdirs();

        CachedFile infoFile = new CachedFile(reportDir, "info.txt");
        // Each entry becomes one "Key: value" line, for example "Version code: 42".
        Map<String, String> info = BugReporter.getAppInfo();
        StringBuilder infoStringBuilder = new StringBuilder();

        for (Map.Entry<String, String> entry : info.entrySet()) {
            infoStringBuilder.append(entry.getKey()).append(": ").append(entry.getValue()).append('\n');
        }

        // Any old file is removed first so that the new write starts from an empty file.
        if (infoFile.exists()) infoFile.delete();
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new FileWriter(infoFile));
            bw.write(infoStringBuilder.toString());
            bw.flush();
        } catch (IOException e) {
            // A partly written file is not attached.
            Logger.error(e);
            // On failure the file is deleted, so the exists() check in createEmailIntent leaves it
            // out.
            infoFile.delete();
        } finally {
            IoUtils.closeQuietly(bw);
        }

        return infoFile;
    }

    /**
     * Defaults: the developer email from AppSettings, both attachments on, the package-tagged
     * subject, and a null body. Only the recipient can be changed here.
     */
    public static final class Builder {
        final Activity activity;
        String email = AppSettings.getDeveloperEmail();
        boolean attachLogcat = true;
        boolean attachInfo = true;
        String subject = subjectPrefix;
        String body;

        Builder(Activity activity) {
            this.activity = activity;
        }

        /**
         * Supply an email address to use for the main To: field
         *
         * @param email The email address
         * @return Builder object
         */
        public Builder setEmail(String email) {
            this.email = email;
            return this;
        }

        /**
         * Finish building and get the new BugReporter object
         *
         * @return A new BugReporter ready to send an email
         */
        public BugReporter build() {
            return new BugReporter(this);
        }

    }
}
