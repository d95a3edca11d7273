/*
 * Robolectric tests for the app's content provider as reached through the application's
 * ContentResolver. ContentRepository maps model objects to ContentValues and loads rows back by
 * URI. The tests cover round trips on seven tables, insert keeping an existing row, upsert batches
 * that change only chosen fields, rollback of a failing batch, the _LIMIT and _JOIN_ON query
 * parameters, and field mapping through cursors and Parcels.
 */
package com.renvezo.radiobox;

import static org.junit.Assert.*;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;

import com.renvezo.radiobox.model.City;
import com.renvezo.radiobox.model.Country;
import com.renvezo.radiobox.model.Genre;
import com.renvezo.radiobox.model.NamedItem;
import com.renvezo.radiobox.model.Region;
import com.renvezo.radiobox.model.Station;
import com.renvezo.radiobox.model.TrackHistory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;

/** The provider as the manifest registers it, reached through a ContentResolver. */
@RunWith(RobolectricTestRunner.class)
public class DataProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();
    /**
     * Shared singleton that turns objects into ContentValues and loads rows back as objects.
     */
    private final ContentRepository repository = ContentRepository.getInstance();

    /**
     * Builds a station with genres "Pop,Jazz" and runs normalize on it, so every test stores the
     * same normalized form.
     */
    private static Station station(int id, String name, int cityId) {
        Station station = new Station();
        station._id = id;
        station.name = name;
        station.cityId = cityId;
        station.genres = "Pop,Jazz";
        station.normalize();
        return station;
    }

    @Test
    public void storesReadsUpdatesAndDeletesRowsOfEveryTable() {
        Country country = new Country();
        country.iso2Code = "ng";
        City city = new City();
        city._id = 3;
        city.name = "Lagos";
        Region region = new Region();
        region._id = 4;
        region.name = "South";
        NamedItem category = new NamedItem();
        category._id = 5;
        category.name = "Music";
        Genre genre = new Genre();
        genre._id = 6;
        genre.name = "Pop";
        TrackHistory track = new TrackHistory();
        track.stationId = 2;
        track.created = 1000L;
        track.name = "Song";
        // Each row gives a table, an object for it and a text column to change, so one loop checks
        // insert, load, update and delete on each of the seven tables.
        Object[][] rows = { { "station", station(2, "Cool FM", 3), "name" }, { "country", country, "nameLocalized" },
                { "region", region, "name" }, { "city", city, "name" }, { "category", category, "name" },
                { "genre", genre, "name" }, { "playlist", track, "name" } };
        for (Object[] row : rows) {
            String table = (String) row[0];
            ContentValues values = repository.toValues(row[1], null, null);
            // For country and playlist the _id is dropped before the insert, so the row gets its
            // id from the insert and the comparison below leaves _id out of the loaded values.
            if (table.equals("country") || table.equals("playlist")) values.remove("_id");
            Uri uri = resolver.insert(ContentRepository.getUri(table), values);
            Object loaded = repository.load(uri, row[1].getClass(), context);
            // The loaded object must map back to exactly the inserted values; the second argument
            // of toValues lists fields to leave out.
            assertEquals(table, values, repository.toValues(loaded, values.containsKey("_id") ? null
                    : Collections.singletonList("_id"), null));

            ContentValues update = new ContentValues();
            update.put((String) row[2], "changed");
            // Update and delete through the row URI must each touch exactly one row, and a deleted
            // row then loads as null.
            assertEquals(table, 1, resolver.update(uri, update, null, null));
            assertEquals(table, "changed", repository.toValues(repository.load(uri, row[1].getClass(), context),
                    null, null).getAsString((String) row[2]));

            assertEquals(table, 1, resolver.delete(uri, null, null));
            assertNull(table, repository.load(uri, row[1].getClass(), context));
        }
        // a country without its code is named by its localized name
        country.iso2Code = null;
        country.nameLocalized = "Naija";
        assertEquals("Naija", country.getCountryName());
    }

    @Test
    public void insertKeepsAnExistingRow() {
        Station starred = station(7, "Wazobia", 0);
        starred.starred = true;
        resolver.insert(ContentRepository.getUri("station"), repository.toValues(starred, null, null));
        // Inserting station 7 again with other values returns the existing row's URI and keeps its
        // name and starred flag.
        Uri uri = resolver.insert(ContentRepository.getUri("station"),
                repository.toValues(station(7, "Other", 0), null, null));
        assertEquals(ContentRepository.getUri("station", 7), uri);
        Station loaded = repository.load(uri, Station.class, context);
        assertTrue(loaded.starred);
        assertEquals("Wazobia", loaded.name);

        Country country = new Country();
        country.iso2Code = "ng";
        // A country without _id, inserted twice with the same values, must still leave exactly one
        // row.
        ContentValues values = repository.toValues(country, Collections.singletonList("_id"), null);
        resolver.insert(ContentRepository.getUri("country"), values);
        resolver.insert(ContentRepository.getUri("country"), values);
        Cursor cursor = resolver.query(ContentRepository.getUri("country"), null, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.close();
    }

    @Test
    public void upsertInsertsNewRowsAndUpdatesOnlyTheGivenFields() throws Exception {
        Station stored = station(8, "Old", 0);
        stored.starred = true;
        stored.played = 5;
        resolver.insert(ContentRepository.getUri("station"), repository.toValues(stored, null, null));

        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        Uri stations = ContentRepository.getUri("station");
        // The fourth argument limits the update to Station.LIST_FIELDS: the name changes while
        // starred and played keep their stored values.
        repository.upsert(operations, stations, repository.toValues(station(8, "New", 0), null, null), Station.LIST_FIELDS);
        Station favorite = station(9, "Fav", 0);
        favorite.starred = true;
        favorite.rank = 4;
        // Station 9 does not exist yet, so this queues an insert; its rank of 4 is expected to
        // come back as 0, so STARRED_EXCLUDED_FIELDS keeps rank out of the values.
        repository.upsert(operations, stations, repository.toValues(favorite, Station.STARRED_EXCLUDED_FIELDS, null));
        // Upsert only queues operations, and both run together here.
        resolver.applyBatch(ContentRepository.AUTHORITY, operations);

        Station updated = repository.load(ContentRepository.getUri("station", 8), Station.class, context);
        assertEquals("New", updated.name);
        assertTrue(updated.starred);
        assertEquals(5, updated.played);
        Station inserted = repository.load(ContentRepository.getUri("station", 9), Station.class, context);
        assertTrue(inserted.starred);
        assertEquals(0, inserted.rank);
    }

    @Test
    public void applyBatchRollsBackAsOneTransaction() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        operations.add(ContentProviderOperation.newInsert(ContentRepository.getUri("station"))
                .withValues(repository.toValues(station(10, "A", 0), null, null)).build());
        // This update names a column that does not exist, so applyBatch throws, and the test
        // expects the insert queued before it to be rolled back too.
        operations.add(ContentProviderOperation.newUpdate(ContentRepository.getUri("station"))
                .withValue("noSuchColumn", 1).build());
        try {
            resolver.applyBatch(ContentRepository.AUTHORITY, operations);
            fail();
        } catch (Exception expected) {
        }
        assertNull(repository.load(ContentRepository.getUri("station", 10), Station.class, context));
    }

    @Test
    public void queriesWithLimitAndJoinStationWithCity() {
        City city = new City();
        city._id = 3;
        city.name = "Lagos";
        resolver.insert(ContentRepository.getUri("city"), repository.toValues(city, null, null));
        // Station ids 1 to 3 each get a city id equal to their own id, while only city 3 exists.
        for (int id = 1; id <= 3; id++)
            resolver.insert(ContentRepository.getUri("station"), repository.toValues(station(id, "S" + id, id), null, null));

        // _LIMIT=2 caps the three stations at two rows.
        Cursor limited = resolver.query(ContentRepository.getUri("station").buildUpon()
                .appendQueryParameter("_LIMIT", "2").build(), new String[] { "_id" }, null, null, "_id");
        assertEquals(2, limited.getCount());
        limited.close();

        // Joining station with city on the city id: station 2 has no city row, so its city name
        // comes back null, and station 3 gives "Lagos", as in a left outer join.
        Uri join = ContentRepository.getUri("station,city").buildUpon()
                .appendQueryParameter("_JOIN_ON", "city._id = station.cityId").build();
        Cursor cursor = resolver.query(join, new String[] { "station._id", "city.name" }, "station._id >= ?",
                new String[] { "2" }, "station._id");
        assertTrue(cursor.moveToFirst());
        assertNull(cursor.getString(1));
        assertTrue(cursor.moveToNext());
        assertEquals("Lagos", cursor.getString(1));
        assertFalse(cursor.moveToNext());
        cursor.close();
    }

    @Test
    public void mapsFieldsToColumnsAndBack() {
        Station station = station(13, "Raypower", 3);
        station.starred = true;
        // Listing name as excluded drops that key, and starred maps to a boolean value.
        ContentValues values = repository.toValues(station, Collections.singletonList("name"), null);
        assertFalse(values.containsKey("name"));
        assertEquals(Boolean.TRUE, values.getAsBoolean("starred"));
        // A third-argument list of just rank yields a single value, so that list keeps only the
        // named fields.
        assertEquals(1, repository.toValues(station, null, Collections.singletonList("rank")).size());

        resolver.insert(ContentRepository.getUri("station"), repository.toValues(station, null, null));
        // getProjection and fromCursor read the row back into a Station whose values must equal
        // the original's.
        Cursor cursor = resolver.query(ContentRepository.getUri("station"), ContentRepository.getProjection(Station.class),
                null, null, null);
        assertTrue(cursor.moveToFirst());
        Station read = ContentRepository.fromCursor(Station.class, cursor);
        assertEquals(repository.toValues(station, null, null), repository.toValues(read, null, null));
        cursor.close();

        Parcel parcel = Parcel.obtain();
        station.writeToParcel(parcel, 0);
        // The read position is rewound after writing so createFromParcel reads from the start; the
        // Parcel round trip must also keep every value.
        parcel.setDataPosition(0);
        assertEquals(repository.toValues(station, null, null),
                repository.toValues(Station.CREATOR.createFromParcel(parcel), null, null));
        // recycle hands the Parcel back to the pool that Parcel.obtain took it from.
        parcel.recycle();
    }
}
