package com.galdezo.Aitana;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons, its own row-tap listener
 * (onTrackSelected) and its own row-menu builder (onCreateRowContextMenu), so the TrackListAdapter
 * made in refreshList receives this as all three listeners.
 */
public class Audio459921 extends AndromoActivity
        implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {

    /**
     * Context menu group ids: each row menu entry uses its track index as the item id and one of
     * these values as the group id, and onContextItemSelected switches on the group.
     * onCreateRowContextMenu adds groups 1, 2, 3, 4 and 6; onContextItemSelected also handles the
     * play, pause, stop, restart, delete and download groups.
     */
    private final static int MENU_GROUP_RINGTONE = 1;
    private final static int MENU_GROUP_NOTIFICATION = 2;
    private final static int MENU_GROUP_ALARM = 3;
    private final static int MENU_GROUP_SHARE = 4;
    private final static int MENU_GROUP_TRACK_INFO = 6;
    private final static int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private final static int MENU_GROUP_DOWNLOAD = 12;
    private final static int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private final static int MENU_GROUP_PLAY = 14;
    private final static int MENU_GROUP_PLAY_ICON = 15;
    private final static int MENU_GROUP_PAUSE = 16;
    private final static int MENU_GROUP_STOP = 17;
    private final static int MENU_GROUP_RESTART = 18;
    private final static int MENU_GROUP_DELETE = 19;

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; they are package-visible so
     * that other classes can show or remove these dialogs.
     */
    final static int DIALOG_TRACK_INFO = 2;
    final static int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Request codes 1 to 3 go to ActivityCompat.requestPermissions and come back in
     * onRequestPermissionsResult, and they also choose the ringtone type there. Code 50 belongs to
     * startActivityForResult for the write-settings screen, so it cannot be mistaken for a
     * permission request.
     */
    private final static int REQUEST_RINGTONE_PERMISSION = 1;
    private final static int REQUEST_NOTIFICATION_PERMISSION = 2;
    private final static int REQUEST_ALARM_PERMISSION = 3;
    private final static int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    private static boolean defaultsApplied = true;
    /**
     * One checker is shared by every instance; isParentReachable asks it about this activity.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Set only by onToolbarSwatchReady and then used as the background of the controls bar.
     */
    private int toolbarColor;

    /**
     * Set when playerConnection connects and cleared in onDestroy. It is null before the bind
     * completes, so every use is guarded.
     */
    private AudioService audioService;
    /**
     * serviceStarting is set before bindService returns, so a second onStart or playTrack does not
     * bind again while a bind is still in progress; onStop unbinds when either flag is set and
     * then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo.accent, and the share fallback
     * text passes it to AppInfo.name.
     */
    int accentColor = -1;
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing. Several
     * handlers compare it with the no_track string to tell the placeholder from a real title, and
     * it is saved with the instance state.
     */
    private String statusText;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one sync task is kept; startCacheSync cancels the previous one before starting
     * another, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;

    /**
     * Inflated by onCreateDialog for DIALOG_TRACK_INFO. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;
    /**
     * The contents of the track info dialog. They are written before
     * showDialog(DIALOG_TRACK_INFO), rendered by onPrepareDialog, and saved and restored so a
     * recreated screen can show the same dialog again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * pendingItem is the track whose info is being fetched, and pendingTask is the running fetch.
     * A set item with a null task means the fetch is waiting for the playlist, and refreshList
     * then shows the progress dialog again to start it.
     */
    AudioItem pendingItem;
    MetadataTask pendingTask;
    /**
     * Last live-stream URL whose info fetch failed; it is kept across recreation.
     */
    volatile String lastFailedUrl;

    /**
     * The permission request and its row, held while a confirmation dialog, the system permission
     * prompt or the write-settings screen is open; -1 in both means that nothing is in progress.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * True when the resource arrays describe a playlist that the manager service must expand. It
     * decides between the load path and the direct build in onCreate, and whether onRestart and
     * onStop talk to the manager.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both the service and the playlist are present (see
     * playerConnection and refreshList); onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, present only when refreshNeeded kept it in the menu;
     * showRefreshProgress puts a spinner into it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh spinner requested before the menu existed, so that onCreateOptionsMenu can
     * show it later; it is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item; it is true for expandable playlists and is
     * saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * True from the moment the track info dialog is shown until its OK or cancel handler runs; it
     * is saved so that the dialog state survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private AudioCacheEvents pendingCache;

    /**
     * A single Toast is reused, so a new message replaces the one still on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Tint colors for the controls. applyTheme replaces both defaults from the toolbar theme or
     * the swatch contrast color.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Feature switches for the row menu: each one decides whether its entry is added and whether
     * onContextItemSelected acts on it.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;

    /**
     * The next visibility that the blink runnable applies to the current-time view.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the thread that builds the activity, so runnables posted from fetch callbacks
     * run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * The display rotation when the screen was created; -1 if no display was found.
     */
    private int rotation = -1;
    /**
     * The track index asked for by the launching intent's "AutoPlayTrack" extra; -1 means none,
     * and it is cleared once used.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            AudioBinder audioBinder = (AudioBinder) binder;
            // The binder carries a reference to the service; the result can still be null, which
            // the checks below allow for.
            audioService = (AudioService) audioBinder.serviceReference.get();

            serviceBound = true;

            // Brings the seek bar, time texts and buttons up to date now that the service can be
            // queried.
            updateServiceState();

            // A service that is already paused on this list starts the blinking time display
            // again, as the Paused broadcast would have done.
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinker != null) blinker.start();
                }
            }

            // Reconciles the two playlists. A service with no tracks receives this list without
            // autoplay. If the service already holds the same playlist, the activity adopts the
            // service's instance, so the current index and player state are shared rather than
            // copied. In any other case the service keeps its own list.
            if ((playlist != null) && (audioService != null)) {

                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {

                    audioService.setPlaylist(playlist);
                    audioService.pendingIndex = 0;
                    audioService.setAutoplay(false);

                } else if (playlist.isSamePlaylist(servicePlaylist)) {

                    // From here on, the activity and the adapter work on the very object the
                    // service plays from.
                    playlist = servicePlaylist;

                    audioService.pendingIndex = 0;
                    audioService.setAutoplay(false);

                    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }

                // An explicit track from the launching intent takes precedence over a plain
                // auto-play request; both are cleared afterwards, so a reconnect does not play
                // again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;

                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are taken from the saved preferences, not from the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());

            // The sync needs the player service, the cache service and the playlist together; it
            // is also called from the cache connection and from refreshList, so whichever of them
            // arrives last starts it.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {

            AudioBinder audioBinder = (AudioBinder) binder;
            // As with the player binder, the service comes from the binder's serviceReference.
            cacheService = (AudioCacheService) audioBinder.serviceReference.get();

            cacheBound = true;

            // The service is pointed at "audio_cache.dat" and then asked to load
            // "Audio459921_cache.dat" if it has not done so; both calls come before the adapter
            // and the sync task read cache records.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadIfNotCached("Audio459921_cache.dat");
            // The row menus offer the download entries by the track's cache record.
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setCacheService(cacheService);

            // The cache service may be the last of the three inputs to arrive, so the sync is
            // tried again here.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

            cacheBound = false;
            // With the service gone, any held cache events are dropped as well.
            pendingCache = null;
        }
    };

    /**
     * Holds the result of bindService in onStart, so onStop unbinds only a bind that was accepted;
     * the connection callback also sets it when the service arrives.
     */
    private boolean cacheBound;

    // Toggles the current time display while playback is paused.
    private BlinkController blinker = new BlinkController(new Runnable() {

        @Override
        public void run() {

            // Each run flips the visibility: starting from blinkVisible false, the first tick
            // hides the time, the second shows it, and so on; the BlinkController decides the
            // timing.
            if (currentTimeView != null) {

                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            // Stops the loop silently if the service or the seek bar has gone away.
            if ((audioService == null) || (seekBar == null)) return;

            // A position of -1 means the service has no position; the bar is then given -1 and the
            // text reads "0:00".
            int position = audioService.getSeekPosition();

            if (position != -1) {

                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormat.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            // The runnable reposts itself every 1000 ms while the service plays; once playback
            // stops it is not reposted, and updateServiceState starts it again.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
    /**
     * Builds the string "audio_event" from the lowercased type name.
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display labels for the error toasts in
     * setRingtone. Any other type throws IllegalArgumentException; the callers pass only these
     * three.
     */
    private String getRingtoneTypeName(int ringtoneType) {

        int nameResource;

        switch (ringtoneType) {

            case RingtoneManager.TYPE_RINGTONE:
                nameResource = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameResource = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameResource = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(nameResource);
    }

    /**
     * Builds the share text for an item as the title followed by bracketed notes, plus the URI
     * when the item is a URL. Example: title "Song", album empty, artist "Band", year "1999" gives
     * "Song (Band, 1999)", and a URL item then adds " " and its URI. With no title, the URI alone
     * is used. The result is always wrapped in the listening_to string, even when nowPlaying stays
     * "".
     */
    private String getNowPlayingText(AudioItem item) {

        String nowPlaying = "";

        if (item != null) {

            String text = item.title;

            if ((text != null) && text.length() > 0) {

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // Notes keep the order album, artist, year and are joined by ", ". Missing parts
                // are skipped without leaving empty separators.
                if (hasArtist || hasAlbum || hasYear) {

                    // Worked example with all three parts: album "Live", artist "Band", year
                    // "1999" gives " (Live, Band, 1999)"; with only a year the result is "
                    // (1999)".
                    text += " (";
                    String notes = null;

                    if (hasAlbum) {
                        notes = album;

                        if (hasArtist) {
                            notes += ", " + artist;
                        }

                        if (hasYear) {
                            notes += ", " + year;
                        }

                    } else if (hasArtist) {

                        notes = artist;

                        if (hasYear) {
                            notes += ", " + year;
                        }

                    } else if (hasYear) {

                        notes = year;
                    }

                    text += notes + ")";
                }

                nowPlaying = text;

                if (item.isUrl()) {

                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }

                    nowPlaying += item.uri;
                }

            } else {  // No title...

                String url = item.uri;

                if ((url != null) && (url.length() > 0)) {
                    nowPlaying = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Second step of setting a ringtone: the request code and row are stored first, because the
     * rationale dialog, the system prompt and onRequestPermissionsResult read them later. If
     * storage access is already granted, setRingtone runs at once and the stored values are
     * cleared.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {

        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // When Android advises a rationale, the request is explained first; OK raises the
                // system prompt with the stored request code, while Cancel, back or a tap outside
                // drop the stored request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:

                                        ActivityCompat.requestPermissions(Audio459921.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                permissionRequestCode);
                                        break;

                                    default:

                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {

                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });

            } else {

                // No rationale is needed, so the system prompt opens directly; the answer arrives
                // in onRequestPermissionsResult under the same code.
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }

        } else {

            // Permission is already granted, so the request code chooses the ringtone type here,
            // in the same way as onRequestPermissionsResult.
            switch (requestCode) {
                case REQUEST_RINGTONE_PERMISSION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_NOTIFICATION_PERMISSION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_ALARM_PERMISSION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * The text is stored in statusText even when no title view exists yet. The view is looked up
     * lazily, and playTrack and onStop set titleView to null so the next call finds it again.
     */
    private void setTrackTitle(String text) {

        statusText = text;

        if (titleView == null)            {
            titleView = findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. An empty
     * playlist with the current shuffle and repeat modes is made the manager's current playlist
     * first, and the intent carries the resource ids, the JSON file name and a request to save
     * once expanded. The answer arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver,
     * which hides the spinner shown here.
     */
    private void expandPlaylist() {

        Intent serviceIntent = new Intent("com.galdezo.Aitana.Audio459921.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio459921_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);

        builder.fileName = "Audio459921/playlist_887324_739462_459921";
        builder.playlistType = Playlist.PlaylistType.AUTOMATIC;

        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();

        // The playlist id is the class name, as in the fixed-list branch of onCreate.
        builder.playlistId = this.getClass().getName();

        Playlist newPlaylist = builder.build();
        Audio459921_PlaylistManager.setCurrentPlaylist(newPlaylist);

        serviceIntent.putExtra("com.galdezo.Aitana.PlaylistManager.extra.FILES_RES_ID", R.array.Audio459921_track_files);
        serviceIntent.putExtra("com.galdezo.Aitana.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio459921_track_titles);
        serviceIntent.putExtra("com.galdezo.Aitana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio459921_track_descriptions);
        serviceIntent.putExtra("com.galdezo.Aitana.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio459921_track_types);

        serviceIntent.putExtra("com.galdezo.Aitana.PlaylistManager.extra.FILENAME", "Audio459921_playlist.json");

        // The manager saves the expanded list itself, which is why the EXPANDED handler does not
        // call savePlaylist.
        serviceIntent.putExtra("com.galdezo.Aitana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);
        showRefreshProgress();
    }

    /**
     * Shuffle and repeat modes live in a named preferences file, not in this activity's own
     * getPreferences file, which holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.galdezo.Aitana.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved name is read with OFF as its default and converted back with valueOf, which throws
     * IllegalArgumentException for a name that is not a RepeatMode constant. The later fallbacks
     * try the playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }

        if (repeatMode == null) {

            if (playlist != null) {
                return playlist.repeatMode;
            }

            if (audioService != null) {
                return audioService.getRepeatMode();
            }

            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode for the "PLAYLIST_MODE" key, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }

        if (shuffleMode == null) {

            if (playlist != null) {
                return playlist.shuffleMode;
            }

            if (audioService != null) {
                return audioService.getShuffleMode();
            }

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * SEQUENTIAL resets the shuffle icon and tints it with the inactive color; SHUFFLE keeps the
     * icon and tints it with the active color. A missing button, as in a layout without
     * indicators, makes this a no-op.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

        ImageButton button = findViewById(R.id.indicator_shuffle);

        if (button == null) return;

        int color;

        switch (shuffleMode) {

            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;

            case SHUFFLE:
                color = activeColor;
                break;

            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies a shuffle mode in order: this playlist, the service's playlist, the indicator, the
     * stored preference and finally the optional toast. commit writes the preference
     * synchronously, so a getShuffleMode call right afterwards reads the new mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

        if (playlist != null) {

            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {

            servicePlaylist.shuffleMode = shuffleMode;

            // If the service holds this very list (same items, same play order), it was already
            // reshuffled above. Only other lists are reshuffled here, so one is not shuffled twice.
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
                    ((playlist == null) || !servicePlaylist.sameItemsAs(playlist))) {

                // Example: when the activity holds list A and the service plays list B, A was
                // reshuffled above and B is reshuffled here; when both hold the same items in the
                // same order, only the first shuffle happens.
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive color, ONE_TRACK shows the repeat-one icon
     * in the active color, and ALL_TRACKS shows the plain icon in the active color, which the
     * filter at the end applies.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

        ImageView view = findViewById(R.id.indicator_repeat);

        if (view == null) return;

        int color;

        switch (repeatMode) {

            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;

            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;

            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;

            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The same order as setShuffleMode: the service, the playlist, the indicator, the preference,
     * then the toast. Unlike shuffle, repeat is set through the service's setter rather than on
     * its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void playTrack(int trackIndex) {

        // The list's current index moves even if the service is not there yet, so the row
        // highlight follows the tap.
        if (playlist != null) playlist.setCurrentIndex(trackIndex);

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

        // The item comes from the adapter, and without an adapter item or a bound service nothing
        // else happens.
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;

        if ((item != null) && (audioService != null)) {

            // The service is handed this playlist with autoplay off, and the intent's TRACK_INDEX
            // extra chooses what plays.
            audioService.setPlaylist(playlist);
            audioService.pendingIndex = 0;
            audioService.setAutoplay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());

            playIntent.putExtra("com.galdezo.Aitana.extra.TRACK_INDEX", trackIndex);

            // startService runs before any bind, so the service keeps playing after onStop
            // unbinds.
            startService(playIntent);

            // Forces setTrackTitle to look the view up again.
            titleView = null;

            // If the bind is still missing, the connection callback refreshes the UI once it
            // completes; otherwise the refresh happens now.
            if (!serviceBound) {

                serviceStarting = true;

                bindService(playIntent,
                        playerConnection,
                        BIND_AUTO_CREATE);
            } else {
                updateServiceState();
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {

        // Pause is shown only while something plays and the service's list is this one; in every
        // other case play is shown.
        boolean isPlaying = (playing && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * maxAgeInMilliseconds goes to the manager as MAX_AGE_MILLISECS. Callers pass one day
     * (DateUtils.DAY_IN_MILLIS) or 0.
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {

        // Asks the manager to load the saved JSON playlist; the maximum age travels with the
        // request. The reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an
        // expansion.
        Intent serviceIntent = new Intent("com.galdezo.Aitana.Audio459921.PlaylistManager.action.LOAD",
                null,
                this,
                Audio459921_PlaylistManager.class);

        serviceIntent.putExtra("com.galdezo.Aitana.PlaylistManager.extra.FILENAME", "Audio459921_playlist.json");
        serviceIntent.putExtra("com.galdezo.Aitana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);

        startService(serviceIntent);
    }

    /**
     * Looks the view up lazily and does nothing in a layout without it.
     */
    private void setCurrentTimeText(String text) {

        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Resets the seek bar to 0 and the time to "0:00"; it is used when the player reports Stopped.
     */
    private void resetProgress() {

        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * False for a null or empty path or when the cache service is not bound; otherwise true only
     * when the file at the service's path for that URL exists. CacheSyncTask calls this from its
     * background thread.
     */
    private boolean isCachedFileAvailable(String path) {
        return (cacheService != null) && (path != null) && (path.length() > 0) &&
                new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Checks in order before asking SetRingtoneService: external storage mounted, a playlist, a
     * valid row, a track that is not a live stream, and, for ringtones only, a device with a phone
     * radio. Each failure shows its own long toast. The service's reply arrives as a broadcast to
     * SetRingtoneReceiver.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {

        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {

            if (playlist != null) {

                AudioItem selectedItem = playlist.isValidIndex(trackIndex) ?
                        playlist.getItem(trackIndex) : null;

                if (selectedItem != null) {

                    if (selectedItem.stream.isLive()) {

                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG)
                                .show();

                    } else if (!hasCellularPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {

                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();

                    } else {

                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);

                        // The item, the playlist's asset folder and the ringtone type travel as
                        // extras.
                        serviceIntent.putExtra("com.galdezo.Aitana.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        serviceIntent.putExtra("com.galdezo.Aitana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.galdezo.Aitana.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(serviceIntent);
                    }

                } else {

                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }

            } else {

                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }

        } else {

            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Empty or null messages are ignored; otherwise the one Toast is created on first use and its
     * text replaced.
     */
    private void showToast(String message) {

        if ((message == null) || (message.length() <= 0)) return;

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Fills the trackInfo fields and opens the dialog. The work is posted to the handler, so a
     * fetch callback on another thread can call this. Both pending fields are cleared first, so
     * the progress dialog's cancel handler no longer finds a fetch to cancel.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {

        pendingTask = null;
        pendingItem = null;

        if (handler != null) {

            handler.post(new Runnable() {

                @Override
                public void run() {

                    // The progress dialog is removed rather than dismissed, so the next showDialog
                    // builds a fresh one and onPrepareDialog starts a new fetch.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    String shoutcast = "";

                    // For stream info, the title gains the stream description after a blank line,
                    // and the shoutcast block lists, one per line: online or offline (status 0
                    // means offline), current and unique listeners, peak listeners, maximum
                    // listeners and bitrate.
                    if ((streamInfo != null) && (streamInfo != StreamInfo.empty())) {

                        String separator = System.getProperty("line.separator");

                        if (streamInfo.getDescription().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + streamInfo.getDescription();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        shoutcast = getString(streamInfo.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);

                        shoutcast += separator;
                        shoutcast += getString(R.string.metadata_current_listeners,
                                streamInfo.currentListeners, streamInfo.uniqueListeners);

                        shoutcast += separator;
                        shoutcast += getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);

                        shoutcast += separator;
                        shoutcast += getString(R.string.metadata_max_listeners, streamInfo.maxListeners);

                        shoutcast += separator;
                        shoutcast += getString(R.string.metadata_bitrate, streamInfo.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;

                    // Stream info carries no artist, album or year, so those sections are hidden
                    // by onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewTrackUrl(item.uri);
                }
            });
        }
    }

    /**
     * The fetch that the progress dialog waited for is over: its cancel handler no longer finds a
     * task, and the item is not saved as still being fetched. The track info callbacks
     * (Audio459921_TrackInfoCallback, _AssetErrorRunnable) call this and the two below around
     * filling the trackInfo fields.
     */
    void clearTrackInfoRequest() {

        pendingTask = null;
        pendingItem = null;
    }

    /**
     * New track info opens at the top of the dialog.
     */
    void resetTrackInfoScroll() {

        trackInfoScrollY = 0;
    }

    /**
     * The track info dialog has no share action, so no share intent is made for it; the row
     * menu's Share builds its own.
     */
    void setupTrackInfoShareIntent() {
    }

    /**
     * Runs CacheSyncTask once the cache service, the player service and the playlist are all
     * known, so the rows follow the cache states. A run for an earlier playlist is cancelled, as
     * onStop does.
     */
    private void startCacheSync() {

        // Nothing runs until the cache service, the player service and the playlist are all
        // present.
        if ((cacheService != null) && (audioService != null) && (playlist != null)) {

            if (cacheTask != null) {
                // cancel(true) may interrupt the worker, and a cancelled AsyncTask gets
                // onCancelled instead of onPostExecute, so a stale run never redraws the rows.
                cacheTask.cancel(true);
            }

            cacheTask = new CacheSyncTask();
            // The task reads the playlist and both services through this field, from its worker
            // thread.
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * A null URL is never new. With no failure recorded, lastFailedUrl is null and every non-null
     * URL counts as new.
     */
    private boolean isNewTrackUrl(String url) {
        return ((url != null) && !url.equals(lastFailedUrl));
    }

    /**
     * Rebuilds the whole controls bar from the service. The seek bar is looked up again on each
     * call, since onStop sets it to null; without a seek bar nothing is updated. If the service
     * plays this list, the bar is enabled and filled; otherwise everything is reset to "no track".
     */
    private void updateServiceState() {

        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {

            if ((audioService != null) && isPlayingCurrentPlaylist()) {

                seekBar.setEnabled(true);

                if (audioService.isTrackLoaded()) {

                    // The bar's maximum is the track duration, so progress values and seekTo
                    // positions share the service's units.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when there is no title view yet, no text, or the
                    // placeholder, so a text set by a broadcast, such as an error message, is
                    // kept.
                    if ((titleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {

                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getSeekPosition();
                    String time = "0:00";

                    // Example: a position of 75000 sets the bar to 75000 and the text to
                    // TimeFormat's rendering of it; -1 leaves the bar at 0 and "0:00".
                    if (position != -1) {

                        seekBar.setProgress(position);
                        time = TimeFormat.format(position);

                    } else {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText(time);

                    int duration = audioService.getDuration();
                    time = "0:00";

                    if (duration != -1) {
                        time = TimeFormat.format(duration);
                    }

                    setTotalTimeText(time);
                    // Starts the once-a-second position loop when the service is playing.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);

                } else {
                    seekBar.setProgress(0);
                }

                // A fresh listener is installed on each refresh. Only changes from the user are
                // acted upon, and seeking happens only while the service plays this list, though
                // the time text follows the drag in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar bar, int position, boolean fromUser) {

                        if (!fromUser || (audioService == null)) return;

                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(position);
                        }

                        setCurrentTimeText(TimeFormat.format(position));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) { }
                });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {

                // The service is missing or plays another list: the bar is disabled, the times are
                // zeroed, the title becomes the placeholder, the blink stops, and the rows are
                // redrawn so no row looks current.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when none is), which refreshList scrolls back to. With
     * a playlist it also stores the player state name and the current index. The values go to this
     * activity's own preferences, and nothing is saved without a layout manager.
     */
    private void savePosition() {

        if (layoutManager != null) {

            int listIndex = 0;

            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position != RecyclerView.NO_POSITION) listIndex = position;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {

                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {

                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Looks the view up lazily, like the current-time view.
     */
    private void setTotalTimeText(String text) {

        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * -1 means the color is derived: the contrast color of the toolbar theme becomes the active
     * color. Otherwise the given contrast color is used. The inactive color is the active color
     * blended under the toolbar theme, or the same color when the theme attribute is missing.
     */
    private void applyTheme(int contrastColor) {

        if (contrastColor == -1) {

            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (themeResId != 0) {

                Context toolbarContext = ThemeUtils.themeContext(this, themeResId);
                activeColor = ThemeUtils.contrastColor(toolbarContext);
            }

        } else {
            activeColor = contrastColor;
        }

        inactiveColor = activeColor;

        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (themeResId != 0) {

            Context toolbarContext = ThemeUtils.themeContext(this, themeResId);
            inactiveColor = ThemeUtils.blendColor(toolbarContext, activeColor);
        }

        // The play, pause, prev and next buttons and the three texts take the active color; both
        // indicators start with the inactive color.
        ImageView view = findViewById(R.id.play);
        if (view != null) view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        view = findViewById(R.id.pause);
        if (view != null) view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView text = findViewById(R.id.track_title);
        if (text != null) text.setTextColor(activeColor);

        text = findViewById(R.id.time_current);
        if (text != null) text.setTextColor(activeColor);

        view = findViewById(R.id.prev);
        if (view != null) view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        view = findViewById(R.id.next);
        if (view != null) view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        view = findViewById(R.id.indicator_shuffle);
        if (view != null) view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        view = findViewById(R.id.indicator_repeat);
        if (view != null) view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        text = findViewById(R.id.time_total);
        if (text != null) text.setTextColor(activeColor);

        // An indicator whose mode is on takes the active color.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * True only when the service and the playlist both exist and the service's list is the same
     * playlist as judged by isSamePlaylist; most controls use this test to tell "our list is in
     * the player" from "something else is playing".
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before Android 6.0 (API 23) apps hold this right by default, so only newer systems ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {

        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Assumes a phone when no TelephonyManager is available; only PHONE_TYPE_NONE counts as a
     * device without one.
     */
    private boolean hasCellularPhone() {

        boolean hasPhone = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {

            hasPhone = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasPhone;
    }

    /**
     * Runs on a worker thread and brings every track's cache record into line with the files on
     * disk, the network and the player. It returns TRUE when a record changed, and onPostExecute
     * then redraws the rows. It reads the playlist and services through its activity field, which
     * startCacheSync sets before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio459921 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean dataChanged = false;

            // Without a playlist or a cache service there is nothing to match, so FALSE means no
            // redraw.
            if ((activity.playlist == null) || (activity.cacheService == null)) {
                return Boolean.FALSE;
            }

            // cacheEnabled comes from NetworkState.isAvailable and decides whether pinned files
            // still count; downloadEnabled comes from NetworkState.isConnected and decides whether
            // queued downloads are started.
            boolean cacheEnabled = NetworkState.isAvailable();
            boolean downloadEnabled = NetworkState.isConnected();

            if (activity.audioService != null) {

                // When the player holds another list, currentItem is an empty item, and the bottom
                // of the loop skips live states for every row.
                boolean playlistsSame = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                AudioItem currentItem = playlistsSame ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();

                int count = activity.playlist.size();

                // The loop checks for cancellation before each track, so a cancelled sync stops
                // early.
                for (int i = 0; (i < count) && !isCancelled(); i++) {

                    AudioItem item = activity.playlist.getItem(i);

                    if (item == null) continue;

                    String url = item.uri;
                    boolean isCurrent = item.matches(currentItem);

                    if (activity.cacheService.isTracked(url)) {

                        CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                        if (cacheItem.pinned) {

                            // A pinned flag survives only while caching is allowed and the file
                            // still exists; otherwise the record is marked not pinned.
                            if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.url))) {

                                activity.cacheService.updateFlag(url, false);
                                dataChanged = true;
                            }

                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                            // A finished download is marked pinned if its file is present, and
                            // reset to NONE if it is not.
                            if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.url)) {

                                activity.cacheService.updateFlag(url, true);

                            } else {
                                activity.cacheService.updateStatus(url, CacheItem.CacheState.NONE);
                            }

                            dataChanged = true;
                        }

                        CacheItem.CacheState cacheState = cacheItem.state;

                        // A QUEUED track is given to the download queue only while connected, and
                        // only if it is downloadable and not a live stream.
                        if (downloadEnabled && (cacheState == CacheItem.CacheState.QUEUED)) {

                            if (item.isDownloadable() && !item.stream.isLive()) {
                                activity.cacheService.enqueueDownload(item.uri);
                            }

                        } else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                (cacheState == CacheItem.CacheState.STREAMING)) {

                            if (!playlistsSame || !isCurrent) {
                                activity.cacheService.updateStatus(url, CacheItem.CacheState.STOPPED);
                                dataChanged = true;
                            }
                        }
                    }  // Cache item not found = not tracked...

                    // Only the player's current item of this very list gets a live state:
                    // STREAMING or PLAYING while it plays, PAUSED while paused; other player
                    // states leave the record as it is.
                    if (!playlistsSame || !isCurrent) continue;

                    if (activity.audioService.isPlaying()) {

                        activity.cacheService.updateStatus(url,
                                activity.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING :
                                        CacheItem.CacheState.PLAYING);

                        dataChanged = true;

                    } else if (activity.audioService.isPaused()) {
                        activity.cacheService.updateStatus(url, CacheItem.CacheState.PAUSED);
                        dataChanged = true;
                    }
                }

            } else {

                int count = activity.playlist.size();

                for (int i = 0; (i < count) && !isCancelled(); i++) {

                    AudioItem item = activity.playlist.getItem(i);

                    if (item == null) continue;

                    String url = item.uri;

                    if (activity.cacheService.isTracked(url)) {

                        CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                        if (cacheItem.pinned) {

                            if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.url))) {

                                activity.cacheService.updateFlag(url, false);
                                dataChanged = true;
                            }

                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                            if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.url)) {

                                activity.cacheService.updateFlag(url, true);

                            } else {
                                activity.cacheService.updateStatus(url, CacheItem.CacheState.NONE);
                            }

                            dataChanged = true;
                        }
                    }
                }
            }

            return dataChanged ? Boolean.TRUE : Boolean.FALSE;
        }

        /**
         * Runs on the UI thread; the rows are redrawn only for a run that was not cancelled and
         * that changed a record.
         */
        @Override
        protected final void onPostExecute(Object result) {

            boolean resultIsTrue = ((Boolean) result).booleanValue();

            if (!isCancelled() && resultIsTrue) {

                    RecyclerView recyclerView = activity.recyclerView;

                    if (recyclerView != null) {

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
            }
        }

        @Override
        protected final void onCancelled() { }
    }

    /**
     * Registered in onStart for the cache's STATUS_CHANGE, DOWNLOADED and DELETED broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // A cache state changed, so the rows are redrawn.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

    /**
     * Handles the player service's local broadcasts. Everything is ignored while the service plays
     * a different list, so another screen's playback does not move these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) return;

            if ("com.galdezo.Aitana.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.galdezo.Aitana.extra.STATE");
                intent.getIntExtra("com.galdezo.Aitana.extra.PLAYER_TYPE", 0);

                // The STATE extra must be the name of a PlayerState constant for valueOf to accept
                // it.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);

                switch (state) {

                    // Preparing shows the pause button and the new title at once and resets the
                    // position before playback begins.
                    case Preparing:

                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;

                    case Stopped:

                        // Stopped resets the bar and buttons and blanks a real title, while the
                        // placeholder is left alone.
                        resetProgress();

                        updatePlayPauseButtons(false);

                        stopBlink();

                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {

                            setTrackTitle("");
                        }

                        break;

                    case Playing:

                        // Playing runs the full refresh, which also sets the duration and restarts
                        // the position loop.
                        updateServiceState();
                        updatePlayPauseButtons(true);
                        stopBlink();

                        break;

                    case Paused:

                        // Paused shows the play button and starts blinking the time.
                        updatePlayPauseButtons(false);

                        if (blinker != null) blinker.start();

                        break;
                }

                // Every state change redraws the rows, so the playing marker follows the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.galdezo.Aitana.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {

                    // The service pushes positions here as well; a missing extra reads as 0.
                    int position = intent.getIntExtra("com.galdezo.Aitana.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }

            } else if ("com.galdezo.Aitana.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.galdezo.Aitana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // An empty text becomes the placeholder. If the player is Stopped and a real title
                // is showing, the title is blanked instead, matching the Stopped case above;
                // otherwise the pushed text is shown.
                String text = intent.getStringExtra("com.galdezo.Aitana.extra.NOW_PLAYING_TEXT");

                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);

                } else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlayerState.Stopped) &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track))) {

                    text = "";
                }

                setTrackTitle(text);

            } else if ("com.galdezo.Aitana.broadcast.ERROR".equals(action)) {

                // The error text replaces the title; without an extra the title stays.
                String message = intent.getStringExtra("com.galdezo.Aitana.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Shows the result of SetRingtoneService as a short toast: success for RINGTONE_SET, failure
     * for ERROR.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.galdezo.Aitana.SetRingtoneService.RINGTONE_SET".equals(action)) {

                Toast.makeText(Audio459921.this,
                        R.string.ringtone_set,
                        Toast.LENGTH_SHORT)
                        .show();

            } else if ("com.galdezo.Aitana.SetRingtoneService.ERROR".equals(action)) {

                Toast.makeText(Audio459921.this,
                        R.string.unable_to_set_ringtone,
                        Toast.LENGTH_SHORT)
                        .show();

            }
        }
    }

    /**
     * Handles the playlist manager's replies for this screen. LOADED and EXPANDED install the new
     * playlist, NOT_LOADED starts an expansion, and ERROR hides the spinner when expanding failed.
     * The new list always comes from the manager's static current playlist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.galdezo.Aitana.Audio459921.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // The modes and autoStart are computed before the field is replaced: autoStart
                // checks whether the service holds no list or the old one, and in that case the
                // new list is restored into the service afterwards.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                boolean autoStart = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist newPlaylist = Audio459921_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {

                    // The saved shuffle and repeat choices override whatever the loaded list
                    // carried.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The merged list is saved back through the manager.
                    savePlaylist();

                    if (autoStart) {  // Restore playlist to service...

                        audioService.setPlaylist(playlist);
                        audioService.pendingIndex = 0;
                    }

                    updateServiceState();

                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlayerState.Paused) {
                                if (blinker != null) blinker.start();
                            }
                        }
                    }
                }

            } else if ("com.galdezo.Aitana.Audio459921.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No usable saved list, so the manager builds one from the resource arrays.
                expandPlaylist();

            } else if ("com.galdezo.Aitana.Audio459921.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same steps as LOADED, except that no save is requested, since expandPlaylist
                // already asked the manager to save after expanding, and the refresh spinner is
                // hidden.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                boolean autoStart = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist newPlaylist = Audio459921_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {

                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (autoStart) {  // Restore playlist to service...

                        audioService.setPlaylist(playlist);
                        audioService.pendingIndex = 0;
                    }
                }

                hideRefreshProgress();

            } else if ("com.galdezo.Aitana.Audio459921.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.galdezo.Aitana.Audio459921.PlaylistManager.broadcast.ERROR".equals(action)) {

                // Only an expanding failure hides the spinner; load and save failures change
                // nothing on screen.
                String statusName = intent.getStringExtra("com.galdezo.Aitana.PlaylistManager.extra.STATUS");

                if (statusName != null) {

                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    // Hands the given playlist to the service, keeping the service's current track where possible.
    private void mergeServicePlaylist(Playlist mergedPlaylist) {

        // Does nothing without a service or a list.
        if ((audioService == null) || (mergedPlaylist == null)) return;

        Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {

            Playlist.sync();

            if (!servicePlaylist.sameAs(playlist)) {

                // A service that plays a different playlist keeps its list; this returns before
                // setPlaylist.
                if (!servicePlaylist.isSamePlaylist(mergedPlaylist)) return;

                int serviceIndex = servicePlaylist.getCurrentIndex();

                // If the service's own index is -1 or no longer points at its current item, the
                // item is looked up in the merged list, first as an item and then by its URI; -1
                // means it was not found.
                if ((serviceIndex == -1) ||
                        !AudioItem.sameItem(servicePlaylist.getItem(serviceIndex),
                                audioService.getCurrentItem())) {

                    AudioItem serviceItem = audioService.getCurrentItem();

                    if (serviceItem != null) {

                        serviceIndex = mergedPlaylist.indexOf(serviceItem);
                        if (serviceIndex == -1) {
                            serviceIndex = mergedPlaylist.indexOf(serviceItem.uri);
                        }

                    } else {
                        serviceIndex = -1;
                    }
                }

                // The current index is moved only to a valid row, so a track that is not in the
                // merged list leaves the index unchanged.
                if (mergedPlaylist.isValidIndex(serviceIndex)) {
                    mergedPlaylist.setCurrentIndex(serviceIndex);
                }
            }

            // The merged list takes over the player's state, which savePosition later stores.
            mergedPlaylist.playerState = audioService.getState();
        }

        audioService.setPlaylist(mergedPlaylist);
        audioService.pendingIndex = 0;
    }

    private void refreshList() {

        // Without the recycler nothing is shown, and the scroll and auto-play steps below do not
        // run.
        if (recyclerView == null) return;

        // The adapter is created once with this activity as all three listeners; later calls only
        // swap its playlist, and both paths attach the current cache service, which may still be
        // null.
        if (recyclerView.getAdapter() == null) {

            TrackListAdapter adapter = new TrackListAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio459921);
            recyclerView.setAdapter(adapter);

        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        ((TrackListAdapter) recyclerView.getAdapter()).setCacheService(cacheService);

        // The playlist may be the last of the sync's three inputs to arrive.
        startCacheSync();

        // A track info fetch that waited for the playlist starts now, in onPrepareDialog.
        if ((pendingItem != null) && (pendingTask == null)) showDialog(DIALOG_TRACK_INFO_PROGRESS);

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {

            // Scrolls back to the row that savePosition stored, or to 0.
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (audioService != null)) {

            // A pending auto-play fires here only when the service is stopped, or is paused on a
            // different list; otherwise the request is dropped. autoPlayTrack is cleared either
            // way.
            if (autoPlayTrack >= 0) {

                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameAsService)) {

                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;

            } else if (autoPlayPending) {

                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameAsService)) {

                    playTrack(0);
                }

            } else return;

            autoPlayPending = false;
        }
    }

    /**
     * The playlist goes to the manager through setCurrentPlaylist, since the intent carries only
     * the file name, so it is set before startService.
     */
    private void savePlaylist() {

        Intent serviceIntent = new Intent("com.galdezo.Aitana.Audio459921.PlaylistManager.action.SAVE",
                null,
                this,
                Audio459921_PlaylistManager.class);

        serviceIntent.putExtra("com.galdezo.Aitana.PlaylistManager.extra.FILENAME", "Audio459921_playlist.json");

        Audio459921_PlaylistManager.setCurrentPlaylist(playlist);

        startService(serviceIntent);
    }

    /**
     * Only acts once the time view is known, and leaves the time visible, whichever half of the
     * blink it was in.
     */
    private void stopBlink() {

        if ((blinker != null) && (currentTimeView != null)) {

            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio459921_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activities come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The superclass uses this to decide whether the parent screen can be reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The broadcast manager is needed by onStart, which runs after onCreate.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio459921_activity_title);

        ViewStub controlsStub = findViewById(R.id.music_controls);

        if (controlsStub != null) {

            // The controls layout replaces the stub; with NO_ID the inflated root keeps the id
            // from its own layout, which onToolbarSwatchReady looks up.
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);

            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached and route to onClick; prev, next and both
        // indicators also route there.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);

        button = findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);

        button = findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        // The recycler must exist: many handlers call recyclerView.getAdapter() without a null
        // check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.accent(this);
        }

        boolean restoringTrackInfo = false;

        // Saved state brings back the track info dialog, the last failed stream URL, a fetch in
        // progress, the title text and the menu flags. A saved pendingItem also counts as
        // restoring track info, which changes the load age below.
        if (savedInstanceState != null) {

            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;

            lastFailedUrl = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) restoringTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null && savedInstanceState == null) {
            // -1 means no track was asked to auto-play. A recreated screen has used it already.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Unless the manager is already loading or expanding (the list then arrives by broadcast),
        // an expandable list is loaded through the manager and a fixed list is built here from the
        // resource arrays and shown at once.
        if (!Audio459921_PlaylistManager.isLoadingOrExpanding(this)) {

            // Decides from the track type and file arrays whether the manager must expand the
            // list; the result also decides refreshNeeded.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio459921_track_types,
                    R.array.Audio459921_track_files);

            if (playlistExpandable) {

                refreshNeeded = true;
                // While the track info dialog is showing or being restored, 0 is passed instead of
                // one day.
                loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);

            } else {

                // A fixed list is built synchronously from the four resource arrays with the saved
                // modes and is shown at once; nothing goes through the manager.
                Playlist.Builder builder = new Playlist.Builder(this);

                builder.fileName = "Audio459921/playlist_887324_739462_459921";

                Playlist.Builder trackBuilder = builder.addTracks(this,
                        R.array.Audio459921_track_files,
                        R.array.Audio459921_track_titles,
                        R.array.Audio459921_track_descriptions,
                        R.array.Audio459921_track_types);

                trackBuilder.playlistType = Playlist.PlaylistType.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.playlistId = getClass().getName();

                playlist = trackBuilder.build();
                refreshList();
            }

        } else {

            // The manager is still busy from an earlier run; on a first creation the expandable
            // flags are computed here, while a recreated screen kept them from the saved state.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio459921_track_types,
                        R.array.Audio459921_track_files);
            }

            if (Audio459921_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        // Colors the controls from the toolbar theme; onToolbarSwatchReady may call applyTheme
        // again with a swatch contrast color.
        applyTheme(-1);
    }

    @Override
    protected void onDestroy() {

        // A running track info fetch is cancelled so that its callback does not run against a
        // destroyed screen.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // A fetch in progress is saved as its item, and onCreate restores it; the task itself is
        // not kept.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // lastFailedUrl is saved under "LastBad7Html", the key onCreate reads back.
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it shows; otherwise the key is
        // absent and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null)) {

            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // The menu flags are saved, so a recreated screen can rebuild the refresh item and its
        // spinner.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {

        super.onPause();

        // The list position is saved each time the screen leaves the foreground.
        savePosition();

        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // After coming back from the stopped state, an expandable list is refreshed: an EXPANDED
        // status expands again, a SAVED one loads the file with a one-day maximum age, and other
        // statuses do nothing.
        if (playlistExpandable) {

            AdManager.resume();

            PlaylistStatus playlistStatus = Audio459921_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {

                expandPlaylist();

            } else if (playlistStatus == PlaylistStatus.SAVED) {

                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds the player with a START action and BIND_AUTO_CREATE, which creates the service if
        // needed; the view is filled in when playerConnection reports back.
        if (!serviceBound && !serviceStarting) {

            serviceStarting = true;

            Intent startIntent = new Intent("com.galdezo.Aitana.audio.action.START",
                    null,
                    this,
                    AudioService.class);

            startIntent.putExtra("com.galdezo.Aitana.extra.PLAYER_TYPE", 0);

            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound the same way, from start to stop.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start and set to null in onStop, so the null checks
        // keep a repeated onStart from registering twice.
        if (audioReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.galdezo.Aitana.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.galdezo.Aitana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.galdezo.Aitana.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.galdezo.Aitana.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.galdezo.Aitana.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {

                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.galdezo.Aitana.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.galdezo.Aitana.SetRingtoneService.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {

                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.galdezo.Aitana.Audio459921.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.galdezo.Aitana.Audio459921.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.galdezo.Aitana.Audio459921.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.galdezo.Aitana.Audio459921.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.galdezo.Aitana.Audio459921.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {

                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        if (cacheReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.galdezo.Aitana.AudioCache.broadcast.STATUS_CHANGE");

            intentFilter.addAction("com.galdezo.Aitana.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.galdezo.Aitana.AudioCache.broadcast.DELETED");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        // Runs before the bind completes, so the controls first show the "no track" state until
        // the connection refreshes them.
        updateServiceState();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved when leaving, unless the manager is still saving or
        // expanding it.
        if (playlistExpandable && !Audio459921_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync is cancelled before its services are unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even a bind still in progress, then clears both flags so the next onStart binds
        // again.
        if (serviceBound || serviceStarting) {

            unbindService(playerConnection);

            serviceBound = false;
            serviceStarting = false;
        }

        if (cacheBound) {

            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {

            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {

            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {

            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null) {

            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cached views are cleared, so they are looked up again after the next start.
        titleView = null;
        seekBar = null;

        // The spinner is removed and no pending spinner is kept.
        hideRefreshProgress();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {

            // Share is shown as an always-visible action with the share icon when enabled, and is
            // removed otherwise.
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {

                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {

                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            menu.removeItem(R.id.share);
        }

        // A refresh requested before the menu existed left progressPending set, so progress is
        // shown now that refreshMenuItem exists.
        if (refreshNeeded) {

            // The item is kept for showRefreshProgress, and a spinner requested before the menu
            // existed is shown now.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                showRefreshProgress();
            }

        } else {

            // Without refreshNeeded the item is removed and the field cleared, so
            // showRefreshProgress only records its request.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Checks the shuffle submenu entry that matches the saved mode: SEQUENTIAL checks off,
        // anything else checks on.
        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);

        if (subMenuItem != null) {

            SubMenu subMenu = subMenuItem.getSubMenu();

            if (subMenu != null) {

                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                subMenuItem = subMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        subMenuItem = menu.findItem(R.id.repeat_mode);

        if (subMenuItem != null) {

            SubMenu subMenu = subMenuItem.getSubMenu();

            if (subMenu != null) {

                // Checks the repeat submenu entry for the saved mode, with OFF as the fallback.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;

                switch (repeatMode) {

                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }

                subMenuItem = subMenu.findItem(itemId);

                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.goto_current_track:
                handled = true;
                // This item only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:

                handled = true;
                // The scroll position is saved before the expansion replaces the list, so
                // refreshList returns to it.
                savePosition();
                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_on:

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // Sends the stop action to the service, if it is bound; the item counts as handled in
            // either case.
            case R.id.stop:

                if (audioService != null) {

                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(stopIntent);
                }

                handled = true;
                break;

            case R.id.share:
                String text = "";

                // Share text prefers the service's track name and URL, then the list's current
                // item, then a generic text built from the AppInfo name for accentColor.
                if ((audioService != null) && audioService.isTrackLoaded()) {

                    // The service's now-playing text is used only when it is a real title, not the
                    // placeholder, and a URL item's URI is appended.
                    String track = audioService.getNowPlayingText();

                    if ((track != null) && (track.length() > 0) &&
                            !track.equals(getString(R.string.no_track))) {

                        text = getString(R.string.listening_to, track);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if ((currentItem != null) && currentItem.isUrl()) {

                        if (text.length() > 0) text += " ";

                        text += currentItem.uri;
                    }

                } else if (playlist != null) {

                    if (playlist.getCurrentIndex() != -1) {

                        // Without a loaded track, the share text is built from the list's current
                        // row by getNowPlayingText.
                        AudioItem currentItem = playlist.getCurrentItem();
                        text = getNowPlayingText(currentItem);
                    }
                }

                if (text.length() == 0) {

                    String name = AppInfo.name(this, accentColor);
                    text = getString(R.string.listening_to, name);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(shareIntent);
                handled = true;
                break;
        }

        // An item not handled above goes to the superclass, and false is returned only when the
        // superclass declines it.
        if (!handled) {

            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void setContentView() {
        // The superclass calls this to set the activity layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {

        // Dispatches the controls bar by view id; every action that needs the service is skipped
        // while it is not bound.
        if (view == null) return;

        int viewId = view.getId();

        if (viewId == R.id.play) {

            if (audioService != null) {

                // Play hands this list to the service and plays its current index, or index 0
                // without a list.
                audioService.setPlaylist(playlist);
                audioService.pendingIndex = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());

                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.galdezo.Aitana.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.galdezo.Aitana.extra.PLAYER_TYPE", 0);

                startService(playIntent);

                analyticsEventName();
                getActivityTitleForAnalytics();
            }

        } else if (viewId == R.id.pause) {

            if (audioService != null) {

                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(pauseIntent);
            }

        } else if (viewId == R.id.stop) {

            if (audioService != null) {

                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(stopIntent);
            }

        } else if (viewId == R.id.prev) {

            if (isPlayingCurrentPlaylist()) {

                Intent prevIntent = new Intent(audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(prevIntent);

            } else if (playlist != null) {

                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();

            } else {

                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }

        } else if (viewId == R.id.next) {

            // Same as prev: the service skips forward, or the list advances with a MANUAL reason.
            if (isPlayingCurrentPlaylist()) {

                Intent nextIntent = new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(nextIntent);

            } else if (playlist != null) {

                playlist.playNext(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();

            } else {

                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }

        } else if (viewId == R.id.indicator_shuffle) {

            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and toasts the new
            // state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));

            } else {

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }

        } else if (viewId == R.id.indicator_repeat) {

            // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, for
            // example a tap in OFF gives ONE_TRACK with the repeating_current_song toast.
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode) {

                case OFF:

                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));

                    break;

                case ONE_TRACK:

                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));

                    break;

                case ALL_TRACKS:

                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));

                    break;
            }
        }
    }

    @Override
    public void onTrackSelected(int trackIndex) {

        // A negative index, for a row without a position, is ignored.
        if (trackIndex < 0) return;

        playTrack(trackIndex);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateRowContextMenu(ContextMenu menu, int trackIndex) {

        // Entries are added only for a valid row; the item id of each entry is the row index, and
        // onContextItemSelected reads it back.
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {

            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {

                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO,
                        trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a phone radio as well, the same test setRingtone applies.
            if (ringtoneAllowed && hasCellularPhone()) {

                menu.add(MENU_GROUP_RINGTONE,
                        trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {

                menu.add(MENU_GROUP_NOTIFICATION,
                        trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {

                menu.add(MENU_GROUP_ALARM,
                        trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(MENU_GROUP_SHARE, trackIndex, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is the track index; -1 marks an entry that is not a row entry and goes to
        // the superclass.
        int trackIndex = item.getItemId();

        if (trackIndex == -1) return super.onContextItemSelected(item);

        switch (item.getGroupId()) {

            case MENU_GROUP_TRACK_INFO:
            {
                // Track info only records the item and shows the progress dialog; onPrepareDialog
                // then starts the fetch for pendingItem.
                if (playlist != null) {

                    AudioItem selectedItem = playlist.getItem(trackIndex);

                    if (selectedItem != null) {

                        selectedItem.stream.isLive();
                        pendingItem = selectedItem;

                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }

                return true;
            }

            // Setting a sound takes two permission steps: first the system write-settings
            // permission, then storage; onActivityResult continues from the first step to the
            // second.
            case MENU_GROUP_RINGTONE:

                if (ringtoneAllowed) {

                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_RINGTONE_PERMISSION, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, trackIndex);
                    }

                    return true;
                }

                break;

            case MENU_GROUP_NOTIFICATION:

                if (notificationAllowed) {

                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_NOTIFICATION_PERMISSION, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, trackIndex);
                    }

                    return true;
                }

                break;

            case MENU_GROUP_ALARM:

                if (alarmAllowed) {

                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_ALARM_PERMISSION, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION, trackIndex);
                    }

                    return true;
                }

                break;

            case MENU_GROUP_SHARE:

                if (shareAllowed) {

                    Intent shareIntent = null;

                    if (playlist != null) {

                        AudioItem selectedItem = playlist.getItem(trackIndex);

                        if (selectedItem != null) {

                            String text = getNowPlayingText(selectedItem);
                            if (text.length() == 0) {
                                String name = AppInfo.name(this, accentColor);
                                text = getString(R.string.listening_to, name);
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);

                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);

                        } else {

                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }

                    } else {

                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }

                break;

            // Play entries behave like a row tap.
            case MENU_GROUP_PLAY:
            case MENU_GROUP_PLAY_ICON: {

                playTrack(trackIndex);

                analyticsEventName();
                getActivityTitleForAnalytics();
            }

            return true;

            // Pause and stop act only on the row that is the current track of the service's list;
            // for other rows the case breaks.
            case MENU_GROUP_PAUSE: {

                if ((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentTrack(trackIndex)) {

                    audioService.pendingIndex = 0;
                    audioService.setAutoplay(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(pauseIntent);
                    return true;
                }
            }

            break;

            case MENU_GROUP_STOP: {

                if ((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentTrack(trackIndex)) {

                    audioService.pendingIndex = 0;
                    audioService.setAutoplay(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(stopIntent);
                    return true;
                }
            }

            break;

            // Restart seeks the playing track to 0 and resets its cached progress; for any other
            // row only the cached progress is reset. The rows are redrawn after either change.
            case MENU_GROUP_RESTART: {

                boolean needsUpdate = false;

                if ((audioService != null) && (playlist != null)) {

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentTrack(trackIndex)) {

                        audioService.pendingIndex = 0;
                        audioService.setAutoplay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(trackIndex), 0);
                        }

                        needsUpdate = true;

                    } else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUri(trackIndex), 0);
                        needsUpdate = true;
                    }

                    if (needsUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
            }

            break;

            // Deleting goes through the bound cache service, or through a DELETE intent when it is
            // not bound.
            case MENU_GROUP_DELETE: {

                if (playlist != null) {

                    AudioItem selectedItem = playlist.getItem(trackIndex);

                    if (selectedItem != null) {

                        if (cacheService != null) {
                            cacheService.deleteCachedFile(selectedItem.uri);

                        } else {

                            Intent deleteIntent = new Intent("com.galdezo.Aitana.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            deleteIntent.putExtra("com.galdezo.Aitana.extra.FROM_URI", selectedItem.uri);

                            startService(deleteIntent);
                        }

                        return true;
                    }
                }
            }

            break;

            // Cancelling a download needs the bound cache service.
            case MENU_GROUP_CANCEL_DOWNLOAD: {

                if ((playlist != null) && (cacheService != null)) {

                    AudioItem selectedItem = playlist.getItem(trackIndex);

                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                        return true;
                    }
                }
            }

            break;

            case MENU_GROUP_DOWNLOAD:

                if (playlist != null) {

                    AudioItem selectedItem = playlist.getItem(trackIndex);

                    // Downloads are offered only for downloadable items that are not live streams,
                    // directly or by a DOWNLOAD intent with autoplay off.
                    if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.stream.isLive()) {

                        if (cacheService != null) {
                            cacheService.enqueueDownload(selectedItem.uri);

                        } else {

                            Intent downloadIntent = new Intent("com.galdezo.Aitana.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            downloadIntent.putExtra("com.galdezo.Aitana.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.galdezo.Aitana.extra.AUTOPLAY", false);

                            startService(downloadIntent);
                        }

                        return true;
                    }
                }

                break;

            case MENU_GROUP_DOWNLOAD_AND_PLAY:

                if (playlist != null) {

                    AudioItem selectedItem = playlist.getItem(trackIndex);

                    // Builds a PendingIntent that asks AudioService to play this row with this
                    // list's id and title, plus a nested PendingIntent that reloads the playlist
                    // file. The cache service fires the first one once the download finishes.
                    if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.stream.isLive()) {

                        // Both PendingIntents get their own request code from IdGenerator: with
                        // flags 0, getService returns an existing PendingIntent whose request code
                        // and intent match, ignoring extras, so a fixed code would reuse an
                        // earlier track's extras.
                        int requestCode = IdGenerator.next();

                        Playlist targetPlaylist = playlist;

                        String title = selectedItem.title;

                        Intent serviceIntent = new Intent("com.galdezo.Aitana.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);

                        serviceIntent.putExtra("com.galdezo.Aitana.extra.TRACK_INDEX", trackIndex);
                        serviceIntent.putExtra("com.galdezo.Aitana.extra.PLAYER_TYPE", 0);

                        if (targetPlaylist != null) {
                            serviceIntent.putExtra("com.galdezo.Aitana.extra.PLAYLIST_ID", targetPlaylist.playlistId);
                        }

                        serviceIntent.putExtra("com.galdezo.Aitana.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio459921_PlaylistManager.getActionPrefix());

                        if ((title != null) && !title.isEmpty()) {
                            serviceIntent.putExtra("com.galdezo.Aitana.extra.TITLE", title);
                        }

                        Intent playlistIntent = Audio459921_PlaylistManager.buildLoadIntent(
                                this, "Audio459921_playlist.json");

                        serviceIntent.putExtra("com.galdezo.Aitana.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        IdGenerator.next(),
                                        playlistIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestCode,
                                serviceIntent, 0);

                        if (pendingIntent != null) {

                            // The bound service starts the download directly; otherwise a DOWNLOAD
                            // intent carries the URI, autoplay and the PendingIntent.
                            if (cacheService != null) {

                                cacheService.startDownload(selectedItem.uri, false, true, pendingIntent);

                            } else {

                                Intent downloadIntent = new Intent("com.galdezo.Aitana.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                downloadIntent.putExtra("com.galdezo.Aitana.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.galdezo.Aitana.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.galdezo.Aitana.extra.AUTOPLAY_INTENT", pendingIntent);

                                startService(downloadIntent);
                            }

                            analyticsEventName();
                            getActivityTitleForAnalytics();

                        } else {

                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }

                        return true;
                    }
                }

                break;

            // Every group that breaks above still returns true below; only unknown groups and the
            // -1 id reach the superclass.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * First step for a ringtone when the app may not write system settings: the request is stored,
     * a confirmation is shown, and OK opens the system screen for this package. The result comes
     * back to onActivityResult under REQUEST_WRITE_SETTINGS_PERMISSION. Cancel, back or a tap
     * outside clears the stored request.
     */
    private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {

        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.galdezo.Aitana"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;

                            default:

                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Back from the write-settings screen: if the right was granted and a request is still
        // stored, the storage step follows; otherwise the request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {

            if (canWriteSettings()) {

                if ((permissionRequestCode != -1) && (permissionTrackIndex != -1)) {
                    requestStoragePermission(permissionRequestCode, permissionTrackIndex);
                }

            } else {

                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both buttons share one click listener, which tells OK from Cancel by the which argument; the
     * cancel listener covers back and taps outside.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        // The framework calls this once per id and reuses the dialog on later showDialog calls
        // until removeDialog; onPrepareDialog fills it each time.
        switch (id) {

            case DIALOG_TRACK_INFO:

                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // OK and cancel both clear showingTrackInfo, so a recreated screen
                                // does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {

                                showingTrackInfo = false;
                            }
                        });

                dialog = builder
                        .create();

                break;

            case DIALOG_TRACK_INFO_PROGRESS:

                // An indeterminate spinner; the fetch itself starts in onPrepareDialog.
                ProgressDialog progress = new ProgressDialog(this);

                String message = getString(R.string.getting_track_info);

                progress.setMessage(message);
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        // Cancelling stops the fetch and removes the dialog, so the next
                        // showDialog builds a fresh one and starts a new fetch. A fetch that
                        // still waits for the playlist is dropped too.
                        pendingItem = null;

                        // The dialog is removed only when a task was running; a fetch still
                        // waiting for the playlist just loses its item.
                        if (pendingTask != null) {

                            pendingTask.cancel(true);
                            pendingTask = null;

                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });

                dialog = progress;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Track info: each section is shown only when its text is non-empty. An empty title shows
        // track_has_no_title, and the shoutcast text is set only for live streams by
        // showTrackInfo.
        if (id == DIALOG_TRACK_INFO) {

            if (showingTrackInfo && (trackInfoView != null)) {

                TextView titleText = trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {

                    String title = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                            trackInfoTitle : getString(R.string.track_has_no_title);

                    titleText.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {

                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);

                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }

                } else {

                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {

                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);

                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }

                } else {

                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {

                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }

                } else {

                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View streamingHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View streamingLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);

                boolean isLiveStream = (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0);

                if (isLiveStream) {

                    if (streamingHeading != null) streamingHeading.setVisibility(View.VISIBLE);
                    if (streamingLine != null) streamingLine.setVisibility(View.VISIBLE);

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }

                } else {

                    if (streamingHeading != null) streamingHeading.setVisibility(View.GONE);
                    if (streamingLine != null) streamingLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {

                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);

                    if (descriptionText != null) {

                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Restore the scroll position once the view has been laid out.
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }

                } else {

                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }

        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {

            // The progress dialog starts the fetch for pendingItem, since onPrepareDialog runs on
            // every showDialog, including the one that refreshList repeats for a fetch that waited
            // for the playlist.
            final AudioItem item = pendingItem;

            if (item != null) {

                if (item.stream.isLive()) {

                    // A live stream's info is fetched only when its URL differs from lastFailedUrl,
                    // which holds the last stream whose fetch failed. A repeat request
                    // for that stream goes straight to a dialog without stream info.
                    if (isNewTrackUrl(item.uri)) {

                        // The task is stored before execute, so the progress dialog's cancel
                        // handler can stop it.
                        pendingItem = item;

                        // Audio459921_HtmlCallback records the URL of a failed fetch in lastFailedUrl,
                        // which lets the next request for the same stream skip the network call.
                        HtmlFetchTask task = new HtmlFetchTask(new Audio459921_HtmlCallback(this, item));
                        pendingTask = task;
                        task.execute(item.uri);
                        return;
                    }

                    // Same URL as the last failed fetch, so the dialog is shown without fetching.
                    showTrackInfo(item, StreamInfo.empty());
                    // The dialog has been scheduled by showTrackInfo, so nothing more is started
                    // here.
                    return;
                }

                pendingItem = item;

                // The tags arrive on the activity's thread, in Audio459921_TrackInfoCallback.
                TrackInfoListener listener = new Audio459921_TrackInfoCallback(this, item);

                // Assets are opened from the APK; other items are read from their URI by
                // UrlLoadTask.
                if (item.isAsset()) {

                    // A recreated screen may still wait for its playlist, which names the asset
                    // folder. refreshList shows this dialog again once the playlist is back.
                    if (playlist == null) return;

                    AssetLoadTask task = new AssetLoadTask(listener);
                    pendingTask = task;

                    try {

                        // Asset paths are relative to the playlist folder: folder "tracks" and URI
                        // "a.mp3" open "tracks/a.mp3"; with no folder the URI is used as it is.
                        String assetPath = item.uri;
                        String folder = playlist.folder;
                        if ((folder != null) && !"".equals(folder)) assetPath = folder + "/" + assetPath;

                        task.execute(getAssets().openFd(assetPath));

                    } catch (IOException exc) {
                        // The asset could not be opened: the pending state is cleared and the
                        // error runnable is posted, so the progress dialog is not left waiting.
                        exc.printStackTrace();

                        pendingTask = null;
                        pendingItem = null;

                        if (handler != null) {

                            handler.post(new Audio459921_AssetErrorRunnable(this, item));
                        }
                    }

                } else {

                    // The task is stored before execute, as for the other fetches.
                    UrlLoadTask task = new UrlLoadTask(listener);
                    pendingTask = task;
                    task.execute(item.uri);
                }

            } else if (handler != null) {

                // With no pending item the progress dialog is closed, and a toast says so.
                handler.post(new Audio459921_ClearPendingRunnable(this));
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the ad again into the same container as in onCreate.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb,
                                        int contrastColor) {

        // -1 means no swatch: the controls keep their background but are still tinted with the
        // contrast color.
        if (swatchRgb != -1) {

            toolbarColor = swatchRgb;

            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) controlsLayout.setBackgroundColor(toolbarColor);
        }

        applyTheme(contrastColor);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case REQUEST_RINGTONE_PERMISSION:

                // An empty grantResults, as from an interrupted request, counts as refused; a
                // grant continues with the stored row and the type given by the request code.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case REQUEST_NOTIFICATION_PERMISSION:

                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case REQUEST_ALARM_PERMISSION:

                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The stored request is cleared whether or not permission was granted.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Without a menu item yet, progressPending records the request and onCreateOptionsMenu replays
     * it. With one, progress shows at once and the flag is cleared.
     */
    private void showRefreshProgress() {

        // With no refresh item, the request is recorded for onCreateOptionsMenu to replay.
        progressPending = (refreshMenuItem == null);

        if (refreshMenuItem != null) {

            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            progressPending = false;
        }
    }

    /**
     * Removes the spinner from the refresh item, if there is one, and drops any spinner still
     * waiting for the menu.
     */
    private void hideRefreshProgress() {

        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        progressPending = false;
    }
}
