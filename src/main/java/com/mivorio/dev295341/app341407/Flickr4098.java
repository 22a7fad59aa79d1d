/*
 * Photo-feed screen built on RSSActivityBase. Its overrides hand the base class a feed URL, a
 * FeedCursorAdapter with a wide scrim-title card layout, grid sizing values, a PhotoItemBinder,
 * and RSSPhotoContentActivity as the detail screen. onCreate wires the swipe container so that a
 * pull calls refreshFeed(true), and onRefreshStarting and onRefreshStopped show and hide that
 * spinner. configureIntent adds photo wallpaper, download and text flags to an intent.
 */
package com.mivorio.dev295341.app341407;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

public class Flickr4098 extends RSSActivityBase {

    /**
     * Static, so a single checker is shared by every instance of this screen.
     */
    private static MivorioActivity.ParentAccessChecker reachabilityChecker = new MivorioActivity.ParentAccessChecker();

    /**
     * Null until onCreate finds swipe_container, and it stays null if the layout lacks that view;
     * both refresh hooks check for this.
     */
    private SwipeRefreshLayout refreshLayout;
    /**
     * Static and created lazily on the first request, so after that all instances share one
     * PhotoItemBinder.
     */
    private static PhotoItemBinder bindingUtils;

    @Override
    protected final String getFeedUrl() {
        return getString(R.string.Flickr4098_rss_feed_url);
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // Passes this activity as the first three arguments, so the class must satisfy each role
        // the adapter constructor declares. The card layout, placeholder drawable and 16:9 ratio
        // set how each item looks.
        return new FeedCursorAdapter(
                this, this, this,
                R.layout.card_wide_scrim_title_desc_auto_01, 0, true, R.drawable.photo_default_wide_02, "16:9");
    }


    @Override
    protected final ItemClickAction getItemClickAction() {
        return ItemClickAction.SHOW_RSS_CONTENT;
    }


    final private boolean scrimEnabled = true;
    final private boolean dateEnabled = true;
    @Override
    final protected String getAnalyticsType() {return "RSS Photo Feed";}
    private boolean swipeEnabled = true;
    private boolean shareEnabled = true;
    final private boolean cardsEnabled = true;


    @Override
    protected final String getAnalyticsTitle() { return getString(R.string.Flickr4098_activity_title);}
    @Override
    protected final void configureIntent(Intent intent) {

        intent.putExtra("PHOTO_WALLPAPER", true);
        intent.putExtra("PHOTO_DOWNLOAD", true);
        intent.putExtra("PHOTO_TEXT", true);

    }

    @Override
    protected final boolean isMediaSupported() {
        return true;
    }

    @Override
    protected final void onRefreshStopped() {
        if (refreshLayout != null)
            refreshLayout.setRefreshing(false);
    }
    @Override
    protected final void onRefreshStarting() {
        if (refreshLayout != null)
        refreshLayout.setRefreshing(true);
    }

    @Override
    protected float getDecorationSize() {
        return 4;
    }

    @Override
    protected int getDecorationType() {
        return 1;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return true;
    }

    @Override
    public ItemBinder getItemBindingUtils() {
        if (bindingUtils == null) bindingUtils = new PhotoItemBinder();
        return bindingUtils;
    }

    /**
     * Together, these layout getters give the grid its values: 4 columns, a minimum span size of
     * 180, at most 4 spans in portrait and 5 in landscape, and a maximum span size of 0.
     */
    @Override
    protected int getLayoutColumns() {
        return 4;
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }

    @Override
    protected int getLayoutStyle() {
        return 0;
    }

    @Override
    protected float getLayoutMaxSpanSize() {
        return 0;
    }

    @Override
    protected int getLayoutMinSpans() {
        return 4;
    }

    @Override
    protected int getLayoutMaxSpansPortrait() {
        return 4;
    }

    @Override
    protected int getLayoutMaxSpansLandscape() {
        return 5;
    }

    @Override
    protected float getLayoutMinSpanSize() {
        return 180;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity names come from the shared array resource activity_000_classes, not
        // from this class.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected final Class<?> getDetailActivityClass() {
        return RSSPhotoContentActivity.class;
    }

    @Override
    protected final Intent getUpIntent() {
        // Up navigation targets this same class through ThemeHelper.
        return ThemeHelper.intentFor(this, Flickr4098.class);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker, passing the string material.
        return reachabilityChecker.isReachable(this, "material");
    }
    @Override
    protected final int getThemeResourceId() {
        return R.style.ActivityTheme_Flickr4098;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Flickr4098_activity_title);



        // Looked up after super.onCreate. findViewById may return null here, which is why the
        // listener is attached only when the view exists.
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                final public void onRefresh() { refreshFeed(true); }
            });
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.rss_list_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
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
    protected void setContentView() {
        setContentView(R.layout.photo_feed_main);
    }
}
