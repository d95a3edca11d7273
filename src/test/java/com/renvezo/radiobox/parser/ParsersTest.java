/*
 * Feeds hand-written JSON replies through StationsParser, DiscoveryParser, PlaylistParser and
 * SimpleBundleParser. For each it checks both the Bundle that parse returns and the lists the
 * parser keeps in its fields afterwards. Two malformed replies are included, and each must give
 * null instead of a result.
 */
package com.renvezo.radiobox.parser;

import static org.junit.Assert.*;

import android.os.Bundle;

import com.renvezo.radiobox.model.Station;
import com.renvezo.radiobox.util.JsonReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.StringReader;
import java.util.Collections;

/** The parsers on server replies, read as Worker reads them. */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {
    /**
     * Single quotes become double quotes, so the JSON below can be written without escaping;
     * {'a':1} is read as {"a":1}. No value in these tests may therefore contain an apostrophe.
     */
    private static <T> T parse(JsonParser<T> parser, String json) {
        return parser.parse(new JsonReader(new StringReader(json.replace('\'', '"'))));
    }

    @Test
    public void stationsParserReadsStationsRegionsAndCities() {
        // The map sends "ng" to 9, and the asserts below expect countryId 9 on both stations and
        // regions.
        StationsParser parser = new StationsParser(9, Collections.singletonMap("ng", 9));
        // The reply holds one station in the array and a lone 'station' object with parentId 5,
        // which the asserts show is appended as the second list entry. The unknown 'extra' key
        // must be skipped without breaking the parse.
        Bundle bundle = parse(parser, "{'timeStamp':77,'stations':[{'id':5,'title':'Cool FM','alias':'cool',"
                + "'country':'ng','genres':['Pop','Jazz'],'genreIds':[1,23],'catIds':[4],'parentId':0,'st':2,"
                + "'extra':{'a':[1]}}],'station':{'id':6,'parentId':5,'title':'Cool 2'},"
                + "'regions':[{'id':3,'name':'South','alias':'south'}],'cities':[{'id':4,'regionId':3,'name':'Lagos'}]}");
        assertEquals(77, bundle.getLong("timeStamp"));
        Station station = parser.stations.get(0);
        assertEquals(5, station._id);
        // A parentId of 0 in the reply comes out as the station's own id, 5.
        assertEquals(5, station.parentId);
        assertEquals(9, station.countryId);
        assertEquals("Pop,Jazz", station.genres);
        // Id lists are joined with commas and also bracketed by commas at both ends, while genre
        // names are joined without the outer commas.
        assertEquals(",1,23,", station.genreIds);
        assertEquals(",4,", station.catIds);
        assertEquals(2, station.streamType);
        // Search text is lower-cased, so "Cool FM" is found as "cool fm".
        assertTrue(station.searchText.contains("cool fm"));
        assertEquals(5, parser.stations.get(1).parentId);
        // A station with no genreIds gives an empty string, not ",,".
        assertEquals("", parser.stations.get(1).genreIds);
        assertEquals(3, parser.regions.get(0)._id);
        assertEquals(9, parser.regions.get(0).countryId);
        assertEquals(4, parser.cities.get(0)._id);
        assertEquals(3, parser.cities.get(0).regionId);
        // A 'stations' value that is an object rather than an array makes the whole parse return
        // null.
        assertNull(parse(new StationsParser(9, Collections.<String, Integer>emptyMap()), "{'stations':{}}"));
    }

    @Test
    public void discoveryParserReadsDomainsCountriesAndGenres() {
        DiscoveryParser parser = new DiscoveryParser();
        // A null value and keys the parser does not use must be tolerated. The 'renew' boolean and
        // the 'api' string land in the bundle.
        Bundle bundle = parse(parser, "{'timeStamp':1,'renew':true,'api':'127.0.0.1:8443','other':null,"
                + "'countryInfo':{'ng':{'name':'Nigeria','partsOfWorld':[5,1],'status':6}},"
                + "'genres':[{'genres':[{'id':11,'name':'Afrobeat'}],'id':2,'name':'Music','link':'music'}]}");
        assertTrue(bundle.getBoolean("renew"));
        assertEquals("127.0.0.1:8443", bundle.getString("api"));
        assertEquals("ng", parser.countries.get(0).iso2Code);
        // continentId is the first entry of partsOfWorld: 5 out of [5,1].
        assertEquals(5, parser.countries.get(0).continentId);
        assertEquals(6, parser.countries.get(0).status);
        // Each top-level 'genres' entry becomes a category (id 2), and its nested genres get that
        // id as their categoryId.
        assertEquals(2, parser.categories.get(0)._id);
        assertEquals(11, parser.genres.get(0)._id);
        assertEquals(2, parser.genres.get(0).categoryId);
    }

    @Test
    public void playlistAndSimpleParsersReadTheirReplies() {
        PlaylistParser playlist = new PlaylistParser();
        // The string id '42' is parsed to the Long 42, while the non-numeric 'x' leaves trackId
        // null without failing the rest of the playlist.
        Bundle bundle = parse(playlist, "{'playlist':[{'id':'42','name':'Song','created':1000},{'id':'x'}],'currentTrackId':42}");
        assertEquals(42, bundle.getLong("currentTrackId"));
        assertEquals(Long.valueOf(42), playlist.playlists.get(0).trackId);
        assertEquals(1000, playlist.playlists.get(0).created);
        assertNull(playlist.playlists.get(1).trackId);

        // Bundle's getInt and getLong return 0 on a type mismatch, so these asserts fix the type
        // per key: 'code' is stored as an int and 'updated' as a long. The array under 'more' is
        // ignored.
        bundle = parse(new SimpleBundleParser(), "{'token':'abc','code':12,'updated':5,'more':[1]}");
        assertEquals("abc", bundle.getString("token"));
        assertEquals(12, bundle.getInt("code"));
        assertEquals(5, bundle.getLong("updated"));
        // A reply cut off mid-value gives null rather than throwing.
        assertNull(parse(new SimpleBundleParser(), "{'token':"));
    }
}
