/*
 * Lets a zoomed photo keep its drag: returning false from onInterceptTouchEvent leaves the gesture
 * with the child. activeItem is set by PhotoViewerFragment when its photo is touched.
 */
package com.mivorio.dev295341.app341407;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.chrisbanes.photoview.PhotoView;

/** A pager of photos: while the photo being touched is zoomed in, a swipe pans it instead of turning the page. */
public class PhotoViewPager extends ViewPager {
    PhotoView activeItem;

    public PhotoViewPager(Context context) {
        super(context);
    }

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // With a scale of 1 or less, or before any photo is touched, paging works as usual.
        if (activeItem != null && activeItem.getScaleX() > 1f) {
            return false;
        }
        return super.onInterceptTouchEvent(event);
    }
}
