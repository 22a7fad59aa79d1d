/*
 * Builds a ListItem for a feed entry step by step. Each setter writes one field of the single
 * FeedItem that the Builder creates up front, and returns the Builder for chaining. build hands
 * out that same object, so setting fields after build changes an item already handed out, and each
 * row needs a fresh Builder. Fields never set keep Java defaults: null for references and 0 for
 * ints.
 */
package com.mivorio.dev295341.app341407;

import android.content.Context;

import com.bumptech.glide.load.Key;

import java.util.Date;

/** A feed entry as a list row. */
public class FeedItem extends ListItem {

    public static class Builder {
        /**
         * One item per Builder, and that item is the one build returns.
         */
        private final FeedItem item = new FeedItem();

        public Builder setTitle(CharSequence title) {
            item.title = title;
            return this;
        }

        public Builder setSummary(String summary) {
            item.summary = summary;
            return this;
        }

        public Builder setDate(Date date) {
            item.date = date;
            return this;
        }

        /** placeholder is the drawable shown until the image arrives, or when there is none. */
        public Builder setThumbnail(String url, Key key, int placeholder) {
            item.thumbnailUrl = url;
            item.thumbnailKey = key;
            item.thumbnailPlaceholder = placeholder;
            return this;
        }

        /**
         * The same three values as setThumbnail, but for the item's larger image;
         * DefaultItemBindingUtils reads only the thumbnail fields.
         */
        public Builder setImage(String url, Key key, int placeholder) {
            item.imageUrl = url;
            item.imageKey = key;
            item.imagePlaceholder = placeholder;
            return this;
        }

        /**
         * DefaultItemBindingUtils reads this as the summary's line limit; 0 or less leaves the
         * limit unchanged.
         */
        public Builder setItemStyle(int itemStyle) {
            item.itemStyle = itemStyle;
            return this;
        }

        /**
         * A width:height text such as "16:9", which the binder turns into the image's
         * height-to-width ratio.
         */
        public Builder setItemOptions(String itemOptions) {
            item.itemOptions = itemOptions;
            return this;
        }

        public Builder setDisplayMode(int displayMode) {
            item.displayMode = displayMode;
            return this;
        }

        /**
         * Glide loads the thumbnail through this context, so it must be set whenever a thumbnail
         * url is.
         */
        public Builder setContext(Context context) {
            item.context = context;
            return this;
        }

        public Builder setPosition(int position) {
            item.position = position;
            return this;
        }

        public Builder setClickListener(ListItemClickListener listener) {
            item.clickListener = listener;
            return this;
        }

        public Builder setLongClickListener(ListItemLongClickListener listener) {
            item.longClickListener = listener;
            return this;
        }

        public Builder setAccentColor(int accentColor) {
            item.accentColor = accentColor;
            return this;
        }

        public FeedItem build() {
            return item;
        }
    }
}
