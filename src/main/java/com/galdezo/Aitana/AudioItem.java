/*
 * Tracks are built from the constructor's four fixed fields, with album, artist and year set
 * afterwards and left mutable. writeToParcel and CREATOR must keep the same order of seven
 * strings; the kind is written by its name and read back with valueOf. matches and sameItem
 * compare only address, title and kind, so items that differ in description or in the share
 * details still count as one track.
 */
package com.galdezo.Aitana;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a Playlist: where it is (a file in the playlist's asset folder, a remote file, a
 * live stream or a remote playlist), its title and description, and the details that a share
 * names. Parcelable, so a screen can keep it in its saved state and hand it on in an Intent.
 */
public class AudioItem implements Parcelable {

    /**
     * What kind of track an AudioItem is, from the type words of the track data: "asset", "url",
     * "stream" and "rss".
     */
    public enum StreamType {
        ASSET, URL, STREAM, RSS;

        /**
         * Returns the StreamType that a type word of the track data names, in any case.
         */
        public static StreamType of(final String word) {
            // Trimming and Locale.US upper-casing accept " Url " as URL under any device locale. A
            // word naming no constant throws IllegalArgumentException, and a null word throws
            // NullPointerException.
            return valueOf(word.trim().toUpperCase(Locale.US));
        }

        /**
         * Returns true for a live stream, which has no end and no length.
         */
        public boolean isLive() {
            return this == STREAM;
        }
    }

    public static final Parcelable.Creator<AudioItem> CREATOR =
            new Parcelable.Creator<AudioItem>() {
                @Override
                public AudioItem createFromParcel(final Parcel in) {
                    // Java evaluates arguments left to right, so the first four reads fill uri,
                    // title, description and stream in writeToParcel's order.
                    final AudioItem item = new AudioItem(in.readString(), in.readString(),
                            in.readString(), StreamType.valueOf(in.readString()));
                    item.album = in.readString();
                    item.artist = in.readString();
                    item.year = in.readString();
                    return item;
                }

                @Override
                public AudioItem[] newArray(final int size) {
                    return new AudioItem[size];
                }
            };

    // an asset's file name within the playlist folder, or the address of a remote track
    public final String uri;

    public final String title;

    public final String description;

    public final StreamType stream;

    public String album;

    public String artist;

    public String year;

    public AudioItem(final String uri, final String title, final String description,
            final StreamType stream) {

        this.uri = uri;
        this.title = title;
        this.description = description;
        this.stream = stream;
    }

    /**
     * Returns an item that stands for no track: it matches no track of a playlist.
     */
    public static AudioItem empty() {
        return new AudioItem("", "", "", StreamType.ASSET);
    }

    /**
     * Returns true when both are null, or both are the same track (see {@link #matches}).
     */
    public static boolean sameItem(final AudioItem a, final AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.matches(b);
    }

    /**
     * Returns true when other is the same track: the same address, title and kind.
     */
    public boolean matches(final AudioItem other) {
        // Description, album, artist and year play no part, and a null uri or title matches only
        // another null.
        return other != null && equal(uri, other.uri) && equal(title, other.title)
                && stream == other.stream;
    }

    /**
     * Returns true for a file bundled in the playlist's asset folder.
     */
    public boolean isAsset() {
        return stream == StreamType.ASSET;
    }

    /**
     * Returns true for a track played from a remote address: a remote file or a live stream.
     */
    public boolean isUrl() {
        // STREAM counts here but not in isDownloadable, so a live stream plays from its address
        // while the offline cache refuses it.
        return stream == StreamType.URL || stream == StreamType.STREAM;
    }

    /**
     * Returns true for a remote file, which the offline cache can download.
     */
    public boolean isDownloadable() {
        return stream == StreamType.URL;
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
        // The kind travels as its constant name, which CREATOR reads back with valueOf rather than
        // StreamType.of.
        out.writeString(stream.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    private static boolean equal(final String a, final String b) {
        // Null-tolerant string equality: two nulls are equal, and null never equals a string.
        return a == null ? b == null : a.equals(b);
    }
}
