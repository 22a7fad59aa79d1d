/*
 * Feeds a pager one fragment per row of the current cursor. getCount reads the row count, and
 * getItem moves the cursor to the position before the subclass builds the page from that row.
 * changeCursor swaps the cursor, and because getItemPosition always answers POSITION_NONE, every
 * page is rebuilt on each change.
 */
package com.mivorio.dev295341.app341407;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;

/** One page per cursor row; createFragment builds the page from the row. */
public abstract class CursorPagerAdapter extends FragmentStatePagerAdapter {
    private Cursor cursor;

    public CursorPagerAdapter(Context context, FragmentManager fragmentManager) {
        // The context is not kept.
        super(fragmentManager);
    }

    public abstract Fragment createFragment(Cursor cursor);

    public void changeCursor(Cursor newCursor) {
        cursor = newCursor;
        notifyDataSetChanged();
    }

    public Cursor getCursor() {
        return cursor;
    }

    @Override
    public int getCount() {
        return cursor != null ? cursor.getCount() : 0;
    }

    @Override
    public Fragment getItem(int position) {
        // The cursor is left on this row, so createFragment must read the row before anything else
        // moves the cursor.
        cursor.moveToPosition(position);
        return createFragment(cursor);
    }

    @Override
    public int getItemPosition(Object object) {
        return PagerAdapter.POSITION_NONE;
    }
}
