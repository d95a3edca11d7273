/*
 * Reads one flat JSON object into a Bundle, keeping six known keys under their own names with one
 * set type per key. Any other key is logged and its value skipped, so extra fields do not stop the
 * parse.
 */
package com.renvezo.radiobox.parser;

import android.os.Bundle;
import android.util.Log;

import com.renvezo.radiobox.util.JsonReader;
import com.renvezo.radiobox.util.JsonToken;

import java.io.IOException;

public final class SimpleBundleParser extends JsonParser<Bundle> {
    @Override
    public Bundle parse(JsonReader reader) {
        return parseBundle(reader);
    }

    public static Bundle parseBundle(JsonReader reader) {
        try {
            Bundle bundle = new Bundle();
            String tag;

            reader.expect(JsonToken.BEGIN_OBJECT);
            while (reader.hasNext()) {
                tag = reader.nextName();
                // The type per key is set here, so a new key must join one of these groups or it
                // will be skipped.
                switch (tag) {
                    case "timeStamp":
                    case "updated":
                        bundle.putLong(tag, reader.nextLong());
                        break;
                    case "token":
                    case "title":
                        bundle.putString(tag, reader.nextString());
                        break;
                    case "stationId":
                    case "code":
                        bundle.putInt(tag, reader.nextInt());
                        break;
                    default:
                        Log.w("SimpleParser", "Unsupported tag: " + tag);
                        reader.skipValue();
                }
            }
            reader.expect(JsonToken.END_OBJECT);
            return bundle;
        }
        catch (IOException | IllegalStateException e) {
           // A read or structure error drops the partly filled bundle and returns null, so callers
           // must check for null.
           Log.w("SimpleParser", e);
           return null;
        }
    }
}
