/*
 * Adds a horizontal-scroll test to the nested-scrolling web view.
 */
package com.mivorio.dev295341.app341407;

import android.content.Context;
import android.util.AttributeSet;

public class ExtendedWebView extends NestedScrollWebView {
    public ExtendedWebView(Context context) {
        super(context);
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public ExtendedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    /**
     * A negative direction asks about scrolling left and any other value about scrolling right.
     * With no scrollable range it returns false. Example: with range 500, scrolling right reports
     * true only while offset is 498 or less.
     */
    public final boolean canScrollInDirection(int direction) {
        int offset = computeHorizontalScrollOffset();
        int range = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
        if (range == 0) return false;
        if (direction <0) {
            return offset > 0;
        } else {
            return offset < range-1;
        }
    }
}
