/*
 * Serves the feed SQLite database through content URIs. The static matcher maps each URI to a
 * table, or to one row when the URI ends in an id. table and where turn that match into a table
 * name and a selection, and query, insert, update and delete run against the database and notify
 * observers, so cursors registered on a URI reload. storeEntry upserts an item by trying an update
 * before an insert.
 */
package com.mivorio.dev295341.app341407;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The feed store behind FeedContract: one row per channel (a feed URL) and one per item. Inserting
 * a channel whose link is stored already returns that row's URI.
 */
public class FeedProvider extends ContentProvider {
    private static final int CHANNELS = 1;
    private static final int CHANNEL = 2;
    private static final int ENTRIES = 3;
    private static final int ENTRY = 4;
    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String authority = FeedContract.ChannelsColumns.channelsUri.getAuthority();
        matcher.addURI(authority, "channels", CHANNELS);
        matcher.addURI(authority, "channels/#", CHANNEL);
        matcher.addURI(authority, "entries", ENTRIES);
        // entrieslist is a second name for the entries table and is handled exactly like entries.
        matcher.addURI(authority, "entrieslist", ENTRIES);
        matcher.addURI(authority, "entries/#", ENTRY);
    }

    private SQLiteOpenHelper helper;

    private static final class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            // Version 1: onCreate runs only when the database file doesn't exist yet, so changes
            // to the table definitions don't reach databases that were already created.
            super(context, "rssfeed.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, "
                    + "link TEXT UNIQUE, last_update TEXT)");
            db.execSQL("CREATE TABLE entries (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER, "
                    + "title TEXT, summary TEXT, description TEXT, content TEXT, link TEXT, media_link TEXT, "
                    + "pubdate TEXT, _data TEXT, thumb TEXT, last_update TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Stores an item of the channel, updating the row with the same link (for an item without a
     * link, the same title) if there is one, so a refresh doesn't repeat items.
     */
    static void storeEntry(ContentResolver resolver, long channelId, ContentValues values) {
        // The channel id is written into the caller's own values object.
        values.put("channel_id", channelId);
        String[] args = { String.valueOf(channelId), values.getAsString("link"), values.getAsString("title") };
        // With link "a", the condition reduces to channel_id and link = 'a', whatever the title.
        // With link "", it becomes link = '' AND title = t, so the title decides. An update count
        // of 0 means no match, and the item is inserted.
        if (resolver.update(FeedContract.EntriesColumns.entriesUri, values,
                "channel_id = ? AND link = ? AND (link != '' OR title = ?)", args) == 0) {
            resolver.insert(FeedContract.EntriesColumns.entriesUri, values);
        }
    }

    @Override
    public boolean onCreate() {
        helper = new Helper(getContext());
        return true;
    }

    private static String table(Uri uri) {
        switch (matcher.match(uri)) {
            case CHANNELS:
            case CHANNEL:
                return "channels";
            case ENTRIES:
            case ENTRY:
                return "entries";
            default:
                // Any URI outside the five patterns throws, and so does every operation that calls
                // table.
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /** A row URI narrows the selection to that row. */
    private static String where(Uri uri, String selection) {
        int match = matcher.match(uri);
        if (match != CHANNEL && match != ENTRY) {
            return selection;
        }
        // For channels/5 and the selection "title = ?", the result is "_id = 5 AND (title = ?)".
        String row = "_id = " + ContentUris.parseId(uri);
        return selection == null ? row : row + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = table(uri);
        if (sortOrder == null && table.equals("entries")) {
            // pubdate is sorted as text, so newest-first holds when its values share one sortable
            // form, such as the FeedDates stamp; _id breaks ties.
            sortOrder = "pubdate DESC, _id ASC";
        }
        Cursor cursor = helper.getReadableDatabase().query(table, projection, where(uri, selection),
                selectionArgs, null, null, sortOrder);
        // The cursor watches the URI it was queried with, so a notifyChange on that URI reloads
        // it.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        Uri base = table.equals("channels") ? FeedContract.ChannelsColumns.channelsUri : FeedContract.EntriesColumns.entriesUri;
        if (table.equals("channels")) {
            // The channel is looked up by link before inserting, which turns a repeated channel
            // into a lookup rather than a constraint failure.
            Cursor existing = db.query("channels", new String[] { "_id" }, "link = ?",
                    new String[] { values.getAsString("link") }, null, null, null);
            try {
                if (existing.moveToFirst()) {
                    // Returned without a notification, because nothing changed.
                    return ContentUris.withAppendedId(base, existing.getLong(0));
                }
            } finally {
                existing.close();
            }
        }
        long id = db.insert(table, null, values);
        // db.insert returns -1 on failure, such as a broken constraint, and the provider then
        // reports null.
        if (id < 0) {
            return null;
        }
        // Inserts notify the table URI, while update and delete notify the URI they were given.
        getContext().getContentResolver().notifyChange(base, null);
        return ContentUris.withAppendedId(base, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(table(uri), values, where(uri, selection), selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(table(uri), where(uri, selection), selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI, including a single-row URI, gets the dir form of the type, with the table
        // name as the suffix.
        return "vnd.android.cursor.dir/vnd.mivorio." + table(uri);
    }
}
