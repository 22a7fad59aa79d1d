/*
 * Shows a tweet timeline in a RecyclerView and pages it through twitter4j Paging. Scrolling to the
 * end of the list and the first start call loadOlder, while a swipe or the refresh menu item calls
 * loadNewer. Both are gated by the isLoading flag, build a Paging from the adapter's last or first
 * tweet, and start a UserTimelineTask for screenName. Results arrive through the TweetLoadListener
 * methods: onTweetsLoaded adds tweets and merges extras, and onRateLimited shows a wait message;
 * both hide the spinner and clear isLoading. The retry time is kept in the TWITTER_PREFS shared
 * preferences.
 */
package com.mivorio.dev295341.app341407;

import android.content.ActivityNotFoundException;
import android.content.Intent;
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
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import twitter4j.Paging;

/**
 * Activity that shows a timeline of tweets, loading older ones on scroll and newer ones on refresh
 */
public class Twitter20088 extends MivorioActivity implements TweetLoadTask.TweetLoadListener
{
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    protected TweetAdapter adapter;

    /**
     * A value of -1 means unset, and onCreate then fills it from ThemeHelper.getThemeId.
     */
    int adZoneId = -1;

    /**
     * Collects the extras from every load and is handed to each UserTimelineTask; onTweetsLoaded
     * keeps the first value seen for a key.
     */
    private final ConcurrentHashMap<String, String> resultExtras = new ConcurrentHashMap<>(20);
    private final int mode = 0;
    private String consumerKey = "YOUR_TWITTER_CONSUMER_KEY";
    private String consumerSecret = "YOUR_TWITTER_CONSUMER_SECRET";
    private String accessToken = "";
    private String accessSecret = "";

    /**
     * These are static and so shared by all instances; onCreate overwrites them from string
     * resources, and only screenName is sent to the fetch task.
     */
    private static String screenName = "";
    private static String listName = "";
    private static String searchString = "";

    private static MivorioActivity.ParentAccessChecker helper = new MivorioActivity.ParentAccessChecker();

    private MenuItem refreshItem;
    private SwipeRefreshLayout swipeRefresh;
    private Toast toast = null;
    private boolean isLoaded = false;
    private boolean hasResumed = false;
    /**
     * Set by loadNewer and loadOlder and cleared only in onRateLimited and onTweetsLoaded, so
     * while it is true neither scrolling nor refresh starts another fetch.
     */
    boolean isLoading = false;

    private TweetLoadTask fetchTask = null;

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The menu item's group id is used as the adapter position of the tweet the menu was
        // opened for; a negative value means there is no tweet.
        int itemId = item.getGroupId();

        switch (item.getItemId())
        {
            case R.id.share:
                if (itemId < 0)
                {
                    return super.onContextItemSelected(item);
                }

                Intent sendIntent = buildShareIntent(itemId);

                if (sendIntent != null)
                {
                    // If no app can handle the chooser, the exception is swallowed and the item
                    // still counts as handled.
                    try
                    {

                        startActivity(sendIntent);
                    }
                    catch (ActivityNotFoundException e)
                    {
                    }
                    break;
                }
                break;
            case R.id.follow_user:
                adapter.followUser(this, itemId, 1);
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Twitter20088_activity_title);

        // May be null if the layout has no swipe container, so every later use checks it first.
        swipeRefresh = (SwipeRefreshLayout)findViewById(R.id.swipe_container);

        if (adZoneId == -1)
        {
            adZoneId = ThemeHelper.getThemeId(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(Twitter20088.this);
        recyclerView.setLayoutManager(layoutManager);

        // The strings are read before the first loadOlder below, because fetchTweets sends
        // screenName to the task.
        Resources resources = getApplicationContext().getResources();

        if (resources != null)
        {
            screenName = resources.getString(R.string.Twitter20088_screen_name);
            listName = resources.getString(R.string.Twitter20088_list_name);
            searchString = resources.getString(R.string.Twitter20088_search_string);
        }

        // The adapter starts empty, so the first older-page request is built with no paging at
        // all.
        adapter = new TweetAdapter(Twitter20088.this, new ArrayList<Tweet>());
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);

                // For example, 10 children on screen, first visible position 40 and 50 items in
                // total gives 10 + 40 >= 50, which triggers loadOlder.
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();

                if (!isLoading)
                {
                    if ((visibleItemCount + pastVisibleItems) >= totalItemCount)
                    {
                        loadOlder();
                    }
                }
            }
        });

        if (swipeRefresh != null)
        {
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
            {
                @Override
                public void onRefresh()
                {
                    loadNewer();
                }
            });
        }

        // Initial fetch; with the empty adapter, buildOlderPaging returns null.
        loadOlder();

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.twitter_list_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);

        // The menu can be inflated after a load has already started, so the new refresh item is
        // put into its refreshing state here.
        if (isLoading)
        {
            showRefreshing();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE, false);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.refresh:
                loadNewer();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Only the spinner and task are cleared; isLoading is left as it is, so a pending load
        // still blocks new ones until its callback arrives.
        hideRefreshing();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.twitter_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Twitter20088_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Twitter";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Returns null for a negative index, an empty or missing adapter, a missing tweet or empty
     * text; otherwise it returns a chooser around an ACTION_SEND plain-text intent.
     */
    private Intent buildShareIntent(int index)
    {
        if (index < 0)
        {
            return null;
        }

        if (adapter == null || adapter.getItemCount() == 0)
        {
            return null;
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        Tweet tweet = null;
        String tweetText;

        // An out-of-range index leaves tweet null, which the next check turns into a null result.
        try
        {
            tweet = adapter.getTweet(index);
        }
        catch (IndexOutOfBoundsException e)
        {
        }

        if (tweet == null)
        {
            return null;
        }

        tweetText = tweet.getText();

        if (tweetText != null && !tweetText.equals(""))
        {
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, tweetText);

            return Intent.createChooser(sendIntent, getString(R.string.share_using));
        }

        return null;
    }

    private void fetchTweets(Paging paging, boolean fetchNewer)
    {
        // A new task is built for each request; paging can be null on the first older load, and
        // fetchNewer tells the task which direction was asked for.
        UserTimelineTask fetcher = new UserTimelineTask(resultExtras, Twitter20088.this, consumerKey, consumerSecret, accessToken, accessSecret, paging, fetchNewer);
        fetcher.execute(new String[]{screenName});
    }

    private void showRefreshing()
    {
        if (swipeRefresh != null)
        {
            swipeRefresh.setRefreshing(true);
        }

        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    private void hideRefreshing()
    {
        if (swipeRefresh != null)
        {
            swipeRefresh.setRefreshing(false);
        }

        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        // Cancels and drops any task reference so that hiding the spinner also stops a running
        // fetch.
        if (fetchTask != null)
        {
            fetchTask.cancel(true);
            fetchTask = null;
        }
    }

    /**
     * Asks for tweets older than the last one shown. For example, a last tweet id of 1000 gives
     * maxId 999, so that tweet is not fetched again. The result is null when the adapter is empty
     * or the last tweet has no id.
     */
    private Paging buildOlderPaging()
    {
        Paging paging = null;

        if (adapter == null)
        {
            return paging;
        }

        int position = adapter.getItemCount() - 1;

        if (position >= 0 && position < adapter.getItemCount())
        {
            try
            {
                Tweet tweet = adapter.getTweet(position);

                if (tweet != null && tweet.hasId())
                {
                    paging = new Paging();
                    paging.setMaxId(tweet.getId() - 1);
                }
            }
            catch (ArrayIndexOutOfBoundsException e)
            {
                e.printStackTrace();
            }
        }

        return paging;
    }

    /**
     * Always returns a Paging. It carries the first tweet's id as sinceId, or no bound when the
     * list is empty or the first tweet has no id.
     */
    private Paging buildNewerPaging()
    {
        Paging paging = new Paging();

        try
        {
            if (adapter != null && adapter.getItemCount() > 0)
            {
                Tweet tweet = adapter.getTweet(0);

                if (tweet != null && tweet.hasId())
                {
                    paging.setSinceId(tweet.getId());
                }
            }
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            e.printStackTrace();
        }

        return paging;
    }

    final void loadNewer()
    {
        // Setting the flag before starting the task keeps a second refresh or scroll event from
        // launching a parallel fetch.
        if (!isLoading)
        {
            isLoading = true;
            showRefreshing();
            fetchTweets(buildNewerPaging(), true);
        }
    }

    final void loadOlder()
    {
        if (!isLoading)
        {
            isLoading = true;
            showRefreshing();
            fetchTweets(buildOlderPaging(), false);
        }
    }

    @Override
    public final String getRetryTime()
    {
        // Mode 0 is Context.MODE_PRIVATE.
        android.content.SharedPreferences settings = getSharedPreferences("TWITTER_PREFS", 0);

        if (settings != null)
        {
            // An empty string means no retry time has been stored.
            return settings.getString("RETRY_TIME", "");
        }

        return "";
    }

    @Override
    public final void setRetryTime(String time)
    {
        // A null time is ignored and any stored value is kept.
        if (time == null)
        {
            return;
        }

        android.content.SharedPreferences settings = getSharedPreferences("TWITTER_PREFS", 0);

        if (settings != null)
        {
            android.content.SharedPreferences.Editor editor = settings.edit();

            if (editor != null)
            {
                editor.putString("RETRY_TIME", time);

                // commit writes synchronously and returns whether it succeeded; the result is not
                // checked.
                editor.commit();
            }
        }
    }

    @Override
    public final void onRateLimited(Date retryDate)
    {
        // The wait is in milliseconds, and integer division truncates it to whole minutes; for
        // example, 150000 ms gives 2.
        long diff = retryDate.getTime() - System.currentTimeMillis();
        long diffMinutes = diff / 60000;
        String msg;

        // Only an exact zero difference shows the clock time instead, formatted as 12-hour time
        // with AM/PM in the device's default time zone.
        if (diff == 0)
        {
            SimpleDateFormat format = new SimpleDateFormat("hh:mm:ss aa");
            format.setTimeZone(TimeZone.getDefault());
            msg = this.getString(R.string.twitter_rate_limit_exceeded_time, format.format(retryDate));
        }
        else
        {
            // A wait under one minute, or a past date, would give 0 or less, so it is shown as 1
            // minute; for example, 30000 ms gives 0, which becomes 1.
            if (diffMinutes <= 0)
            {
                diffMinutes = 1;
            }

            msg = this.getString(R.string.twitter_rate_limit_exceeded_minutes, diffMinutes);
        }

        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);

        if (toast != null)
        {
            toast.show();
        }

        // Resetting the flag lets the user try again, either by refresh or by scrolling.
        hideRefreshing();
        isLoading = false;
    }

    @Override
    public final void onTweetsLoaded(List<Tweet> tweetList, HashMap<String, String> extras, boolean postInReverse, Paging paging)
    {
        if (adapter != null && tweetList != null)
        {
            if (postInReverse)
            {
                // Walk backwards so the newest tweet ends up on top; skip the one the paging started from
                for (ListIterator<Tweet> it = tweetList.listIterator(tweetList.size()); it.hasPrevious(); )
                {
                    Tweet tweet = it.previous();

                    // A tweet is prepended only if it has an id and paging is non-null. For
                    // example, a list [520, 510, 500] with sinceId 500 skips 500, prepends 510 and
                    // then 520, leaving 520 at the top.
                    if (tweet != null && tweet.hasId() && paging != null && tweet.getId() != paging.getSinceId())
                    {
                        this.adapter.prependTweet(tweet);
                    }
                }
            }
            else
            {
                // Older pages are appended in list order, without the id or paging checks used for
                // newer pages.
                for (Tweet tweet : tweetList)
                {
                    this.adapter.appendTweet(tweet);
                }
            }
        }

        if (extras != null)
        {
            for (Map.Entry<String, String> entry : extras.entrySet())
            {
                // A key that is already present keeps its earlier value, and later values for it
                // are dropped.
                String oldExtra = this.resultExtras.get(entry.getKey());

                if (oldExtra == null)
                {
                    this.resultExtras.put(entry.getKey(), entry.getValue());
                }
            }
        }

        // Clearing the task first means hideRefreshing has nothing to cancel, and resetting
        // isLoading last lets the next scroll or refresh start a fetch.
        fetchTask = null;
        hideRefreshing();
        isLoading = false;
    }

    @Override
    public final void showError(String error)
    {
        // Only shows the message; it does not hide the spinner or clear isLoading.
        Toast toast = Toast.makeText(this, error, Toast.LENGTH_LONG);

        if (toast != null)
        {
            toast.show();
        }
    }
}
