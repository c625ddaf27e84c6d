package com.gallenix.pjmilenia;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.Map;
import java.util.TreeMap;

import org.robolectric.Robolectric;

/**
 * Stand-in for the device's MediaStore, which Robolectric does not have: rows in memory, found
 * by id or by their _data path, each with its MIME type. It is the host's part, like ServiceHost.
 */
public class MediaStoreHost extends ContentProvider {
    /**
     * A TreeMap keeps rows in id order; ids start at 1 and are never reused after a delete.
     */
    private final Map<Long, ContentValues> rows = new TreeMap<>();
    private long nextId = 1;

    /** Registers the stand-in for the "media" authority. */
    static MediaStoreHost install() {
        // create("media") registers the provider under that authority, so the app's MediaStore
        // calls reach this class.
        return Robolectric.buildContentProvider(MediaStoreHost.class).create("media").get();
    }

    ContentValues row(Uri uri) {
        // The last path segment must be a number; an id with no row gives null.
        return rows.get(ContentUris.parseId(uri));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = nextId++;
        // The values are copied, so later changes to the caller's ContentValues do not reach the
        // row.
        rows.put(id, new ContentValues(values));
        return ContentUris.withAppendedId(uri, id);
    }

    /** Deletes the rows whose _data is the one argument of the selection. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int before = rows.size();
        // Only selectionArgs[0] is read, so it must be given; the selection text is not read, and
        // rows without _data never match.
        rows.values().removeIf(row -> selectionArgs[0].equals(row.getAsString(MediaStore.MediaColumns.DATA)));
        return before - rows.size();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        ContentValues row = row(uri);
        // Null both for an unknown id and for a row without a MIME type.
        return row != null ? row.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
