/*
 * Shows a feed of tweets matching a configured search string in a RecyclerView, and lets the user
 * share a tweet's text or follow its author from a context menu. Older pages load on creation and
 * whenever the list is scrolled to its end, and newer ones load on pull-to-refresh or the refresh
 * menu item. Each fetch runs in a new TweetSearchTask, which reports back through the listener
 * callbacks onTweetsLoaded, onRateLimited and showError. The loading flag keeps a second fetch
 * from starting until the first one reports back, and the key/value cache is shared with the tasks
 * and merged back after each load.
 */
package com.mivorio.dev295341.app341407;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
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
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import twitter4j.Paging;

public class Twitter20086 extends MivorioActivity implements TweetLoadTask.TweetLoadListener {
    /**
     * Static, so the values read from resources in onCreate are shared by every instance of this
     * activity; only searchString is passed to the fetch task here.
     */
    private static String screenName = "";
    private static String listName = "";
    private static String searchString = "";
    private static ParentAccessChecker helper = new ParentAccessChecker();

    /**
     * -1 means the theme is not yet resolved; onCreate then fills it from ThemeHelper.
     */
    int themeId = -1;

    // shared with the fetch task, so it has to be thread safe
    private final ConcurrentHashMap<String,String> cache = new ConcurrentHashMap<>(20);

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    protected TweetAdapter adapter;

    private SwipeRefreshLayout swipeRefresh;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why the show and hide helpers check it
     * before use.
     */
    private MenuItem refreshItem;

    private final int pageSize=2;
    // access tokens stay empty; only the consumer key and secret are passed with a value
    private String consumerKey = "YOUR_TWITTER_CONSUMER_KEY";
    private String consumerSecret = "YOUR_TWITTER_CONSUMER_SECRET";
    private String accessToken = "";
    private String accessTokenSecret = "";

    private Toast toast = null;

    /**
     * Builds a chooser for sending the tweet's text as plain text. It returns null when the
     * position is negative, the adapter is missing or empty, the lookup is out of range, or the
     * tweet has no text.
     */
    private Intent createShareIntent(int position)
    {
        if(position < 0)
        {
            return null;
        }

        if(adapter != null && adapter.getItemCount() != 0) {

            Intent result = new Intent(Intent.ACTION_SEND);
            Tweet tweet = null;

            try {
                // An out-of-range position leaves tweet null, so the method falls through to
                // return null instead of throwing.
                tweet = adapter.getTweet(position);
            }
            catch(IndexOutOfBoundsException ignored)
            {
            }

            String message = null;
            if(tweet != null)
            {
                message = tweet.getText();
            }

            if(message != null && !message.equals(""))
            {
                result.setType("text/plain");
                result.putExtra(Intent.EXTRA_TEXT, message);
                return Intent.createChooser(result, this.getString(R.string.share_using));
            }
        }

        return null;
    }

    private void showRefreshing() {
        if(swipeRefresh != null)
        {
            swipeRefresh.setRefreshing(true);
        }

        if(refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Besides stopping both spinners, this cancels any current task with interruption and clears
     * the reference, so calling it from onPause also stops pending work.
     */
    private void hideRefreshing() {
        if(swipeRefresh != null)
        {
            swipeRefresh.setRefreshing(false);
        }

        if(refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        if(currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }
    }

    private boolean destroyed = false;
    private boolean paused = false;

    private TweetLoadTask currentTask = null;

    private void fetchTweets(Paging paging, boolean newer)
    {
        // A new task for each call; newer true makes onTweetsLoaded prepend the results, and
        // false makes it append them.
        new TweetSearchTask(cache, this, consumerKey, consumerSecret, accessToken, accessTokenSecret,paging,newer).execute(searchString);
    }

    /**
     * Asks for tweets strictly older than the last one shown. For example, a last id of 1000 gives
     * maxId 999, so the boundary tweet is not fetched twice. It returns null when the list is
     * empty or the last tweet has no id, and the task then gets no paging for the first page.
     */
    private Paging getOlderPaging()
    {
        Paging result = null;
        if(adapter != null)
        {
            int lastItemIndex = adapter.getItemCount() - 1;
            if (lastItemIndex >= 0)
            {
                try {

                    if(lastItemIndex < adapter.getItemCount()) {

                        Tweet tweet = adapter.getTweet(lastItemIndex);
                        if (tweet != null) {
                            if (tweet.hasId()) {
                                result = new Paging();
                                result.setMaxId(tweet.getId() - 1);
                            }
                        }
                    }
                }catch(ArrayIndexOutOfBoundsException ex)
                {
                    ex.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Never returns null: sinceId is the newest shown id, and an empty list yields a Paging with
     * no bounds. onTweetsLoaded relies on this sinceId to drop the boundary tweet.
     */
    private Paging getNewerPaging()
    {
        Paging result = new Paging();
        if(adapter != null)
        {
            try {
                if (adapter.getItemCount() > 0) {

                    Tweet tweet = adapter.getTweet(0);
                    if (tweet != null) {
                        if (tweet.hasId()) {
                            result.setSinceId(tweet.getId());
                        }

                    }
                }
            }catch(ArrayIndexOutOfBoundsException ex)
            {
                ex.printStackTrace();
            }
        }

        return result;
    }

    final void refresh()
    {
        // loading is reset only by onTweetsLoaded and onRateLimited, so a refresh during any fetch
        // is ignored.
        if(!this.loading) { // no reentrancy!
            loading=true;
            showRefreshing();
            fetchTweets(getNewerPaging(), true);
        }
    }


    boolean loading = false;

    final void loadMore()
    {
        if(!this.loading) { // no reentry
            loading=true;
            showRefreshing();
            // Older results are appended below the current list.
            fetchTweets(getOlderPaging(), false);
        }
    }

    @Override
    public final String getRetryTime() {
        // An empty string is returned when no retry time has been stored.
        String result = "";
        SharedPreferences prefs = this.getSharedPreferences("TWITTER_PREFS", Context.MODE_PRIVATE);

        if(prefs != null)
        {
            result = prefs.getString("RETRY_TIME","");
        }

        return result;
    }

    @Override
    public final void setRetryTime(String retryTimeString) {

        // A null value is ignored, so any stored time stays. commit writes synchronously before
        // returning.
        if(retryTimeString != null) {

            SharedPreferences prefs = this.getSharedPreferences("TWITTER_PREFS", Context.MODE_PRIVATE);

            if(prefs != null)
            {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if(prefsEditor != null)
                {
                    prefsEditor.putString("RETRY_TIME", retryTimeString);
                    prefsEditor.commit();
                }
            }
        }
    }

    @Override
    public final void onRateLimited(Date futureDate)
    {
        String text = "";

        String dateString = futureDate.toString();
        // Integer division rounds down, and results at or below zero are clamped to 1. For
        // example, 150,000 ms shows 2 minutes, and 30,000 ms or a date already past shows 1. Only
        // a difference of exactly zero takes the clock-time branch.
        long millisecondsWait = futureDate.getTime() - System.currentTimeMillis();
        if(millisecondsWait != 0) {
            long minutesWait = millisecondsWait / 60000;
            if (minutesWait <= 0) {
                minutesWait = 1;
            }

            text = this.getString(R.string.twitter_rate_limit_exceeded_minutes, minutesWait);
        }
        else
        {
            // 12-hour clock with an AM/PM marker, in the device's default time zone.
            SimpleDateFormat sf = new SimpleDateFormat("hh:mm:ss aa");
            sf.setTimeZone(TimeZone.getDefault());
            text = this.getString(R.string.twitter_rate_limit_exceeded_time, sf.format(futureDate));
        }

        Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
        if(toast != null)
        {
            toast.show();
        }

        // Clearing loading here lets the next refresh or scroll fetch run after a rate-limit
        // notice.
        hideRefreshing();
        loading = false;
    }

    @Override
    public final void onTweetsLoaded(List<Tweet> tweets, HashMap<String,String> savedCache, boolean newer, Paging lastPaging)
    {
        if(adapter != null && tweets != null)
        {

            if (newer) {
                // Walking backwards while prepending keeps the batch's order at the top. For
                // example, [C,B,A] prepends A, then B, then C, leaving C,B,A above the old first
                // tweet.
                ListIterator<Tweet> iter = tweets.listIterator(tweets.size());
                while (iter.hasPrevious()) {
                    Tweet tweet = iter.previous();
                    // In newer mode, tweets without an id, or any tweet when lastPaging is null,
                    // are dropped. The tweet whose id equals sinceId is skipped because it is
                    // already the top item.
                    if (tweet != null && tweet.hasId() && lastPaging != null) {
                        if (tweet.getId() != lastPaging.getSinceId()) {
                            adapter.prependTweet(tweet);
                        }
                    }
                }
            } else {
                // Older results are appended as given, with no id filtering.
                for (Tweet tweet : tweets) {
                    adapter.appendTweet(tweet);
                }
            }
        }

        if(savedCache != null) {
            for (Map.Entry<String, String> ent : savedCache.entrySet()) {
                String key = ent.getKey();
                String value = ent.getValue();

                // Existing entries win; only keys missing from the shared map are copied in.
                String current = cache.get(key);
                if (current == null) {
                    cache.put(key, value);
                }
            }
        }

        currentTask = null;
        hideRefreshing();
        loading = false;
    }

    @Override
    public final void showError(String errorText)
    {
        // Only shows the text; the spinner and the loading flag are left as they are.
        Toast toast = Toast.makeText(this, errorText, Toast.LENGTH_LONG);

        if(toast != null)
        {
            toast.show();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Twitter20086_activity_title);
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
        // Parent activity classes come from the string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent is decided by the helper for the "material" key.
        return helper.isReachable(this,"material");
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
    public boolean onContextItemSelected(MenuItem item) {
        // The group id carries the tweet's adapter position.
        int position = item.getGroupId();
        int itemId = item.getItemId();
        Intent shareIntent;
        switch (itemId)
        {
            case R.id.share:
                // A negative position breaks out to the superclass handler instead of consuming
                // the event.
                if (position < 0)
                {
                    break;
                }

                shareIntent = createShareIntent(position);
                if(shareIntent != null)
                {
                    try
                    {
                        startActivity(shareIntent);
                    }
                    catch(ActivityNotFoundException ex)
                    {

                    }
                }

                // The share action is consumed even when no intent was built or no app could
                // handle it, since ActivityNotFoundException is swallowed.
                return true;

            case R.id.follow_user:
                // The adapter receives this activity, the position and the value 1.
                adapter.followUser(this, position, 1);
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        // Reached only through the break for a negative share position.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The views, adapter and listeners must all exist before the first loadMore, which fills
        // an empty adapter.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Twitter20086_activity_title);
        swipeRefresh = (SwipeRefreshLayout) this.findViewById(R.id.swipe_container);

        if(themeId == -1)
        {
            themeId = ThemeHelper.getThemeId(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of itself when the adapter's contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        Resources resources = this.getApplicationContext().getResources();
        if(resources != null)
        {
            screenName = resources.getString(R.string.Twitter20086_screen_name);
            listName = resources.getString(R.string.Twitter20086_list_name);
            searchString = resources.getString(R.string.Twitter20086_search_string);
        }

        List<Tweet> tweetList = new ArrayList<>();
        adapter = new TweetAdapter(this, tweetList);
        recyclerView.setAdapter(adapter);

        RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Visible child count plus first visible index reaching the total means the last
                // item is on screen. For example, 5 children from index 15 of 20 gives 20 >= 20
                // and loads more. An empty list gives 0 + -1 (NO_POSITION), which does not
                // trigger.
                int itemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstItemIndex = layoutManager.findFirstVisibleItemPosition();

                if(!Twitter20086.this.loading && (itemCount + firstItemIndex) >= totalItemCount)
                {
                    // We've scrolled down to the end
                    Twitter20086.this.loadMore();
                }

            }

        };
        recyclerView.addOnScrollListener(scrollListener);

        if(swipeRefresh != null)
        {

            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    Twitter20086.this.refresh();
                }
            });
        }

        // The adapter is empty here, so getOlderPaging returns null and the task fetches the first
        // page.
        this.loadMore();

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE,false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.twitter_list_options_menu, menu);

        // If a fetch started before the menu existed, the action view is expanded now so the
        // indicator matches the loading state.
        refreshItem = menu.findItem(R.id.refresh);

        if(loading) {
            showRefreshing();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE,false);
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item except refresh goes to the superclass.
        if(item.getItemId() != R.id.refresh)
        {
            return super.onOptionsItemSelected(item);
        }

        refresh();

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the spinners and cancels the current task; the loading flag itself is not reset
        // here.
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
        // The layout must supply swipe_container, recycler and contentAdLayout, which onCreate
        // looks up.
        setContentView(R.layout.twitter_main);
    }
}
