/*
 * Holds the content URIs that callers pass to a content resolver for one RSS feed provider
 * authority: one URI for channels, and two for entries, the second on an "entrieslist" path. Each
 * nested class also inherits the standard BaseColumns row id names.
 */
package com.mivorio.dev295341.app341407;

import android.net.Uri;
import android.provider.BaseColumns;

public final class FeedContract
{
	public static final class ChannelsColumns
        implements BaseColumns
    {
        public static final Uri channelsUri;

   		static
	    {
	        channelsUri = Uri.parse("content://com.mivorio.dev295341.app341407.provider.RSSFeed/channels");
	    }
    }


	 public static final class EntriesColumns
        implements BaseColumns
    {
   	    public static final Uri entriesUri;
        public static final Uri entriesListUri;

        static
        {
            entriesUri = Uri.parse("content://com.mivorio.dev295341.app341407.provider.RSSFeed/entries");
            entriesListUri = Uri.parse("content://com.mivorio.dev295341.app341407.provider.RSSFeed/entrieslist");
        }
    }
}
