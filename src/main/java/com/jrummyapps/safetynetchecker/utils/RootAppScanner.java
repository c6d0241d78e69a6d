/*
 * Finds apps that have or grant root access and reports package lists to a remote service.
 * collectRootPackageNames merges names read from superuser apps' own data (config files, SQLite
 * databases, the appops XML), but only with a usable su binary, and posts a copy on the EventBus.
 * scanInstalledRootApps combines that set with a server list and the superuser permission to pick
 * launchable candidates. syncGrantedRootApps and syncXposedModules store the last sent set in
 * Prefs and post only new names. Their network calls are synchronous, which Android rejects on the
 * main thread.
 */
package com.jrummyapps.safetynetchecker.utils;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.crashlytics.android.Crashlytics;
import com.jrummyapps.android.app.AppContext;
import com.jrummyapps.android.files.CachedFile;
import com.jrummyapps.android.prefs.Prefs;
import com.jrummyapps.android.root.db.RootDatabase;
import com.jrummyapps.android.root.io.RootFileReader;
import com.jrummyapps.android.root.superuser.RootInfo;
import com.jrummyapps.android.util.ArrayUtils;
import com.jrummyapps.android.util.HttpUtils;
import com.jrummyapps.android.util.IntentUtils;
import com.jrummyapps.android.util.IoUtils;
import com.jrummyapps.android.util.Logger;
import com.jrummyapps.safetynetchecker.R;
import com.jrummyapps.safetynetchecker.models.AppInfo;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class RootAppScanner {

    /**
     * Names dropped from every harvested list: this app's own package and the non-package entries
     * ADB shell [UID], ADB shell and default.
     */
    private static final String[] excludedPackages = {
            AppContext.getAppContext().getPackageName(),
            "ADB shell [UID]", "ADB shell", "default"
    };

    /**
     * Applied only to server-listed packages in isRootCandidate. Entries ending in a dot match as
     * prefixes and the others must match exactly, so android excludes only that package, not
     * androidx.foo.
     */
    private static final String[] systemPrefixes = {
            "android",
            "com.facebook.katana",
            "com.google.",
            "android.process.",
            "android.sys.",
            "com.android.",
            "com.htc.",
            "com.sec.",
            "com.samsung.",
            "com.lge."
    };

    /**
     * Posted when {@link RootAppScanner#collectRootPackageNames()} is finished
     */
    public static final class ScanResult {
        /**
         * Holds a copy of the set collectRootPackageNames returns, so subscribers and the caller
         * do not share one instance.
         */
        public final Set<String> packages;

        public ScanResult(Set<String> packages) {
            this.packages = packages;
        }
    }

    /**
     * @return true if the specified {@link PackageInfo PackageInfo} is a known root app.
     */
    private static boolean isRootCandidate(PackageInfo packageInfo, Set<String> remotePackages, Set<String> localPackages) {
        // Checks run in order and the first match wins. The app's own package is never a
        // candidate. Requesting android.permission.ACCESS_SUPERUSER or being in the local set
        // always counts, even for system-prefixed names. A server-listed name counts unless it
        // falls under systemPrefixes: com.google.x on the server list alone is rejected, but the
        // same name found in a superuser app's data is accepted.
        if (packageInfo.packageName.equals(AppContext.getAppContext().getPackageName())) {
            return false;
        }
        if (ArrayUtils.contains(packageInfo.requestedPermissions, "android.permission.ACCESS_SUPERUSER")) {
            return true;
        }
        if (localPackages.contains(packageInfo.packageName)) {
            return true;
        }
        if (remotePackages.contains(packageInfo.packageName)) {
            for (String systemPackage : systemPrefixes) {
                if (systemPackage.endsWith(".")
                        ? packageInfo.packageName.startsWith(systemPackage)
                        : packageInfo.packageName.equals(systemPackage)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Parses the "rootapps" value of the remote config and returns a list of {@link AppInfo AppInfo} objects.
     *
     * @param remoteConfig The remote config (from firebase)
     * @return a list of {@link AppInfo AppInfo} objects.
     */
    public static ArrayList<AppInfo> parseRootApps(com.google.firebase.remoteconfig.FirebaseRemoteConfig remoteConfig) {
        // Malformed JSON or a missing key stops parsing. The error is logged and the apps read
        // before it are returned: if the third object lacks icon, two apps come back, and an
        // unparseable value gives an empty list.
        ArrayList<AppInfo> rootApps = new ArrayList<>();
        try {
            String rootAppsJsonStr = remoteConfig.getString("rootapps");
            JSONArray rootsArray = new JSONArray(rootAppsJsonStr);
            for (int i = 0, n = rootsArray.length(); i < n; i++) {
                JSONObject appObj = rootsArray.getJSONObject(i);
                String name = appObj.getString("app_name");
                String description = appObj.getString("description");
                String publisher = appObj.getString("publisher");
                String apkUrl = appObj.getString("url");
                String logoUrl = appObj.getString("icon");
                String pname = appObj.getString("pname");
                Intent downloadIntent = IntentUtils.createWebIntent(apkUrl);
                AppInfo appInfo = new AppInfo(name, description, publisher, downloadIntent, logoUrl, pname, false);
                rootApps.add(appInfo);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        return rootApps;
    }

    /**
     * @return A list of {@link PackageInfo PackageInfo} objects for every installed "Xposed Module".
     */
    public static ArrayList<PackageInfo> getXposedModules() {
        // Uses GET_META_DATA because applicationInfo.metaData stays null without that flag. Keeps
        // packages whose manifest metadata has the xposedmodule key, whatever its value.
        ArrayList<PackageInfo> xposedModules = new ArrayList<>();
        Context context = AppContext.getAppContext();
        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> packages = packageManager.getInstalledPackages(PackageManager.GET_META_DATA);
        for (PackageInfo packageInfo : packages) {
            Bundle metaData = packageInfo.applicationInfo.metaData;
            if (metaData != null && metaData.containsKey("xposedmodule")) {
                xposedModules.add(packageInfo);
            }
        }
        return xposedModules;
    }

    /**
     * @return a list of {@link AppInfo AppInfo} objects that have been detected as "potential" root apps.
     */
    public static ArrayList<AppInfo> scanInstalledRootApps() {
        // GET_PERMISSIONS fills requestedPermissions for isRootCandidate. collectRootPackageNames
        // runs first and posts its ScanResult before the server list is fetched.
        ArrayList<AppInfo> rootApps = new ArrayList<>();
        Context context = AppContext.getAppContext();
        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> packages = packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS);
        Set<String> localPackages = collectRootPackageNames();
        Set<String> remotePackages = new HashSet<>();

        // Grab the packages from the remote server
        try {
            // This is a blocking call. If the fetch or the JSON parse fails, the error is logged
            // and remotePackages keeps only the names added before the failure, so detection
            // relies on the local set and the permission check.
            Request request = new Request.Builder().url("http://service.example/rootapps/get/").build();
            Response response = HttpUtils.execute(request, 2);
            // The response body must be a JSON array of package-name strings.
            JSONArray packageArray = new JSONArray(response.body().string());
            for (int i = 0; i < packageArray.length(); i++) {
                remotePackages.add(packageArray.getString(i));
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        for (PackageInfo packageInfo : packages) {
            if (isRootCandidate(packageInfo, remotePackages, localPackages)) {
                String packageName = packageInfo.packageName;
                // Only apps with a resolvable launch intent are listed, so matching packages
                // without a launcher entry are dropped.
                Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
                if (launchIntent != null && IntentUtils.isResolvable(launchIntent)) {
                    String name = packageInfo.applicationInfo.loadLabel(packageManager).toString();
                    // Falls back to versionCode when versionName is empty, so versionCode 42 gives
                    // the string 42 for the version_s text.
                    String version = TextUtils.isEmpty(packageInfo.versionName) ? String.valueOf(packageInfo.versionCode) : packageInfo.versionName;
                    String desc = AppContext.getAppContext().getString(R.string.version_s, version);
                    // The icon is referenced by a pkg: URI of the package name rather than loaded
                    // here.
                    String iconUri = "pkg:" + packageName;
                    rootApps.add(new AppInfo(name, packageName, desc, launchIntent, iconUri, packageName, true));
                }
            }
        }
        // Sorted by title ignoring case, so Abc comes before bcd.
        Collections.sort(rootApps, new Comparator<AppInfo>() {
            @Override
            public int compare(AppInfo lhs, AppInfo rhs) {
                return lhs.title.compareToIgnoreCase(rhs.title);
            }
        });
        return rootApps;
    }

    /**
     * Collect a list of all root apps that this utility knows how to parse.
     *
     * @return a {@link Set<String> Set<String>} of granted root packages from the device.
     */
    public static Set<String> collectRootPackageNames() {
        // The TreeSet keeps names sorted and unique across sources, so a package listed by two
        // superuser apps appears once. Without a usable su binary, nothing is read or posted and
        // an empty set is returned.
        Set<String> rootPackages = new TreeSet<>();
        RootInfo rootInfo = RootInfo.getInstance();
        if (rootInfo.suBinary.isUsable) {
            rootPackages.addAll(getSuperSuPackages());
            rootPackages.addAll(getKingoSuperuserPackages());
            rootPackages.addAll(getKingRootPackages());
            rootPackages.addAll(getAppOpsSuPackages());
            // Subscribers get a separate copy, so later changes to the returned set do not reach
            // them.
            org.greenrobot.eventbus.EventBus.getDefault().post(new ScanResult(new TreeSet<>(rootPackages)));
        }
        return rootPackages;
    }

    /**
     * Sends the newly found packages from {@link #getXposedModules() getXposedModules} to the server
     * when they changed since the last sync.
     */
    public static void syncXposedModules() {
        // Compares the current module set with the one stored under xposed_modules, and returns
        // without I/O when they are equal. Otherwise it stores the current set first and, if a
        // previous set existed, reduces it to the added names before posting. Stored {a,b} with
        // current {b,c} stores {b,c} and posts [c]. Stored {a,b} with current {a} stores {a} and
        // posts an empty array. With nothing stored, all names are posted.
        ArrayList<PackageInfo> xposedModulePkgs = getXposedModules();
        Set<String> lastSynced = Prefs.getInstance().getStringSet("xposed_modules", null);

        Set<String> xposedModules = new TreeSet<>();
        for (PackageInfo pkg : xposedModulePkgs) {
            xposedModules.add(pkg.packageName);
        }

        // Return early if sync is not needed
        if (lastSynced != null && xposedModules.equals(lastSynced)) {
            return;
        } else {
            Prefs.getInstance().putStringSet("xposed_modules", xposedModules);
            if (lastSynced != null) {
                xposedModules.removeAll(lastSynced);
            }
        }

        try {
            JSONObject object = new JSONObject();
            JSONArray appsToSend = new JSONArray();
            for (String pkg : xposedModules) {
                appsToSend.put(pkg);
            }
            object.put("packages", appsToSend);
            String json = object.toString();
            MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
            RequestBody body = RequestBody.create(mediaType, json);
            Request request = new Request.Builder()
                    .url("http://service.example/xposed/index.php")
                    .post(body)
                    .build();
            // Synchronous POST of a JSON object holding the packages array. Closing the body
            // releases the connection, and only a thrown exception takes the restore path below.
            HttpUtils.getClient().newCall(request).execute().body().close();
        } catch (Exception e) {
            // Not sent: the last sync stands, so the next one sends these again.
            Prefs.getInstance().putStringSet("xposed_modules", lastSynced);
            Crashlytics.logException(e);
        }
    }

    /**
     * Sends the newly granted root packages to the server when they changed since the last sync.
     */
    public static void syncGrantedRootApps(Set<String> rootApps) {
        // Uses the same stored-set diff as syncXposedModules, under granted_root_apps, but changes
        // the argument itself. After the current set is stored, removeAll leaves only the newly
        // granted names in the caller's set: stored {a} with passed {a,b} leaves the caller
        // holding {b}.
        Set<String> lastSynced = Prefs.getInstance().getStringSet("granted_root_apps", null);

        // Return early if sync not needed
        if (lastSynced != null && lastSynced.equals(rootApps)) {
            return;
        } else {
            Prefs.getInstance().putStringSet("granted_root_apps", rootApps);
            if (lastSynced != null) {
                rootApps.removeAll(lastSynced);
            }
        }

        try {
            JSONObject object = new JSONObject();
            JSONArray appsToSend = new JSONArray();
            for (String pkg : rootApps) {
                appsToSend.put(pkg);
            }
            object.put("packages", appsToSend);
            String json = object.toString();
            MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
            RequestBody body = RequestBody.create(mediaType, json);
            Request request = new Request.Builder()
                    .url("http://service.example/rootapps/index.php")
                    .post(body)
                    .build();
            // Same blocking POST as in syncXposedModules, sent to the root apps endpoint.
            HttpUtils.getClient().newCall(request).execute().body().close();
        } catch (Exception e) {
            // Not sent: the last sync stands, so the next one sends these again.
            Prefs.getInstance().putStringSet("granted_root_apps", lastSynced);
            Crashlytics.logException(e);
        }
    }

    /**
     * Collect a list of all root apps that grant root using AppOps.
     *
     * @return a {@link Set<String> Set<String>} of granted root packages from the device.
     */
    public static Set<String> getAppOpsSuPackages() {
        // Returns an empty set below KitKat, when AppOpsManager lacks
        // getPrivacyGuardSettingForPackage, when the appops file is missing or unreadable, and on
        // any parse error, which is logged.
        Set<String> packages = new TreeSet<>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return packages;
        }
        try {
            // The method is only looked up by reflection, never called; builds whose AppOpsManager
            // does not declare it are not scanned.
            AppOpsManager.class.getDeclaredMethod("getPrivacyGuardSettingForPackage", int.class, String.class);
        } catch (NoSuchMethodException e) {
            return packages;
        }

        File opsFile = new File("/data/system/appops.xml");
        try {
            if (!opsFile.exists()) {
                return packages;
            }
            // Read through RootFileReader; a null result ends the scan with an empty set.
            String xmlStr = RootFileReader.read(opsFile);
            if (xmlStr == null) {
                return packages;
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Entities are not expanded
            factory.setExpandEntityReferences(false);
            DocumentBuilder dBuilder = factory.newDocumentBuilder();
            Document document = dBuilder.parse(new InputSource(new StringReader(xmlStr)));
            // Walks pkg, then uid, then op elements, and getElementsByTagName matches all
            // descendants, not only direct children. A package is added when any of its op
            // elements has ns equal to SU: a pkg with n=x holding a uid whose op has ns=SU yields
            // x, while ops with another ns or none add nothing.
            NodeList appList = document.getElementsByTagName("pkg");
            for (int i = 0; i < appList.getLength(); i++) {
                Node pkgNode = appList.item(i);
                if (pkgNode.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                Element packageElement = (Element) pkgNode;
                String packageName = packageElement.getAttribute("n");
                NodeList uidList = packageElement.getElementsByTagName("uid");
                for (int j = 0; j < uidList.getLength(); j++) {
                    Node uidNode = uidList.item(j);
                    if (uidNode.getNodeType() != Node.ELEMENT_NODE) {
                        continue;
                    }
                    Element uidElement = (Element) uidNode;
                    NodeList opList = uidElement.getElementsByTagName("op");
                    for (int k = 0; k < opList.getLength(); k++) {
                        Node opNode = opList.item(k);
                        if (opNode.getNodeType() != Node.ELEMENT_NODE) {
                            continue;
                        }
                        Element operationElement = (Element) opNode;
                        String namespace = operationElement.getAttribute("ns");
                        if (TextUtils.equals(namespace, "SU") && !ArrayUtils.contains(excludedPackages, packageName)) {
                            packages.add(packageName);
                        }
                    }
                }
            }

        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        return packages;
    }

    /**
     * Collect a list of all root apps that grant root using KingRoot.
     *
     * @return a {@link Set<String> Set<String>} of granted root packages from the device.
     */
    private static Set<String> getKingRootPackages() {
        // Reads the pkgName column of every row in the apps table of databases/permissions.sqlite,
        // inside the data directory of the app named by KINGROOT, opened through RootDatabase. If
        // that app is not installed or the file is missing, the set stays empty. Other errors go
        // to Logger rather than Crashlytics.
        Set<String> packages = new TreeSet<>();
        try {
            RootInfo.SuperUserApp kingRoot = RootInfo.SuperUserApp.KINGROOT;
            try {
                ApplicationInfo kingRootApp = AppContext.getAppContext().getPackageManager().getApplicationInfo(kingRoot.packageName, 0);
                CachedFile permissionsDb = new CachedFile(kingRootApp.dataDir, "databases/permissions.sqlite");
                if (permissionsDb.exists()) {
                    RootDatabase database = new RootDatabase(permissionsDb);
                    Cursor cursor = null;
                    try {
                        SQLiteDatabase sqLiteDatabase = database.getDatabase();
                        cursor = sqLiteDatabase.query("apps", new String[]{"pkgName"}, null, null, null, null, null);
                        if (cursor.moveToFirst()) {
                            do {
                                String packageName = cursor.getString(0);
                                if (!ArrayUtils.contains(excludedPackages, packageName)) {
                                    packages.add(packageName);
                                }
                            } while (cursor.moveToNext());
                        }
                    } finally {
                        // Closed in finally so a failed query still releases the cursor and the
                        // database; cursor may still be null here if opening or querying threw.
                        IoUtils.closeQuietly(cursor);
                        IoUtils.closeQuietly(database);
                    }
                }
            } catch (PackageManager.NameNotFoundException ignore) {
                // KingRoot not installed
            }
        } catch (Exception e) {
            Logger.error(e);
        }
        return packages;
    }

    /**
     * Collect a list of all root apps that grant root using Kingo Superuser.
     *
     * @return a {@link Set<String> Set<String>} of granted root packages from the device.
     */
    private static Set<String> getKingoSuperuserPackages() {
        // Reads package_name from the uid_policy table of databases/su.sqlite in the data
        // directory of the KINGO_SUPERUSER app. When that database file is missing or cannot be
        // opened, it falls back to readSuperSuConfig for the same package.
        PackageManager pm = AppContext.getAppContext().getPackageManager();
        Set<String> packages = new TreeSet<>();
        try {
            RootInfo.SuperUserApp kingoSu = RootInfo.SuperUserApp.KINGO_SUPERUSER;
            try {
                ApplicationInfo kingoSuApp = pm.getApplicationInfo(kingoSu.packageName, 0);
                CachedFile permissionsDb = new CachedFile(kingoSuApp.dataDir, "databases/su.sqlite");
                if (permissionsDb.exists()) {
                    try {
                        RootDatabase database = new RootDatabase(permissionsDb);
                        Cursor cursor = null;
                        try {
                            SQLiteDatabase sqLiteDatabase = database.getDatabase();
                            cursor = sqLiteDatabase.query("uid_policy", new String[]{"package_name"}, null, null, null, null, null);
                            if (cursor.moveToFirst()) {
                                do {
                                    String packageName = cursor.getString(0);
                                    if (!ArrayUtils.contains(excludedPackages, packageName)) {
                                        packages.add(packageName);
                                    }
                                } while (cursor.moveToNext());
                            }
                        } finally {
                            IoUtils.closeQuietly(cursor);
                            IoUtils.closeQuietly(database);
                        }
                    } catch (SQLiteCantOpenDatabaseException e) {
                        Set<String> superSuPackages = readSuperSuConfig(RootInfo.SuperUserApp.KINGO_SUPERUSER.packageName);
                        packages.addAll(superSuPackages);
                    }
                } else {
                    Set<String> superSuPackages = readSuperSuConfig(RootInfo.SuperUserApp.KINGO_SUPERUSER.packageName);
                    packages.addAll(superSuPackages);
                }
            } catch (PackageManager.NameNotFoundException ignored) {

            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        return packages;
    }

    /**
     * Collect a list of all root apps that grant root using SuperSU.
     *
     * @return a {@link Set<String> Set<String>} of granted root packages from the device.
     */
    private static Set<String> getSuperSuPackages() {
        return readSuperSuConfig(RootInfo.SuperUserApp.SUPERSU.packageName);
    }

    /**
     * Look at an apps config file and create a Set of the package names for each section in the file.
     *
     * @param packageName The name of the package for the root app.
     * @return a {@link Set<String> Set<String>} of granted root packages from the device.
     */
    private static Set<String> readSuperSuConfig(String packageName) {
        // Reads files/supersu.cfg under the given app's data directory with RootFileReader and
        // takes each bracketed line as a package name, so [com.example.app] gives com.example.app.
        // Names starting with app_user_ and excludedPackages entries are dropped. A missing app or
        // file, or unreadable contents, give an empty set.
        PackageManager pm = AppContext.getAppContext().getPackageManager();
        Set<String> packages = new TreeSet<>();
        try {
            ApplicationInfo superSuApp = pm.getApplicationInfo(packageName, 0);
            File config = new File(superSuApp.dataDir, "files" + File.separator + "supersu.cfg");
            if (config.exists()) {
                String contents = RootFileReader.read(config);
                if (contents != null) {
                    // Splitting on runs of CR and LF handles both line-ending styles and skips
                    // blank lines.
                    String[] lines = contents.split("[\\r\\n]+");
                    for (String line : lines) {
                        if (line.startsWith("[") && line.endsWith("]")) {
                            String listedPackage = line.substring(1, line.length() - 1);
                            if (!ArrayUtils.contains(excludedPackages, listedPackage) && !listedPackage.startsWith("app_user_")) {
                                packages.add(listedPackage);
                            }
                        }
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException ignore) {
            // Package is not installed
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        return packages;
    }

}
