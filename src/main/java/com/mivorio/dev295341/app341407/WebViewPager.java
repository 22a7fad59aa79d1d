/*
 * Makes a ViewPager yield horizontal drags to ExtendedWebView pages as long as the web view
 * reports it can still scroll that way.
 */
package com.mivorio.dev295341.app341407;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/** A pager that leaves a horizontal swipe to a page's web view while it can still scroll that way. */
public class WebViewPager extends ViewPager {
    public WebViewPager(Context context) {
        super(context);
    }

    public WebViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View view, boolean checkView, int dx, int x, int y) {
        if (view instanceof ExtendedWebView) {
            // dx is the finger's movement, so it is negated, as ViewPager does for ordinary views:
            // a leftward drag (dx < 0) asks about scrolling toward the right.
            return ((ExtendedWebView) view).canScrollInDirection(-dx);
        }
        return super.canScroll(view, checkView, dx, x, y);
    }
}
