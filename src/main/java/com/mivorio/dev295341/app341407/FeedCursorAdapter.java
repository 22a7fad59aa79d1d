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
     * Every image in a title gets the same transparent drawable, so nothing is fetched and the
     * image draws as transparent.
     */
    static Html.ImageGetter imageGetter = new Html.ImageGetter() {
        public final Drawable getDrawable(String s)
        {
            return FeedCursorAdapter.placeholder;
        }

    };
    private int accentColor;

    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;
    private int thumbSize;
    protected boolean mediaEnabled;
    protected boolean pendingLoad;
	protected boolean useMediaLink;

    /**
     * i goes to the view factory, j and s to the superclass, and flag turns on the media columns.
     * k sets the size of both the thumbnail and the image. initialize() runs before these fields
     * are set.
     */
    public FeedCursorAdapter(Context context, OnItemClickListener clickListener, OnItemLongClickListener longClickListener, int i, int j, boolean flag, int k, String s)
    {
        super(new ItemViewFactory(i), j, s);
        initialize();
        itemClickListener = clickListener;
        itemLongClickListener = longClickListener;
        mediaEnabled = flag;
        pendingLoad = false;
        accentColor = ThemeHelper.getAttrColor(context, R.attr.colorPrimary);
        thumbSize = k;
    }

    // image cache signature taken from the entry's publish date
    private static com.bumptech.glide.load.Key buildCacheKey(String s)
    {
        // Null or empty dates share one fallback key. Any other date string builds its own key.
        if(s == null || s.equals(""))
            return com.bumptech.glide.signature.EmptySignature.obtain();
        else
            return new com.bumptech.glide.signature.StringSignature(s);
    }

    @Override
    protected final android.support.v7.util.DiffUtil.DiffResult calculateDiff(Cursor cursor, Cursor cursor1, int i, int j)
    {
        return android.support.v7.util.DiffUtil.calculateDiff(new CursorDiffCallback(cursor, cursor1, i, j), false);
    }

    @Override
    public final ListItem createListItem(Context context, Cursor cursor, int i)
    {
        if(cursor == null)
            return null;
        String s = null;
        String s1 = null;
        String s2;
        // With media off, the image and thumbnail both stay null. When useMediaLink is set and the
        // media link is not empty, the link also serves as the thumbnail. Otherwise the "thumb"
        // column does.
        if(mediaEnabled)
        {
            s = cursor.getString(cursor.getColumnIndexOrThrow("media_link"));
			if(!useMediaLink || s == null || s.equals(""))
				s1 = cursor.getString(cursor.getColumnIndexOrThrow("thumb"));
			else
				s1 = s;
        }
        int j = thumbSize;
        int k = thumbSize;
        Spanned spanned = Html.fromHtml(cursor.getString(cursor.getColumnIndexOrThrow("title")), imageGetter, null);
        s2 = cursor.getString(cursor.getColumnIndexOrThrow("summary"));
        // The summary is dropped when empty or equal to the title's plain text. Otherwise only
        // leading whitespace is cut, so "  Hi " becomes "Hi ".
        if(s2 != null)
            if(s2.equals(spanned.toString()) || s2.equals(""))
                s2 = null;
            else
                s2 = s2.replaceAll("^\\s+", "");
        String s3 = cursor.getString(cursor.getColumnIndexOrThrow("pubdate"));
        Date date = null;
        if(s3 != null && !s3.equals(""))
            date = FeedDates.parseDate(s3);
        // Both cache keys come from the raw pubdate string. If ThemeColors.primaryColor is 0, the
        // colorPrimary read in the constructor is used instead.
        return ((FeedItem.Builder)((FeedItem.Builder)((FeedItem.Builder)((FeedItem.Builder)((FeedItem.Builder)((FeedItem.Builder)((FeedItem.Builder)((FeedItem.Builder)((FeedItem.Builder)((FeedItem.Builder)((FeedItem.Builder)((FeedItem.Builder)((FeedItem.Builder)(new FeedItem.Builder()).setTitle(spanned)).setSummary(s2)).setDate(date)).setThumbnail(s1, buildCacheKey(s3), k)).setImage(s, buildCacheKey(s3), j)).setItemStyle(itemStyle)).setItemOptions(itemOptions)).setDisplayMode(FeedSettings.displayMode)).setContext(context)).setPosition(i)).setClickListener((ListItemClickListener)this)).setLongClickListener((ListItemLongClickListener)this)).setAccentColor(ThemeColors.primaryColor == 0 ? accentColor : ThemeColors.primaryColor)).build();
    }

    @Override
    public final boolean onItemLongClick(View view, ListItemViewHolder holder)
    {
        int i = holder.getAdapterPosition();
        Cursor cursor = getItemCursor(i);
        // Without a long-click listener this returns false, so the long click is reported as
        // unhandled.
        if(itemLongClickListener != null)
        {
            itemLongClickListener.onItemLongClick(cursor, i);
            return true;
        } else
        {
            return false;
        }
    }

    public final void onItemClick(View view, ListItemViewHolder holder)
    {
        int i = holder.getAdapterPosition();
        Cursor cursor = getItemCursor(i);
        if(itemClickListener != null)
            itemClickListener.onItemClicked(cursor, i);
    }
}
