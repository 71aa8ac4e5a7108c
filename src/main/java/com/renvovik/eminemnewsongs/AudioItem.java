package com.renvovik.eminemnewsongs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from; the names match the track type strings of the resource arrays.
     */
    public enum Source {
        /**
         * Names are matched to type strings ignoring case and parcelled by name, so renaming a
         * constant breaks both.
         */
        ASSET, FILE, LIVE, PODCAST;

        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * Maps a track type string ("asset", "file", "live", "podcast"); anything else is a remote file.
         */
        public static Source fromType(String type) {
            // A null or unknown type, e.g. "stream", falls back to FILE, which is cacheable.
            if (type != null) {
                for (Source source : values()) {
                    // Trimmed and case-blind: " Live " matches LIVE.
                    if (source.name().equalsIgnoreCase(type.trim()))
                        return source;
                }
            }
            return FILE;
        }
    }

    public String title;
    public String description;
    public String url;
    public String artist;
    public String album;
    public String year;
    public Source source;

    public AudioItem(String url, String title, String description, Source source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    public static AudioItem empty() {
        // A null url, so isSameItem never matches an empty item.
        return new AudioItem(null, "", "", Source.ASSET);
    }

    /**
     * Trims the url and drops a trailing '/', so that two spellings of one address compare equal.
     */
    public static String normalize(String url) {
        // Needs a non-null url; isSameItem checks that before calling.
        String result = url.trim();
        while (result.endsWith("/"))
            result = result.substring(0, result.length() - 1);
        return result;
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        return a != null && b != null && a.url != null && b.url != null
                && normalize(a.url).equalsIgnoreCase(normalize(b.url));
    }

    /**
     * Only remote files can be downloaded to the cache.
     */
    public boolean isCacheable() {
        return source == Source.FILE;
    }

    public boolean isLocalAsset() {
        return source == Source.ASSET;
    }

    /**
     * An asset's url is a path inside the app, so it is not worth showing or sharing.
     */
    public boolean isShowingUrl() {
        return !isLocalAsset();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof AudioItem))
            return false;
        AudioItem other = (AudioItem) o;
        // url, title, description and source count; artist, album and year do not, and hashCode
        // uses the same four.
        return ObjectUtils.equal(url, other.url) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && source == other.source;
    }

    @Override
    public int hashCode() {
        int result = url != null ? url.hashCode() : 0;
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        return 31 * result + (source != null ? source.hashCode() : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order must match createFromParcel.
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        // A null source is written as null and read back as null.
        dest.writeString(source != null ? source.name() : null);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String url = in.readString();
            String title = in.readString();
            String description = in.readString();
            String source = in.readString();
            AudioItem item = new AudioItem(url, title, description, source != null ? Source.valueOf(source) : null);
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
