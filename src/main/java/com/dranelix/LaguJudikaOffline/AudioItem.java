package com.dranelix.LaguJudikaOffline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its source, taken from the track type, says where it is played from:
 * an asset file of the app, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {
    public enum Source {
        ASSET,
        REMOTE_FILE,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * The track types of the track arrays: "asset", "file" or "stream". Anything else counts
         * as a remote file when it names a URL, and as an asset otherwise.
         */
        static Source fromTrackType(String type, String uri) {
            if ("asset".equalsIgnoreCase(type)) {
                return ASSET;
            } else if ("stream".equalsIgnoreCase(type)) {
                return LIVE_STREAM;
            } else if ("file".equalsIgnoreCase(type) || ((uri != null) && uri.contains("://"))) {
                return REMOTE_FILE;
            }
            return ASSET;
        }
    }

    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public String uri;
    public Source source = Source.ASSET;

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    public static AudioItem empty() {
        return new AudioItem();
    }

    /** A remote file or stream can be shared by its URL; an asset of the app can't. */
    public boolean isShareable() {
        return (source != Source.ASSET) && (uri != null) && (uri.length() > 0);
    }

    public boolean isDownloadable() {
        return source == Source.REMOTE_FILE;
    }

    public boolean isLocalAsset() {
        return source == Source.ASSET;
    }

    /** The URI without surrounding blanks or a trailing slash; "" for null. */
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

    /** True when both name the same track: the same source and URI, whatever the other fields. */
    public static boolean isSame(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        if ((a == null) || (b == null) || (a.source != b.source)) {
            return false;
        }
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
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
        return ObjectUtils.equal(title, other.title) && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(album, other.album) && ObjectUtils.equal(year, other.year)
                && ObjectUtils.equal(description, other.description) && ObjectUtils.equal(uri, other.uri)
                && (source == other.source);
    }

    @Override
    public int hashCode() {
        return normalizeUri(uri).toLowerCase().hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            item.uri = in.readString();
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
