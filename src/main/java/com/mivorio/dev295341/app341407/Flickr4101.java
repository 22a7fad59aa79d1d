/*
 * Uses the same RSSActivityBase hooks as the 4100 screen and differs only in its feed URL, title
 * and theme resources and in the class used for up navigation. The feed shows as wide 16:9 cards
 * from FeedCursorAdapter in a grid shaped by the span values. onCreate wires pull-to-refresh to
 * refreshFeed(true), and the base uses onRefreshStarting and onRefreshStopped to show or hide the
 * spinner. A tap opens RSSPhotoContentActivity with the extras from configureIntent.
 */
package com.mivorio.dev295341.app341407;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;

public class Flickr4101 extends RSSActivityBase {
    /**
     * Held in a static field, so all instances of this class share one binder, built when
     * getItemBindingUtils is first called.
     */
    private static ItemBinder bindingUtils;
    /**
     * Shared by every instance; isParentReachable asks it with the "material" key.
     */
    private static MivorioActivity.ParentAccessChecker parentReachability = new MivorioActivity.ParentAccessChecker();
    /**
     * Null until onCreate finds swipe_container, and possibly null for good, which is why both
     * refresh hooks check it.
     */
    private SwipeRefreshLayout swipeContainer;
    private final boolean titleVisible = true;
    private final boolean imageCaching = true;
    private final boolean autoLoad = true;
    private boolean pullToRefreshEnabled = true;
    private boolean cardsEnabled = true;

    @Override
    protected final RSSActivityBase.ItemClickAction getItemClickAction() {
        return RSSActivityBase.ItemClickAction.SHOW_RSS_CONTENT;
    }

    @Override
    protected final void configureIntent(Intent intent) {
        // These three extras are always true here, and the keys must match what the receiving
        // screen reads.
        intent.putExtra("PHOTO_WALLPAPER", true);
        intent.putExtra("PHOTO_DOWNLOAD", true);
        intent.putExtra("PHOTO_TEXT", true);
    }

    @Override
    protected final boolean isMediaSupported() {
        return true;
    }

    @Override
    protected final String getFeedUrl() {
        return getString(R.string.Flickr4101_rss_feed_url);
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // The activity supplies three of the adapter's roles; the card layout, the placeholder
        // drawable and "16:9" set each item's shape.
        return new FeedCursorAdapter(this, this, this, R.layout.card_wide_scrim_title_desc_auto_01, 0, true, R.drawable.photo_default_wide_02, "16:9");
    }

    @Override
    protected final String getAnalyticsType() {
        return "RSS Photo Feed";
    }

    @Override
    protected final String getAnalyticsTitle() {
        return getString(R.string.Flickr4101_activity_title);
    }

    @Override
    protected final void onRefreshStopped() {
        // This check keeps the callback harmless when the layout has no swipe view.
        if (this.swipeContainer != null) {
            this.swipeContainer.setRefreshing(false);
        }
    }

    @Override
    protected final void onRefreshStarting() {
        // Same guard as onRefreshStopped: without swipe_container there is no refresh indicator to
        // show.
        if (this.swipeContainer != null) {
            this.swipeContainer.setRefreshing(true);
        }
    }

    @Override
    protected float getDecorationSize() {
        return 4.0F;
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
        // Built on demand, then the same instance is reused.
        if (bindingUtils == null) {
            bindingUtils = new PhotoItemBinder();
        }
        return bindingUtils;
    }

    @Override
    protected int getLayoutColumns() {
        return 4;
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }

    @Override
    protected float getLayoutMaxSpanSize() {
        return 0.0F;
    }

    @Override
    protected int getLayoutMaxSpansLandscape() {
        // Landscape can reach 5 spans, and portrait is held at 4 because its maximum equals the
        // minimum of 4.
        return 5;
    }

    @Override
    protected int getLayoutMaxSpansPortrait() {
        return 4;
    }

    @Override
    protected float getLayoutMinSpanSize() {
        return 180.0F;
    }

    @Override
    protected int getLayoutMinSpans() {
        return 4;
    }

    @Override
    protected int getLayoutStyle() {
        return 0;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final Class<?> getDetailActivityClass() {
        return RSSPhotoContentActivity.class;
    }

    @Override
    protected final Intent getUpIntent() {
        // The up intent points back to this class itself.
        return ThemeHelper.intentFor(this, Flickr4101.class);
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected final int getThemeResourceId() {
        return R.style.ActivityTheme_Flickr4101;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swipe lookup below runs only after super.onCreate has finished.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Flickr4101_activity_title);

        // A layout without this id leaves the field null and no refresh listener is attached.
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        if (swipeContainer != null) {
            swipeContainer.setOnRefreshListener(new android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public final void onRefresh() {
                    // Each pull gesture triggers refreshFeed(true).
                    Flickr4101.this.refreshFeed(true);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        // Items are inflated first so the superclass call sees them and its result decides whether
        // the menu is shown.
        menuInflater.inflate(R.menu.rss_list_options_menu, menu);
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
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        // This layout is expected to include swipe_container.
        setContentView(R.layout.photo_feed_main);
    }

}
