package com.galdezo.Aitana;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class loads, expands and saves a Playlist on a worker thread
 * apart from the AudioService
 */
public class Audio459888_PlaylistManager extends IntentService {

    // constants for action types
    private static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";

    /**
     * Every action and broadcast name is the shared prefix plus a suffix, so senders and receivers
     * must build names from the same constants.
     */
    private static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";

    private static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";

    private static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";

    // broadcast constants
    private static final String BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_ERROR =
            getActionPrefix() + "broadcast.ERROR";

    // used to retrieve the playlist ID in a Result Intent
    private static final String EXTRA_PLAYLIST_ID =
            "com.galdezo.Aitana.PlaylistManager.extra.PLAYLIST_ID";

    // used to retrieve the save filename in a Result Intent
    private static final String EXTRA_FILENAME =
            "com.galdezo.Aitana.PlaylistManager.extra.FILENAME";

    // used to set the status in a Result Intent
    private static final String EXTRA_STATUS =
            "com.galdezo.Aitana.PlaylistManager.extra.STATUS";

    // these are used to retrieve the array resource ids for
    // EXPAND action requests
    private static final String EXTRA_FILES_RES_ID =
            "com.galdezo.Aitana.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
            "com.galdezo.Aitana.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.galdezo.Aitana.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.galdezo.Aitana.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Used with an EXTRA_FILENAME to instruct the PlaylistManager whether or
     * not to save an expanded playlist.  If left off (and an EXTRA_FILENAME is
     * set) the playlist will NOT be saved.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.galdezo.Aitana.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * A value of 0 or less turns off the age check. A load intent without this extra defaults to
     * one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.galdezo.Aitana.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // used to set/get our "last action" status in SharedPreferences
    private static final String PREF_STATUS_NAME = "STATUS";

    // used to create SharedPreferences so we can persist the status even
    // when minimized between processes
    private static final String PREFERENCES_NAME =
            "com.galdezo.Aitana.Audio459888.PlaylistManager";

    // broadcasts
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand cancels this on the main thread while onHandleIntent uses it
     * on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Also used for saves. onDestroy leaves it alone while status is SAVING.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    // the currently loaded Playlist
    private static Playlist currentPlaylist;

    // these are volatile since other threads may access them simultaneously
    private volatile boolean cancelled;

    /**
     * Mirrors the last setStatus value. broadcastError and the not-loaded broadcast send its name,
     * so it must be set before they run.
     */
    private volatile PlaylistStatus status;

    public Audio459888_PlaylistManager() {

        super("Audio459888_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns an Intent that can be sent to the Audio459888_PlaylistManager
     * service to load the Playlist specified by filename
     *
     * @param context  the Context from which this Intent will be invoked
     * @param filename the filename of the Playlist to load
     * @return an properly configured Intent that can be sent to this service
     * to load playlists
     */
    static Intent createLoadIntent(final Context context,
            final String filename) {

        final Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                Audio459888_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns off the age check, so a playlist of any age loads.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    /**
     * Retrieves the status of the most recent playlist operation from the
     * saved SharedPreferences
     *
     * @param contextWrapper the current application's ContextWrapper.
     * @return the most recent playlist operation status
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {

        final PlaylistStatus defaultValue = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = contextWrapper.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        // valueOf throws if the stored text is not a PlaylistStatus constant, so renaming a
        // constant breaks values already saved.
        if (sp != null && sp.contains(PREF_STATUS_NAME)) {
            return PlaylistStatus.valueOf(
                    sp.getString(PREF_STATUS_NAME, defaultValue.name()));
        } else {
            return defaultValue;
        }
    }

    /**
     * Returns the prefix shared by this service's actions and broadcasts,
     * "com.galdezo.Aitana.Audio459888.PlaylistManager." (includes the trailing
     * period)
     */
    public static String getActionPrefix() {
        return "com.galdezo.Aitana.Audio459888.PlaylistManager.";
    }

    /**
     * Used to set the current playlist instance in cases where Activities are
     * destroyed and recreated, such as when configuration changes happen
     *
     * @param playlist the currently loaded playlist
     */
    static void setCurrentPlaylist(final Playlist playlist) {

        currentPlaylist = playlist;
    }

    /**
     * Attempts to open a file per the filename param and saves the
     * playlist in serialized form out to that file
     *
     * @param playlist the Playlist to save
     * @param filename the filename to write the serialized Playlist to
     */
    private void savePlaylist(final Playlist playlist,
            final String filename) {

        // perform the save operation
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // if we made it this far, the save was successful
                    final Intent saveIntent = new Intent();
                    saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saveIntent.putExtra(EXTRA_FILENAME, filename);
                    // The SAVED broadcast is sent only after save returns without an exception.
                    broadcastManager.sendBroadcast(saveIntent);
                    return;

                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        // if we got here, we encountered an error writing the file
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The filename may be null here; broadcastError then leaves out that extra.
        broadcastError(filename, null);
    }

    /**
     * Sets the current status in SharedPreferences so we can refer back to this
     * status if clients need access to it even after processes have been
     * minimized
     *
     * @param whichStatus a PlaylistStatus value
     * @see #getStatus(ContextWrapper)
     */
    private void setStatus(final PlaylistStatus whichStatus) {

        status = whichStatus;
        final SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);

        if (sp != null) {
            final SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(PREF_STATUS_NAME, whichStatus.name());
                // commit writes synchronously, so getStatus in other components sees the new value
                // before any broadcast that follows.
                spe.commit();
            }
        }
    }

    /**
     * Broadcasts that an error has been raised, populating an
     * Intent object with the appropriate arguments based on the inputs provided
     *
     * @param filename     the filename that is causing the error (optional)
     * @param playlistName the name of the Playlist being expanded that is
     *                     causing the error (optional)
     */
    private void broadcastError(final String filename,
            final String playlistName) {

        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status the caller set just before, so callers must call setStatus
        // first.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }

        // if it was raised from a Playlist expansion operation,
        // add the playlist name if it was provided
        if (playlistName != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistName);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Returns the current Playlist
     *
     * @return the current Playlist
     */
    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    /**
     * Helper method that returns true if status is EXPANDING
     *
     * @param contextWrapper the current application's ContextWrapper.
     * @return true if status is EXPANDING; false otherwise
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {

        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Helper method that returns true if status is LOADING or EXPANDING
     *
     * @param contextWrapper the current application's ContextWrapper.
     * @return true if status is LOADING or EXPANDING; false otherwise
     */
    static boolean isLoadingOrExpanding(
            final ContextWrapper contextWrapper) {

        final PlaylistStatus s = getStatus(contextWrapper);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * Helper method that returns true if status is SAVING or EXPANDING
     *
     * @param contextWrapper the current application's ContextWrapper.
     * @return true if status is SAVING or EXPANDING; false otherwise
     */
    static boolean isSavingOrExpanding(
            final ContextWrapper contextWrapper) {

        final PlaylistStatus s = getStatus(contextWrapper);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // set up broadcasts
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // cancel any playlist loading unless a save is in progress
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // cancel any playlist expanding
        if (playlistExpander != null && (playlistExpander.isRunning() ||
                playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Loads a new Playlist off of the input filename.
     *
     * @param filename        the filename to load
     * @param max_age_millis  max time in millisecs that the cache is valid
     * @return the loaded Playlist, or null if none was loaded
     */
    private Playlist loadPlaylist(final String filename,
            final long max_age_millis) {

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before the load, so time spent loading does not add to the
                // age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // stop if the loader was cancelled or failed
                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    // we're done
                    return null;
                }
                // Example: loadedAt 1000, now 5000 gives an age of 4000; with a max of 3000 the
                // result is STALE. A negative age is also treated as STALE.
                long age_millis = now - playlistLoader.loadedAt;
                if (max_age_millis > 0 && (age_millis < 0 ||
                        age_millis > max_age_millis)) {
                    // Existing playlist is too old, or clock skew is big
                    // Return as if no playlist was loaded
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // FRESH is set only after the age check passes. AudioService is told before any
                // broadcast goes out.
                final Playlist p = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(p);
                return p;
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // A cancelled or failed load returns null here without changing the status.
        return null;
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                // get the filename to load and deserialize from the Intent that
                // invoked this service
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Get max age of existing playlist from intent (default: one day)
                final long max_age_millis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                DateUtils.DAY_IN_MILLIS);

                // perform the load operation
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, max_age_millis);
                    // Any of the three cancel signals reports CANCELLED_LOADING instead of a
                    // result. cancelled is never reset, so later loads on this instance are
                    // reported as cancelled too.
                    if (!cancelled && (playlistLoader == null ||
                            !playlistLoader.isCancelled()) && (playlistExpander == null ||
                            !playlistExpander.isCancelled())) {
                        // not cancelled.  Check the playlist object to see if
                        // the operation was successful or it is stale.
                        boolean ok = (playlist != null);
                        if (!ok) {
                            // If operation failed or if the existing playlist
                            // was too old, broadcast PLAYLIST_NOT_LOADED
                            final Intent loadIntent = new Intent();
                            loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here the status is one of STALE, NOT_FOUND, ERROR_LOADING or
                            // LOADING.
                            loadIntent.putExtra(EXTRA_STATUS, status.name());
                            loadIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(loadIntent);
                        }
                        if (ok && playlist != null) {
                            final Intent loadIntent = new Intent();
                            loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced only when a load succeeds.
                            currentPlaylist = playlist;
                            loadIntent.putExtra(EXTRA_FILENAME, filename);
                            loadIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(loadIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist;
                Playlist expandedPlaylist = null;
                // Expansion uses the static current playlist, so a load or setCurrentPlaylist must
                // have set it first.
                playlist = currentPlaylist;
                boolean save;

                String playlistName = null;
                if (playlist != null) {
                    playlistName = playlist.id;
                    // get the array resource id values needed to expand a
                    // Playlist and whether or not to save the playlist afterwards
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                            0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename blocks saving. A null filename can still set save,
                    // and savePlaylist then reports ERROR_SAVING.
                    save = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        // expand the playlist
                        final Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistBuilder(playlist.id,
                                    playlist.playlistId);
                            if (playlistExpander != null) {
                                // create the new Playlist for the merged playlist contents
                                final String[] files =
                                        resources.getStringArray(filesResId);
                                final String[] titles =
                                        resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                final String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);

                                // Id and playlistId come through the constructor; type is copied
                                // from the source playlist.
                                final Playlist.PlaylistBuilder builder = playlistExpander;
                                builder.type = playlist.type;
                                expandedPlaylist =
                                        builder.addTracks(
                                                files, titles, descriptions,
                                                trackTypes).build();
                            }
                        }
                    }

                    // check to see if the expansion has been cancelled
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            final Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(
                                    BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers that call
                            // getCurrentPlaylist get the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            playlistExpandedIntent.putExtra(
                                    EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(playlistExpandedIntent);
                        }

                        if (save) {
                            // The save runs after the EXPANDED broadcast, so the status then moves
                            // on to SAVING, then SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again when its inputs are valid.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand. Do nothing
            }
        }

    }

    @Override
    public int onStartCommand(final Intent intent, final int flags,
            final int startId) {

        // handle cancel requests as soon as they arrive
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

            // onStartCommand runs on the main thread before the intent is queued, so the running
            // worker sees these flags while it is still loading or expanding.
            cancelled = true;
            // cancel any playlist loading
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            // cancel any playlist expanding
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stop this service
            stopSelf();
        }
        // The cancel intent is still queued here; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
