package com.selravo.minesweeper.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.afollestad.materialdialogs.MaterialDialog;
import com.selravo.minesweeper.BuildConfig;
import com.selravo.minesweeper.R;

/**
 * Store pages, web pages and the about dialog.
 */
public class UtilInfos {

	private static final String MARKET = "market://";
	private static final String STORE_WEB = "https://play.google.com/store/";
	private static final String PUBLISHER = "Selravo";

	/**
	 * Opens the store app on the package's page, or its web page when no store app is installed.
	 */
	public static void launchMarketLink(Context context, String packageName) {
		openStore(context, "details?id=" + packageName, "apps/details?id=" + packageName);
	}

	/**
	 * Lists the publisher's apps in the store.
	 */
	public static void searchMarketLink(Context context) {
		openStore(context, "search?q=pub:" + PUBLISHER, "search?q=pub:" + PUBLISHER);
	}

	private static void openStore(Context context, String marketPath, String webPath) {
		try {
			context.startActivity(viewIntent(context, MARKET + marketPath));
		} catch (ActivityNotFoundException e) {
			launchUrl(context, STORE_WEB + webPath);
		}
	}

	public static void launchUrl(Context context, String url) {
		try {
			context.startActivity(viewIntent(context, url));
		} catch (ActivityNotFoundException e) {
			// no browser: nothing to open
		}
	}

	private static Intent viewIntent(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return intent;
	}

	public static void showAbout(Activity activity) {
		if (!activity.isDestroyed() && !activity.isFinishing()) {
			new MaterialDialog.Builder(activity)
					.title(R.string.about)
					.content(activity.getString(R.string.app_name) + " " + BuildConfig.VERSION_NAME)
					.positiveText(R.string.ok)
					.show();
		}
	}
}
