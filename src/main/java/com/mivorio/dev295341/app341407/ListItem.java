/*
 * Plain data holder for one row: texts, date, image addresses with cache keys and placeholders,
 * styling, position, context and click listeners, read by the binders.
 */
package com.mivorio.dev295341.app341407;

import android.content.Context;

import com.bumptech.glide.load.Key;

import java.util.Date;

/** What a list row shows, and who hears its clicks. */
public class ListItem {
    CharSequence title;
    String summary;
    Date date;
    String thumbnailUrl;
    Key thumbnailKey;
    int thumbnailPlaceholder;
    String imageUrl;
    Key imageKey;
    int imagePlaceholder;
    int itemStyle;
    String itemOptions;
    int displayMode;
    Context context;
    int position;
    ListItemClickListener clickListener;
    ListItemLongClickListener longClickListener;
    int accentColor;
}
