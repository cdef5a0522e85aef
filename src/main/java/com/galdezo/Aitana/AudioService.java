/*
 * All player work runs on the main thread: onStartCommand dispatches the actions to play, pause,
 * stop and skip, and every new track goes through startTrack, which replaces the MediaPlayer and
 * prepares it asynchronously. PlayerListener's callbacks then move the state on, and setState
 * mirrors every change into the held Playlist and a STATE_CHANGED broadcast. Playlists arrive
 * through setPlaylist or the static onPlaylistLoaded and onPlaylistExpanded hooks, which reach the
 * instance through runningService. The bound AudioCacheService supplies local copies and saved
 * positions; until its connection arrives, cacheService is null, so tracks stream from their
 * address and start at zero.
 */
package com.galdezo.Aitana;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one Playlist with a MediaPlayer: files bundled in the app's assets, remote
 * files (from the offline cache's local copy when it holds one) and live streams. Screens bind it
 * with the START action, start it with the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions, and
 * follow it through local broadcasts. A track's position is kept in its offline cache record when
 * it pauses or stops, and playback resumes from there.
 */
public class AudioService extends Service {

    /**
     * The player's states; their names travel in the STATE extra of STATE_CHANGED.
     */
    public enum PlayerState {
        Stopped, Preparing, Playing, Paused
    }

    private static final String ACTION_PREFIX = "com.galdezo.Aitana.audio.action.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";

    private static final String EXTRA_TRACK_INDEX = "com.galdezo.Aitana.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.galdezo.Aitana.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.galdezo.Aitana.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT =
            "com.galdezo.Aitana.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.galdezo.Aitana.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.galdezo.Aitana.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT =
            "com.galdezo.Aitana.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.galdezo.Aitana.extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED =
            "com.galdezo.Aitana.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED =
            "com.galdezo.Aitana.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.galdezo.Aitana.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED =
            "com.galdezo.Aitana.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.galdezo.Aitana.broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 459001;

    // The running instance, for the playlist managers' static hooks; main thread only.
    private static AudioService runningService;

    /**
     * The track that PLAY starts when its intent names none, and the one that a playlist asked
     * for with PLAYLIST_LOAD_INTENT starts once it arrives (while autoplay is set).
     */
    public int pendingIndex;

    /**
     * These four are volatile so that a getter on another thread sees their latest values.
     */
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile PlayerState state = PlayerState.Stopped;
    private volatile boolean streaming;
    private MediaPlayer player;
    /**
     * True when onPrepared should start playback. releasePlayer clears it, and so does pause
     * during preparing, in which case the prepared track waits as Paused.
     */
    private boolean startWhenPrepared;
    /**
     * autoplay and pendingPlaylistId together mark a playlist requested through
     * PLAYLIST_LOAD_INTENT whose arrival should start pendingIndex.
     */
    private boolean autoplay;
    private String pendingPlaylistId;
    /**
     * Taken from each start Intent's PLAYER_TYPE extra and echoed in every STATE_CHANGED
     * broadcast.
     */
    private int playerType;
    private String nowPlayingText = "";
    private LocalBroadcastManager broadcastManager;
    private final PlayerListener playerListener = new PlayerListener();

    private AudioCacheService cacheService;
    /**
     * Whether bindService succeeded, so onDestroy unbinds only a connection it made.
     */
    private boolean cacheBound;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Until this callback runs, cacheService is null, and every cache lookup below falls
            // back to no copy and no saved position.
            cacheService = (AudioCacheService) ((AudioBinder) service).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * Called by a playlist manager once it has loaded a playlist; may run on its worker thread.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (runningService != null) {
                    runningService.takePlaylist(loaded);
                }
            }
        });
    }

    /**
     * Called by a playlist manager once it has expanded a playlist; may run on its worker thread.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (runningService != null) {
                    runningService.takePlaylist(expanded);
                }
            }
        });
    }

    private static void runOnMainThread(Runnable runnable) {
        // On the main thread the work runs at once; from a worker thread it is posted, so
        // takePlaylist and the fields it touches are used only on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        runningService = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android O; on earlier versions NotificationCompat
        // ignores the channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_service_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            NotificationManager manager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
        }
        // BIND_AUTO_CREATE starts the cache service when needed and keeps it alive while this
        // binding lasts.
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            // A start without PLAYER_TYPE keeps the previous value.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                onPlayIntent(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_NEXT.equals(action)) {
                skip(true);
            } else if (ACTION_PREVIOUS.equals(action)) {
                skip(false);
            }
        }
        // With START_NOT_STICKY, a service the system kills is not restarted with a null Intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The position is read before releasePlayer, since getSeekPosition needs the loaded
        // player; after stop this is skipped, because the state is already Stopped.
        if (state == PlayerState.Playing || state == PlayerState.Paused) {
            saveProgress(getSeekPosition());
        }
        releasePlayer();
        // A change is broadcast only when there is one, so a service that stop already ended sends
        // no second STATE_CHANGED.
        if (state != PlayerState.Stopped) {
            setState(PlayerState.Stopped);
        }
        stopForeground(true);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        cacheService = null;
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /**
     * True when the current track comes over the network: a live stream, or a remote file that
     * the offline cache holds no copy of.
     */
    public boolean isStreaming() {
        // streaming keeps the value set by the last setDataSource, so the item check makes the
        // result false before any track has started.
        return currentItem != null && streaming;
    }

    /**
     * True once the current track is prepared, that is while it plays or is paused.
     */
    public boolean isTrackLoaded() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    /**
     * The position in the current track in milliseconds, or -1 when no track is loaded.
     */
    public int getSeekPosition() {
        MediaPlayer mp = player;
        if (mp != null && isTrackLoaded()) {
            return mp.getCurrentPosition();
        }
        return -1;
    }

    /**
     * The length of the current track in milliseconds, or -1 when none is loaded or it has none.
     */
    public int getDuration() {
        MediaPlayer mp = player;
        if (mp != null && isTrackLoaded()) {
            int duration = mp.getDuration();
            // Zero or negative lengths, as a live stream reports, give -1.
            if (duration > 0) {
                return duration;
            }
        }
        return -1;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hands the service a playlist. A playlist it lets go of for another one is marked stopped,
     * so that its rows no longer show a track playing.
     */
    public void setPlaylist(Playlist newPlaylist) {
        Playlist old = playlist;
        // Handing over the same object changes nothing, so its playerState stays as it is.
        if (newPlaylist == old) {
            return;
        }
        // A different object for the same playlist takes over the live state, and any other
        // playlist starts as Stopped. Example: while Playing, a reloaded copy of the same list
        // becomes Playing; a different list becomes Stopped, and the old one is marked Stopped
        // too.
        boolean same = old != null && old.isSamePlaylist(newPlaylist);
        if (old != null && !same) {
            old.playerState = PlayerState.Stopped;
        }
        if (newPlaylist != null) {
            newPlaylist.playerState = same ? state : PlayerState.Stopped;
        }
        playlist = newPlaylist;
    }

    public void setAutoplay(boolean autoplay) {
        this.autoplay = autoplay;
    }

    /**
     * Seeks within the current track while it plays or is paused; a live stream can't seek.
     */
    public void seekTo(int position) {
        AudioItem item = currentItem;
        // A seek before onPrepared or after release is skipped, so one that arrives while
        // Preparing is lost.
        if (player != null && isTrackLoaded() && item != null && !item.stream.isLive()) {
            player.seekTo(position);
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist list = playlist;
        // Without a playlist, the modes read as SEQUENTIAL and OFF, and setRepeatMode does
        // nothing.
        return list != null ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist list = playlist;
        return list != null ? list.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        Playlist list = playlist;
        if (list != null) {
            list.repeatMode = repeatMode;
        }
    }

    /**
     * PLAY with PLAYLIST_LOAD_INTENT comes from a finished download: when the service holds no
     * playlist, or another screen's, it asks the manager to load that screen's playlist and plays
     * the track once onPlaylistLoaded hands it over.
     */
    private void onPlayIntent(Intent intent) {
        // Without TRACK_INDEX, the last pendingIndex is used.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, pendingIndex);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        Playlist list = playlist;
        // Loading is requested only when the intent can load a playlist and either none is held or
        // its id differs from the held one; an intent with no id for a held playlist simply plays.
        // Example: holding playlist A, an intent for B stores B and the index and sends the load
        // request, and takePlaylist plays once B arrives.
        if (loadIntent != null && (list == null
                || (playlistId != null && !playlistId.equals(list.playlistId)))) {
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            autoplay = true;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                autoplay = false;
                pendingPlaylistId = null;
            }
            return;
        }
        play(index);
    }

    private void takePlaylist(Playlist loaded) {
        if (loaded == null) {
            return;
        }
        // The playlist a load request waited for replaces the held one and starts at pendingIndex;
        // any other arrival goes on below.
        if (autoplay && pendingPlaylistId != null && pendingPlaylistId.equals(loaded.playlistId)) {
            autoplay = false;
            pendingPlaylistId = null;
            setPlaylist(loaded);
            play(pendingIndex);
            return;
        }
        Playlist list = playlist;
        // Apart from that case, only a new copy of the held playlist is taken; a different
        // playlist, or the same object again, is ignored.
        if (list == null || list == loaded || !list.isSamePlaylist(loaded)) {
            return;
        }
        // Keep the current track: find it in the new playlist, by item and then by uri.
        AudioItem track = currentItem != null ? currentItem : list.getCurrentItem();
        if (track != null) {
            int index = loaded.indexOf(track);
            if (index == -1) {
                index = loaded.indexOf(track.uri);
            }
            if (loaded.isValidIndex(index)) {
                loaded.setCurrentIndex(index);
            }
        }
        // The new copy inherits the live state, so it reports the same playback as the one it
        // replaces.
        loaded.playerState = state;
        playlist = loaded;
    }

    /**
     * Plays the playlist's track at index, or its current track when index is not valid. The
     * track that is already loaded resumes when paused and carries on when playing.
     */
    private void play(int index) {
        Playlist list = playlist;
        if (list == null) {
            return;
        }
        // An invalid index takes the playlist's current index, then 0. Example: play(-1) with
        // current index 3 plays track 3; with no valid current index, it plays track 0.
        if (!list.isValidIndex(index)) {
            index = list.getCurrentIndex();
        }
        if (!list.isValidIndex(index)) {
            index = 0;
        }
        AudioItem item = list.getItem(index);
        // When getItem returns null, nothing plays.
        if (item == null) {
            return;
        }
        // A restart is avoided only while a player exists for this very track; a different track,
        // or the same one while Stopped, always goes through startTrack.
        if (player != null && AudioItem.sameItem(item, currentItem)) {
            if (state == PlayerState.Paused) {
                list.setCurrentIndex(index);
                player.start();
                setState(PlayerState.Playing);
                showNotification();
                return;
            }
            if (state == PlayerState.Playing || state == PlayerState.Preparing) {
                list.setCurrentIndex(index);
                // While preparing, this makes onPrepared start the track even if pause had cleared
                // the flag; while playing, it changes nothing.
                startWhenPrepared = true;
                return;
            }
        }
        startTrack(index);
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            // The position is saved right after pausing, so a later start of this track resumes
            // from it; stopForeground removes the notification while paused.
            player.pause();
            saveProgress(player.getCurrentPosition());
            setState(PlayerState.Paused);
            stopForeground(true);
        } else if (state == PlayerState.Preparing) {
            startWhenPrepared = false;
        }
    }

    private void stop() {
        // The position is saved only for a prepared track, and before releasePlayer drops it.
        if (player != null && isTrackLoaded()) {
            saveProgress(player.getCurrentPosition());
        }
        releasePlayer();
        setState(PlayerState.Stopped);
        stopForeground(true);
        // stopSelf ends the service once no client is bound, and onDestroy then finds the state
        // already Stopped.
        stopSelf();
    }

    /**
     * NEXT and PREVIOUS move through the play order and play the track they reach; at either end
     * of it (unless repeating all tracks) nothing changes.
     */
    private void skip(boolean forward) {
        Playlist list = playlist;
        if (list == null) {
            return;
        }
        // Both return whether the position moved; nothing starts when it didn't.
        boolean moved = forward ? list.playNext(Playlist.AdvanceReason.MANUAL) : list.previous();
        if (moved) {
            startTrack(list.getCurrentIndex());
        }
    }

    /**
     * At the end of a track the playlist moves on by its repeat mode (the same track again with
     * ONE_TRACK, back to the first after the last with ALL_TRACKS); with OFF, playback stops after
     * the last track of the play order.
     */
    private void onTrackEnded() {
        // A finished track's stored position goes back to 0, so it starts from the beginning next
        // time.
        saveProgress(0);
        releasePlayer();
        Playlist list = playlist;
        if (list != null && list.playNext(Playlist.AdvanceReason.COMPLETED)) {
            startTrack(list.getCurrentIndex());
        } else {
            stop();
        }
    }

    private void startTrack(int index) {
        Playlist list = playlist;
        AudioItem item = list.getItem(index);
        if (item == null) {
            return;
        }
        // The old player is released first, so its late callbacks fail the mp == player checks in
        // PlayerListener.
        list.setCurrentIndex(index);
        releasePlayer();
        currentItem = item;
        // Example: a track with a null or empty title shows its uri as the now-playing text.
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcast(textIntent);

        MediaPlayer mp = new MediaPlayer();
        player = mp;
        // This must come after releasePlayer, which clears the flag.
        startWhenPrepared = true;
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mp.setOnPreparedListener(playerListener);
        mp.setOnCompletionListener(playerListener);
        mp.setOnErrorListener(playerListener);
        mp.setOnSeekCompleteListener(playerListener);
        try {
            setDataSource(mp, item, list.folder);
            // Preparing is broadcast only once the source is set; a failure before that goes
            // straight to failTrack, which reports Stopped and an error naming the track.
            setState(PlayerState.Preparing);
            mp.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException
                | SecurityException e) {
            failTrack();
        }
    }

    private void setDataSource(MediaPlayer mp, AudioItem item, String folder) throws IOException {
        // Reset first, so an asset track or a failing source never inherits the flag from an
        // earlier stream.
        streaming = false;
        if (item.isAsset()) {
            String path = item.uri;
            if (folder != null && folder.length() > 0) {
                // Example: folder "tour" and uri "intro.mp3" open the asset tour/intro.mp3; with
                // no folder, the uri is the asset path.
                path = folder + "/" + path;
            }
            AssetFileDescriptor afd = getAssets().openFd(path);
            try {
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                // The descriptor is closed whether or not setDataSource throws.
                afd.close();
            }
            return;
        }
        String localPath = getCachedPath(item);
        // A copy from the offline cache plays as a local file; otherwise the address is streamed,
        // and isStreaming reports true.
        if (localPath != null) {
            mp.setDataSource(localPath);
        } else {
            streaming = true;
            mp.setDataSource(item.uri);
        }
    }

    /**
     * The offline cache's copy of a downloadable track, or null when it holds none.
     */
    private String getCachedPath(AudioItem item) {
        AudioCacheService cache = cacheService;
        if (cache != null && item.isDownloadable() && cache.isCached(item.uri)) {
            String path = cache.getFilePath(item.uri);
            // The file itself must still exist, so a deleted copy falls back to the network.
            if (path != null && path.length() > 0 && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    /**
     * Keeps a downloadable track's position in its offline cache record.
     */
    private void saveProgress(int position) {
        AudioItem item = currentItem;
        AudioCacheService cache = cacheService;
        // Assets and live streams have no cache record, so their position is never stored.
        if (cache != null && item != null && item.isDownloadable()) {
            cache.updateProgress(item.uri, position);
        }
    }

    private int getSavedProgress(AudioItem item) {
        AudioCacheService cache = cacheService;
        // A track the cache doesn't track starts at 0.
        if (cache != null && item != null && item.isDownloadable() && cache.isTracked(item.uri)) {
            CacheItem cacheItem = cache.getCacheItem(item.uri);
            if (cacheItem != null) {
                return cacheItem.position;
            }
        }
        return 0;
    }

    private void failTrack() {
        releasePlayer();
        setState(PlayerState.Stopped);
        stopForeground(true);
        // The message names the track through nowPlayingText, which startTrack set.
        broadcastError(getString(R.string.audio_service_error, nowPlayingText));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Because the flag is cleared here, a caller that wants playback to start must set it
        // again afterwards, as startTrack does.
        startWhenPrepared = false;
    }

    private void setState(PlayerState newState) {
        state = newState;
        Playlist list = playlist;
        if (list != null) {
            // Every change is mirrored into the held playlist and broadcast with the player type,
            // even when the new state equals the old one.
            list.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT and goes only to receivers in this process.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Puts the service in the foreground with a notification naming the track; tapping it opens
     * the screen that the playlist belongs to.
     */
    private void showNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(getApplicationInfo().loadLabel(getPackageManager()))
                .setOngoing(true);
        Playlist list = playlist;
        if (list != null && list.playlistId != null) {
            Intent intent = new Intent();
            // playlistId is used as the class name of the activity to open, and the intent carries
            // fromNotification set to true.
            intent.setClassName(this, list.playlistId);
            intent.putExtra("fromNotification", true);
            // FLAG_UPDATE_CURRENT refreshes the extras of a matching PendingIntent the system
            // already holds.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT));
        }
        Notification notification = builder.build();
        // Each call replaces the notification under the same id.
        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * The MediaPlayer's callbacks; each ignores a player that has since been replaced.
     */
    private final class PlayerListener implements MediaPlayer.OnPreparedListener,
            MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
            MediaPlayer.OnSeekCompleteListener {

        @Override
        public void onPrepared(MediaPlayer mp) {
            if (mp != player) {
                return;
            }
            int saved = getSavedProgress(currentItem);
            int duration = mp.getDuration();
            // The stored position is applied only when it lies inside the track, or when the
            // length is unknown. Example: 30000 ms saved in a 180000 ms track seeks to 30000,
            // while 180000 saved starts at 0.
            if (saved > 0 && (duration <= 0 || saved < duration)) {
                mp.seekTo(saved);
            }
            // The flag is false only when pause came during preparing; the track then waits as
            // Paused, without a notification.
            if (startWhenPrepared) {
                mp.start();
                setState(PlayerState.Playing);
                showNotification();
            } else {
                setState(PlayerState.Paused);
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mp == player) {
                onTrackEnded();
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Returning true marks the error as handled, so the MediaPlayer doesn't also call
            // onCompletion; an error from a replaced player is simply absorbed.
            if (mp == player) {
                failTrack();
            }
            return true;
        }

        @Override
        public void onSeekComplete(MediaPlayer mp) {
            if (mp == player) {
                Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
                // The position after every seek is broadcast, including the seek that onPrepared
                // makes to a saved position.
                intent.putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition());
                broadcast(intent);
            }
        }
    }
}
