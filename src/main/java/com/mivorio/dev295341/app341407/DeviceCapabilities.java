/*
 * Static helpers for leaving the app. Manufacturer checks and link rewriting pick which store a
 * link points to, openLink and openInBrowser start view intents, composeEmail starts a mail app,
 * and tryOpenUri sends mivorio links to a screen of this app and other links to an app for their
 * data type. openInBrowser itself lets ActivityNotFoundException reach its caller.
 */
package com.mivorio.dev295341.app341407;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/** What the device offers for links, email, stores and wallpapers, and how links are opened. */
public final class DeviceCapabilities {
    private static final String SAMSUNG_APPS_PACKAGE = "com.sec.android.app.samsungapps";

    private DeviceCapabilities() {
    }

    public static boolean isAmazonDevice() {
        // Build.MANUFACTURER is compared ignoring case, here and in isSamsungDevice.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isSamsungDevice() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** True when this device won't let the app set a wallpaper. */
    public static boolean isWallpaperRestricted() {
        WallpaperManager manager = WallpaperManager.getInstance(MivorioApplication.getInstance());
        // A device without wallpaper support and a policy that forbids the change both count as
        // restricted.
        return !manager.isWallpaperSupported() || !manager.isSetWallpaperAllowed();
    }

    /**
     * A Google Play sublink in Amazon's form: "details?id=pkg" gives "android?p=pkg" and
     * "developer?id=name" gives "android?s=name&showAll=1"; any other link gives "".
     */
    public static String toAmazonSublink(String link) {
        // link must not be null, because startsWith on null throws.
        if (link.startsWith("details?id=")) {
            return "android?p=" + link.substring("details?id=".length());
        } else if (link.startsWith("developer?id=")) {
            return "android?s=" + link.substring("developer?id=".length()) + "&showAll=1";
        }
        return "";
    }

    /**
     * The Samsung store's link for a "details?id=pkg" sublink: the store app's own link when it is
     * installed, else its web page; "" for any other link.
     */
    public static String getSamsungAppsLink(Context context, String link) {
        if (!link.startsWith("details?id=")) {
            return "";
        }
        String packageName = link.substring("details?id=".length());
        try {
            // getPackageInfo throws NameNotFoundException when the store app is absent, and that
            // choice picks the web page instead.
            context.getPackageManager().getPackageInfo(SAMSUNG_APPS_PACKAGE, 0);
            return "samsungapps://ProductDetail/" + packageName;
        } catch (PackageManager.NameNotFoundException e) {
            return "https://galaxystore.samsung.com/detail/" + packageName;
        }
    }

    /** Opens path, or fallbackPath when no app takes path. */
    public static void openLink(Context context, String path, String fallbackPath) {
        try {
            // Only the case where no app takes path falls back; any other failure reaches the
            // caller.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(path)));
        } catch (ActivityNotFoundException e) {
            // A null or empty fallback drops the link without any message.
            if (fallbackPath != null && !fallbackPath.equals("")) {
                openInBrowser(context, fallbackPath);
            }
        }
    }

    public static void openInBrowser(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void composeEmail(Context context, String recipient, String subject, String text) {
        // ACTION_SENDTO with a bare mailto: address limits the choice to email apps; the recipient
        // travels in EXTRA_EMAIL as a one-element array.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { recipient });
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // With no email app, a short toast is the only result.
            Toast.makeText(context, R.string.no_email_clients_configured, Toast.LENGTH_SHORT).show();
        }
    }

    /** The address a link is handed on with; the number that comes with it is not read here. */
    public static Uri resolveUri(Uri uri, int code) {
        return toExternalUri(uri);
    }

    public static Uri toExternalUri(Uri uri) {
        return uri.normalizeScheme();
    }

    /** sms and smsto links go to a messaging app; any other link is viewed. */
    public static Intent buildIntent(Uri uri, String scheme) {
        // The comparison is exact, so a scheme of "SMS" is treated as a link to view.
        boolean message = "sms".equals(scheme) || "smsto".equals(scheme);
        return new Intent(message ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    /**
     * A mivorio link, mivorio://Screen/page.html, opens that screen of this app on the page; any
     * other link, such as a file to download, goes to an app for its type. False when nothing
     * takes it.
     */
    public static boolean tryOpenUri(Activity activity, Uri uri) {
        Intent intent;
        if (UriHelper.isMivorioLink(uri)) {
            try {
                intent = new Intent(activity, Class.forName(activity.getPackageName() + "." + uri.getHost()));
            } catch (ClassNotFoundException e) {
                return false;
            }
            // The page path, /page.html in that example, travels under this extra for the opened
            // screen to read.
            intent.putExtra("com.mivorio.dev295341.app341407.NAVIGATION_PAGE", uri.getPath());
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            // The MIME type comes from UriHelper for this address, so an app that handles that
            // type receives it.
            intent.setDataAndType(uri, UriHelper.getMimeType(uri));
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
