/*
 * Enables nested scrolling in both constructors, so a web view made in code and one inflated from
 * XML through the AttributeSet constructor behave alike.
 */
package com.mivorio.dev295341.app341407;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/** A web view that takes part in nested scrolling with the layout around it. */
public class NestedScrollWebView extends WebView {
    public NestedScrollWebView(Context context) {
        super(context);
        setNestedScrollingEnabled(true);
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNestedScrollingEnabled(true);
    }
}
