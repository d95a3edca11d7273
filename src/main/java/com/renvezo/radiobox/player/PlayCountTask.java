/*
 * Loads a station by id in the background, raises its play count when it is starred, and gives the
 * station and its city to the PlaybackService. The queue and flags come from the constructor and
 * are used only in onPostExecute. There the service is told the station is loaded and, when
 * updateQueue is set, its queue is updated.
 */
package com.renvezo.radiobox.player;

import android.content.ContentValues;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Pair;

import com.renvezo.radiobox.ContentRepository;
import com.renvezo.radiobox.model.City;
import com.renvezo.radiobox.model.Station;

import java.lang.ref.WeakReference;
import java.util.Collections;

final class PlayCountTask extends AsyncTask<Integer, Void, Pair<Station, City>> {
    private final WeakReference<PlaybackService> service;
    private final boolean updateQueue;
    private final int[] queue;
    private final boolean fromQueue;

    @Override
    protected Pair<Station, City> doInBackground(Integer... id) {
        PlaybackService service = this.service.get();
        if (service == null)
            return null;

        // Only the first id passed to execute is read, so at least one is required.
        Uri contentUri = ContentRepository.getUri("station", id[0]);
        Station station = ContentRepository.getInstance().load(contentUri, Station.class, service);
        if (station == null)
            return null;

        // increment played counter (if station is starred)
        if (station.starred) {
            station.played += 1;
            ContentValues values = ContentRepository.getInstance().toValues(
                    station, null, Collections.singletonList("played"));
            service.getContentResolver().update(contentUri, values, null, null);
        }

        City city = station.cityId > 0 ?
                ContentRepository.getInstance().load(ContentRepository.getUri("city", station.cityId),
                        City.class, service) : null;
        return Pair.create(station, city);
    }

    @Override
    protected void onPostExecute(Pair<Station, City> result) {
        super.onPostExecute(result);
        // A null result, from a cleared service or a missing station, skips both service calls.
        if (result != null) {
            PlaybackService service = this.service.get();
            if (service != null) {
                service.onStationLoadedForPlayback(result.first, result.second);
                if (updateQueue)
                    service.updateQueue(result.first, result.second, queue, fromQueue);
            }
        }
    }

    public PlayCountTask(PlaybackService service, boolean updateQueue, int[] queue, boolean fromQueue) {
        this.service = new WeakReference<>(service);
        this.updateQueue = updateQueue;
        this.queue = queue;
        this.fromQueue = fromQueue;
    }
}
