package com.welbenex.lagudolananjawaterlengkapterbaruterbaik;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/** One track of a playlist: a packaged file in the playlist's asset folder, a remote file or a live stream. */
public class AudioItem implements Parcelable {

    /** The kind of source, from the track type of the resource arrays. */
    public enum Source {
        ASSET, URL, LIVE;

        /** A live stream: it cannot be cached or set as a sound. */
        public boolean isLive() {
            return this == LIVE;
        }

        /** "live" and "url" name remote sources; anything else is a packaged file. */
        static Source fromType(String type) {
            if ("live".equals(type)) {
                return LIVE;
            }
            return "url".equals(type) ? URL : ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, Source.ASSET);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    /** The file name inside the asset folder for a packaged track, else the remote URL; also the cache key. */
    public String uri;
    public Source source;

    AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** Only remote files are downloaded to the cache. */
    public boolean isCacheable() {
        return source == Source.URL;
    }

    /** Whether share text carries the uri: a remote one is worth sharing, a packaged file name is not. */
    public boolean hasUrl() {
        return source != Source.ASSET && uri != null;
    }

    /** The same track: same uri, source and title. empty() matches no real track. */
    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri) && source == other.source
                && TextUtils.equals(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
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
        out.writeString(source.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Source.valueOf(in.readString()));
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
