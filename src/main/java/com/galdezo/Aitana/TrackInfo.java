/*
 * An immutable set of three tag strings, built only inside this package and read through public
 * fields.
 */
package com.galdezo.Aitana;

/**
 * The tags of an audio file that the track info dialog shows. A tag the file lacks is null.
 */
public class TrackInfo {

    public final String artist;

    public final String album;

    public final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

}
