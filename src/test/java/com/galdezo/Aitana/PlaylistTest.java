/*
 * Checks how the playlist screens build and keep their track lists under Robolectric. Each test
 * opens screens through AndroidHost, reads the titles in the RecyclerView rows and the state of
 * the toolbar's refresh item, and counts the Audio459921 manager's PLAYLIST_SAVED broadcasts in
 * saves. Because saves only grows, a helper can note its size, act, and then wait for the size to
 * pass that number. TestServer records every request path in requests, and tests clear or compare
 * that list to show whether the feed was fetched. The saved file is read back through
 * Playlist.PlaylistLoader and its titles are compared with EXPANDED.
 */
package com.galdezo.Aitana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Playlists: a screen's list built from its arrays, the remote playlist expanded, saved and
 * loaded again through Audio459921 and its playlist manager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class PlaylistTest {

    /**
     * Name of the file in the app's private file storage that the Audio459921 manager saves to.
     * load, ageSavedPlaylist and the leaving test all read or delete this same file.
     */
    private static final String FILE = "Audio459921_playlist.json";
    /**
     * Action prefix of the Audio459921 manager's broadcasts. listen appends an action name to it,
     * as in PREFIX + "broadcast.PLAYLIST_SAVED".
     */
    private static final String PREFIX = "com.galdezo.Aitana.Audio459921.PlaylistManager.";
    /**
     * Titles the expanded Audio459921 playlist must show, in this order. The refresh test adds one
     * episode to the feed, so its expected size of 6 is these five titles plus that episode.
     */
    private static final List<String> EXPANDED =
            Arrays.asList("Tone E", "Intro", "Talk Live", "Episode 1", "Episode 2");

    private final Application app = RuntimeEnvironment.getApplication();
    private TestServer server;
    private AndroidHost host;
    /**
     * Status extras of every PLAYLIST_SAVED broadcast received since setUp, in arrival order.
     */
    private List<String> saves;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        host = new AndroidHost();
        // Registered before any screen opens, so a save made during the first open is still
        // counted.
        saves = listen(PREFIX + "broadcast.PLAYLIST_SAVED");
    }

    @After
    public void tearDown() {
        host.closeAll();
        server.close();
    }

    @Test
    public void screensWithoutRemotePlaylistBuildTheirListsFromTheirArrays() {
        // These two screens have no remote playlist. Their rows must equal the string array named
        // after the class, such as Audio459888_track_titles, which is looked up by name because
        // the class changes on each pass.
        for (Class<? extends Activity> type : Arrays.asList(Audio459888.class, Audio459910.class)) {
            Activity screen = host.open(type, null);
            String[] titles = screen.getResources().getStringArray(screen.getResources()
                    .getIdentifier(type.getSimpleName() + "_track_titles", "array",
                            screen.getPackageName()));
            assertEquals(Arrays.asList(titles), rows(screen));
            // These screens have no refresh item in their toolbar menu.
            assertNull(refreshItem(screen));
        }
        // Neither screen made a request to the server.
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void openingTheFeedScreenExpandsTheFeedWithProgressAndSavesIt() throws Exception {
        // One entry for each PLAYLIST_EXPANDED broadcast, recording whether the refresh item
        // showed a ProgressBar when that broadcast arrived.
        List<Boolean> progress = new ArrayList<>();
        // A one-slot array lets Created store the screen and the receiver read it. The screen
        // exists only after openExpanded creates it.
        Activity[] opened = new Activity[1];
        app.registerActivityLifecycleCallbacks(new Created(opened));
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records the progress state at the moment the expansion is announced.
                progress.add(refreshItem(opened[0]).getActionView() instanceof ProgressBar);
            }
        }, filter(PREFIX + "broadcast.PLAYLIST_EXPANDED"));

        Audio459921 screen = openExpanded();
        // Exactly one expansion broadcast arrived, and the progress was showing when it did.
        assertEquals(Arrays.asList(true), progress);
        assertNull(refreshItem(screen).getActionView());
        assertTrue(refreshItem(screen).isVisible());
        // Only the feed path was requested, and only once.
        assertEquals(Arrays.asList(TestServer.FEED), server.requests);
        // The saved file holds the expanded titles, in order.
        assertEquals(EXPANDED, titles(load().getPlaylist(app)));
    }

    @Test
    public void refreshShowsProgressUntilTheFeedIsExpanded() throws Exception {
        Audio459921 screen = openExpanded();
        // Serves a feed with one more item inserted before the channel closes, so the next
        // expansion yields 5 + 1 = 6 tracks.
        server.serve(TestServer.FEED, "application/rss+xml", TestServer.FEED_XML.replace(
                "</channel>", "<item><title>Episode 3</title><enclosure url="
                        + "\"http://media.example.com/podcast/ep3.mp3\"/></item></channel>"));

        // Refreshing starts a new expansion. The progress must show at once, before the rows
        // change.
        screen.onOptionsItemSelected(refreshItem(screen));
        assertTrue(refreshItem(screen).getActionView() instanceof ProgressBar);
        host.waitFor("the new episode", () -> rows(screen).contains("Episode 3"));
        assertNull(refreshItem(screen).getActionView());
        // Two saves are expected: one that openExpanded waited for and one after the refresh.
        host.waitFor("the save", () -> saves.size() == 2);
        assertEquals(6, load().getPlaylist(app).size());
    }

    @Test
    public void theSavedPlaylistServesForADayThenTheFeedIsExpandedAgain() throws Exception {
        // The first open fetches the feed and saves, and closing the screen saves again.
        openExpanded();
        close();
        server.requests.clear();
        // Pushes the saved time back past a day, so the next open must fetch the feed again.
        ageSavedPlaylist();
        openExpanded();
        assertEquals(Arrays.asList(TestServer.FEED), server.requests);
        close();

        // The save on the last close wrote a fresh time, so this open uses the file and makes no
        // request.
        server.requests.clear();
        openExpanded();
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void leavingTheScreenSavesThePlaylist() throws Exception {
        openExpanded();
        // Deleting the file proves that the file found after close comes from the save made on
        // leaving, not from the save made on opening.
        assertTrue(app.getFileStreamPath(FILE).delete());
        close();
        assertEquals(EXPANDED, titles(load().getPlaylist(app)));
    }

    @Test
    public void saveAndLoadKeepTheTracksAndTheTimeOfSaving() throws Exception {
        // Builds the playlist from the bundled Audio459921 arrays alone, without the manager or
        // the server.
        Playlist.Builder builder = new Playlist.Builder(app).addTracks(app,
                R.array.Audio459921_track_files, R.array.Audio459921_track_titles,
                R.array.Audio459921_track_descriptions, R.array.Audio459921_track_types);
        builder.fileName = "Audio459921/kept";
        Playlist playlist = builder.build();
        // Sets fields the arrays don't supply, so the test also checks that album, artist and year
        // survive the round trip through the file.
        playlist.getItem(1).album = "Album";
        playlist.getItem(1).artist = "Artist";
        playlist.getItem(1).year = "2001";
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(playlist);
        saver.save(app, "kept.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "kept.json");
        Playlist loaded = loader.getPlaylist(app);
        // The loader reads back the same save time that the saver recorded.
        assertEquals(saver.loadedAt, loader.loadedAt);
        assertEquals(playlist.size(), loaded.size());
        // Compares the seven fields as two lists, so a single failed assertion shows every field
        // of the item.
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            AudioItem copy = loaded.getItem(i);
            assertEquals(Arrays.asList(item.uri, item.title, item.description, item.stream,
                    item.album, item.artist, item.year), Arrays.asList(copy.uri, copy.title,
                    copy.description, copy.stream, copy.album, copy.artist, copy.year));
        }

        // Loading a file that was never saved throws FileNotFoundException and leaves the loader
        // marked as failed.
        Playlist.PlaylistLoader missing = new Playlist.PlaylistLoader();
        try {
            missing.load(app, "none.json");
            fail("loaded a playlist that was never saved");
        } catch (FileNotFoundException expected) {
            assertTrue(missing.isFailed());
        }
    }

    @Test
    public void aFeedThatCantBeFetchedGivesErrorExpandingAndTheProgressGoesAway() {
        Audio459921 screen = openExpanded();
        // Serving null content for the feed path makes the next fetch of the feed fail.
        server.serve(TestServer.FEED, "application/rss+xml", null);

        screen.onOptionsItemSelected(refreshItem(screen));
        assertTrue(refreshItem(screen).getActionView() instanceof ProgressBar);
        // Even on failure, the progress must be removed.
        host.waitFor("the progress to go", () -> refreshItem(screen).getActionView() == null);
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        // The rows stay those of the last successful expansion.
        assertEquals(EXPANDED, rows(screen));
    }

    @Test
    public void cancelStopsTheExpansion() throws Exception {
        // A builder cancelled before build returns null instead of a playlist. Its only track is
        // the feed, and the final check shows that no request reached the server.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio459921/p", "p")
                .addTracks(new String[] {TestServer.FEED}, new String[] {"Podcast"},
                        new String[] {""}, new String[] {"rss"});
        builder.cancel();
        assertNull(builder.build());

        // One builder with the Audio459921 file name and no tracks added here supplies the current
        // playlist of all three managers.
        Playlist.Builder source = new Playlist.Builder(app);
        source.fileName = "Audio459921/playlist_887324_739462_459921";
        Audio459888_PlaylistManager.setCurrentPlaylist(source.build());
        Audio459910_PlaylistManager.setCurrentPlaylist(source.build());
        Audio459921_PlaylistManager.setCurrentPlaylist(source.build());
        for (Class<? extends Service> manager : Arrays.asList(Audio459888_PlaylistManager.class,
                Audio459910_PlaylistManager.class, Audio459921_PlaylistManager.class)) {
            // Builds the manager's action prefix from its class name. For example,
            // Audio459921_PlaylistManager gives com.galdezo.Aitana.Audio459921.PlaylistManager.,
            // which equals PREFIX.
            String prefix = "com.galdezo.Aitana." + manager.getSimpleName().replace('_', '.') + ".";
            List<String> errors = listen(prefix + "broadcast.ERROR");
            List<String> saved = listen(prefix + "broadcast.PLAYLIST_SAVED");
            // the save after the cancelled expansion marks the end of its broadcasts
            for (String action : new String[] {"CANCEL", "EXPAND", "SAVE"}) {
                // CANCEL is sent before EXPAND, so the expansion meets the cancel and reports
                // CANCELLED_EXPANDING as its only error.
                app.startService(managerIntent(manager, prefix + "action." + action));
            }
            host.waitFor("the save after the cancel", () -> !saved.isEmpty());
            // Each manager sent exactly one error broadcast, carrying the cancelled status. The
            // manager's name labels any failure.
            assertEquals(manager.getSimpleName(),
                    Arrays.asList(PlaylistStatus.CANCELLED_EXPANDING.name()), errors);
        }
        // No manager fetched the feed.
        assertTrue(server.requests.isEmpty());
    }

    /** Opens Audio459921 and waits for the expanded playlist in its rows and the next save. */
    private Audio459921 openExpanded() {
        // Counted before opening, so only a save made after this open ends the wait.
        int saved = saves.size();
        Audio459921 screen = host.open(Audio459921.class, null);
        // The rows may first show other content, so the wait lasts until they equal EXPANDED
        // exactly.
        host.waitFor("the expanded rows", () -> rows(screen).equals(EXPANDED));
        host.waitFor("the save", () -> saves.size() > saved);
        return screen;
    }

    /** Leaves the screens and waits for the save that leaving asks for. */
    private void close() {
        // Counted before closing, so the wait ends only on the save that leaving triggers.
        int saved = saves.size();
        host.closeAll();
        host.waitFor("the save", () -> saves.size() > saved);
    }

    private PlaylistStatus status() {
        // Reads the status that the Audio459921 manager last stored.
        return Audio459921_PlaylistManager.readStatus(app);
    }

    /** Moves the saved playlist's time of saving back by a day and a minute. */
    private void ageSavedPlaylist() throws Exception {
        Path file = app.getFileStreamPath(FILE).toPath();
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file), "UTF-8"));
        // Subtracts 86 400 000 ms plus 60 000 ms. For example, a savedAt of 100 000 000 becomes 13
        // 540 000, just over a day old.
        json.put("savedAt", json.getLong("savedAt") - TimeUnit.DAYS.toMillis(1) - 60000);
        Files.write(file, json.toString().getBytes("UTF-8"));
    }

    private Playlist.PlaylistLoader load() throws Exception {
        // A new loader on every call, so the result reflects the file as it is now.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, FILE);
        return loader;
    }

    private Intent managerIntent(Class<? extends Service> manager, String action) {
        // Whichever manager class is the target, it gets the Audio459921 file name and arrays, so
        // all three managers work on the same data.
        return new Intent(action, null, app, manager)
                .putExtra("com.galdezo.Aitana.PlaylistManager.extra.FILENAME", FILE)
                .putExtra("com.galdezo.Aitana.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio459921_track_files)
                .putExtra("com.galdezo.Aitana.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio459921_track_titles)
                .putExtra("com.galdezo.Aitana.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio459921_track_descriptions)
                .putExtra("com.galdezo.Aitana.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio459921_track_types);
    }

    /** The STATUS extra of each broadcast of this action, in order. */
    private List<String> listen(String action) {
        // The list is returned empty and filled later as broadcasts arrive, so callers poll it
        // with waitFor.
        List<String> statuses = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getStringExtra(
                        "com.galdezo.Aitana.PlaylistManager.extra.STATUS"));
            }
        }, filter(action));
        return statuses;
    }

    /** The managers send their broadcasts in the default category. */
    private static IntentFilter filter(String action) {
        IntentFilter filter = new IntentFilter(action);
        // Without this category the filter would not match the managers' broadcasts, which carry
        // it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /** Keeps the activity that is created last. */
    private static class Created implements Application.ActivityLifecycleCallbacks {
        private final Activity[] created;

        Created(Activity[] created) {
            this.created = created;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle state) {
            // Overwritten on every creation, so the slot always holds the newest activity.
            created[0] = activity;
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle state) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    private static MenuItem refreshItem(Activity screen) {
        // Finds the item through the toolbar's menu. The result is null when the screen has no
        // refresh item.
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    private static List<String> rows(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        // Reads only the attached child views, so only rows laid out on the screen are counted.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText()
                    .toString());
        }
        return titles;
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            titles.add(playlist.getItem(i).title);
        }
        return titles;
    }
}
