/*
 * Builds the browse list of starred stations for a media browser client. The background step
 * queries starred stations through the content resolver and turns each into a playable MediaItem
 * with title, description, logo and a shared playlist extra. The main-thread step then hands the
 * list to the callback. The cursor is walked twice, first for ids, then for items.
 */
package com.renvezo.radiobox.player;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.text.TextUtils;

import com.renvezo.radiobox.Application;
import com.renvezo.radiobox.ContentRepository;
import com.renvezo.radiobox.model.Station;
import com.renvezo.radiobox.util.ArrayJoiner;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

final class StarredItemsTask extends AsyncTask<Void, Void, List<MediaBrowserCompat.MediaItem>> {
    /**
     * Held weakly so a pending task does not keep the service alive; a cleared reference ends the
     * task with no result.
     */
    private final WeakReference<PlaybackService> serviceRef;
    private final MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> callback;

    public StarredItemsTask(PlaybackService service,
                            MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> callback)
    {
        this.serviceRef = new WeakReference<>(service);
        this.callback = callback;
    }

    @Override
    protected List<MediaBrowserCompat.MediaItem> doInBackground(Void... voids) {
        PlaybackService service = serviceRef.get();
        // A null result makes onPostExecute skip sendResult, so the callback gets nothing when the
        // service is gone.
        if (service == null) return null;
        List<MediaBrowserCompat.MediaItem> result = new ArrayList<>();
        Application app = (Application) service.getApplication();
        // Most played first, ties ordered by name; this order becomes both the item order and the
        // playlist order.
        Cursor cursor = service.getContentResolver().query(
                ContentRepository.getUri("station"), ContentRepository.getProjection(Station.class),
                "starred = 1", null, "played DESC, name");
        // A null cursor yields an empty list, which is still sent.
        if (cursor == null) return result;
        try {
            List<Integer> stationIds = new ArrayList<>();
            while (cursor.moveToNext()) {
                // Column 0 of the Station projection is read as the station id.
                stationIds.add(cursor.getInt(0));
            }

            // One Bundle is shared by every item and carries all ids joined by commas, e.g. ids 12
            // and 5 give 12,5; with no rows it stays null.
            Bundle extras = null;
            if (!stationIds.isEmpty()) {
                extras = new Bundle(1);
                extras.putString(PlaybackService.KEY_PLAYLIST_STR,
                        TextUtils.join(",", stationIds));
            }
            // Rewinds past the id pass; this is false only when there are no rows.
            if (cursor.moveToFirst()) {
                do {
                    Station station = ContentRepository.fromCursor(Station.class, cursor);
                    String id = String.valueOf(station._id);
                    MediaDescriptionCompat.Builder mediaDescription =
                            new MediaDescriptionCompat.Builder();
                    mediaDescription.setMediaId(id);
                    mediaDescription.setDescription(station.description);
                    mediaDescription.setTitle(station.name);
                    mediaDescription.setExtras(extras);
                    String uri = app.getLogoUrl(station);
                    if (!TextUtils.isEmpty(uri)) {
                        mediaDescription.setIconUri(Uri.parse(uri));
                        // only an already cached logo is used as icon
                        List<Bitmap> bitmaps = com.nostra13.universalimageloader.utils.MemoryCacheUtils.findCachedBitmapsForImageUri(uri, com.nostra13.universalimageloader.core.ImageLoader.getInstance().getMemoryCache());
                        if (!bitmaps.isEmpty()) {
                            Bitmap icon = bitmaps.get(0);
                            // A recycled bitmap is skipped, and the item keeps only its icon URI.
                            if (icon != null && !icon.isRecycled())
                                mediaDescription.setIconBitmap(ArrayJoiner.copyBitmap(icon));
                        }
                    }
                    result.add(new MediaBrowserCompat.MediaItem(mediaDescription.build(),
                            MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
                } while (cursor.moveToNext());
            }
        }
        finally {
            // The cursor is closed even if building an item throws.
            cursor.close();
        }

        return result;
    }

    @Override
    protected void onPostExecute(List<MediaBrowserCompat.MediaItem> mediaItems) {
        super.onPostExecute(mediaItems);
        // Reached with null only when the service reference was cleared.
        if (mediaItems == null) return;
        callback.sendResult(mediaItems);
    }
}
