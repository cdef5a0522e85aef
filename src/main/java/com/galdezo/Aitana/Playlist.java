/*
 * Keeps the tracks in a list that no method here changes, and tracks the current track by its list
 * index in currentIndex. playOrder computes the play order on demand, either as 0..n-1 or as a
 * cached shuffleOrder. playNext, previous, shuffle and setCurrentIndex change this state under one
 * static LOCK shared by all playlists, and sync() enters that lock to wait for them. Builder and
 * PlaylistBuilder both end in the package constructor with no current track (-1). PlaylistLoader
 * writes every field except playerState and shuffleOrder to JSON and rebuilds the playlist through
 * the same constructor.
 */
package com.galdezo.Aitana;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks, with its current track, its play order (in list order, or a random
 * order while shuffled) and its repeat mode. Playlist.Builder makes one from a screen's track
 * arrays, PlaylistBuilder makes one by expanding the remote playlists among the tracks, and
 * PlaylistLoader saves one to the app's private storage and loads it back.
 */
public class Playlist {

    /**
     * What happens at the end of the play order, and at the end of a track.
     */
    public enum RepeatMode {
        /**
         * ONE_TRACK holds the track only on COMPLETED; a MANUAL playNext and previous move on just
         * as with OFF.
         */
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * The play order: the list order, or the random order that shuffle() made.
     */
    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    /**
     * How a playlist came to be.
     */
    public enum PlaylistType {
        AUTOMATIC
    }

    /**
     * Why playNext is called: a user's request, or the end of the current track.
     */
    public enum AdvanceReason {
        MANUAL, COMPLETED
    }

    // held by every change of a playlist's current track or play order; see sync()
    private static final Object LOCK = new Object();

    /**
     * Used only inside LOCK, through shuffle() and through playOrder from playNext and previous.
     */
    private static final Random RANDOM = new Random();

    // Builder.fileName, e.g. "Audio459888/playlist_887324_739462_459888"
    public final String id;

    // the class name of the screen that owns this playlist
    public final String playlistId;

    // the directory part of id, the asset folder of the bundled tracks
    public final String folder;

    public final PlaylistType type;

    public RepeatMode repeatMode;

    public ShuffleMode shuffleMode;

    /**
     * Not set here and not saved by PlaylistLoader, so every new or loaded playlist starts
     * Stopped.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items;

    // the random play order from shuffle(): indexes of items; null until shuffled
    private int[] shuffleOrder;

    /**
     * setCurrentIndex stores any value. An out-of-range value reads as no current track, because
     * getItem then returns null and positionOf finds nothing.
     */
    private int currentIndex;

    Playlist(final String id, final String playlistId, final PlaylistType type,
            final ShuffleMode shuffleMode, final RepeatMode repeatMode,
            final List<AudioItem> items, final int currentIndex) {

        this.id = id;
        this.playlistId = playlistId;
        // Everything before the last '/': "Audio459888/playlist_887324_739462_459888" gives
        // "Audio459888", and an id without '/' gives "". The id must not be null.
        this.folder = id.lastIndexOf('/') < 0 ? "" : id.substring(0, id.lastIndexOf('/'));
        this.type = type;
        this.shuffleMode = shuffleMode;
        this.repeatMode = repeatMode;
        // The list is kept as given; Builder.build passes a fresh copy so that later addTracks
        // calls don't reach a built playlist.
        this.items = items;
        this.currentIndex = currentIndex;
    }

    /**
     * Returns true when one of the tracks that the arrays typesId and filesId describe is a remote
     * playlist ("rss"), which PlaylistBuilder expands.
     */
    public static boolean isExpandable(final Context context, final int typesId,
            final int filesId) {

        // Scans the type words alone and stops at the first one that StreamType.of maps to RSS.
        for (final String type : context.getResources().getStringArray(typesId)) {
            if (AudioItem.StreamType.of(type) == AudioItem.StreamType.RSS) {
                return true;
            }
        }
        return false;
    }

    /**
     * Waits until no playlist is changing its current track or play order on another thread, and
     * makes every such change made so far visible to the calling thread. Changes nothing.
     */
    public static void sync() {
        synchronized (LOCK) {
            // entering and leaving the lock is the whole job
        }
    }

    public int size() {
        return items.size();
    }

    /**
     * Returns the track at index in list order, or null when index is out of range.
     */
    public AudioItem getItem(final int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Returns the list index of the current track, or -1 when there is none.
     */
    public int getCurrentIndex() {
        // Read without LOCK; a reader on another thread can call sync() first to see the latest
        // value.
        return currentIndex;
    }

    /**
     * Makes the track at index (in list order) the current one; -1 for none.
     */
    public void setCurrentIndex(final int index) {
        synchronized (LOCK) {
            // Taking LOCK here puts this write in line with playNext and previous, so sync() sees
            // it.
            currentIndex = index;
        }
    }

    /**
     * Returns the current track, or null when there is none.
     */
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentTrack(final int index) {
        // Always false when there is no current track (-1), so no row is marked current then.
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * Returns the uri of the track at index, or null when index is out of range.
     */
    public String getUri(final int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Returns the list index of the first track that matches item, or -1.
     */
    public int indexOf(final AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Uses AudioItem's matches, and the first match wins when tracks repeat.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the list index of the first track with this uri, or -1.
     */
    public int indexOf(final String uri) {
        for (int i = 0; i < items.size(); i++) {
            // equals(null) is false, so a null uri gives -1.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves the current track to the next one in play order. With COMPLETED and ONE_TRACK the
     * current track stays. After the last track of the play order it goes back to the first with
     * ALL_TRACKS; otherwise nothing changes and this returns false. With no current track it goes
     * to the first of the play order.
     *
     * @return true when there is a current track to play now, false at the end or when empty
     */
    public boolean playNext(final AdvanceReason reason) {
        synchronized (LOCK) {
            if (items.isEmpty()) {
                return false;
            }
            // The currentIndex check keeps ONE_TRACK from holding on to no track: with -1 it falls
            // through and starts the play order.
            if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK &&
                    isValidIndex(currentIndex)) {
                return true;
            }
            final int[] order = playOrder();
            // positionOf gives -1 when there is no current track, so position + 1 is 0 and the
            // first track of the play order is chosen. With order {2,0,1} and current 0, the
            // position is 1 and the current track moves to 1.
            final int position = positionOf(order, currentIndex);
            if (position + 1 < order.length) {
                currentIndex = order[position + 1];
                return true;
            }
            // Reached only at the last position of the play order. With order {2,0,1} and current
            // 1, ALL_TRACKS wraps to 2, while OFF, or ONE_TRACK after a MANUAL call, returns
            // false.
            if (repeatMode == RepeatMode.ALL_TRACKS) {
                currentIndex = order[0];
                return true;
            }
            return false;
        }
    }

    /**
     * Moves the current track to the one before it in play order. Before the first track it goes
     * to the last with ALL_TRACKS; otherwise nothing changes and this returns false. With no
     * current track it goes to the first of the play order.
     *
     * @return true when there is a current track to play now, false at the start or when empty
     */
    public boolean previous() {
        synchronized (LOCK) {
            if (items.isEmpty()) {
                return false;
            }
            final int[] order = playOrder();
            final int position = positionOf(order, currentIndex);
            // The current track is not in the order (none is set), so play starts at the first, as
            // in playNext.
            if (position < 0) {
                currentIndex = order[0];
                return true;
            }
            if (position > 0) {
                currentIndex = order[position - 1];
                return true;
            }
            if (repeatMode == RepeatMode.ALL_TRACKS) {
                // With order {2,0,1} and current 2, ALL_TRACKS wraps to 1, the last of the play
                // order.
                currentIndex = order[order.length - 1];
                return true;
            }
            return false;
        }
    }

    /**
     * Makes a new random play order, used while shuffleMode is SHUFFLE. The current track, if
     * any, comes first in it, so every other track follows it once. The list order and the current
     * track don't change.
     */
    public void shuffle() {
        synchronized (LOCK) {
            // Replaces any earlier random order even while shuffleMode is SEQUENTIAL. The new
            // order takes effect once shuffleMode is SHUFFLE.
            shuffleOrder = newShuffleOrder();
        }
    }

    /**
     * Returns true when other has the same id (null gives false).
     */
    public boolean isSamePlaylist(final Playlist other) {
        return other != null && id.equals(other.id);
    }

    /**
     * Returns true when other is this very object.
     */
    public boolean sameAs(final Playlist other) {
        return this == other;
    }

    /**
     * Returns true when other has the same tracks in the same list order and the same random play
     * order from shuffle(), so shuffling one of the two would leave them differing.
     */
    public boolean sameItemsAs(final Playlist other) {
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        // Arrays.equals treats two null orders as equal. Two never-shuffled playlists with
        // matching tracks therefore count as the same, while a shuffled one and an unshuffled one
        // differ.
        return Arrays.equals(shuffleOrder, other.shuffleOrder);
    }

    // list indexes in play order; a shuffled order is made here when none fits the list yet
    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffleOrder == null || shuffleOrder.length != items.size()) {
                // Making the order here puts the current track first, so a switch to SHUFFLE
                // continues from the current track into the random order.
                shuffleOrder = newShuffleOrder();
            }
            return shuffleOrder;
        }
        // Rebuilt on every call, so SEQUENTIAL keeps no order state.
        final int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    }

    private int[] newShuffleOrder() {
        final int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // Fisher–Yates shuffle: each position i swaps with a random j in 0..i, which gives every
        // permutation the same chance.
        for (int i = order.length - 1; i > 0; i--) {
            final int j = RANDOM.nextInt(i + 1);
            final int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        // The current track then trades places with whatever landed first: order {2,0,1} with
        // current 0 becomes {0,2,1}. With no current track, or with it already first, nothing
        // moves.
        final int position = positionOf(order, currentIndex);
        if (position > 0) {
            order[position] = order[0];
            order[0] = currentIndex;
        }
        return order;
    }

    /**
     * Linear search; callers read its -1 as no current track.
     */
    private static int positionOf(final int[] order, final int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Makes a playlist from a screen's four track arrays.
     */
    public static class Builder {

        // becomes the playlist's id; its directory part is the asset folder
        public String fileName;

        public PlaylistType playlistType = PlaylistType.AUTOMATIC;

        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        public RepeatMode repeatMode = RepeatMode.OFF;

        // the owning screen's class name
        public String playlistId;

        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public Builder(final Context context) {
        }

        /**
         * Adds one track for each entry of the string-array filesId, with the title, description
         * and type word ("asset", "url", "stream" or "rss") at the same index of the other arrays.
         */
        public Builder addTracks(final Context context, final int filesId, final int titlesId,
                final int descriptionsId, final int typesId) {

            final Resources resources = context.getResources();
            final String[] files = resources.getStringArray(filesId);
            final String[] titles = resources.getStringArray(titlesId);
            final String[] descriptions = resources.getStringArray(descriptionsId);
            final String[] types = resources.getStringArray(typesId);
            // The loop runs over the length of the files array and indexes the other three arrays
            // with it, so each of them must have at least as many entries.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.StreamType.of(types[i])));
            }
            return this;
        }

        /**
         * Returns a playlist with the tracks added so far and no current track.
         */
        public Playlist build() {
            // A copy of the tracks, so the builder can go on adding for another playlist without
            // changing this one.
            return new Playlist(fileName, playlistId, playlistType, shuffleMode, repeatMode,
                    new ArrayList<AudioItem>(items), -1);
        }
    }

    /**
     * Saves a playlist, with the time of saving, to a JSON file in the app's private storage, and
     * loads one back. The managers run it on their worker thread and may set state to CANCELLED
     * from another thread.
     */
    public static class PlaylistLoader {

        /**
         * PlaylistBuilder uses the same states: PENDING until build() starts, RUNNING during it,
         * then DONE, FAILED or CANCELLED.
         */
        public enum LoaderState {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        /**
         * Volatile, so a CANCELLED set from another thread is seen by load's checks on the worker.
         */
        public volatile LoaderState state = LoaderState.PENDING;

        // the time of saving (System.currentTimeMillis()) of the playlist saved or loaded last
        public long loadedAt;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Writes the playlist given to the constructor and the time now to filename in the app's
         * private storage, replacing what was there.
         */
        public void save(final Context context, final String filename) throws IOException {
            // save doesn't check for a cancel and always writes; finish only keeps a CANCELLED
            // that arrived meanwhile.
            state = LoaderState.RUNNING;
            // Taken once, so the file's savedAt and loadedAt hold the same value.
            final long now = System.currentTimeMillis();
            try {
                // Encoded in full before the file is opened, so a JSONException leaves the old
                // file as it was.
                final byte[] data = toJson(playlist, now).toString().getBytes("UTF-8");
                // MODE_PRIVATE without MODE_APPEND replaces the file's contents.
                final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                // Wrapped so callers catch a single IOException type; state becomes FAILED on
                // either path.
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            // Set only after a successful write.
            loadedAt = now;
            finish();
        }

        /**
         * Reads the playlist and its time of saving from filename in the app's private storage.
         * Does nothing once cancelled.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException                   when it can't be read or is not a saved playlist
         */
        public void load(final Context context, final String filename) throws IOException {
            // A cancel before the start makes load do nothing: state stays CANCELLED and nothing
            // is thrown.
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.RUNNING;
            try {
                final InputStream in = context.openFileInput(filename);
                final ByteArrayOutputStream data = new ByteArrayOutputStream();
                try {
                    final byte[] buffer = new byte[8192];
                    for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                        data.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                final JSONObject json = new JSONObject(data.toString("UTF-8"));
                final JSONArray tracks = json.getJSONArray("tracks");
                final List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < tracks.length(); i++) {
                    // Checked before each track, so a cancel part-way returns with state CANCELLED
                    // and leaves the previous playlist and loadedAt unchanged, since both are
                    // assigned only after the loop.
                    if (state == LoaderState.CANCELLED) {
                        return;
                    }
                    final JSONObject track = tracks.getJSONObject(i);
                    // uri and stream must be present, or getString throws a JSONException that
                    // ends as FAILED; title, description and the tags fall back to null.
                    final AudioItem item = new AudioItem(track.getString("uri"),
                            track.optString("title", null), track.optString("description", null),
                            AudioItem.StreamType.valueOf(track.getString("stream")));
                    item.album = track.optString("album", null);
                    item.artist = track.optString("artist", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                // playlistId may be missing and becomes null. id, type, both modes, currentIndex
                // and savedAt are required.
                playlist = new Playlist(json.getString("id"), json.optString("playlistId", null),
                        PlaylistType.valueOf(json.getString("type")),
                        ShuffleMode.valueOf(json.getString("shuffleMode")),
                        RepeatMode.valueOf(json.getString("repeatMode")), items,
                        json.getInt("currentIndex"));
                loadedAt = json.getLong("savedAt");
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            finish();
        }

        /**
         * Returns the playlist that load read, or the one given to the constructor.
         */
        public Playlist getPlaylist(final Context context) {
            // Null when the no-argument constructor was used and no load has succeeded yet.
            return playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        // a cancel that came in meanwhile stays
        private void finish() {
            if (state == LoaderState.RUNNING) {
                state = LoaderState.DONE;
            }
        }

        private static JSONObject toJson(final Playlist playlist, final long savedAt)
                throws JSONException {

            final JSONArray tracks = new JSONArray();
            for (final AudioItem item : playlist.items) {
                // JSONObject.put with a null value leaves the key out, so null fields are simply
                // missing from the file, and load's optString fallbacks restore them as null.
                tracks.put(new JSONObject()
                        .put("uri", item.uri)
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("stream", item.stream.name())
                        .put("album", item.album)
                        .put("artist", item.artist)
                        .put("year", item.year));
            }
            // shuffleOrder and playerState are not written, so a loaded SHUFFLE playlist gets a
            // new random order the first time playOrder runs.
            return new JSONObject()
                    .put("savedAt", savedAt)
                    .put("id", playlist.id)
                    .put("playlistId", playlist.playlistId)
                    .put("type", playlist.type.name())
                    .put("shuffleMode", playlist.shuffleMode.name())
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("currentIndex", playlist.currentIndex)
                    .put("tracks", tracks);
        }
    }

    /**
     * Expands a playlist: each remote playlist track ("rss", a podcast feed) is fetched over HTTP
     * and replaced by the items it lists (enclosure url, title, description) as remote files;
     * the other tracks stay in place. build() runs on a manager's worker thread; cancel() may
     * come from another thread and stops it before the next fetch.
     */
    public static class PlaylistBuilder {

        private static final int TIMEOUT_MILLIS = 15000;

        public PlaylistType type = PlaylistType.AUTOMATIC;

        private final String id;

        private final String playlistId;

        private String[] files;

        private String[] titles;

        private String[] descriptions;

        private String[] types;

        /**
         * Volatile, so isPending and isRunning called from another thread see the worker's
         * changes.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        /**
         * Separate from state: cancel() sets only this flag, and build() turns it into CANCELLED
         * at its next check.
         */
        private volatile boolean cancelled;

        /**
         * @param id         the id of the playlist to make, see Builder.fileName
         * @param playlistId the owning screen's class name
         */
        public PlaylistBuilder(final String id, final String playlistId) {
            this.id = id;
            this.playlistId = playlistId;
        }

        /**
         * Sets the tracks to expand: the arrays are as a screen's four track arrays.
         */
        public PlaylistBuilder addTracks(final String[] files, final String[] titles,
                final String[] descriptions, final String[] types) {

            // The arrays are kept, not copied, and build() reads them later. types, titles and
            // descriptions must be at least as long as files.
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /**
         * Fetches every remote playlist track in turn and returns the expanded playlist, with no
         * current track, or null when a fetch failed or the build was cancelled.
         */
        public Playlist build() {
            state = PlaylistLoader.LoaderState.RUNNING;
            final List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < files.length; i++) {
                // Every type word other than RSS is copied as a track of the type that
                // StreamType.of gives.
                final AudioItem.StreamType stream = AudioItem.StreamType.of(types[i]);
                if (stream != AudioItem.StreamType.RSS) {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], stream));
                    continue;
                }
                // Checked only before each fetch and once at the end, so a fetch in progress runs
                // to its end or its timeout first.
                if (cancelled) {
                    state = PlaylistLoader.LoaderState.CANCELLED;
                    return null;
                }
                try {
                    items.addAll(fetchFeed(files[i]));
                } catch (IOException | XmlPullParserException e) {
                    // One failed feed fails the whole build, and the tracks gathered so far are
                    // dropped.
                    e.printStackTrace();
                    state = PlaylistLoader.LoaderState.FAILED;
                    return null;
                }
            }
            if (cancelled) {
                state = PlaylistLoader.LoaderState.CANCELLED;
                return null;
            }
            state = PlaylistLoader.LoaderState.DONE;
            // Always SEQUENTIAL and OFF, whatever the source; only type can be set by the caller.
            return new Playlist(id, playlistId, type, ShuffleMode.SEQUENTIAL, RepeatMode.OFF,
                    items, -1);
        }

        public void cancel() {
            cancelled = true;
        }

        /**
         * True as soon as cancel() is called, even while build() is still running and state is
         * still RUNNING.
         */
        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        private static List<AudioItem> fetchFeed(final String url)
                throws IOException, XmlPullParserException {

            final HttpURLConnection connection =
                    (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                final int code = connection.getResponseCode();
                // Only 200 counts: any other code, including other 2xx codes, fails the feed.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                final InputStream in = connection.getInputStream();
                try {
                    return parseFeed(in);
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        }

        // the <item>s of an RSS feed that have an <enclosure url=...>, in feed order
        private static List<AudioItem> parseFeed(final InputStream in)
                throws IOException, XmlPullParserException {

            final XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser work out the encoding from the document itself.
            parser.setInput(in, null);
            final List<AudioItem> items = new ArrayList<AudioItem>();
            // -1 while outside an <item>; otherwise the depth of the open <item>, so that only its
            // direct children are read and deeper elements are passed over.
            int itemDepth = -1;
            String title = null;
            String description = null;
            String enclosure = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                    event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    // elements of other namespaces, such as itunes:title, are not RSS's own
                    final String name = "".equals(parser.getNamespace()) ? parser.getName() : "";
                    if (itemDepth < 0) {
                        if ("item".equals(name)) {
                            // The fields are reset at each new item, so one item's title can't
                            // carry over to the next.
                            itemDepth = parser.getDepth();
                            title = null;
                            description = null;
                            enclosure = null;
                        }
                    } else if (parser.getDepth() == itemDepth + 1) {
                        if ("title".equals(name)) {
                            // nextText moves the parser to the element's own END_TAG at depth
                            // itemDepth + 1, so the END_TAG check below doesn't close the item.
                            title = parser.nextText().trim();
                        } else if ("description".equals(name)) {
                            description = parser.nextText().trim();
                        } else if ("enclosure".equals(name)) {
                            // Only the url attribute is taken; a later enclosure in the same item
                            // replaces an earlier one.
                            enclosure = parser.getAttributeValue(null, "url");
                        }
                    }
                } else if (event == XmlPullParser.END_TAG && parser.getDepth() == itemDepth) {
                    // Items without an enclosure are dropped, while title and description may be
                    // null. For example, <item><title>Ep 1</title><enclosure url="u"/></item>
                    // gives a URL track with uri u and title "Ep 1".
                    if (enclosure != null) {
                        items.add(new AudioItem(enclosure, title, description,
                                AudioItem.StreamType.URL));
                    }
                    itemDepth = -1;
                }
            }
            return items;
        }
    }
}
