/*
 * Builds an HTML diagnostics report off the main thread and hands it to an email app. start
 * creates the task, and doInBackground calls buildReport, which gathers device info, the last
 * SafetyNetResult, busybox status with file details, and build properties into one HtmlBuilder.
 * onPostExecute then calls sendReport on the main thread. The activity is held only weakly, so the
 * report is dropped if the activity is gone or finishing by the time it is ready.
 */
package com.jrummyapps.safetynetchecker.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.jaredrummler.android.device.DeviceName;
import com.jrummyapps.android.app.AppContext;
import com.jrummyapps.android.files.FileOwners;
import com.jrummyapps.android.files.FilePermission;
import com.jrummyapps.android.files.CachedFile;
import com.jrummyapps.android.util.ArrayUtils;
import com.jrummyapps.android.util.BugReporter;
import com.jrummyapps.android.util.FileUtils;
import com.jrummyapps.android.util.HtmlBuilder;
import com.jrummyapps.safetynetchecker.R;
import com.jrummyapps.safetynetchecker.models.events.SafetyNetResult;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ReportTask extends AsyncTask<Void, Void, String> {

    /**
     * Builds the report in the background and then opens an email app with it.
     *
     * @param activity The activity to use when building the Intent
     */
    public static void start(Activity activity) {
        // THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks instead of waiting on
        // the default serial executor.
        new ReportTask(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Held weakly so a pending task does not keep a closed activity from being garbage-collected;
     * sendReport checks it again.
     */
    private WeakReference<Activity> activityRef;

    private ReportTask(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    /**
     * Runs on the background thread through doInBackground. Sections are separated by a line of
     * box-drawing characters, and each row is a bold key followed by its value and a line break.
     */
    protected String buildReport(Void... params) {
        HtmlBuilder report = new HtmlBuilder();

        // DEVICE INFORMATION
        DeviceName.DeviceInfo dev = DeviceName.getDeviceInfo(AppContext.getAppContext());
        report.paragraph().heading().font().color(0x33999999).append("DEVICE INFORMATION").br().close().close();
        for (KeyValue keyValue : deviceInfoEntries(dev)) {
            report.bold().strong().append(keyValue.key + ": ").close().close().text(keyValue.value).br();
        }

        // SAFETY NET REPORT
        SafetyNetResult safetyNetResult = SafetyNetResult.getLastResult();
        report.line("────────────────");
        report.paragraph().heading().font().color(0x33999999).append("GOOGLE SAFETY NET REPORT").br().close().close();
        report.paragraph().italic("STATUS: ");
        // A missing last result (null) is reported the same way as a failed one.
        if (safetyNetResult != null && safetyNetResult.passed) {
            report.font().color(0xFF99CC00).append(new HtmlBuilder().strong("PASSED").toString()).br().close();
        } else {
            report.font().color(0xFFFF4444).append(new HtmlBuilder().bold().underline().append("DIDN'T").close().append(' ').append("PASSED").close().toString()).br().close();
        }

        // BUSYBOX REPORT
        BusyBoxStatus busybox = BusyBoxStatus.getInstance();
        report.line("────────────────");
        report.paragraph().heading().font().color(0x33999999).append("BUSYBOX REPORT").br().close().close();
        // Only this branch reads the binary's version, file details and applet list.
        if (busybox.installed) {
            report.paragraph().italic("STATUS: ").font().color(0xFF99CC00).append("INSTALLED").br().close();
            report.bold().strong().append("VERSION: ").close().close().text(busybox.binary.getVersion()).br();
            for (KeyValue keyValue : fileEntries(busybox.binary)) {
                report.bold().strong().append(keyValue.key + ": ").close().close().text(keyValue.value).br();
            }
            if (!ArrayUtils.isEmpty(busybox.binaries)) {
                String applets = Arrays.toString(busybox.binaries);
                // Arrays.toString wraps the list in brackets, so [ls, cat] becomes ls, cat; any
                // other shape is left untouched.
                if (applets.startsWith("[") && applets.endsWith("]")) {
                    applets = applets.substring(1, applets.length() - 1);
                }
                report.bold().strong().append("APPLETS: ").close().close().text(applets).br();
            }
        } else {
            report.paragraph().italic("STATUS: ").font().color(0xFFFF4444).append(new HtmlBuilder().bold().bold("NOT").append(" INSTALLED").close().toString()).br().close();
        }

        // BUILD PROPERTIES
        report.line("────────────────");
        report.paragraph().heading().font().color(0x33999999).append("BUILD PROPERTIES").br().close().close();
        // Rows whose build-info key is in this list are skipped; the rest print in the map's
        // iteration order.
        String[] excludedKeys = {"TAGS", "HOST", "USER", "MODEL", "DEVICE", "MANUFACTURER"};
        for (Map.Entry<String, String> entry : BugReporter.getBuildInfo().entrySet()) {
            String key = entry.getKey();
            if (!ArrayUtils.contains(excludedKeys, key)) {
                report.bold().strong().append(key + ": ").close().close().text(entry.getValue()).br();
            }
        }

        // GENERATED FOOTNOTE
        String storeUrl = String.format("https://play.google.com/store/apps/details?id=%s", AppContext.getAppContext().getPackageName());
        // The footnote links to the app's store listing, built from its package name.
        report.br().strong().append("Report generated using ");
        report.link(storeUrl, AppContext.getAppLabel() + " on Google Play").close().close();

        return report.toString();
    }

    /**
     * Runs on the main thread once the report is built. Returns silently when the activity has
     * been collected or is finishing.
     */
    protected void sendReport(String report) {
        Activity activity = activityRef.get();
        if (activity == null || activity.isFinishing()) return;

        // ACTION_SENDTO with a mailto URI limits the apps that can resolve the intent to email
        // handlers.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:contact@company.example"));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.safetynet_report_for_android));
        // The report is passed as the Spanned text that Html.fromHtml yields, not as raw markup.
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(report));
        try {
            // The analytics event is logged before startActivity, so it is recorded even when no
            // app can handle the intent and the catch shows a message instead.
            CustomEvent event = new CustomEvent("emailed root results");
            SafetyNetResult safetyNet = SafetyNetResult.getLastResult();
            event.putCustomAttribute("safetyNetPassed", String.valueOf(safetyNet != null && safetyNet.passed));
            event.putCustomAttribute("busybox", String.valueOf(BusyBoxStatus.getInstance().installed));
            Answers.getInstance().logCustom(event);
            activity.startActivity(emailIntent);
        } catch (ActivityNotFoundException e) {
            UiHelper.showMessageRes(activity, R.string.no_apps_can_perform_this_action);
        }
    }

    /**
     * Skips empty fields and repeats. With marketName Foo and model Foo, MODEL is left out, and
     * CODENAME is left out when it equals the model.
     */
    private List<KeyValue> deviceInfoEntries(DeviceName.DeviceInfo dev) {
        List<KeyValue> keyValues = new ArrayList<>();
        if (!TextUtils.isEmpty(dev.marketName)) keyValues.add(new KeyValue("NAME", dev.marketName));
        if (!TextUtils.isEmpty(dev.model) && !TextUtils.equals(dev.marketName, dev.model)) keyValues.add(new KeyValue("MODEL", dev.model));
        if (!TextUtils.isEmpty(dev.codename) && !TextUtils.equals(dev.codename, dev.model)) keyValues.add(new KeyValue("CODENAME", dev.codename));
        if (!TextUtils.isEmpty(dev.manufacturer)) keyValues.add(new KeyValue("MANUFACTURER", dev.manufacturer));
        return keyValues;
    }

    /**
     * Rows come out in a fixed order: PATH; then PERMISSIONS, UID and GID only when permissions
     * could be read; then SIZE; then LAST MODIFIED when the timestamp passes the cutoff; then MD5
     * and SHA-1.
     */
    private List<KeyValue> fileEntries(CachedFile file) {
        List<KeyValue> keyValues = new ArrayList<>();
        keyValues.add(new KeyValue("PATH", file.absolutePath));

        FilePermission permissions = file.getPermissions();
        if (permissions != null) {
            // Shows the symbolic permissions followed by the octal mode in parentheses. Owner and
            // group are the uid and gid mapped to names by FileOwners.
            String perms = String.format(Locale.US, "%s (%s)", permissions.permissions, permissions.octalMode);
            String owner = FileOwners.getName(permissions.uid);
            String group = FileOwners.getName(permissions.gid);
            keyValues.add(new KeyValue("PERMISSIONS", perms));
            keyValues.add(new KeyValue("UID", owner));
            keyValues.add(new KeyValue("GID", group));
        }
        keyValues.add(new KeyValue("SIZE", FileUtils.formatSize(file.length())));
        long lastModified = file.lastModified();
        // Timestamps at or below this fixed cutoff are left out of the report.
        if (lastModified > 1325376000000L) {
            // From API 18 the pattern is adapted to the default locale's field order; older
            // versions use the fixed pattern as is.
            String format = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                    ? DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMM d, yyyy KK:mm:ss a")
                    : "MMM d, yyyy KK:mm:ss a";
            SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.getDefault());
            keyValues.add(new KeyValue("LAST MODIFIED", dateFormat.format(lastModified)));
        }
        keyValues.add(new KeyValue("MD5", FileUtils.md5(file)));
        keyValues.add(new KeyValue("SHA-1", FileUtils.sha1(file)));

        return keyValues;
    }

    @Override
    protected String doInBackground(Void... params) {
        return buildReport(params);
    }

    @Override
    protected void onPostExecute(String report) {
        sendReport(report);
    }

    /**
     * Immutable report row: a label and its text value.
     */
    static final class KeyValue {
        private final String key;
        private final String value;

        KeyValue(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

}
