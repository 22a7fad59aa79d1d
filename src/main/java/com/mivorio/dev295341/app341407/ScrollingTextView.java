package com.mivorio.dev295341.app341407;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/*
	 * The following methods are overriden as the "marquee" will not run unless
	 * the textView has focus.
	 */

	@Override
	public boolean isFocused() {
		// Reporting focus at all times keeps the marquee scrolling, even while another view really
		// holds focus.
		return true;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		// Ignore when TextView loses focus.
		if (focused) {
			// Only a gain reaches the superclass, so losing focus never stops the marquee.
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean focused) {
		// Ignore when Window loses focus.
		if (focused) {
			super.onWindowFocusChanged(focused);
		}
	}

}
