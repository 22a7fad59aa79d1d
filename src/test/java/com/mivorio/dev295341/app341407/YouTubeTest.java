package com.mivorio.dev295341.app341407;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubs.AppHost;

public class YouTubeTest extends AppTest {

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

    @Test
    public void eachVideoScreenListsWhatItsEndpointAnswers() {
        HomeActivity home = home();
        // search by channel; a playlist of 12 in pages of 10; a channel's uploads; search by query
        assertEquals(9, titles(AppHost.open(home, "Youtube99349")).size());
        List<String> playlist = titles(AppHost.open(home, "Youtube99350"));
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
        ContentValues channel = new ContentValues();
        channel.put("link", home.getString(R.string.Youtube99356_youtube_feed_url));
        Uri uri = home.getContentResolver().insert(FeedContract.ChannelsColumns.channelsUri, channel);
        ContentValues stale = new ContentValues();
        stale.put("title", "Removed video");
        stale.put("link", "https://www.youtube.com/watch?v=gone");
        stale.put("pubdate", "2020-01-01 00:00:00.000");
        stale.put("last_update", "2020-01-01 00:00:00.000");
        FeedProvider.storeEntry(home.getContentResolver(), Long.parseLong(uri.getLastPathSegment()), stale);

        Activity screen = AppHost.open(home, "Youtube99356");
        assertEquals(5, titles(screen).size());
        assertTrue(titles(screen).contains("Removed video"));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        AppHost.settle();
        assertEquals("[Shop tour, Colour tutorial, Tailoring tutorial, Care tutorial]", titles(screen).toString());
    }

    @Test
    public void aFailedLoadToastsTheLoadersError() {
        Activity screen = AppHost.open(home(), "Youtube99354");
        String[][] cases = {
                { "http://localhost:18087/youtube/v3/videos?id=vid001", "Could not load the videos (error 51)" },
                { "http://localhost:18087/youtube/v2/search?q=tutorial", "Could not load the videos (error 404)" },
                { "http://localhost:1/youtube/v3/search?q=tutorial", "Could not load the videos: Connection refused" } };
        for (String[] c : cases) {
            screen.startService(new Intent(screen, YouTubeService.class).putExtra("URL", c[0]).putExtra("CHANNEL_ID", 1L));
            AppHost.settle();
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void tappingAVideoPlaysItInTheYouTubeAppElseInTheBrowser() {
        Activity screen = AppHost.open(home(), "Youtube99356");
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.getChildAt(0).performClick();
        assertEquals(Uri.parse("vnd.youtube:vid003"), shadowOf(screen).getNextStartedActivity().getData());

        // Without a YouTube app only the browser takes the video's watch link.
        Intent watch = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=vid006"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(watch, browser);
        shadowOf(screen.getApplication()).checkActivities(true);
        list.getChildAt(1).performClick();
        assertEquals(watch.getData(), shadowOf(screen).getNextStartedActivity().getData());
    }

    @Test
    public void featuredVideoOpensItsLinkInTheBrowserAndLogsTheEvent() {
        HomeActivity home = home();
        android.widget.ListView sections = (android.widget.ListView) home.findViewById(android.R.id.list);
        int position = java.util.Arrays.asList(home.getResources().getStringArray(R.array.activity_000_classes)).indexOf("Youtube99355");
        sections.performItemClick(null, position, position);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals(home.getString(R.string.Youtube99355_url), next.getDataString());
        List<ShadowLog.LogItem> logged = ShadowLog.getLogsForTag("Analytics");
        assertEquals("event: YouTube", logged.get(logged.size() - 1).msg);
    }
}
