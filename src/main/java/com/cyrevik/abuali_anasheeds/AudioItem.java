/*
 * Holds one track's text fields and its Source, and travels between components as a Parcelable.
 * writeToParcel and CREATOR must keep the same field order, and both handle the source by its enum
 * name rather than by its type string. equals compares every field and the source, while hashCode
 * uses only the URI. The two stay consistent because equal items always have equal URIs.
 */
package com.cyrevik.abuali_anasheeds;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its source, read from the track-type strings of the playlist's
 * resource arrays, tells a bundled asset, a remote file and a live stream apart.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, named by its track-type string: "asset" for a file in the app's
     * assets, "file" for a remote file that can be downloaded, "stream" for a live stream.
     */
    public enum Source {
        ASSET("asset"),
        FILE("file"),
        STREAM("stream");

        /**
         * Matched without regard to case after trimming, so it is not the name the parcel carries.
         */
        final String type;

        Source(String type) {
            this.type = type;
        }

        public boolean isLive() {
            return this == STREAM;
        }

        /**
         * An unknown or missing type counts as a remote file.
         */
        static Source fromType(String type) {
            for (Source source : values()) {
                // Example: " Stream " trims to "Stream" and matches STREAM; "video" or null
                // matches nothing and falls through to FILE.
                if (source.type.equalsIgnoreCase(type == null ? "" : type.trim())) {
                    return source;
                }
            }
            return FILE;
        }
    }

    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public String uri = "";
    public String description = "";
    public Source source = Source.FILE;

    /**
     * The fields are public and mutable, so a change made to this shared object shows to every
     * caller of empty().
     */
    private static final AudioItem EMPTY = new AudioItem();

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, String type) {
        // The URI is stored as given; normalizeUri is not applied.
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = Source.fromType(type);
    }

    /**
     * A shared item with every field empty; it is never the same as a playlist's item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Trims the URI and drops a trailing slash, so that "http://host/a/" and "http://host/a" are
     * one track. null gives "".
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String result = uri.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * True when both are null, or when they are equal field by field.
     */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        return EqualsUtil.areEqual(a, b);
    }

    /**
     * A live stream shows its address beside its title, so that listeners can tune in.
     */
    public boolean isDisplayUri() {
        return source.isLive();
    }

    public boolean isPlayable() {
        // Checks for null because a parcel can hand back null strings.
        return uri != null && uri.length() > 0;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return EqualsUtil.areEqual(uri, other.uri)
                && EqualsUtil.areEqual(title, other.title)
                && EqualsUtil.areEqual(artist, other.artist)
                && EqualsUtil.areEqual(album, other.album)
                && EqualsUtil.areEqual(year, other.year)
                && EqualsUtil.areEqual(description, other.description)
                && source == other.source;
    }

    @Override
    public int hashCode() {
        // Items that differ only in title or artist hash alike; equal items always share a URI, so
        // this agrees with equals.
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(uri);
        dest.writeString(description);
        // Written by constant name, so renaming a Source constant makes older parcels fail in
        // valueOf when read.
        dest.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.uri = in.readString();
            item.description = in.readString();
            // valueOf throws IllegalArgumentException for a name the enum does not have.
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
