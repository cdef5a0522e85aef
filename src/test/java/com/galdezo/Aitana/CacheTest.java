/*
 * Drives the app's offline cache end to end under Robolectric. Each test starts a fresh
 * AndroidHost, opens a screen and picks entries from the second row's context menu by group id. It
 * then waits through host.waitFor until the cache service, the files on disk, the saved record
 * file or the audio service reaches the expected state. A TestServer made before each test serves
 * every screen's remote file with the same 20000-character body, and some tests hold a download,
 * serve another body or cut the network to reach the harder cases. Menu entries double as state
 * probes: Download is offered while a file is not cached and Delete once it is.
 */
package com.galdezo.Aitana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The offline cache, from each screen's row menu through AudioCacheService and its helper
 * services: download, download and play, cancel, delete, reset position, playing the downloaded
 * file, the records kept over a restart and an earlier version's cache file merged in.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /** The row menu groups that the screens handle for the cache. */
    private static final int DOWNLOAD_AND_PLAY = 11;
    /**
     * These values must equal the group ids that the screens give their row menu entries, because
     * entry() matches on getGroupId alone.
     */
    private static final int DOWNLOAD = 12;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int STOP = 17;
    private static final int RESET_POSITION = 18;
    private static final int DELETE_DOWNLOAD = 19;

    /**
     * Kept in the same order as FILES and ROWS, so index i picks the screen, its remote file and
     * its expected row count together.
     */
    private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(
            Audio459888.class, Audio459910.class, Audio459921.class);

    /** Each screen's downloadable remote file, the track on its second row. */
    private static final String[] FILES = {"http://media.example.com/audio459888/sonata.mp3",
            "http://media.example.com/audio459910/jingle.mp3",
            "http://media.example.com/audio459921/intro.mp3"};
    /**
     * Zero-based adapter position, so 1 is the second row named above.
     */
    private static final int ROW = 1;
    /** Each screen's rows once it is up (Audio459921's feed expands into two episodes). */
    private static final int[] ROWS = {3, 3, 5};

    /**
     * 20000 'a' characters; since read() decodes with ISO_8859_1, one byte per character, a
     * downloaded file compares equal only if it is exactly 20000 bytes, and the progress extras
     * are checked against this same length.
     */
    private static final String AUDIO = new String(new char[20000]).replace('\0', 'a');
    /**
     * Name of the shared record file in the app's private files directory; the restart and save
     * tests watch it on disk.
     */
    private static final String CACHE_FILE = "audio_cache.dat";

    private TestServer server;
    /**
     * Stays null until start() runs, which tearDown checks.
     */
    private AndroidHost host;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        // Every remote file gets the same body, so any cached file can be compared against AUDIO.
        for (String file : FILES) {
            server.serve(file, "audio/mpeg", AUDIO);
        }
    }

    @After
    public void tearDown() throws Exception {
        // host is null when a test fails before its first start(), so it is closed only if one was
        // made; the server is always closed.
        if (host != null) {
            host.closeAll();
        }
        server.close();
    }

    @Test
    public void downloadFetchesTheFileWithProgressAndTheRowShowsItDownloaded() throws Exception {
        for (int i = 0; i < SCREENS.size(); i++) {
            String url = FILES[i];
            Activity screen = start(i);
            Notification[] progress = new Notification[1];
            // The receiver stores the notification as it stands at each progress broadcast, so
            // after the download progress[0] holds the last one, which must report 20000 of 20000.
            watchProgress(progress);

            assertTrue(pick(screen, DOWNLOAD));
            // Delete appears in the row menu only once the file is cached, so its presence marks
            // the end of the download.
            host.waitFor("the download on " + screen, () -> offers(screen, DELETE_DOWNLOAD));

            assertFalse(offers(screen, DOWNLOAD));
            // The cached bytes must match the served body exactly.
            assertEquals(AUDIO, read(new File(cache().getFilePath(url))));
            assertNotNull("no progress notification", progress[0]);
            assertEquals(AUDIO.length(), progress[0].extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            assertEquals(AUDIO.length(), progress[0].extras.getInt(Notification.EXTRA_PROGRESS));
            // Once the download is done, the notification with id R.id.audio_download_notification
            // must be gone; the message is shown only if it is still posted.
            assertNull("the notification stays", downloadNotification());
        }
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFileWhenDone() throws Exception {
        for (int i = 0; i < SCREENS.size(); i++) {
            String url = FILES[i];
            Activity screen = start(i);

            assertTrue(pick(screen, DOWNLOAD_AND_PLAY));
            // The test never plays anything itself: the screen must start playback once the
            // download finishes.
            host.waitFor("playback on " + screen, () -> audio().isPlaying());

            assertPlaysFromItsFile(url);
        }
    }

    @Test
    public void downloadAndPlayPlaysWhenDoneAfterAnotherScreenPlayedATrack() throws Exception {
        Activity screen = start(0);
        // The latch lets the test decide when this download may go on, so the steps below run
        // while it is still pending.
        CountDownLatch download = server.hold(FILES[0]);
        assertTrue(pick(screen, DOWNLOAD_AND_PLAY));
        // while the file downloads, the user leaves and plays a track on another screen
        host.closeAll();

        Activity other = open(1);
        // Tapping the row of a track that is not cached streams it, and the current item must be
        // the second screen's file.
        row(other).performClick();
        host.waitFor("playback on " + other, () -> audio().isPlaying());
        assertEquals(FILES[1], audio().getCurrentItem().uri);

        // Releasing the download must switch playback to the first screen's track, now played from
        // its cached file, even though that screen was closed and another track was playing.
        download.countDown();
        host.waitFor("the downloaded track", () -> FILES[0].equals(audio().getCurrentItem().uri)
                && audio().isPlaying());
        assertPlaysFromItsFile(FILES[0]);
    }

    @Test
    public void aDownloadedTrackPlaysFromItsFile() throws Exception {
        for (int i = 0; i < SCREENS.size(); i++) {
            String url = FILES[i];
            Activity screen = start(i);
            // The pick result is not checked here; the wait below proves the download happened.
            pick(screen, DOWNLOAD);
            host.waitFor("the download on " + screen, () -> offers(screen, DELETE_DOWNLOAD));

            // A plain tap rather than Download and Play, so this checks that ordinary playback
            // picks the local file for a cached track.
            row(screen).performClick();
            host.waitFor("playback on " + screen, () -> audio().isPlaying());

            assertPlaysFromItsFile(url);
        }
    }

    @Test
    public void cancelDownloadStopsIt() throws Exception {
        for (int i = 0; i < SCREENS.size(); i++) {
            String url = FILES[i];
            // a long file, so that it is still downloading when the cancel comes
            server.serve(url, "audio/mpeg", new String(new char[4 << 20]).replace('\0', 'a'));
            Activity screen = start(i);
            pick(screen, DOWNLOAD);
            // Read before the cancel, because the assertion below checks that this same path no
            // longer exists.
            String path = cache().getFilePath(url);
            assertTrue(pick(screen, CANCEL_DOWNLOAD));
            // Once CANCELLED is reached, the partial file must be gone, the url not cached and
            // Download offered again.
            host.waitFor("the cancel on " + screen, () -> cache().getCacheItem(url).state
                    == CacheItem.CacheState.CANCELLED);

            assertFalse(new File(path).exists());
            assertFalse(cache().isCached(url));
            assertTrue(offers(screen, DOWNLOAD));
        }
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        for (int i = 0; i < SCREENS.size(); i++) {
            String url = FILES[i];
            Activity screen = start(i);
            pick(screen, DOWNLOAD);
            host.waitFor("the download on " + screen, () -> offers(screen, DELETE_DOWNLOAD));
            // Kept as a File so that the wait can check its removal.
            File file = new File(cache().getFilePath(url));

            assertTrue(pick(screen, DELETE_DOWNLOAD));
            // Both must hold: the file removed from disk and the menu back to offering Download.
            host.waitFor("the delete on " + screen,
                    () -> !file.exists() && offers(screen, DOWNLOAD));

            assertFalse(cache().isCached(url));
        }
    }

    @Test
    public void resetPositionStartsTheTrackFromItsBeginning() throws Exception {
        for (int i = 0; i < SCREENS.size(); i++) {
            String url = FILES[i];
            Activity screen = start(i);
            // Plays 1500 ms of main looper time; no download happens in this test, yet the stop
            // must record the position in the url's cache item.
            playFor(screen, 1500);
            int stoppedAt = audio().getSeekPosition();
            assertTrue(pick(screen, STOP));
            host.settle();
            // The stored position must equal what the player reported just before Stop.
            assertEquals(stoppedAt, cache().getCacheItem(url).position);

            // Played again, the track resumes where it stopped ...
            playFor(screen, 0);
            // With no extra time played, the resumed position can only be at or past the stored
            // one.
            assertTrue(audio().getSeekPosition() >= stoppedAt);
            pick(screen, STOP);
            host.settle();

            // ... until its position is reset.
            assertTrue(pick(screen, RESET_POSITION));
            playFor(screen, 0);
            // After the reset, with 0 ms played, the position stays under 1000, well below the
            // 1500 it had reached before.
            assertTrue(audio().getSeekPosition() < 1000);
        }
    }

    @Test
    public void theCacheRecordsSurviveARestart() throws Exception {
        for (int i = 0; i < SCREENS.size(); i++) {
            String url = FILES[i];
            Activity screen = start(i);
            pick(screen, DOWNLOAD);
            File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), CACHE_FILE);
            // The wait needs the url inside the file, not just the file, so it ends only once this
            // record has been written.
            host.waitFor("the saved records", () -> saved.exists() && read(saved).contains(url));
            String path = cache().getFilePath(url);

            // start() closes the running app and builds a new host, so the cache must rebuild its
            // state from the saved file.
            Activity again = start(i);

            host.waitFor("the loaded records on " + again, () -> offers(again, DELETE_DOWNLOAD));
            assertTrue(cache().isCached(url));
            // The reloaded record must point at the same local file, not at a new path.
            assertEquals(path, cache().getFilePath(url));
        }
    }

    @Test
    public void aChangeAfterTheRecordsAreWrittenIsSavedNextTime() throws Exception {
        Activity screen = start(0);
        File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), CACHE_FILE);
        // The save that the finished download starts waits until the download is seen done.
        synchronized (AudioCacheMap.FILE_LOCK) {
            // While this thread holds the lock, the save cannot write; the wait for Delete runs
            // inside the block, so the download is complete before the lock is released.
            pick(screen, DOWNLOAD);
            host.waitFor("the download", () -> offers(screen, DELETE_DOWNLOAD));
        }
        // The saver writes the records and replies; the main thread hears it when it next runs.
        long end = System.currentTimeMillis() + 10000;
        while (!(saved.exists() && read(saved).contains(FILES[0]))
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // A further 100 ms for the saver's reply to be sent before the change below.
        Thread.sleep(100);

        // The change comes before the main thread hears that the save is done.
        cache().updateStatus(FILES[0], CacheItem.CacheState.STOPPED);
        host.settle();
        // The service ends, as when the app is left, and saves what changed.
        cache().onDestroy();

        // Records follow the header line and each begins with its state and a tab, so a newline,
        // STOPPED and a tab in a row match only a record in the STOPPED state.
        host.waitFor("the change saved", () -> read(saved).contains("\nSTOPPED\t"));
    }

    @Test
    public void aScreensCacheFileFromAnEarlierVersionIsMergedAndDeleted() throws Exception {
        for (int i = 0; i < SCREENS.size(); i++) {
            String url = FILES[i];
            Context app = RuntimeEnvironment.getApplication();
            // An existing audio file in the cache directory that the per-screen record points at.
            File audio = new File(app.getCacheDir(), "earlier" + i + ".mp3");
            Files.write(audio.toPath(), AUDIO.getBytes(StandardCharsets.ISO_8859_1));
            // The per-screen record file is named after the screen class, e.g.
            // Audio459888_cache.dat, and uses the same header as the shared file.
            String name = SCREENS.get(i).getSimpleName() + "_cache.dat";
            // One tab-separated record: the state DOWNLOADED, a field of 1, the position 1200, the
            // remote url and the local file's path.
            writeRecords(name, "DOWNLOADED\t1\t1200\t" + url + "\t" + audio);
            File earlier = app.getFileStreamPath(name);

            Activity screen = start(i);

            // Opening the screen must merge this record into the shared cache and then delete the
            // per-screen file.
            host.waitFor("the merge on " + screen, () -> !earlier.exists());
            assertTrue(offers(screen, DELETE_DOWNLOAD));
            // The merged record keeps the local path and the 1200 position from the per-screen
            // file.
            assertEquals(audio.getAbsolutePath(), cache().getFilePath(url));
            assertEquals(1200, cache().getCacheItem(url).position);
        }
    }

    @Test
    public void aDownloadAnsweredWithAnHtmlPageIsRefused() throws Exception {
        // Replaces the audio body with an HTML page served as text/html.
        server.serve(FILES[0], "text/html; charset=utf-8", "<html><body>Sign in</body></html>");
        Activity screen = start(0);

        pick(screen, DOWNLOAD);
        host.waitFor("the refusal", () -> cache().getCacheItem(FILES[0]).state
                == CacheItem.CacheState.ERROR);

        // The request was made, so the refusal comes from checking the response, not from skipping
        // the download.
        assertTrue(server.requests.contains(FILES[0]));
        assertFalse(cache().isCached(FILES[0]));
        assertFalse(new File(cache().getFilePath(FILES[0])).exists());
        assertTrue(offers(screen, DOWNLOAD));
    }

    @Test
    public void withoutANetworkNothingDownloads() throws Exception {
        Activity screen = start(0);
        ConnectivityManager connectivity = (ConnectivityManager) screen.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // The shadow connectivity manager now reports a disconnected Wi-Fi network as the active
        // one.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.DISCONNECTED));

        // Both download entries are picked; neither may send a request or move the item's state
        // away from NONE.
        pick(screen, DOWNLOAD);
        pick(screen, DOWNLOAD_AND_PLAY);
        host.settle();

        assertEquals(CacheItem.CacheState.NONE, cache().getCacheItem(FILES[0]).state);
        assertFalse(server.requests.contains(FILES[0]));
        assertFalse(cache().isCached(FILES[0]));
        assertTrue(offers(screen, DOWNLOAD));
        // No download notification may be posted either.
        assertNull(downloadNotification());
    }

    // ---------------------------------------------------------------------------------------

    /**
     * Starts the app afresh, as a new process does, and opens screen i with its rows up.
     */
    private Activity start(int i) throws Exception {
        // Closes any app from an earlier call, as in the restart test, which calls start() twice
        // for one screen.
        if (host != null) {
            host.closeAll();
        }
        host = new AndroidHost();
        return open(i);
    }

    /** Opens screen i in the running app, with its rows up. */
    private Activity open(int i) {
        // null means the screen gets no extra intent data.
        Activity screen = host.open(SCREENS.get(i), null);
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Waits for the exact row count of screen i, so that Audio459921's expanded feed is in
        // place before any menu is used.
        host.waitFor("the rows of " + screen, () -> list.getAdapter() != null
                && list.getAdapter().getItemCount() == ROWS[i]);
        return screen;
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private AudioService audio() {
        return host.service(AudioService.class);
    }

    /** The service's MediaPlayer. */
    private MediaPlayer player() throws ReflectiveOperationException {
        // The player field is private, so it is read by reflection; renaming it in AudioService
        // makes this lookup throw NoSuchFieldException.
        Field field = AudioService.class.getDeclaredField("player");
        field.setAccessible(true);
        return (MediaPlayer) field.get(audio());
    }

    private void assertPlaysFromItsFile(String url) throws Exception {
        // The current item keeps its remote url, while the player's data source must be the cached
        // path and the service must not report streaming.
        String path = cache().getFilePath(url);
        assertTrue(new File(path).exists());
        assertEquals(url, audio().getCurrentItem().uri);
        assertFalse(audio().isStreaming());
        assertEquals(DataSource.toDataSource(path), shadowOf(player()).getDataSource());
    }

    /** Taps the row, waits until it plays and lets it play for a while. */
    private void playFor(Activity screen, int millis) throws Exception {
        row(screen).performClick();
        host.waitFor("playback on " + screen, () -> audio().isPlaying());
        // idleFor advances the main looper clock by millis and runs what falls due, so 0 runs only
        // what is already queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static Notification downloadNotification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null when no notification with this id is posted.
        return shadowOf(manager).getNotification(R.id.audio_download_notification);
    }

    /** The download notification as it is on each PROGRESS broadcast, once the cache took it. */
    private void watchProgress(Notification[] progress) {
        IntentFilter filter = new IntentFilter("com.galdezo.Aitana.FileDownloader.broadcast.PROGRESS");
        // With CATEGORY_DEFAULT in the filter, a broadcast carrying that category also matches;
        // one without categories matches either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Overwritten on each broadcast, so only the latest snapshot remains.
                        progress[0] = downloadNotification();
                    }
                }, filter);
    }

    /** The remote file's row, laid out. */
    private static View row(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Measuring at the list's current size and laying it out creates the view holders; without
        // this, findViewHolderForAdapterPosition may return null for the row.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.findViewHolderForAdapterPosition(ROW).itemView;
    }

    /** The remote file's row menu, as a long press builds it. */
    private static ContextMenuBuilder rowMenu(Activity screen) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // createContextMenu fills the builder through the row's own menu code, giving the same
        // entries as a long press.
        row(screen).createContextMenu(menu);
        return menu;
    }

    private static MenuItem entry(Activity screen, int group) {
        ContextMenuBuilder menu = rowMenu(screen);
        // Returns the first entry of the matching group, or null when there is none, which is how
        // offers() tells what the row allows.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private static boolean offers(Activity screen, int group) {
        return entry(screen, group) != null;
    }

    /** Picks the entry of that group from the remote file's row menu. */
    private static boolean pick(Activity screen, int group) {
        MenuItem item = entry(screen, group);
        // Fails, naming the group and screen, when the entry is absent; otherwise returns what the
        // screen's handler reports.
        assertNotNull("no entry of group " + group + " on " + screen, item);
        return screen.onContextItemSelected(item);
    }

    /** Writes a cache file in the app's private files, as AudioCacheSaver does. */
    private static void writeRecords(String name, String record) throws Exception {
        // Mode 0 is private and replaces any file of that name.
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput(name, 0)) {
            out.write(("AudioCacheMap 1\n" + record + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String read(File file) {
        try {
            // ISO_8859_1 maps each byte to one char, so a 20000-byte file yields a 20000-char
            // string comparable with AUDIO.
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            // Unchecked so that read() can be used inside waitFor conditions.
            throw new UncheckedIOException(e);
        }
    }
}
