/*
 * Lists one feed's items and keeps them fresh by running RssService at most every five minutes
 * unless a refresh is forced. refreshFeed looks up the channel row for the feed URL, decides
 * whether to fetch, registers a response receiver and starts the service. The response receiver
 * stamps last_update, stops the refresh animation and unregisters itself. The list is filled by
 * loader 1 from that channel's entries. A click opens the detail activity with extras that
 * RSSContentActivity reads, or opens the link in a browser; a long click shares the item.
 */
package com.mivorio.dev295341.app341407;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

public abstract class RSSActivityBase extends MivorioRecyclerActivity
        implements LoaderManager.LoaderCallbacks, FeedCursorAdapter.OnItemClickListener,
        FeedCursorAdapter.OnItemLongClickListener {
    /**
     * Chosen per subclass through getItemClickAction; the first two start the detail activity and
     * differ only in its OPEN_LINK_IN_APP extra.
     */
    public enum ItemClickAction {
        SHOW_RSS_CONTENT,
        OPEN_LINK_IN_APP,
        OPEN_LINK_IN_BROWSER
    }

    /**
     * -1 means not yet resolved; onCreate looks it up only then, so a value set earlier is kept.
     */
    int feedTitleId = -1;
    /**
     * Each onCreate sets it from getFeedUrl(), and both receivers compare incoming URLs against
     * it.
     */
    private String feedUrl;
    /**
     * Filled by refreshFeed from the channel row's URI; stays -1 when that lookup finds no row,
     * and then the loader selects channel_id = -1.
     */
    private long channelId = -1;
    /**
     * Non-null while a fetch is in flight; refreshFeed does nothing while it is set, so the same
     * feed is not loaded twice at once.
     */
    private RSSResponseReceiver feedResponseReceiver;
    private RSSStartReceiver feedStartReceiver;
    private MenuItem refreshMenuItem;
    /**
     * Set when the animation is requested before the menu exists; onCreateOptionsMenu replays it.
     */
    private boolean refreshPending;


    protected abstract ItemClickAction getItemClickAction();
    protected abstract void configureIntent(Intent intentToLaunch);

    @Override
    public final void onItemClicked(Cursor cursor, int position) {
        // A negative position is ignored, so neither the cursor nor any intent is touched.
        if (position >= 0) {
            // Read before the switch but used only by the browser case.
            String link = cursor.getString(
                    cursor.getColumnIndexOrThrow("link"));

            Intent intentToLaunch = null;
            switch (getItemClickAction()) {
                case SHOW_RSS_CONTENT:
                    intentToLaunch = new Intent(this, getDetailActivityClass());
                    intentToLaunch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intentToLaunch.putExtra("OPEN_LINK_IN_APP", false);
                    break;
                case OPEN_LINK_IN_APP:
                    intentToLaunch = new Intent(this, getDetailActivityClass());
                    intentToLaunch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intentToLaunch.putExtra("OPEN_LINK_IN_APP", true);
                    break;
                case OPEN_LINK_IN_BROWSER:
                    try {
                        // The browser case launches nothing from this activity, so intentToLaunch
                        // stays null and the extras below are skipped.
                        DeviceCapabilities.openInBrowser(this, link);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(this, R.string.error_loading_url, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }

            if (intentToLaunch != null) {
                // These extras are read back by RSSContentActivity.onCreate; the position and
                // channel id let it show the same cursor row that was clicked.
                intentToLaunch.putExtra("POSITION", position);
                intentToLaunch.putExtra("CHANNELID", channelId);
                intentToLaunch.putExtra("FEED_LIST_ACTIVITY_TITLE", ThemeHelper.getTitle(this, feedTitleId));
                intentToLaunch.putExtra("SUPPRESS_ADMOB", false);
                intentToLaunch.putExtra("SUPPRESS_ADS", false);
                intentToLaunch.putExtra("UP_INTENT", getUpIntent());
                intentToLaunch.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
                intentToLaunch.putExtra("ThemeResourceId", getThemeResourceId());
                // Runs after the shared extras are set, so a subclass can add to or overwrite any
                // of them.
                configureIntent(intentToLaunch);
                try {
                    IntentLauncher.launch(this, intentToLaunch);
                } catch (ActivityNotFoundException e) {
                    // Do nothing
                }
            }
        }
    }

    protected abstract boolean isMediaSupported();
    protected abstract String getFeedUrl();
    protected abstract String getAnalyticsType();
    protected abstract String getAnalyticsTitle();
    protected abstract void onRefreshStopped();
    protected abstract void onRefreshStarting();


    @Override
    protected String getActivityTitleForAnalytics() { return getAnalyticsTitle(); }

    @Override
    protected String getActivityTypeForAnalytics() { return getAnalyticsType(); }

    protected abstract Class<?> getDetailActivityClass();

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    protected abstract int getThemeResourceId();

    protected abstract Intent getUpIntent();

    public final void refreshFeed(boolean forceRefresh) {
        // Only do a refresh if the feed response receiver isn't already set up.
        // This will make sure that we aren't loading the same feed twice by mistake.
        if (feedResponseReceiver == null && (feedUrl != null && !feedUrl.equals(""))) {
            // Only fetch if it's been more than 5 minutes since the last fetch.
            boolean startFetch = false;
            ContentResolver cr = getContentResolver();
            ContentValues values = new ContentValues();
            values.put("title", feedUrl);
            values.put("link", feedUrl);
            // The feed URL fills both the title and the link of the channel row, and the returned
            // URI is queried to read that row back, including its last_update.
            Uri uri = cr.insert(FeedContract.ChannelsColumns.channelsUri, values);
            String currentDateString = FeedDates.currentDateString();

            Cursor cursor = cr.query(uri,
                    null,
                    null,
                    null,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                channelId = ContentUris.parseId(uri);
                startFetch = true;
                // A forced refresh skips the age check, so startFetch stays true whenever the row
                // was found.
                if (!forceRefresh) {
                    String lastUpdateString = cursor.getString(
                            cursor.getColumnIndexOrThrow("last_update"));
                    // An empty or missing last_update counts as never updated, so the fetch goes
                    // ahead.
                    if (lastUpdateString != null && !lastUpdateString.equals("")) {
                        Date lastUpdateDate = FeedDates.parseDate(lastUpdateString);
                        if (lastUpdateDate != null) {
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(lastUpdateDate);
                            cal.add(Calendar.MINUTE, 5);
                            Date expiryDate = cal.getTime();
                            Date currentDate = FeedDates.parseDate(currentDateString);
                            // Stays -1 when either date fails to parse, which lets the fetch go
                            // ahead.
                            int compareResult = -1;
                            if (expiryDate != null && currentDate != null) {
                                compareResult = expiryDate.compareTo(currentDate);
                            }
                            // Example: last_update 10:00 gives an expiry of 10:05; at 10:03 the
                            // expiry is later, the result is positive and no fetch starts, while
                            // at 10:07 it is negative and the fetch runs.
                            if (compareResult >= 0) {
                                startFetch = false;
                            }
                        }
                    }
                }
                cursor.close();
            }

            if (startFetch) {
                if (!forceRefresh) {
                    // The onRefreshStarting hook fires only for refreshes that were not forced by
                    // the menu item.
                    onRefreshStarting();
                }

                IntentFilter filter = new IntentFilter(
                        "com.mivorio.dev295341.app341407.intent.action.FEED_PROCESSED");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                feedResponseReceiver = new RSSResponseReceiver();
                // Registered before the service starts, so a FEED_PROCESSED broadcast sent by that
                // service arrives while the receiver is listening.
                registerReceiver(feedResponseReceiver, filter);

                // Before running the service, let's update the last_update to
                // empty string so that we don't get other responses that aren't by this service.
                ContentValues resetUpValues = new ContentValues();
                // Because the age check treats an empty last_update as stale, a fetch that never
                // reports back is retried on the next non-forced refresh.
                resetUpValues.put("last_update", "");
                cr.update(FeedContract.ChannelsColumns.channelsUri,
                        resetUpValues,
                        "_id=?",
                        new String[] { "" + channelId });

                Intent rssIntent = new Intent(this, RssService.class);
                rssIntent.putExtra("URL", feedUrl);
                rssIntent.putExtra("CHANNEL_ID", channelId);
                rssIntent.putExtra("MEDIA_SUPPORT", isMediaSupported());
                rssIntent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", false);

                // The service gets the URL, the channel id and the media flag; the URL must match
                // feedUrl for the receivers to react.
                startService(rssIntent);
            } else {
                unregisterFeedReceiver();
            }
        }
    }

    /**
     * Registered through registerStartReceiver for the FEED_STARTING action, and only starts the
     * animation when the broadcast's URL matches feedUrl.
     */
    public class RSSStartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");
            if (url != null && url.equals(feedUrl)) {
                startRefreshAnimation();
            }
        }
    }

    public class RSSResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");
            boolean starting = intent.getBooleanExtra("STARTING", false);

            if (intent.getAction().equals("com.mivorio.dev295341.app341407.intent.action.FEED_STARTING")) {
                startRefreshAnimation();
            } else if (url != null && url.equals(feedUrl)) {
                // A finished broadcast ends the in-flight state: the animation stops, the receiver
                // goes, and last_update is set to now, which starts the five-minute window again.
                if (!starting) {
                    stopRefreshAnimation();
                    unregisterFeedReceiver();

                    String currentDateString = FeedDates.currentDateString();

                    ContentResolver cr = getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put("last_update", currentDateString);
                    cr.update(FeedContract.ChannelsColumns.channelsUri,
                            values,
                            "_id=?",
                            new String[] { "" + channelId });
                } else if (starting) {
                    startRefreshAnimation();
                }
            }
        }
    }

    private void registerStartReceiver() {
        // Guarded so repeated onCreate and onResume calls never register a second start receiver.
        if (feedStartReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev295341.app341407.intent.action.FEED_STARTING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            feedStartReceiver = new RSSStartReceiver();
            registerReceiver(feedStartReceiver, filter);
        }
    }

    protected final void unregisterFeedReceiver() {
        if (feedResponseReceiver != null) {
            unregisterReceiver(feedResponseReceiver);
            feedResponseReceiver = null;
        }
    }

    protected final void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            // Clearing the flag here keeps onCreateOptionsMenu from expanding the item again.
            refreshPending = false;
        } else {
            // The menu isn't created yet; start the animation once it is.
            refreshPending = true;
        }
    }

    protected final void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // onRefreshStopped runs even when there is no menu item yet, and so does the clearing of
        // any pending start.
        onRefreshStopped();
        refreshPending = false;
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before the start receiver and refreshFeed, since both compare against it.
        feedUrl = getFeedUrl();
        if (feedTitleId == -1) {
            feedTitleId = ThemeHelper.getTitleId(this);
        }

        registerStartReceiver();

        // Runs before initLoader, so channelId is already filled from the channel row when
        // onCreateLoader builds its selection.
        refreshFeed(false);

        if (feedUrl != null && !feedUrl.equals("")) {
            // Without a feed URL no loader is started, so the list stays empty.
            getSupportLoaderManager().initLoader(1, null, this);
        }

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader loader, Object data) {
        Cursor cursor = (Cursor)data;
        // Only loader 1 feeds the list; results from any other id are dropped.
        switch (loader.getId()) {
            case 1:
                swapCursor(cursor);
                break;
            default:
                return;
        }
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        String projection[] = new String[]{
                "_id",
                "title",
                "summary",
                "description",
                "content",
                "link",
                "media_link",
                "pubdate",
                "_data",
                "thumb" };

        // Items are matched by the channel id that refreshFeed took from the channel row.
        String[] selectionArgs = { Long.toString(channelId) };

        String selection = "channel_id = ?";

        return new android.support.v4.content.CursorLoader(this,
                FeedContract.EntriesColumns.entriesUri, projection, selection, selectionArgs, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Once the item exists, an animation requested earlier (refreshPending) is started now.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (refreshPending) {
            startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader loader) {
        swapCursor(null);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                // The menu item forces a fetch whatever last_update says, unless a fetch is
                // already in flight.
                refreshFeed(true);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Both receivers are dropped and the service is stopped here, so no broadcast reaches a
        // paused activity; onResume re-registers and re-checks.
        if (feedStartReceiver != null) {
            unregisterReceiver(feedStartReceiver);
            feedStartReceiver = null;
        }
        unregisterFeedReceiver();
        stopRefreshAnimation();
        stopService(new Intent(this, RssService.class));
    }

    @Override
    public final void onItemLongClick(Cursor cursor, int position) {
        if (position >= 0) {
            // The shared text is the title and link joined as "title: link" and is offered through
            // a chooser.
            Intent intentToLaunch = new Intent(Intent.ACTION_SEND);
            intentToLaunch.setType("text/plain");

            String title = cursor.getString(
                    cursor.getColumnIndexOrThrow("title"));
            String link = cursor.getString(
                    cursor.getColumnIndexOrThrow("link"));
            // As on the detail screen: "title: link"; an empty title leaves only the link.
            if (!title.equals("")) {
                title += ": ";
            }
            intentToLaunch.putExtra(Intent.EXTRA_TEXT, title + link);
            startActivity(Intent.createChooser(intentToLaunch, getString(R.string.share_using)));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-registers the start receiver that onPause removed.
        registerStartReceiver();

        // If we are resuming then detect if the feed needs refreshing
        refreshFeed(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
