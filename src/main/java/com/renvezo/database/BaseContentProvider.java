package com.renvezo.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A provider over the tables of getSchema(). The URI path is a table, or a table and a row id.
 * Queries also take "_LIMIT" (the SQL LIMIT) and, for a path "a,b", "_JOIN_ON" (the join
 * condition of "a LEFT JOIN b").
 */
public abstract class BaseContentProvider extends ContentProvider {
    private static final String QUERY_LIMIT = "_LIMIT", QUERY_JOIN_ON = "_JOIN_ON";

    protected SQLiteOpenHelper openHelper;

    public abstract BatchOperations getSchema();

    public abstract SQLiteOpenHelper createOpenHelper();

    @Override
    public boolean onCreate() {
        openHelper = createOpenHelper();
        return true;
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    /** Adds "_id = ?" to the selection for a row URI. */
    private static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2) return selection;
        return TextUtils.isEmpty(selection) ? "_id = ?" : "_id = ? AND (" + selection + ")";
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        if (uri.getPathSegments().size() < 2) return selectionArgs;
        List<String> args = new ArrayList<>();
        args.add(uri.getPathSegments().get(1));
        if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
        return args.toArray(new String[args.size()]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] tables = table(uri).split(",");
        String join = uri.getQueryParameter(QUERY_JOIN_ON);
        String from = join == null ? tables[0] : TextUtils.join(" LEFT JOIN ", tables) + " ON " + join;
        Cursor cursor = openHelper.getReadableDatabase().query(from, projection, where(uri, selection),
                whereArgs(uri, selectionArgs), null, null, sortOrder, uri.getQueryParameter(QUERY_LIMIT));
        // Joins notify with their first table.
        cursor.setNotificationUri(getContext().getContentResolver(),
                new Uri.Builder().scheme(uri.getScheme()).authority(uri.getAuthority()).appendPath(tables[0]).build());
        return cursor;
    }

    /** A row that exists already is left as it is; the URI of the row is returned either way. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = openHelper.getWritableDatabase().insertWithOnConflict(table(uri), null, values,
                SQLiteDatabase.CONFLICT_IGNORE);
        if (id == -1 && values.containsKey("_id")) id = values.getAsLong("_id");
        return id == -1 ? uri : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return openHelper.getWritableDatabase().update(table(uri), values, where(uri, selection),
                whereArgs(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return openHelper.getWritableDatabase().delete(table(uri), where(uri, selection),
                whereArgs(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
