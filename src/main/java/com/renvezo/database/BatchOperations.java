package com.renvezo.database;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The tables of a database, each mapped from a model class by a TableMapper, with the operations
 * that read and write models through a ContentResolver.
 */
public class BatchOperations {
    private static final Map<Class<?>, TableMapper> mappers = new HashMap<>();
    /** Table name to model class, and to the _id column's definition and the table constraints. */
    private final Map<String, Class<?>> tables = new LinkedHashMap<>();
    private final Map<String, String[]> keys = new HashMap<>();

    protected final void addTable(String name, Class<?> model, String idDefinition, String constraints) {
        tables.put(name, model);
        keys.put(name, new String[] { idDefinition, constraints });
    }

    /** One mapper per class, because readRow checks the projection marker of its own mapper. */
    private static synchronized TableMapper mapperOf(Class<?> model) {
        TableMapper mapper = mappers.get(model);
        if (mapper == null)
            mappers.put(model, mapper = new TableMapper(model));
        return mapper;
    }

    public static String[] getProjection(Class<?> model) {
        return mapperOf(model).projection;
    }

    /** Reads the cursor's current row, queried with getProjection(model), into a new model. */
    public static <T> T fromCursor(Class<T> model, Cursor cursor) {
        try {
            T entity = model.newInstance();
            mapperOf(model).readRow(entity, cursor);
            return entity;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The first row at uri as a model, or null when there is none. */
    public <T> T load(Uri uri, Class<T> model, Context context) {
        Cursor cursor = context.getContentResolver().query(uri, getProjection(model), null, null, null);
        if (cursor == null) return null;
        try {
            return cursor.moveToFirst() ? fromCursor(model, cursor) : null;
        } finally {
            cursor.close();
        }
    }

    public ContentValues toValues(Object entity, Collection<String> excluded, Collection<String> included) {
        try {
            return mapperOf(entity.getClass()).toContentValues(entity, excluded, included);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public void upsert(ArrayList<ContentProviderOperation> operations, Uri tableUri, ContentValues values) {
        upsert(operations, tableUri, values, null);
    }

    /**
     * Adds an insert, which the provider ignores when the row exists, and an update of the row
     * with the updateFields of values (all of them when null).
     */
    public void upsert(ArrayList<ContentProviderOperation> operations, Uri tableUri, ContentValues values,
                       Collection<String> updateFields) {
        operations.add(ContentProviderOperation.newInsert(tableUri).withValues(values).build());
        ContentValues update = new ContentValues(values);
        for (String key : values.keySet())
            if ("_id".equals(key) || (updateFields != null && !updateFields.contains(key)))
                update.remove(key);
        operations.add(ContentProviderOperation.newUpdate(
                ContentUris.withAppendedId(tableUri, values.getAsLong("_id"))).withValues(update).build());
    }

    public void createTables(SQLiteDatabase db) {
        for (Map.Entry<String, Class<?>> table : tables.entrySet()) {
            TableMapper mapper = mapperOf(table.getValue());
            Map<String, String> definitions = mapper.getColumnDefinitions();
            String[] key = keys.get(table.getKey());
            StringBuilder sql = new StringBuilder("CREATE TABLE ").append(table.getKey())
                    .append(" (_id ").append(key[0]);
            for (ColumnInfo column : mapper.columns) {
                String defaultValue = ColumnInfo.defaultValues[column.type];
                if (!"_id".equals(column.name))
                    sql.append(", ").append(definitions.get(column.name))
                            .append(defaultValue == null ? "" : " DEFAULT " + defaultValue);
            }
            if (key[1] != null)
                sql.append(", ").append(key[1]);
            db.execSQL(sql.append(')').toString());
        }
    }

    public void dropTables(SQLiteDatabase db) {
        for (String table : tables.keySet())
            db.execSQL("DROP TABLE IF EXISTS " + table);
    }
}
