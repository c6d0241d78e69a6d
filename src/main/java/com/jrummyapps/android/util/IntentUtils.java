package com.jrummyapps.android.util;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.jrummyapps.android.app.AppContext;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IntentUtils {

	/**
	 * Resolves a given intent.
	 * @param intent to resolve.
	 * @return {@code true} if the intent was resolved and can be used.
	 */
	public static boolean isResolvable(Intent intent) {
		// Any exception from the query is printed and counts as not resolvable.
		boolean isResolvable = false;
		try {
			PackageManager packageManager = AppContext.getAppContext().getPackageManager();
			List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			if (!list.isEmpty()) {
				isResolvable = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return isResolvable;
	}

	/**
	 * Creates an Intent to open a link in application or browser.
	 * @param link to open.
	 * @return the intent
	 */
	public static Intent createWebIntent(String link) {
		if (!link.startsWith("https://") && !link.startsWith("http://")) {
			link = "http://" + link;
		}
		return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
	}

	/**
	 * Creates an Intent to Open the market from a packageName
	 * @param packageName to search for
	 * @return the intent
	 */
	public static Intent marketIntent(String packageName) {
		// Tries the market scheme first and falls back to the web URL. The fallback is not
		// checked, so this never returns null.
		Intent iActivity = new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=" + packageName));
		if (!isResolvable(iActivity)) {
			iActivity = new
					Intent(Intent.ACTION_VIEW, Uri
					.parse("https://play.google.com/store/apps/details?id=" + packageName));
		}

		iActivity.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
				Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

		return iActivity;
	}

	/**
	 * Creates an Intent to open the Amazon Market from a packageName
	 * @param packageName to search for
	 * @return the intent
	 */
	public static Intent amazonIntent(String packageName) {
		// Same pattern as marketIntent: the amzn scheme first, then a web URL that is not checked.
		Intent iActivity = new Intent(Intent.ACTION_VIEW,
				Uri.parse("amzn://apps/android?p=" + packageName));
		if (!isResolvable(iActivity)) {
			iActivity = new
					Intent(Intent.ACTION_VIEW, Uri
					.parse("http://www.amazon.com/gp/mas/dl/android?p=" + packageName));
		}

		iActivity.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
				Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

		return iActivity;
	}

	/**
	 * Creates an Intent to open an app store.
	 * @param packageName to search for
	 * @return the intent
	 */
	public static Intent appStoreIntent(String packageName) {
		// The Amazon intent is tried only when the market intent, including its web fallback, does
		// not resolve. Unlike the two helpers above, this can return null.
		Intent iActivity = marketIntent(packageName);
		if (!isResolvable(iActivity)) {
			iActivity = amazonIntent(packageName);
		}
		if (!isResolvable(iActivity)) {
			iActivity = null;
		}

		if (iActivity != null) {
			iActivity.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
					Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
		}

		return iActivity;
	}

	/**
	 * Creates an Intent to open facebook on the url
	 * @param url to open in facebook
	 * @return the intent
	 */
	public static Intent facebookIntent(String url) {
		// A missing or disabled app leads to a plain VIEW intent on the url.
		try {
			boolean hasFacebook = AppContext.getAppContext().getPackageManager()
					.getApplicationInfo("com.facebook.katana", 0).enabled;
			if (hasFacebook) {
				return new Intent(Intent.ACTION_VIEW, Uri.parse("fb://facewebmodal/f?href=" + url));
			}
		} catch (PackageManager.NameNotFoundException ignored) {
		}
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	}

	/**
	 * Creates an Intent to open twitter on the url
	 * @param url to open in twitter
	 * @return the intent
	 */
	public static Intent twitterIntent(String url) {
		Intent shareIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		try {
			PackageManager pm = AppContext.getAppContext().getPackageManager();
			boolean hasTwitter = pm.getApplicationInfo("com.twitter.android", 0).enabled;
			if (hasTwitter) {
				shareIntent.setPackage("com.twitter.android");
			}
		} catch (PackageManager.NameNotFoundException ignored) {
		}
		return shareIntent;
	}

	/**
	 * Creates an Intent to open instagram on the url
	 * @param url to open in instagram
	 * @return the intent
	 */
	public static Intent instagramIntent(String url) {
		// The intent is targeted at the app only when it is enabled and the url contains a handle.
		Intent shareIntent = new Intent(Intent.ACTION_VIEW);
		try {
			PackageManager pm = AppContext.getAppContext().getPackageManager();
			boolean hasInstagram = pm.getApplicationInfo("com.instagram.android", 0).enabled;
			if (hasInstagram) {
				final Pattern pattern = Pattern.compile("(instagram\\.com/)([a-zA-Z0-9._]+)");
				final Matcher matcher = pattern.matcher(url);
				if (matcher.find()) {
					shareIntent.setData(Uri.parse("http://instagram.com/_u/" + matcher.group(2)));
					shareIntent.setPackage("com.instagram.android");
					return shareIntent;
				}
			}
		} catch (PackageManager.NameNotFoundException ignored) {
		}
		// With no app or no matching handle, the url is opened as-is without a package.
		shareIntent.setData(Uri.parse(url));
		return shareIntent;
	}

	/**
	 * Creates an Intent to open google plus on the url
	 * @param url to open in google plus
	 * @return the intent
	 */
	public static Intent googlePlusIntent(String url) {
		// The intent is pinned to the app's package only when that app is installed and enabled;
		// otherwise any handler may open the url.
		Intent shareIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		try {
			PackageManager pm = AppContext.getAppContext().getPackageManager();
			boolean hasGooglePlus = pm.getApplicationInfo("com.google.android.apps.plus", 0).enabled;
			if (hasGooglePlus) {
				shareIntent.setPackage("com.google.android.apps.plus");
			}
		} catch (PackageManager.NameNotFoundException ignored) {
		}
		return shareIntent;
	}
}
