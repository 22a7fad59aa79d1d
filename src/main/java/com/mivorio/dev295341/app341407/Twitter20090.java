/*
 * Shows a scrolling list of tweets that grows in pages. onCreate sets up a RecyclerView with a
 * TweetAdapter, a scroll listener that calls loadMore near the end of the list, and
 * swipe-to-refresh that calls refresh. Both paths check the shared isLoading flag, show a progress
 * indicator, build a Paging from the adapter's newest or oldest tweet, and start a
 * TweetSearchTask. The task reports back through the listener callbacks onTweetsLoaded and
 * onRateLimited, which merge results and clear the loading state. Long-press menu items use the
 * menu group id as the adapter position for sharing or following.
 */
package com.mivorio.dev295341.app341407;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import twitter4j.Paging;

public class Twitter20090 extends MivorioActivity implements TweetLoadTask.TweetLoadListener {
    /**
     * These static strings are shared by every instance and overwritten in each onCreate from
     * string resources. Only screenName is passed to the search task.
     */
    private static String screenName = "";
    private static String listName = "";
    private static String searchString = "";
    /**
     * Shared by all instances and queried by isParentReachable with the key "material".
     */
    private static MivorioActivity.ParentAccessChecker parentAccessChecker = new ParentAccessChecker();
    private final int initialPage = 0;
    protected RecyclerView recyclerView;
    protected TweetAdapter adapter;
    protected LinearLayoutManager layoutManager;
    private String consumerKey = "YOUR_TWITTER_CONSUMER_KEY";
    private String consumerSecret = "YOUR_TWITTER_CONSUMER_SECRET";
    private String accessToken = "";
    private String accessTokenSecret = "";
    int themeId = -1;
    /**
     * Holds paging keys returned by earlier loads and is handed to every TweetSearchTask.
     * onTweetsLoaded keeps only the first value seen for each key.
     */
    private final ConcurrentHashMap<String, String> extraParams = new ConcurrentHashMap<>(20);
    private MenuItem refreshMenuItem;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Returns a chooser around a plain-text ACTION_SEND carrying the tweet's text. It returns null
     * for a negative position, a null or empty adapter, an out-of-range position, a null tweet, or
     * a tweet with null or empty text.
     */
    private Intent createShareIntent(int position) {
        if (position < 0) {
            return null;
        }
        if (adapter == null || adapter.getItemCount() == 0) {
            return null;
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        Tweet item = null;
        // Nothing above bounds the position from above, so this catch handles positions past the
        // end. For example, position 3 with 2 items throws here and the method returns null.
        try {
            item = adapter.getTweet(position);
        } catch (IndexOutOfBoundsException e) {

            return null;
        }
        if (item != null) {
            String text = item.getText();
            if (text != null && !text.equals("")) {
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                return Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }
        return null;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Twitter20090_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Twitter";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentAccessChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The group id carries the adapter position of the long-pressed tweet. Both the follow and
        // share actions rely on it.
        int groupId = menuItem.getGroupId();
        int itemId = menuItem.getItemId();
        switch (itemId) {
            case R.id.follow_user:
                adapter.followUser(this, groupId, 1);
                return true;
            case R.id.share:
                // A negative group id names no tweet, so handling falls through to the superclass.
                if (groupId < 0) {
                    return super.onContextItemSelected(menuItem);
                }
                Intent intent = createShareIntent(groupId);
                if (intent != null) {
                    // If no app can handle the chooser, the exception is swallowed and the item
                    // still counts as handled.
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Twitter20090_activity_title);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        // themeId starts at -1, so the theme lookup runs only once per instance.
        if (themeId == -1) {
            themeId = ThemeHelper.getThemeId(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        Resources resources = getApplicationContext().getResources();
        if (resources != null) {
            screenName = resources.getString(R.string.Twitter20090_screen_name);
            listName = resources.getString(R.string.Twitter20090_list_name);
            searchString = resources.getString(R.string.Twitter20090_search_string);
        }
        adapter = new TweetAdapter(this, new ArrayList<Tweet>());
        recyclerView.setAdapter(adapter);
        // Loads the next page once the last item is visible. For example, 10 visible children
        // starting at position 40 out of 50 items gives 50 >= 50 and triggers a load. The
        // isLoading check stops a second request while one is in flight.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                if (!isLoading) {
                    if ((visibleItemCount + firstVisibleItem) >= totalItemCount) {
                        loadMore();
                    }
                }
            }
        });

        if (swipeRefresh != null) {
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public final void onRefresh() {
                    refresh();
                }
            });
        }

        // The adapter is still empty at this point, so this first load gets a null Paging from
        // buildOlderPaging.
        loadMore();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE, false);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.twitter_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.twitter_list_options_menu, menu);
        // The menu item is stored so showRefreshing can expand its action view. A load may already
        // be running from onCreate before the menu exists, so the indicator is shown here too.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (isLoading) {
            showRefreshing();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.refresh) {
            refresh();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the indicator and cancels any fetchTask on pause. isLoading is left unchanged.
        hideRefreshing();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * The newer flag travels with the task and comes back in onTweetsLoaded. It decides whether
     * results are prepended or appended.
     */
    private void loadTweets(Paging paging, boolean newer) {
        TweetSearchTask newTask = new TweetSearchTask(extraParams, this, consumerKey, consumerSecret, accessToken, accessTokenSecret, paging, newer);
        newTask.execute(screenName);
    }

    private void showRefreshing() {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(true);
        }
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    private void hideRefreshing() {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cancelling with true lets a running task be interrupted. The reference is cleared so it
        // is not cancelled twice.
        if (fetchTask != null) {
            fetchTask.cancel(true);
            fetchTask = null;
        }
    }

    /**
     * Sets maxId to one below the id of the last (oldest) tweet, so that tweet is not fetched
     * again. For example, a last id of 1000 gives maxId 999. Returns null when the adapter is
     * empty or the last tweet has no id.
     */
    private Paging buildOlderPaging() {
        Paging paging = null;
        if (adapter != null) {
            int lastAdapterIdx = adapter.getItemCount() - 1;
            try {
                if (lastAdapterIdx >= 0 && lastAdapterIdx < adapter.getItemCount()) {
                    Tweet tweet = adapter.getTweet(lastAdapterIdx);
                    if (tweet != null && tweet.hasId()) {
                        paging = new Paging();
                        paging.setMaxId(tweet.getId() - 1);
                    }
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
        return paging;
    }

    /**
     * Always returns a non-null Paging. sinceId is set from the first (newest) tweet's id when it
     * has one; otherwise the Paging is left empty.
     */
    private Paging buildNewerPaging() {
        Paging paging = new Paging();
        if (adapter != null) {
            try {
                if (adapter.getItemCount() > 0) {
                    Tweet tweet = adapter.getTweet(0);
                    if (tweet != null && tweet.hasId()) {
                        paging.setSinceId(tweet.getId());
                    }
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
        return paging;
    }

    /**
     * isLoading is set before the task starts. Only onTweetsLoaded or onRateLimited clear it, so
     * refresh and loadMore each do nothing while a load is pending.
     */
    final void refresh() {
        if (!isLoading) {
            isLoading = true;
            showRefreshing();
            loadTweets(buildNewerPaging(), true);
        }
    }

    final void loadMore() {
        if (!isLoading) {
            isLoading = true;
            showRefreshing();
            loadTweets(buildOlderPaging(), false);
        }
    }

    @Override
    public final String getRetryTime() {
        // The retry time is kept as a string in the private "TWITTER_PREFS" file under
        // "RETRY_TIME". An empty string is returned when it has never been stored.
        SharedPreferences prefs = getSharedPreferences("TWITTER_PREFS", MODE_PRIVATE);
        if (prefs != null) {
            return prefs.getString("RETRY_TIME", "");
        }
        return "";
    }

    @Override
    public final void setRetryTime(String val) {
        // A null value is ignored. commit writes synchronously, so a following getRetryTime sees
        // the new value.
        if (val != null) {
            SharedPreferences prefs = getSharedPreferences("TWITTER_PREFS", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putString("RETRY_TIME", val);
                    editor.commit();
                }
            }
        }
    }

    @Override
    public final void onRateLimited(Date nextTweetTime) {
        String msgText;
        String timeStr = nextTweetTime.toString();
        // This difference is in milliseconds. Only an exact zero takes the clock-time branch,
        // which formats the time as hh:mm:ss aa in the default time zone.
        long minutesUntilNextFetch = (nextTweetTime.getTime() - System.currentTimeMillis());
        if (minutesUntilNextFetch == 0) {
            SimpleDateFormat df = new SimpleDateFormat("hh:mm:ss aa");
            df.setTimeZone(TimeZone.getDefault());
            timeStr = df.format(nextTweetTime);
            msgText = getString(R.string.twitter_rate_limit_exceeded_time, timeStr);
        }
        else {
            // Integer division truncates to whole minutes. For example, 150000 ms becomes 2, while
            // 30000 ms or a time already past becomes 0 or less and is then reported as 1.
            minutesUntilNextFetch /= 60000;
            if (minutesUntilNextFetch <= 0) {
                minutesUntilNextFetch = 1;  // Less than a minute left, so report 1 minute.
            }
            msgText = getString(R.string.twitter_rate_limit_exceeded_minutes, minutesUntilNextFetch);
        }
        final Toast toast = Toast.makeText(this, msgText, Toast.LENGTH_LONG);
        if (toast != null) {
            toast.show();
        }
        // The indicator is hidden and isLoading cleared, so the user can try again.
        hideRefreshing();
        isLoading = false;
    }

    @Override
    public final void onTweetsLoaded(List<Tweet> tweets, HashMap<String, String> pagings, boolean newer, Paging initialPaging) {
        if (adapter != null && tweets != null) {
            if (newer) {
                ListIterator<Tweet> iter = tweets.listIterator(tweets.size());
                while (iter.hasPrevious()) {
                    Tweet curTweet = iter.previous();
                    if (curTweet != null && curTweet.hasId()) {
                        if (initialPaging != null && curTweet.getId() != initialPaging.getSinceId()) {
                            adapter.prependTweet(curTweet);
                        }
                    }
                }

            }
            else {
                Iterator iter = tweets.iterator();
                while (iter.hasNext()) {
                    Tweet curTweet = (Tweet) iter.next();
                    adapter.appendTweet(curTweet);
                }
            }
        }
        // Only keys not yet in extraParams are added, so the first value stored for a key is kept
        // across later loads.
        if (pagings != null) {
            Set<Map.Entry<String, String>> entrySet = pagings.entrySet();
            if (entrySet != null) {
                for(Map.Entry<String, String> curEntry : entrySet) {
                    String curPage = extraParams.get(curEntry.getKey());
                    if (curPage == null) {
                        extraParams.put(curEntry.getKey(), curEntry.getValue());
                    }
                }
            }
        }
        // Clears the task reference before hideRefreshing, so a finished task is not cancelled.
        // Then the loading flag is reset.
        fetchTask = null;
        hideRefreshing();
        isLoading = false;
    }

    @Override
    public final void showError(String errorMsg) {
        final Toast toast = Toast.makeText(this, errorMsg, Toast.LENGTH_LONG);
        if (toast != null) {
            toast.show();
        }
    }


    private Toast toast = null;
    private boolean isRefreshing = false;
    private boolean isDetached = false;
    /**
     * Package-private guard read by the scroll listener, refresh, loadMore and
     * onCreateOptionsMenu.
     */
    boolean isLoading = false;


    /**
     * Cancelled and cleared by hideRefreshing, and cleared by onTweetsLoaded.
     */
    private TweetLoadTask fetchTask = null;

}
