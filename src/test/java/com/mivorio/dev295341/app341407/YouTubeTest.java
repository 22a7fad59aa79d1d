/*
 * Opens the YouTube screens from the home list and reads the video titles from each screen's
 * CursorRecyclerAdapter. The tests check what each feed endpoint yields and how a refresh removes
 * stored videos the feed no longer lists. They also check the grid's thumbnail sizing, the toasts
 * for failed loads, and where taps on videos lead. Loads run in YouTubeService, which
 * AppHost.settle runs for every start request. storeRemovedVideo adds a channel and one extra
 * video straight through FeedProvider before a screen opens, so a plain load, which keeps that
 * video, can be told from a refresh, which drops it.
 */
package com.mivorio.dev295341.app341407;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubs.AppHost;

public class YouTubeTest extends AppTest {

    /**
     * Reads the title column of each row's cursor; getItemCursor is called twice a row, once for
     * the column index and once for the value.
     */
    private static List<String> titles(Activity screen) {
        CursorRecyclerAdapter adapter = (CursorRecyclerAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItemCursor(i).getString(adapter.getItemCursor(i).getColumnIndexOrThrow("title")));
        }
        return titles;
    }

    private static HomeActivity home() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /** Stores a video in the feed's channel, as an earlier load would have, that the feed no longer holds; returns the channel's id. */
    private static long storeRemovedVideo(HomeActivity home, int feedUrl, String pubdate) {
        ContentValues channel = new ContentValues();
        channel.put("link", home.getString(feedUrl));
        // The channel row is keyed by the feed URL as its link; the new row's id is the last
        // segment of the returned URI.
        Uri uri = home.getContentResolver().insert(FeedContract.ChannelsColumns.channelsUri, channel);
        ContentValues stale = new ContentValues();
        stale.put("title", "Removed video");
        stale.put("link", "https://www.youtube.com/watch?v=gone");
        // pubdate sets where the video sorts: 2020 puts it below the feed's videos, 2030 puts it
        // at the top, as the grid test needs.
        stale.put("pubdate", pubdate);
        stale.put("last_update", "2020-01-01 00:00:00.000");
        long channelId = Long.parseLong(uri.getLastPathSegment());
        FeedProvider.storeEntry(home.getContentResolver(), channelId, stale);
        return channelId;
    }

    @Test
    public void eachVideoScreenListsWhatItsEndpointAnswers() {
        HomeActivity home = home();
        // search by channel; a playlist of 12 in pages of 10; a channel's uploads; search by query
        assertEquals(9, titles(AppHost.open(home, "Youtube99349")).size());
        List<String> playlist = titles(AppHost.open(home, "Youtube99350"));
        // 12 titles from pages of 10 means a second page was fetched and joined to the first; the
        // last title comes from that second page.
        assertEquals(12, playlist.size());
        assertEquals("Care tutorial", playlist.get(11));
        assertEquals("[Accessories 101, Packing for a trip, Care tutorial, Runway highlights, Street style]",
                titles(AppHost.open(home, "Youtube99353")).toString());
        assertEquals("[Winter tutorial, Colour tutorial, Tailoring tutorial, Care tutorial]",
                titles(AppHost.open(home, "Youtube99354")).toString());
        assertEquals("[Shop tour, Colour tutorial, Tailoring tutorial, Care tutorial]",
                titles(AppHost.open(home, "Youtube99356")).toString());
    }

    @Test
    public void onlyARefreshDropsVideosNoLongerInTheFeed() {
        HomeActivity home = home();
        storeRemovedVideo(home, R.string.Youtube99356_youtube_feed_url, "2020-01-01 00:00:00.000");

        Activity screen = AppHost.open(home, "Youtube99356");
        // A plain open keeps the stored video next to the feed's four, making 5.
        assertEquals(5, titles(screen).size());
        assertTrue(titles(screen).contains("Removed video"));
        // A refresh loads with removal of videos not in the feed, so only the feed's four are
        // left.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        AppHost.settle();
        assertEquals("[Shop tour, Colour tutorial, Tailoring tutorial, Care tutorial]", titles(screen).toString());
    }

    @Test
    public void gridRowsRebuiltByARefreshShowTheirThumbnailsAt16By9() {
        HomeActivity home = home();
        // The newest video goes with the refresh, so the rows under it are rebuilt.
        storeRemovedVideo(home, R.string.Youtube99350_youtube_feed_url, "2030-01-01 00:00:00.000");
        Activity screen = AppHost.open(home, "Youtube99350");
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        AppHost.settle();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // More than two rows must be laid out, so the check covers rows rebuilt below the dropped
        // top video.
        assertTrue(list.getChildCount() > 2);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // The row height must equal the thumbnail's width times 9/16, rounded: a 320 px
            // thumbnail gives a 180 px row.
            assertEquals(Math.round(row.findViewById(R.id.thumbnail).getWidth() * 9 / 16f), row.getHeight());
        }
    }

    @Test
    public void withoutAnApiKeyTheLoadToastsTheApisRefusal() {
        Application app = RuntimeEnvironment.getApplication();
        Resources given = app.getResources();
        // Returns an empty string for the API key only; every other lookup goes to the app's own
        // resources.
        Resources keyless = new Resources(app.getAssets(), given.getDisplayMetrics(), given.getConfiguration()) {
            @Override
            public CharSequence getText(int id) {
                return id == R.string.youtube_api_key ? "" : super.getText(id);
            }
        };
        // The service is built by hand to override getResources. ServiceController attaches a
        // context and runs onCreate, and onHandleIntent is then called directly on this thread.
        YouTubeService service = new YouTubeService() {
            @Override
            public Resources getResources() {
                return keyless;
            }
        };
        Intent intent = new Intent(app, YouTubeService.class)
                .putExtra("URL", app.getString(R.string.Youtube99354_youtube_feed_url)).putExtra("CHANNEL_ID", 1L);
        ServiceController.of(service, intent).create();
        service.onHandleIntent(intent);
        AppHost.settle();
        // The refusal's HTTP status is shown in the toast.
        assertEquals("Could not load the videos (error 403)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedLoadToastsTheLoadersError() {
        HomeActivity home = home();
        long channel = storeRemovedVideo(home, R.string.Youtube99354_youtube_feed_url, "2020-01-01 00:00:00.000");
        Activity screen = AppHost.open(home, "Youtube99354");
        // Each case is a request URL and the toast it must cause: a v3 videos request that ends in
        // error 51, a v2 path answered with 404, and a port with nothing listening, where the
        // connection error's message is shown.
        String[][] cases = {
                { "http://localhost:18087/youtube/v3/videos?id=vid001", "Could not load the videos (error 51)" },
                { "http://localhost:18087/youtube/v2/search?q=tutorial", "Could not load the videos (error 404)" },
                { "http://localhost:1/youtube/v3/search?q=tutorial", "Could not load the videos: Connection refused" } };
        for (String[] c : cases) {
            // REMOVE_ITEMS_NOT_IN_FEED asks for the same pruning as a refresh, on the channel
            // seeded above.
            screen.startService(new Intent(screen, YouTubeService.class).putExtra("URL", c[0]).putExtra("CHANNEL_ID", channel)
                    .putExtra("REMOVE_ITEMS_NOT_IN_FEED", true));
            AppHost.settle();
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
        }
        // A refresh that loaded nothing keeps the videos it could not check.
        assertTrue(titles(screen).contains("Removed video"));
    }

    @Test
    public void tappingAVideoPlaysItInTheYouTubeAppElseInTheBrowser() {
        Activity screen = AppHost.open(home(), "Youtube99356");
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Row 0 is the newest video, vid003. Activity checks are still off, so the vnd.youtube:
        // intent is recorded even though no app handles it.
        list.getChildAt(0).performClick();
        assertEquals(Uri.parse("vnd.youtube:vid003"), shadowOf(screen).getNextStartedActivity().getData());

        // Without a YouTube app only the browser takes the video's watch link.
        Intent watch = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=vid006"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        // The browser matches only this exact watch intent. With checks on, the vnd.youtube: start
        // for row 1 fails and the app falls back to the watch link.
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(watch, browser);
        shadowOf(screen.getApplication()).checkActivities(true);
        list.getChildAt(1).performClick();
        assertEquals(watch.getData(), shadowOf(screen).getNextStartedActivity().getData());
    }

    @Test
    public void featuredVideoOpensItsLinkInTheBrowserAndLogsTheEvent() {
        HomeActivity home = home();
        android.widget.ListView sections = (android.widget.ListView) home.findViewById(android.R.id.list);
        // The position is looked up by name in the array that AppHost.open also indexes, so the
        // test does not rely on the list's order.
        int position = java.util.Arrays.asList(home.getResources().getStringArray(R.array.activity_000_classes)).indexOf("Youtube99355");
        sections.performItemClick(null, position, position);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals(home.getString(R.string.Youtube99355_url), next.getDataString());
        List<ShadowLog.LogItem> logged = ShadowLog.getLogsForTag("Analytics");
        // Only the newest Analytics entry is checked, as the tap's own event.
        assertEquals("event: YouTube", logged.get(logged.size() - 1).msg);
    }
}
