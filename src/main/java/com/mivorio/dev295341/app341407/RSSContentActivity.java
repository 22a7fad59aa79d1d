/*
 * The cursor comes from loader 1 and is handed to the CursorPagerAdapter built by the subclass;
 * once it loads, the pager jumps to the item that was clicked. With ONLY_SHOW_ITEMS_IN_FEED set,
 * the loader also limits rows by a refresh date kept in shared preferences. The share and up
 * actions read the row under the current page.
 */
package com.mivorio.dev295341.app341407;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Base for item detail screens. It reads the extras set by RSSActivityBase.onItemClicked, loads the
 * channel's items with loader id 1 and pages through them.
 */
public abstract class RSSContentActivity extends MivorioActivity implements LoaderManager.LoaderCallbacks, ViewPager.OnPageChangeListener {

    String feedTitle = "";
    boolean openLinkInApp = false;
    protected ViewPager pager;
    protected CursorPagerAdapter pagerAdapter;
    private Intent upIntent;
    private long channelId = 0;
    /**
     * The item position from the POSITION extra; it stays -1 when the activity starts without
     * extras.
     */
    int pendingPosition = -1;

    private boolean suppressAdmob;
    private boolean suppressAds;
    private int position = -1;
    private boolean onlyShowItemsInFeed = false;

    // User Interface
    protected abstract int getOptionsMenuResource();
    protected abstract ViewPager getPager();

    // Data
    protected abstract CursorPagerAdapter createPagerAdapter();
    protected abstract void onReadArguments(Bundle savedInstanceState);

    @Override
    protected String getActivityTitleForAnalytics() { return feedTitle; }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    public void onClick(View v) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getIntent().getExtras();
        if (args != null) {
            // Missing extras fall back to position 0 and channel id -1; with no extras at all the
            // fields keep their initial values.
            position = args.getInt("POSITION", 0);
            channelId = args.getLong("CHANNELID", -1);
            feedTitle = args.getString("FEED_LIST_ACTIVITY_TITLE");
            openLinkInApp = args.getBoolean("OPEN_LINK_IN_APP", false);
            suppressAdmob = args.getBoolean("SUPPRESS_ADMOB", false);
            suppressAds = args.getBoolean("SUPPRESS_ADS", false);
            upIntent = args.getParcelable("UP_INTENT");
            onlyShowItemsInFeed = args.getBoolean("ONLY_SHOW_ITEMS_IN_FEED", false);

            // The subclass sees the same extras bundle after the common fields are read.
            onReadArguments(args);
        }

        if (feedTitle == null) {
            feedTitle = "";
        }

        setToolbarTitle(feedTitle);

        pager = getPager();
        // Keeps two pages on each side of the current one alive while paging.
        pager.setOffscreenPageLimit(2);
        pagerAdapter = createPagerAdapter();
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);
        // Started only after the adapter is set, since onLoadFinished hands it the cursor.
        getSupportLoaderManager().initLoader(1, null, this);

        // SUPPRESS_ADS turns the content ad off entirely, while SUPPRESS_ADMOB is passed on to
        // AdHelper.
        if (!suppressAds) {
            AdHelper.loadContentAdWithOptions(this, (LinearLayout) findViewById(R.id.contentAdLayout),
                    AdConfig.AdType.NONE, suppressAdmob);
        }
    }

    /**
     * Tries content, then description, then summary. Example: content "", description null,
     * summary "abc" gives "abc". A null summary becomes "", so the result is never null.
     */
    protected static String getContentText(Cursor cursor) {
        String content = cursor.getString(
                cursor.getColumnIndexOrThrow("content"));
        if (content == null || content.equals("")) {
            // If there was no content then display the description instead
            content = cursor.getString(
                    cursor.getColumnIndexOrThrow("description"));
        }
        if (content == null || content.equals("")) {
            // If neither of those things existed then display the summary instead
            content = cursor.getString(
                    cursor.getColumnIndexOrThrow("summary"));
            if (content == null) {
                content = "";
            }
        }
        return content;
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

        String channelIdString = Long.toString(channelId);
        String [] selectionArgs = new String[] {channelIdString};
        String selection = "channel_id = ?";

        // Example: channel 7 with a stored date d gives "channel_id = ? AND last_update >= ?" with
        // args {"7", d}; with no stored date the rows are not filtered by date.
        if (onlyShowItemsInFeed) {
            SharedPreferences refreshDateShared = getSharedPreferences("com.mivorio.dev295341.app341407.RssRefreshDates",
                    Context.MODE_PRIVATE);
            String refreshDate = null;
            if (refreshDateShared != null) {
                // The preference key is the channel id as a decimal string.
                refreshDate = refreshDateShared.getString(channelIdString, null);
            }
            if (refreshDate != null) {
                selection = selection + " AND last_update >= ?";
                selectionArgs = new String[] {channelIdString, refreshDate};
            }
        }

        return new android.support.v4.content.CursorLoader(RSSContentActivity.this,
                FeedContract.EntriesColumns.entriesUri, projection, selection, selectionArgs, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(getOptionsMenuResource(), menu);

        // Make sure the Share menu item is always shown as an action.
        MenuItem menuItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
        if (menuItem != null) {
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        if (!suppressAds) {
            AdHelper.loadContentAdWithOptions(this, (LinearLayout) findViewById(R.id.contentAdLayout),
                    AdConfig.AdType.NONE, suppressAdmob);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader loader) {
        // Drops the adapter's cursor when the loader is reset.
        pagerAdapter.changeCursor(null);
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader loader, Object data) {
        Cursor cursor = (Cursor)data;
        switch (loader.getId()) {
            case 1:
                if (pagerAdapter != null) {
                    pagerAdapter.changeCursor(cursor);
                }
                if (pager != null) {
                    // Each delivery jumps back to the position from the extras without animation;
                    // onPageSelected is then called directly, since it is an empty callback here
                    // that subclasses may override.
                    pager.setCurrentItem(position, false);
                    onPageSelected(position);
                }
                break;
            default:
                return;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (upIntent != null) {
                    IntentLauncher.launch(this, upIntent);
                    return true;
                }
                // Without an up intent, fall through and share the current item
            case R.id.share:
                Intent intentToLaunch = null;
                // The shared text is built from the row on the current page, as "title: link" or
                // just the link when the title is empty.
                int position = pager.getCurrentItem();
                Cursor cursor = pagerAdapter.getCursor();
                if (position >= 0 && cursor != null && cursor.getCount() > 0) {
                    cursor.moveToPosition(position);
                    String title = cursor.getString(
                            cursor.getColumnIndexOrThrow("title"));
                    String link = cursor.getString(
                            cursor.getColumnIndexOrThrow("link"));
                    if (!title.equals("")) {
                        title += ": ";
                    }

                    intentToLaunch = new Intent(Intent.ACTION_SEND);
                    intentToLaunch.setType("text/plain");
                    intentToLaunch.putExtra(Intent.EXTRA_TEXT, title + link);
                }
                if (intentToLaunch != null) {
                    // Unlike the list's long click, this sends the intent straight away with no
                    // chooser.
                    startActivity(intentToLaunch);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // Page change callbacks are not used.
    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float offset, int pixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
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
