package com.elravia.super_music_abdelhadi_blkhiyate;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/** One track of a playlist. Parcelable, since the screens keep it in Bundles and Intent extras. */
public class AudioItem implements Parcelable {

    /**
     * The kind of a playlist entry, as named in the screens' *_track_types arrays (the constant
     * name in lower case, e.g. "remote_file").
     */
    public enum TrackType {
        /** A file under the playlist's assets folder. */
        ASSET_FILE,
        /** An audio file on a web server. */
        REMOTE_FILE,
        /** A live stream on a web server. */
        LIVE_STREAM,
        /** An M3U file on a web server; building the playlist replaces it by the entries it lists. */
        REMOTE_PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        static TrackType parse(String text) {
            // Trimmed and upper-cased in Locale.ROOT, so " Remote_File " gives REMOTE_FILE on any
            // device locale. Unknown names throw IllegalArgumentException.
            return valueOf(text.trim().toUpperCase(Locale.ROOT));
        }
    }

    public String title;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public String description;
    public TrackType type;

    public AudioItem(TrackType type, String uri, String title, String description) {
        this.type = type;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    /** An item that stands for "no track": it is the same track as no real entry. */
    public static AudioItem empty() {
        return new AudioItem(TrackType.ASSET_FILE, "", "", "");
    }

    public boolean isAsset() {
        return type == TrackType.ASSET_FILE;
    }

    /** True when the track is fetched from a web server, so its uri can be shared. */
    public boolean isRemote() {
        // Every kind but ASSET_FILE counts, live streams and remote playlists included.
        return type != TrackType.ASSET_FILE;
    }

    /** True when the track is a whole file that the cache can download. */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE_FILE;
    }

    /** The same playlist entry: same kind, uri and title. */
    public boolean isSameTrack(AudioItem other) {
        // Artist, album, year and description do not count. TextUtils.equals treats two null
        // strings as equal.
        return other != null && type == other.type
                && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    /** Null-safe {@link #isSameTrack}: two nulls are the same. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameTrack(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Must stay in the order createFromParcel reads. The type is written by name, so it must
        // not be null.
        out.writeString(type.name());
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so uri, title and description are read in
            // the order written.
            AudioItem item = new AudioItem(TrackType.valueOf(in.readString()), in.readString(),
                    in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
