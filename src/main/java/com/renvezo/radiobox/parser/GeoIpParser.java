/*
 * Pulls a country code from a flat JSON object that uses either "countryCode" or "country_code".
 * The code is returned lower-cased, or null if no two-character value is found or reading fails.
 */
package com.renvezo.radiobox.parser;

import android.util.Log;

import com.renvezo.radiobox.util.JsonReader;
import com.renvezo.radiobox.util.JsonToken;

import java.io.IOException;

public final class GeoIpParser extends JsonParser<String> {

    @Override
    public String parse(JsonReader reader) {
        return parseCountryCode(reader);
    }


    private static String parseCountryCode(JsonReader reader) {
        String countryCode = null;
        try {
            reader.expect(JsonToken.BEGIN_OBJECT);
            while (reader.hasNext()) {
                String key = reader.nextName();
                switch (key) {
                case "countryCode":
                case "country_code":
                    String value = reader.nextString();
                    // Values that are not exactly two characters are ignored. "US" becomes "us",
                    // while "USA" leaves any earlier value unchanged. If both keys are present,
                    // the last valid one wins.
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
            Log.w("GeoIpParser", e);
            countryCode = null;
        }

        return countryCode;
    }

}
