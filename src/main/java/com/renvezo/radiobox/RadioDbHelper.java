/*
 * Opens the app database at version 1. Creation builds every table registered in
 * ContentRepository; an upgrade drops them all and builds them again, so stored rows do not
 * survive an upgrade.
 */
package com.renvezo.radiobox;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** Creates the tables of ContentRepository; an upgrade drops and recreates them. */
public class RadioDbHelper extends SQLiteOpenHelper {
    private static final int VERSION = 1;

    public RadioDbHelper(Context context, String name) {
        super(context, name, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        ContentRepository.getInstance().createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        ContentRepository.getInstance().dropTables(db);
        onCreate(db);
    }
}
