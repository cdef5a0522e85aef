/*
 * Checks playback through AudioService on each screen: rows are tapped, control bar views clicked,
 * options menu items chosen, and the shadow MediaPlayer is driven to completion or error. After
 * each step host.settle() lets the main thread catch up before the assertions read the service and
 * the views. The create listener keeps only the newest player shadow, so complete() and the
 * assertions act on the player made last. Most tests repeat their steps on all three screens and
 * close the host between passes, while the service is looked up once in setUp.
 */
package com.galdezo.Aitana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Playback through the three screens bound to AudioService: tapping rows, the control bar, the
 * options menu, the end of a track and player errors. MediaPlayer is Robolectric's shadow; the
 * test keeps the shadow of the player that the service made last.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private static final List<Class<? extends Activity>> SCREENS =
            Arrays.asList(Audio459888.class, Audio459910.class, Audio459921.class);

    private TestServer server;
    private AndroidHost host;
    private AudioService service;
    /**
     * Replaced by the create listener each time a MediaPlayer is made.
     */
    private ShadowMediaPlayer player;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        host = new AndroidHost();
        service = host.service(AudioService.class);
        // Set before anything plays, so that no created player is missed.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
    }

    @After
    public void tearDown() {
        host.closeAll();
        server.close();
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() {
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = open(type, null);
            tap(screen, 0);

            // The test expects each track to report 3000 ms, which the total time shows as 0:03
            // and the seek bar uses as its maximum.
            assertPlaying(screen, 0);
            assertEquals(item(screen, 0).title, text(screen, R.id.track_title));
            assertEquals("0:03", text(screen, R.id.time_total));
            SeekBar seekBar = screen.findViewById(R.id.seekbar);
            assertTrue(seekBar.isEnabled());
            assertEquals(3000, seekBar.getMax());
            // After 1000 ms of looper time the bar must be at 1000 or more and the time must read
            // 0:01.
            elapse(1000);
            assertTrue(seekBar.getProgress() >= 1000);
            assertEquals("0:01", text(screen, R.id.time_current));
            // The playing row shows the play icon, and the other rows show none (0).
            assertEquals(android.R.drawable.ic_media_play, rowState(screen, 0));
            assertEquals(0, rowState(screen, 1));
            assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
            assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
            // The service's foreground notification must name the playing track.
            assertEquals(item(screen, 0).title, shadowOf(service).getLastForegroundNotification()
                    .extras.getString(Notification.EXTRA_TITLE));
            host.closeAll();
        }
    }

    @Test
    public void pausePausesAndTheTimeBlinks() {
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = open(type, null);
            tap(screen, 0);
            click(screen, R.id.pause);

            assertEquals(AudioService.PlayerState.Paused, service.getState());
            // The shadow player must really be paused, not only the service state.
            assertFalse(player.isReallyPlaying());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
            assertEquals(android.R.drawable.ic_media_pause, rowState(screen, 0));
            View time = screen.findViewById(R.id.time_current);
            // The current time blinks while paused: hidden after 500 ms, shown again after another
            // 500 ms.
            elapse(500);
            assertEquals(View.INVISIBLE, time.getVisibility());
            elapse(500);
            assertEquals(View.VISIBLE, time.getVisibility());
            host.closeAll();
        }
    }

    @Test
    public void playResumesThePausedTrack() {
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = open(type, null);
            tap(screen, 0);
            ShadowMediaPlayer paused = player;
            elapse(1000);
            click(screen, R.id.pause);
            click(screen, R.id.play);

            assertPlaying(screen, 0);
            // Resuming keeps the same player rather than making a new one, so the position of at
            // least 1000 ms carries over.
            assertSame(paused, player);
            assertTrue(service.getSeekPosition() >= 1000);
            elapse(500);
            // Playing again stops the blinking, so the time is visible after 500 ms.
            assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
            host.closeAll();
        }
    }

    @Test
    public void nextAndPreviousMoveThroughThePlaylist() {
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = open(type, null);
            tap(screen, 0);
            click(screen, R.id.next);
            assertPlaying(screen, 1);
            assertEquals(item(screen, 1).title, text(screen, R.id.track_title));
            click(screen, R.id.prev);
            assertPlaying(screen, 0);
            assertEquals(item(screen, 0).title, text(screen, R.id.track_title));
            host.closeAll();
        }
    }

    @Test
    public void movingTheSeekBarSeeks() {
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = open(type, null);
            tap(screen, 0);
            SeekBar seekBar = screen.findViewById(R.id.seekbar);
            // Calls the listener directly with fromUser true, as a drag to 1500 ms would.
            shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
            host.settle();

            int position = service.getSeekPosition();
            // A 100 ms window allows for time passing while settling; 1500 ms shows as 0:01
            // because only whole seconds are shown.
            assertTrue(position >= 1500 && position < 1600);
            assertEquals("0:01", text(screen, R.id.time_current));
            host.closeAll();
        }
    }

    @Test
    public void theEndOfATrackFollowsTheShuffleChosenOnTheScreen() {
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = open(type, null);
            int last = list(screen).getAdapter().getItemCount() - 1;
            tap(screen, last);
            choose(screen, R.id.repeat_mode_off);
            choose(screen, R.id.shuffle_mode_on);

            // Shuffled, the playing track leads the play order: the others follow it once each.
            HashSet<String> played = new HashSet<>();
            played.add(service.getCurrentItem().uri);
            // With 3 rows, last is 2: each of two completions must play a track not yet in played,
            // and with repeat off the third completion stops playback.
            for (int i = 0; i < last; i++) {
                complete();
                assertEquals(AudioService.PlayerState.Playing, service.getState());
                assertTrue(played.add(service.getCurrentItem().uri));
            }
            complete();
            assertEquals(AudioService.PlayerState.Stopped, service.getState());
            host.closeAll();
        }
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        Activity screen = open(Audio459888.class, null);
        // Audio459888 has three rows: with repeat off, the end of row 0 moves to row 1 and the end
        // of the last row stops.
        choose(screen, R.id.repeat_mode_off);
        tap(screen, 0);
        complete();
        assertPlaying(screen, 1);
        tap(screen, 2);
        complete();
        assertEquals(AudioService.PlayerState.Stopped, service.getState());

        // Repeat one replays row 2, on a new player, which assertNotSame checks.
        choose(screen, R.id.repeat_mode_single);
        tap(screen, 2);
        ShadowMediaPlayer first = player;
        complete();
        assertPlaying(screen, 2);
        assertNotSame(first, player);

        // Repeat all wraps from the last row back to row 0.
        choose(screen, R.id.repeat_mode_all);
        complete();
        assertPlaying(screen, 0);
    }

    @Test
    public void stopInTheMenuStops() {
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = open(type, null);
            tap(screen, 0);
            choose(screen, R.id.stop);

            assertEquals(AudioService.PlayerState.Stopped, service.getState());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
            // Stopping rewinds the shown time to 0:00 and removes the row's state icon.
            assertEquals("0:00", text(screen, R.id.time_current));
            assertEquals(0, rowState(screen, 0));
            host.closeAll();
        }
    }

    @Test
    public void shareInTheMenuNamesThePlayingTrack() {
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = open(type, null);
            tap(screen, 1);
            choose(screen, R.id.share);

            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // The screen may wrap the send intent in a chooser; the inner intent is then read from
            // EXTRA_INTENT.
            if (Intent.ACTION_CHOOSER.equals(started.getAction())) {
                started = started.getParcelableExtra(Intent.EXTRA_INTENT);
            }
            assertEquals(Intent.ACTION_SEND, started.getAction());
            AudioItem track = item(screen, 1);
            // The shared text is "Listening to ", the title, a space and the track's url.
            assertEquals("Listening to " + track.title + " " + track.uri,
                    started.getStringExtra(Intent.EXTRA_TEXT));
            host.closeAll();
        }
    }

    @Test
    public void aScreenOpenedWithAutoPlayTrackPlaysIt() {
        for (Class<? extends Activity> type : SCREENS) {
            // AutoPlayTrack names the row to play once the screen opens, here row 1.
            Intent extras = new Intent().putExtra("AutoPlayTrack", 1);
            Activity screen = open(type, extras);
            host.waitFor("the track", () -> service.isPlaying());

            assertPlaying(screen, 1);
            assertEquals(item(screen, 1).title, text(screen, R.id.track_title));
            // A screen's pending track waits while another screen's track plays.
            choose(screen, R.id.stop);
            host.closeAll();
        }
    }

    @Test
    public void aScreenOpenedWithAutoPlayTrackDoesNotPlayItAgainWhenRecreated() {
        for (Class<? extends Activity> type : SCREENS) {
            // Built with Robolectric instead of through host, so the test drives this activity's
            // lifecycle itself.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type,
                    new Intent(Intent.ACTION_MAIN).putExtra("AutoPlayTrack", 1)).setup();
            host.waitFor("the track", () -> service.isPlaying());
            choose(controller.get(), R.id.stop);

            // The recreated activity gets the same intent with its AutoPlayTrack extra; the
            // service must stay stopped, so the extra is acted on only once.
            RecyclerView list = list(controller.recreate().get());
            host.waitFor("the rows", () -> list.getAdapter() != null
                    && list.getAdapter().getItemCount() > 2);

            assertEquals(AudioService.PlayerState.Stopped, service.getState());
            // Ends the activity through its own controller, since host did not open it.
            controller.pause().stop().destroy();
            host.settle();
        }
    }

    @Test
    public void theModeIndicatorsAndMenuSetTheModesAndTheScreenKeepsThem() {
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = open(type, null);
            tap(screen, 0);
            // Menu choices set shuffle on and repeat one, and the repeat indicator shows the
            // repeat-one icon.
            choose(screen, R.id.shuffle_mode_on);
            choose(screen, R.id.repeat_mode_single);
            assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
            assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
            assertEquals(R.drawable.ic_repeat_one_black_24dp, drawable(screen, R.id.indicator_repeat));

            // Each indicator click moves its mode on: shuffle from SHUFFLE to SEQUENTIAL, repeat
            // from ONE_TRACK to ALL_TRACKS, which shows the plain repeat icon.
            click(screen, R.id.indicator_shuffle);
            click(screen, R.id.indicator_repeat);
            assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
            assertEquals(R.drawable.ic_repeat_black_24dp, drawable(screen, R.id.indicator_repeat));

            host.closeAll();
            // Reopened after the host is closed, the screen must show the same modes as checked
            // menu items.
            screen = open(type, null);
            assertTrue(menuItem(screen, R.id.shuffle_mode_off).isChecked());
            assertTrue(menuItem(screen, R.id.repeat_mode_all).isChecked());
            ImageView play = screen.findViewById(R.id.play);
            ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
            ImageView repeat = screen.findViewById(R.id.indicator_repeat);
            // Repeat all is tinted like the play button; shuffle off is tinted differently.
            assertEquals(play.getColorFilter(), repeat.getColorFilter());
            assertFalse(play.getColorFilter().equals(shuffle.getColorFilter()));
            host.closeAll();
        }
    }

    @Test
    public void anExpandedPlaylistKeepsTheTrackThatPlays() {
        Activity screen = open(Audio459921.class, null);
        tap(screen, 1);
        Playlist before = service.getPlaylist();
        // Refresh makes the feed screen replace its playlist; the wait compares instances, so any
        // new Playlist object ends it.
        choose(screen, R.id.refresh);
        host.waitFor("the expanded playlist", () -> service.getPlaylist() != before);

        assertPlaying(screen, 1);
        // The new playlist must keep row 1 as current, and the track must keep playing.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(android.R.drawable.ic_media_play, rowState(screen, 1));
    }

    @Test
    public void aPlayerErrorIsBroadcastAndShownAsTheTitle() {
        // The receiver stays registered for all passes, so each pass checks the last message it
        // received.
        List<String> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.galdezo.Aitana.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        errors.add(intent.getStringExtra("com.galdezo.Aitana.extra.ERROR_MESSAGE"));
                    }
                }, filter);
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = open(type, null);
            tap(screen, 0);
            // Fires the error listener of the player made for the tapped track.
            player.invokeErrorListener(1, 0);
            host.settle();

            String message = "Unable to play " + item(screen, 0).title;
            assertEquals(message, errors.get(errors.size() - 1));
            assertEquals(message, text(screen, R.id.track_title));
            assertEquals(AudioService.PlayerState.Stopped, service.getState());
            host.closeAll();
        }
    }

    /** Opens a screen and waits for its rows. */
    private Activity open(Class<? extends Activity> type, Intent extras) {
        Activity screen = host.open(type, extras);
        RecyclerView list = list(screen);
        // More than two rows and at least one laid-out child must exist before a test taps rows or
        // reads their views.
        host.waitFor(type.getSimpleName() + "'s rows", () -> list.getAdapter() != null
                && list.getAdapter().getItemCount() > 2
                && list.getChildCount() > 0);
        return screen;
    }

    private static RecyclerView list(Activity screen) {
        return screen.findViewById(R.id.recycler);
    }

    private static AudioItem item(Activity screen, int row) {
        // Casts the adapter to TrackListAdapter to get the row's item.
        return ((TrackListAdapter) list(screen).getAdapter()).getItem(row);
    }

    /** Taps a row, scrolled into view first. */
    private void tap(Activity screen, int row) {
        row(screen, row).performClick();
        host.settle();
    }

    private View row(Activity screen, int row) {
        RecyclerView list = list(screen);
        // Scrolling and settling lays out the row so its view holder exists; a row off screen
        // would have none.
        list.scrollToPosition(row);
        host.settle();
        return list.findViewHolderForAdapterPosition(row).itemView;
    }

    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    /** The options menu's item as the screen last prepared it. */
    private MenuItem menuItem(Activity screen, int id) {
        // Invalidating and settling lets the screen prepare its menu again, so checked states
        // reflect the current modes.
        screen.invalidateOptionsMenu();
        host.settle();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        return toolbar.getMenu().findItem(id);
    }

    private void choose(Activity screen, int id) {
        // Calls the screen's handler directly with the toolbar menu's item.
        screen.onOptionsItemSelected(menuItem(screen, id));
        host.settle();
    }

    /** Lets the current track play to its end. */
    private void complete() {
        // Acts on the newest player, which belongs to the current track.
        player.invokeCompletionListener();
        host.settle();
    }

    /** Lets time pass on the main thread. */
    private void elapse(int millis) {
        // Advances the main looper clock and runs what falls due before settling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    private void assertPlaying(Activity screen, int row) {
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        // The shadow must really be playing, not just the service state.
        assertTrue(player.isReallyPlaying());
        assertEquals(item(screen, row).uri, service.getCurrentItem().uri);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static int drawable(Activity screen, int id) {
        // The resource id that the drawable was created from, compared with R.drawable ids.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The state icon that a row shows, 0 for none. */
    private int rowState(Activity screen, int row) {
        ImageView state = row(screen, row).findViewById(R.id.state);
        // Returns 0 when the state icon is hidden.
        return state.getVisibility() == View.VISIBLE
                ? shadowOf(state.getDrawable()).getCreatedFromResId() : 0;
    }
}
