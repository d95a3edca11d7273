/*
 * Reads a country code nested as {"country":{"code":"xx"}} and returns it lower-cased only when it
 * is exactly two characters, otherwise null. parseCountry walks the top level and hands the
 * "country" object to parseCode. Both methods catch IOException and IllegalStateException
 * themselves, log them and return null.
 */
package com.renvezo.radiobox.parser;

import android.util.Log;

import com.renvezo.radiobox.util.JsonReader;
import com.renvezo.radiobox.util.JsonToken;

import java.io.IOException;

public final class NestedGeoIpParser extends JsonParser<String> {

    @Override
    public String parse(JsonReader reader) {
        return parseCountry(reader);
    }


    private static String parseCountry(JsonReader reader) {
        String countryCode = null;
        try {
            reader.expect(JsonToken.BEGIN_OBJECT);
            while (reader.hasNext()) {
                String key = reader.nextName();
                switch (key) {
                case "country":
                    // A later "country" key overwrites an earlier result, even with null.
                    countryCode = parseCode(reader);
                    break;

                default:
                    reader.skipValue();
                    break;
                }
            }
            reader.expect(JsonToken.END_OBJECT);
        } catch (IOException | IllegalStateException e) {
            Log.w("NestedGeoIpParser", e);
            countryCode = null;
        }

        return countryCode;
    }

    /**
     * Reads only "code" from the nested object and skips other keys. A failure here gives null for
     * this object, and parseCountry goes on reading.
     */
    private static String parseCode(JsonReader reader) {
        String countryCode = null;
        try {
            reader.expect(JsonToken.BEGIN_OBJECT);
            while (reader.hasNext()) {
                String key = reader.nextName();
                switch (key) {
                case "code":
                    String value = reader.nextString();
                    // "DE" becomes "de". Codes of any other length are dropped, leaving earlier
                    // values as they are.
                    if (value.length() == 2)
                        countryCode = value.toLowerCase();
                    break;

                default:
                    reader.skipValue();
                    break;
                }
            }
            reader.expect(JsonToken.END_OBJECT);
        } catch (IOException | IllegalStateException e) {
            Log.w("NestedGeoIpParser", e);
            countryCode = null;
        }

        return countryCode;
    }

}
