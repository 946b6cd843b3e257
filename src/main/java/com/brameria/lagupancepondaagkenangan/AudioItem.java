/*
 * Holds one track's data and carries it between components as a Parcelable. Whether a track is
 * bundled or remote follows from its source alone, and the asset, cache and share checks all come
 * from that one test. Identity for playback is by uri and title, and a shared empty item never
 * matches anything.
 */
package com.brameria.lagupancepondaagkenangan;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. Its fields are only read once it is made.
 */
public class AudioItem implements Parcelable {

    /**
     * The file name in the playlist's asset folder for a bundled track, else the URL.
     */
    public String uri;
    public String title, description, album, artist, year;
    public TrackType source;

    /**
     * Shared by empty(); matches() compares against it by reference, so only this one instance
     * counts as empty.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

    AudioItem(String uri, String title, String description, TrackType source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /**
     * The "no item" stand-in; it matches no item.
     */
    static AudioItem empty() {
        return EMPTY;
    }

    /**
     * True if the track lies on a server, so it can be downloaded into the cache (a live stream
     * is excluded by the callers).
     */
    boolean isCacheable() {
        return !isAsset();
    }

    /**
     * True if the uri is a link worth sharing, i.e. not a bundled file's name.
     */
    boolean hasUri() {
        return !isAsset();
    }

    /**
     * True for a bundled track: its file is folder + "/" + uri in the assets.
     */
    boolean isAsset() {
        return source == TrackType.ASSET;
    }

    /**
     * Same track: same uri and title. False for null and for the empty() item.
     */
    boolean matches(AudioItem other) {
        // e.g. two distinct items with uri "a.mp3" and title "A" match even when their
        // description, album or source differ.
        return other != null && other != EMPTY && this != EMPTY
                && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    /**
     * Like a.matches(b), but two nulls (or one item twice) are the same too.
     */
    static boolean areSame(AudioItem a, AudioItem b) {
        // a == b covers two nulls and one instance passed twice, including EMPTY with itself,
        // which matches() alone would reject.
        return a == b || (a != null && a.matches(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        // The enum is written by name, and the creator reads the fields back in exactly this
        // order, so both must change together.
        out.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // source is passed as null and set below, after the other strings, to keep the order
            // in which they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            // valueOf throws if the name is not one of TrackType's constants.
            item.source = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
