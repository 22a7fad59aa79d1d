/*
 * Fills a ListItemViewHolder from a ListItem. Text views get the title, summary and elapsed time,
 * and are hidden when empty; the image view gets the thumbnail or its placeholder; click and
 * long-click go to the item's listeners. Subclasses switch the summary or date lines off by
 * overriding showsSummary and showsDate. Every view is set or cleared on each bind, because
 * holders are reused for other rows.
 */
package com.mivorio.dev295341.app341407;

import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.Date;

/**
 * Shows a feed item in its row: title, summary (in at most itemStyle lines), the time since its
 * date, and its thumbnail at the item's ratio, loaded with Glide. Clicks go to the item's listeners.
 */
public class DefaultItemBindingUtils implements ItemBinder {

    protected boolean showsSummary() {
        return true;
    }

    protected boolean showsDate() {
        return true;
    }

    @Override
    public void bind(final ListItem item, final ListItemViewHolder holder) {
        setText(holder.title, item.title);
        setText(holder.summary, showsSummary() ? item.summary : null);
        // Only a positive itemStyle changes the line limit; 0 leaves it as it is.
        if (holder.summary != null && item.itemStyle > 0) {
            holder.summary.setMaxLines(item.itemStyle);
        }
        setText(holder.date, showsDate() && item.date != null ? FeedDates.formatElapsed(item.date, new Date()) : null);
        if (holder.image != null) {
            holder.imageRatio = ratio(item.itemOptions);
            if (item.thumbnailUrl == null || item.thumbnailUrl.equals("")) {
                // Clearing first stops a pending load for the row this holder showed before from
                // landing over the placeholder.
                Glide.clear(holder.image);
                holder.image.setImageResource(item.thumbnailPlaceholder);
            } else {
                // The key is Glide's signature, so a new key makes Glide load again instead of
                // reusing its cached copy; the placeholder shows during loading and on failure.
                Glide.with(item.context).load(item.thumbnailUrl).signature(item.thumbnailKey)
                        .placeholder(item.thumbnailPlaceholder).error(item.thumbnailPlaceholder)
                        .centerCrop().into(holder.image);
            }
        }
        // A null listener clears the handler, so a reused view doesn't keep the previous row's
        // click.
        holder.itemView.setOnClickListener(item.clickListener == null ? null : new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                item.clickListener.onItemClick(view, holder);
            }
        });
        holder.itemView.setOnLongClickListener(item.longClickListener == null ? null : new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return item.longClickListener.onItemLongClick(view, holder);
            }
        });
    }

    private static void setText(TextView view, CharSequence text) {
        if (view != null) {
            view.setText(text);
            // Null or empty text hides the view entirely, so it takes no space in the row.
            view.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
        }
    }

    /** "16:9" gives 9/16; anything else gives 0. */
    static float ratio(String options) {
        // "4:3" splits into 4 and 3 and gives 0.75; no colon, a third part, or a part that isn't a
        // number gives 0.
        String[] parts = options != null ? options.split(":") : new String[0];
        try {
            return parts.length == 2 ? Float.parseFloat(parts[1]) / Float.parseFloat(parts[0]) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
