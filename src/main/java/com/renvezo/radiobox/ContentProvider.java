/*
 * Gives BaseContentProvider its schema and database helper, and runs each batch of operations
 * inside one SQLite transaction.
 */
package com.renvezo.radiobox;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.OperationApplicationException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renvezo.database.BaseContentProvider;
import com.renvezo.database.BatchOperations;

import java.util.ArrayList;

/**
 * Content provider over the "radiobox.db" file, with the schema taken from ContentRepository.
 */
public class ContentProvider extends BaseContentProvider {
    @Override
    public final BatchOperations getSchema() {
        return ContentRepository.getInstance();
    }

    @Override
    public final SQLiteOpenHelper createOpenHelper() {
        return new RadioDbHelper(getContext(), "radiobox.db");
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        // If super.applyBatch throws, setTransactionSuccessful is skipped and endTransaction in
        // the finally block rolls back the whole batch, so no operation of it is kept.
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

}
