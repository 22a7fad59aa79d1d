/*
 * Gives every RecyclerView item the same offset on all four sides, so two adjacent items end up
 * separated by twice that offset.
 */
package com.mivorio.dev295341.app341407;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/** Puts the given space, in dp, around every item; neighbours share it half and half. */
public class SpacingDecoration extends RecyclerView.ItemDecoration {
    private final int half;

    public SpacingDecoration(Context context, float spaceDp) {
        // Converts dp to pixels, halves and rounds: 8 dp at density 2.0 gives 8 px per side and 16
        // px between two items.
        half = Math.round(spaceDp * context.getResources().getDisplayMetrics().density / 2);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(half, half, half, half);
    }
}
