/*
 * Holds one station row as public fields, with helpers that read its status bit flags and with
 * lists of column names used when syncing stored rows. normalize prepares derived fields before
 * storing: empty id lists and a lowercase search string. toggleStarred loads the stored row
 * through ContentRepository, writes the flipped flag and notifies observers of the station table.
 * Parcel support writes and reads every field in one fixed order, so writeToParcel and CREATOR
 * must change together.
 */
package com.renvezo.radiobox.model;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.renvezo.db.BaseModel;
import com.renvezo.radiobox.ContentRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Station extends BaseModel implements Parcelable {
    public int _id;
    public String name;
    public String alias;
    public int rank;
    public int listeners;
    /**
     * A bit set of the STATUS_ constants, so several can hold at once; for example, status 0x24
     * means a playlist and regions.
     */
    public int status;
    public String country;
    public int countryId;
    public String genres;
    public String genreIds;
    public String catIds;
    public String description;
    public int parentId;
    public int regionId;
    public int cityId;
    public int streamType;
    public int played;
    public String frequency;
    public int version;
    public int groupId;
    public boolean starred;
    public String searchText;

    /** Status bits. */
    public static final int STATUS_UNSUPPORTED = 0x01, STATUS_FOLDER = 0x02, STATUS_PLAYLIST = 0x04,
            STATUS_CHANNELS = 0x08, STATUS_REGIONS = 0x20, STATUS_HIDDEN = 0x40;

    /** Columns that a rank update sets. */
    public static final List<String> RANK_FIELDS = Arrays.asList("rank", "listeners");
    /** Columns that a list sync updates on a stored station. */
    public static final List<String> LIST_FIELDS = Arrays.asList("name", "alias", "rank", "listeners",
            "status", "country", "countryId", "genres", "genreIds", "catIds", "parentId", "regionId",
            "cityId", "streamType", "frequency", "version", "groupId", "searchText");
    /** Columns that the station info updates on a stored station. */
    public static final List<String> INFO_FIELDS = new ArrayList<>(LIST_FIELDS);
    static {
        // INFO_FIELDS is built as a separate ArrayList so it can grow here, because the lists from
        // Arrays.asList are fixed-size.
        INFO_FIELDS.add("description");
    }
    /** Columns that the favorites reply does not carry. */
    public static final List<String> STARRED_EXCLUDED_FIELDS = Arrays.asList("rank", "listeners", "description");

    /** Fills searchText and gives the id lists their empty form. */
    public void normalize() {
        // Null id lists become empty strings, so later readers get an empty string rather than
        // null.
        if (genreIds == null) genreIds = "";
        if (catIds == null) catIds = "";
        StringBuilder sb = new StringBuilder();
        // For example, name "Radio One", alias null, frequency "101.5" and genres "Pop,Rock" give
        // "radio one 101.5 pop,rock " with a trailing space.
        for (String text : new String[] { name, alias, frequency, genres })
            if (text != null) sb.append(text).append(' ');
        searchText = sb.toString().toLowerCase();
    }

    public boolean isSupported() {
        // Supported means the STATUS_UNSUPPORTED bit is clear.
        return (status & STATUS_UNSUPPORTED) == 0;
    }

    /** A regional variant, listed under its parent only. */
    public boolean isHidden() {
        return (status & STATUS_HIDDEN) != 0;
    }

    public boolean isFolder() {
        return (status & STATUS_FOLDER) != 0;
    }

    public boolean hasPlaylist() {
        return (status & STATUS_PLAYLIST) != 0;
    }

    public boolean hasChannels() {
        return (status & STATUS_CHANNELS) != 0;
    }

    public boolean hasRegions() {
        return (status & STATUS_REGIONS) != 0;
    }

    public String getGenres() {
        // For example, "Pop,Rock" becomes "Pop, Rock", and null gives an empty string.
        return genres == null ? "" : genres.replace(",", ", ");
    }

    /** Flips the stored starred flag; the new flag, or null when there is no such station. */
    public static Boolean toggleStarred(int stationId, Context context) {
        Uri uri = ContentRepository.getUri("station", stationId);
        Station station = ContentRepository.getInstance().load(uri, Station.class, context);
        // When no stored row has this id, nothing is written.
        if (station == null) return null;
        ContentValues values = new ContentValues();
        values.put("starred", !station.starred);
        // The update targets the single-station URI, while the change notice goes to the whole
        // station URI so that observers of station lists are told.
        context.getContentResolver().update(uri, values, null, null);
        context.getContentResolver().notifyChange(ContentRepository.getUri("station"), null);
        // Returns the value just written, derived from the loaded row rather than read back.
        return !station.starred;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match createFromParcel exactly; a new field must be added at
        // the same place in both.
        dest.writeInt(_id);
        dest.writeString(name);
        dest.writeString(alias);
        dest.writeInt(rank);
        dest.writeInt(listeners);
        dest.writeInt(status);
        dest.writeString(country);
        dest.writeInt(countryId);
        dest.writeString(genres);
        dest.writeString(genreIds);
        dest.writeString(catIds);
        dest.writeString(description);
        dest.writeInt(parentId);
        dest.writeInt(regionId);
        dest.writeInt(cityId);
        dest.writeInt(streamType);
        dest.writeInt(played);
        dest.writeString(frequency);
        dest.writeInt(version);
        dest.writeInt(groupId);
        // The boolean is stored as the int 1 or 0 and read back as non-zero.
        dest.writeInt(starred ? 1 : 0);
        dest.writeString(searchText);
    }

    public static final Creator<Station> CREATOR = new Creator<Station>() {
        @Override
        public Station createFromParcel(Parcel in) {
            // Built through the no-argument constructor and filled in the same order the fields
            // were written.
            Station station = new Station();
            station._id = in.readInt();
            station.name = in.readString();
            station.alias = in.readString();
            station.rank = in.readInt();
            station.listeners = in.readInt();
            station.status = in.readInt();
            station.country = in.readString();
            station.countryId = in.readInt();
            station.genres = in.readString();
            station.genreIds = in.readString();
            station.catIds = in.readString();
            station.description = in.readString();
            station.parentId = in.readInt();
            station.regionId = in.readInt();
            station.cityId = in.readInt();
            station.streamType = in.readInt();
            station.played = in.readInt();
            station.frequency = in.readString();
            station.version = in.readInt();
            station.groupId = in.readInt();
            station.starred = in.readInt() != 0;
            station.searchText = in.readString();
            return station;
        }

        @Override
        public Station[] newArray(int size) {
            return new Station[size];
        }
    };
}
