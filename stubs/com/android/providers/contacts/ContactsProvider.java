// Stand-in for the device's contacts provider (authority "com.android.contacts"), which Robolectric
// has none of. It keeps what is written: rows by path under the ids it gives out on insert.
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContactsProvider extends ContentProvider {

    private final Map<String, ContentValues> rows = new LinkedHashMap<>();
    private long nextId;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri row = ContentUris.withAppendedId(uri, ++nextId);
        rows.put(row.getPath(), new ContentValues(values));
        return row;
    }

    /** The row at the path, or every row under it when the path is a table. */
    private List<String> matching(Uri uri) {
        List<String> paths = new ArrayList<>();
        for (String path : rows.keySet()) {
            if (path.equals(uri.getPath()) || path.startsWith(uri.getPath() + "/")) {
                paths.add(path);
            }
        }
        return paths;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Set<String> columns = new LinkedHashSet<>();
        columns.add(ContactsContract.Contacts._ID);
        for (String path : matching(uri)) {
            columns.addAll(rows.get(path).keySet());
        }
        MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]));
        for (String path : matching(uri)) {
            List<Object> values = new ArrayList<>();
            for (String column : columns) {
                values.add(column.equals(ContactsContract.Contacts._ID)
                        ? Uri.parse(path).getLastPathSegment() : rows.get(path).get(column));
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> paths = matching(uri);
        for (String path : paths) {
            rows.get(path).putAll(values);
        }
        return paths.size();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> paths = matching(uri);
        rows.keySet().removeAll(paths);
        return paths.size();
    }

    @Override
    public String getType(Uri uri) {
        return rows.containsKey(uri.getPath())
                ? ContactsContract.Contacts.CONTENT_ITEM_TYPE : ContactsContract.Contacts.CONTENT_TYPE;
    }
}
