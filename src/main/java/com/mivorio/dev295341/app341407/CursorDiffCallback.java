/*
 * Lets DiffUtil compare two cursors row by row. List sizes come from each cursor's row count,
 * identity comes from the long id column given for each cursor, and equality comes from comparing
 * every column as a string. Both cursors are moved to the requested positions before each read, so
 * they must stay open, and unmoved by other code, until the diff is done.
 */
package com.mivorio.dev295341.app341407;

import android.database.Cursor;
import android.support.v7.util.DiffUtil;

/** Rows are the same item when their ids match, and unchanged when every column matches. */
public class CursorDiffCallback extends DiffUtil.Callback {
    private final Cursor oldCursor;
    private final Cursor newCursor;
    private final int oldIdColumn;
    private final int newIdColumn;

    public CursorDiffCallback(Cursor oldCursor, Cursor newCursor, int oldIdColumn, int newIdColumn) {
        this.oldCursor = oldCursor;
        this.newCursor = newCursor;
        this.oldIdColumn = oldIdColumn;
        this.newIdColumn = newIdColumn;
    }

    @Override
    public int getOldListSize() {
        return oldCursor.getCount();
    }

    @Override
    public int getNewListSize() {
        return newCursor.getCount();
    }

    @Override
    public boolean areItemsTheSame(int oldPosition, int newPosition) {
        oldCursor.moveToPosition(oldPosition);
        newCursor.moveToPosition(newPosition);
        // Ids are compared as longs, so id 7 in the old cursor and id 7 in the new one mark the
        // same item even when they sit at different positions.
        return oldCursor.getLong(oldIdColumn) == newCursor.getLong(newIdColumn);
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        oldCursor.moveToPosition(oldPosition);
        newCursor.moveToPosition(newPosition);
        // A different column count counts as changed content, and no column is compared.
        if (oldCursor.getColumnCount() != newCursor.getColumnCount()) {
            return false;
        }
        for (int i = 0; i < oldCursor.getColumnCount(); i++) {
            String oldValue = oldCursor.getString(i);
            // Null matches only null, so a column going from null to "x", or back, marks the row
            // changed.
            if (oldValue == null ? newCursor.getString(i) != null : !oldValue.equals(newCursor.getString(i))) {
                return false;
            }
        }
        return true;
    }
}
