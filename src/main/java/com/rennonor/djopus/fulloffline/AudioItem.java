package com.rennonor.djopus.fulloffline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a packaged asset (uri relative to the playlist folder), a remote file
 * or a live stream.
 */
public class AudioItem implements Parcelable {
    public enum TrackType {
        ASSET, REMOTE, LIVE_STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Maps a value of the *_track_types arrays: "asset", "remote", "live" or "playlist".
         */
        static TrackType fromString(final String type) {
            if ("remote".equals(type)) return REMOTE;
            if ("live".equals(type)) return LIVE_STREAM;
            if ("playlist".equals(type)) return PLAYLIST;
            return ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String genre;
    public String year;
    public TrackType trackType;

    public AudioItem(final String uri, final String title, final String description, final TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public final boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /**
     * A remote file that can be downloaded to the cache; live streams are not.
     */
    public final boolean isRemote() {
        return trackType == TrackType.REMOTE;
    }

    /**
     * Remote files and streams have a web address worth sharing; an asset's file name is not.
     */
    public final boolean showsUri() {
        return trackType == TrackType.REMOTE || trackType == TrackType.LIVE_STREAM;
    }

    public final boolean isSame(final AudioItem other) {
        return other != null && trackType == other.trackType && uri != null && uri.equals(other.uri);
    }

    public static boolean areSame(final AudioItem a, final AudioItem b) {
        return a == b || (a != null && a.isSame(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(genre);
        out.writeString(year);
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.ASSET);
            item.artist = in.readString();
            item.album = in.readString();
            item.genre = in.readString();
            item.year = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
