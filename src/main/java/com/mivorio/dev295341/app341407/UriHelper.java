/*
 * Static checks and conversions on android.net.Uri: scheme tests for the app's own links and for
 * web links, an extension test against a fixed download list, a display name, and phone-link
 * normalisation. The extension is taken from the last path segment after its final dot,
 * lowercased, and feeds both the download test and the MIME lookup.
 */
package com.mivorio.dev295341.app341407;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Reads links: their kind, the name to show for them, and their phone number form. */
public final class UriHelper {
    private static final List<String> DOWNLOADS = Arrays.asList(
            "pdf", "zip", "apk", "mp3", "mp4", "epub", "doc", "docx", "xls", "xlsx", "ppt", "pptx");

    private UriHelper() {
    }

    public static boolean isMivorioLink(Uri uri) {
        return "mivorio".equals(uri.getScheme());
    }

    public static boolean isDownloadable(Uri uri) {
        // Extensions are compared in lowercase, so file.PDF counts; a link with no path or no dot
        // gives an empty extension, which is not in the list.
        return DOWNLOADS.contains(extension(uri));
    }

    /** http and https links load in the web view. */
    public static boolean shouldLoadInternally(Uri uri) {
        return "http".equals(uri.getScheme()) || "https".equals(uri.getScheme());
    }

    /** The link's file name, or the whole link when it has no path. */
    public static String getDisplayUrl(Uri uri) {
        String name = uri.getLastPathSegment();
        return name != null ? name : uri.toString();
    }

    public static String formatForDisplay(String text) {
        return Uri.decode(text);
    }

    /** tel://555 and tel:555 both give tel:555. */
    public static Uri normalizePhoneUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        if (number.startsWith("//")) {
            number = number.substring(2);
        }
        return Uri.fromParts("tel", number, null);
    }

    static String getMimeType(Uri uri) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension(uri));
        // Unknown or empty extensions fall back to the generic binary type.
        return type != null ? type : "application/octet-stream";
    }

    private static String extension(Uri uri) {
        String name = uri.getLastPathSegment();
        // lastIndexOf takes the final dot: archive.tar.gz gives gz.
        int dot = name != null ? name.lastIndexOf('.') : -1;
        return dot >= 0 ? name.substring(dot + 1).toLowerCase(Locale.US) : "";
    }
}
