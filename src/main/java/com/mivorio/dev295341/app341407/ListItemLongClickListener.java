/*
 * Receives a long press on a row; the result reports whether it was handled.
 */
package com.mivorio.dev295341.app341407;

import android.view.View;

public interface ListItemLongClickListener {
    boolean onItemLongClick(View view, ListItemViewHolder holder);
}
