/*
 * Drives the context menu of each screen's track rows to set a ringtone, notification sound or
 * alarm sound, under Robolectric with external storage marked as mounted. KINDS, ENTRIES, FOLDERS
 * and FLAGS are parallel arrays indexed by one kind number from 0 to 2, so kind 1 stands for the
 * notification type, its menu text, its folder and its media store flag. pick builds a row's menu
 * and selects an entry, and ringtoneServiceStarted drains the queue of started services. assertSet
 * then waits for the default sound to change and checks the media store row and the copied bytes
 * through assertSound. answer, click and returnFromWriteSettings play the user's and Android's
 * part in the permission flows.
 */
package com.galdezo.Aitana;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Ringtone, Notification sound and Alarm sound from each screen's row menu: SetRingtoneService
 * copies the track into the kind's shared folder and makes it the default, through the screen's
 * write-settings and storage permission flow; a live stream, a missing phone and a refusal set
 * nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * Every screen is checked in the same way, so each must have at least the three rows ASSET,
     * REMOTE and LIVE.
     */
    private static final List<Class<? extends Activity>> SCREENS =
            Arrays.asList(Audio459888.class, Audio459910.class, Audio459921.class);
    /**
     * KINDS, ENTRIES, FOLDERS and FLAGS must stay in the same order, because one index picks an
     * entry from each.
     */
    private static final int[] KINDS = {RingtoneManager.TYPE_RINGTONE,
            RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    private static final int[] ENTRIES = {R.string.audio_context_menu_ringtone,
            R.string.audio_context_menu_notification_sound,
            R.string.audio_context_menu_alarm_sound};
    private static final String[] FOLDERS = {Environment.DIRECTORY_RINGTONES,
            Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
    private static final String[] FLAGS = {MediaStore.Audio.Media.IS_RINGTONE,
            MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
    private static final String PREFIX = "com.galdezo.Aitana.SetRingtoneService.";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Row positions in each screen's list: a bundled file, a remote file and a live stream. open
     * also uses LIVE as the child count that a screen must exceed.
     */
    private static final int ASSET = 0;
    private static final int REMOTE = 1;
    private static final int LIVE = 2;

    private final Application app = RuntimeEnvironment.getApplication();
    private TestServer server;
    private AndroidHost host;

    @Before
    public void setUp() throws Exception {
        // External storage is marked as mounted before every test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new TestServer();
        host = new AndroidHost();
    }

    @After
    public void tearDown() {
        host.closeAll();
        server.close();
    }

    @Test
    public void eachKindIsSetFromABundledAndFromARemoteFile() throws IOException {
        // Storage is granted up front, so a pick goes straight to the service without a permission
        // request.
        shadowOf(app).grantPermissions(STORAGE);
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = open(type);
            for (int row : new int[] {ASSET, REMOTE}) {
                // Read once per row. For the remote row, this call also makes the server serve
                // those bytes before any pick.
                byte[] bytes = trackBytes(screen, row);
                for (int kind = 0; kind < KINDS.length; kind++) {
                    // The default before the pick, so assertSet can tell when it changes.
                    Uri before = defaultSound(KINDS[kind]);
                    pick(screen, row, ENTRIES[kind]);
                    assertSet(screen, row, kind, before, bytes);
                }
            }
        }
    }

    @Test
    public void settingASoundAgainReplacesItsRowAndKeepsTheOthers() throws IOException {
        shadowOf(app).grantPermissions(STORAGE);
        Activity screen = open(Audio459888.class);
        byte[] bytes = trackBytes(screen, ASSET);
        // Ringtone, then alarm, then ringtone again. The second ringtone replaces the first one's
        // media store row, which leaves two rows.
        for (int kind : new int[] {0, 2, 0}) {
            Uri before = defaultSound(KINDS[kind]);
            pick(screen, ASSET, ENTRIES[kind]);
            assertSet(screen, ASSET, kind, before, bytes);
        }
        // The alarm set between the two ringtones is still in place, with its bytes.
        assertSound("the alarm", 2, bytes);
        try (Cursor rows = app.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(2, rows.getCount());
        }
    }

    @Test
    public void aDownloadThatFailsReportsAnErrorAndKeepsTheCurrentSound() throws IOException {
        shadowOf(app).grantPermissions(STORAGE);
        List<String> broadcasts = new ArrayList<>();
        // Collects the service's success and error actions in order, so assertFails can require
        // ERROR alone.
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = open(type);
            // the server answers 404: the remote file isn't served
            assertFails(screen, R.string.audio_context_menu_ringtone, broadcasts);
            assertEquals(type.getSimpleName(), screen.getString(R.string.unable_to_set_ringtone),
                    ShadowToast.getTextOfLatestToast());
        }
        // After the failures on every screen, no ringtone was set and no file reached the media
        // store.
        assertNull(defaultSound(RingtoneManager.TYPE_RINGTONE));
        try (Cursor rows = app.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }

        // the file is the notification sound when its download fails: that sound stays
        Activity screen = open(Audio459888.class);
        // Serves the remote file and sets it as the notification sound, so there is a sound to
        // keep.
        byte[] bytes = trackBytes(screen, REMOTE);
        pick(screen, REMOTE, R.string.audio_context_menu_notification_sound);
        assertSet(screen, REMOTE, 1, null, bytes);
        Uri sound = defaultSound(RingtoneManager.TYPE_NOTIFICATION);
        // Null content for the same file makes the second download of it fail.
        server.serve(trackFile(screen, REMOTE), "audio/mpeg", null);
        assertFails(screen, R.string.audio_context_menu_notification_sound, broadcasts);
        // The earlier notification sound stays the default, and its file still holds the first
        // bytes.
        assertEquals(sound, defaultSound(RingtoneManager.TYPE_NOTIFICATION));
        assertSound("the notification sound", 1, bytes);
    }

    @Test
    public void aLiveStreamIsRefusedWithTheScreensToast() {
        shadowOf(app).grantPermissions(STORAGE);
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = open(type);
            // The live row is refused on the screen itself, with a toast naming the kind, and no
            // service starts.
            pick(screen, LIVE, R.string.audio_context_menu_alarm_sound);
            assertEquals(type.getSimpleName(), screen.getString(R.string.unable_to_set_live_stream,
                    screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
            assertFalse(type.getSimpleName(), ringtoneServiceStarted());
        }
        // No alarm sound was set on any screen.
        assertNull(defaultSound(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void withoutAPhoneTheRingtoneEntryIsMissing() {
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = open(type);
            // Set after opening, because rowMenu builds a new menu on each call. A phone type of
            // none must hide only the ringtone entry.
            shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
                    .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            Menu menu = rowMenu(screen, ASSET);
            assertNull(type.getSimpleName(),
                    find(menu, screen, R.string.audio_context_menu_ringtone));
            assertNotNull(find(menu, screen, R.string.audio_context_menu_notification_sound));
            assertNotNull(find(menu, screen, R.string.audio_context_menu_alarm_sound));
        }
    }

    @Test
    public void theWriteSettingsScreenComesFirstWhenSettingsCantBeWritten() throws IOException {
        shadowOf(app).grantPermissions(STORAGE);
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = open(type);
            // Refused on the settings screen: nothing is set.
            setCanWrite(screen, false);
            pick(screen, ASSET, R.string.audio_context_menu_notification_sound);
            // The settings screen returns while writing is still off, so neither the service nor a
            // storage request follows.
            returnFromWriteSettings(screen);
            assertFalse(type.getSimpleName(), ringtoneServiceStarted());
            assertNull(shadowOf(screen).getLastRequestedPermission());

            // Granted there: the sound is set.
            Uri before = defaultSound(RingtoneManager.TYPE_ALARM);
            pick(screen, ASSET, R.string.audio_context_menu_alarm_sound);
            // Writing is allowed while the settings screen is open, so on return the pending alarm
            // pick goes on.
            setCanWrite(screen, true);
            returnFromWriteSettings(screen);
            assertSet(screen, ASSET, 2, before, trackBytes(screen, ASSET));
        }
        // The notification pick that was refused never took effect.
        assertNull(defaultSound(RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void aGrantedStoragePermissionSetsTheSound() throws IOException {
        for (Class<? extends Activity> type : SCREENS) {
            // Denied again on every pass, because the previous screen's answer granted it.
            shadowOf(app).denyPermissions(STORAGE);
            Activity screen = open(type);
            Uri before = defaultSound(RingtoneManager.TYPE_NOTIFICATION);
            pick(screen, ASSET, R.string.audio_context_menu_notification_sound);
            // With storage denied, the pick asks for the permission instead of starting the
            // service.
            assertFalse(ringtoneServiceStarted());
            answer(screen, PackageManager.PERMISSION_GRANTED);
            assertSet(screen, ASSET, 1, before, trackBytes(screen, ASSET));
        }
    }

    @Test
    public void aDeniedStoragePermissionSetsNothing() {
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = open(type);
            // Storage is never granted in this test, so the pick asks for it.
            pick(screen, ASSET, R.string.audio_context_menu_ringtone);
            answer(screen, PackageManager.PERMISSION_DENIED);
            assertFalse(type.getSimpleName(), ringtoneServiceStarted());
        }
        assertNull(defaultSound(RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void theRationaleDialogComesBeforeTheRequestWhenAndroidAsksForOne() throws IOException {
        // With a rationale requested, the screen must show its own dialog before asking Android.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        for (Class<? extends Activity> type : SCREENS) {
            shadowOf(app).denyPermissions(STORAGE);
            Activity screen = open(type);
            // Turned down: no request, nothing set.
            pick(screen, ASSET, R.string.audio_context_menu_alarm_sound);
            click(screen, R.string.file_save_permission_request, DialogInterface.BUTTON_NEGATIVE);
            assertNull(type.getSimpleName(), shadowOf(screen).getLastRequestedPermission());
            assertFalse(ringtoneServiceStarted());

            // Accepted: Android asks, and a granted answer sets the sound.
            Uri before = defaultSound(RingtoneManager.TYPE_ALARM);
            pick(screen, ASSET, R.string.audio_context_menu_alarm_sound);
            click(screen, R.string.file_save_permission_request, DialogInterface.BUTTON_POSITIVE);
            answer(screen, PackageManager.PERMISSION_GRANTED);
            assertSet(screen, ASSET, 2, before, trackBytes(screen, ASSET));
        }
    }

    private Activity open(Class<? extends Activity> type) {
        Activity screen = host.open(type, null);
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Waits for more than LIVE children, that is, at least three rows, so the ASSET, REMOTE
        // and LIVE rows all exist.
        host.waitFor(type.getSimpleName() + "'s rows", () -> list.getChildCount() > LIVE);
        return screen;
    }

    private static Menu rowMenu(Activity screen, int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Uses Android's internal menu class directly. createContextMenu fills it with the entries
        // the row's view registers.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.getChildAt(row).createContextMenu(menu);
        return menu;
    }

    private static MenuItem find(Menu menu, Activity screen, int entry) {
        for (int i = 0; i < menu.size(); i++) {
            // Matches entries by their shown title rather than by id, so a screen's own ids don't
            // matter. The result is null when no title matches.
            if (screen.getString(entry).equals(String.valueOf(menu.getItem(i).getTitle()))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Builds the row's context menu, as a long press does, and picks the entry from it. */
    private void pick(Activity screen, int row, int entry) {
        MenuItem item = find(rowMenu(screen, row), screen, entry);
        assertNotNull(screen.getString(entry), item);
        // The screen must report the selection as handled. Idling the main looper then runs the
        // work the selection posted.
        assertTrue(screen.onContextItemSelected(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The track's name in the screen's data. */
    private static String trackFile(Activity screen, int row) {
        String name = screen.getClass().getSimpleName();
        // Looks up the array named after the class, such as Audio459888_track_files, and takes the
        // entry at the row.
        return screen.getResources().getStringArray(screen.getResources().getIdentifier(
                name + "_track_files", "array", screen.getPackageName()))[row];
    }

    /** The bundled file's bytes; for a remote track, the bytes that the server answers with. */
    private byte[] trackBytes(Activity screen, int row) throws IOException {
        // Always reads the ASSET row's bundled file. The remote row reuses those bytes.
        String asset = screen.getClass().getSimpleName() + "/" + trackFile(screen, ASSET);
        byte[] bytes;
        try (InputStream in = app.getAssets().open(asset)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            bytes = out.toByteArray();
        }
        if (row == REMOTE) {
            // half the tone, so that a copy of the bundled file doesn't pass for it
            bytes = Arrays.copyOf(bytes, bytes.length / 2);
            // ISO-8859-1 maps each byte from 0 to 255 to one char, so the String holds exactly one
            // char per byte.
            server.serve(trackFile(screen, row), "audio/mpeg",
                    new String(bytes, StandardCharsets.ISO_8859_1));
        }
        return bytes;
    }

    private Uri defaultSound(int kind) {
        // The stored default for the kind, or null when none has been set.
        return RingtoneManager.getActualDefaultRingtoneUri(app, kind);
    }

    /**
     * Checks that the service was started, waits for it to make a new default of the kind, checks
     * that default and waits for the screen's toast.
     */
    private void assertSet(Activity screen, int row, int kind, Uri before, byte[] bytes)
            throws IOException {
        // Labels every assertion with the screen, row and folder, such as Audio459888 row 1
        // Notifications.
        String what = screen.getClass().getSimpleName() + " row " + row + " " + FOLDERS[kind];
        assertTrue(what, ringtoneServiceStarted());
        // Waits for any change from before, because the new URI can't be known in advance.
        host.waitFor(what, () -> !Objects.equals(before, defaultSound(KINDS[kind])));
        assertSound(what, kind, bytes);
        host.waitFor(what + "'s toast", () -> screen.getString(R.string.ringtone_set)
                .equals(ShadowToast.getTextOfLatestToast()));
        // Cleared so the next check can't pass on this toast.
        ShadowToast.reset();
    }

    /**
     * Picks the entry on the remote file's row, checks that the service was started and waits for
     * its answer: ERROR alone.
     */
    private void assertFails(Activity screen, int entry, List<String> broadcasts) {
        // Cleared first, so only the broadcasts from this pick count.
        broadcasts.clear();
        pick(screen, REMOTE, entry);
        assertTrue(ringtoneServiceStarted());
        host.waitFor("the service's answer", () -> !broadcasts.isEmpty());
        assertEquals(Collections.singletonList(PREFIX + "ERROR"), broadcasts);
    }

    /** The default of the kind is a media store row of that kind, a copy of bytes in its folder. */
    private void assertSound(String what, int kind, byte[] bytes) throws IOException {
        // The data column gives the copy's path. The three flag columns follow at positions 1 to
        // 3, in FLAGS order.
        String[] columns = {MediaStore.MediaColumns.DATA, FLAGS[0], FLAGS[1], FLAGS[2]};
        try (Cursor sound = app.getContentResolver().query(defaultSound(KINDS[kind]), columns,
                null, null, null)) {
            assertTrue(what, sound.moveToFirst());
            File copy = new File(sound.getString(0));
            assertEquals(what, new File(Environment.getExternalStorageDirectory(), FOLDERS[kind]),
                    copy.getParentFile());
            assertArrayEquals(what, bytes, Files.readAllBytes(copy.toPath()));
            for (int other = 0; other < FLAGS.length; other++) {
                // Only the kind's own flag is 1. For example, kind 2 expects 0, 0 and 1 for
                // ringtone, notification and alarm.
                assertEquals(what + " " + FLAGS[other], other == kind ? 1 : 0,
                        sound.getInt(1 + other));
            }
        }
    }

    /**
     * Takes every intent started so far (the host hands them to their services); true when one
     * was for SetRingtoneService.
     */
    private boolean ringtoneServiceStarted() {
        boolean started = false;
        // Drains the whole queue, reading every intent even after a match, so a later call sees
        // only newer starts.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // The |= operator keeps the result true once any intent has matched.
            started |= SetRingtoneService.class.getName()
                    .equals(intent.getComponent().getClassName());
        }
        return started;
    }

    private static void setCanWrite(Activity screen, boolean canWrite) {
        // Sets the write-settings app op for this process's uid. MODE_ERRORED makes the op count
        // as not allowed.
        shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                canWrite ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        // Confirms that canWrite now reports the mode just set.
        assertEquals(canWrite, Settings.System.canWrite(screen));
    }

    /** Clicks a button of the screen's dialog that shows the message. */
    private static void click(Activity screen, int message, int button) {
        // The latest dialog must be showing and must carry the expected message, so the right
        // prompt is clicked.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(screen.getString(message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        // Runs the work that the click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Accepts the screen's write-settings dialog, and comes back from the settings screen. */
    private static void returnFromWriteSettings(Activity screen) {
        click(screen, R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings =
                shadowOf(screen).getNextStartedActivityForResult();
        // The screen must open the write-settings screen for its own package.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(Uri.parse("package:" + screen.getPackageName()), settings.intent.getData());
        // RESULT_CANCELED is sent whatever happened on the settings screen, so the screen has to
        // decide from canWrite and not from the result code.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the storage permission request that the screen made, as Android does. */
    private void answer(Activity screen, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertNotNull(screen.getClass().getSimpleName(), request);
        assertArrayEquals(new String[] {STORAGE}, request.requestedPermissions);
        // The permission state is set before the callback, so the screen's own permission check
        // agrees with the answer it receives.
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(app).grantPermissions(STORAGE);
        } else {
            shadowOf(app).denyPermissions(STORAGE);
        }
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {result});
        // Runs the work the screen posted in answer to the result.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
