/*
 * Receives a tap on a row together with its view holder.
 */
package com.mivorio.dev295341.app341407;

import android.view.View;

public interface ListItemClickListener {
    void onItemClick(View view, ListItemViewHolder holder);
}
