/*
 * Common base for screens. onCreate applies a passed-in theme and the detail overrides before the
 * window is built, lets the subclass set its content, and then shows or hides the action bar from
 * the subclass's answers. It also tints the status bar on request and queues onDelayedAdLoad.
 * onStart logs each visit, and the home button either closes a detail screen or returns to
 * HomeActivity.
 */
package com.mivorio.dev295341.app341407;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of every screen: it sets the content view through the subclass, shows the title in the
 * action bar, offers the up button where the screen can reach its parent, and reports the screen
 * to Analytics.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's theme carries the given style; only then does the screen show the
     * up button to its parent.
     */
    public static class ParentAccessChecker {
        /**
         * resolveAttribute follows references to the final value. A theme without themeStyle, or
         * with a non-string value, leaves value.string null, which counts as not reachable.
         */
        public boolean isReachable(Activity activity, String style) {
            TypedValue value = new TypedValue();
            return activity.getTheme().resolveAttribute(R.attr.themeStyle, value, true)
                    && value.string != null && style.contentEquals(value.string);
        }
    }

    protected abstract void setContentView();
    protected abstract boolean isToolbarEnabled();
    protected abstract boolean isDetailActivity();
    protected abstract boolean isParentReachable();
    public abstract String[] getParentClassNamesArray();
    protected abstract String getActivityTitleForAnalytics();
    protected abstract String getActivityTypeForAnalytics();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected int getDetailOverridesResId() {
        return R.style.DetailOverrides_UnpinnedNoImage;
    }

    /** Runs once the screen is laid out; screens load their content ads again here. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A list screen hands its theme to the detail screen it opens.
        int themeResourceId = getIntent().getIntExtra("ThemeResourceId", 0);
        // The theme must be set before super.onCreate so the window and the views inflated in
        // setContentView use it; 0 means no theme was passed.
        if (themeResourceId != 0) {
            setTheme(themeResourceId);
        }
        if (isDetailActivity()) {
            // force true lets the overrides replace attributes the theme already defines.
            getTheme().applyStyle(getDetailOverridesResId(), true);
        }
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // Up shows only when the parent is reachable and either the screen is a detail
                // screen or its class simple name appears in getParentClassNamesArray.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable() && (isDetailActivity()
                        || Arrays.asList(getParentClassNamesArray()).contains(getClass().getSimpleName())));
            } else {
                actionBar.hide();
            }
        }
        if (getHandleCustomWindowColor()) {
            getWindow().setStatusBarColor(ThemeHelper.getAttrColor(this, R.attr.colorPrimaryDark));
        }
        // Posting defers the call past onCreate, so onDelayedAdLoad runs later on the main thread
        // once the views exist.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs on every return to the screen, so each visit is logged, e.g. "RSS Photo
        // Content: " followed by the title.
        Analytics.logView(getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    protected void setToolbarTitle(String title) {
        setTitle(title);
    }

    /** Up goes back to the detail screen's list, or to the home screen that lists this screen. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (isDetailActivity()) {
                finish();
            } else {
                // CLEAR_TOP with SINGLE_TOP finishes the screens above an existing HomeActivity
                // and hands that instance the intent instead of building a new one.
                startActivity(new Intent(this, HomeActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
