/*
 * Turns YouTube Data API answers into stored channel items. loadChannels reads a channels answer
 * and, for each channel, builds that channel's uploads playlist request and passes it to
 * loadPlaylistItems. loadPlaylistItems and loadSearch share loadVideos, which pages through
 * results and writes one entry per video through FeedProvider.storeEntry. Every request goes
 * through fetch, which adds apiKey and turns any failure into null. lastError is the state shared
 * with callers: it is overwritten on each failure and never cleared, so it is meant to be read
 * after a false result.
 */
package com.mivorio.dev295341.app341407;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

/**
 * Reads the YouTube Data API's channels, playlistItems and search answers and stores their videos
 * as items of a channel. It follows nextPageToken until MAX_VIDEOS videos are stored. A failed
 * request leaves its message in lastError.
 */
final class YouTubeFeedLoader {
    /**
     * The cap applies to each loadVideos call, not to the loader: the counter resets on every
     * call, so two channels in one channels answer can store up to 100 entries.
     */
    private static final int MAX_VIDEOS = 50;
    final String apiKey;
    String lastError = "";
    private final Context context;

    YouTubeFeedLoader(Context context) {
        this.context = context;
        String key = context.getString(R.string.youtube_api_key);
        // An empty resource string counts as no key, which leaves apiKey null and records a 403
        // message from the start.
        apiKey = key.equals("") ? null : key;
        if (apiKey == null) {
            // The API refuses a request without a key.
            setError(HttpURLConnection.HTTP_FORBIDDEN);
        }
    }

    void setError(int code) {
        // Formats the code into the failure string resource and replaces any earlier message.
        lastError = context.getString(R.string.youtube_load_failed, code);
    }

    /** Loads the uploads of each channel the answer lists. */
    boolean loadChannels(Uri uri, long channelId, ContentResolver resolver) {
        JSONObject answer = fetch(uri);
        if (answer == null) {
            return false;
        }
        JSONArray channels = answer.optJSONArray("items");
        for (int i = 0; channels != null && i < channels.length(); i++) {
            // Follows items[i].contentDetails.relatedPlaylists.uploads to get the playlist ID for
            // the playlistItems request built below.
            String uploads = channels.optJSONObject(i).optJSONObject("contentDetails")
                    .optJSONObject("relatedPlaylists").optString("uploads");
            // Swaps /channels for /playlistItems in the path and drops the channels query, so only
            // part, playlistId and maxResults (25 per page) remain; fetch adds the key later.
            Uri playlist = uri.buildUpon().path(uri.getPath().replace("/channels", "/playlistItems"))
                    .clearQuery().appendQueryParameter("part", "snippet")
                    .appendQueryParameter("playlistId", uploads)
                    .appendQueryParameter("maxResults", "25").build();
            // The first failing channel ends the loop, and entries already stored for earlier
            // channels stay.
            if (!loadPlaylistItems(playlist, channelId, resolver)) {
                return false;
            }
        }
        return true;
    }

    boolean loadPlaylistItems(Uri uri, long channelId, ContentResolver resolver) {
        return loadVideos(uri, channelId, resolver, false);
    }

    boolean loadSearch(Uri uri, long channelId, ContentResolver resolver) {
        return loadVideos(uri, channelId, resolver, true);
    }

    private boolean loadVideos(Uri uri, long channelId, ContentResolver resolver, boolean search) {
        int stored = 0;
        String pageToken = null;
        do {
            // Each later page is built from the original uri plus one pageToken, so tokens never
            // pile up.
            Uri page = pageToken == null ? uri : uri.buildUpon().appendQueryParameter("pageToken", pageToken).build();
            JSONObject answer = fetch(page);
            if (answer == null) {
                return false;
            }
            JSONArray items = answer.optJSONArray("items");
            // With 25 per page, page one stores 25 and page two reaches 50. The while test then
            // stops before a third fetch, even if nextPageToken is present.
            for (int i = 0; items != null && i < items.length() && stored < MAX_VIDEOS; i++) {
                JSONObject item = items.optJSONObject(i);
                JSONObject snippet = item.optJSONObject("snippet");
                // Search results carry the ID under id.videoId, and playlist items carry it under
                // snippet.resourceId.videoId.
                String videoId = search ? item.optJSONObject("id").optString("videoId")
                        : snippet.optJSONObject("resourceId").optString("videoId");
                JSONObject thumbnails = snippet.optJSONObject("thumbnails");
                // Prefers the medium thumbnail and falls back to default; a snippet with no
                // thumbnails stores a null thumb.
                JSONObject thumbnail = thumbnails == null ? null
                        : thumbnails.has("medium") ? thumbnails.optJSONObject("medium") : thumbnails.optJSONObject("default");
                Date published = FeedDates.parseDate(snippet.optString("publishedAt"));
                ContentValues values = new ContentValues();
                values.put("title", snippet.optString("title"));
                // Summary and description both take the same description text.
                values.put("summary", snippet.optString("description"));
                values.put("description", snippet.optString("description"));
                values.put("link", "https://www.youtube.com/watch?v=" + videoId);
                values.put("thumb", thumbnail != null ? thumbnail.optString("url") : null);
                // A missing or unparseable publishedAt stores an empty pubdate instead of skipping
                // the video.
                values.put("pubdate", published != null ? FeedDates.formatDate(published) : "");
                values.put("last_update", FeedDates.currentDateString());
                FeedProvider.storeEntry(resolver, channelId, values);
                stored++;
            }
            // The null default makes a last page without nextPageToken end the loop.
            pageToken = answer.optString("nextPageToken", null);
        } while (pageToken != null && stored < MAX_VIDEOS);
        // Also true when no items came back. A failure on a later page returns false but keeps the
        // entries of earlier pages.
        return true;
    }

    /** The API's answer with the key added, or null after setting lastError. */
    private JSONObject fetch(Uri uri) {
        String url = uri.buildUpon().appendQueryParameter("key", apiKey).build().toString();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Ten-second limits on connecting and on reading keep a stalled request from blocking
            // the load.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                int status = connection.getResponseCode();
                // Any status other than 200 becomes a message carrying that code, and the method
                // returns null.
                if (status != HttpURLConnection.HTTP_OK) {
                    setError(status);
                    return null;
                }
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    // Collects the whole body in 8 KB chunks before parsing, because JSONObject
                    // needs the complete text.
                    for (int read; (read = in.read(buffer)) != -1; ) {
                        body.write(buffer, 0, read);
                    }
                    // Decodes the body as UTF-8; malformed JSON throws JSONException, which is
                    // caught below.
                    return new JSONObject(body.toString("UTF-8"));
                }
            } finally {
                // Runs on every path out of the inner try, including the early null return.
                connection.disconnect();
            }
        } catch (IOException | JSONException e) {
            // Network and parse failures carry the exception's message instead of a status code.
            lastError = context.getString(R.string.youtube_load_failed_message, e.getMessage());
            return null;
        }
    }
}
