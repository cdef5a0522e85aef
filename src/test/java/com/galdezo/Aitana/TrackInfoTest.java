/*
 * Drives each screen through Robolectric and checks its track info flow. trackInfo picks "Track
 * info" in a row's context menu and requires a ProgressDialog to show. shownInfo waits until a
 * dialog other than a progress dialog shows and checks that every other dialog is hidden.
 * assertInfo then checks each text and which parts are gone. Traffic goes to TestServer, whose
 * request log lets tests count status page fetches, while tags come from
 * ShadowMediaMetadataRetriever entries keyed by data source. Tests that swap the AsyncTask
 * executor put back the default with null before they end.
 */
package com.galdezo.Aitana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The track info dialog of each screen: the progress dialog while the tags or the stream's status
 * page are fetched, then the track info dialog; a cancel, a failed fetch and turning the device.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Index s here matches row s of TITLES and DESCRIPTIONS and entry s of FILES and STREAMS.
     */
    private static final List<Class<? extends Activity>> SCREENS =
            Arrays.asList(Audio459888.class, Audio459910.class, Audio459921.class);

    /** Each screen's rows 0 to 2: a bundled file, a remote file and a live stream. */
    private static final String[][] TITLES = {{"Tone A", "Sonata", "Classics Live"},
        {"Tone C", "Jingle", "Radio Live"}, {"Tone E", "Intro", "Talk Live"}};

    private static final String[][] DESCRIPTIONS = {
        {"A plain 440 Hz tone bundled with the app.", "A remote file that can be downloaded.",
            "A live radio stream."},
        {"A plain 523 Hz tone bundled with the app.", "A remote file that can be downloaded.",
            "A live radio stream."},
        {"A plain 659 Hz tone bundled with the app.", "A remote file that can be downloaded.",
            "A live talk stream."}};

    /**
     * FILES[s] is the source of row 1 on screen s; its tags and its failure are registered under
     * this url.
     */
    private static final String[] FILES = {"http://media.example.com/audio459888/sonata.mp3",
        "http://media.example.com/audio459910/jingle.mp3",
        "http://media.example.com/audio459921/intro.mp3"};

    private static final String[] STREAMS = {"http://radio.example.com:8000/classics",
        "http://radio.example.com:8000/radio", "http://radio.example.com:8000/talk"};

    /** The status page of every stream: they share a host and port. */
    private static final String STATUS_PAGE = "http://radio.example.com:8000/7.html";

    /**
     * The page fields 12,1,30,100,9,128 are current listeners, status, peak, maximum, unique and
     * bitrate, as statusPageIsParsedOrReportedAsAnError asserts; so 12 current and 9 unique become
     * "Listeners: 12 (9 unique)".
     */
    private static final String STATUS_LINES = "The stream is online\nListeners: 12 (9 unique)\n"
            + "Peak listeners: 30\nMaximum listeners: 100\nBitrate: 128 kbps";

    private TestServer server;
    private AndroidHost host;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        host = new AndroidHost();
    }

    @After
    public void tearDown() {
        // The screens are closed before the server, so that nothing is still fetching through the
        // proxy when it stops.
        host.closeAll();
        server.close();
    }

    @Test
    public void bundledFileShowsItsTags() {
        // An asset's file descriptor is not known in advance: every one reads as "asset".
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Tags are keyed by "asset" to match the descriptor transform above.
        addTags("asset");
        for (int s = 0; s < SCREENS.size(); s++) {
            Activity screen = host.open(SCREENS.get(s), null);
            trackInfo(screen, 0);
            assertInfo(shownInfo(), TITLES[s][0], "Aitana", "Songs", "1999", null,
                    DESCRIPTIONS[s][0]);
            host.closeAll();
        }
    }

    @Test
    public void remoteFileShowsItsTagsOrOnlyItsTitleWhenTheyCantBeRead() {
        for (int s = 0; s < SCREENS.size(); s++) {
            // Tags are added for this screen's file only, right before the screen opens.
            addTags(FILES[s]);
            Activity screen = host.open(SCREENS.get(s), null);
            trackInfo(screen, 1);
            assertInfo(shownInfo(), TITLES[s][1], "Aitana", "Songs", "1999", null,
                    DESCRIPTIONS[s][1]);

            // With an exception registered for the same source, the second request must read the
            // tags again and fail, so only the title and the description show.
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(FILES[s]),
                    new IllegalArgumentException("unreadable"));
            trackInfo(screen, 1);
            assertInfo(shownInfo(), TITLES[s][1], null, null, null, null, DESCRIPTIONS[s][1]);
            host.closeAll();
        }
    }

    @Test
    public void liveStreamShowsItsStatusLines() {
        // Everything after the sixth field is the song, commas included, and it is appended to the
        // title after a blank line.
        server.serve(STATUS_PAGE, "text/html",
                "<html><body>12,1,30,100,9,128,Night Song, Live</body></html>");
        for (int s = 0; s < SCREENS.size(); s++) {
            Activity screen = host.open(SCREENS.get(s), null);
            trackInfo(screen, 2);
            assertInfo(shownInfo(), TITLES[s][2] + "\n\nNight Song, Live", null, null, null,
                    STATUS_LINES, DESCRIPTIONS[s][2]);
            host.closeAll();
        }
    }

    @Test
    public void failedStatusPageShowsTitleAndIsNotFetchedAgain() {
        for (int s = 0; s < SCREENS.size(); s++) {
            Activity screen = host.open(SCREENS.get(s), null);
            // The request log spans the whole test, so the count before this screen's request is
            // the baseline.
            int asked = statusRequests();
            // No status page is served, so TestServer answers 404 and the dialog shows only the
            // title.
            trackInfo(screen, 2);
            assertInfo(shownInfo(), TITLES[s][2], null, null, null, null, DESCRIPTIONS[s][2]);
            assertEquals(asked + 1, statusRequests());

            // The second request must not reach the server: the count stays at baseline plus one.
            trackInfo(screen, 2);
            assertInfo(shownInfo(), TITLES[s][2], null, null, null, null, DESCRIPTIONS[s][2]);
            assertEquals(asked + 1, statusRequests());
            host.closeAll();
        }
    }

    @Test
    public void statusPageIsParsedOrReportedAsAnError() {
        // Markup before the body does not stop the six fields from being parsed.
        server.serve(STATUS_PAGE, "text/html", "<HTML><meta http-equiv=\"Pragma\" content="
                + "\"no-cache\"></head><body>12,1,30,100,9,128,Night Song, Live</body></html>");
        List<Object> heard = fetch(STREAMS[0]);
        assertEquals(1, heard.size());
        StreamInfo info = (StreamInfo) heard.get(0);
        assertEquals(1, info.status);
        assertEquals(12, info.currentListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(30, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Night Song, Live", info.getDescription());

        // The pages have no fields, only six fields, and a word where the status number goes; each
        // must make the listener hear onError with -3 and then an empty StreamInfo.
        for (String page : new String[] {"<html><body>Server is down</body></html>",
                "<html><body>12,1,30,100,9,Night Song</body></html>",
                "<html><body>12,up,30,100,9,128,Night Song</body></html>"}) {
            server.serve(STATUS_PAGE, "text/html", page);
            // The expected list is url, code, then the empty info, so the error is heard before
            // the stream info.
            assertEquals(page, Arrays.asList(STREAMS[0], -3, StreamInfo.empty()),
                    fetch(STREAMS[0]));
        }
        // No page is served on port 8010, so the proxy's 404 makes the listener hear -1 instead of
        // -3.
        String elsewhere = "http://radio.example.com:8010/gone";
        assertEquals(Arrays.asList(elsewhere, -1, StreamInfo.empty()), fetch(elsewhere));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() {
        server.serve(STATUS_PAGE, "text/html", "<html><body>12,1,30,100,9,128,Song</body></html>");
        for (int s = 0; s < SCREENS.size(); s++) {
            Activity screen = host.open(SCREENS.get(s), null);
            // The fetch waits until the test lets it run, so that the cancel comes first.
            PausedExecutorService background = new PausedExecutorService();
            ShadowPausedAsyncTask.overrideExecutor(background);
            int asked = statusRequests();
            Dialog progress = trackInfo(screen, 2);
            progress.cancel();
            host.settle();
            // The queued fetch is run only after the cancel has settled on the main looper.
            background.runAll();
            host.settle();
            // The latest dialog is still the cancelled progress dialog, so no info dialog was
            // shown after the cancel.
            assertSame(progress, ShadowDialog.getLatestDialog());
            assertFalse(progress.isShowing());
            // The server saw no new request, so the cancelled fetch never went out.
            assertEquals(asked, statusRequests());

            // The next request builds a new progress dialog and shows the info.
            assertNotSame(progress, trackInfo(screen, 2));
            // The paused executor still holds the new fetch, so it must be run before the info can
            // show.
            background.runAll();
            assertInfo(shownInfo(), TITLES[s][2] + "\n\nSong", null, null, null, STATUS_LINES,
                    DESCRIPTIONS[s][2]);
            // Null puts back the default executor for the next screen and later tests.
            ShadowPausedAsyncTask.overrideExecutor(null);
            host.closeAll();
        }
    }

    @Test
    public void turningTheDeviceKeepsTheDialogAndItsScroll() {
        // 400 repetitions make the title far taller than the scroll view, so there is room to
        // scroll to 60.
        StringBuilder words = new StringBuilder("A long song title");
        for (int i = 0; i < 400; i++) {
            words.append(" that wraps over many lines");
        }
        String song = words.toString();
        server.serve(STATUS_PAGE, "text/html",
                "<html><body>12,1,30,100,9,128," + song + "</body></html>");
        for (int s = 0; s < SCREENS.size(); s++) {
            // setup runs the screen through create, start and resume; this controller is destroyed
            // by the test itself at the end of each pass.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    SCREENS.get(s), new Intent(Intent.ACTION_MAIN)
                            .addCategory(Intent.CATEGORY_LAUNCHER)).setup();
            host.settle();
            trackInfo(controller.get(), 2);
            ScrollView scroll = shownInfo().findViewById(R.id.scrollview);
            // Layout has to run first: before it the content has no height and scrollTo would stay
            // at 0.
            frame();
            scroll.scrollTo(0, 60);
            assertEquals(60, scroll.getScrollY());

            // The restored dialog must show the same texts and the same scroll offset of 60.
            turn(controller);
            Dialog restored = ShadowDialog.getLatestDialog();
            assertTrue(restored.isShowing());
            assertInfo(restored, TITLES[s][2] + "\n\n" + song, null, null, null, STATUS_LINES,
                    DESCRIPTIONS[s][2]);
            assertEquals(60, ((ScrollView) restored.findViewById(R.id.scrollview)).getScrollY());

            ((android.support.v7.app.AlertDialog) restored)
                    .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.settle();
            assertFalse(restored.isShowing());

            // Turned while the progress dialog shows, the screen fetches and shows the info.
            trackInfo(controller.get(), 2);
            // Turned while the progress dialog shows, the recreated screen must still end with the
            // info dialog.
            turn(controller);
            assertInfo(shownInfo(), TITLES[s][2] + "\n\n" + song, null, null, null,
                    STATUS_LINES, DESCRIPTIONS[s][2]);
            // The screen is torn down here, since each pass builds its own controller.
            controller.pause().stop().destroy();
            host.settle();
        }
    }

    @Test
    public void turnedWhileTheFeedScreensBundledFileIsReadItShowsTheTagsOnceItsPlaylistIsBack() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        addTags("asset");
        PausedExecutorService background = new PausedExecutorService();
        ActivityController<? extends Activity> controller = turnWhileTheFirstTagsAreRead(background);
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        // The turned screen's playlist request is handed to the playlist manager only while
        // waitFor runs.
        host.waitFor("the playlist", () -> list.getAdapter() != null);
        // The tag read held since before the turn finishes only after the playlist is back.
        background.runAll();
        ShadowPausedAsyncTask.overrideExecutor(null);

        // Row 0 of Audio459921, the third screen, so TITLES[2] and DESCRIPTIONS[2] apply.
        assertInfo(shownInfo(), TITLES[2][0], "Aitana", "Songs", "1999", null, DESCRIPTIONS[2][0]);
        controller.pause().stop().destroy();
        host.settle();
    }

    @Test
    public void aRestoredTrackInfoCancelledWhileThePlaylistIsAwaitedStaysClosed() {
        PausedExecutorService background = new PausedExecutorService();
        ActivityController<? extends Activity> controller = turnWhileTheFirstTagsAreRead(background);
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        // After the turn the recreated screen shows a progress dialog again for the read still
        // running.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        ShadowDialog.getLatestDialog().cancel();
        host.waitFor("the playlist", () -> list.getAdapter() != null);
        background.runAll();
        ShadowPausedAsyncTask.overrideExecutor(null);
        host.settle();

        // Neither the progress dialog nor a late info dialog may show after the cancel.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) assertFalse(dialog.isShowing());
        controller.pause().stop().destroy();
        host.settle();
    }

    /**
     * The three keys registered here are the artist, album and year that the info dialog shows.
     */
    private static void addTags(String source) {
        ShadowMediaMetadataRetriever.addMetadata(source,
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Aitana");
        ShadowMediaMetadataRetriever.addMetadata(source,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Songs");
        ShadowMediaMetadataRetriever.addMetadata(source,
                MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    }

    /** Picks Track info in the row's menu; returns the progress dialog that it shows. */
    private Dialog trackInfo(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Each check runs a frame first, so the list can lay out and bind its rows while waitFor
        // polls.
        host.waitFor("the rows",
                () -> list.getAdapter() != null && frame(list).getChildCount() > 0);
        // A row that is not bound has no view holder; scrolling to it and running a frame binds
        // it.
        if (list.findViewHolderForAdapterPosition(position) == null) {
            list.scrollToPosition(position);
            frame();
        }
        // Filling a ContextMenuBuilder from the row's view builds the menu that a long press
        // would.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        MenuItem item = find(menu, "Track info");
        // The screen must report the item as handled.
        assertTrue(screen.onContextItemSelected(item));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertTrue(progress.isShowing());
        return progress;
    }

    private static MenuItem find(Menu menu, String title) {
        // The titles seen so far go into the failure message when no entry matches.
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                return menu.getItem(i);
            }
            titles.add(menu.getItem(i).getTitle().toString());
        }
        throw new AssertionError("no entry " + title + " in " + titles);
    }

    /** Waits for the track info dialog, once the progress dialog is gone. */
    private Dialog shownInfo() {
        host.waitFor("the track info dialog", () -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            // A hidden dialog does not count, so an info dialog already dismissed does not end the
            // wait.
            return !(latest instanceof ProgressDialog) && latest.isShowing();
        });
        Dialog info = ShadowDialog.getLatestDialog();
        // Exactly one dialog may show: the info dialog; every earlier one must be hidden.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertTrue(dialog == info || !dialog.isShowing());
        }
        return info;
    }

    /** Checks the dialog's texts; null stands for a part that doesn't show. */
    private static void assertInfo(Dialog info, String title, String artist, String album,
            String year, String shoutcast, String description) {
        assertEquals(title, text(info, R.id.title_text));
        assertPart(info, artist, R.id.artist_heading, R.id.artist_text);
        assertPart(info, album, R.id.album_heading, R.id.album_text);
        assertPart(info, year, R.id.year_heading, R.id.year_text);
        assertPart(info, shoutcast, R.id.shoutcast_heading, R.id.shoutcast_text);
        assertPart(info, description, R.id.description_heading, R.id.description_text);
    }

    private static void assertPart(Dialog info, String expected, int heading, int text) {
        // A missing part must hide both its heading and its text.
        int visibility = expected == null ? View.GONE : View.VISIBLE;
        assertEquals(visibility, info.findViewById(heading).getVisibility());
        assertEquals(visibility, info.findViewById(text).getVisibility());
        if (expected != null) {
            assertEquals(expected, text(info, text));
        }
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Opens Audio459921 and asks for its first track's info, whose tags are still being read
     * (on background) when the device turns. The turned screen asks for its playlist again and
     * gets it by broadcast; the request is handed to the playlist manager only in waitFor.
     */
    private ActivityController<? extends Activity> turnWhileTheFirstTagsAreRead(
            PausedExecutorService background) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Audio459921.class, new Intent(Intent.ACTION_MAIN)).setup();
        host.settle();
        // The executor is swapped before the request, so the tag read is still queued when the
        // device turns.
        ShadowPausedAsyncTask.overrideExecutor(background);
        trackInfo(controller.get(), 0);
        // The appended qualifier switches to landscape, and configurationChange recreates the
        // screen with it.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange().visible();
        return controller;
    }

    /** Turns the device: the screen is recreated in landscape. */
    private void turn(ActivityController<? extends Activity> controller) {
        // The next orientation is chosen from the current one, so repeated turns alternate between
        // landscape and portrait.
        boolean landscape = RuntimeEnvironment.getApplication().getResources().getConfiguration()
                .orientation == Configuration.ORIENTATION_LANDSCAPE;
        RuntimeEnvironment.setQualifiers(landscape ? "+port" : "+land");
        controller.configurationChange().visible();
        host.settle();
        frame();
    }

    /** Runs the next frame, in which views lay themselves out. */
    private static void frame() {
        // Advances the main looper's clock by 20 ms and runs whatever comes due in that time,
        // layout passes included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /**
     * Returns the list so that a frame can run inside the waitFor condition.
     */
    private static RecyclerView frame(RecyclerView list) {
        frame();
        return list;
    }

    private int statusRequests() {
        // Only exact matches of the status page url are counted.
        return Collections.frequency(server.requests, STATUS_PAGE);
    }

    /** Runs an HtmlFetchTask for the stream; returns what its listener heard, in order. */
    private List<Object> fetch(String stream) {
        List<Object> heard = new ArrayList<>();
        // Both callbacks append to the same list, so the order of the calls is kept.
        new HtmlFetchTask(new HtmlFetchTask.Listener() {
            @Override
            public void onStreamInfo(StreamInfo streamInfo) {
                heard.add(streamInfo);
            }

            @Override
            public void onError(String url, int code) {
                heard.add(url);
                heard.add(code);
            }
        }).execute(stream);
        // The wait ends only when a StreamInfo is the last item; on the error path it comes after
        // the url and the code, so both calls are caught.
        host.waitFor("the status page",
                () -> !heard.isEmpty() && heard.get(heard.size() - 1) instanceof StreamInfo);
        return heard;
    }
}
