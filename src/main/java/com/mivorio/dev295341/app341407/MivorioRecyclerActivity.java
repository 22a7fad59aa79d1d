/*
 * onCreate builds the list after the base screen has set the content view. It picks the layout
 * manager and decoration, creates the adapter, hands a cursor adapter its binder, and then
 * attaches the adapter. swapCursor later feeds data into that same adapter.
 */
package com.mivorio.dev295341.app341407;

import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;

/**
 * A screen with a list in R.id.recycler. Layout style 0 is a plain list and 1 a grid of
 * getLayoutColumns() columns, widened to as many getLayoutMinSpanSize()-dp columns as fit, up to
 * the orientation's maximum. Decoration type 0 puts dividers between rows, 1 spaces items apart.
 */
public abstract class MivorioRecyclerActivity extends MivorioActivity {
    private RecyclerView.Adapter adapter;

    protected abstract RecyclerView.Adapter createAdapter();
    public abstract ItemBinder getItemBindingUtils();
    protected abstract int getLayoutStyle();
    protected abstract int getLayoutColumns();
    protected abstract boolean getLayoutMatchNaturalSpanSize();
    protected abstract float getLayoutMinSpanSize();
    protected abstract float getLayoutMaxSpanSize();
    protected abstract int getLayoutMinSpans();
    protected abstract int getLayoutMaxSpansPortrait();
    protected abstract int getLayoutMaxSpansLandscape();
    protected abstract float getDecorationSize();
    protected abstract int getDecorationType();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate must run first, since it calls setContentView and R.id.recycler exists
        // only afterwards.
        super.onCreate(savedInstanceState);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        RecyclerView.LayoutManager layoutManager = getLayoutStyle() == 0
                ? new LinearLayoutManager(this) : new GridLayoutManager(this, getSpanCount());
        // Rows are measured again on each layout, so a grid row follows its images' settled heights.
        layoutManager.setMeasurementCacheEnabled(false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(getDecorationType() == 0
                ? new SelectiveDividerItemDecoration(this, null, LinearLayoutManager.VERTICAL)
                : new SpacingDecoration(this, getDecorationSize()));
        adapter = createAdapter();
        // The binder is set before setAdapter so it is in place when the first rows bind.
        if (adapter instanceof CursorRecyclerAdapter) {
            ((CursorRecyclerAdapter) adapter).itemBinder = getItemBindingUtils();
        }
        recyclerView.setAdapter(adapter);
    }

    /**
     * Example, landscape at 1920 px and density 3, so 640 dp wide. Two columns with a 150-dp
     * minimum give max(2, 4) = 4. A 200-dp maximum gives ceil(3.2) = 4, and a landscape cap of 3
     * yields 3. The outer max keeps at least one column even when a cap is 0.
     */
    int getSpanCount() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float widthDp = metrics.widthPixels / metrics.density;
        int spans = getLayoutColumns();
        if (getLayoutMatchNaturalSpanSize() && getLayoutMinSpanSize() > 0) {
            spans = Math.max(spans, (int) (widthDp / getLayoutMinSpanSize()));
        }
        if (getLayoutMaxSpanSize() > 0) {
            spans = Math.max(spans, (int) Math.ceil(widthDp / getLayoutMaxSpanSize()));
        }
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        return Math.max(1, Math.min(spans, landscape ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait()));
    }

    protected void swapCursor(Cursor cursor) {
        // Before onCreate the adapter is null, and instanceof is false for null, so the call is
        // ignored then, as it is for adapters that are not cursor based.
        if (adapter instanceof CursorRecyclerAdapter) {
            ((CursorRecyclerAdapter) adapter).swapCursor(cursor);
        }
    }
}
