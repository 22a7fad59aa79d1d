/*
 * Contract for filling a row's views from a ListItem.
 */
package com.mivorio.dev295341.app341407;

/** Shows a list item in its row's views. */
public interface ItemBinder {
    void bind(ListItem item, ListItemViewHolder holder);
}
