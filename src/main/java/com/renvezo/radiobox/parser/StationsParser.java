/*
 * Parses a station listing response. The root object's two timestamps go into the returned Bundle,
 * while stations, regions and cities are appended to public lists on the parser. Every region and
 * city gets the country id passed to the constructor, whereas each station's country id is looked
 * up from its country string in the supplied map. Callers read the lists after parse returns. The
 * lists are never cleared, so parsing twice with one instance accumulates both results, and a
 * failed parse keeps whatever was added before the error.
 */
package com.renvezo.radiobox.parser;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.renvezo.radiobox.model.City;
import com.renvezo.radiobox.model.Region;
import com.renvezo.radiobox.model.Station;
import com.renvezo.radiobox.util.ArrayJoiner;
import com.renvezo.radiobox.util.JsonReader;
import com.renvezo.radiobox.util.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class StationsParser extends JsonParser<Bundle> {
    /**
     * Filled in document order; a single station key and a stations array both append here, so
     * both may appear in one response.
     */
    public final List<Station> stations = new ArrayList<>();
    public final List<Region> regions = new ArrayList<>();
    public final List<City> cities = new ArrayList<>();

    private final int countryId;
    /**
     * Maps a station's country string to a numeric id; strings not in the map leave the station's
     * countryId as Station sets it.
     */
    private final Map<String, Integer> countryIds;

    @Override
    public Bundle parse(JsonReader reader) {
        return parseRoot(reader);
    }

    public StationsParser(int countryId, Map<String, Integer> countryIds) {
        this.countryId = countryId;
        this.countryIds = countryIds;
    }

    /**
     * The returned Bundle holds only updated and timeStamp as longs; the list sections return
     * nothing useful and report their data through the fields.
     */
    private Bundle parseRoot(JsonReader reader) {
        try {
            Bundle bundle = new Bundle();
            Station station;
            String tag;

            reader.expect(JsonToken.BEGIN_OBJECT);
            while (reader.hasNext()) {
                tag = reader.nextName();
                switch (tag) {
                    case "updated":
                    case "timeStamp":
                        bundle.putLong(tag, reader.nextLong());
                        break;
                    case "stations":
                        parseStationList(reader);
                        break;
                    case "station":
                        station = parseStation(reader);
                        stations.add(station);
                        break;
                    case "regions":
                        parseRegions(reader);
                        break;
                    case "cities":
                        parseCities(reader);
                        break;
                    default:
                        Log.w("StationsParser", "Unsupported tag: " + tag);
                        reader.skipValue();
                }
            }
            reader.expect(JsonToken.END_OBJECT);
            return bundle;
        }
        catch (IOException | IllegalStateException e) {
            Log.w("StationsParser", e);
            return null;
        }
    }

    /**
     * Reads an array of city objects; like the other list readers it returns true or throws, and
     * parseRoot ignores the result.
     */
    private boolean parseCities(JsonReader reader) throws IOException {
        reader.expect(JsonToken.BEGIN_ARRAY);
        while (reader.hasNext()) {
            City city = new City();
            String tag;

            // No country key is read for cities, so the constructor's id is set before the fields
            // are parsed.
            city.countryId = countryId;

            reader.expect(JsonToken.BEGIN_OBJECT);
            while (reader.hasNext()) {
                tag = reader.nextName();
                switch (tag) {
                    case "id":
                        city._id = reader.nextInt();
                        break;
                    case "regionId":
                        city.regionId = reader.nextInt();
                        break;
                    case "name":
                        city.name = reader.nextString();
                        break;
                    case "alias":
                        city.alias = reader.nextString();
                        break;
                    default:
                        Log.w("StationsParser", "Unsupported city tag: " + tag);
                        reader.skipValue();
                }
            }
            reader.expect(JsonToken.END_OBJECT);
            cities.add(city);
        }
        reader.expect(JsonToken.END_ARRAY);
        return true;
    }

    private boolean parseRegions(JsonReader reader) throws IOException {
        reader.expect(JsonToken.BEGIN_ARRAY);
        while (reader.hasNext()) {
            Region region = new Region();
            String tag;

            region.countryId = countryId;

            reader.expect(JsonToken.BEGIN_OBJECT);
            while (reader.hasNext()) {
                tag = reader.nextName();
                switch (tag) {
                    case "id":
                        region._id = reader.nextInt();
                        break;
                    case "name":
                        region.name = reader.nextString();
                        break;
                    case "alias":
                        region.alias = reader.nextString();
                        break;
                    default:
                        Log.w("StationsParser", "Unsupported region tag: " + tag);
                        reader.skipValue();
                }
            }
            reader.expect(JsonToken.END_OBJECT);
            regions.add(region);
        }
        reader.expect(JsonToken.END_ARRAY);
        return true;
    }

    /**
     * Each element is parsed by parseStation and appended in array order.
     */
    private boolean parseStationList(JsonReader reader) throws IOException {
        Station station;
        reader.expect(JsonToken.BEGIN_ARRAY);
        while (reader.hasNext()) {
            station = parseStation(reader);
            stations.add(station);
        }
        reader.expect(JsonToken.END_ARRAY);
        return true;
    }

    /**
     * Reads one station object, mapping JSON keys onto Station fields (title to name, st to
     * streamType), then calls normalize before returning it. Keys may come in any order; only
     * parentId depends on order, which the two cases below handle.
     */
    private Station parseStation(JsonReader reader) throws IOException {
        Station station = new Station();
        String tag;
        String[] strings;
        int id;

        reader.expect(JsonToken.BEGIN_OBJECT);
        while (reader.hasNext()) {
            tag = reader.nextName();
            switch (tag) {
                case "id":
                    station._id = reader.nextInt();

                    // Defaults parentId to the station's own id when no positive parentId was read
                    // earlier. Together with the parentId case, this gives the same result in
                    // either key order. For example, with _id not yet positive, parentId 0 then id
                    // 5, or id 5 then parentId 0, both end with parentId 5.
                    if (station.parentId <= 0)
                        station.parentId = station._id;

                    break;
                case "title":
                    station.name = reader.nextString();
                    break;
                case "alias":
                    station.alias = reader.nextString();
                    break;
                case "rank":
                    station.rank = reader.nextInt();
                    break;
                case "listeners":
                    station.listeners = reader.nextInt();
                    break;
                case "status":
                    station.status = reader.nextInt();
                    break;
                case "country":
                    station.country = reader.nextString();
                    // A country string missing from the map leaves countryId untouched; the raw
                    // string is kept in country either way.
                    if (this.countryIds.containsKey(station.country))
                        station.countryId = this.countryIds.get(station.country);
                    break;
                case "genres":
                    strings = readStringArray(reader);
                    // An empty genres array leaves station.genres as it was rather than storing an
                    // empty string.
                    if (strings.length > 0) station.genres = TextUtils.join(",", strings);
                    break;
                case "genreIds":
                    // ids is declared in this case and reused by catIds through the shared switch
                    // scope. The joined ids get a leading and a trailing comma, so each id, the
                    // first and last included, is enclosed by commas.
                    int[] ids = readIntArray(reader);
                    if (ids.length > 0) station.genreIds = "," + ArrayJoiner.join(",", ids) + ",";
                    break;
                case "catIds":
                    ids = readIntArray(reader);
                    if (ids.length > 0) station.catIds = "," + ArrayJoiner.join(",", ids) + ",";
                    break;
                case "description":
                    station.description = reader.nextString();
                    break;
                case "parentId":
                    id = reader.nextInt();
                    // A non-positive parentId makes the station its own parent; if id has not been
                    // read yet, the later id case replaces a non-positive result.
                    if (id <= 0) id = station._id;
                    station.parentId = id;
                    break;
                case "regionId":
                    station.regionId = reader.nextInt();
                    break;
                case "cityId":
                    station.cityId = reader.nextInt();
                    break;
                case "st":
                    station.streamType = reader.nextInt();
                    break;
                case "played":
                    station.played = reader.nextInt();
                    break;
                case "frequency":
                    station.frequency = reader.nextString();
                    break;
                case "version":
                    station.version = reader.nextInt();
                    break;
                case "groupId":
                    station.groupId = reader.nextInt();
                    break;
                default:
                    Log.w("StationsParser", "Unsupported station tag: " + tag);
                    reader.skipValue();
            }
        }
        reader.expect(JsonToken.END_OBJECT);

        station.normalize();
        return station;
    }
}
