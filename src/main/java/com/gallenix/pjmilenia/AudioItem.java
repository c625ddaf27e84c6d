package com.gallenix.pjmilenia;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. It is Parcelable, so it can go into saved state and intents.
 */
public class AudioItem implements Parcelable {

    /**
     * How a track is read: an asset through a file descriptor, a file by its URI, or a live
     * stream. The names are the track types of the resource arrays, upper-cased.
     */
    public enum StreamType {
        ASSET,
        URL,
        STREAM;

        public boolean isLive() {
            return this == STREAM;
        }

        /**
         * A type name that is not known is read as URL.
         */
        static StreamType fromName(String name) {
            for (StreamType type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            // A null name also lands here, since equalsIgnoreCase(null) is false.
            return URL;
        }
    }

    public String title;
    public String description;
    public String uri;
    public String album;
    public String artist;
    public String year;
    public StreamType streamType;

    public AudioItem(String title, String description, String uri, StreamType streamType) {
        // Null text becomes "", so title and uri can be compared and measured without null checks.
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.uri = uri != null ? uri : "";
        this.album = "";
        this.artist = "";
        this.year = "";
        this.streamType = streamType;
    }

    public boolean isAsset() {
        return streamType == StreamType.ASSET;
    }

    /**
     * Files by URI and live streams have an address that means something to others; an asset
     * name does not.
     */
    public boolean isShareable() {
        return streamType != StreamType.ASSET && uri.length() > 0;
    }

    /**
     * Only a file on an http or https server can be downloaded to the cache. A live stream never
     * is.
     */
    public boolean isDownloadable() {
        if (streamType != StreamType.URL) {
            return false;
        }
        String lower = uri.toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * The same track: the same type, URI and title.
     */
    public boolean isSameAs(AudioItem other) {
        // Description, album, artist and year play no part, so a track whose metadata changed is
        // still the same track.
        return other != null && streamType == other.streamType && uri.equals(other.uri)
                && title.equals(other.title);
    }

    /**
     * Either item may be null; a null item is never the same track as anything.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    /**
     * An item with no title and no URI, which is the same track as no real item.
     */
    public static AudioItem emptyItem() {
        return new AudioItem("", "", "", StreamType.URL);
    }

    /**
     * Fields are read in the order writeToParcel writes them, and the two must stay in step. The
     * type is read with valueOf, so a name outside the enum throws here, unlike fromName.
     */
    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        uri = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        streamType = StreamType.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(streamType.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
