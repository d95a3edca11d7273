/*
 * Picks a station to start playback with, off the main thread, and hands it to the
 * PlaybackService. loadStation reads all starred stations, most played first, taking the first as
 * the station and every id as the queue. Only when none is starred does it fall back to the
 * best-ranked station of countryId, with no queue. onPostExecute then passes the station and its
 * city to the service, stores any queue and asks the service to update its queue.
 */
package com.renvezo.radiobox.player;

import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Pair;

import com.renvezo.radiobox.ContentRepository;
import com.renvezo.radiobox.model.City;
import com.renvezo.radiobox.model.Station;
import com.renvezo.radiobox.util.ArrayJoiner;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

final class LoadStationTask extends AsyncTask<Void, Void, Pair<Pair<Station, City>, int[]>> {
    /**
     * Weak reference so a pending task does not keep the service alive; both the background and
     * the result step give up once it is cleared.
     */
    private final WeakReference<PlaybackService> service;
    private final int countryId;

    @Override
    protected Pair<Pair<Station, City>, int[]> doInBackground(Void... params) {
        return loadStation();
    }

    @Override
    protected void onPostExecute(Pair<Pair<Station, City>, int[]> result) {
        super.onPostExecute(result);
        if (result != null) {
            PlaybackService service = this.service.get();
            if (service != null) {
                service.onStationLoadedForPlayback(result.first.first, result.first.second);
                // A null queue from the country fallback leaves the existing stationIds in place,
                // though updateQueue still receives the null.
                if (result.second != null)
                    service.queueState.stationIds = result.second;
                service.updateQueue(result.first.first, result.first.second, result.second, false);
            }
        }
    }

    public LoadStationTask(PlaybackService service, int countryId) {
        this.service = new WeakReference<>(service);
        this.countryId = countryId;
    }

    private Pair<Pair<Station, City>, int[]> loadStation() {
        PlaybackService service = this.service.get();
        if (service == null)
            return null;

        Uri contentUri = ContentRepository.getUri("station");

        // get starred stations
        String where = "starred = 1";
        Cursor cursor = service.getContentResolver().query(contentUri, ContentRepository.getProjection(
                Station.class), where, null, "played DESC, name");
        if (cursor == null)
            return null;
        ArrayList<Integer> ids = new ArrayList<>();
        Station station = null;
        try {
            while (cursor.moveToNext()) {
                // Every starred row adds its column 0 to the id list, but only the first row, the
                // most played, becomes the Station.
                ids.add(cursor.getInt(0));
                if (station == null)
                    station = ContentRepository.fromCursor(Station.class, cursor);
            }
        } finally {
            cursor.close();
        }

        // A queue exists only when the starred query produced a station.
        int[] queue = station != null ? ArrayJoiner.toIntArray(ids) : null;

        if (station == null) {
            // get station from the same country
            contentUri = ContentRepository.getUri("station").buildUpon()
                    .appendQueryParameter("_LIMIT", "1").build();
            where = "countryId = " + countryId;
            cursor = service.getContentResolver().query(contentUri, ContentRepository.getProjection(
                    Station.class), where, null, "listeners * 2 + rank DESC, _id");
            if (cursor == null)
                return null;
            try {
                if (cursor.moveToFirst())
                    station = ContentRepository.fromCursor(Station.class, cursor);
            } finally {
                cursor.close();
            }
        }

        // Neither query gave a row, so onPostExecute will do nothing.
        if (station == null)
            return null;

        City city = station.cityId > 0 ?
                ContentRepository.getInstance().load(ContentRepository.getUri("city", station.cityId),
                        City.class, service) : null;
        return Pair.create(Pair.create(station, city), queue);
    }
}
