/*
 * Checks the plain RSS screens end to end: the item list, when a fetch is started, the detail
 * pager with sharing, and the helpers for dates and content text. List screens are opened through
 * AppHost from HomeActivity or built directly. Each fetch is an intent to RssService that is read
 * from the application shadow rather than run. The exceptions are tests that start the service
 * themselves and settle so it stores items. Channel rows are written through the content resolver,
 * and the static text and page helpers are shared with PhotoFeedTest.
 */
package com.mivorio.dev295341.app341407;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Date;

import stubs.AppHost;

public class RssFeedTest extends AppTest {
    /**
     * Link prefix of the Rss90675 items; the item number and .html are appended to it.
     */
    private static final String ITEM = "http://localhost:18086/articles/Rss90675/";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    private Activity openFromHome(String section) {
        return AppHost.open(Robolectric.buildActivity(HomeActivity.class).setup().get(), section);
    }

    /**
     * Reads the text of a TextView child by id. It fails with a cast or null error if the row has
     * no such view.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The page of the pager that shows the title. */
    static View page(ViewPager pager, String title) {
        // Only pages the pager has created are its children, so the sought page must be the
        // current one or a neighbour it keeps alive.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (text(pager.getChildAt(i), R.id.title).equals(title)) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("No page " + title);
    }

    /** A channel row for the feed URL, as a feed screen stores it. */
    private long channelFor(String url) {
        ContentValues channel = new ContentValues();
        channel.put("title", url);
        channel.put("link", url);
        return ContentUris.parseId(resolver.insert(FeedContract.ChannelsColumns.channelsUri, channel));
    }

    private boolean fetchStarted() {
        // peekNextStartedService leaves the intent queued, unlike getNextStartedService, so this
        // check does not consume it.
        Intent service = shadowOf(app).peekNextStartedService();
        return service != null && service.getComponent().getClassName().equals(RssService.class.getName());
    }

    @Test
    public void feedListShowsItemsAndFetchesAgainOnlyWhenAskedOrStale() throws Exception {
        Activity list = openFromHome("Rss90675");
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        assertEquals(4, recycler.getAdapter().getItemCount());
        // The four items are shown in a grid of two columns.
        assertEquals(2, ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount());
        View row = recycler.getChildAt(0);
        assertEquals("Markets open higher", text(row, R.id.title));
        assertEquals("Markets open higher: the story in brief.", text(row, R.id.summary));
        Date date = FeedDates.parseDate("Thu, 10 Dec 2026 08:00:00 GMT");
        // The expected text is formatElapsed of the parsed pubdate against the current time, so
        // the assertion holds however long ago that date is.
        assertEquals(FeedDates.formatElapsed(date, new Date()), text(row, R.id.date));

        // An ordinary reopen within five minutes does not fetch; the refresh item and a pull do.
        Activity again = Robolectric.buildActivity(Rss90675.class).setup().get();
        // This reopen comes right after the first open, well inside five minutes, so it starts no
        // fetch.
        assertEquals(false, fetchStarted());
        again.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        assertTrue(fetchStarted());
        AppHost.settle();
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) again.findViewById(R.id.swipe_container);
        // The test triggers a pull by reading SwipeRefreshLayout's private mListener field and
        // calling it as a swipe would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertTrue(fetchStarted());
        AppHost.settle();

        // A screen opened for another feed leaves this one refreshing its own.
        Robolectric.buildActivity(Rss90702.class).setup();
        // The later refresh must still send this screen's own feed URL, not the one the Rss90702
        // screen has just used.
        AppHost.settle();
        again.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        assertEquals(app.getString(R.string.Rss90675_rss_feed_url), shadowOf(app).peekNextStartedService().getStringExtra("URL"));
        AppHost.settle();

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, a refresh gives the no_data_connection toast and leaves the four
        // listed items in place.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        again.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        AppHost.settle();
        assertEquals(app.getString(R.string.no_data_connection), ShadowToast.getTextOfLatestToast());
        assertEquals(4, ((RecyclerView) again.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void tappedItemOpensAPagerThatSwipesAndSharesTitleAndLink() {
        Activity list = openFromHome("Rss90675");
        ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(1).performClick();
        Activity detail = AppHost.follow(list);
        assertTrue(detail instanceof RSSClassicContentActivity);
        assertEquals("World News", detail.getTitle().toString());
        ViewPager pager = (ViewPager) detail.findViewById(R.id.pager);
        // The pager opens on the tapped index 1. The test then checks that item's date and the
        // HTML loaded into its WebView.
        assertEquals(1, pager.getCurrentItem());
        View page = page(pager, "Summit ends with accord");
        Date date = FeedDates.parseDate("Wed, 09 Dec 2026 09:00:00 GMT");
        assertEquals(FeedDates.formatElapsed(date, new Date()), text(page, R.id.date));
        assertEquals("<p>Summit ends with accord. The full story of item 2.</p>",
                shadowOf((WebView) page.findViewById(R.id.content)).getLastLoadDataWithBaseURL().data);

        pager.beginFakeDrag();
        // Dragging left by half the width and releasing settles on the next page, index 2. That
        // item is then shared as its title, a colon and its link.
        pager.fakeDragBy(-pager.getWidth() / 2f);
        pager.endFakeDrag();
        AppHost.settle();
        assertEquals(2, pager.getCurrentItem());
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent share = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Storm moves north: " + ITEM + "3.html", share.getStringExtra(Intent.EXTRA_TEXT));

        // On a channel with no items the menu is still built, without the refresh item.
        Activity empty = Robolectric.buildActivity(RSSClassicContentActivity.class, new Intent()
                .putExtra("CHANNELID", channelFor("http://localhost:18086/feeds/None.xml"))
                .putExtra("OPEN_LINK_IN_APP", true)).setup().get();
        // Settles before and after invalidateOptionsMenu, so the menu is rebuilt after the empty
        // channel has loaded.
        AppHost.settle();
        empty.invalidateOptionsMenu();
        AppHost.settle();
        assertNull(shadowOf(empty).getOptionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void longPressOnAnItemSharesTitleAndLinkThroughAChooser() {
        Activity list = openFromHome("Rss90675");
        ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(2).performLongClick();
        Intent chooser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The send intent travels inside the chooser as EXTRA_INTENT and carries the text for the
        // long-pressed item at index 2.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Storm moves north: " + ITEM + "3.html", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void channelRowIsReusedAndFetchedAgainOnlyAfterFiveMinutes() {
        String url = app.getString(R.string.Rss90702_rss_feed_url);
        ContentValues channel = new ContentValues();
        channel.put("title", url);
        channel.put("link", url);
        Uri row = resolver.insert(FeedContract.ChannelsColumns.channelsUri, channel);
        // Inserting the same link again returns the same Uri, while a different link gets a new
        // id.
        assertEquals(row, resolver.insert(FeedContract.ChannelsColumns.channelsUri, channel));
        channel.put("link", url + "?other");
        assertTrue(ContentUris.parseId(row) != ContentUris.parseId(resolver.insert(FeedContract.ChannelsColumns.channelsUri, channel)));

        // Five minutes is the cut-off. A stamp four minutes old starts no fetch and one six
        // minutes old does. A blank stamp and one that is not a date are both treated as stale.
        long now = System.currentTimeMillis();
        assertEquals(false, opensWithFetch(row, FeedDates.formatDate(new Date(now - 4 * 60000))));
        assertEquals(true, opensWithFetch(row, FeedDates.formatDate(new Date(now - 6 * 60000))));
        assertEquals(true, opensWithFetch(row, ""));
        assertEquals(true, opensWithFetch(row, "not a date"));
    }

    /** Opens the screen on its channel row stamped lastUpdate; true when it fetched for that row. */
    private boolean opensWithFetch(Uri channel, String lastUpdate) {
        // The stamp is written into the channel row before the screen opens, because the screen
        // decides from that value.
        ContentValues values = new ContentValues();
        values.put("last_update", lastUpdate);
        resolver.update(channel, values, null, null);
        Robolectric.buildActivity(Rss90702.class).setup();
        // getNextStartedService consumes the intent, so each call sees only what this open
        // started. Any fetch must carry this row's CHANNEL_ID.
        Intent fetch = shadowOf(app).getNextStartedService();
        assertTrue(fetch == null || fetch.getLongExtra("CHANNEL_ID", -1) == ContentUris.parseId(channel));
        return fetch != null;
    }

    @Test
    public void datesParseInFeedFormsAndShowAsElapsedTime() {
        Date date = FeedDates.parseDate("Thu, 10 Dec 2026 08:00:00 GMT");
        // formatDate writes year, month and day, then hours, minutes, seconds and milliseconds,
        // and parseDate reads that form back.
        assertEquals("2026-12-10 08:00:00.000", FeedDates.formatDate(date));
        // Offsets are applied: 09:00 at +0100 and 10:00 at +02:00 both equal 08:00 GMT, as does
        // the ISO form ending in Z.
        assertEquals(date, FeedDates.parseDate("Thu, 10 Dec 2026 09:00:00 +0100"));
        assertEquals(date, FeedDates.parseDate("2026-12-10T08:00:00Z"));
        assertEquals(date, FeedDates.parseDate("2026-12-10T10:00:00.000+02:00"));
        assertEquals(date, FeedDates.parseDate(FeedDates.formatDate(date)));
        // Text that matches no known form gives null rather than throwing.
        assertNull(FeedDates.parseDate("yesterday"));
        Date now = new Date();
        assertNotNull(FeedDates.parseDate(FeedDates.currentDateString()));
        assertEquals("5 minutes ago", FeedDates.formatElapsed(new Date(now.getTime() - 5 * 60000), now));
        // Ninety seconds shows as "1 minute ago", so elapsed time is rounded down to whole
        // minutes.
        assertEquals("1 minute ago", FeedDates.formatElapsed(new Date(now.getTime() - 90000), now));
    }

    @Test
    public void contentFallsBackToDescriptionThenSummary() {
        // Each row tests one fallback step. A blank or null content gives the description, and a
        // blank description gives the summary. All three null gives blank text.
        MatrixCursor cursor = new MatrixCursor(new String[] { "content", "description", "summary" });
        cursor.addRow(new Object[] { "<p>c</p>", "d", "s" });
        cursor.addRow(new Object[] { "", "d", "s" });
        cursor.addRow(new Object[] { null, "", "s" });
        cursor.addRow(new Object[] { null, null, null });
        String[] expected = { "<p>c</p>", "d", "s", "" };
        for (int i = 0; cursor.moveToNext(); i++) {
            assertEquals(expected[i], RSSContentActivity.getContentText(cursor));
        }
    }

    @Test
    public void feedThatFailsToParseStoresNothingAndSaysSo() {
        // The URL points at a PNG, not a feed, so parsing fails.
        String url = "http://localhost:18086/img/thumb_1.png";
        long id = channelFor(url);
        // The service is started directly, and settling lets it run to the end.
        app.startService(new Intent(app, RssService.class).putExtra("URL", url).putExtra("CHANNEL_ID", id));
        AppHost.settle();
        assertEquals(app.getString(R.string.error_loading_url), ShadowToast.getTextOfLatestToast());
        Cursor items = resolver.query(FeedContract.EntriesColumns.entriesUri, null, "channel_id = ?",
                new String[] { String.valueOf(id) }, null);
        // A failed parse stores no entries for the channel.
        assertEquals(0, items.getCount());
        items.close();
        // The last broadcast is FEED_PROCESSED, which is sent even on failure and carries the URL
        // it was for.
        Intent done = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.mivorio.dev295341.app341407.intent.action.FEED_PROCESSED", done.getAction());
        assertEquals(url, done.getStringExtra("URL"));
    }

    @Test
    public void itemsWithoutALinkAreEachListedOnceAfterARefresh() {
        String url = "http://localhost:18086/feeds/NoLinks.xml";
        long id = channelFor(url);
        // Loading the same feed twice must not duplicate items that have no link.
        for (int load = 0; load < 2; load++) {
            app.startService(new Intent(app, RssService.class).putExtra("URL", url).putExtra("CHANNEL_ID", id));
            AppHost.settle();
        }
        try (Cursor items = resolver.query(FeedContract.EntriesColumns.entriesUri, new String[] { "title" },
                "channel_id = ?", new String[] { String.valueOf(id) }, null)) {
            // The query returns two rows, not four, in the provider's default order.
            assertEquals(2, items.getCount());
            items.moveToFirst();
            assertEquals("Late opening on Friday", items.getString(0));
            items.moveToNext();
            assertEquals("Winter sale starts", items.getString(0));
        }
    }
}
