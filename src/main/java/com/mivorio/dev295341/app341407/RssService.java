/*
 * Each intent runs on the IntentService worker thread. It announces the start, stamps the
 * channel's refresh time in preferences, and downloads and parses the feed when a network is up.
 * It then stores every parsed item with the stamp, optionally deletes the channel's older rows,
 * and announces completion. Toasts reach the user through a Handler made on the main thread, while
 * parseFeed and finishItem turn the XML into rows.
 */
package com.mivorio.dev295341.app341407;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Xml;
import android.widget.Toast;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Fetches one channel's RSS 2.0 or Atom feed per intent, stores its items in the feed provider,
 * and broadcasts FEED_STARTING and FEED_PROCESSED for the feed URL, as YouTubeService does.
 */
public class RssService extends IntentService {
    private static final String MEDIA_NS = "http://search.yahoo.com/mrss/";
    private static final String CONTENT_NS = "http://purl.org/rss/1.0/modules/content/";
    /**
     * Counts refreshes under way across intents; FEED_PROCESSED is sent only when it is back at
     * zero.
     */
    private static int activeCount = 0;
    private Handler handler;

    public RssService() {
        super("RssService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs on the main thread, so this handler posts toasts there from the worker
        // thread.
        handler = new Handler();
    }

    private void showToast(final String message) {
        final Context appContext = getApplicationContext();
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void broadcast(String action, String feedUrl, boolean starting) {
        Intent broadcastIntent = new Intent(action);
        // The default category lets receivers whose filters list it match the broadcast.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("URL", feedUrl);
        broadcastIntent.putExtra("STARTING", starting);
        sendBroadcast(broadcastIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            // Without extras there is no URL, so nothing is broadcast or fetched.
            return;
        }
        long channelId = bundle.getLong("CHANNEL_ID");
        String feedUrl = bundle.getString("URL");
        broadcast("com.mivorio.dev295341.app341407.intent.action.FEED_STARTING", feedUrl, true);
        activeCount++;

        // Items stored by this refresh carry this stamp, which also marks the ones it left out.
        String lastUpdateDate = FeedDates.currentDateString();
        getSharedPreferences("com.mivorio.dev295341.app341407.RssRefreshDates", MODE_PRIVATE).edit()
                .putString(String.valueOf(channelId), lastUpdateDate).commit();

        ContentResolver resolver = getContentResolver();
        if (!NetworkUtils.isConnected(this)) {
            showToast(getString(R.string.no_data_connection));
        } else {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                List<ContentValues> items;
                try {
                    // The whole stream is parsed before disconnect runs. A parse failure stores
                    // nothing, since storing only starts after parsing.
                    items = parseFeed(connection.getInputStream(), bundle.getBoolean("MEDIA_SUPPORT", false));
                } finally {
                    connection.disconnect();
                }
                for (ContentValues item : items) {
                    item.put("last_update", lastUpdateDate);
                    FeedProvider.storeEntry(resolver, channelId, item);
                }
            } catch (IOException | XmlPullParserException e) {
                showToast(getString(R.string.error_loading_url));
            }
        }
        activeCount--;

        if (bundle.getBoolean("REMOVE_ITEMS_NOT_IN_FEED", false)) {
            // Removes this channel's rows whose last_update is below this refresh's stamp, which
            // are the ones the feed no longer carried.
            resolver.delete(FeedContract.EntriesColumns.entriesUri, "channel_id= ? AND last_update < ?",
                    new String[] { String.valueOf(channelId), lastUpdateDate });
        }
        // Sent after the optional delete, so receivers see the final rows.
        if (activeCount == 0) {
            broadcast("com.mivorio.dev295341.app341407.intent.action.FEED_PROCESSED", feedUrl, false);
        }
    }

    /**
     * Reads the items of an RSS 2.0 or Atom feed: title, link, description, content, summary and
     * date, and with media on, the media link and thumbnail. Dates are stored in FeedDates' form.
     */
    static List<ContentValues> parseFeed(InputStream in, boolean media) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        // Namespace processing is what lets media:content be told apart from Atom's content below;
        // a null encoding lets the parser detect it.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(in, null);
        List<ContentValues> items = new ArrayList<ContentValues>();
        ContentValues item = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            // The closing tag of an item or entry completes the current record. Tags outside any
            // item, such as the channel's own title, are skipped.
            if (event == XmlPullParser.END_TAG && item != null
                    && (parser.getName().equals("item") || parser.getName().equals("entry"))) {
                finishItem(item, media);
                items.add(item);
                item = null;
            }
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            String ns = parser.getNamespace();
            if (name.equals("item") || name.equals("entry")) {
                item = new ContentValues();
            } else if (item == null) {
                continue;
            } else if (MEDIA_NS.equals(ns)) {
                if (name.equals("content")) {
                    item.put("media_link", parser.getAttributeValue(null, "url"));
                } else if (name.equals("thumbnail") && !item.containsKey("thumb")) {
                    item.put("thumb", parser.getAttributeValue(null, "url"));
                }
            } else if (name.equals("enclosure")) {
                String type = parser.getAttributeValue(null, "type");
                // An image enclosure is used only when no media link is set yet; a later
                // media:content still replaces it.
                if (type != null && type.startsWith("image/") && !item.containsKey("media_link")) {
                    item.put("media_link", parser.getAttributeValue(null, "url"));
                }
            } else if (name.equals("link") && parser.getAttributeValue(null, "href") != null) {
                String rel = parser.getAttributeValue(null, "rel");
                // Atom links carry href, and only the alternate link, or one without rel, becomes
                // the item link. An RSS link has no href and falls through to the text branch
                // below.
                if (rel == null || rel.equals("alternate")) {
                    item.put("link", parser.getAttributeValue(null, "href"));
                }
            } else if (name.equals("encoded") && CONTENT_NS.equals(ns) || name.equals("content")) {
                // content:encoded and Atom content are kept untrimmed, as markup.
                item.put("content", parser.nextText());
            } else if (name.equals("title") || name.equals("link") || name.equals("description") || name.equals("summary")) {
                item.put(name, parser.nextText().trim());
            } else if (name.equals("pubDate") || name.equals("published") || name.equals("updated") || name.equals("date")) {
                String date = parser.nextText().trim();
                // The first date seen is kept, except that published always overrides it; an Atom
                // entry with updated and then published stores published. A date FeedDates cannot
                // parse is stored as found.
                if (!item.containsKey("pubdate") || name.equals("published")) {
                    Date parsed = FeedDates.parseDate(date);
                    item.put("pubdate", parsed != null ? FeedDates.formatDate(parsed) : date);
                }
            }
        }
        return items;
    }

    private static void finishItem(ContentValues item, boolean media) {
        // Missing text columns become empty strings, so every stored row carries them.
        for (String column : new String[] { "title", "link", "description", "content" }) {
            if (!item.containsKey(column)) {
                item.put(column, "");
            }
        }
        if (!item.containsKey("summary")) {
            // The summary falls back to the description with its markup stripped, e.g. a paragraph
            // holding Hi and a bold you gives Hi you.
            item.put("summary", Html.fromHtml(item.getAsString("description")).toString().trim());
        }
        if (!media) {
            // Without media support both media columns are dropped; with it, the media link
            // doubles as the thumbnail when none was given.
            item.remove("media_link");
            item.remove("thumb");
        } else if (!item.containsKey("thumb") && item.containsKey("media_link")) {
            item.put("thumb", item.getAsString("media_link"));
        }
    }
}
