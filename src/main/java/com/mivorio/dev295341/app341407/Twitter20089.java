/*
 * Shows one Twitter user's timeline in a scrolling list: pull-to-refresh and the menu refresh
 * action load newer tweets, and scrolling to the bottom loads older ones. onCreate builds the
 * RecyclerView and TweetAdapter, reads the screen name from resources and starts the first
 * older-tweet load. Each load goes through refreshNewerTweets or loadOlderTweets, which set the
 * loading flag, show the refresh indicators and start a UserTimelineTask whose Paging comes from
 * the adapter's first or last tweet. The task answers through the TweetLoadListener callbacks
 * below, which merge tweets into the adapter, cache image URLs, clear the indicators and reset
 * loading.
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
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import twitter4j.Paging;

public class Twitter20089 extends MivorioActivity implements TweetLoadTask.TweetLoadListener {
    /**
     * These query values are static, so every instance shares them; onCreate overwrites them from
     * string resources before the first fetch reads screenName.
     */
    private static String screenName = "";
    private static String listName = "";
    private static String searchString = "";

    /**
     * A value of -1 means unset; onCreate fills it from the current theme only on that sentinel.
     */
    int adStyle = -1;

    /**
     * Map handed to every UserTimelineTask and added to in onTweetsLoaded; it starts with capacity
     * 20 and is a concurrent map because the tasks share it with this activity.
     */
    private final ConcurrentHashMap<String, String> tweetCache = new ConcurrentHashMap<String, String>(20);

    private static MivorioActivity.ParentAccessChecker themeHelper = new MivorioActivity.ParentAccessChecker();

    private SwipeRefreshLayout swipeRefresh;
    private MenuItem refreshItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    protected TweetAdapter adapter;

    private final int startOffset = 0;

    private String consumerKey = "YOUR_TWITTER_CONSUMER_KEY";
    private String consumerSecret = "YOUR_TWITTER_CONSUMER_SECRET";
    private String accessToken = "";
    private String accessTokenSecret = "";

    private Toast toast = null;

    private boolean started = false;
    private boolean stopped = false;
    /**
     * Gate that lets only one fetch run at a time across swipe, menu and scroll triggers; it is
     * set by the two load methods and cleared by onTweetsLoaded or onRateLimited.
     */
    boolean loading = false;

    private TweetLoadTask fetchTask = null;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item's group id carries the adapter position of the tweet the context menu was
        // opened on.
        int itemIndex = item.getGroupId();
        switch (item.getItemId()) {
            case R.id.share:
                if (itemIndex >= 0) {
                    Intent shareIntent = createShareIntent(itemIndex);
                    if (shareIntent != null) {
                        try {
                            startActivity(shareIntent);
                        } catch (ActivityNotFoundException anf) {
                            // Catch context menu item exception.
                        }
                    }
                    // Share consumes the event even when no intent could be built or no app
                    // handles it; only a negative index falls through to the superclass.
                    return true;
                }
                break;
            case R.id.follow_user:
                // The position is passed without a range check, unlike share.
                adapter.followUser(this, itemIndex, 1);
                return true;
            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Contents of the view are handled in "setContentView()"
        setToolbarTitle(R.string.Twitter20089_activity_title);

        // Looked up before the null check further down, since the layout may lack a swipe
        // container.
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container);

        if (adStyle == -1) {
            adStyle = ThemeHelper.getThemeId(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        Resources res = getApplicationContext().getResources();
        if (res != null) {
            screenName = res.getString(R.string.Twitter20089_screen_name);
            listName = res.getString(R.string.Twitter20089_list_name);
            searchString = res.getString(R.string.Twitter20089_search_string);
        }

        adapter = new TweetAdapter(this, new ArrayList<Tweet>());
        recyclerView.setAdapter(adapter);

        // Triggers an older-page load once the last item is on screen, e.g. 5 visible children
        // starting at position 15 of 20 gives 20 >= 20.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                // Skipping while loading stops each scroll event from starting another fetch while
                // one is in flight.
                if (!loading) {
                    if ((visibleItemCount + firstVisibleItem) >= totalItemCount) {
                        loadOlderTweets();
                    }
                }
            }
        });

        if (swipeRefresh != null) {
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refreshNewerTweets();
                }
            });
        }

        // Runs with an empty adapter, so getOlderPaging returns null and the first page is fetched
        // without a max id.
        loadOlderTweets();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout, AdConfig.AdPosition.NONE, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.twitter_list_options_menu, menu);
        // The first load starts in onCreate, before this menu exists, so the action view is
        // expanded here if that load is still running.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            startRefreshing();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout, AdConfig.AdPosition.NONE, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.refresh:
                refreshNewerTweets();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears both indicators when leaving the screen; the loading flag is left as it is.
        stopRefreshing();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the static checker, with this activity and the "material" key, whether the parent
        // screen can be reached.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Twitter20089_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Twitter";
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.twitter_main);
    }

    /**
     * Returns a chooser wrapping a plain-text ACTION_SEND with the tweet text, or null for a
     * negative position, a missing or empty adapter, an out-of-range position, a null tweet or
     * empty text.
     */
    private Intent createShareIntent(int pos) {
        if (pos < 0) {
            return null;
        }

        if (adapter == null) {
            return null;
        }

        if (adapter.getItemCount() == 0) {
            return null;
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        Tweet tweet = null;

        try {
            // An out-of-range position leaves tweet null, which ends in the null return below.
            tweet = adapter.getTweet(pos);
        } catch (IndexOutOfBoundsException ioobe) {
        }

        if (tweet != null) {
            String text = tweet.getText();
            if (text != null && !text.equals("")) {
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                return Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }
        return null;
    }

    private void fetchTweets(Paging paging, boolean refresh) {
        // Hands the cache, this listener, the credentials, the paging and the refresh flag to the
        // task; results return through onTweetsLoaded, onRateLimited or showError.
        UserTimelineTask task = new UserTimelineTask(tweetCache, this, consumerKey, consumerSecret,
                accessToken, accessTokenSecret, paging, refresh);
        // The screen name is the task's only argument, so it must be read from resources before
        // this runs.
        task.execute(new String[]{screenName});
    }

    private void startRefreshing() {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(true);
        }
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    private void stopRefreshing() {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Cancels the tracked task, if any, with interruption allowed, and drops the reference.
        if (fetchTask != null) {
            fetchTask.cancel(true);
            fetchTask = null;
        }
    }

    /**
     * Returns null on an empty adapter, which callers pass on as is.
     */
    private Paging getOlderPaging() {
        Paging paging = null;
        if (adapter != null) {
            int index = adapter.getItemCount() - 1;
            if (index >= 0) {
                try {
                    if (index < adapter.getItemCount()) {
                        Tweet tweet = adapter.getTweet(index);
                        if (tweet != null && tweet.hasId()) {
                            paging = new Paging();
                            // The max id is one below the oldest shown tweet so that tweet is not
                            // fetched again, e.g. oldest id 500 gives max id 499.
                            paging.setMaxId(tweet.getId() - 1);
                        }
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        }
        return paging;
    }

    /**
     * Unlike getOlderPaging this never returns null; with no tweets the Paging carries no since
     * id.
     */
    private Paging getNewerPaging() {
        Paging paging = new Paging();
        if (adapter != null) {
            try {
                if (adapter.getItemCount() > 0) {
                    Tweet tweet = adapter.getTweet(0);
                    if (tweet != null && tweet.hasId()) {
                        // The since id is the newest shown tweet's id; onTweetsLoaded also drops
                        // any returned tweet with exactly this id.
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
     * Newer tweets are fetched with refresh set to true, which onTweetsLoaded gets back as update
     * and answers by prepending.
     */
    final void  refreshNewerTweets() {
        if (loading == true) {
            return;
        }
        loading = true;
        startRefreshing();
        Paging paging = getNewerPaging();
        fetchTweets(paging, true);
    }

    final void loadOlderTweets() {
        if (loading == true) {
            return;
        }
        loading = true;
        startRefreshing();
        Paging paging = getOlderPaging();
        fetchTweets(paging, false);
    }

    @Override
    public final String getRetryTime() {
        String rateTime = "";
        // The retry time is kept as a string under RETRY_TIME in the private TWITTER_PREFS file;
        // an empty string means none is stored.
        SharedPreferences prefs = getSharedPreferences("TWITTER_PREFS", MODE_PRIVATE);
        if (prefs != null) {
            rateTime = prefs.getString("RETRY_TIME", "");
        }
        return rateTime;
    }

    @Override
    public final void setRetryTime(String time) {
        // A null time is ignored and leaves any stored value in place; commit writes
        // synchronously.
        if (time != null) {
            SharedPreferences prefs = getSharedPreferences("TWITTER_PREFS", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefEditor = prefs.edit();
                if (prefEditor != null) {
                    prefEditor.putString("RETRY_TIME", time);
                    prefEditor.commit();
                }
            }
        }
    }

    @Override
    public final void onRateLimited(Date resetDate) {
        String text;
        Date timeNow = new Date();
        // resetDate is dereferenced here, so it must not be null.
        long diff = resetDate.getTime() - timeNow.getTime();
        // Only an exact zero difference shows a clock time; every other case shows minutes.
        if (diff == 0L) {
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss aa");
            sdf.setTimeZone(TimeZone.getDefault());
            text = getString(R.string.twitter_rate_limit_exceeded_time, sdf.format(resetDate));
        } else {
            // Minutes are floored and raised to at least 1, e.g. 150000 ms gives 2, while 30000 ms
            // or a reset time already past gives 1.
            long mins = diff / 60 / 1000;
            if (mins <= 0) {
                mins = 1;
            }
            text = getString(R.string.twitter_rate_limit_exceeded_minutes, mins);
        }

        Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
        if (toast != null) {
            toast.show();
        }

        // Ending the load here lets the user retry once the message has been shown.
        stopRefreshing();
        loading = false;
    }

    @Override
    public final void onTweetsLoaded(List<Tweet> tweets, HashMap<String, String>  imageMap,
            boolean update, Paging paging) {
        if (adapter != null) {
            if (tweets != null) {
                // Newer tweets are walked from the end of the list and each is prepended, so the
                // first element of the list is the last one put in front; tweets are added only
                // when a paging came back, and null or id-less tweets are skipped.
                if (update) {
                    ListIterator<Tweet> iterator = tweets.listIterator(tweets.size());
                    while (iterator.hasPrevious()) {
                        Tweet tweet = iterator.previous();
                        if ((tweet != null) && tweet.hasId()) {
                            if (paging != null) {
                                if (tweet.getId() != paging.getSinceId()) {
                                    adapter.prependTweet(tweet);
                                }
                            }
                        }
                    }
                } else {
                    // Older tweets are appended in list order with no null or id filtering.
                    for (Tweet tweet : tweets) {
                        adapter.appendTweet(tweet);
                    }
                }
            }
        }

        if (imageMap != null) {
            for (Map.Entry<String, String> entry : imageMap.entrySet()) {
                // Keys already in the cache keep their first URL; only new keys are added.
                String oldUrl = tweetCache.get(entry.getKey());
                if (oldUrl == null) {
                    tweetCache.put(entry.getKey(), entry.getValue());
                }
            }
        }

        // loading is reset only here and in onRateLimited, so every fetch must end in one of
        // them or no further load can start.
        fetchTask = null;

        stopRefreshing();
        loading = false;
    }

    @Override
    public final void showError(String message) {
        // Only reports the message; the loading flag and indicators are left as they are.
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        if (toast != null) {
            toast.show();
        }
    }
}
