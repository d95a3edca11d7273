/*
 * Parses a playlist response. Each element of the "playlist" array becomes a TrackHistory appended
 * to the public playlists list, and "currentTrackId" is returned in a Bundle under that key. Both
 * IOException and IllegalStateException lead to a null result, but entries parsed before the error
 * stay in playlists. Because the list is only appended to, reusing an instance accumulates entries
 * from each parse.
 */
package com.renvezo.radiobox.parser;

import android.os.Bundle;
import android.util.Log;

import com.renvezo.radiobox.model.TrackHistory;
import com.renvezo.radiobox.util.JsonReader;
import com.renvezo.radiobox.util.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Json <-> TrackHistory parser */
public final class PlaylistParser extends JsonParser<Bundle> {

    public final List<TrackHistory> playlists;

    public PlaylistParser() {
        playlists = new ArrayList<>();
    }

    @Override
    public Bundle parse(JsonReader reader) {
        return parseBundle(reader);
    }

    private Bundle parseBundle(JsonReader reader) {
        Bundle result;
        try {
            result = new Bundle();
            reader.expect(JsonToken.BEGIN_OBJECT);
            while (reader.hasNext()) {
                String key = reader.nextName();
                switch (key) {
                case "playlist":
                    parsePlaylists(reader);
                    break;

                case "currentTrackId":
                    result.putLong(key, reader.nextLong());
                    break;

                default:
                    Log.w("PlaylistParser", "Unsupported tag: " + key);
                    reader.skipValue();
                    break;
                }
            }
            reader.expect(JsonToken.END_OBJECT);
        } catch (IOException | IllegalStateException e) {
            Log.w("PlaylistParser", e);
            result = null;
        }
        return result;
    }


    /**
     * Each array element becomes one TrackHistory, in the order the elements appear.
     */
    private boolean parsePlaylists(JsonReader reader)
            throws IOException {
        reader.expect(JsonToken.BEGIN_ARRAY);
        while (reader.hasNext()) {
            TrackHistory entry = parseEntry(reader);
            playlists.add(entry);
        }
        reader.expect(JsonToken.END_ARRAY);

        return true;
    }

    /**
     * Builds an entry from the id, name and created fields. Unknown keys are logged and skipped,
     * so extra fields do not stop the parse.
     */
    private static TrackHistory parseEntry(JsonReader reader)
            throws IOException {
        TrackHistory entry = new TrackHistory();
        reader.expect(JsonToken.BEGIN_OBJECT);
        while (reader.hasNext()) {
            String key = reader.nextName();
            switch (key) {
            case "id":
                // The id is read as a string and parsed to a long. Only positive values are
                // stored, so "0", "-3" or "abc" leave trackId at its default. A bad number is
                // logged instead of failing the whole parse.
                String stringValue = reader.nextString();
                try {
                    long id = Long.parseLong(stringValue);
                    if (id > 0)
                        entry.trackId = id;
                } catch (NumberFormatException e) {
                    Log.w("PlaylistParser", e);
                }
                break;

            case "name":
                entry.name = reader.nextString();
                break;

            case "created":
                // Stored as the raw long from the JSON, with no unit conversion.
                entry.created = reader.nextLong();
                break;

            default:
                Log.w("PlaylistParser", "Unsupported playlist tag: " + key);
                reader.skipValue();
                break;
            }
        }
        reader.expect(JsonToken.END_OBJECT);
        return entry;
    }
}
