/*
 * Opens each Twitter screen and checks what its RecyclerView adapter holds. The adapter's private
 * tweets list is read by reflection and trimmed in place to act out a partly loaded timeline.
 * Screens are reached through AppHost.open, which taps the home entry, starts the screen and runs
 * services and the main looper until both are quiet, so loads have ended before any assertion.
 * TIMELINES holds the user timelines; SCREENS adds the two search screens. A rate limit is
 * switched on by a system property and its retry time is kept in the TWITTER_PREFS preferences;
 * both are cleared after every test.
 */
package com.mivorio.dev295341.app341407;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.AppHost;
import twitter4j.Paging;

public class TwitterTest extends AppTest {
    private static final String[] TIMELINES = { "Twitter20082", "Twitter20083", "Twitter20087", "Twitter20088", "Twitter20089" };
    private static final String[] SCREENS = { "Twitter20082", "Twitter20083", "Twitter20086", "Twitter20087",
            "Twitter20088", "Twitter20089", "Twitter20090" };
    /**
     * JUnit makes a new instance for each test method, so every test gets its own freshly built
     * home screen.
     */
    private final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

    @After
    public void clearRateLimit() {
        System.clearProperty("stubs.twitter.limit");
        // RETRY_TIME holds when a rate limit ends; if it were left in place, later tests' loads
        // would be held back as in the rate-limit test.
        home.getSharedPreferences("TWITTER_PREFS", 0).edit().remove("RETRY_TIME").commit();
    }

    private static TweetAdapter adapter(Activity screen) {
        return (TweetAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    /**
     * Returns the adapter's own list, not a copy, so clearing a sublist of it changes what the
     * adapter shows once it is notified.
     */
    private static List<Tweet> tweets(Activity screen) throws Exception {
        Field field = TweetAdapter.class.getDeclaredField("tweets");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        List<Tweet> tweets = (List<Tweet>) field.get(adapter(screen));
        return tweets;
    }

    private static List<Long> ids(Activity screen) throws Exception {
        List<Long> ids = new ArrayList<>();
        for (Tweet tweet : tweets(screen)) {
            ids.add(tweet.getId());
        }
        return ids;
    }

    /** Long-presses the row and taps the context menu's entry. */
    private static void contextMenu(Activity screen, int row, int entry) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        // The long press shows the menu as an AlertDialog. The entry is picked by index (0 shares,
        // 1 follows, as the tests use them). settle lets the follow request and its toast finish.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(entry);
        AppHost.settle();
    }

    @Test
    public void timelineScreensListTheirUsersTweets() throws Exception {
        for (String name : TIMELINES) {
            Activity screen = AppHost.open(home, name);
            // The expected handle comes from a string resource named after the screen plus
            // _screen_name, found by name because the screen is only known at run time.
            String user = screen.getString(screen.getResources().getIdentifier(name + "_screen_name", "string", screen.getPackageName()));
            assertEquals(name, 5, tweets(screen).size());
            for (Tweet tweet : tweets(screen)) {
                assertEquals(name, user, tweet.screenName);
            }
            // The first row's title must end in " @handle", so the author line shows the handle
            // after the name.
            TextView author = (TextView) ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).findViewById(R.id.title);
            assertTrue(name, author.getText().toString().endsWith(" @" + user));
        }
    }

    @Test
    public void searchScreensListMatchingTweets() throws Exception {
        // Each case holds a screen, a term and the expected count; a tweet matches if the term is
        // in its author's screen name or in its text, in lower case.
        for (String[] search : new String[][] { { "Twitter20086", "fashion", "9" }, { "Twitter20090", "mivorio_shop", "10" } }) {
            Activity screen = AppHost.open(home, search[0]);
            assertEquals(search[0], Integer.parseInt(search[2]), tweets(screen).size());
            for (Tweet tweet : tweets(screen)) {
                assertTrue(search[0], (tweet.screenName + tweet.text).toLowerCase().contains(search[1]));
            }
        }
    }

    @Test
    public void scrollingLoadsOlderTweetsAndRefreshLoadsNewerOnes() throws Exception {
        for (String name : SCREENS) {
            Activity screen = AppHost.open(home, name);
            List<Long> all = ids(screen);
            // Seen only the two newest: at the end of the list the older ones are appended.
            tweets(screen).subList(2, all.size()).clear();
            // For a list of 5 the clear above leaves only the first two ids; the adapter must be
            // notified, or the RecyclerView would still show five rows.
            adapter(screen).notifyDataSetChanged();
            ((RecyclerView) screen.findViewById(R.id.recycler)).scrollToPosition(1);
            // Scrolling to row 1, now the last, makes the screen load older tweets. The full
            // original order must come back with nothing repeated.
            AppHost.settle();
            assertEquals(name, all, ids(screen));
            // Seen only the older ones: a refresh puts the newer ones on top, the top one once.
            tweets(screen).subList(0, 2).clear();
            adapter(screen).notifyDataSetChanged();
            // The refresh fetches tweets newer than the current top and puts them above it. The
            // result must equal the original list, so the tweet that was the top before must
            // appear only once.
            screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
            AppHost.settle();
            assertEquals(name, all, ids(screen));
        }
    }

    @Test
    public void contextMenuSharesATweetAndFollowsItsAuthor() throws Exception {
        for (String name : SCREENS) {
            Activity screen = AppHost.open(home, name);
            // The tweet is read before the menu opens so its name and text can be compared with
            // what is shared and followed.
            Tweet tweet = adapter(screen).getTweet(1);
            contextMenu(screen, 1, 0);
            Intent chooser = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            // The chooser carries the share intent in EXTRA_INTENT; its text is "@name: text"
            // followed by a link that starts with http.
            assertTrue(name, share.getStringExtra(Intent.EXTRA_TEXT).startsWith("@" + tweet.screenName + ": " + tweet.text + " http"));

            // follows() gathers every name followed so far, so it is emptied to see only this
            // screen's follow.
            AppHost.twitterApi.follows().clear();
            contextMenu(screen, 1, 1);
            assertEquals(name, Arrays.asList(tweet.screenName), AppHost.twitterApi.follows());
            assertEquals("Now following @" + tweet.screenName, ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aRateLimitToastsTheRetryMinutesAndHoldsRequestsUntilThen() throws Exception {
        // A limit of 0 makes the very first request hit the rate limit, so the screen loads
        // nothing and shows the wait in a toast.
        System.setProperty("stubs.twitter.limit", "0");
        Activity screen = AppHost.open(home, "Twitter20089");
        assertEquals(0, tweets(screen).size());
        String toast = ShadowToast.getTextOfLatestToast();
        // The pattern accepts 0 to 19 minutes, which covers a wait that ends within 15 minutes.
        assertTrue(toast, toast.matches("Rate limit reached. Try again in 1?[0-9] minutes."));
        // The stand-in's window resets at most 15 minutes on.
        long retry = Long.parseLong(((TweetLoadTask.TweetLoadListener) screen).getRetryTime());
        // getRetryTime gives the limit's end in epoch milliseconds as a string; it must lie
        // between now and 15 minutes from now.
        assertTrue(retry > System.currentTimeMillis() && retry <= System.currentTimeMillis() + 15 * 60000);

        System.clearProperty("stubs.twitter.limit");
        ShadowToast.reset();
        int used = AppHost.twitterApi.used();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        AppHost.settle();
        // Even with the limit lifted, a refresh before the retry time must make no API request:
        // the count from used() stays the same, the same toast comes back and the stored retry
        // time does not change.
        assertEquals(used, AppHost.twitterApi.used());
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertEquals(String.valueOf(retry), ((TweetLoadTask.TweetLoadListener) screen).getRetryTime());
    }

    @Test
    public void eachScreenSkipsTheSinceTweetMergesExtrasAndCountsRetryMinutes() throws Exception {
        for (String name : SCREENS) {
            // Built straight from the class named like the home entry, so the screen starts
            // without the intent the home list would send.
            Activity screen = Robolectric.buildActivity(Class.forName(getClass().getPackage().getName() + "." + name)
                    .asSubclass(Activity.class)).setup().get();
            AppHost.settle();
            TweetLoadTask.TweetLoadListener listener = (TweetLoadTask.TweetLoadListener) screen;
            long top = tweets(screen).get(0).getId();
            Paging since = new Paging();
            since.setSinceId(top);
            HashMap<String, String> extras = new HashMap<>();
            extras.put("first_user", "kept");
            // Given top+2, top+1 and the current top while since is the top's id, the screen must
            // skip that tweet, so the list starts top+2, top+1, top with top only once.
            listener.onTweetsLoaded(Arrays.asList(new Tweet(top + 2, "N", "n", "b", new Date()),
                    new Tweet(top + 1, "N", "n", "a", new Date()), tweets(screen).get(0)), extras, true, since);
            assertEquals(name, Arrays.asList(top + 2, top + 1, top), ids(screen).subList(0, 3));
            assertEquals(name, 1, Collections.frequency(ids(screen), top));

            // first_user was merged as kept; merging again must keep kept and add only
            // second_user, so existing keys win.
            extras.put("first_user", "replaced");
            extras.put("second_user", "added");
            // A null list with new extras merges only the extras. The merged map is taken from
            // whichever field of the screen has the type ConcurrentHashMap.
            listener.onTweetsLoaded(null, extras, false, null);
            Map<?, ?> merged = null;
            for (Field field : screen.getClass().getDeclaredFields()) {
                if (field.getType() == java.util.concurrent.ConcurrentHashMap.class) {
                    field.setAccessible(true);
                    merged = (Map<?, ?>) field.get(screen);
                }
            }
            assertNotNull(name, merged);
            assertEquals(name, "kept", merged.get("first_user"));
            assertEquals(name, "added", merged.get("second_user"));

            // 170000 ms is 2.83 minutes and shows as 2, so part minutes are dropped; a time 5 s in
            // the past still shows 1.
            listener.onRateLimited(new Date(System.currentTimeMillis() + 170000));
            assertEquals(name, "Rate limit reached. Try again in 2 minutes.", ShadowToast.getTextOfLatestToast());
            listener.onRateLimited(new Date(System.currentTimeMillis() - 5000));
            assertEquals(name, "Rate limit reached. Try again in 1 minutes.", ShadowToast.getTextOfLatestToast());
        }
    }
}
