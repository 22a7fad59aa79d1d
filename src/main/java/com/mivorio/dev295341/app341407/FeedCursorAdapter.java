/*
 * Turns each row of a feed entries cursor into a FeedItem for a RecyclerView, reading title,
 * summary, publish date and, when media is enabled, image and thumbnail links. Cursor swaps are
 * diffed by id column through DiffUtil. Every built item gets this adapter as its click and
 * long-click handler, which looks up the row's cursor by adapter position and forwards it to the
 * listeners passed to the constructor. The publish date string doubles as the Glide cache
 * signature, so an entry whose date changes gets a fresh cache key for its images.
 */
package com.mivorio.dev295341.app341407;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.view.View;

import java.util.Date;

public final class FeedCursorAdapter extends CursorRecyclerAdapter
    implements ListItemClickListener, ListItemLongClickListener
{
	public static interface OnItemClickListener
	{
		void onItemClicked(Cursor cursor, int position);
	}

	public static interface OnItemLongClickListener
	{
		void onItemLongClick(Cursor cursor, int position);
	}

    // transparent stand-in for images embedded in titles
    protected static ColorDrawable placeholder = new ColorDrawable(0);
    /**
     * Every img tag inside a title resolves to the shared transparent drawable, so parsing a title
     * never fetches images.
     */
    static Html.ImageGetter imageGetter = new Html.ImageGetter() {
        public final Drawable getDrawable(String source)
        {
            return FeedCursorAdapter.placeholder;
        }

    };
    /**
     * Theme primary colour, used as the item accent only while ThemeColors.primaryColor is 0.
     */
    private int accentColor;

    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;
    private int placeholderId;
    protected boolean mediaEnabled;
    protected boolean pendingLoad;
	/**
	 * When true and media_link is non-empty, the media link also serves as the thumbnail instead
	 * of the thumb column.
	 */
	protected boolean useMediaLink;

    /**
     * layoutId goes to the view factory, itemStyle and itemOptions to the superclass, and
     * mediaEnabled turns on the media columns. placeholderId is the drawable shown in place of both
     * the thumbnail and the image. initialize() runs before these fields are set.
     */
    public FeedCursorAdapter(Context context, OnItemClickListener clickListener, OnItemLongClickListener longClickListener, int layoutId, int itemStyle, boolean mediaEnabled, int placeholderId, String itemOptions)
    {
        super(new ItemViewFactory(layoutId), itemStyle, itemOptions);
        initialize();
        itemClickListener = clickListener;
        itemLongClickListener = longClickListener;
        this.mediaEnabled = mediaEnabled;
        pendingLoad = false;
        accentColor = ThemeHelper.getAttrColor(context, R.attr.colorPrimary);
        this.placeholderId = placeholderId;
    }

    // image cache signature taken from the entry's publish date
    static com.bumptech.glide.load.Key buildCacheKey(String pubDate)
    {
        // Null and empty dates both map to Glide's shared empty signature, so all undated entries
        // share one cache key.
        if(pubDate == null || pubDate.equals(""))
            return com.bumptech.glide.signature.EmptySignature.obtain();
        else
            return new com.bumptech.glide.signature.StringSignature(pubDate);
    }

    @Override
    protected final android.support.v7.util.DiffUtil.DiffResult calculateDiff(Cursor oldCursor, Cursor newCursor, int oldIdColumn, int newIdColumn)
    {
        // Passing false turns off move detection, so a reordered row shows up as a removal plus an
        // insertion.
        return android.support.v7.util.DiffUtil.calculateDiff(new CursorDiffCallback(oldCursor, newCursor, oldIdColumn, newIdColumn), false);
    }

    @Override
    public final ListItem createListItem(Context context, Cursor cursor, int position)
    {
        // A null cursor yields a null item rather than an exception.
        if(cursor == null)
            return null;
        String imageUrl = null;
        String thumbnailUrl = null;
        String summary;
        if(mediaEnabled)
        {
            // Columns are found with getColumnIndexOrThrow, so a projection missing media_link or
            // thumb throws IllegalArgumentException when media is enabled.
            imageUrl = cursor.getString(cursor.getColumnIndexOrThrow("media_link"));
			if(!useMediaLink || imageUrl == null || imageUrl.equals(""))
				thumbnailUrl = cursor.getString(cursor.getColumnIndexOrThrow("thumb"));
			else
				thumbnailUrl = imageUrl;
        }
        Spanned spanned = Html.fromHtml(cursor.getString(cursor.getColumnIndexOrThrow("title")), imageGetter, null);
        summary = cursor.getString(cursor.getColumnIndexOrThrow("summary"));
        // A summary that only repeats the plain title text, or is empty, is dropped; otherwise
        // only leading whitespace is trimmed, so "  Hello " becomes "Hello ".
        if(summary != null)
            if(summary.equals(spanned.toString()) || summary.equals(""))
                summary = null;
            else
                summary = summary.replaceAll("^\\s+", "");
        String pubDate = cursor.getString(cursor.getColumnIndexOrThrow("pubdate"));
        Date date = null;
        // An empty or missing pubdate leaves the date null.
        if(pubDate != null && !pubDate.equals(""))
            date = FeedDates.parseDate(pubDate);
        // Thumbnail and image share the same date-based cache key and the same placeholder
        // drawable.
        return new FeedItem.Builder()
                .setTitle(spanned)
                .setSummary(summary)
                .setDate(date)
                .setThumbnail(thumbnailUrl, buildCacheKey(pubDate), placeholderId)
                .setImage(imageUrl, buildCacheKey(pubDate), placeholderId)
                .setItemStyle(itemStyle)
                .setItemOptions(itemOptions)
                .setDisplayMode(FeedSettings.displayMode)
                .setContext(context)
                .setPosition(position)
                .setClickListener(this)
                .setLongClickListener(this)
                .setAccentColor(ThemeColors.primaryColor == 0 ? accentColor : ThemeColors.primaryColor)
                .build();
    }

    @Override
    public final boolean onItemLongClick(View view, ListItemViewHolder holder)
    {
        // The position is read from the holder at click time, so it follows later diff updates
        // rather than the position at bind time.
        int position = holder.getAdapterPosition();
        Cursor cursor = getItemCursor(position);
        // The long click counts as consumed only when a listener is set; returning false otherwise
        // lets the view fall back to its default handling.
        if(itemLongClickListener != null)
        {
            itemLongClickListener.onItemLongClick(cursor, position);
            return true;
        } else
        {
            return false;
        }
    }

    public final void onItemClick(View view, ListItemViewHolder holder)
    {
        int position = holder.getAdapterPosition();
        Cursor cursor = getItemCursor(position);
        // Without a listener the click is silently ignored.
        if(itemClickListener != null)
            itemClickListener.onItemClicked(cursor, position);
    }
}
