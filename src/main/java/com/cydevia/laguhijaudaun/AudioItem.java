package com.cydevia.laguhijaudaun;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset path relative to the playlist's folder, a file
 * path, or a URL; it is also the key of the track's download cache record.
 */
public class AudioItem implements Parcelable {

    /** The names are those of the Audio496485_track_types array. */
    enum TrackType {
        ASSET, FILE, URL, LIVE_STREAM;

        boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    static class Builder {
        String uri;
        String title;
        String description;
        TrackType type;

        AudioItem build() {
            return new AudioItem(uri, title, description, type);
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, "", "", TrackType.FILE);

    final String uri;
    final String title;
    final String description;
    String artist = "";
    String album = "";
    String year = "";
    final TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A file on a web server, which the cache can keep. */
    boolean isDownloadable() {
        return type == TrackType.URL;
    }

    /** A web address is worth sharing; an asset or a local path is not. */
    boolean isShareableUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    static String normalizeUri(String uri) {
        String normalized = uri.trim();
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    static boolean sameItem(AudioItem a, AudioItem b) {
        return a != null && a.equals(b);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtil.equal(uri, other.uri) && ObjectUtil.equal(title, other.title)
                && ObjectUtil.equal(description, other.description) && type == other.type
                && ObjectUtil.equal(artist, other.artist) && ObjectUtil.equal(album, other.album)
                && ObjectUtil.equal(year, other.year);
    }

    @Override
    public int hashCode() {
        return uri == null ? 0 : uri.hashCode();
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
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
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
