/*
 * Static connectivity helpers: a quick HTTP probe of an address, a runtime permission check, and a
 * check through ConnectivityManager for an active, connected network.
 */
package com.mivorio.dev295341.app341407;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.ContextCompat;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/** Connection checks. checked and permissionGranted keep the one permission lookup services do. */
final class NetworkUtils {
    static boolean checked = false;
    static boolean permissionGranted = false;

    private NetworkUtils() {
    }

    /** True when the address answers within a short time. */
    static boolean isReachable(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(1500);
            connection.setReadTimeout(1500);
            connection.setRequestMethod("HEAD");
            try {
                // Any status counts, so a 404 or 500 still means reachable; getResponseCode gives
                // -1 for a reply that is not valid HTTP. A malformed URL or a timeout raises
                // IOException and yields false.
                return connection.getResponseCode() > 0;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return false;
        }
    }

    static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and no active network both count as not connected.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
