/*
 * Registers the app's tables in one shared instance, each with its model class, its _id definition
 * and any table constraint, and builds content URIs for a whole table or for one row.
 * RadioDbHelper asks this instance to create and drop the tables, and the screens pass its URIs
 * and projections to the provider.
 */
package com.renvezo.radiobox;

import android.content.ContentUris;
import android.net.Uri;

import com.renvezo.database.BatchOperations;
import com.renvezo.radiobox.model.City;
import com.renvezo.radiobox.model.Country;
import com.renvezo.radiobox.model.Genre;
import com.renvezo.radiobox.model.NamedItem;
import com.renvezo.radiobox.model.Region;
import com.renvezo.radiobox.model.Station;
import com.renvezo.radiobox.model.TrackHistory;

/** The app's tables and their URIs under the provider's authority. */
public class ContentRepository extends BatchOperations {
    public static final String AUTHORITY = "com.naij.radio.ContentProvider";
    /**
     * SERVER_ID keeps the _id given in the inserted values; LOCAL_ID adds AUTOINCREMENT, so SQLite
     * assigns the id and never reuses the id of a deleted row.
     */
    private static final String SERVER_ID = "INTEGER PRIMARY KEY", LOCAL_ID = "INTEGER PRIMARY KEY AUTOINCREMENT";
    private static final ContentRepository instance = new ContentRepository();

    private ContentRepository() {
        addTable("station", Station.class, SERVER_ID, null);
        // Countries are inserted without _id and updated by iso2Code.
        addTable("country", Country.class, LOCAL_ID, "UNIQUE(iso2Code)");
        addTable("region", Region.class, SERVER_ID, null);
        addTable("city", City.class, SERVER_ID, null);
        addTable("category", NamedItem.class, SERVER_ID, null);
        addTable("genre", Genre.class, SERVER_ID, null);
        addTable("playlist", TrackHistory.class, LOCAL_ID, null);
    }

    public static ContentRepository getInstance() {
        return instance;
    }

    public static Uri getUri(String table) {
        return Uri.parse("content://" + AUTHORITY + "/" + table);
    }

    /**
     * The id becomes a second path segment, which the provider turns into an "_id = ?" condition;
     * getUri("station", 5) ends in "/station/5".
     */
    public static Uri getUri(String table, int id) {
        return ContentUris.withAppendedId(getUri(table), id);
    }
}
