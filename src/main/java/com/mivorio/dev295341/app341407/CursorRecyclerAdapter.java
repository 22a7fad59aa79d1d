/*
 * Shows the rows of a cursor in a RecyclerView. swapCursor replaces the cursor and tells the list
 * what changed, and getItemCursor positions the cursor for each read. onBindViewHolder turns the
 * positioned row into a ListItem through the subclass and hands it to itemBinder; viewFactory
 * makes the views. Both swapCursor and getItemId require an _id column.
 */
package com.mivorio.dev295341.app341407;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * A list over a cursor. Each row becomes a ListItem, which the screen's ItemBinder shows in the
 * view the ItemViewFactory makes. A new cursor is diffed against the old one by row id.
 */
public abstract class CursorRecyclerAdapter extends RecyclerView.Adapter<ListItemViewHolder> {
    private final ItemViewFactory viewFactory;
    /** How many lines an item's summary takes; 0 leaves it unlimited. */
    protected final int itemStyle;
    /** The width:height ratio of an item's image, such as "16:9". */
    protected final String itemOptions;
    /**
     * Package-visible so that another binder can replace the default before rows are bound.
     */
    ItemBinder itemBinder = new DefaultItemBindingUtils();
    private Cursor cursor;

    public CursorRecyclerAdapter(ItemViewFactory viewFactory, int itemStyle, String itemOptions) {
        this.viewFactory = viewFactory;
        this.itemStyle = itemStyle;
        this.itemOptions = itemOptions;
    }

    protected void initialize() {
        // Lets the list track views by the _id that getItemId returns; setHasStableIds throws once
        // the adapter has observers, so this must run before the adapter is attached.
        setHasStableIds(true);
    }

    protected DiffUtil.DiffResult calculateDiff(Cursor oldCursor, Cursor newCursor, int oldIdColumn, int newIdColumn) {
        // Passing false skips move detection, so a row that changes position shows as a removal
        // plus an insertion.
        return DiffUtil.calculateDiff(new CursorDiffCallback(oldCursor, newCursor, oldIdColumn, newIdColumn), false);
    }

    public abstract ListItem createListItem(Context context, Cursor cursor, int position);

    public final void swapCursor(Cursor newCursor) {
        Cursor oldCursor = cursor;
        cursor = newCursor;
        // Diffs only when both cursors exist and the old one can still be read; a first cursor, a
        // null cursor or a closed old cursor falls back to a full refresh. The old cursor is not
        // closed here.
        if (oldCursor != null && newCursor != null && !oldCursor.isClosed()) {
            calculateDiff(oldCursor, newCursor, oldCursor.getColumnIndexOrThrow("_id"),
                    newCursor.getColumnIndexOrThrow("_id")).dispatchUpdatesTo(this);
        } else {
            notifyDataSetChanged();
        }
    }

    /** The cursor moved to the position, or null when there is no such row. */
    public final Cursor getItemCursor(int position) {
        // moveToPosition returns false outside 0 to count-1, so position 5 of a 3-row cursor gives
        // null.
        return cursor != null && cursor.moveToPosition(position) ? cursor : null;
    }

    @Override
    public int getItemCount() {
        return cursor != null ? cursor.getCount() : 0;
    }

    @Override
    public long getItemId(int position) {
        Cursor row = getItemCursor(position);
        // A missing row reports NO_ID rather than throwing.
        return row != null ? row.getLong(row.getColumnIndexOrThrow("_id")) : RecyclerView.NO_ID;
    }

    @Override
    public ListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ListItemViewHolder(viewFactory.createView(parent));
    }

    @Override
    public void onBindViewHolder(ListItemViewHolder holder, int position) {
        Cursor row = getItemCursor(position);
        // A position with no row leaves the holder as it was.
        if (row != null) {
            itemBinder.bind(createListItem(holder.itemView.getContext(), row, position), holder);
        }
    }
}
