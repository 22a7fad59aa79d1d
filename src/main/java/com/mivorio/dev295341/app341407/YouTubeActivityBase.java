/*
 * Base activity for a video feed kept in a content provider. onCreate inserts a channel row whose
 * title and link are the feed URL, keeps its id, starts a cursor loader over that channel's
 * entries and begins a first load. A load starts YouTubeService with the URL, channel id and a
 * remove-missing flag, and registers a receiver for the FEED_PROCESSED broadcast. The broadcast
 * for this URL, or onDestroy, ends the load by unregistering and stopping the refresh indicators.
 * The receiver field doubles as the load-running flag, which also decides whether a menu created
 * mid-load shows the refresh item expanded.
 */
package com.mivorio.dev295341.app341407;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

/**
 * Video list screen. It keeps a channel row for the feed URL, has YouTubeService load the videos
 * into it, and lists the channel's videos through loader id 1. Tapping a video plays it.
 */
public abstract class YouTubeActivityBase extends MivorioRecyclerActivity
        implements LoaderManager.LoaderCallbacks<Cursor>, FeedCursorAdapter.OnItemClickListener {
    /**
     * -1 until onCreate reads the id from the inserted row's URI; the service and the loader both
     * filter by it.
     */
    private long channelId = -1;
    private String feedUrl;
    private BroadcastReceiver feedResponseReceiver;
    private MenuItem refreshMenuItem;

    protected abstract String getFeedUrl();
    protected abstract void startRefreshing();
    protected abstract void stopRefreshing();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        feedUrl = getFeedUrl();
        ContentValues values = new ContentValues();
        values.put("title", feedUrl);
        values.put("link", feedUrl);
        Uri uri = getContentResolver().insert(FeedContract.ChannelsColumns.channelsUri, values);
        // The returned URI's last segment must be the numeric row id, or parseLong throws.
        channelId = Long.parseLong(uri.getLastPathSegment());
        // The loader starts only after channelId is known, because onCreateLoader uses it in the
        // selection.
        getSupportLoaderManager().initLoader(1, null, this);
        loadFeed(false);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /** Starts YouTubeService for the feed unless a load is running; a forced load also drops videos no longer in the feed. */
    protected final void loadFeed(boolean forceRefresh) {
        // A non-null receiver means a load is in flight, so a second request is ignored rather
        // than starting another service run.
        if (feedResponseReceiver != null) {
            return;
        }
        feedResponseReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The broadcast is shared by all feeds, so only the one carrying this screen's URL
                // ends this load.
                if (feedUrl.equals(intent.getStringExtra("URL"))) {
                    finishLoading();
                }
            }
        };
        IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app341407.intent.action.FEED_PROCESSED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the service starts so a quick reply cannot arrive before anything
        // listens.
        registerReceiver(feedResponseReceiver, filter);
        startRefreshing();
        // Before the options menu exists this is null; onCreateOptionsMenu expands the item later
        // if the load is still running.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        Intent intent = new Intent(this, YouTubeService.class);
        intent.putExtra("URL", feedUrl);
        intent.putExtra("CHANNEL_ID", channelId);
        // False for the first load from onCreate, true for the refresh menu item.
        intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", forceRefresh);
        startService(intent);
    }

    private void finishLoading() {
        // The null check makes a second finish do nothing, e.g. a broadcast followed by onDestroy.
        if (feedResponseReceiver != null) {
            unregisterReceiver(feedResponseReceiver);
            feedResponseReceiver = null;
        }
        stopRefreshing();
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
    }

    /** Opens the video in the YouTube app, else its watch page in the browser. */
    @Override
    public void onItemClicked(Cursor cursor, int position) {
        String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
        try {
            // Takes the v query parameter from the link: a link ending in ?v=abc opens
            // vnd.youtube:abc. Only a missing handler falls back to the browser.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + Uri.parse(link).getQueryParameter("v"))));
        } catch (ActivityNotFoundException e) {
            DeviceCapabilities.openInBrowser(this, link);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // No sort order is passed, so rows come in the provider's default order; the columns cover
        // everything ThumbnailAdapter and onItemClicked read.
        return new CursorLoader(this, FeedContract.EntriesColumns.entriesUri,
                new String[] { "_id", "title", "summary", "link", "thumb", "pubdate" },
                "channel_id = ?", new String[] { Long.toString(channelId) }, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor when the loader resets so the list stops using it.
        swapCursor(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (refreshMenuItem != null && feedResponseReceiver != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            loadFeed(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver if a load is still running, so it is not left registered after
        // the activity is gone.
        finishLoading();
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Same content ad call as in onCreate, run again when the base signals a delayed ad load.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
}
