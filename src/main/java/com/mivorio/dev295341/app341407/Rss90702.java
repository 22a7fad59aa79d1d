/*
 * Shows one RSS feed as a grid by filling in the hooks of RSSActivityBase. The feed URL, title,
 * theme and analytics title come from resources named after Rss90702; the adapter, span,
 * decoration and navigation settings are fixed values. onCreate ties the swipe_container pull
 * gesture to refreshFeed(true), and onRefreshStarting and onRefreshStopped switch that view's
 * spinner for the base class. getItemClickAction reports contentMode, and
 * RSSClassicContentActivity is the detail screen. Two static fields hold one binding helper and
 * one parent checker, shared by every instance of this class.
 */
package com.mivorio.dev295341.app341407;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;

public class Rss90702 extends RSSActivityBase {
    /**
     * Static, so every Rss90702 instance shares it. It stays null until getItemBindingUtils first
     * runs and is then reused for as long as the class is loaded.
     */
    private static DefaultItemBindingUtils sharedBindingUtils;
    /**
     * Created once when the class loads. isParentReachable asks it on each call, passing this
     * activity and "material".
     */
    private static MivorioActivity.ParentAccessChecker parentChecker = new MivorioActivity.ParentAccessChecker();

    /**
     * Set in onCreate from R.id.swipe_container. It stays null if the layout has no such view,
     * which is why every use checks for null first.
     */
    private SwipeRefreshLayout swipeRefresh;
    
    /**
     * Private and never reassigned in this class, so it is always true. isMediaSupported therefore
     * reports true, and the adapter is also built with true.
     */
    private boolean autoLoad = true;

    /**
     * Package-private and not final, so other code in this package may change it.
     * getItemClickAction returns its current value on every call, not a fixed constant.
     */
    ItemClickAction contentMode = ItemClickAction.SHOW_RSS_CONTENT;

    @Override
    protected final ItemClickAction getItemClickAction()
    {
        return this.contentMode;
    }

    /**
     * Left empty, so this screen adds nothing to the intent it is handed.
     */
    @Override
    protected final void configureIntent(Intent intent)
    {
    }

    @Override
    protected final boolean isMediaSupported()
    {
        return this.autoLoad;
    }

    @Override
    protected final String getFeedUrl()
    {
        // The feed address is kept in a string resource, so pointing this screen at another feed
        // needs only a resource change.
        return getString(R.string.Rss90702_rss_feed_url);
    }

    @Override
    protected RecyclerView.Adapter createAdapter()
    {
        // Gets the same autoLoad flag that isMediaSupported reports, so the adapter and the base class
        // agree.
        return new FeedCursorAdapter(this, this, this, R.layout.grid_square_title_auto_01, 3, this.autoLoad, R.drawable.photo_default_padded_01, "16:9");
    }

    @Override
    protected final String getAnalyticsType()
    {
        return "RSS";
    }

    @Override
    protected final String getAnalyticsTitle()
    {
        return getString(R.string.Rss90702_activity_title);
    }

    @Override
    protected final void onRefreshStopped()
    {
        // Like onRefreshStarting, this can run before the view is found or when the layout lacks it.
        if (this.swipeRefresh != null) this.swipeRefresh.setRefreshing(false);
    }

    @Override
    protected final void onRefreshStarting()
    {
        if (this.swipeRefresh != null) this.swipeRefresh.setRefreshing(true);
    }

    @Override
    protected float getDecorationSize()
    {
        return 4.0F;
    }

    @Override
    protected int getDecorationType()
    {
        return 1;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public ItemBinder getItemBindingUtils()
    {
        // Lazy creation: the first call from any instance builds the helper, and every later call
        // from any instance returns that same object.
        if (sharedBindingUtils == null)
        {
            sharedBindingUtils = new DefaultItemBindingUtils();
        }

        return sharedBindingUtils;
    }

    @Override
    protected int getLayoutColumns()
    {
        return 2;
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize()
    {
        return true;
    }

    @Override
    protected float getLayoutMaxSpanSize()
    {
        return 0.0F;
    }

    @Override
    protected int getLayoutMaxSpansLandscape()
    {
        return 5;
    }

    @Override
    protected int getLayoutMaxSpansPortrait()
    {
        return 4;
    }

    @Override
    protected float getLayoutMinSpanSize()
    {
        return 180.0F;
    }

    @Override
    protected int getLayoutMinSpans()
    {
        return 4;
    }

    @Override
    protected int getLayoutStyle()
    {
        return 1;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final Class<?> getDetailActivityClass()
    {
        return RSSClassicContentActivity.class;
    }

    @Override
    protected final Intent getUpIntent()
    {
        // The up intent names Rss90702 itself rather than another screen.
        return ThemeHelper.intentFor(this, Rss90702.class);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected final int getThemeResourceId()
    {
        return R.style.ActivityTheme_Rss90702;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Runs first so the base class setup is finished before findViewById below looks for
        // swipe_container.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Rss90702_activity_title);

        this.swipeRefresh = ((SwipeRefreshLayout)findViewById(R.id.swipe_container));

        // Without swipe_container the pull gesture gets no listener. The refresh hooks then do
        // nothing, because they check the same field.
        if (this.swipeRefresh != null)
        {
            this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
            {
                @Override
                public final void onRefresh()
                {
                    // A pull starts a reload through the base class's refreshFeed, always passing
                    // true.
                    refreshFeed(true);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.rss_list_options_menu, menu);
        // The menu resource is inflated first; the base class then gets the same menu, and its
        // return value decides whether the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * This and the next two overrides only call the base class and add no behaviour of their own.
     */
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
    protected void setContentView()
    {
        // rss_main must contain a view with id swipe_container, or pull-to-refresh and the refresh
        // spinner do nothing.
        setContentView(R.layout.rss_main);
    }
}
