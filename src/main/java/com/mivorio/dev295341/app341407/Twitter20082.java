/*
 * Shows a user timeline in a RecyclerView, loading pages in the background and receiving the
 * results through the TweetLoadListener callbacks. The first page loads in onCreate, older pages
 * load when scrolling reaches the end, and newer ones load on swipe or from the refresh menu item.
 * Each request is bounded by tweet ids taken from the adapter's first or last item. The loading
 * flag admits one request at a time and is cleared in onTweetsLoaded or onRateLimited, which also
 * hide the progress indicators. Tweets can be shared, or their authors followed, from a context
 * menu.
 */
package com.mivorio.dev295341.app341407;

import android.content.ActivityNotFoundException;
import android.content.Context;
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
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import twitter4j.Paging;

public class Twitter20082 extends MivorioActivity implements TweetLoadTask.TweetLoadListener {

	/**
	 * Static, so shared by every instance; onCreate overwrites these from string resources, and
	 * only screenName is passed to the load task.
	 */
	private static String screenName = "";
	private static String listName = "";
	private static String searchString = "";
	private static MivorioActivity.ParentAccessChecker parentChecker = new MivorioActivity.ParentAccessChecker();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	protected TweetAdapter adapter;
	private MenuItem refreshItem;
	private SwipeRefreshLayout swipeRefresh;
	int themeId = -1;
	/**
	 * Shared with every load task and merged from results; a key already present keeps its first
	 * value.
	 */
	private final ConcurrentHashMap<String, String> extras = new ConcurrentHashMap<String, String>(20);
	private final int pageSize = 0;
	private String consumerKey = "YOUR_TWITTER_CONSUMER_KEY";
	private String consumerSecret = "YOUR_TWITTER_CONSUMER_SECRET";
	private String accessToken = "";
	private String accessTokenSecret = "";
	private Toast toast = null;
	private boolean autoLoad = false;
	private boolean retryPending = false;
	boolean loading = false;
	private TweetLoadTask currentTask = null;

	/**
	 * Returns a chooser for sharing the tweet's text, or null when the position is negative, the
	 * adapter is missing or empty, the position is out of range, or the text is null or empty.
	 */
	private Intent buildShareIntent(int position) {
		if (position < 0)
			return null;

		if (adapter!=null) {
			if (adapter.getItemCount() == 0)
				return null;

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			Tweet t = null;
			try {
				t = adapter.getTweet(position);
			} catch (IndexOutOfBoundsException ignored) {}
			if (t != null) {
				String itemText = t.getText();
				if (itemText != null && !itemText.equals("")) {
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TEXT, itemText);

					return Intent.createChooser(sendIntent, this.getString(R.string.share_using));
				}
			}
		}

		return null;
	}

	private void fetchTweets(Paging paging, boolean newerStatuses) {
		new UserTimelineTask(extras, this, consumerKey, consumerSecret, accessToken, accessTokenSecret, paging, newerStatuses).execute(screenName);
	}

	private void showRefresh() {
		if (swipeRefresh != null)
			swipeRefresh.setRefreshing(true);
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
	}

	private void hideRefresh() {
		if (swipeRefresh != null)
			swipeRefresh.setRefreshing(false);
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		// Cancels and forgets the tracked task, if one is set.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
	}

	/**
	 * Asks for tweets strictly older than the last one shown: with a last id of 500 the max id is
	 * 499, so that tweet is not fetched again. Returns null when the adapter is empty or the last
	 * tweet has no id, as on the first load.
	 */
	private Paging buildOlderPaging() {
		Paging paging = null;

		if (adapter != null) {
			int lastPosition = adapter.getItemCount() - 1;
			if (lastPosition >= 0) {
				try {
					if (lastPosition < adapter.getItemCount()) {
						Tweet last = adapter.getTweet(lastPosition);
						if (last != null && last.hasId()) {
							paging = new Paging();
							paging.setMaxId(last.getId() - 1);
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
	 * Always returns a Paging; the since id is set from the newest, first tweet only when one with
	 * an id exists.
	 */
	private Paging buildNewerPaging() {
		Paging paging = new Paging();
		if (adapter != null) {
			try {
				if (adapter.getItemCount() > 0) {
					Tweet first = adapter.getTweet(0);
					if (first != null && first.hasId())
						paging.setSinceId(first.getId());
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
			}
		}
		return paging;
	}

	final void refresh() {
		// Setting loading before the request turns repeated triggers from scrolling, swiping or
		// the menu into no-ops until a callback clears it.
		if (!loading) {
			loading = true;

			showRefresh();
			fetchTweets(buildNewerPaging(), true);
		}
	}

	final void loadOlder() {
		if (!loading) {
			loading = true;

			showRefresh();
			fetchTweets(buildOlderPaging(), false);
		}
	}

	@Override
	public final String getRetryTime() {
		SharedPreferences prefs = getSharedPreferences("TWITTER_PREFS", Context.MODE_PRIVATE);
		// Returns an empty string when no retry time was stored.
		return prefs != null ? prefs.getString("RETRY_TIME", "") : "";
	}

	@Override
	public final void setRetryTime(String time) {
		if (time != null) {
			SharedPreferences prefs = getSharedPreferences("TWITTER_PREFS", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putString("RETRY_TIME", time);
					// commit writes synchronously, so the value is stored before the method
					// returns.
					editor.commit();
				}
			}
		}
	}

	@Override
	public final void onRateLimited(Date retryTime) {
		// Minutes are truncated with a floor of 1: a delay of 150000 ms gives 2, a delay of 30000
		// gives 0 and then 1, and a past retry time also shows 1. Only a delay of exactly 0 shows
		// the clock time instead.
		long delay = retryTime.getTime() - System.currentTimeMillis();

		String msg = "";
		if (delay != 0) {
			long delayMinutes = delay/(60*1000);
			if (delayMinutes <= 0)
				delayMinutes = 1;
			msg = getString(R.string.twitter_rate_limit_exceeded_minutes, delayMinutes);
		}
		else {
			SimpleDateFormat format = new SimpleDateFormat("hh:mm:ss aa");
			format.setTimeZone(TimeZone.getDefault());
			msg = getString(R.string.twitter_rate_limit_exceeded_time, format.format(retryTime));
		}

		Toast toast = Toast.makeText(this,msg,Toast.LENGTH_LONG);
		if (toast != null)
			toast.show();

		hideRefresh();
		loading = false;
	}

	@Override
	public final void onTweetsLoaded(List<Tweet> tweets, HashMap<String, String> newExtras, boolean newerStatuses, Paging paging) {
		if (adapter != null && tweets != null) {
			// Newer tweets are walked from last to first and each is prepended, so a result [A, B,
			// C] ends up at the top as A, B, C in the same order. The tweet whose id equals the
			// since id is skipped, and nothing is prepended when paging is null.
			if (newerStatuses) {
				ListIterator<Tweet> i = tweets.listIterator(tweets.size());
				while (i.hasPrevious()) {
					Tweet tweet = i.previous();
					if (tweet != null && tweet.hasId() && paging != null && tweet.getId() != paging.getSinceId()) {
						adapter.prependTweet(tweet);
					}
				}
			} else {
				// Older tweets are added at the end in the order received.
				for (Tweet tweet : tweets)
					adapter.appendTweet(tweet);
			}
		}

		if (newExtras != null) {
			Set<Map.Entry<String, String>> entries = newExtras.entrySet();
			for (Map.Entry<String, String> entry : entries) {
				if (extras.get(entry.getKey()) == null)
					extras.put(entry.getKey(), entry.getValue());
			}
		}

		currentTask = null;

		hideRefresh();
		loading = false;
	}

	@Override
	public final void showError(String errorMsg) {
		Toast toast = Toast.makeText(this, errorMsg, Toast.LENGTH_LONG);
		if (toast != null)
			toast.show();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Twitter20082_activity_title);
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
		return parentChecker.isReachable(this, "material");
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
		// The group id is used as the adapter position of the long-pressed tweet; a negative one
		// is left to the superclass when sharing.
		int groupId = item.getGroupId();

		switch (item.getItemId()) {
			case R.id.share:
				if (groupId < 0) {
					return super.onContextItemSelected(item);
				}
				Intent shareIntent = buildShareIntent(groupId);
				if (shareIntent != null)
					try {
						startActivity(shareIntent);
					} catch (ActivityNotFoundException e) {
					}

				// Share is reported as handled even when no intent could be built or no activity
				// can take it.
				return true;
			case R.id.follow_user:
				adapter.followUser(this, groupId, 1);
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Twitter20082_activity_title);

		swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container);

		// -1 marks an unset theme id, so the lookup happens only once.
		if (this.themeId == -1)
			this.themeId = ThemeHelper.getThemeId(this);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		Resources r = getApplicationContext().getResources();
		if (r != null) {
			screenName = r.getString(R.string.Twitter20082_screen_name);
			listName = r.getString(R.string.Twitter20082_list_name);
			searchString = r.getString(R.string.Twitter20082_search_string);
		}

		adapter = new TweetAdapter(this, new ArrayList<Tweet>());
		recyclerView.setAdapter(adapter);
		// Triggers loadOlder once the last item is on screen: with 5 children attached, the first
		// visible at 15 and 20 items in total, 5+15 >= 20 starts a load.
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);

				int visibleItemCount = layoutManager.getChildCount();
				int totalItemCount = layoutManager.getItemCount();
				int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

				if (!loading && (visibleItemCount + firstVisibleItem) >= totalItemCount) {
					loadOlder();
				}
			}
		});
		if (swipeRefresh != null)
			swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					refresh();
				}
			});

		// Starts the first load; because the adapter is still empty, the paging is null.
		loadOlder();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE, false);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.twitter_list_options_menu, menu);

		refreshItem = menu.findItem(R.id.refresh);
		// A load begun in onCreate ran before this menu existed, so the refresh item is expanded
		// here to match it.
		if (loading)
			this.showRefresh();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				refresh();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clears the indicators and cancels the tracked task when the activity leaves the
		// foreground.
		hideRefresh();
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
		setContentView(R.layout.twitter_main);
	}
}
