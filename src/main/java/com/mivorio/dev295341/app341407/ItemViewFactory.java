/*
 * Inflates row views from one layout id. attachToRoot false lets the RecyclerView add each view
 * itself, while the parent's layout params still apply.
 */
package com.mivorio.dev295341.app341407;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** Inflates a list's item layout. */
public class ItemViewFactory {
    private final int layoutId;

    public ItemViewFactory(int layoutId) {
        this.layoutId = layoutId;
    }

    public View createView(ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
    }
}
