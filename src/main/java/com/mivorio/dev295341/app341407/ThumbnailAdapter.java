/*
 * Turns a cursor of video rows into list items: each row becomes a FeedItem built from its title,
 * parsed publication date and thumbnail URL, with the row layout and aspect ratio passed to the
 * base adapter. A tap reads the holder's current adapter position, looks up the cursor at that
 * position and passes both to the owning activity, which decides what to play.
 */
package com.mivorio.dev295341.app341407;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import java.util.Date;

/** A list of videos: each row shows the video's thumbnail at the given ratio, a play icon and its title; a tap plays it. */
public class ThumbnailAdapter extends CursorRecyclerAdapter implements ListItemClickListener {
    private final FeedCursorAdapter.OnItemClickListener listener;

    public ThumbnailAdapter(YouTubeActivityBase activity, String ratio) {
        super(new ItemViewFactory(R.layout.youtube_list_item), 0, ratio);
        initialize();
        listener = activity;
    }

    @Override
    public ListItem createListItem(Context context, Cursor cursor, int position) {
        String pubdate = cursor.getString(cursor.getColumnIndexOrThrow("pubdate"));
        // A null pubdate yields no date rather than reaching the parser; the raw string still
        // feeds the thumbnail cache key below.
        Date date = pubdate != null ? FeedDates.parseDate(pubdate) : null;
        return new FeedItem.Builder()
                .setTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")))
                .setDate(date)
                .setThumbnail(cursor.getString(cursor.getColumnIndexOrThrow("thumb")),
                        FeedCursorAdapter.buildCacheKey(pubdate), R.drawable.photo_default_wide_02)
                .setItemOptions(itemOptions)
                .setContext(context)
                .setPosition(position)
                .setClickListener(this)
                .build();
    }

    @Override
    public void onItemClick(View view, ListItemViewHolder holder) {
        int position = holder.getAdapterPosition();
        Cursor cursor = getItemCursor(position);
        // No cursor for the position means the tap is dropped without reaching the activity.
        if (cursor != null) {
            listener.onItemClicked(cursor, position);
        }
    }
}
