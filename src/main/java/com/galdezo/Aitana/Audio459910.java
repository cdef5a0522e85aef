/*
 * Shows one playlist of tracks as a list, plays it through a bound AudioService, and shows each
 * track's download state from a bound AudioCacheService. The playlist is either built at once from
 * resource arrays or, when expandable, loaded, expanded and saved by Audio459910_PlaylistManager,
 * whose results return as local broadcasts. onStart binds both services and registers four local
 * broadcast receivers, and onStop releases them; service state arrives through
 * AudioServiceReceiver and drives the seek bar, title text and play/pause buttons. Row taps and
 * row menus start, pause, download or delete tracks, set a track as a system sound after
 * permission checks, or open a track info dialog fed by background fetch tasks. CacheSyncTask
 * reconciles the cache records with the playlist once both services and the playlist are known.
 */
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
import android.content.res.AssetFileDescriptor;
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
 * The activity is its own click listener for the control buttons and its own TrackClickListener
 * and TrackMenuListener, so the list adapter calls back into onTrackSelected and
 * onCreateRowContextMenu.
 */
public class Audio459910
        extends AndromoActivity
        implements View.OnClickListener,
            TrackListAdapter.TrackClickListener,
            TrackListAdapter.TrackMenuListener
{
    /**
     * These three codes serve three purposes: they are stored in pendingSoundType, passed as
     * permission request codes, and mapped to RingtoneManager types in setSoundWithPermission and
     * onRequestPermissionsResult, so they must stay distinct.
     */
    private static final int SET_RINGTONE_PERMISSION_REQUEST = 1;
    private static final int SET_NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int SET_ALARM_PERMISSION_REQUEST = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending sound assignment.
     */
    private static final int MANAGE_WRITE_SETTINGS_REQUEST = 50;
    /**
     * The same file name is passed to the playlist manager for load, save and expand, and in the
     * load intent built for download-and-play, so all four refer to one stored playlist.
     */
    private static final String PLAYLIST_DATA_FILENAME = "Audio459910_playlist.json";
    /**
     * Row menu items carry one of these as their group id and the track position as their item id;
     * onContextItemSelected dispatches on the group. Groups from DOWNLOAD_AND_PLAY onward are
     * handled there as well as the five added by onCreateRowContextMenu.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY_QUEUED = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_RESET_POSITION = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE = 19;
    private static boolean isFirstRun = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set from onToolbarSwatchReady and used as the music controls background.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitleText. It is kept in saved state, and several paths compare
     * it with the no_track string to decide whether the title may be overwritten or cleared.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one sync run is kept: startCacheSync cancels the previous one and onStop cancels the
     * current one.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated content of dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text, restored after layout in onPrepareDialog; 0 opens the
     * text at the top.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by setTrackInfo or by the info callbacks and survive
     * recreation through the saved-state bundle, so dialog 2 can be rebuilt with the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info dialog 3 is fetching; non-null means a fetch is pending. It is saved as a
     * parcelable so a recreated screen restarts the fetch.
     */
    AudioItem pendingTrack;
    /**
     * Background fetch for pendingTrack; cancelling dialog 3 or destroying the activity cancels
     * it.
     */
    MetadataTask pendingTask;
    /**
     * Declared volatile because other objects may write it off the UI thread. isNewTrackUrl
     * compares a stream URI with it, and it is saved under the key LastBad7Html.
     */
    volatile String lastFailedUrl;
    /**
     * True when the playlist comes from the playlist manager rather than being built directly; it
     * selects the load/save/expand paths in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * Requests playback of track 0 once the service and playlist are both ready; onCreate clears
     * it and the consumers reset it after use.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity is retained for a configuration change and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null before the menu exists and when the playlist is not
     * expandable.
     */
    private MenuItem refreshAction;
    /**
     * Remembers a spinner request made before refreshAction existed; onCreateOptionsMenu honours
     * it once the item is found.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps its refresh item; it follows playlistExpandable.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is open; its OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * The local playlist. When the service already holds the same playlist, the service's object
     * replaces this one so both see the same index and state.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheEvents cacheServiceEvents;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the accent colour has not been read; onCreate fills it from AppInfo.accent.
     */
    int defaultAccentColor = -1;
    /**
     * pendingSoundType and pendingTrackIndex hold a sound assignment across permission prompts; -1
     * means none is pending.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting colours only; applyThemeColors in onCreate replaces both from the toolbar theme.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is set once the connection arrives, and serviceStarting as soon as bindService
     * is called; onStop unbinds when either is set, which covers a bind whose connection has not
     * yet arrived.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on each blink tick; see blinkTimer.
     */
    private boolean blinkVisible = false;
    /**
     * Constructed with the thread that creates the activity, so runnables posted to it run on the
     * UI thread; the fetch callbacks rely on this to touch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent; -1 means none. See onCreate.
     */
    private int autoPlayTrack = -1;

    /**
     * Links this activity to AudioService. On connect, a service playlist that is the same as the
     * local one is adopted, so the UI shows the service's live index and state. A service with no
     * playlist, or an empty one, is given the local list. A service playing some other non-empty
     * playlist is left alone. Every path resets pendingIndex to 0 and turns off resume
     * playback.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // Runs on the UI thread after bindService succeeds; the playlist hand-over below decides
        // which playlist object the UI and the service share.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder must be an AudioBinder. The referenced service may already be gone, so
            // audioService can be null below, and every later use checks for that.
            audioService = (AudioService) ((AudioBinder) binder).serviceReference.get();
            // Marks the bind done; serviceStarting stays set until onStop.
            serviceBound = true;

            // Controls are refreshed before the playlist is reconciled, so they first reflect
            // whatever the service was already doing.
            updateControls();

            // A paused service on this playlist makes the elapsed time flash, as the Paused
            // broadcast would.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused)
            {
                startBlinking();
            }

            // Nothing is handed over without both a local playlist and a live service.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Adopting the service's object means index changes made by the service show
                    // in the rows without a copy step; the adapter is pointed at the same object.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.pendingIndex = 0;
                        audioService.setAutoplay(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // An idle service, with no playlist or an empty one, takes the local list so
                    // the next play command works on it.
                    audioService.setPlaylist(playlist);
                    audioService.pendingIndex = 0;
                    audioService.setAutoplay(false);
                }
                // An explicit AutoPlayTrack wins over autoPlayPending; both are cleared so
                // refreshPlaylistView does not start the track a second time.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Icons follow the stored modes. startCacheSync only runs once the cache service is
            // connected too, so whichever connection arrives second starts the sync.
            updateModeIcons();
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder)
        {
            // The cache service reference is read from the same AudioBinder type; unlike
            // audioService it is used at once without a null check.
            audioCacheService = (AudioCacheService) ((AudioBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // setCurrentFile receives the shared name and loadIfNotCached the name prefixed with
            // this activity's name; the order is kept as written.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotCached("Audio459910_cache.dat");
            // The row menus offer the download entries by the track's cache record.
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheService(audioCacheService);
            }
            // Starts the sync if the player service and playlist are already known.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            // Clearing the flag lets the next onStart bind the cache service again.
            cacheServiceBound = false;
            cacheServiceEvents = null;
        }
    };

    /**
     * Flashes the current-time text while paused. The view is set from the flag and then the flag
     * is flipped; the flag starts false, so the first tick hides the text. stopBlinking always
     * leaves it visible.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. It re-posts itself only while isPlaying is
     * true, so pausing or stopping ends the loop without an explicit cancel.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null && seekBar != null)
            {
                int position = audioService.getSeekPosition();
                // A position of -1 means the service has none; the bar receives -1, which
                // ProgressBar clamps to its minimum, and the text shows 0:00.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Order matters here: the broadcast manager is created before onStart registers receivers, the
     * list and its layout manager exist before any playlist is shown, and saved state is read
     * before choosing how to load the playlist.
     */
    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio459910_activity_title);

        // The controls layout is inflated into its stub once; with NO_ID the inflated root keeps
        // the id from its own layout instead of taking the stub's.
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null)
                controlsStub.setVisibility(View.GONE);
        }
        // Button fields are looked up only if not already cached; every control reports to
        // onClick, which dispatches on the view id.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // Many later paths call recyclerView.getAdapter() directly, so this view is expected in
        // the audio_main layout.
        recyclerView = findViewById(R.id.recycler);

        // Use this setting to improve performance if you know that changes in content do
        // not change the layout size of the RecyclerView.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Read once per instance; share texts use it when asking for the app name.
        if (defaultAccentColor == -1)
            defaultAccentColor = AppInfo.accent(this);

        // gettingTrackInfo is true when the info dialog was open or a fetch was pending at save
        // time; it makes onCreate load the playlist with a maximum age of 0.
        boolean gettingTrackInfo;
        if (savedState != null)
        {
            gettingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            // The failed URL is restored under the key LastBad7Html, so a stream that failed
            // before is not fetched again after recreation.
            lastFailedUrl = savedState.getString("LastBad7Html");
            pendingTrack = savedState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
            {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            // Restoring through setTrackTitleText also puts the saved text on the title view if it
            // is already in the layout.
            if (statusText != null)
                setTrackTitleText(statusText);
            startProgressWhenActionReady = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            gettingTrackInfo = false;
        }

        Intent thisIntent = getIntent();
        if (thisIntent != null && savedState == null)
        {
            // AutoPlayTrack is -1 when absent. It is used once, after the service connects or the
            // playlist view refreshes, and then reset; a recreated screen has used it already.
            autoPlayTrack = thisIntent.getIntExtra("AutoPlayTrack", -1);
            thisIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is already loading or expanding, no second request is sent; its
        // broadcast will deliver the playlist, and a running expansion only needs the spinner.
        if (!Audio459910_PlaylistManager.isLoadingOrExpanding(this))
        {
            // The resource arrays of track types and files decide whether the playlist must be
            // expanded by the manager or can be built here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio459910_track_types, R.array.Audio459910_track_files);
            if (playlistExpandable)
            {
                // Load existing; accept a saved playlist up to one day old.
                needRefreshAction = true;
                // A maximum age of 0 is passed instead while the track info dialog is showing or
                // being fetched.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // and shown at once; no manager broadcast is involved.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.fileName = "Audio459910/playlist_887324_739462_459910";
                Playlist.Builder tracksBuilder = builder.addTracks(this,
                        R.array.Audio459910_track_files,
                        R.array.Audio459910_track_titles,
                        R.array.Audio459910_track_descriptions,
                        R.array.Audio459910_track_types);
                tracksBuilder.playlistType = Playlist.PlaylistType.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                // This builder and expandPlaylist both use the class name as playlistId and the
                // same fileName, so a built or an expanded playlist carries the same identity.
                tracksBuilder.playlistId = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // A fresh start recomputes expandability, and needRefreshAction follows it; a
            // recreated screen keeps the saved flags instead.
            if (savedState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio459910_track_types, R.array.Audio459910_track_files);
            }
            if (Audio459910_PlaylistManager.isExpanding(this))
            {
                startRefreshSpin();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // -1 asks applyThemeColors to derive the text colour from the toolbar theme;
        // onToolbarSwatchReady later passes a real colour.
        applyThemeColors(-1);
    }

    @Override
    protected void onDestroy()
    {
        // Cancelling the fetch keeps a late result from reaching dialogs of a finished activity;
        // the references are cleared for the same reason.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked so a bind already under way is not issued twice.
        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;
            // The START action and PLAYER_TYPE 0 ride on the bind intent; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.galdezo.Aitana.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galdezo.Aitana.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound the same way, from start to stop.
        if (!cacheServiceBound)
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field, so each start registers exactly one of each.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.galdezo.Aitana.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.galdezo.Aitana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.galdezo.Aitana.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.galdezo.Aitana.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.galdezo.Aitana.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.galdezo.Aitana.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.galdezo.Aitana.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.galdezo.Aitana.Audio459910.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.galdezo.Aitana.Audio459910.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.galdezo.Aitana.Audio459910.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.galdezo.Aitana.Audio459910.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.galdezo.Aitana.Audio459910.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        if (cacheServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.galdezo.Aitana.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.galdezo.Aitana.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.galdezo.Aitana.AudioCache.broadcast.DELETED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheServiceReceiver, intentFilter);
        }
        // Refreshes the controls from whatever service state is already known before any broadcast
        // arrives.
        updateControls();
    }

    @Override
    protected void onRestart()
    {
        // Only expandable playlists are reloaded when returning from the stopped state; built
        // playlists are still in memory.
        super.onRestart();

        // Act on playlist status to send intents for instigating save/load of playlist.
        if (playlistExpandable)
        {
            AdManager.resume();
            PlaylistStatus status = Audio459910_PlaylistManager.getStatus(this);
            // Status EXPANDED runs the expansion again and returns; SAVED reloads with a one-day
            // maximum age; any other status does nothing here.
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved on each stop unless the manager is already saving or expanding, so
        // scroll-independent changes such as the current index persist.
        if (playlistExpandable && !Audio459910_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // The sync task holds the activity, so it is cancelled before the services it reads are
        // unbound.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding is valid as soon as bindService was called, which is why serviceStarting
        // counts too.
        if (serviceBound || serviceStarting)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (cacheServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        // Clearing trackTitleView makes the next updateControls rewrite the title from the
        // service; clearing seekBar forces a fresh lookup.
        trackTitleView = null;
        seekBar = null;
        // Removes the refresh spinner and forgets any pending spin request.
        stopRefreshSpin();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Runs on each pause so refreshPlaylistView can scroll back to the same row and the last
        // player state and index are stored.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Stored only when a fetch is pending, so a null parcelable on restore means no fetch.
        if (pendingTrack != null)
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while dialog 2 is open; otherwise onCreate reads the
        // default 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int foregroundColor)
    {
        // -1 means no swatch colour, so the controls keep their background, but the text colour is
        // still applied below.
        if (color != -1)
        {
            toolbarColor = color;
            LinearLayout musicControlsLayout = findViewById(R.id.music_controls);
            if (musicControlsLayout != null)
            {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is kept as an always-visible action when enabled and removed otherwise.
        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists; a spin requested before the menu
        // existed starts now.
        if (needRefreshAction)
        {
            refreshAction = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady)
                startRefreshSpin();
        }
        else
        {
            refreshAction = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Shuffle mode menu items, if present.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null)
        {
            SubMenu menuChild = shuffleModeItem.getSubMenu();
            if (menuChild != null)
            {
                // Any mode other than SEQUENTIAL checks the "on" item.
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem modeItem = menuChild.findItem((mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }

        // Repeat mode menu items, if present.
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            SubMenu menuChild = repeatModeItem.getSubMenu();
            if (menuChild != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF, and any mode not listed, checks the "off" item.
                int id = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = menuChild.findItem(id);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            // The repeat items need a playlist; without one handled stays false and the item goes
            // to super.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Shuffle items leave handled false, so after the mode changes the item is also passed
            // to super.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // The scroll position and player state are stored before the expansion replaces the
            // playlist.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                handled = true;
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Stop goes through a service intent rather than a direct call, like the other
            // transport actions.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.share:
                // The share text falls back in three steps: the service's now-playing text, unless
                // empty or no_track, plus the URI for URL items; else the local current track via
                // getNowPlayingText; else the app name in listening_to.
                String nowPlayingText = "";
                if (audioService != null && audioService.isTrackLoaded())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl())
                    {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText += " ";
                        nowPlayingText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.name(this, defaultAccentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                handled = true;
                break;
            // This item shows a toast and does nothing else.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }
        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }
        int id = view.getId();
        // Play gives the service the local playlist and starts it at the local current index, or 0
        // without a playlist.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.pendingIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.galdezo.Aitana.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.galdezo.Aitana.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev)
        {
            // When the service holds this playlist it moves to the previous track; otherwise only
            // the local index moves and the rows redraw, without starting playback.
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            // Same rule as previous: the service advances when it holds this playlist, otherwise
            // the local playlist advances with reason MANUAL.
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.playNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The shuffle button toggles between the two modes and shows a toast naming the new
            // one.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // for each step.
            switch (getRepeatMode())
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // onCreateRowContextMenu stores the track position as the item id. -1 marks an item that is
        // not a track action, which goes to super.
        int position = item.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info stores the track and shows the progress dialog; onPrepareDialog for dialog 3
        // then starts the fetch.
        if (groupId == CONTEXT_MENU_GROUP_TRACK_INFO)
        {
            if (playlist != null)
            {
                AudioItem track = playlist.getItem(position);
                if (track != null)
                {
                    track.stream.isLive();
                    pendingTrack = track;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId)
        {
            // On API 23 and later, writing system settings needs a separate grant; without it the
            // user is first sent to the write-settings dialog, and the storage permission step
            // follows from onActivityResult.
            case CONTEXT_MENU_GROUP_RINGTONE:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(SET_RINGTONE_PERMISSION_REQUEST, position);
                    else
                        showWriteSettingsDialog(SET_RINGTONE_PERMISSION_REQUEST, position);
                    return true;
                }
                break;
            case CONTEXT_MENU_GROUP_NOTIFICATION:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(SET_NOTIFICATION_PERMISSION_REQUEST, position);
                    else
                        showWriteSettingsDialog(SET_NOTIFICATION_PERMISSION_REQUEST, position);
                    return true;
                }
                break;
            case CONTEXT_MENU_GROUP_ALARM:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(SET_ALARM_PERMISSION_REQUEST, position);
                    else
                        showWriteSettingsDialog(SET_ALARM_PERMISSION_REQUEST, position);
                    return true;
                }
                break;
            // Share builds its text from the selected track, falling back to the app name when
            // getNowPlayingText gives an empty string.
            case CONTEXT_MENU_GROUP_SHARE:
                if (shareEnabled)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(position);
                        if (track != null)
                        {
                            String text = getNowPlayingText(track);
                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to, AppInfo.name(this, defaultAccentColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            // Only downloadable tracks that are not live streams can be downloaded and played.
            case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.stream.isLive())
                    {
                        // The play intent loads the playlist from its file, so the file is written first.
                        savePlaylist();
                        // Each PendingIntent gets a fresh request code; with flags 0 a
                        // PendingIntent equal in intent and code would be reused with its old
                        // extras, so fresh codes keep each track's play and load intents apart.
                        int requestCode = IdGenerator.next();
                        Playlist thePlaylist = playlist;
                        String trackTitle = track.title;
                        Intent playIntent = new Intent("com.galdezo.Aitana.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.galdezo.Aitana.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.galdezo.Aitana.extra.PLAYER_TYPE", 0);
                        if (thePlaylist != null)
                            playIntent.putExtra("com.galdezo.Aitana.extra.PLAYLIST_ID", thePlaylist.playlistId);
                        playIntent.putExtra("com.galdezo.Aitana.extra.PLAYLIST_MANAGER_PREFIX", Audio459910_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                            playIntent.putExtra("com.galdezo.Aitana.extra.TITLE", trackTitle);
                        Intent loadPlaylistIntent = Audio459910_PlaylistManager.createLoadIntent(this, PLAYLIST_DATA_FILENAME);
                        playIntent.putExtra("com.galdezo.Aitana.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                        // The pending play intent carries the track index, the playlist id, the
                        // manager prefix, the title and a load intent for the saved playlist, so
                        // the service it targets has what it needs to load and play once started.
                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlayIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // with AUTOPLAY true and the same pending intent starts the cache service.
                        if (audioCacheService != null)
                            audioCacheService.startDownload(track.uri, false, true, pendingPlayIntent);
                        else
                        {
                            Intent intent = new Intent("com.galdezo.Aitana.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galdezo.Aitana.extra.FROM_URI", track.uri);
                            intent.putExtra("com.galdezo.Aitana.extra.AUTOPLAY", true);
                            intent.putExtra("com.galdezo.Aitana.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                            this.startService(intent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Plain download queues the track, through the bound service or a DOWNLOAD intent with
            // AUTOPLAY false.
            case CONTEXT_MENU_GROUP_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.stream.isLive())
                    {
                        if (audioCacheService != null)
                            audioCacheService.enqueueDownload(track.uri);
                        else
                        {
                            Intent intent = new Intent("com.galdezo.Aitana.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galdezo.Aitana.extra.FROM_URI", track.uri);
                            intent.putExtra("com.galdezo.Aitana.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem track = playlist.getItem(position);
                    if (track != null)
                    {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            // Both play groups start the track through playTrack.
            case CONTEXT_MENU_GROUP_PLAY_QUEUED:
            case CONTEXT_MENU_GROUP_PLAY:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service holds this playlist and the selected row is
            // its current track.
            case CONTEXT_MENU_GROUP_PAUSE:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(position))
                {
                    audioService.pendingIndex = 0;
                    audioService.setAutoplay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case CONTEXT_MENU_GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(position))
                {
                    audioService.pendingIndex = 0;
                    audioService.setAutoplay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // For the current track the player seeks to 0 and the stored progress is reset; for
            // any other track only the stored progress is reset, which needs the cache service.
            // Rows redraw only if something was reset.
            case CONTEXT_MENU_GROUP_RESET_POSITION:
                if (audioService != null && playlist != null)
                {
                    boolean reset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(position))
                    {
                        audioService.pendingIndex = 0;
                        audioService.setAutoplay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.updateProgress(playlist.getUri(position), 0);
                        reset = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.updateProgress(playlist.getUri(position), 0);
                        reset = true;
                    }
                    if (reset)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deleting goes to the bound cache service or, without it, through a DELETE intent.
            case CONTEXT_MENU_GROUP_DELETE:
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(position);
                    if (track != null)
                    {
                        if (audioCacheService != null)
                            audioCacheService.deleteCachedFile(track.uri);
                        else
                        {
                            Intent intent = new Intent("com.galdezo.Aitana.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galdezo.Aitana.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // A known group returns true even when its conditions failed and nothing was done.
        return true;
    }

    @Override
    public final void onCreateRowContextMenu(ContextMenu menu, int position)
    {
        // An invalid position leaves the menu empty.
        if (playlist == null || !playlist.isValidIndex(position))
        {
            return;
        }
        AudioItem track = playlist.getItem(position);

        if (track != null)
        {
            menu.setHeaderTitle(track.title);
            // The position becomes the item id so onContextItemSelected can find the track again.
            menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry appears only on devices that report telephony.
        if (ringtoneEnabled && hasTelephony())
        {
            menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled)
        {
            menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled)
        {
            menu.add(CONTEXT_MENU_GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled)
        {
            menu.add(CONTEXT_MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public final void onTrackSelected(int trackIndex)
    {
        // Negative indexes are ignored; for example RecyclerView.NO_POSITION is -1.
        if (trackIndex < 0)
        {
            return;
        }
        playTrack(trackIndex);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    // Dialog 2 shows the track info; dialog 3 is shown while the track info is fetched.
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // Clearing the flag stops the dialog from being re-prepared with
                                // content and from saving its scroll offset.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running fetch and removes dialog 3, so
                // the next showDialog(3) builds and prepares it again.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the trackInfo fields; each section's heading, divider and text
        // are shown only when its text is non-empty and hidden with GONE otherwise.
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty or missing title shows track_has_no_title instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                // Example: an empty artist string hides all three artist views, so no blank
                // heading is left.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                // The description section also restores the scroll offset, since only it can make
                // the text long enough to scroll.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Restore the scroll position once the text has been laid out.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            // Dialog 3 is prepared each time it is shown, so each show starts a new fetch for
            // pendingTrack.
            final AudioItem track = pendingTrack;
            if (track != null)
            {
                // A stream's metadata is fetched only when its URI differs from lastFailedUrl.
                // Otherwise the dialog opens with empty metadata at once.
                if (track.stream.isLive())
                {
                    // Example: a stream whose URI equals lastFailedUrl skips the fetch and opens
                    // the info with empty metadata.
                    if (isNewTrackUrl(track.uri))
                    {
                        pendingTrack = track;
                        // HtmlFetchTask reads the stream's page and reports to
                        // Audio459910_HtmlCallback with this activity and track.
                        HtmlFetchTask streamTask = new HtmlFetchTask(new Audio459910_HtmlCallback(this, track));
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{track.uri});
                        return;
                    }
                    // StreamInfo.empty() makes setTrackInfo take its plain branch, with only title
                    // and description.
                    showStreamInfo(track, StreamInfo.empty());
                    return;
                }
                pendingTrack = track;
                // The tags arrive on the UI thread, in Audio459910_TrackInfoCallback.
                TrackInfoListener listener = new Audio459910_TrackInfoCallback(this, track);
                // Asset tracks are read from the APK through a file descriptor; remote tracks go
                // through UrlLoadTask.
                if (track.isAsset())
                {
                    AssetLoadTask assetTask = new AssetLoadTask(listener);
                    pendingTask = assetTask;
                    try
                    {
                        String fileName = track.uri;
                        String folder = playlist.folder;
                        // Example: folder "music" and file "a.mp3" give "music/a.mp3"; a null or
                        // empty folder uses the file name alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        // openFd throws IOException when the asset cannot be opened as a file
                        // descriptor, which lands in the catch below.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingTrack = null;
                        if (handler != null)
                        {
                            // The error report is posted so it runs after onPrepareDialog returns.
                            handler.post(new Audio459910_AssetErrorRunnable(this, track));
                        }
                        return;
                    }
                }
                // Non-asset, non-stream tracks have their tags read from the URI in the
                // background.
                UrlLoadTask infoTask = new UrlLoadTask(listener);
                pendingTask = infoTask;
                infoTask.execute(new String[]{track.uri});
                return;
            }
            // With no pending track, for example after a cancel, the progress dialog is removed on
            // the next handler pass instead of being left spinning, and a toast says so.
            if (handler != null)
            {
                handler.post(new Audio459910_ClearPendingRunnable(this));
            }
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio459910_activity_title);
    }

    /**
     * The mode is set on the local playlist and on the service's playlist; SHUFFLE reorders them,
     * and the service's list is shuffled again only when there is no local list or sameItemsAs the
     * local one is false.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String prompt)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && ((playlist != null) ? !servicePlaylist.sameItemsAs(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        // The mode is stored under PLAYLIST_MODE, which getShuffleMode reads first, so the
        // preference outlives the playlist objects; commit writes synchronously.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu selections pass null, so only the button shows a toast.
        if (prompt != null && prompt.length() > 0)
            showToast(prompt);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String prompt)
    {
        // Repeat mode goes to the service, the local playlist, the icon and the REPEAT_MODE
        // preference.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (prompt != null && prompt.length() > 0)
            showToast(prompt);
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
        {
            int drawableId = R.drawable.ic_shuffle_black_24dp;
            int color = inactiveColor;

            // SHUFFLE keeps the current drawable and takes the active colour; SEQUENTIAL, and any
            // other value, resets the drawable and takes the inactive colour.
            switch (mode)
            {
                case SHUFFLE:
                    color = activeColor;
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(drawableId));
                    break;
            }
            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            int color;
            // ONE_TRACK uses its own drawable; OFF and ALL_TRACKS share the plain repeat drawable
            // and differ by colour.
            switch (mode)
            {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                // Any other value returns early with the inactive colour already applied.
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void playTrack(int trackIndex)
    {
        // The local index moves first, so the row highlight changes even when nothing can be
        // played.
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        // The adapter supplies the item; without an adapter, an item or a service, only the local
        // index changes.
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null)
        {
            // The service receives this playlist before the play intent so TRACK_INDEX refers to
            // the list shown here.
            audioService.setPlaylist(playlist);
            audioService.pendingIndex = 0;
            audioService.setAutoplay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galdezo.Aitana.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes updateControls rewrite the title for the new
            // track.
            trackTitleView = null;
            // If the connection was lost the play intent is also used to bind again, and
            // onServiceConnected refreshes the controls; otherwise they refresh now.
            if (!serviceBound)
            {
                serviceStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateControls();
            }
        }
    }

    /**
     * The time views are looked up lazily and cached, since the controls come from an inflated
     * stub.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void updatePlayControls(boolean playing)
    {
        // A playing service counts as playing here only when it holds this playlist, so another
        // screen's playback leaves the play button shown.
        if (playing)
        {
            if (!isPlayingThisPlaylist())
                playing = false;
        }
        // Exactly one of play and pause is visible at a time.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Used when the service stops: the bar goes back to 0 and the elapsed time reads 0:00.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void startBlinking()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    private void stopBlinking()
    {
        // Nothing happens until the time view has been found; afterwards the text is left visible,
        // whatever the last tick did.
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTrackTitleText(String text)
    {
        // statusText is updated even when the view is missing, so the text still reaches the saved
        // state.
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Returns "audio_event", the lower-cased "Audio" plus "_event".
     */
    private static String getAnalyticsEventName()
    {
        String lowerClassName = "Audio".toLowerCase();
        return lowerClassName + "_event";
    }

    /**
     * A track titled "Song" with album "A", artist "B" and no year gives "Song (A, B)". A
     * remote track appends " " and its URI. With no title, only the URI is used. The result always
     * goes through the listening_to format string.
     */
    private String getNowPlayingText(AudioItem track)
    {
        // Example: title "Song" with only year "1999" gives "Song (1999)"; a local file titled
        // "Song" with no album, artist or year gives "Song".
        String nowPlayingText = "";
        if (track != null)
        {
            String title = track.title;
            if (title != null && title.length() > 0)
            {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear)
                {
                    nowPlayingText = title + " (";
                    if (haveAlbum)
                    {
                        nowPlayingText += album;
                        if (haveArtist)
                            nowPlayingText += (", " + artist);
                        if (haveYear)
                            nowPlayingText += (", " + year);
                    }
                    else if (haveArtist)
                    {
                        nowPlayingText += artist;
                        if (haveYear)
                            nowPlayingText += (", " + year);
                    }
                    else if (haveYear)
                    {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                else
                {
                    nowPlayingText = title;
                }
                // URL tracks add a space and the URI after the text built so far.
                if (track.isUrl())
                {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += track.uri;
                }
            }
            else
            {
                // Without a title the URI alone is used; with neither, the empty string goes into
                // listening_to.
                String url = track.uri;
                if (url != null && url.length() > 0)
                {
                    nowPlayingText = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    private void setTrackInfo(AudioItem track, StreamInfo metadata)
    {
        String shoutcastText;
        // Metadata counts only when it is not the shared empty instance, compared by reference.
        if (metadata != null && metadata != StreamInfo.empty())
        {
            String newline = System.getProperty("line.separator");
            // With a non-empty description the stream description follows the track title after a
            // blank line; otherwise the title stands alone.
            trackInfoTitle = metadata.getDescription().length() > 0
                    ? track.title + newline + newline + metadata.getDescription()
                    : track.title;
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        }
        else
        {
            trackInfoTitle = track.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Streams have no tag fields, so artist, album and year are cleared and their sections are
        // hidden in dialog 2.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    void showStreamInfo(final AudioItem track, final StreamInfo metadata)
    {
        // The pending fields are cleared before the post, so a cancel of dialog 3 in the meantime
        // finds no task.
        pendingTask = null;
        pendingTrack = null;
        if (handler != null)
        {
            // The dialog switch runs on the UI thread through the handler: dialog 3 is removed,
            // the fields are filled, the scroll resets and dialog 2 opens.
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    setTrackInfo(track, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackUrl(track.uri);
                }
            });
        }
    }

    /**
     * The fetch that dialog 3 waited for is over: a cancel from the progress dialog no longer
     * finds a task, and the track is not saved as still being fetched.
     */
    void clearTrackInfoRequest()
    {
        pendingTask = null;
        pendingTrack = null;
    }

    /**
     * New track info opens at the top of the dialog.
     */
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    /**
     * The track info dialog has no share action, so no share intent is made for it; the row
     * menu's Share builds its own.
     */
    void setupTrackInfoShareIntent()
    {
    }

    /**
     * Runs CacheSyncTask once the cache service, the player service and the playlist are all
     * known, so the rows follow the cache states. A run for an earlier playlist is cancelled.
     */
    private void startCacheSync()
    {
        if (audioCacheService != null && audioService != null && playlist != null)
        {
            // A run for an earlier state is cancelled before a new one starts.
            if (cacheSyncTask != null)
                cacheSyncTask.cancel(true);
            cacheSyncTask = new CacheSyncTask();
            // The task reads the activity's fields from its background thread, so the activity is
            // set before execute.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    private boolean isCachedFileAvailable(String fileName)
    {
        // The cache service maps the name to a path and the file must exist; a null or empty name
        // gives false without asking it.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True whenever the service holds a playlist that isSamePlaylist this one, whether it is playing,
     * paused or stopped.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null
            && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist())
        );
    }

    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }
        // The adapter is created once and afterwards only given the new playlist, keeping the
        // list's scroll and listeners.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(
                new TrackListAdapter(
                    this, // Context
                    this, // TrackClickListener
                    this, // TrackMenuListener
                    playlist,
                    R.layout.audio_list_row_audio459910)
            );
        }
        else
        {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        ((TrackListAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);

        // Scrolls back to the first fully visible row stored by savePlaybackState; 0 when none was
        // stored.
        SharedPreferences lastPos = getPreferences(MODE_PRIVATE);
        if (lastPos != null)
        {
            int position = lastPos.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }

        if (playlist != null && audioService != null)
        {
            // Autoplay starts only if the service is stopped or paused on another playlist, so a
            // paused track of this playlist is not restarted. autoPlayTrack is cleared either way.
            if (autoPlayTrack >= 0)
            {
                boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused()
                        && !thisPlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // Without an autoplay request nothing else needs doing.
                if (!autoPlayPending)
                {
                    return;
                }
                boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused()
                            && !thisPlaylist))
                {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // The first completely visible row is stored; NO_POSITION, as in an empty list, is
            // stored as 0.
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex == RecyclerView.NO_POSITION)
                topIndex = 0;
            SharedPreferences lastPos = getPreferences(MODE_PRIVATE);
            if (lastPos != null)
            {
                SharedPreferences.Editor editor = lastPos.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", topIndex);
                    if (playlist != null)
                    {
                        // Player state and current index are stored by name, next to the scroll
                        // position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void applyThemeColors(int textColor)
    {
        // -1 means derive the colour: the contrast colour of the toolbar theme becomes the active
        // colour; if the theme attribute resolves to 0, activeColor keeps its last value.
        if (textColor == -1)
        {
            int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resId != 0)
            {
                textColor = ThemeUtils.contrastColor(ThemeUtils.themeContext(this, resId));
                activeColor = textColor;
            }
        }
        else
        {
            activeColor = textColor;
        }
        // Inactive is the active colour blended with the toolbar theme when that theme resolves,
        // otherwise the same colour.
        inactiveColor = activeColor;
        int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resId != 0)
        {
            inactiveColor = ThemeUtils.blendColor(ThemeUtils.themeContext(this, resId), activeColor);
        }

        ImageView icon = findViewById(R.id.play);
        if (icon != null)
        {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = findViewById(R.id.pause);
        if (icon != null)
        {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
        icon = findViewById(R.id.prev);
        if (icon != null)
        {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = findViewById(R.id.next);
        if (icon != null)
        {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = findViewById(R.id.indicator_shuffle);
        if (icon != null)
        {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        icon = findViewById(R.id.indicator_repeat);
        if (icon != null)
        {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
        // An indicator whose mode is on takes the active colour.
        updateModeIcons();
    }

    private SharedPreferences getPrefs()
    {
        // The modes are stored in a preferences file with a fixed name, not derived from this
        // class.
        return getSharedPreferences("com.galdezo.Aitana.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode;
        // The default is OFF's name when the key is missing, so the fallbacks below apply only
        // when no preferences object is returned.
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        else
            mode = null;
        if (mode == null)
        {
            if (playlist != null)
                return playlist.repeatMode;
            if (audioService != null)
                return audioService.getRepeatMode();
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode;
        // Same scheme as getRepeatMode, with SEQUENTIAL as the default name.
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        else
            mode = null;
        if (mode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The check goes through the shared static parentChecker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second triggers an
     * expansion. A maximum age of 0 is passed while the info dialog is involved.
     */
    private void loadPlaylist(long expiryInterval)
    {
        Intent intent = new Intent(
            "com.galdezo.Aitana.Audio459910.PlaylistManager.action.LOAD",
            null,
            this,
            Audio459910_PlaylistManager.class
        );
        intent.putExtra("com.galdezo.Aitana.PlaylistManager.extra.FILENAME", PLAYLIST_DATA_FILENAME);
        intent.putExtra("com.galdezo.Aitana.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryInterval);
        startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent(
            "com.galdezo.Aitana.Audio459910.PlaylistManager.action.SAVE",
            null,
            this,
            Audio459910_PlaylistManager.class
        );
        intent.putExtra("com.galdezo.Aitana.PlaylistManager.extra.FILENAME", PLAYLIST_DATA_FILENAME);
        // The manager reads the playlist from setCurrentPlaylist, so it must be set before the
        // SAVE intent is sent.
        Audio459910_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist()
    {
        Intent intent = new Intent(
            "com.galdezo.Aitana.Audio459910.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio459910_PlaylistManager.class
        );
        // An empty playlist with the same fileName, id and current modes is handed over first; the
        // manager fills it from the resource ids in the intent and saves it afterwards because
        // SAVE_AFTER_EXPANDING is true.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.fileName = "Audio459910/playlist_887324_739462_459910";
        builder.playlistType = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio459910_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.galdezo.Aitana.PlaylistManager.extra.FILES_RES_ID", R.array.Audio459910_track_files);
        intent.putExtra("com.galdezo.Aitana.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio459910_track_titles);
        intent.putExtra("com.galdezo.Aitana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio459910_track_descriptions);
        intent.putExtra("com.galdezo.Aitana.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio459910_track_types);
        intent.putExtra("com.galdezo.Aitana.PlaylistManager.extra.FILENAME", PLAYLIST_DATA_FILENAME);
        intent.putExtra("com.galdezo.Aitana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshSpin();
    }

    private void synchCurrentTrackAndPlaylist(Playlist newPlaylist)
    {
        // Carries the service's current track into a freshly loaded or expanded playlist and then
        // gives that playlist to the service.
        if (audioService != null && newPlaylist != null)
        {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null)
            {
                Playlist.sync();
                // When the service's list is not the local object, it must be the same playlist as
                // the new one; otherwise the method returns and leaves the service untouched.
                if (!oldPlaylist.sameAs(playlist))
                {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    int currentIndex = oldPlaylist.getCurrentIndex();
                    // The old index is kept only if it still points at the service's current item;
                    // otherwise the item is searched in the new list, first as an item, then by
                    // URI.
                    if (currentIndex == -1
                            || !AudioItem.sameItem(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null)
                        {
                            // Try by item, then by URI.
                            currentIndex = newPlaylist.indexOf(currentTrack);
                            if (currentIndex == -1)
                            {
                                currentIndex = newPlaylist.indexOf(currentTrack.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    // Example: the service plays an item found at index 5 of the new list, so
                    // index 5 becomes current; -1 leaves the new list's index as it was.
                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes the service's player state so rows show the same state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.pendingIndex = 0;
        }
    }

    private void startRefreshSpin()
    {
        // The refresh item shows a ProgressBar as its action view; before the menu exists the
        // request is remembered.
        if (refreshAction != null)
        {
            MenuItemCompat.setActionView(refreshAction, new ProgressBar(this));
            startProgressWhenActionReady = false;
        }
        else
            startProgressWhenActionReady = true;
    }

    private void stopRefreshSpin()
    {
        if (refreshAction != null)
        {
            MenuItemCompat.setActionView(refreshAction, null);
        }
        startProgressWhenActionReady = false;
    }

    private void updateControls()
    {
        // The seek bar is looked up again on each call because onStop cleared the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // Live controls are shown only when the service holds this playlist; otherwise
            // everything is reset to the idle state.
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten from the service when the title view is not cached,
                    // nothing was shown yet, or it reads no_track.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track)))
                        setTrackTitleText(audioService.getNowPlayingText());
                    int position = audioService.getSeekPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int dur = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total.
                    if (dur != -1)
                        setTotalTimeText(TimeFormat.format(dur));
                    else
                        setTotalTimeText("0:00");
                    if (audioService.isPlaying())
                    {
                        // Starts the once-a-second poller while the service plays.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                    seekBar.setProgress(0);
                // A new listener is installed on each call; user drags seek the service only for
                // this playlist, though the time text follows the thumb in every case.
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                        {
                            if (fromUser && audioService != null)
                            {
                                if (isPlayingThisPlaylist())
                                    audioService.seekTo(progress);
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }

                        @Override
                        public final void onStartTrackingTouch(SeekBar bar)
                        {
                        }

                        @Override
                        public final void onStopTrackingTouch(SeekBar bar)
                        {
                        }
                    }
                );
                updatePlayControls(audioService.isPlaying());
            }
            else
            {
                // Idle state: disabled bar, zero times, no_track title, no blinking, and rows
                // redrawn to drop playing marks.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayControls(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private String getSoundTypeName(int type)
    {
        int title;
        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException.
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                title = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                title = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                title = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(title);
    }

    private boolean isNewTrackUrl(String url)
    {
        // Example: with lastFailedUrl "x", the URL "x" gives false and "y" gives true; a null URL
        // gives false.
        return url != null && !url.equals(lastFailedUrl);
    }

    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            // One Toast is reused, so quick mode changes replace the visible message rather than
            // queueing new ones.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private boolean canWriteSettings()
    {
        // Write-settings access is granted per app only from API 23; earlier versions have no such
        // check, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE counts
        // as none.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void setSoundWithPermission(int permissionRequest, int position)
    {
        // The request is stored first so a dialog, a permission result or onActivityResult can
        // finish it later.
        pendingSoundType = permissionRequest;
        pendingTrackIndex = position;
        // Saving a sound file needs external storage write access; without it either a rationale
        // dialog or the system prompt comes first.
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            // Permission is not granted.
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user; the permission is requested again
                // only if the user accepts it.
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        switch (id)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored sound type is the request code, so
                                // onRequestPermissionsResult maps it back to a RingtoneManager
                                // type.
                                ActivityCompat.requestPermissions(Audio459910.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingSoundType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionRequest);
            }
        }
        else
        {
            // With the permission granted the sound is set at once and the pending request is
            // cleared.
            switch (permissionRequest)
            {
                case SET_RINGTONE_PERMISSION_REQUEST:
                    setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_PERMISSION_REQUEST:
                    setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_PERMISSION_REQUEST:
                    setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void setTrackAsSound(int position, int type)
    {
        // Nothing is written unless external storage is mounted; otherwise a toast names the sound
        // type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            AudioItem track = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(position))
                {
                    track = playlist.getItem(position);
                }
                if (track != null)
                {
                    // Live streams cannot become a sound; a ringtone also needs telephony.
                    if (track.stream.isLive())
                    {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony()
                            && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // SetRingtoneService receives the item, its folder and the type, and
                        // reports back through SetRingtoneReceiver.
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.galdezo.Aitana.SetRingtoneService.AUDIO_ITEM", track);
                        setRingtoneIntent.putExtra("com.galdezo.Aitana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.galdezo.Aitana.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String permissions[],
        int[] grantResults)
    {
        // Each request code maps to its sound type; an empty grant array, as on a cancelled
        // request, sets nothing.
        switch (requestCode)
        {
            case SET_RINGTONE_PERMISSION_REQUEST:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case SET_NOTIFICATION_PERMISSION_REQUEST:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case SET_ALARM_PERMISSION_REQUEST:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared in every case, granted or not.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    private void showPermissionDialog(
        String message,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        // The same click listener serves both buttons and tells them apart by the button id.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // The write-settings screen returns no useful result code, so the grant is checked again;
        // on success the storage permission step follows, otherwise the request is dropped.
        if (requestCode == MANAGE_WRITE_SETTINGS_REQUEST)
        {
            if (canWriteSettings())
            {
                if (pendingSoundType != -1
                    && pendingTrackIndex != -1)
                {
                    setSoundWithPermission(pendingSoundType, pendingTrackIndex);
                }
            }
            else
            {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private void showWriteSettingsDialog(int permissionRequest, int position)
    {
        pendingSoundType = permissionRequest;
        pendingTrackIndex = position;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                switch (id)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // The result is handled in onActivityResult().
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the write-settings page for this app.
                        intent.setData(Uri.parse("package:com.galdezo.Aitana"));
                        startActivityForResult(intent, MANAGE_WRITE_SETTINGS_REQUEST);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Both outcomes of SetRingtoneService are reported as short toasts.
            if ("com.galdezo.Aitana.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                Toast.makeText(Audio459910.this, R.string.ringtone_set, Toast.LENGTH_SHORT).show();
            }
            else if ("com.galdezo.Aitana.SetRingtoneService.ERROR".equals(action))
            {
                Toast.makeText(Audio459910.this, R.string.unable_to_set_ringtone, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.galdezo.Aitana.Audio459910.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced, so it compares the service's list with
                // the old local one; a service with no list also gets the new one.
                boolean updateService = audioService != null
                    && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // The stored modes override those saved in the loaded playlist.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist newPlaylist = Audio459910_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    synchCurrentTrackAndPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    startCacheSync();
                    // The loaded playlist is saved back right away, so the stored copy carries the
                    // current modes.
                    savePlaylist();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.pendingIndex = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.galdezo.Aitana.Audio459910.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist, for example one older than the maximum age, leads to
                // an expansion from the resource arrays.
                expandPlaylist();
            }
            else if ("com.galdezo.Aitana.Audio459910.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same hand-over as for a loaded playlist, without saving here, since the expand
                // request asked the manager to save.
                boolean updateService = audioService != null
                    && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist newPlaylist = Audio459910_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    synchCurrentTrackAndPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    startCacheSync();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.pendingIndex = 0;
                    }
                }
                stopRefreshSpin();
            }
            else if ("com.galdezo.Aitana.Audio459910.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.galdezo.Aitana.Audio459910.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.galdezo.Aitana.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // The status name must match a PlaylistStatus constant; only an expansion
                    // error stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A cache state changed, so the rows are redrawn.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this playlist, so another screen's
            // playback does not change these controls.
            if (!isPlayingThisPlaylist())
            {
                return;
            }
            if ("com.galdezo.Aitana.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.galdezo.Aitana.extra.STATE");
                intent.getIntExtra("com.galdezo.Aitana.extra.PLAYER_TYPE", 0);
                // Preparing shows the pause button and a zeroed bar; Stopped resets the bar and
                // clears the title unless it reads no_track; Playing refreshes all controls and
                // restarts the poller; Paused shows play and starts blinking.
                switch (AudioService.PlayerState.valueOf(stateName))
                {
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayControls(false);
                        stopBlinking();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        updateControls();
                        updatePlayControls(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayControls(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.galdezo.Aitana.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing position extra reads as 0.
                    int seekPos = intent.getIntExtra("com.galdezo.Aitana.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormat.format(seekPos));
                }
            }
            else if ("com.galdezo.Aitana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title = intent.getStringExtra("com.galdezo.Aitana.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; with the service stopped, any other text is
                // replaced by an empty title unless no_track is shown.
                if (title == null || title.length() == 0)
                {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped)
                {
                    // If the player is stopped, clear the track title.
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                    {
                        title = "";
                    }
                }
                setTrackTitleText(title);
            }
            else if ("com.galdezo.Aitana.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.galdezo.Aitana.broadcast.ERROR".equals(action))
            {
                // Service errors replace the title text; a missing message leaves it unchanged.
                String errorMessage = intent.getStringExtra("com.galdezo.Aitana.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitleText(errorMessage);
            }
        }
    }

    /**
     * Runs off the UI thread and reads the activity's fields through activity; isCancelled is
     * checked on each row so a cancel stops the loop early.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio459910 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                // available gates whether cached files count; downloadAllowed gates re-queuing
                // queued downloads.
                boolean available = NetworkState.isAvailable();
                boolean downloadAllowed = NetworkState.isConnected();
                if (activity.audioService != null)
                {
                    boolean thisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another playlist the current item is AudioItem.empty(), so no row is
                    // treated as the one playing.
                    AudioItem currentItem = thisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null)
                        {
                            String uri = track.uri;
                            boolean isCurrentItem = track.matches(currentItem);
                            if (activity.audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A pinned record loses its flag unless the network is available
                                // and its cached file exists.
                                if (cacheItem.pinned)
                                {
                                    if (!(available && activity.isCachedFileAvailable(cacheItem.url)))
                                    {
                                        activity.audioCacheService.updateFlag(uri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (available && activity.isCachedFileAvailable(cacheItem.url))
                                    {
                                        activity.audioCacheService.updateFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState cacheItemState = cacheItem.state;
                                // Queued records are queued again only when connected and the
                                // track is downloadable and not live.
                                if (downloadAllowed && cacheItemState == CacheItem.CacheState.QUEUED)
                                {
                                    if (track.isDownloadable() && !track.stream.isLive())
                                    {
                                        activity.audioCacheService.enqueueDownload(track.uri);
                                    }
                                }
                                else if ((cacheItemState == CacheItem.CacheState.PLAYING
                                        || cacheItemState == CacheItem.CacheState.STREAMING)
                                        && (!thisPlaylist || !isCurrentItem))
                                {
                                    activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current item takes STREAMING or PLAYING while the service plays,
                            // and PAUSED while paused.
                            if (thisPlaylist && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.PLAYING);
                                    updated = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Reached when audioService is null at the time the task reads it; only the
                    // pinned and downloaded records are reconciled, and untouched records skip the
                    // update flag.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null)
                        {
                            String uri = track.uri;
                            if (activity.audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned)
                                {
                                    if (available && activity.isCachedFileAvailable(cacheItem.url))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.updateFlag(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (available && activity.isCachedFileAvailable(cacheItem.url))
                                    {
                                        activity.audioCacheService.updateFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            // The result says whether any record changed, which decides the redraw.
            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean updated = (Boolean) result;
            // Rows are redrawn only for a run that was not cancelled and changed something.
            if (!isCancelled() && updated && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }
}
