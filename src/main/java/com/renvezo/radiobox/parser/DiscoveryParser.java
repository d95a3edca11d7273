/*
 * Reads a discovery JSON object and returns its scalar settings in a Bundle. As a side effect, it
 * appends to the public countries, categories and genres lists. Top-level "countryInfo" goes to
 * parseCountries, and "genres" goes to parseCategories, which uses parseGenre for each nested
 * genre and stamps it with the id of its category. The lists are only appended to, so parsing
 * twice with one instance accumulates entries. An IOException makes parse return null, but items
 * added before the failure remain in the lists. Unknown keys are logged and skipped at every
 * level.
 */
package com.renvezo.radiobox.parser;

import android.os.Bundle;
import android.util.Log;

import com.renvezo.radiobox.model.Country;
import com.renvezo.radiobox.model.Genre;
import com.renvezo.radiobox.model.NamedItem;
import com.renvezo.radiobox.util.JsonReader;
import com.renvezo.radiobox.util.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Json <-> Discovery parser */
public final class DiscoveryParser extends JsonParser<Bundle> {

    public final List<Country> countries;
    public final List<NamedItem> categories;
    public final List<Genre> genres;

    public DiscoveryParser() {
        countries = new ArrayList<Country>();
        categories = new ArrayList<NamedItem>();
        genres = new ArrayList<Genre>();
    }

    @Override
    public Bundle parse(JsonReader reader) {
        return parseBundle(reader);
    }

    /**
     * Stores each known scalar under its JSON key: "timeStamp" as a long, "renew" as a boolean,
     * and the four URL or token keys as strings.
     */
    private Bundle parseBundle(JsonReader reader) {
        Bundle result;
        try {
            result = new Bundle();
            reader.expect(JsonToken.BEGIN_OBJECT);
            while (reader.hasNext()) {
                String key = reader.nextName();
                switch (key) {
                case "timeStamp":
                    result.putLong(key, reader.nextLong());
                    break;

                case "renew":
                    result.putBoolean(key, reader.nextBoolean());
                    break;

                case "cdn":
                case "api":
                case "trackServer":
                case "pairToken":
                    result.putString(key, reader.nextString());
                    break;

                case "countryInfo":
                    parseCountries(reader);
                    break;

                case "genres":
                    parseCategories(reader);
                    break;

                default:
                    Log.w("DiscoveryParser", "Unsupported tag: " + key);
                    reader.skipValue();
                    break;
                }
            }
            reader.expect(JsonToken.END_OBJECT);
        } catch (IOException e) {
            Log.w("DiscoveryParser", e);
            result = null;
        }
        return result;
    }


    /**
     * Expects an array of category objects, each with id, name, link and an optional nested
     * "genres" array. Every category is added, even one with no genres.
     */
    private void parseCategories(JsonReader reader)
            throws IOException {
        reader.expect(JsonToken.BEGIN_ARRAY);
        while (reader.hasNext()) {
            NamedItem category = new NamedItem();
            // Stays null unless the category has a "genres" key, so a category without one
            // contributes no genres.
            List<Genre> genres = null;
            reader.expect(JsonToken.BEGIN_OBJECT);
            while (reader.hasNext()) {
                String key = reader.nextName();
                switch (key) {
                case "id":
                    category._id = reader.nextInt();
                    break;

                case "name":
                    category.name = reader.nextString();
                    break;

                case "link":
                    category.link = reader.nextString();
                    break;

                case "genres":
                    genres = new ArrayList<Genre>();
                    reader.expect(JsonToken.BEGIN_ARRAY);
                    while (reader.hasNext()) {
                        genres.add(parseGenre(reader));
                    }
                    reader.expect(JsonToken.END_ARRAY);
                    break;

                default:
                    Log.w("DiscoveryParser", "Unsupported category tag: " + key);
                    reader.skipValue();
                    break;
                }
            }
            reader.expect(JsonToken.END_OBJECT);
            
            // Genres are stamped only after the category object closes, because "id" may come
            // after "genres". For example, {"genres":[...],"id":7} still gives each genre
            // categoryId 7.
            if (genres != null) {
                for (Genre genre : genres) {
                    genre.categoryId = category._id;
                    this.genres.add(genre);
                }
            }

            categories.add(category);
        }
        reader.expect(JsonToken.END_ARRAY);
    }

    /**
     * Reads one genre object's id, name and link. categoryId is left for the caller to set.
     */
    private static Genre parseGenre(JsonReader reader)
            throws IOException {
        Genre genre = new Genre();
        reader.expect(JsonToken.BEGIN_OBJECT);
        while (reader.hasNext()) {
            String key = reader.nextName();
            switch (key) {
            case "id":
                genre._id = reader.nextInt();
                break;

            case "name":
                genre.name = reader.nextString();
                break;

            case "link":
                genre.link = reader.nextString();
                break;

            default:
                Log.w("DiscoveryParser", "Unsupported genre tag: " + key);
                reader.skipValue();
                break;
            }
        }
        reader.expect(JsonToken.END_OBJECT);
        return genre;
    }


    /**
     * Expects an object keyed by two-letter code. For example,
     * {"xx":{"name":"...","partsOfWorld":[3,5],"status":1}} yields a Country with iso2Code "xx"
     * and continentId 3.
     */
    private void parseCountries(JsonReader reader)
            throws IOException {
        reader.expect(JsonToken.BEGIN_OBJECT);
        while (reader.hasNext()) {
            String iso2Code = reader.nextName();
            Country country = new Country();
            country.iso2Code = iso2Code;

            reader.expect(JsonToken.BEGIN_OBJECT);
            while (reader.hasNext()) {
                String key = reader.nextName();
                switch (key) {
                case "name":
                    country.nameLocalized = reader.nextString();
                    break;

                case "partsOfWorld":
                    // Only the first continent id is kept. An empty array leaves continentId at
                    // its default.
                    int[] continentIds = readIntArray(reader);
                    if (continentIds.length > 0)
                        country.continentId = continentIds[0];
                    break;

                case "status":
                    country.status = reader.nextInt();
                    break;

                default:
                    Log.w("DiscoveryParser", "Unsupported country tag: " + key);
                    reader.skipValue();
                    break;
                }
            }
            reader.expect(JsonToken.END_OBJECT);
            countries.add(country);
        }

        reader.expect(JsonToken.END_OBJECT);
    }
}
