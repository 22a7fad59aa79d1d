/*
 * Serves asset files by URI path: the path after its leading slash is passed to
 * AssetManager.openFd. Both asset-open methods return that descriptor or throw
 * FileNotFoundException with a localized message. query opens the same asset only to read its
 * length, then returns a one-row cursor describing it. openFile returns null, and insert, update
 * and delete change nothing.
 */
package com.mivorio.dev295341.app341407;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Exposes the files in this application's assets through a content provider.
 */
public class FileAssetProvider extends ContentProvider {
    /**
     * Set in onCreate; every open and query reads assets through it.
     */
    private AssetManager assets;

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI reports image/jpeg, whatever the asset actually contains.
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        assets = getContext().getAssets();
        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        // substring(1) drops the leading slash, so the path /img/a.jpg becomes img/a.jpg relative
        // to the assets root. A null or empty path skips the lookup.
        String path = TextUtils.isEmpty(uri.getPath()) ? null : uri.getPath().substring(1);
        if (path != null) {
            try {
                return assets.openFd(path);
            } catch (IOException e) {
            }
        }
        // Reached both for an empty path and when openFd throws IOException, so callers see a
        // single exception type.
        throw new FileNotFoundException(buildOpenErrorMessage(uri));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        return null;
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeType, Bundle opts) throws FileNotFoundException {
        // Ignores mimeType and opts and resolves the asset exactly as openAssetFile does.
        String path = TextUtils.isEmpty(uri.getPath()) ? null : uri.getPath().substring(1);
        if (path != null) {
            try {
                return assets.openFd(path);
            } catch (IOException e) {
            }
        }
        throw new FileNotFoundException(buildOpenErrorMessage(uri));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Stays 0 when the path is empty, when the asset cannot be opened, or when its length is
        // 0. The descriptor is closed as soon as the length has been read.
        long size = 0;
        String path = TextUtils.isEmpty(uri.getPath()) ? null : uri.getPath().substring(1);
        if (path != null) {
            try {
                AssetFileDescriptor fd = assets.openFd(path);
                if (fd != null) {
                    size = fd.getLength();
                    try {
                        fd.close();
                    } catch (IOException e) {
                    }
                }
            } catch (IOException e) {}
        }

        // The size column is only reported when the length is known
        String columns[] = new String[size == 0 ? 3: 4];
        columns[0] = MediaStore.MediaColumns.DISPLAY_NAME;
        columns[1] = size == 0 ? MediaStore.MediaColumns.MIME_TYPE: MediaStore.MediaColumns.SIZE;
        columns[2] = size == 0 ? MediaStore.MediaColumns.DATA: MediaStore.MediaColumns.MIME_TYPE;
        if (size != 0) columns[3] = MediaStore.MediaColumns.DATA;

        Object row[] = new Object[columns.length];
        row[0] = uri.getLastPathSegment();
        // Row values follow the column order. With size 0 the row is name, image/jpeg, name. With
        // size 2048 it is name, 2048, image/jpeg, name. In both cases the DATA column repeats the
        // last path segment.
        row[1] = size == 0? "image/jpeg": size;
        row[2] = size == 0? row[0]: "image/jpeg";
        if (size != 0) row[3] = row[0];

        MatrixCursor cursor = new MatrixCursor(columns);
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where,
            String[] whereArgs) {
        return 0;
    }

    private static String buildOpenErrorMessage(Uri uri) {
        return MivorioApplication.getInstance().getString(R.string.unable_to_open_file, uri);
    }
}
