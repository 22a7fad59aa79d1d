/*
 * Grid screen for one YouTube feed, set up through overrides of YouTubeActivityBase. The feed URL
 * and title come from this screen's string resources, and items are shown by a ThumbnailAdapter
 * given "16:9". The other overrides return fixed layout and decoration values. onCreate sets the
 * toolbar title and wires the swipe_container pull gesture to loadFeed(true), while
 * startRefreshing and stopRefreshing control its spinner.
 */
package com.mivorio.dev295341.app341407;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

public class Youtube99356 extends YouTubeActivityBase {

    /**
     * Being static, the binder is created once and then shared by every instance of this class.
     */
    private static YouTubeItemBinder itemBinder = null;
    private static MivorioActivity.ParentAccessChecker parentAccessChecker = new MivorioActivity.ParentAccessChecker();

    /**
     * The null check covers calls made before onCreate and layouts without swipe_container.
     */
    @Override
    protected void startRefreshing() {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(true);
        }
    }

    @Override
    protected void stopRefreshing() {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Returns what the shared checker reports for this activity and "material".
     */
    @Override
    protected boolean isParentReachable () {
        return parentAccessChecker.isReachable(
                Youtube99356.this,
                "material"
        );
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Youtube99356_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() { return "YouTube"; }

    @Override
    protected String getFeedUrl() { return getString(R.string.Youtube99356_youtube_feed_url); }

    private SwipeRefreshLayout refreshLayout;

    @Override
    protected void setContentView() { setContentView(R.layout.youtube_main); }

    @Override
    public ItemBinder getItemBindingUtils() {
        // Created on demand the first time; afterwards the stored binder is returned.
        if (itemBinder == null) {
            itemBinder = new YouTubeItemBinder();
        }
        return itemBinder;
    }

    @Override
    protected int getLayoutStyle() { return 1; }
    /**
     * Builds a new ThumbnailAdapter bound to this activity on each call.
     */
    @Override
    protected RecyclerView.Adapter createAdapter() {
        return new ThumbnailAdapter(this, "16:9");
    }

    /**
     * Fixed grid settings; the span maximum is 4 in portrait and 5 in landscape, and the minimum
     * is 4.
     */
    @Override
    protected int getLayoutColumns() { return 2; }
    @Override
    protected float getLayoutMinSpanSize() { return 180; }
    @Override
    protected float getLayoutMaxSpanSize() { return 0; }
    @Override
    protected boolean getLayoutMatchNaturalSpanSize() { return true; }
    @Override
    protected int getLayoutMinSpans() { return 4; }
    @Override
    protected int getLayoutMaxSpansPortrait() { return 4; }
    @Override
    protected int getLayoutMaxSpansLandscape() { return 5; }

    @Override
    protected float getDecorationSize() { return 4; }
    @Override
    protected int getDecorationType() { return 1; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Youtube99356_activity_title);

        // With no matching view, no refresh listener is installed and the refresh methods do
        // nothing.
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public final void onRefresh() {
                            // Each pull gesture calls loadFeed with true.
                            loadFeed(true);
                        }
                    }
            );
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * This screen's menu items are inflated before the base method runs, and its result is
     * returned.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.youtube_list_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
}
