/*
 * Reads its feature flags from the extras, builds one PhotoViewerFragment per cursor row, and
 * trims the options menu to the enabled features. Photo downloads run on a worker thread that
 * reports back with a toast. The caption toggle is kept here and pushed into every live page, and
 * new pages start with its current value.
 */
package com.mivorio.dev295341.app341407;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Detail screen of a photo feed: one photo per page with its title and text. The list's
 * PHOTO_WALLPAPER, PHOTO_DOWNLOAD and PHOTO_TEXT extras turn on setting the photo as wallpaper,
 * saving it to the pictures folder, and showing its text.
 */
public class RSSPhotoContentActivity extends RSSContentActivity {
    private boolean wallpaperEnabled;
    private boolean downloadEnabled;
    private boolean textEnabled;
    private boolean captionsVisible;

    @Override
    protected final void onReadArguments(Bundle args) {
        // Every feature defaults to off when its extra is missing.
        wallpaperEnabled = args.getBoolean("PHOTO_WALLPAPER", false);
        downloadEnabled = args.getBoolean("PHOTO_DOWNLOAD", false);
        textEnabled = args.getBoolean("PHOTO_TEXT", false);
        // Captions start shown only when text is enabled; otherwise the menu item that toggles
        // them is removed.
        captionsVisible = textEnabled;
    }

    @Override
    protected final ViewPager getPager() {
        return (PhotoViewPager) findViewById(R.id.pager);
    }

    @Override
    protected final CursorPagerAdapter createPagerAdapter() {
        return new CursorPagerAdapter(this, getSupportFragmentManager()) {
            @Override
            public Fragment createFragment(Cursor cursor) {
                // The caption is the row's content with its HTML markup dropped and its ends
                // trimmed. captionsVisible is read at creation time, so new pages match the
                // current toggle.
                return PhotoViewerFragment.newInstance(getPhotoUrl(cursor),
                        cursor.getString(cursor.getColumnIndexOrThrow("title")),
                        Html.fromHtml(getContentText(cursor)).toString().trim(), captionsVisible,
                        AppSettings.getInstance(RSSPhotoContentActivity.this));
            }
        };
    }

    /** The media link, else the thumbnail. */
    static String getPhotoUrl(Cursor cursor) {
        String url = cursor.getString(cursor.getColumnIndexOrThrow("media_link"));
        // Example: a row with an empty media_link and a set thumb returns thumb; a null media_link
        // is treated the same way.
        return url == null || url.equals("") ? cursor.getString(cursor.getColumnIndexOrThrow("thumb")) : url;
    }

    @Override
    protected final int getOptionsMenuResource() {
        return R.menu.rss_photo_content_options_menu;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean shown = super.onCreateOptionsMenu(menu);
        // Items are removed after the superclass has filled the menu, so disabled features never
        // appear.
        if (!textEnabled) {
            menu.removeItem(R.id.captions);
        }
        if (!wallpaperEnabled) {
            menu.removeItem(R.id.set_as_wallpaper);
        }
        if (!downloadEnabled) {
            menu.removeItem(R.id.save_photo);
        }
        return shown;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.captions:
                captionsVisible = !captionsVisible;
                // getFragments also holds the pages the pager keeps beside the current one; null
                // entries fail instanceof and are skipped.
                for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                    if (fragment instanceof PhotoViewerFragment) {
                        ((PhotoViewerFragment) fragment).setCaptionsVisible(captionsVisible, false);
                    }
                }
                return true;
            case R.id.set_as_wallpaper:
            case R.id.save_photo:
                // The cursor is moved to the page on screen; with no cursor, or a position past
                // its end, nothing is fetched.
                Cursor cursor = pagerAdapter.getCursor();
                if (cursor != null && cursor.moveToPosition(pager.getCurrentItem())) {
                    fetchPhoto(getPhotoUrl(cursor), item.getItemId() == R.id.set_as_wallpaper);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /** Downloads the photo off the main thread, then sets it as the wallpaper or saves it. */
    private void fetchPhoto(final String url, final boolean wallpaper) {
        // The application context is used so the thread holds no reference to the activity while
        // downloading.
        final Context context = getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean done = false;
                // Network reads must stay off the main thread; try-with-resources closes the
                // stream whether or not the write succeeds.
                try (InputStream in = new URL(url).openStream()) {
                    if (wallpaper) {
                        WallpaperManager.getInstance(context).setStream(in);
                    } else {
                        savePicture(context, in, Uri.parse(url).getLastPathSegment());
                    }
                    done = true;
                } catch (IOException e) {
                    // reported below
                }
                // done stays false after an IOException, which picks the failure message for the
                // chosen action.
                final int message = wallpaper ? (done ? R.string.wallpaper_set_successfully : R.string.failed_to_set_wallpaper)
                        : (done ? R.string.photo_saved : R.string.failed_to_save_photo);
                // Toasts are posted to the UI thread because this code runs on the worker thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }).start();
    }

    private static void savePicture(Context context, InputStream in, String name) throws IOException {
        // Files go to the public Pictures folder, in a directory named after the app; mkdirs does
        // nothing when the directory already exists.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                context.getString(R.string.app_name));
        dir.mkdirs();
        // The name is the URL's last path segment, e.g. sun.jpg for a path ending in
        // /photos/sun.jpg; an existing file of that name is overwritten.
        File file = new File(dir, name == null ? "photo.jpg" : name);
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
        }
        // The scan request lets gallery apps find the new file.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "RSS Photo Content";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Empty, since a detail screen shows its up button without consulting this list.
        return new String[0];
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }
}
