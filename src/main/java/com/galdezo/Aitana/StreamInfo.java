/*
 * Holds one reading of a stream's status in public final fields that only code in this package can
 * build. empty() always returns the same shared instance, so callers can check for "no
 * information" by comparing references.
 */
package com.galdezo.Aitana;

/**
 * What a live stream's SHOUTcast status page (7.html) tells: whether the stream is up, its
 * listener counts, its bitrate and the song on air (the description).
 */
public class StreamInfo {

    // the one "no stream information" value; the screens compare with it by reference
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    // 1 while the stream is up, 0 while it is down
    public final int status;

    public final int currentListeners;

    public final int uniqueListeners;

    public final int peakListeners;

    public final int maxListeners;

    // in kbit/s
    public final int bitrate;

    private final String description;

    /**
     * Counts and bitrate are stored exactly as given; nothing checks their range.
     */
    StreamInfo(int status, int currentListeners, int uniqueListeners, int peakListeners,
            int maxListeners, int bitrate, String description) {
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        // A null description becomes "", which is what lets getDescription promise a non-null
        // result.
        this.description = description != null ? description : "";
    }

    /**
     * @return the song on air, never null ("" when the page names none)
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return the same instance on every call
     */
    public static StreamInfo empty() {
        return EMPTY;
    }

}
