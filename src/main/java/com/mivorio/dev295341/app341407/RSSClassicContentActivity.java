/*
 * Detail screen that pages through a channel's items in the pager from rss_details_main.
 * ClassicPagerAdapter turns each cursor row into an RSSContentFragment with its title, link,
 * content (falling back to description and summary) and the time elapsed since publication. The
 * options menu has a refresh action only when links open in the app and the current item has a
 * link.
 */
package com.mivorio.dev295341.app341407;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import java.util.Date;

public class RSSClassicContentActivity extends RSSContentActivity{

    @Override
    protected final ViewPager getPager() {
        // The pager view from the layout is cast to WebViewPager.
        return (WebViewPager)findViewById(R.id.pager);
    }

    @Override
    protected final CursorPagerAdapter createPagerAdapter() {
        return new ClassicPagerAdapter(this, getSupportFragmentManager());
    }

    @Override
    protected final void onReadArguments(Bundle savedInstanceState) {
        // No additional arguments to process
    }

    @Override
    protected final int getOptionsMenuResource() {
        // Stays "" when there is no cursor, pager or current row yet, which selects the menu without
        // refresh.
        String link = "";
        Cursor cursor = pagerAdapter.getCursor();
        // moveToPosition also moves the shared adapter cursor to the page on screen.
        if (cursor != null && pager != null && cursor.moveToPosition(pager.getCurrentItem())) {
            link = cursor.getString(
                    cursor.getColumnIndexOrThrow("link"));
        }
        // Example: openLinkInApp true with link "" still picks the no-refresh menu.
        return openLinkInApp && !(link.equals("")) ? R.menu.rss_content_options_menu
                : R.menu.rss_content_options_menu_no_refresh;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "RSS Content";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // An empty array: no parent class names are given.
        return new String[0];
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void setContentView() {
        setContentView(R.layout.rss_details_main);
    }

    public final class ClassicPagerAdapter extends CursorPagerAdapter {
        public ClassicPagerAdapter(Context context, FragmentManager fragmentManager) {
            super(context, fragmentManager);
        }

        @Override
        public final Fragment createFragment(Cursor cursor) {
            String title = cursor.getString(
                    cursor.getColumnIndexOrThrow("title"));
            String link = cursor.getString(
                    cursor.getColumnIndexOrThrow("link"));
            String content = getContentText(cursor);
            // Stays "" when the row has no pubdate or it fails to parse, so the fragment gets no
            // date text.
            String pubDateString = "";

            String pubDate = cursor.getString(
                    cursor.getColumnIndexOrThrow("pubdate"));
            if (pubDate != null && !pubDate.equals("")) {
                Date date = FeedDates.parseDate(pubDate);
                Date now = new Date();
                if (date != null) {
                    // Elapsed time is measured against the moment the fragment is built, not when
                    // it is shown.
                    pubDateString = FeedDates.formatElapsed(date, now);
                }
            }

            return RSSContentFragment.newInstance(title, link, content, pubDateString, openLinkInApp);
        }
    }
}
