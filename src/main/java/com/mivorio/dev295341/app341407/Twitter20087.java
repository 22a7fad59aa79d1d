/*
 * Shows a Twitter user timeline in a RecyclerView and pages it through UserTimelineTask, which
 * reports back through the TweetLoadListener callbacks below. Scrolling to the end, and the first
 * onCreate, call loadOlder, which asks for tweets below the last shown id and appends them.
 * Swipe-to-refresh and the refresh menu item call refresh, which asks for tweets above the first
 * shown id and prepends them. The isLoading flag lets only one load start at a time: it is set
 * before a task starts and cleared in onTweetsLoaded or onRateLimited. The rate-limit retry time
 * is kept in the "TWITTER_PREFS" shared preferences.
 */
package com.mivorio.dev295341.app341407;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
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

public class Twitter20087 extends MivorioActivity implements TweetLoadTask.TweetLoadListener {

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	protected TweetAdapter tweetAdapter;

	/**
	 * Static, so every instance shares it; onCreate overwrites it from string resources, and
	 * loadTweets passes it to the task as the timeline to fetch.
	 */
	private static String screenName = "";
	private static String listName = "";
	private static String searchString = "";

	private final int initialPage = 0;
	private static MivorioActivity.ParentAccessChecker helper = new MivorioActivity.ParentAccessChecker();

	/**
	 * -1 means not yet fetched, so onCreate asks ThemeHelper for the colour only once per
	 * instance.
	 */
	int cachedColor = -1;

	/**
	 * Passed to every UserTimelineTask and filled in onTweetsLoaded only with keys not already
	 * present.
	 */
	private final ConcurrentHashMap<String, String> userCache = new ConcurrentHashMap<>(20);

	private String consumerKey = "YOUR_CONSUMER_KEY";
	private String consumerSecret = "YOUR_CONSUMER_SECRET";
	private String accessToken = "";
	private String accessSecret = "";
	private MenuItem refreshItem;
	private Toast toast = null;
	private boolean isActive = false;
	private boolean isPaused = false;
	/**
	 * Checked by refresh, loadOlder and the scroll listener; stopLoading does not clear it, so the
	 * callbacks reset it after calling stopLoading.
	 */
	boolean isLoading = false;
	private SwipeRefreshLayout swipeRefresh;
	private TweetLoadTask currentTask = null;
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Twitter20087_activity_title);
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
		return helper.isReachable(this, "material");
	}
    
    @Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The index is the context menu group id. Returns null for a negative index, an empty adapter,
	 * an index the adapter rejects (the exception leaves tweet null) or null or empty text;
	 * otherwise returns a chooser around a text/plain ACTION_SEND.
	 */
	private Intent createShareIntent(int index) {
		if (index < 0)
            return null;
		if (tweetAdapter == null || tweetAdapter.getItemCount() == 0) return null;
		Intent intent = new Intent(Intent.ACTION_SEND);
		Tweet tweet = null;
		try {
			tweet = tweetAdapter.getTweet(index);
		} catch (IndexOutOfBoundsException e) {

		}
		if (tweet != null) {
			String text = tweet.getText();
			if (text != null && !text.equals(""))  {
				// share the full tweet text
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				// return the chooser dialog
				return Intent.createChooser(intent, getString(R.string.share_using));
			}
		}
		return null;

	}
	/**
	 * Builds a new task per call; newOnly is handed back in onTweetsLoaded to choose between
	 * prepending and appending.
	 */
	private void loadTweets(Paging paging, boolean newOnly) {
		UserTimelineTask task = new UserTimelineTask(
				userCache, this, consumerKey, consumerSecret, accessToken,
				accessSecret, paging, newOnly);

		task.execute(screenName);
	}

	/**
	 * Both views are null-checked: the layout may lack the swipe container, and refreshItem is set
	 * only once the options menu exists.
	 */
	private void showRefreshing() {
		if (swipeRefresh != null)
			swipeRefresh.setRefreshing(true);
		if (refreshItem != null)
			MenuItemCompat.expandActionView(refreshItem);
	}

	private void stopLoading() {
		if (swipeRefresh != null)
			swipeRefresh.setRefreshing(false);
		if (refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
			// The group id carries the tweet's adapter position; for share a negative group goes
			// to the superclass, while follow_user passes it unchecked.
			int group = item.getGroupId();
			switch (item.getItemId()) {
			case R.id.share:
				if (group < 0) {
					return super.onContextItemSelected(item);
				} else {
					Intent shareIntent = createShareIntent(group);
					if (shareIntent != null) {
						try {
							// An ActivityNotFoundException is swallowed, so with no share target
							// the tap does nothing.
							startActivity(shareIntent);
						} catch (ActivityNotFoundException anfe) {
							// no app available to share with
						}
					}
				}
				return true;
			case R.id.follow_user:
				tweetAdapter.followUser(this, group, 1);
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Twitter20087_activity_title);
		swipeRefresh = (SwipeRefreshLayout)findViewById(R.id.swipe_container);
		if (cachedColor == -1)
			cachedColor = ThemeHelper.getThemeColor(this);
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		
        // If resources are null, the static names keep whatever an earlier instance set.
        Resources resources = getApplicationContext().getResources();
		if (resources != null) {
			screenName = resources.getString(R.string.Twitter20087_screen_name);
			listName = resources.getString(R.string.Twitter20087_list_name);
			searchString = resources.getString(R.string.Twitter20087_search_string);
		}


		tweetAdapter = new TweetAdapter(this, new ArrayList<Tweet>());
		recyclerView.setAdapter(tweetAdapter);
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				// Example: 5 children visible, first visible position 15, 20 items in total gives
				// 5 + 15 >= 20, so loadOlder runs, but only while isLoading is false.
				int visibleItemCount = layoutManager.getChildCount();
				int totalItemCount = layoutManager.getItemCount();
				int pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();

				if (!isLoading)
				if ( (visibleItemCount + pastVisiblesItems) >= totalItemCount) {
					loadOlder();
				}
			}
		});
		
		if (swipeRefresh != null)
			swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() 
				{
					refresh();
				}				
			});

		// The adapter is still empty here, so getOlderPaging returns null and the first task gets
		// no paging bounds.
		loadOlder();
		
		LinearLayout bannerLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		// The banner is loaded here and again in onDelayedAdLoad.
		AdHelper.loadAd(this, bannerLayout, AdConfig.AdPosition.NONE, false);
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.twitter_list_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// A load started in onCreate can finish after the menu is built, so the refresh action
		// view is expanded to match.
		if (isLoading)
			showRefreshing();
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout bannerLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, bannerLayout, AdConfig.AdPosition.NONE, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int menuItemId = item.getItemId();
		if (menuItemId == R.id.refresh) {
			refresh();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	protected void onPause() {
		super.onPause();
		stopLoading();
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

	private Paging getOlderPaging() {
		Paging paging = null;
		if (tweetAdapter != null) {
			// pos is -1 on an empty adapter, which leaves paging null.
			int pos = tweetAdapter.getItemCount() - 1;
			try {
				if (pos >= 0 && pos < tweetAdapter.getItemCount()) {
					Tweet tweet = tweetAdapter.getTweet(pos);
					if (tweet != null && tweet.hasId()) {
						// Example: the last tweet has id 1000, so maxId is 999 and that tweet is
						// not requested again.
						paging = new Paging();
						// load tweets older than the last one shown
						paging.setMaxId(tweet.getId() - 1);
					}
				}
			} catch(ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
			}
		}
		return paging;
	}

	private Paging getNewerPaging() {
		// load tweets newer than the first one shown, if there is one
		Paging paging = new Paging();
		if (tweetAdapter != null)
		try {
			if (tweetAdapter.getItemCount() > 0) {
				Tweet tweet = tweetAdapter.getTweet(0);
				if (tweet != null && tweet.hasId()) {
						paging.setSinceId(tweet.getId());
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		return paging;
	}

	final void refresh() {
		// stop list being loaded twice at once (if you smack the refresh button multiple times)
		if (isLoading)
			return;
		isLoading = true;
		// show refreshing
		showRefreshing();
		// true makes onTweetsLoaded prepend the results.
		loadTweets(getNewerPaging(), true);
	}

	final void loadOlder() {
		// stop list being loaded twice at once (if you smack the refresh button multiple times)
		if (isLoading)
			return;
		isLoading = true;
		// show refreshing
		showRefreshing();
		// false makes onTweetsLoaded append the results in list order.
		loadTweets(getOlderPaging(), false);
	}



	@Override
	public final String getRetryTime() {
		// Returns the empty string when nothing has been stored.
		SharedPreferences sharedPrefs = getSharedPreferences("TWITTER_PREFS", MODE_PRIVATE);
		if (sharedPrefs != null) {
			return sharedPrefs.getString("RETRY_TIME", "");
		}
		return "";
	}

	@Override
	public final void setRetryTime(String retryTime) {
		// A null retry time is ignored; commit writes synchronously.
		if (retryTime != null) {
			SharedPreferences sharedPrefs = getSharedPreferences("TWITTER_PREFS", MODE_PRIVATE);
			if (sharedPrefs != null) {
				SharedPreferences.Editor editor = sharedPrefs.edit();
				if (editor != null) {
					editor.putString("RETRY_TIME", retryTime);
					editor.commit();
				}
			}
		}
	}

	@Override
	public final void onRateLimited(Date retryDate) {
				// diff is in milliseconds. Any nonzero value is divided down to whole minutes and
				// raised to at least 1. Example: 90,000 ms gives 1, and -5,000 ms gives 0, then 1.
				// Only an exact zero shows the retry clock time instead, in 12-hour form with
				// AM/PM in the default zone.
				long diff = retryDate.getTime() - System.currentTimeMillis();
				String text;
				if (diff != 0l) {
					// convert to minutes
					diff /= 60000l;
					if (diff <= 0)
						diff = 1;
					text = getString(R.string.twitter_rate_limit_exceeded_minutes, diff);
				} else {
					SimpleDateFormat df;
					df = new SimpleDateFormat("hh:mm:ss aa");
					df.setTimeZone(TimeZone.getDefault());
					text = getString(R.string.twitter_rate_limit_exceeded_time, df.format(retryDate));
				}
				Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
				if (toast != null)
					toast.show();
		// stop loading
		stopLoading();
		// Cleared after stopLoading so the next scroll or refresh can start a load.
		isLoading = false;
	}

	@Override
	public final void onTweetsLoaded(List<Tweet> pList, HashMap<String, String> pUserMap, boolean pNewOnly, Paging pPaging) {
		if (tweetAdapter != null) {
			if (pList != null) {
				if (pNewOnly) {
					// inserting newer tweets at the top, oldest first, skipping the one the paging started from
					ListIterator<Tweet> iter = pList.listIterator(pList.size());
					while (iter.hasPrevious()) {
						Tweet tweet = iter.previous();
						if (tweet != null && tweet.hasId()) {
							if (pPaging == null || tweet.getId() == pPaging.getSinceId()) {
								continue;
							}
							tweetAdapter.prependTweet(tweet);
						}
					}
				} else {
					for (Tweet tweet : pList) {
						tweetAdapter.appendTweet(tweet);
					}
				}
			}
		}
		// add user mappings that aren't cached yet
		if (pUserMap != null) {
			// Existing cache entries win over the new map's values.
			for (Map.Entry<String, String> entry : pUserMap.entrySet()) {
				String name = userCache.get(entry.getKey());
				if (name == null) {
					userCache.put(entry.getKey(), entry.getValue());
				}
			}
		}
		// Cleared before stopLoading so that no cancel is sent to a task that has already
		// delivered.
		currentTask = null;

		stopLoading();
		isLoading = false;
	}

	@Override
	public final void showError(String message) {
		// The message comes from the task and is shown as a long toast.
		Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
		if (toast != null)
			toast.show();
	}

	@Override
	protected void setContentView() {
		// Supplies the recycler, swipe_container and contentAdLayout views that onCreate and
		// onDelayedAdLoad look up.
		setContentView(R.layout.twitter_main);
	}

}
