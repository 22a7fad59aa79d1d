/*
 * Extends the support RecyclerView so that leaving the window also detaches its adapter.
 */
package com.mivorio.dev295341.app341407;

import android.content.Context;
import android.util.AttributeSet;

public class DetachingRecyclerView extends android.support.v7.widget.RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public DetachingRecyclerView(Context context, AttributeSet attr, int style) {
        super(context, attr, style);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Swapping in a null adapter with removeAndRecycleExistingViews true drops the adapter
        // reference and recycles the current item views each time the view leaves its window.
        swapAdapter(null, true);
    }

}
