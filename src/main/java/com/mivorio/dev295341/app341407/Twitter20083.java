/*
 * Shows a user's timeline of tweets in a scrolling list and loads pages of them in the background
 * through UserTimelineTask, which reports back through the TweetLoadListener callbacks. onCreate
 * builds the list, hooks up swipe-to-refresh and an end-of-list scroll listener, then requests the
 * first page. Both refresh and loadOlder set the shared loading flag, show the spinner, build a
 * Paging from the first or last tweet shown, and start a task. onTweetsLoaded or onRateLimited
 * later clears the flag and hides the spinner, so at most one request is started until a callback
 * arrives.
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
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import com.mivorio.dev295341.app341407.TweetLoadTask.TweetLoadListener;

import twitter4j.Paging;

public class Twitter20083 extends MivorioActivity implements TweetLoadListener {
	int themeResId = -1;

	/**
	 * Static, so all instances share it; onCreate fills it from string resources and fetchTweets
	 * passes it to every task.
	 */
	private static String screenName = "";
	private static String listName = "";
	private static String searchString = "";

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	protected TweetAdapter adapter;
	private MenuItem refreshItem;
	private SwipeRefreshLayout swipeRefresh;
	/**
	 * Handed to every UserTimelineTask and filled by onTweetsLoaded with user icon URLs; a key
	 * already present keeps its first value.
	 */
	private final ConcurrentHashMap<String, String> extras = new ConcurrentHashMap<>(20);
	private final int initialPage = 0;
	private final String consumerKey = "YOUR_CONSUMER_KEY";
	private final String consumerSecret = "YOUR_CONSUMER_SECRET";
	private final String accessToken = "";
	private final String accessTokenSecret = "";
	private Toast toast = null;

	private boolean active = false;
	private boolean started = false;
	/**
	 * Set by refresh and loadOlder before a task starts and cleared only in onTweetsLoaded and
	 * onRateLimited; while it is true, later refresh and scroll requests are ignored.
	 */
	boolean loading = false;
	private TweetLoadTask currentTask = null;

	private static ParentAccessChecker parentAccessChecker = new ParentAccessChecker();


	// Create share intent  ======================================================
	private Intent createShareIntent(int position) {
		// Returns null for a negative position, an empty list, a position the adapter rejects, or
		// a tweet with null or empty text; otherwise it returns a chooser around a text/plain
		// ACTION_SEND carrying the tweet text.
		if (position < 0) {
			return null;
		}

		if (adapter == null || adapter.getItemCount() == 0) {
			return null;
		}

		// Create intent
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		Tweet entry = null;
		// A stale position makes getTweet throw; the exception is swallowed so entry stays null
		// and null is returned.
		try {
			entry = adapter.getTweet(position);
		} catch (IndexOutOfBoundsException ignored){
		}

		if (entry != null) {
			String url = entry.getText();
			if (url != null && !url.equals("")) {
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, url);
				return Intent.createChooser(shareIntent, getString(R.string.share_using));
			}
		}
		return null;
	}
	// ==================================================================

	// Context Menu Handling ============================================
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// The same value is the target row for both follow and share.
		int id = item.getGroupId();// Relative position of item in list

		switch(item.getItemId()) {
			case R.id.follow_user:
				adapter.followUser(this, id, 1);
				return true;
			case R.id.share:
				// A negative position is passed to the superclass instead of being consumed here.
				if (id < 0) return super.onContextItemSelected(item);
				final Intent intent = createShareIntent(id);
				if (intent != null) {
					// With no app able to share, the exception is ignored and the item is still
					// reported as handled.
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException ignored) {
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}


	private void fetchTweets(Paging paging, boolean newer) {
		// The newer flag goes to the task and comes back in onTweetsLoaded, where it chooses
		// between prepending and appending.
		UserTimelineTask task = new UserTimelineTask(extras, this, consumerKey, consumerSecret, accessToken, accessTokenSecret, paging, newer);
		task.execute(screenName);
	}

	private void showRefreshing() {
		if (swipeRefresh != null) {
			swipeRefresh.setRefreshing(true);
		}
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	private void hideRefreshing() {
		if (swipeRefresh != null) {
			swipeRefresh.setRefreshing(false);
		}
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		// Hiding the spinner also cancels any task held in currentTask.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
	}

	/**
	 * Sets maxId to the last tweet's id minus one so that tweet is not fetched again, e.g. last id
	 * 1000 gives maxId 999. Returns null when the list is empty or the last tweet has no id, as on
	 * the first load from onCreate.
	 */
	private Paging getOlderPaging() {
		Paging paging = null;
		if (adapter == null) return null;
		int index = adapter.getItemCount() - 1;

		if (index >= 0) {
			try {
				if (index < adapter.getItemCount()) {
					Tweet tweet = adapter.getTweet(index);
					if (tweet != null && tweet.hasId()) {
						paging = new Paging();
						paging.setMaxId(tweet.getId() - 1);
					}
				}
			} catch (ArrayIndexOutOfBoundsException ae) {
				ae.printStackTrace();
			}
		}
		return paging;
	}

	/**
	 * Always returns a Paging; sinceId is set to the top tweet's id only when one exists,
	 * otherwise the Paging is left empty.
	 */
	private Paging getNewerPaging() {
		Paging paging = new Paging();
		if (adapter != null) {
			try {
				if (adapter.getItemCount() > 0) {
					Tweet tweet = adapter.getTweet(0);
					if (tweet != null && tweet.hasId()) {
						paging.setSinceId(tweet.getId());
					}
				}
			} catch (ArrayIndexOutOfBoundsException ae) {
				ae.printStackTrace();
			}
		}
		return paging;
	}

	void refresh() {
		if (!loading) {
			loading = true;
			showRefreshing();
			fetchTweets(getNewerPaging(), true);
		}
	}


	void loadOlder() {
		if (!loading) {
			loading = true;
			showRefreshing();
			fetchTweets(getOlderPaging(), false);
		}
	}

	@Override
	public final String getRetryTime() {
		// The retry time is kept as a string under RETRY_TIME in the private TWITTER_PREFS file;
		// an empty string means none is stored.
		SharedPreferences twPrefs = getSharedPreferences("TWITTER_PREFS", Context.MODE_PRIVATE);
		return twPrefs != null ? twPrefs.getString("RETRY_TIME", "") : "";
	}

	@Override
	public final void setRetryTime(final String retryTime) {
		// Null is ignored, so a stored value is never cleared through this method; commit writes
		// synchronously.
		if (retryTime == null) {
			return;
		}
		SharedPreferences twPrefs = getSharedPreferences("TWITTER_PREFS", Context.MODE_PRIVATE);
		if (twPrefs != null) {
			SharedPreferences.Editor prefsEditor = twPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("RETRY_TIME", retryTime);
				prefsEditor.commit();
			}
		}
	}

	// Handlers for the load listener interface

	@Override
	public final void onRateLimited(final Date retryDate) {
		Toast rateExceededToast;
		// Milliseconds left until retryDate, converted to whole minutes by integer division:
		// 90,000 ms gives 1 and 30,000 ms gives 0, which is shown as 1, as is any date already
		// past. Only an exact zero shows the clock time in the default time zone.
		long retryTime = retryDate.getTime() - System.currentTimeMillis();
		String toastText;
		if (retryTime != 0) {
			long mins = retryTime / (1000 * 60);
			toastText = getString(R.string.twitter_rate_limit_exceeded_minutes, (mins <= 0) ? 1 : mins);
		} else {
			SimpleDateFormat sfd = new SimpleDateFormat("hh:mm:ss aa");
			sfd.setTimeZone(TimeZone.getDefault());
			toastText = getString(R.string.twitter_rate_limit_exceeded_time, sfd.format(retryDate));
		}
		rateExceededToast = Toast.makeText(this, toastText, Toast.LENGTH_LONG);
		if (rateExceededToast != null)
			rateExceededToast.show();
		// Hiding the spinner and clearing loading lets the user try again.
		hideRefreshing();
		loading = false;
	}

	@Override
	public final void onTweetsLoaded(final List<Tweet> list, final HashMap<String, String> userIconURLs, boolean newer, Paging paging) {
		if (adapter != null && list != null) {
			if (newer) {
				// Walking from the end and prepending each tweet leaves the batch in list order at
				// the top: for [A, B, C], C then B then A are prepended, giving A, B, C above the
				// older rows.
				ListIterator<Tweet> it = list.listIterator(list.size());// Show in reverse order
				while (it.hasPrevious()) {
					Tweet tweet = it.previous();
					if (tweet != null && tweet.hasId() && paging != null) {
						// A tweet whose id equals sinceId is the current top tweet and is skipped
						// to avoid a duplicate; tweets without an id, or any tweet when paging is
						// null, are dropped in this branch.
						if (tweet.getId() != paging.getSinceId()) {
							adapter.prependTweet(tweet);
						}
					}
				}

			} else {
				// Older pages are added below the current rows in the order received.
				for (Tweet tweet : list) {
					adapter.appendTweet(tweet);
				}
			}
		}
		// Handle extras
		if (userIconURLs != null) {
			for (Map.Entry<String, String> e : userIconURLs.entrySet()) {
				// Add item if it doesn't already exist
				if (extras.get(e.getKey()) == null) extras.put(e.getKey(), e.getValue());
			}
		}
		// Drops the task reference, hides the spinner and reopens the loading gate for the next
		// request.
		currentTask = null;
		hideRefreshing();
		loading = false;
	}

	@Override
	public final void showError(final String message) {
		Toast t = Toast.makeText(this, message, Toast.LENGTH_LONG);
		if (t != null) t.show();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return (getString(R.string.Twitter20083_activity_title));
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
		// Delegates to the shared static checker with the key "material".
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

	// Activity lifecycle ===============================================

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Twitter20083_activity_title);

		swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container);

		// -1 marks the theme as not yet resolved, so ThemeHelper is consulted only once per
		// instance.
		if (themeResId == -1) {
			themeResId = ThemeHelper.getThemeId(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// If Resources is null, the static fields keep whatever values an earlier instance left.
		Resources r = getApplicationContext().getResources();
		if (r != null) {
			screenName = r.getString(R.string.Twitter20083_screen_name);
			listName = r.getString(R.string.Twitter20083_list_name);
			searchString = r.getString(R.string.Twitter20083_search_string);
		}
		adapter = new TweetAdapter(this, new ArrayList<Tweet>());
		recyclerView.setAdapter(adapter);
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				// The bottom is reached when the first visible position plus the visible count
				// reaches the total: 5 rows visible from position 15 of 20 gives 20 >= 20, so
				// loadOlder runs. This fires on every scroll event, but the loading flag blocks
				// repeats.
				int visibleItemCount = layoutManager.getChildCount();
				int totalItemCount = layoutManager.getItemCount();
				int pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();
				if (!loading) {
					if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
						// End of the list reached: load older tweets
						loadOlder();
					}
				}
			}
		});


		if (swipeRefresh != null) {
			swipeRefresh.setOnRefreshListener(
					new SwipeRefreshLayout.OnRefreshListener() {
						@Override
						public final void onRefresh() {
							refresh();
						}
					}
			);

		}

		// Starts the first page; with an empty adapter getOlderPaging returns null paging.
		loadOlder();

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE, false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.twitter_list_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// A load started in onCreate may already be running before the menu exists, so the refresh
		// item's spinner is shown now.
		if (loading) {
			showRefreshing();
		}
		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public void onDelayedAdLoad() {
		// Loads the banner again into the same container once the delayed ad is ready.
		super.onDelayedAdLoad();
		// Show the banner once it has loaded
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE, false);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	// ==================================================================

	// Options menu handling ============================================
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.refresh) {
			refresh();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen hides the spinner and cancels any task held in currentTask.
		hideRefreshing();
	}

	// ==================================================================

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

	// ==================================================================

	// Other methods
	@Override
	protected void setContentView() {
		// onCreate looks up swipe_container, recycler and contentAdLayout in this layout.
		setContentView(R.layout.twitter_main);
	}
}
