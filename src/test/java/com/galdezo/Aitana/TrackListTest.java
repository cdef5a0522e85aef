/*
 * Runs each of the three screens in Robolectric against a local test server and checks their track
 * list: row titles and descriptions, the state icon that follows the player, and the context menu
 * that a long press on a row builds. Every test loops over SCREENS and uses the same index s into
 * ROWS, FILES and STREAMS. Each pass opens the screen with open(), which waits until the rows are
 * laid out. It then drives taps, menu picks and shares, and waits on AudioService or
 * AudioCacheService before each assert. setUp creates the server and host fresh for every test,
 * and tearDown closes them.
 */
package com.galdezo.Aitana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The track list of each screen: its rows, a tap, and the row menu that a long press opens (the
 * screen's own entries, then the adapter's playback and download entries).
 */
@RunWith(RobolectricTestRunner.class)
public class TrackListTest {

    /**
     * The index into this list also indexes ROWS, FILES and STREAMS, so all four must keep the
     * same order and length.
     */
    private static final List<Class<? extends Activity>> SCREENS =
            Arrays.asList(Audio459888.class, Audio459910.class, Audio459921.class);

    /** Each screen's rows, title and description, once its playlist is built (or expanded). */
    private static final String[][][] ROWS = {
        {{"Tone A", "A plain 440 Hz tone bundled with the app."},
            {"Sonata", "A remote file that can be downloaded."},
            {"Classics Live", "A live radio stream."}},
        {{"Tone C", "A plain 523 Hz tone bundled with the app."},
            {"Jingle", "A remote file that can be downloaded."},
            {"Radio Live", "A live radio stream."}},
        {{"Tone E", "A plain 659 Hz tone bundled with the app."},
            {"Intro", "A remote file that can be downloaded."},
            {"Talk Live", "A live talk stream."},
            {"Episode 1", "First talk"},
            {"Episode 2", "Second talk"}},
    };

    /** Each screen's remote file (row 1) and live stream (row 2). */
    private static final String[] FILES = {"http://media.example.com/audio459888/sonata.mp3",
        "http://media.example.com/audio459910/jingle.mp3",
        "http://media.example.com/audio459921/intro.mp3"};

    /**
     * playing() compares STREAMS[s] with the current item's uri once row 2 is picked.
     */
    private static final String[] STREAMS = {"http://radio.example.com:8000/classics",
        "http://radio.example.com:8000/radio", "http://radio.example.com:8000/talk"};

    /**
     * Every screen puts these entries ahead of the adapter's, in this order; entries() prepends
     * them to each expected menu.
     */
    private static final List<String> SCREEN_ENTRIES =
            Arrays.asList("Track info", "Ringtone", "Notification sound", "Alarm sound", "Share");

    private TestServer server;
    private AndroidHost host;

    @Before
    public void setUp() throws Exception {
        // Every screen's remote file is registered before any screen opens, so tapping or
        // downloading row 1 can reach it.
        server = new TestServer();
        for (String file : FILES) {
            server.serve(file, "audio/mpeg", "ID3 an mp3 file");
        }
        host = new AndroidHost();
    }

    @After
    public void tearDown() {
        // The host is closed before the server it may still be reading from.
        host.closeAll();
        server.close();
    }

    @Test
    public void rowsFollowThePlaylistAndThePlayersState() {
        // The host is closed between screens so the next screen starts without the previous one's
        // activity; tearDown closes the last.
        for (int s = 0; s < SCREENS.size(); s++) {
            rowsFollowThePlaylistAndThePlayersStateOn(s);
            host.closeAll();
        }
    }

    private void rowsFollowThePlaylistAndThePlayersStateOn(int s) {
        Activity screen = open(s);
        RecyclerView list = screen.findViewById(R.id.recycler);
        String[][] rows = ROWS[s];
        assertEquals(rows.length, list.getAdapter().getItemCount());
        for (int i = 0; i < rows.length; i++) {
            View row = row(list, i);
            assertEquals(rows[i][0],
                    ((TextView) row.findViewById(R.id.title)).getText().toString());
            assertEquals(rows[i][1],
                    ((TextView) row.findViewById(R.id.description)).getText().toString());
            // Before anything plays, every row's state icon is INVISIBLE rather than GONE.
            assertEquals(View.INVISIBLE, row.findViewById(R.id.state).getVisibility());
        }
        AudioService player = host.service(AudioService.class);

        // Tapping row 1 plays FILES[s] and its icon is ic_media_play. After the pause button, the
        // player is Paused and the same row shows ic_media_pause. Tapping row 0 then moves the
        // icon to row 0.
        row(list, 1).performClick();
        host.waitFor("row 1 playing", () -> playing(player, FILES[s]));
        assertStates(list, 1, android.R.drawable.ic_media_play);

        screen.findViewById(R.id.pause).performClick();
        host.waitFor("pause", () -> player.getState() == AudioService.PlayerState.Paused);
        assertStates(list, 1, android.R.drawable.ic_media_pause);

        row(list, 0).performClick();
        // Row 0 is matched by title, since only rows 1 and 2 have a uri listed here.
        host.waitFor("row 0 playing", () -> player.getState() == AudioService.PlayerState.Playing
                && player.getCurrentItem().title.equals(rows[0][0]));
        assertStates(list, 0, android.R.drawable.ic_media_play);
    }

    @Test
    public void menuOfADownloadableTrackFollowsItsCacheState() {
        for (int s = 0; s < SCREENS.size(); s++) {
            menuOfADownloadableTrackFollowsItsCacheStateOn(s);
            host.closeAll();
        }
    }

    private void menuOfADownloadableTrackFollowsItsCacheStateOn(int s) {
        Activity screen = open(s);
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Before any download, row 1 offers Play, Download and play, and Download.
        assertEquals(entries("Play", "Download and play", "Download"), titles(menu(screen, 1)));

        pick(screen, menu(screen, 1), "Download");
        // The menu changes right after Download is picked, without waiting. Once the cache reports
        // the file, the entries become Play and Delete downloaded file.
        assertEquals(entries("Play without waiting", "Cancel download"),
                titles(menu(screen, 1)));

        String file = FILES[s];
        host.waitFor("the download", () -> cache.isCached(file));
        assertEquals(entries("Play", "Delete downloaded file"), titles(menu(screen, 1)));
    }

    @Test
    public void menuOfThePlayingTrackAndOfALiveStream() {
        for (int s = 0; s < SCREENS.size(); s++) {
            menuOfThePlayingTrackAndOfALiveStreamOn(s);
            host.closeAll();
        }
    }

    private void menuOfThePlayingTrackAndOfALiveStreamOn(int s) {
        Activity screen = open(s);
        AudioService player = host.service(AudioService.class);
        // The live stream on row 2 offers only Play, with no download entries.
        assertEquals(entries("Play"), titles(menu(screen, 2)));

        pick(screen, menu(screen, 2), "Play");
        host.waitFor("the stream playing", () -> playing(player, STREAMS[s]));
        assertEquals(entries("Pause", "Stop"), titles(menu(screen, 2)));

        // Tapping row 1 moves playback from the stream to the file. Row 1 then adds the download
        // entries and Play from the beginning, and row 2 falls back to Play alone.
        row(screen.findViewById(R.id.recycler), 1).performClick();
        host.waitFor("the file playing", () -> playing(player, FILES[s]));
        assertEquals(entries("Pause", "Stop", "Download and play", "Download",
                "Play from the beginning"), titles(menu(screen, 1)));
        assertEquals(entries("Play"), titles(menu(screen, 2)));

        pick(screen, menu(screen, 1), "Pause");
        host.waitFor("pause", () -> player.getState() == AudioService.PlayerState.Paused);
        // After Pause, only the first entry changes, from Pause to Play.
        assertEquals(entries("Play", "Stop", "Download and play", "Download",
                "Play from the beginning"), titles(menu(screen, 1)));
        pick(screen, menu(screen, 1), "Stop");
        host.waitFor("stop", () -> player.getState() == AudioService.PlayerState.Stopped);
    }

    @Test
    public void shareSendsTheTrackWithAndWithoutItsDetails() {
        for (int s = 0; s < SCREENS.size(); s++) {
            shareSendsTheTrackWithAndWithoutItsDetailsOn(s);
            host.closeAll();
        }
    }

    private void shareSendsTheTrackWithAndWithoutItsDetailsOn(int s) {
        Activity screen = open(s);
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Fields set on this item show up in the next share without reopening the screen, as the
        // asserts below rely on.
        AudioItem file = ((TrackListAdapter) list.getAdapter()).getItem(1);
        String title = ROWS[s][1][0];

        // Row 0 is shared as its title alone, while row 1 appends its uri after the title.
        assertEquals("Listening to " + ROWS[s][0][0], share(screen, 0));
        assertEquals("Listening to " + title + " " + FILES[s], share(screen, 1));
        file.album = "Album";
        file.artist = "Artist";
        file.year = "1999";
        // The details go in parentheses, comma-separated: an empty album is left out, giving
        // "(Artist, 1999)", and a null artist is left out too, giving "(1999)".
        assertEquals("Listening to " + title + " (Album, Artist, 1999) " + FILES[s],
                share(screen, 1));
        file.album = "";
        assertEquals("Listening to " + title + " (Artist, 1999) " + FILES[s], share(screen, 1));
        file.artist = null;
        assertEquals("Listening to " + title + " (1999) " + FILES[s], share(screen, 1));
    }

    private Activity open(int s) {
        Activity screen = host.open(SCREENS.get(s), null);
        RecyclerView list = screen.findViewById(R.id.recycler);
        // laidOut runs a frame inside every poll, so the rows can bind while waiting. The check
        // needs the adapter set, the item count equal to ROWS[s].length and at least one child
        // laid out.
        host.waitFor("the rows", () -> list.getAdapter() != null
                && list.getAdapter().getItemCount() == ROWS[s].length
                && laidOut(list).getChildCount() > 0);
        return screen;
    }

    private static boolean playing(AudioService player, String uri) {
        // Both the state and the uri must match, so a paused player or another track fails.
        return player.getState() == AudioService.PlayerState.Playing
                && uri.equals(player.getCurrentItem().uri);
    }

    /** Runs the next frame, in which the list lays out its changed rows. */
    private static RecyclerView laidOut(RecyclerView list) {
        // Advancing the paused main looper by 20 ms covers one frame at 60 fps (about 16.7 ms), so
        // queued layout callbacks run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return list;
    }

    /** The row's view, scrolled into sight as the user would scroll to it. */
    private static View row(RecyclerView list, int position) {
        // The list scrolls only when the row has no holder yet. The extra frame lets the scrolled
        // row bind; if it still has none, the next line throws a NullPointerException.
        if (list.findViewHolderForAdapterPosition(position) == null) {
            list.scrollToPosition(position);
            laidOut(list);
        }
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The row at current shows the icon; every other row shows none. */
    private static void assertStates(RecyclerView list, int current, int icon) {
        // The frame runs first so the rows show the player's latest state.
        laidOut(list);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            ImageView state = row(list, i).findViewById(R.id.state);
            if (i == current) {
                assertEquals(View.VISIBLE, state.getVisibility());
                // The drawable is identified by the resource id it was created from.
                assertEquals(icon, shadowOf(state.getDrawable()).getCreatedFromResId());
            } else {
                // The message names the failing row.
                assertEquals("row " + i, View.INVISIBLE, state.getVisibility());
            }
        }
    }

    /** The context menu that a long press on the row builds, as Android builds it. */
    private static Menu menu(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // ContextMenuBuilder is the menu Android hands to a long-pressed view. createContextMenu
        // fills it through the row's listeners, both the screen's and the adapter's.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(laidOut(list), position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Every entry, from the screen or the adapter, carries the row's position as its item
            // id.
            assertEquals(position, menu.getItem(i).getItemId());
        }
        return menu;
    }

    private static List<String> titles(Menu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    /** The screen's entries (on this device with a phone), then the adapter's. */
    private static List<String> entries(String... adapterEntries) {
        // The expected menu is SCREEN_ENTRIES followed by the adapter's entries in the given
        // order. For example, entries("Play") gives the five screen entries and then Play.
        List<String> all = new ArrayList<>(SCREEN_ENTRIES);
        all.addAll(Arrays.asList(adapterEntries));
        return all;
    }

    private void pick(Activity screen, Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(title)) {
                // The screen's handler is called directly, as the framework would on a tap. It
                // must return true, meaning it handled the entry.
                assertTrue(screen.onContextItemSelected(item));
                return;
            }
        }
        // A missing entry fails with the titles that were present.
        throw new AssertionError("no entry " + title + " in " + titles(menu));
    }

    private String share(Activity screen, int position) {
        pick(screen, menu(screen, position), "Share");
        // getNextStartedActivity removes the intent it returns, so each share call reads only its
        // own intent.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
