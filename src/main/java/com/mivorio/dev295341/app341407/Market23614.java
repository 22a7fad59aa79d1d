/*
 * Opens the store page named by the Market23614_sublink string resource. The store is chosen by
 * DeviceCapabilities device checks, and openLink gets a web fallback for when the store app cannot
 * handle the link. Each successful branch logs an event and an action and flushes. A view is
 * always logged at the end.
 */
package com.mivorio.dev295341.app341407;

import android.content.Context;
import android.widget.Toast;

public class Market23614 {

	public void runIntent(Context context) {
		String link = context.getApplicationContext().getResources().getString(R.string.Market23614_sublink);

		if (DeviceCapabilities.isAmazonDevice()) {

			String sublink = DeviceCapabilities.toAmazonSublink(link);
			// An empty converted sublink shows an error toast and skips the per-store analytics.
			if (sublink.length() > 0) {

				String path = "amzn://apps/" + sublink;
				String fallbackPath = "http://www.amazon.com/gp/mas/dl/" + sublink;
				DeviceCapabilities.openLink(context, path, fallbackPath);
				Analytics.logEvent("Market", path, null);
				Analytics.logAction("Market", "Amazon", null);
				Analytics.flush();

			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}

		} else if (DeviceCapabilities.isSamsungDevice()) {

			// Samsung Apps
			String pkgName = DeviceCapabilities.getSamsungAppsLink(context, link);
			// Nothing is opened or logged when the lookup returns null or an empty string.
			if (pkgName != null && !pkgName.equals("")) {
				DeviceCapabilities.openLink(context, pkgName, pkgName);
				Analytics.logEvent("Market", pkgName, null);
				Analytics.logAction("Market", "Samsung Apps", null);
				Analytics.flush();
			}

		} else {

			// Google Play
			String path = "market://" + link;
			String fallbackPath = "";
			if (link.startsWith("details?") || link.startsWith("developer?")) {
				fallbackPath = "http://play.google.com/store/apps/" + link;
			} else if (link.startsWith("dev?")) {
				fallbackPath = "https://play.google.com/store/apps/" + link;
			} else {
				fallbackPath = "http://play.google.com/store/" + link;
			}

			DeviceCapabilities.openLink(context, path, fallbackPath);
			Analytics.logEvent("Market", path, null);
			Analytics.logAction("Market", "Google Play", null);
			Analytics.flush();

		}
		// Runs after every branch, including the failed ones.
		Analytics.logView("Market");
		Analytics.flush();
	}
}
