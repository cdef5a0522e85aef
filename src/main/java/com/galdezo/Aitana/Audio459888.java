/*
 * Runs the audio list screen. It shows a playlist in a RecyclerView, sends play, pause, seek and
 * skip requests to a bound AudioService, and keeps each row's download state in step with a bound
 * AudioCacheService. The playlist is built straight from resource arrays, or, when
 * Playlist.isExpandable says so, by Audio459888_PlaylistManager, which answers by local broadcast
 * and hands its result over through its static current playlist. onStart binds both services and
 * registers four receivers, and onStop undoes all of this, so broadcasts reach the screen only
 * while it is started. Setting a track as a ringtone, notification or alarm sound runs through the
 * write-settings screen and the storage permission, and pendingRequestCode and
 * pendingSoundTrackIndex carry the request between those callbacks.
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The adapter built in refreshAdapter gets this activity three times: as the click listener for
 * its rows, as the track selection listener and as the row menu listener. Taps and row menus
 * therefore all end up in onTrackSelected, onCreateRowContextMenu and onContextItemSelected below.
 */
public class Audio459888 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {
  // Context menu groups
  private static final int RINGTONE_LIST_GROUP = 1;
  /**
   * Groups 1 to 3 also serve as storage permission request codes. checkStoragePermissionAndSet
   * passes them to requestPermissions, and onRequestPermissionsResult switches on them, so they
   * must stay apart from SYSTEM_SETTINGS_PERMISSION_REQUEST and from any code the superclass uses.
   */
  private static final int NOTIFICATION_LIST_GROUP = 2;
  private static final int ALARM_LIST_GROUP = 3;
  private static final int SHARE_LIST_GROUP = 4;
  private static final int PLAYLIST_ITEM_MENU_GROUP = 6;
  /**
   * onCreateRowContextMenu here adds only groups 1, 2, 3, 4 and 6. The groups from 11 up are
   * handled in onContextItemSelected whenever a menu item carrying them arrives, and each item's
   * id is the track's index in the playlist.
   */
  private static final int DOWNLOAD_IMMEDIATE_GROUP = 11;
  private static final int DOWNLOAD_TO_CACHE_GROUP = 12;
  private static final int CANCEL_DOWNLOAD_GROUP = 13;
  private static final int PLAY_QUEUED_FILE_GROUP = 14;
  private static final int PLAY_MENU_GROUP = 15;
  private static final int PAUSE_MENU_GROUP = 16;
  private static final int STOP_MENU_GROUP = 17;
  private static final int RESET_AUDIO_FILE_AND_TRACK_GROUP = 18;
  private static final int CLEAR_CACHE_GROUP = 19;
  /**
   * Every menu.add call passes this same order, so items keep the order in which they are added.
   */
  private static final int DEFAULT_ORDER = 0;

  // Dialogs and requests
  static final int TRACK_INFO_DIALOG_ID = 2;
  /**
   * Both ids go through showDialog, onCreateDialog and onPrepareDialog. GET_TRACK_INFO_DIALOG_ID
   * is the progress dialog shown while a metadata task runs, and TRACK_INFO_DIALOG_ID then shows
   * what that task found.
   */
  static final int GET_TRACK_INFO_DIALOG_ID = 3;
  /**
   * The request code given to startActivityForResult when the system write-settings screen is
   * opened. onActivityResult picks it up to retry the pending sound request.
   */
  private static final int SYSTEM_SETTINGS_PERMISSION_REQUEST = 50;

  private static boolean defaultFlag = true;
  /**
   * A single checker is shared by all instances; isParentReachable asks it with the "material"
   * key.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  /**
   * A value of -1 means the accent colour has not been resolved yet, and onCreate then fills it
   * from AppInfo.accent. It is also passed to AppInfo.name when share text falls back to the app's
   * name.
   */
  int accentColor = -1;
  /**
   * Set from the muted swatch colour in onToolbarSwatchReady and painted behind the music
   * controls.
   */
  private int toolbarColor;
  /**
   * Both are -1 when no sound request is waiting.
   */
  private int pendingRequestCode = -1;
  private int pendingSoundTrackIndex = -1;
  /**
   * Re-read from PodcastPreferences on every onStart.
   */
  private PlayerType streamMode = PlayerType.STREAM;
  /**
   * A single Toast is kept and its text is replaced, so quick shuffle and repeat taps update one
   * message instead of queueing several.
   */
  private Toast toast = null;
  /**
   * applyThemeColors replaces activeColor once the toolbar theme resolves, and derives
   * inactiveColor from it. The indicators take inactiveColor while their mode is off.
   */
  private int activeColor = 0xDFFFFFFF;
  private int inactiveColor = 0xDFFFFFFF;
  /**
   * Mirrors the last text passed to setTrackTitle, even when the title view was missing. It is
   * saved across recreation and compared with R.string.no_track to decide whether a stopped player
   * blanks the title.
   */
  private String statusText;

  /**
   * serviceBound turns true only in onServiceConnected. bindRequested turns true as soon as
   * bindService is called, so onStart does not bind twice while a connection is still pending, and
   * onStop unbinds even if the connection never arrived.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * None of these flags is changed in this class. They gate which entries onCreateRowContextMenu
   * and onCreateOptionsMenu offer, and re-check the choice in onContextItemSelected.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Flipped on every blink tick, so currentTimeView alternates between shown and hidden while the
   * player is paused.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the activity, so posted runnables run on its main thread. Track info callbacks go
   * through it before they touch dialogs.
   */
  private final Handler handler = new Handler();

  /**
   * The track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is
   * consumed once, by whichever of onServiceConnected or refreshAdapter first finds both a
   * playlist and a service.
   */
  private int pendingTrackIndex = -1;
  /**
   * When true and no pendingTrackIndex is set, track 0 starts as soon as the service and the
   * playlist are both known. onCreate resets it to false.
   */
  private boolean pendingAutoStart;
  private boolean retainedInstance;
  /**
   * The display rotation seen in onCreate, or -1 if no display was returned.
   */
  private int lastRotation = -1;
  /**
   * playlistExpandable means the track list comes from the playlist manager rather than straight
   * from resources. progressPending records that a spinner was asked for before the refresh menu
   * item existed. refreshNeeded keeps the refresh item in the options menu.
   */
  private boolean playlistExpandable;
  private boolean progressPending;
  private boolean refreshNeeded;
  /**
   * showingTrackInfo and the trackInfo strings describe the open track info dialog. They are
   * written to and read back from the saved state bundle, so the dialog's content survives
   * recreation.
   */
  boolean showingTrackInfo;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Inflated in onCreateDialog. onPrepareDialog fills it, and onSaveInstanceState reads the scroll
   * offset from it.
   */
  private View trackInfoView;

  // Track info callback data
  AudioItem pendingItem;
  /**
   * The running metadata fetch, if any. The progress dialog's cancel handler and onDestroy cancel
   * it, and the track info callbacks clear it when they finish.
   */
  MetadataTask metadataTask;
  /**
   * Compared in isNewTrackUrl: a track info request for this same uri skips the network fetch.
   */
  volatile String lastFailedUrl;

  // Views
  protected RecyclerView recyclerView;
  /**
   * The list's first fully visible row is written to preferences by savePlaylistState, and
   * refreshAdapter scrolls back to it.
   */
  protected LinearLayoutManager layoutManager;
  /**
   * Null when the options menu lacks the refresh item. showRefreshItem then only sets
   * progressPending, and onCreateOptionsMenu shows the spinner once the item exists.
   */
  private MenuItem refreshMenuItem;
  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;

  // Broadcast Manager
  private LocalBroadcastManager broadcastManager;
  /**
   * Each receiver field is non-null exactly while it is registered, that is, from onStart to
   * onStop.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private AudioCacheServiceReceiver cacheReceiver;

  /**
   * Can be swapped for the service's own object in onServiceConnected, so that the activity and
   * the service then change the same playlist's index and modes.
   */
  private Playlist playlist;
  /**
   * Cleared when the cache service disconnects.
   */
  private AudioCacheEvents cacheLoader;

  // Audio Service
  private AudioService audioService;
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The binder holds the service behind a reference whose get() may return null. Every later
      // use of audioService therefore checks for null.
      AudioBinder binder = (AudioBinder) service;
      audioService = (AudioService) binder.serviceReference.get();
      serviceBound = true;
      // The controls refresh before the playlist handover below, so the seek bar reflects whatever
      // the service was already doing.
      updateControls();
      // A service paused on this playlist makes the elapsed time blink right away, as a PAUSED
      // broadcast would.
      if (audioService != null && isPlayingThisPlaylist()) {
        if (audioService.getState() == AudioService.PlayerState.Paused) {
          if (blinkTimer != null) {
            blinkTimer.start();
          }
        }
      }
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A service with no tracks takes this activity's playlist. The next two lines set
        // pendingIndex to 0 and turn autoplay off, so handing the playlist over starts nothing by
        // itself.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          // The service doesn't have a playlist yet so set it.
          audioService.setPlaylist(playlist);
          audioService.pendingIndex = 0;
          audioService.setAutoplay(false);
        }
        else if (playlist.isSamePlaylist(servicePlaylist)) {
          // The service already holds this playlist, so work with its object.
          playlist = servicePlaylist;
          // The service keeps its own object, with its live index and state. The activity and the
          // adapter switch to that object, so rows mark the track the service is on.
          audioService.pendingIndex = 0;
          audioService.setAutoplay(false);
          TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
        // A track requested by the launching intent plays now that the service exists. Clearing
        // both flags stops refreshAdapter from starting it a second time.
        if (pendingTrackIndex >= 0) {
          playTrack(pendingTrackIndex);
          pendingTrackIndex = -1;
          pendingAutoStart = false;
        }
        else if (pendingAutoStart) {
          playTrack(0);
          pendingAutoStart = false;
        }
      }
      // The indicators are redrawn from the stored preferences, not from the service's playlist.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
      // startCacheUpdate needs both services and the playlist, so whichever connection arrives
      // last starts the first pass over the cache records.
      startCacheUpdate();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Only the flag drops; audioService keeps its last reference until onDestroy clears it.
      serviceBound = false;
    }
  };

  // Audio Cache Service
  private AudioCacheService cacheService;
  private boolean cacheBound;
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      AudioBinder binder = (AudioBinder) service;
      cacheService = (AudioCacheService) binder.serviceReference.get();
      cacheBound = true;
      // The cache file is set before loadIfNotCached, so the loaded records belong to this
      // screen's file.
      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.loadIfNotCached("Audio459888_cache.dat");
      // The row menus offer the download entries by the track's cache record.
      TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCacheService(cacheService);
      }
      startCacheUpdate();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // The connection is gone, so onStart will bind again next time. cacheService itself is left
      // as it was.
      cacheBound = false;
      cacheLoader = null;
    }
  };

  // Blink timer
  private BlinkController blinkTimer = new BlinkController(new Runnable() {
    @Override
    public void run() {
      // Each tick flips the time view's visibility. stopBlinking stops the timer and makes the
      // view visible again, so the text never stays hidden.
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Reposts itself every 1000 ms while the service reports playing and stops as soon as it
   * doesn't. updateControls schedules the first run.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null && seekBar != null) {
        int seekPosition = audioService.getSeekPosition();
        // A position of -1 means there is none. The bar still receives it, and ProgressBar clamps
        // it to its minimum, while the label shows 0:00.
        if (seekPosition != -1) {
          seekBar.setProgress(seekPosition);
          setCurrentTime(TimeFormat.format(seekPosition));
        }
        else {
          seekBar.setProgress(seekPosition);
          setCurrentTime("0:00");
        }
        if (audioService.isPlaying()) { // still playing?
          // The repost goes through the seek bar, so it runs on the main thread like the first
          // run.
          seekBar.postDelayed(progressUpdater, 1000); // Keep updating
        }
      }
    }
  };

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Broadcasts from a service playing another playlist are ignored, so this screen never shows
      // that list's position or state.
      if (!isPlayingThisPlaylist()) {
        return;
      }

      if ("com.galdezo.Aitana.broadcast.STATE_CHANGED".equals(action)) {
        String stateString = intent.getStringExtra("com.galdezo.Aitana.extra.STATE");
        intent.getIntExtra("com.galdezo.Aitana.extra.PLAYER_TYPE", 0);
        // valueOf throws if the STATE extra is missing or names no constant of PlayerState.
        AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
        switch (state) {
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkTimer != null) {
              blinkTimer.start();
            }
            break;
          case Stopped:
            // onStop nulls seekBar, so a STOPPED broadcast after a restart looks the bar up again
            // before resetting it to 0.
            if (seekBar == null) {
              seekBar = findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            stopBlinking();
            // Blank out the now playing text if there was an error
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              // A title that still shows an error or a track name is blanked. "No track" is left
              // as it is.
              setTrackTitle("");
            }
            break;
          // While preparing, the title already shows the new track and play turns into pause. The
          // position starts from 0:00.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          case Playing:
            // updateControls also schedules progressUpdater, so the seek bar starts moving once
            // playback begins.
            updateControls();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          default:
            break;
        }
        // Every state change redraws all rows, because each row shows its own play state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.galdezo.Aitana.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra("com.galdezo.Aitana.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTime(TimeFormat.format(seekPosition));
        }
      }
      else if ("com.galdezo.Aitana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText  = intent.getStringExtra("com.galdezo.Aitana.extra.NOW_PLAYING_TEXT");
        // Empty or missing text becomes "No track". Any other text is blanked while the service is
        // stopped, unless the title already reads "No track".
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        }
        else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
          // When stopped the text is blanked, unless it already shows "No track".
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            nowPlayingText = "";
          }
        }
        setTrackTitle(nowPlayingText);
      }
      else if ("com.galdezo.Aitana.broadcast.TRACK_CHANGED".equals(action)) {

      }
      else if ("com.galdezo.Aitana.broadcast.ERROR".equals(action)) {
        // An error message replaces the title. It stays there until the next PREPARING or
        // NOW_PLAYING_TEXT_CHANGED broadcast.
        String errorMessage = intent.getStringExtra("com.galdezo.Aitana.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Registered for the cache's STATUS_CHANGE, DOWNLOADED and DELETED broadcasts. All three need
   * only a redraw of the rows.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // A cache state changed, so the rows are redrawn.
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Shows the result reported by SetRingtoneService after setAsRingtone started it.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.galdezo.Aitana.SetRingtoneService.RINGTONE_SET".equals(action)) {
        Toast.makeText(Audio459888.this, R.string.ringtone_set, Toast.LENGTH_SHORT).show();
      }
      else if ("com.galdezo.Aitana.SetRingtoneService.ERROR".equals(action)) {
        Toast.makeText(Audio459888.this, R.string.unable_to_set_ringtone, Toast.LENGTH_SHORT).show();
      }
    }
  }

  /**
   * Handles the playlist manager's replies to the LOAD, EXPAND and SAVE requests sent by
   * startPlaylistManager, expandPlaylist and savePlaylist.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.galdezo.Aitana.Audio459888.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed against the old playlist before it is replaced. A service holding no playlist
        // counts as playing this one, so it is handed the new list below.
        boolean playingThisPlaylist = (audioService != null
            && (audioService.getPlaylist() == null
            || audioService.getPlaylist().isSamePlaylist(playlist)));
        // Modes are read from preferences before the swap, so the loaded playlist takes the user's
        // current shuffle and repeat choice, not the ones saved with the file.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio459888_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // The service's current track and state are moved onto the new object before the adapter
          // redraws, so the playing row stays marked.
          syncServicePlaylist(playlist);
          refreshAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // Go ahead and save the expanded playlist back to storage again
          savePlaylist();
          // This setPlaylist repeats the handover already made in syncServicePlaylist. It also
          // covers a service that had no playlist at all.
          if (playingThisPlaylist) {
            // Keep the service on the same playlist object as this activity.
            audioService.setPlaylist(playlist);
            audioService.pendingIndex = 0;
          }
          updateControls();
          if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.getState() == AudioService.PlayerState.Paused) {
              if (blinkTimer != null) {
                blinkTimer.start();
              }
            }
          }
        }
      }
      else if ("com.galdezo.Aitana.Audio459888.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Nothing loadable was found, for example because the saved file was missing or too old,
        // so the playlist is built again from the resource arrays.
        expandPlaylist();
      }
      else if ("com.galdezo.Aitana.Audio459888.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // As for PLAYLIST_LOADED, the check uses the old playlist before the expanded copy
        // replaces it.
        boolean playingThisPlaylist = (audioService != null
            && (audioService.getPlaylist() == null
            || audioService.getPlaylist().isSamePlaylist(playlist)));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // Now that the playlist has been expanded we can get the saved, expanded playlist object.
        Playlist newPlaylist = Audio459888_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);

          refreshAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (playingThisPlaylist) {
            // Keep the service on the same playlist object as this activity.
            audioService.setPlaylist(playlist);
            audioService.pendingIndex = 0;
          }
        }
        // All done
        hideRefreshItem();
      }
      else if ("com.galdezo.Aitana.Audio459888.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

      }
      else if ("com.galdezo.Aitana.Audio459888.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Only ERROR_EXPANDING has a visible effect here: it ends the refresh spinner that
        // expandPlaylist started.
        String statusString = intent.getStringExtra("com.galdezo.Aitana.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // valueOf throws if the STATUS extra names no PlaylistStatus constant.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_LOADING:

              break;

            case ERROR_SAVING:

              break;

            case ERROR_EXPANDING:
              hideRefreshItem();
              break;

            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Runs on an AsyncTask background thread and walks the playlist, correcting each tracked cache
   * record against the network state, the files on disk and the player's state. The activity field
   * must be set before execute. onPostExecute redraws the list only if some record changed.
   */
  final class CacheUpdateTask extends AsyncTask {
    Audio459888 activity;

    @Override
    protected Object doInBackground(Object[] params) {
      boolean statusChanged = false;

      if (activity.playlist != null && activity.cacheService != null) {
        // isWiFi, taken from NetworkState.isAvailable, decides whether pinned or downloaded files
        // keep their pin. isConnected decides whether QUEUED downloads are started.
        boolean isWiFi = NetworkState.isAvailable();
        boolean isConnected = NetworkState.isConnected();
        if (activity.audioService != null) {
          // isActive is true when the service plays this playlist. Otherwise an empty item is
          // compared, so that no track counts as current.
          boolean isActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem currentTrack = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int trackCount = activity.playlist.size();
          // Cancelling the task stops the loop at the next track. onStop cancels it with true.
          for (int i = 0; i < trackCount && !isCancelled(); i++) {
            AudioItem listItem = activity.playlist.getItem(i);
            if (listItem == null) {
              continue;
            }
            String uri = listItem.uri;
            boolean isCurrentTrack = listItem.matches(currentTrack);
            if (activity.cacheService.isTracked(uri)) {
              CacheItem item = activity.cacheService.getCacheItem(uri);
              // A pinned record loses its pin when isWiFi is false or its file is gone. For
              // example, a pinned track whose cached file was deleted gets updateFlag(uri, false).
              if (item.pinned) {
                if (!isWiFi || !activity.cachedFileExists(item.url)) {
                  activity.cacheService.updateFlag(uri, false);
                  statusChanged = true;
                }
              }
              else {
                // An unpinned DOWNLOADED record is pinned when its file exists and isWiFi holds.
                // Otherwise its state falls back to NONE.
                if (item.state == CacheItem.CacheState.DOWNLOADED) {
                  if (isWiFi && activity.cachedFileExists(item.url)) {
                    activity.cacheService.updateFlag(uri, true);
                  }
                  else {
                    activity.cacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                  }
                  statusChanged = true;
                }
              }
              CacheItem.CacheState state = item.state;
              // A QUEUED track is enqueued only when connected, downloadable and not live. In
              // every other case, a PLAYING or STREAMING mark on a track that isn't the service's
              // current one on this playlist becomes STOPPED.
              if (isConnected && state == CacheItem.CacheState.QUEUED) {
                if (listItem.isDownloadable() && !listItem.stream.isLive()) {
                  activity.cacheService.enqueueDownload(listItem.uri);
                }
              }
              else {
                if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                    && (!isActive || !isCurrentTrack)) {
                  activity.cacheService.updateStatus(uri, CacheItem.CacheState.STOPPED);
                  statusChanged = true;
                }
              }
            }
            // The current track's record mirrors the player: STREAMING or PLAYING while playing,
            // PAUSED while paused. It is left unchanged when stopped, because the branch above has
            // already cleared stale marks.
            if (isActive && isCurrentTrack) {
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  activity.cacheService.updateStatus(uri, CacheItem.CacheState.STREAMING);
                }
                else {
                  activity.cacheService.updateStatus(uri, CacheItem.CacheState.PLAYING);
                }
                statusChanged = true;
              }
              else if (activity.audioService.isPaused()) {
                activity.cacheService.updateStatus(uri, CacheItem.CacheState.PAUSED);
                statusChanged = true;
              }
            }
          }
        }
        else {
          // Without a player service only the pin and download checks run. Play states are left as
          // they are.
          int trackCount = activity.playlist.size();
          for (int i = 0; i < trackCount && !isCancelled(); i++) {
            AudioItem listItem = activity.playlist.getItem(i);
            if (listItem != null) {
              String uri = listItem.uri;
              if (activity.cacheService.isTracked(uri)) {
                CacheItem item = activity.cacheService.getCacheItem(uri);
                // A pinned record stays unchanged only when isWiFi holds and its file exists.
                // Otherwise it is unpinned, and that counts as a change.
                if (item.pinned) {
                  if (isWiFi && activity.cachedFileExists(item.url)) {
                    continue;
                  }
                  activity.cacheService.updateFlag(uri, false);
                }
                else {
                  // Unpinned records that aren't DOWNLOADED are skipped and do not count as a
                  // change.
                  if (item.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (isWiFi && activity.cachedFileExists(item.url)) {
                    activity.cacheService.updateFlag(uri, true);
                  }
                  else {
                    activity.cacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                statusChanged = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null) {
        AudioCacheService service = activity.cacheService;
      }
      // The result is wrapped as a Boolean object because this raw AsyncTask passes results as
      // Object.
      return new Boolean(statusChanged);
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object result) {
      Boolean statusChanged = (Boolean) result;
      // A cancelled task or an unchanged set of records causes no redraw.
      if (!isCancelled() && statusChanged) {
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  /**
   * startCacheUpdate starts a new pass only when this task is null or FINISHED, so at most one
   * pass runs at a time.
   */
  private CacheUpdateTask cacheUpdateTask;

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio459888_activity_title);
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Sets up the controls and the list, restores saved state, then builds or requests the playlist.
   * The services are bound later, in onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio459888_activity_title);

    // The controls layout replaces the stub. With NO_ID as the inflated id, the inflated root
    // keeps the id it has in its own layout.
    ViewStub musicControlsStub = findViewById(R.id.music_controls);
    if (musicControlsStub != null) {
      musicControlsStub.setLayoutResource(R.layout.music_controls);
      musicControlsStub.setInflatedId(View.NO_ID);
      View view = musicControlsStub.inflate();
      if (view == null) {
        musicControlsStub.setVisibility(View.GONE);
      }
    }
    // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles them
    // often. The other buttons only need a click listener.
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
    ImageButton prevButton = findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    // recyclerView is used without null checks across the class, so the layout must contain
    // R.id.recycler.
    recyclerView = findViewById(R.id.recycler);
    // The row count changes through notifyDataSetChanged rather than through layout size, so fixed
    // size can be declared.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (accentColor == -1) {
      accentColor = AppInfo.accent(this);
    }

    // True when a track info request was in progress as the screen was torn down. It forces a
    // fresh playlist load below.
    boolean restoringTrackInfo = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastFailedUrl = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        restoringTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // The restored title is shown at once, before any service broadcast arrives.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    // A recreated screen has used its index already.
    if (intent != null && savedInstanceState == null) {
      // -1 means no track was requested. onServiceConnected or refreshAdapter consumes the index
      // once both the playlist and the service exist.
      pendingTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    pendingAutoStart = false;
    // If the manager is idle, an expandable playlist is requested from it with a maximum age, and
    // a plain one is built from the resource arrays right away. If it is busy, its broadcasts will
    // bring the playlist.
    if (!Audio459888_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio459888_track_types, R.array.Audio459888_track_files);
      if (playlistExpandable) {
        // Keeps the refresh item in the options menu so the user can rebuild the list on demand.
        refreshNeeded = true;
        // A restored track info request or an open track info dialog passes a max age of 0
        // instead.
        startPlaylistManager(restoringTrackInfo || showingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
      }
      else {
        // The builder reads the four parallel resource arrays, so each index in them describes one
        // track: file, title, description and type.
        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.fileName = "Audio459888/playlist_887324_739462_459888";
        Playlist.Builder trackBuilder = playlistBuilder.addTracks(this, R.array.Audio459888_track_files, R.array.Audio459888_track_titles, R.array.Audio459888_track_descriptions, R.array.Audio459888_track_types);
        trackBuilder.playlistType = Playlist.PlaylistType.AUTOMATIC;
        trackBuilder.shuffleMode = getShuffleMode();
        trackBuilder.repeatMode = getRepeatMode();
        // The activity's class name is used as the playlist id, and isSamePlaylist calls compare
        // these playlists.
        trackBuilder.playlistId = getClass().getName();
        // At this point the service is usually not yet bound, so refreshAdapter leaves
        // pendingTrackIndex for onServiceConnected.
        playlist = trackBuilder.build();
        refreshAdapter();
      }
    }
    else {
      // A fresh start recomputes the expandable flag. A recreated screen keeps the flags it
      // restored above.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio459888_track_types, R.array.Audio459888_track_files);
        refreshNeeded = playlistExpandable;
      }
      // If an expansion is still running, the spinner comes back once the menu exists, through
      // progressPending.
      if (Audio459888_PlaylistManager.isExpanding(this)) {
        showRefreshItem();
      }
    }

    // Makes the volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Bottom banner ads
    LinearLayout layout = findViewById(R.id.contentAdLayout);
    // Loads the banner into the content ad layout.
    AdManager.loadAd(this, layout);

    // Remember the current display rotation
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // -1 resolves the colours from the toolbar theme. onToolbarSwatchReady repaints later with the
    // swatch's accent.
    applyThemeColors(-1);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * The keys written here must match the ones onCreate reads.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) { // outState is passed again to onCreate() if this activity is killed and restarted
    super.onSaveInstanceState(outState);

    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastFailedUrl);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read only while the dialog is showing. Otherwise the last stored value
    // is saved.
    if (showingTrackInfo && trackInfoView != null) {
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
    outState.putBoolean("StartProgressWhenActionReady", progressPending);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onPause() {
    super.onPause();

    // The list position and the playlist's state and current track go to preferences on every
    // pause.
    savePlaylistState();

    retainedInstance = false;
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Returning to a stopped screen refreshes an expandable list. EXPANDED triggers a new
    // expansion, and SAVED reloads the file.
    if (playlistExpandable) {
      AdManager.resume();
      PlaylistStatus status = Audio459888_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        // This uses the same one-day max age as the first load in onCreate.
        startPlaylistManager(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onStart() {
    super.onStart();

    // Re-read on each start so that changed preferences apply.
    streamMode = PodcastPreferences.getPlayerType(this);

    // Binding with BIND_AUTO_CREATE creates the service if needed. The intent carries the START
    // action and player type 0.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("com.galdezo.Aitana.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.galdezo.Aitana.extra.PLAYER_TYPE", 0);
      // Bind
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      // bindService returns true when the bind has been started, before onServiceConnected runs.
      // cacheBound is therefore already true while the connection is pending.
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver registers only if its field is null. onStop unregisters it and nulls the field
    // again, so repeated starts never register twice.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.galdezo.Aitana.broadcast.STATE_CHANGED");
      filter.addAction("com.galdezo.Aitana.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.galdezo.Aitana.broadcast.POSITION_CHANGED");
      filter.addAction("com.galdezo.Aitana.broadcast.TRACK_CHANGED");
      filter.addAction("com.galdezo.Aitana.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.galdezo.Aitana.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.galdezo.Aitana.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.galdezo.Aitana.Audio459888.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.galdezo.Aitana.Audio459888.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.galdezo.Aitana.Audio459888.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.galdezo.Aitana.Audio459888.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.galdezo.Aitana.Audio459888.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
    if (cacheReceiver == null) {
      // The cache receiver listens for STATUS_CHANGE, DOWNLOADED and DELETED, and redraws the rows
      // on each of them.
      IntentFilter filter = new IntentFilter("com.galdezo.Aitana.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.galdezo.Aitana.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.galdezo.Aitana.AudioCache.broadcast.DELETED");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      broadcastManager.registerReceiver(cacheReceiver, filter);
    }
    // Shows the idle state until the service connects and calls updateControls again.
    updateControls();
  }

  @Override
  public void onTrackSelected(int position) {
    // A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
    if (position < 0) {
      return;
    }

    playTrack(position);
    getEventKey();
    getActivityTitleForAnalytics();
  }

  /**
   * Each item's id is the row position, and onContextItemSelected uses getItemId as the track
   * index. Only valid indices get a menu.
   */
  @Override
  public void onCreateRowContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(PLAYLIST_ITEM_MENU_GROUP, position, DEFAULT_ORDER, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // A device with no phone type gets no ringtone entry. setAsRingtone checks this again.
      if (ringtoneEnabled && isPhoneCapable()) {
        menu.add(RINGTONE_LIST_GROUP, position, DEFAULT_ORDER, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(NOTIFICATION_LIST_GROUP, position, DEFAULT_ORDER, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(ALARM_LIST_GROUP, position, DEFAULT_ORDER, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(SHARE_LIST_GROUP, position, DEFAULT_ORDER, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareMenuEnabled) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    // The refresh item stays only for expandable playlists. If showRefreshItem ran before the menu
    // existed, progressPending makes the spinner appear now.
    if (refreshNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressPending) {
        showRefreshItem();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Checks the shuffle and repeat radio items that match the modes stored in preferences each time
   * the menu opens.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenuItem != null) {
      SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
      if (shuffleMenu != null) {
        Playlist.ShuffleMode shuffle = getShuffleMode();
        // Anything but SEQUENTIAL checks "on". For example, SHUFFLE checks shuffle_mode_on.
        int shuffleItemId = (shuffle == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        MenuItem shuffleItem = shuffleMenu.findItem(shuffleItemId);
        if (shuffleItem != null) {
          shuffleItem.setChecked(true);
        }
      }
    }
    MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatMenuItem != null) {
      SubMenu repeatMenu = repeatMenuItem.getSubMenu();
      if (repeatMenu != null) {
        Playlist.RepeatMode repeat = getRepeatMode();
        int repeatItemId = R.id.repeat_mode_off;
        switch (repeat) {
          case ONE_TRACK:
            repeatItemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            repeatItemId = R.id.repeat_mode_all;
            break;
          default:
            // Already set
            break;
        }
        MenuItem repeatItem = repeatMenu.findItem(repeatItemId);
        if (repeatItem != null) {
          repeatItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean consumed = false;

    switch(item.getItemId()) {
      // The shuffle cases leave consumed false, so super.onOptionsItemSelected still receives them
      // after the mode changes.
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          consumed = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          consumed = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          consumed = true;
        }
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        consumed = true;
        break;
      // The share text prefers the service's now playing text and the URL of a URL track. Without
      // a loaded track it uses the playlist's current item. If both give nothing, it names the
      // app.
      case R.id.share:
        Intent intent;
        String msg = "";
        if (audioService != null && audioService.isTrackLoaded()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            msg = getString(R.string.listening_to, title);
          }
          AudioItem track = audioService.getCurrentItem();
          // For a URL track, its uri is appended after a space. For example, a title T with URL u
          // gives the listening_to text for T, then " u".
          if (track != null && track.isUrl()) {
            if (msg.length() > 0) {
              msg += " ";
            }
            msg += track.uri;
          }
        }
        else if (playlist != null) {
          int currentIndex = playlist.getCurrentIndex();
          if (currentIndex != -1) {
            AudioItem currentItem = playlist.getCurrentItem();
            msg = buildListeningText(currentItem);
          }
        }
        // An empty message falls back to "listening to" followed by the app's name.
        if (msg.length() == 0) {
          msg = getString(R.string.listening_to, AppInfo.name(this, accentColor));
        }
        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, msg);
        startActivity(intent);
        consumed = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        consumed = true;
        break;
      // Saves the list position first, then rebuilds the playlist. The reply arrives as
      // PLAYLIST_EXPANDED.
      case R.id.refresh:
        savePlaylistState();
        expandPlaylist();
        getEventKey();
        getActivityTitleForAnalytics();
        consumed = true;
        break;
    }
    // Items not handled here go to the superclass.
    return consumed ? true : super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    AudioItem audioItem = null;
    int itemId = item.getItemId();

    // An item id of -1 carries no track index and is passed straight to the superclass.
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }
    switch(item.getGroupId()) {
      // The selected item is stored and the progress dialog is shown. onPrepareDialog then starts
      // the fetch that matches the item's kind.
      case PLAYLIST_ITEM_MENU_GROUP:
        if (playlist != null) {
          audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            audioItem.stream.isLive();
            pendingItem = audioItem;
            showDialog(GET_TRACK_INFO_DIALOG_ID);
          }
        }
        break;
      case RINGTONE_LIST_GROUP:
        if (ringtoneEnabled) {
          // Setting a sound needs the write settings permission and then the storage permission
          if (canWriteSettings()) {
            // The group is passed on as the storage permission request code, which
            // onRequestPermissionsResult switches on.
            checkStoragePermissionAndSet(RINGTONE_LIST_GROUP, itemId);
          }
          else {
            // The group and the index are stored, then the system settings screen opens.
            // onActivityResult continues with the storage permission.
            requestWriteSettingsPermission(RINGTONE_LIST_GROUP, itemId);
          }
          return true;
        }
        break;
      case NOTIFICATION_LIST_GROUP:
        if (notificationEnabled) {
          if (canWriteSettings()) {
            checkStoragePermissionAndSet(NOTIFICATION_LIST_GROUP, itemId);
          }
          else {
            requestWriteSettingsPermission(NOTIFICATION_LIST_GROUP, itemId);
          }
          return true;
        }
        break;
      case ALARM_LIST_GROUP:
        if (alarmEnabled) {
          if (canWriteSettings()) {
            checkStoragePermissionAndSet(ALARM_LIST_GROUP, itemId);
          }
          else {
            requestWriteSettingsPermission(ALARM_LIST_GROUP, itemId);
          }
          return true;
        }
        break;
      // Builds the same listening text as the share action, for the selected row. A null item or a
      // missing playlist shows an error toast instead.
      case SHARE_LIST_GROUP:
        if (shareEnabled) {
          Intent intent = null;
          if (playlist != null) {
            audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              String text = buildListeningText(audioItem);
              if (text.length() == 0) {
                text = getString(R.string.listening_to, AppInfo.name(this, accentColor));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, text);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
            return true;
          }
        }
        break;
      // ---------------------------------------------------
      // Download and cache operations
      case DOWNLOAD_IMMEDIATE_GROUP:
        // Downloads the track and plays it once done. The PLAY intent goes to the cache service as
        // a PendingIntent, which passes it on after the download, together with another
        // PendingIntent that reloads the saved playlist file.
        if (playlist != null) {
          audioItem = playlist.getItem(itemId);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.stream.isLive()) {
            // The play intent loads the playlist from its file, so the file is written first.
            savePlaylist();
            // Both getService calls take request codes from IdGenerator.next(). Android hands back
            // an existing PendingIntent when the request code and the intent match one, so
            // different codes keep the two apart.
            int requestId = IdGenerator.next();
            Playlist currentPlaylist = playlist;
            String title = audioItem.title;
            Intent audioIntent = new Intent("com.galdezo.Aitana.audio.action.PLAY", null, this, AudioService.class);
            audioIntent.putExtra("com.galdezo.Aitana.extra.TRACK_INDEX", itemId);
            audioIntent.putExtra("com.galdezo.Aitana.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
              audioIntent.putExtra("com.galdezo.Aitana.extra.PLAYLIST_ID", currentPlaylist.playlistId);
            }
            audioIntent.putExtra("com.galdezo.Aitana.extra.PLAYLIST_MANAGER_PREFIX", Audio459888_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              audioIntent.putExtra("com.galdezo.Aitana.extra.TITLE", title);
            }
            Intent playlistIntent = Audio459888_PlaylistManager.createLoadIntent(this, "Audio459888_playlist.json");
            PendingIntent playlistCallback = PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0);
            audioIntent.putExtra("com.galdezo.Aitana.extra.PLAYLIST_LOAD_INTENT", playlistCallback);
            PendingIntent autoplay = PendingIntent.getService(this, requestId, audioIntent, 0);
            if (autoplay != null) {
              // A bound cache service is called directly. Otherwise the same request goes out as a
              // DOWNLOAD intent with the autoplay extras.
              if (cacheService != null) {
                cacheService.startDownload(audioItem.uri, false, true, autoplay);
              }
              else {
                Intent cacheIntent = new Intent("com.galdezo.Aitana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.galdezo.Aitana.extra.FROM_URI", audioItem.uri);
                cacheIntent.putExtra("com.galdezo.Aitana.extra.AUTOPLAY", true);
                cacheIntent.putExtra("com.galdezo.Aitana.extra.AUTOPLAY_INTENT", autoplay);
                startService(cacheIntent);
              }
            }
            else {
              Toast.makeText(Audio459888.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
            getEventKey();
            getActivityTitleForAnalytics();
            return true;
          }
        }
        break;
      // Queues the download without playing. The cache service's broadcasts then redraw the row.
      case DOWNLOAD_TO_CACHE_GROUP:
        if (playlist != null) {
          audioItem = playlist.getItem(itemId);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.stream.isLive()) {
            if (cacheService != null) {
              cacheService.enqueueDownload(audioItem.uri);
            }
            else {
              Intent cacheIntent = new Intent("com.galdezo.Aitana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.galdezo.Aitana.extra.FROM_URI", audioItem.uri);
              cacheIntent.putExtra("com.galdezo.Aitana.extra.AUTOPLAY", false);
              startService(cacheIntent);
            }
            return true;
          }
        }
        break;
      case CANCEL_DOWNLOAD_GROUP:
        if (playlist != null && cacheService != null) {
          audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            // With no bound cache service nothing is cancelled, but the item still counts as
            // handled.
            cacheService.cancelDownload(audioItem.uri);
          }
          return true;
        }
        break;
      case CLEAR_CACHE_GROUP:
        if (playlist != null) {
          audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            // Delete file and clear CacheItem state
            if (cacheService != null) {
              // Deleting also clears the record's state; without a bound service, a DELETE intent
              // does the same work.
              cacheService.deleteCachedFile(audioItem.uri);
            }
            else {
              Intent cacheIntent = new Intent("com.galdezo.Aitana.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.galdezo.Aitana.extra.FROM_URI", audioItem.uri);
              startService(cacheIntent);
            }
            return true;
          }
        }
        break;
      case RESET_AUDIO_FILE_AND_TRACK_GROUP:
        // If the track is current in the service, playback seeks to 0. In every case with a bound
        // cache service, the record's saved progress is set to 0 and the rows are redrawn.
        if (audioService != null && playlist != null) {
          boolean clearItem = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId)) {
            audioService.pendingIndex = 0;
            audioService.setAutoplay(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.updateProgress(playlist.getUri(itemId), 0);
            }
            clearItem = true;
          }
          else if (cacheService != null) {
            cacheService.updateProgress(playlist.getUri(itemId), 0);
            clearItem = true;
          }
          if (clearItem) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
            return true;
          }
        }
        break;
      case PLAY_QUEUED_FILE_GROUP:
      case PLAY_MENU_GROUP:
        playTrack(itemId);
        getEventKey();
        getActivityTitleForAnalytics();
        return true;
      // Pause and stop act only when the service plays this playlist and the selected row is its
      // current track. Other rows fall through without effect.
      case PAUSE_MENU_GROUP:
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
          if (playlist.isCurrentTrack(itemId)) {
            audioService.pendingIndex = 0;
            audioService.setAutoplay(false);
            Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(audioIntent);
            return true;
          }
        }
        break;
      case STOP_MENU_GROUP:
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
          if (playlist.isCurrentTrack(itemId)) {
            audioService.pendingIndex = 0;
            audioService.setAutoplay(false);
            Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(audioIntent);
            return true;
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    // Groups that fall through their checks still return true, so the selection counts as handled
    // even when nothing happened.
    return true;
  }

  @Override
  protected void onStop() {
    super.onStop();

    // An expandable playlist is saved on stop, unless the manager is already saving or expanding
    // and will write the file itself.
    if (playlistExpandable && !Audio459888_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    // The pass is cancelled before the services unbind, because it reads both services.
    if (cacheUpdateTask != null) {
      cacheUpdateTask.cancel(true);
      cacheUpdateTask = null;
    }
    // Unbinding also covers a bind that is still pending, since bindRequested is set as soon as
    // bindService is called.
    if (serviceBound || bindRequested) {
      unbindService(playerConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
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

    // These views are nulled so that the setters look them up again after a restart.
    trackTitleView = null;
    seekBar = null;
    hideRefreshItem();
  }

  @Override
  protected void onDestroy() {
    // Stops any metadata fetch so its callback cannot reach a destroyed activity through
    // showTrackInfoAndDialog.
    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Returning from the write-settings screen retries the pending sound request if writing is now
   * allowed. Otherwise the request is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case SYSTEM_SETTINGS_PERMISSION_REQUEST:
        if (canWriteSettings()) {
          if (pendingRequestCode != -1 && pendingSoundTrackIndex != -1) {
            // Try again now that settings may be written
            checkStoragePermissionAndSet(pendingRequestCode, pendingSoundTrackIndex);
          }
        }
        else {
          // Done, didn't set as permission was denied
          pendingRequestCode = -1;
          pendingSoundTrackIndex = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * requestCode is the menu group (1 to 3) that checkStoragePermissionAndSet passed, and the track
   * index comes from pendingSoundTrackIndex. Both pending fields are cleared afterwards, whether
   * or not permission was granted.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case RINGTONE_LIST_GROUP:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingSoundTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case NOTIFICATION_LIST_GROUP:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingSoundTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case ALARM_LIST_GROUP:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingSoundTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingSoundTrackIndex = -1;
  }

  /**
   * TRACK_INFO fills the dialog from the trackInfo fields, hiding the heading, rule and text of
   * each empty section. GET_TRACK_INFO starts the metadata fetch for pendingItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case TRACK_INFO_DIALOG_ID:
        if (showingTrackInfo && trackInfoView != null) {
          TextView textView;
          View lineView;
          TextView titleView = trackInfoView.findViewById(R.id.title_text);
          if (titleView != null) {
            String text = getString(R.string.track_has_no_title);
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              text = trackInfoTitle;
            }
            titleView.setText(text);
          }
          // The same pattern repeats for artist, album, year, shoutcast and description: a
          // non-empty value shows all three views, and a null or empty one hides them with GONE.
          View headingView = trackInfoView.findViewById(R.id.artist_heading);
          lineView = trackInfoView.findViewById(R.id.artist_line);
          textView = trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          headingView = trackInfoView.findViewById(R.id.album_heading);
          lineView = trackInfoView.findViewById(R.id.album_line);
          textView = trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          headingView = trackInfoView.findViewById(R.id.year_heading);
          lineView = trackInfoView.findViewById(R.id.year_line);
          textView = trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
          lineView = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          headingView = trackInfoView.findViewById(R.id.description_heading);
          lineView = trackInfoView.findViewById(R.id.description_line);
          textView = trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);
              final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // The scroll is posted so it runs after the dialog's layout, when the content
                // height is known. Scrolling earlier would be clamped.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
        }

        break;
      case GET_TRACK_INFO_DIALOG_ID:
        AudioItem item = pendingItem;
        if (item != null) {
          // A live stream is fetched as HTML unless its uri matches lastFailedUrl. In that case
          // the dialog opens with only the item's own title and description.
          if (item.stream.isLive()) {
            if (isNewTrackUrl(item.uri)) {
              pendingItem = item;
              Audio459888_HtmlCallback htmlCallback = new Audio459888_HtmlCallback(this, item);
              HtmlFetchTask htmlTask = new HtmlFetchTask(htmlCallback);
              metadataTask = htmlTask;
              htmlTask.execute(new String[] {item.uri});
            }
            else {
              showTrackInfoAndDialog(item, StreamInfo.empty());
            }
          }
          else {
            // A non-live item is read from the app's assets when isAsset holds, or from its URL
            // otherwise. Both go through Audio459888_TrackInfoCallback.
            pendingItem = item;
            Audio459888_TrackInfoCallback trackInfoCallback = new Audio459888_TrackInfoCallback(this, item);
            if (item.isAsset()) {
              AssetLoadTask assetTask = new AssetLoadTask(trackInfoCallback);
              metadataTask = assetTask;
              try {
                String path = item.uri;
                // The playlist folder is put in front of the asset path. For example, folder x and
                // uri y.mp3 open x/y.mp3.
                String folder = playlist.folder;
                if (folder != null && !"".equals(folder)) {
                  path = folder + "/" + path;
                }
                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);
                assetTask.execute(new AssetFileDescriptor[] {assetFileDescriptor});
              }
              catch(IOException e) {
                // Failing to open the asset clears the request and posts
                // Audio459888_AssetErrorRunnable, so the error is handled after onPrepareDialog
                // returns.
                e.printStackTrace();
                metadataTask = null;
                pendingItem = null;
                if (handler != null) {
                  handler.post(new Audio459888_AssetErrorRunnable(this, item));
                }
              }
            }
            else {
              UrlLoadTask urlTask = new UrlLoadTask(trackInfoCallback);
              metadataTask = urlTask;
              urlTask.execute(new String[] {item.uri});
            }
          }
        }
        else {
          if (handler != null) {
            // No item is pending, for example after the request was cancelled, so
            // Audio459888_ClearPendingRunnable is posted.
            handler.post(new Audio459888_ClearPendingRunnable(this));
          }
        }
        break;
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case TRACK_INFO_DIALOG_ID:
        // trackInfoView is kept so that onPrepareDialog and onSaveInstanceState can reach the
        // dialog's views.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this)
            .setCancelable(true)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // OK and cancel both clear showingTrackInfo, so the dialog is not restored after
                // recreation.
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
      case GET_TRACK_INFO_DIALOG_ID:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog stops the fetch and removes the dialog. Nothing happens
        // if the task has already finished and cleared metadataTask.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancel download here
            if (metadataTask != null) {
              metadataTask.cancel(true);
              metadataTask = null;
              pendingItem = null;
              removeDialog(GET_TRACK_INFO_DIALOG_ID);
            }
          }
        });
        return progressDialog;
    }
    return super.onCreateDialog(id);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks a configuration change; onPause sets it back to false.
    retainedInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    LinearLayout layout = findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, layout);
  }

  @Override
  protected void onToolbarSwatchReady(int mutedColor, int accentColor) {
    // -1 means the swatch gave no muted colour, and the controls keep their background.
    if (mutedColor != -1) {
      toolbarColor = mutedColor;
      LinearLayout musicControls = findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(accentColor);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }
    switch(view.getId()) {
      case R.id.next:
        // Next and previous go through the service when it plays this playlist. Otherwise they
        // only move this playlist's own index and redraw the rows.
        if (isPlayingThisPlaylist()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        }
        else {
          if (playlist != null) {
            playlist.playNext(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
        break;
      case R.id.prev:
        if (isPlayingThisPlaylist()) {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        }
        else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
        break;
      case R.id.indicator_shuffle:
        // Tapping the indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        break;
      case R.id.indicator_repeat:
        Playlist.RepeatMode current = getRepeatMode();
        // Each tap moves one step in the cycle OFF, then ONE_TRACK, then ALL_TRACKS, then OFF
        // again.
        switch (current) {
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
        break;
      case R.id.play:
        // Play hands over this playlist and sends its current index, or 0 when there is no
        // playlist.
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.pendingIndex = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.galdezo.Aitana.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.galdezo.Aitana.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventKey();
          getActivityTitleForAnalytics();
        }
        break;
      case R.id.pause:
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
    }
  }

  private static String getEventKey() {
    // Always yields "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * -1 asks for the toolbar theme's contrast colour. Any other value is used as activeColor
   * directly. inactiveColor equals activeColor unless a toolbar theme exists, in which case it is
   * blended from it.
   */
  private void applyThemeColors(int accentColor) {
    if (accentColor == -1) {
      int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        Context themeContext = ThemeUtils.themeContext(this, toolbarTheme);
        accentColor = ThemeUtils.contrastColor(themeContext);
        activeColor = accentColor;
      }
    }
    else {
      activeColor = accentColor;
    }
    inactiveColor = activeColor;
    int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      Context themeContext = ThemeUtils.themeContext(this, toolbarTheme);
      inactiveColor = ThemeUtils.blendColor(themeContext, activeColor);
    }
    // Play, pause, previous, next and the time and title texts take activeColor. The shuffle and
    // repeat buttons start with inactiveColor until their indicators are updated.
    ImageView imageView = findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    // Set Text colors
    TextView textView = findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
    textView = findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
    // Set button tint colors
    imageView = findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    textView = findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
    // An indicator whose mode is on takes the active color.
    updateShuffleIndicator(getShuffleMode());
    // The indicators are repainted last, so an indicator whose mode is on ends in activeColor.
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * The playlist index is set first, then the row's item is looked up through the adapter. With no
   * adapter item or no service, only the index moves.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
    AudioItem item = (adapter != null ? adapter.getItem(index) : null);
    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.pendingIndex = 0;
        audioService.setAutoplay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.galdezo.Aitana.extra.TRACK_INDEX", index);
        startService(intent);

        // Cleared so the next setTrackTitle finds the view again.
        trackTitleView = null;

        // If the service object exists but is no longer bound, it is bound again with the same
        // PLAY intent. Otherwise the controls refresh now.
        if (!serviceBound) {
          bindRequested = true;
          bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else {
          updateControls();
        }
      }
    }
  }

  /**
   * Gives the name used in error toasts. Any code other than ringtone, notification or alarm
   * throws IllegalArgumentException.
   */
  private String getRingtoneTypeName(int typeCode) {
    String type;
    switch (typeCode) {
      case RingtoneManager.TYPE_RINGTONE:
        type = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        type = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        type = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + typeCode);
    }
    return type;
  }

  /**
   * Needs mounted external storage, a playlist and a valid index. Live streams cannot be set, and
   * a device without a phone type cannot set a ringtone. The actual work is left to
   * SetRingtoneService, whose broadcasts SetRingtoneReceiver turns into toasts.
   */
  private void setAsRingtone(int trackIndex, int typeCode) {
    String status = Environment.getExternalStorageState();

    if (Environment.MEDIA_MOUNTED.equals(status)) {
      if (playlist != null) {
        AudioItem track = null;
        if (playlist.isValidIndex(trackIndex)) {
          track = playlist.getItem(trackIndex);
        }
        if (track != null) {
          if (track.stream.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(typeCode)), Toast.LENGTH_LONG).show();
          }
          else if (!isPhoneCapable() && typeCode == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else {
            Intent intent = new Intent(Audio459888.this, SetRingtoneService.class);
            intent.putExtra("com.galdezo.Aitana.SetRingtoneService.AUDIO_ITEM", track);
            intent.putExtra("com.galdezo.Aitana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.galdezo.Aitana.SetRingtoneService.RINGTONE_TYPE", typeCode);
            startService(intent);
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(typeCode)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * statusText is updated even when the view is missing, so the text is still saved and compared
   * later.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  private void setCurrentTime(String time) {
    if (currentTimeView == null) {
      currentTimeView = findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  private void setTotalTime(String time) {
    if (totalTimeView == null) {
      totalTimeView = findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  private void showRefreshItem() {
    // Without a menu item the spinner is deferred. For example, a call during onCreate sets
    // progressPending, and onCreateOptionsMenu then calls this again with the item present.
    progressPending = (refreshMenuItem != null ? false : true);
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
    }
  }

  /**
   * Removes the spinner and drops any deferred request.
   */
  private void hideRefreshItem() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
    }
    progressPending = false;
  }

  private void showToast(String text) {
    // Null or empty text shows nothing.
    if (text != null && text.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * Without the storage permission, it either asks through a confirm dialog first, when a
   * rationale is due, or requests the permission directly. In both cases the result comes back in
   * onRequestPermissionsResult. With the permission already granted, the sound is set at once and
   * the pending fields are cleared.
   */
  private void checkStoragePermissionAndSet(int ringtoneCode, int trackIndex) {
    // pendingRequestCode holds the sound type code (1 to 3) and pendingSoundTrackIndex holds the
    // track index. Both are stored before any dialog or request, because the answer arrives later
    // in onRequestPermissionsResult or onActivityResult and needs them.
    pendingRequestCode = ringtoneCode;
    pendingSoundTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // The request code is pendingRequestCode, set to ringtoneCode at the top of
                    // this method.
                    ActivityCompat.requestPermissions(Audio459888.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                    break;
                  default:
                    pendingRequestCode = -1;
                    pendingSoundTrackIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingSoundTrackIndex = -1;
              }
            });
      }
      else {
        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneCode);
      }
    }
    else {
      // A code outside groups 1 to 3 sets nothing, but the pending fields are still cleared.
      switch (ringtoneCode) {
        case RINGTONE_LIST_GROUP:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case NOTIFICATION_LIST_GROUP:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case ALARM_LIST_GROUP:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestCode = -1;
      pendingSoundTrackIndex = -1;
    }
  }

  private boolean canWriteSettings() {
    boolean canWrite;
    // Below API 23 there is no runtime check, so writing counts as allowed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }
    else {
      canWrite = true;
    }
    return canWrite;
  }

  /**
   * Stores the group and the index first, because the answer only comes back in onActivityResult
   * after the system screen closes.
   */
  private void requestWriteSettingsPermission(int ringtoneCode, int trackIndex) {
    pendingRequestCode = ringtoneCode;
    pendingSoundTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // Opens the settings page for this app's package. The package name here must match
                // the app's own.
                intent.setData(Uri.parse("package:com.galdezo.Aitana"));
                startActivityForResult(intent, SYSTEM_SETTINGS_PERMISSION_REQUEST);
                break;
              default:
                pendingRequestCode = -1;
                pendingSoundTrackIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingSoundTrackIndex = -1;
          }
        });
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancel) {
    // The same listener serves both buttons, and `which` tells them apart. Only BUTTON_POSITIVE
    // proceeds, while negative or cancel clears the pending fields.
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(onCancel)
        .create()
        .show();
  }

  private void savePlaylistState() {
    if (layoutManager != null) {
      // If no row is fully visible, NO_POSITION is stored as 0.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (playlist != null) {
            // The player state and the current index are saved alongside the list position.
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          // commit writes synchronously, so the values are on disk before onPause returns.
          editor.commit();
        }
      }
    }
  }

  private SharedPreferences getPrefs() {
    // A named preferences file holds the shuffle and repeat modes. The list position uses
    // getPreferences, which is private to this activity.
    return getSharedPreferences("com.galdezo.Aitana.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Clears the request state right away, then posts the UI work to the handler. The progress
   * dialog is removed and the result dialog opened on the main thread, whichever thread the
   * callback ran on.
   */
  void showTrackInfoAndDialog(final AudioItem item, final StreamInfo streamInfo) {
    metadataTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(GET_TRACK_INFO_DIALOG_ID);
          setTrackInfo(item, streamInfo);
          // Start the new track info at the top
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(TRACK_INFO_DIALOG_ID);
          isNewTrackUrl(item.uri);
        }
      });
    }
  }

  // The track info callbacks (TrackInfoCallback, AssetErrorRunnable) call these three around
  // filling the trackInfo fields.
  void clearTrackInfoRequest() {
    // The request is done, so the progress dialog's cancel handler finds no task.
    metadataTask = null;
    pendingItem = null;
  }

  void resetTrackInfoScroll() {
    // Start the new track info at the top
    trackInfoScrollY = 0;
  }

  void setupTrackInfoShareIntent() {
    // The track info dialog has no share action, so there is no intent to set up.
  }

  /**
   * Builds the dialog text. With real stream info, the title gains two line breaks and the
   * stream's description, and the shoutcast block lists status, listeners, peak, maximum and
   * bitrate, one per line. Without it, only the title and the item's description are set.
   */
  private void setTrackInfo(AudioItem item, StreamInfo streamInfo) {
    String shoutcast = "";
    // StreamInfo.empty() is compared by reference, so only that exact object counts as no info.
    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
      String newline = System.getProperty("line.separator");
      String description = streamInfo.getDescription();
      if (description.length() > 0) {
        trackInfoTitle = item.title + newline + newline + description;
      }
      else {
        trackInfoTitle = item.title;
      }
      // A non-zero status reads as online, and 0 as offline.
      shoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
      shoutcast += getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + newline;
      shoutcast += getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newline;
      shoutcast += getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newline;
      shoutcast += getString(R.string.metadata_bitrate, streamInfo.bitrate);
    }
    else {
      trackInfoTitle = item.title;
    }
    trackInfoShoutcast = shoutcast;
    // Artist, album and year are always emptied here, so onPrepareDialog hides those sections for
    // every track info shown.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  // Moves the service's state over to a newly loaded copy of its playlist and hands it to the service
  private void syncServicePlaylist(Playlist newPlaylist) {
    // If the service's playlist has the same id but is another object, the new copy's index is
    // pointed at the service's current track before the handover. If its id differs, nothing is
    // handed over. A service with no playlist simply receives the new one.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.sync();
        if (!servicePlaylist.sameAs(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // Tracks may have moved, so keep the index only if it still points at the service's track
          int currentTrackIndex = servicePlaylist.getCurrentIndex();
          // For example, if the service is on index 3 but its track is now at 5 in the new copy,
          // indexOf(track) returns 5. If that fails, the uri is searched.
          if (currentTrackIndex == -1 || !AudioItem.sameItem(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
            AudioItem track = audioService.getCurrentItem();
            if (track != null) {
              currentTrackIndex = newPlaylist.indexOf(track);
              if (currentTrackIndex == -1) {
                currentTrackIndex = newPlaylist.indexOf(track.uri);
              }
            }
            else {
              currentTrackIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(currentTrackIndex)) {
            newPlaylist.setCurrentIndex(currentTrackIndex);
          }
        }
        // The new copy takes the service's player state, so saving it records whether playback was
        // running.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.pendingIndex = 0;
    }
  }

  private boolean cachedFileExists(String fileName) {
    // A null or empty name counts as missing; otherwise the cache service resolves the path that
    // is checked on disk.
    return cacheService != null && fileName != null && fileName.length() > 0
        && new File(cacheService.getFilePath(fileName)).exists();
  }

  private boolean isPlayingThisPlaylist() {
    // True only when the service's playlist has the same id as this activity's playlist. Many
    // controls and broadcasts depend on this.
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private Playlist.ShuffleMode getShuffleMode() {
    SharedPreferences prefs = getPrefs();
    Playlist.ShuffleMode mode = null;
    if (prefs != null) {
      // A stored name that is not a ShuffleMode constant makes valueOf throw. The fallback to the
      // playlist, the service, then SEQUENTIAL applies only when no preferences are returned.
      String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      mode = Playlist.ShuffleMode.valueOf(modeName);
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      }
      else {
        if (audioService != null) {
          mode = audioService.getShuffleMode();
        }
        else {
          mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
      }
    }
    return mode;
  }

  private Playlist.RepeatMode getRepeatMode() {
    SharedPreferences prefs = getPrefs();
    Playlist.RepeatMode mode = null;
    if (prefs != null) {
      // Same rules as getShuffleMode, with OFF as the default name.
      String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      mode = Playlist.RepeatMode.valueOf(modeName);
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      }
      else {
        if (audioService != null) {
          mode = audioService.getRepeatMode();
        }
        else {
          mode = Playlist.RepeatMode.OFF;
        }
      }
    }
    return mode;
  }

  /**
   * Sets the mode on both playlists. The service's playlist is shuffled again only when its items
   * differ from this one's, so a shared playlist object is not shuffled twice. The mode is written
   * to preferences even with no playlist.
   */
  private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String msg) {
    if (playlist != null) {
      playlist.shuffleMode = newShuffleMode;
      if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = newShuffleMode;
      if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        boolean reshuffle = (playlist != null ? !servicePlaylist.sameItemsAs(playlist) : true);
        if (reshuffle) {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(newShuffleMode);
    // Cache the shuffle mode now in case the playlist fails to save or load
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", newShuffleMode.name());
        editor.commit();
      }
    }
    if (msg != null && msg.length() > 0) {
      showToast(msg);
    }
  }

  private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String msg) {
    if (audioService != null) {
      // The service gets the mode through its setter, while this playlist's field is set directly.
      // Preferences keep it for getRepeatMode.
      audioService.setRepeatMode(newRepeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = newRepeatMode;
    }
    updateRepeatIndicator(newRepeatMode);
    // Cache the repeat mode now in case the playlist fails to save or load
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", newRepeatMode.name());
        editor.commit();
      }
    }
    if (msg != null && msg.length() > 0) {
      showToast(msg);
    }
  }

  private boolean isNewTrackUrl(String url) {
    // Only worth fetching when it differs from the last failed attempt
    return (url != null && !url.equals(lastFailedUrl));
  }

  private boolean isPhoneCapable() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as phone-capable, so only a device with PHONE_TYPE_NONE
    // loses the ringtone option.
    return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  private void updatePlayPauseButtons(boolean playing) {
    // Pause shows only when playing is requested and the service plays this playlist. Exactly one
    // of the two buttons ends up visible.
    boolean isPlaying = playing && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
    ImageButton indicator = findViewById(R.id.indicator_shuffle);
    if (indicator != null) {
      int color;
      // Unknown modes fall into SEQUENTIAL. SHUFFLE keeps the current drawable and only changes
      // colour.
      switch (playlistMode) {
        default:
        case SEQUENTIAL:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = inactiveColor;
          break;
        case SHUFFLE:
          color = activeColor;
          break;
      }
      indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    int drawable;

    ImageView indicator = findViewById(R.id.indicator_repeat);
    if (indicator != null) {
      int color;
      // OFF and ONE_TRACK differ in icon, and ONE_TRACK and ALL_TRACKS both use activeColor. The
      // filter set in the last two lines is the one that remains.
      switch (repeatMode) {
        default:
        case OFF:
          drawable = R.drawable.ic_repeat_black_24dp;
          color = inactiveColor;
          break;
        case ONE_TRACK:
          drawable = R.drawable.ic_repeat_one_black_24dp;
          color = activeColor;
          break;
        case ALL_TRACKS:
          drawable = R.drawable.ic_repeat_black_24dp;
          indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = activeColor;
          break;
      }
      indicator.setImageDrawable(getResources().getDrawable(drawable));
      indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Builds "listening to" text. A title with album, artist or year becomes "title (album, artist,
   * year)", leaving out the empty parts; for example, artist A and year Y give "title (A, Y)". A
   * URL item then gets its uri appended. An item without a title uses its uri.
   */
  private String buildListeningText(AudioItem item) {
    String title = "";
    String metadata = "";

    if (item != null) {
      if (item.title != null && item.title.length() > 0) {
        title = item.title;
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean showAlbum = (album != null && album.length() > 0 ? true : false);
        boolean showArtist = (artist != null && artist.length() > 0 ? true : false);
        boolean showYear = (year != null && year.length() > 0 ? true : false);
        if (showAlbum || showArtist || showYear) {
          metadata += title + " (";
          if (showAlbum) {
            metadata += album;
            if (showArtist) {
              metadata += ", " + artist;
            }
            if (showYear) {
              metadata += ", " + year;
            }
          }
          else {
            if (showArtist) {
              metadata += artist;
              if (showYear) {
                metadata += ", " + year;
              }
            }
            else if (showYear) {
              metadata += year;
            }
          }
          metadata += ")";
          title = metadata;
        }

        if (item.isUrl()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += item.uri;
        }
      }
      else {
        if (item.uri != null && item.uri.length() > 0) {
          title = item.uri;
        }
        else {
          title = "";
        }
      }
    }
    return getString(R.string.listening_to, title);
  }

  private void savePlaylist() {
    Intent intent = new Intent("com.galdezo.Aitana.Audio459888.PlaylistManager.action.SAVE", null, this, Audio459888_PlaylistManager.class);
    intent.putExtra("com.galdezo.Aitana.PlaylistManager.extra.FILENAME", "Audio459888_playlist.json");
    // The playlist is passed to the manager through its static field before the SAVE intent
    // starts, so the service finds it when it runs.
    Audio459888_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void startPlaylistManager(long maxAge) {
    Intent intent = new Intent("com.galdezo.Aitana.Audio459888.PlaylistManager.action.LOAD", null, this, Audio459888_PlaylistManager.class);
    intent.putExtra("com.galdezo.Aitana.PlaylistManager.extra.FILENAME", "Audio459888_playlist.json");
    // maxAge is passed to the manager with the file name; onCreate and onRestart pass a day, or 0
    // when track info is being restored.
    intent.putExtra("com.galdezo.Aitana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  private void expandPlaylist() {
    // A blank playlist with the current modes and id goes to the manager together with the four
    // resource array ids. The manager expands it, saves it, and replies with PLAYLIST_EXPANDED,
    // which replaces this activity's playlist.
    Intent intent = new Intent("com.galdezo.Aitana.Audio459888.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio459888_PlaylistManager.class);
    Playlist.Builder builder = new Playlist.Builder(this);
    builder.fileName = "Audio459888/playlist_887324_739462_459888";
    builder.playlistType = Playlist.PlaylistType.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.playlistId = getClass().getName();
    Playlist tempPlaylist = builder.build();
    Audio459888_PlaylistManager.setCurrentPlaylist(tempPlaylist);
    intent.putExtra("com.galdezo.Aitana.PlaylistManager.extra.FILES_RES_ID", R.array.Audio459888_track_files);
    intent.putExtra("com.galdezo.Aitana.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio459888_track_titles);
    intent.putExtra("com.galdezo.Aitana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio459888_track_descriptions);
    intent.putExtra("com.galdezo.Aitana.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio459888_track_types);
    intent.putExtra("com.galdezo.Aitana.PlaylistManager.extra.FILENAME", "Audio459888_playlist.json");
    intent.putExtra("com.galdezo.Aitana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
    showRefreshItem();
  }

  /**
   * Creates the adapter once and later only swaps its playlist. It then refreshes cache states,
   * restores the saved scroll position, and starts the track the launching intent requested if the
   * service can take it.
   */
  private void refreshAdapter() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio459888));
    }
    else {
      TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    ((TrackListAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
    // The cache pass starts only if the services and the playlist are all ready.
    startCacheUpdate();
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      // Scroll the list back to where the user left it
      int savedListIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(savedListIndex);
      }
    }

    if (playlist != null && audioService != null) {
      if (pendingTrackIndex >= 0) {
        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        // The requested track starts only if the service is stopped, or paused on another
        // playlist. A service already busy with this playlist is left alone, and the request is
        // dropped either way.
        if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
          playTrack(pendingTrackIndex);
        }
        pendingTrackIndex = -1;
      }
      else if (pendingAutoStart) {
        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
          playTrack(0);
        }
      }
      else {
        // Nothing is pending, so pendingAutoStart is left untouched.
        return;
      }
      pendingAutoStart = false;
    }
  }

  /**
   * Looks up the seek bar again each time, since onStop nulls it. It shows the live position,
   * duration and title when the service plays this playlist, and the idle state otherwise.
   */
  private void updateControls() {
    seekBar = findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.isTrackLoaded()) {
          seekBar.setMax(audioService.getDuration());
          // The now playing text replaces the title only when no title has been shown yet or it
          // reads "No track", so a shown error message stays.
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int seekPosition = audioService.getSeekPosition();
          if (seekPosition != -1) {
            seekBar.setProgress(seekPosition);
            setCurrentTime(TimeFormat.format(seekPosition));
          }
          else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          int totalTime = audioService.getDuration();
          if (totalTime != -1) {
            setTotalTime(TimeFormat.format(totalTime));
          }
          else {
            setTotalTime("0:00");
          }
          if (audioService.isPlaying()) {
            // Restarts the once-a-second progress updates.
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else {
          seekBar.setProgress(0);
        }
        // Set up a listener for the seek bar so we can update the progress
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            // Only user drags seek, and only on this playlist. Changes made by setProgress in code
            // arrive with fromuser false.
            if (fromuser) {
              if (audioService == null) {
                return; // nothing we can do if we don't have a service object
              }
              if (isPlayingThisPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormat.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar bar) {
            // Nothing happens when we start tracking by user touch
          }

          @Override
          public void onStopTrackingTouch(SeekBar bar) {
            // Nothing happens when we stop tracking by user touch
          }
        });
        // Visibility follows the service's real state, not the broadcast that triggered this call.
        updatePlayPauseButtons(audioService.isPlaying());
      }
      else {
        // The idle state disables the bar, resets the times, shows "No track", stops blinking and
        // redraws the rows.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  private void startCacheUpdate() {
    // The rows follow the cache states once the cache service, the player service and the
    // playlist are all known. onStop cancels the task.
    if (cacheService != null && audioService != null && playlist != null
        && (cacheUpdateTask == null || cacheUpdateTask.getStatus() == AsyncTask.Status.FINISHED)) {
      // Each pass is a new task, because an AsyncTask can run only once.
      cacheUpdateTask = new CacheUpdateTask();
      cacheUpdateTask.activity = this;
      cacheUpdateTask.execute();
    }
  }

  private void stopBlinking() {
    // Without a time view there is nothing to restore, so the timer is left running.
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }
}
