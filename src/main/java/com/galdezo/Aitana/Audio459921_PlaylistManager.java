/*
 * Runs playlist jobs (load, expand, save) one at a time on a background thread and reports each
 * outcome through local broadcasts. Requests arrive as intents whose actions are LOAD, EXPAND,
 * SAVE or CANCEL. onHandleIntent handles them in queue order, while onStartCommand acts on CANCEL
 * at once on the main thread. The latest playlist sits in a static field, so EXPAND and SAVE work
 * on whatever LOAD, an earlier EXPAND or setCurrentPlaylist left there. Each status change goes to
 * a volatile field and to SharedPreferences, so other components can query progress through the
 * static helpers.
 */
package com.galdezo.Aitana;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio459921_PlaylistManager extends IntentService
{
    // Used to send local broadcasts:
    private LocalBroadcastManager broadcastManager;

    /**
     * Holds the status last written by setStatus. broadcastError and the NOT_LOADED broadcast copy
     * its name into their extras, so it must be set before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread by a CANCEL intent and read by the worker thread between steps,
     * hence volatile. Nothing in this class resets it, so it stays set for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader currently in use, for loading or for saving. This lets onStartCommand and
     * onDestroy mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * The builder from the latest EXPAND, kept so cancellation paths can call cancel() on it while
     * it runs.
     */
    private volatile Playlist.PlaylistBuilder expander;

    // Keeps a reference to the current playlist:
    private static Playlist currentPlaylist;

    public Audio459921_PlaylistManager()
    {
        // The name is passed to IntentService, which uses it to name its worker thread.
        super("Audio459921_PlaylistManager");
    }

    static Intent buildLoadIntent(Context appCtx, String filename)
    {

        // An explicit intent aimed at this service class, carrying the LOAD action.
        Intent startIntent = new Intent("com.galdezo.Aitana.Audio459921.PlaylistManager.action.LOAD", null, appCtx, Audio459921_PlaylistManager.class);
        startIntent.putExtra("com.galdezo.Aitana.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 turns off the staleness check, because loadPlaylist only compares
        // ages when the limit is greater than zero.
        startIntent.putExtra("com.galdezo.Aitana.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return startIntent;
    }


    /**
     * Returns the loaded playlist, or null if loading was cancelled, failed, found stale data,
     * found no file or hit an I/O error. Each of these except cancel or failure also records a
     * matching status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        loader = new Playlist.PlaylistLoader();   // We instantiate the loader so that it can be cancelled if the task is no longer needed...
        Playlist p = null;
        if (loader == null)
        {
            return p;
        }

        try
        {
            // The start time is taken before loading, so the playlist's age is measured from when
            // this request began.
            long starttime = System.currentTimeMillis();
            loader.load(this, filename);
                // Returns without setting a status; onHandleIntent then checks the cancel flags to
                // tell a cancellation apart from other outcomes.
                if (loader.isCancelled() || loader.isFailed())
                {
                    return p;
                }

            // For example, with the default one-day limit of 86,400,000 ms, a start time
            // 90,000,000 ms after loadedAt gives an age above the limit, so the result is STALE
            // and null. A loadedAt later than the start time gives a negative age, which is also
            // stale.
            long age = starttime - loader.loadedAt;

            // Treat the stored playlist as stale if its age is negative or exceeds the limit:
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
            {
                    setStatus(PlaylistStatus.STALE);
                    return null;
            }
            else
            {
                p = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist before onHandleIntent sends the
                    // PLAYLIST_LOADED broadcast.
                    AudioService.onPlaylistLoaded(p);
                    return p;
            }

        } catch (FileNotFoundException fnfx) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ie) {
            ie.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return p;
    }

    public static String getActionPrefix()
    {
        return "com.galdezo.Aitana.Audio459921.PlaylistManager.";
    }


    /**
     * Lets other components set the playlist that later EXPAND and SAVE requests will use, without
     * loading it from a file.
     */
    static void setCurrentPlaylist(Playlist cp)
    {
        currentPlaylist = cp;
    }

    /**
     * Saves through a PlaylistLoader that wraps the playlist. Success ends with SAVED and a
     * PLAYLIST_SAVED broadcast; a null playlist, a null or empty filename, or an IOException ends
     * with ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

         setStatus(PlaylistStatus.SAVING);
         Intent i;

        // This replaces the shared loader field. While status is SAVING, onDestroy leaves this
        // loader running.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
        {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            i = new Intent();
            i.setAction("com.galdezo.Aitana.Audio459921.PlaylistManager.broadcast.PLAYLIST_SAVED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.galdezo.Aitana.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(i);
            return;
        } catch (IOException ie) {
            ie.printStackTrace();
        }

        // Reached only when save threw, because the success path returns early.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sends the ERROR broadcast with the current status name. The filename and playlist id are
     * added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent i = new Intent();
        i.setAction("com.galdezo.Aitana.Audio459921.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.galdezo.Aitana.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            i.putExtra("com.galdezo.Aitana.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            i.putExtra("com.galdezo.Aitana.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    /**
     * commit() writes synchronously, so a readStatus call made after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences sp = getSharedPreferences("com.galdezo.Aitana.Audio459921.PlaylistManager", MODE_PRIVATE);
        if (sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status stored by setStatus and returns UNKNOWN if none has been written yet. It
     * needs only a context, so callers do not need the service instance.
     */
    static PlaylistStatus readStatus(ContextWrapper cw)
    {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences("com.galdezo.Aitana.Audio459921.PlaylistManager", MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS"))
        {
            retVal = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return retVal;
    }


    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;

    }

    static boolean isExpanding(ContextWrapper cw)
    {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }


    /**
     * Lets callers check whether a job is still working on the current playlist before they start
     * another.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created here because the broadcast helpers need the service context.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Cancels a pending or running load, but leaves a save alone so the file is not left half
        // written.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
        // a job that is already running on the worker thread.
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.galdezo.Aitana.Audio459921.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // CANCEL intents are still passed on and queued; onHandleIntent ignores them.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            Playlist playlist;

            if ("com.galdezo.Aitana.Audio459921.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.galdezo.Aitana.PlaylistManager.extra.FILENAME");

                // Intents that lack this extra get a one-day limit; buildLoadIntent sends 0, which
                // disables the limit.
                long maxFileAgeMillis = intent.getLongExtra("com.galdezo.Aitana.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxFileAgeMillis);

                // A cancellation takes precedence over any playlist that was loaded, so
                // currentPlaylist keeps its previous value.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Intent i = null;
                if (playlist != null)
                {
                    if (playlist != null)
                    {
                        i = new Intent();
                        i.setAction("com.galdezo.Aitana.Audio459921.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Only a successful load replaces the shared playlist.
                        currentPlaylist = playlist;
                        i.putExtra("com.galdezo.Aitana.PlaylistManager.extra.FILENAME", filename);
                        i.putExtra("com.galdezo.Aitana.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                }
                else
                {
                    i = new Intent();
                    i.setAction("com.galdezo.Aitana.Audio459921.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here tells receivers why loading failed, for example STALE or
                    // NOT_FOUND.
                    i.putExtra("com.galdezo.Aitana.PlaylistManager.extra.STATUS", status.name());
                    i.putExtra("com.galdezo.Aitana.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(i);
                }
            }
            else if ("com.galdezo.Aitana.Audio459921.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND needs a playlist left by an earlier LOAD, EXPAND or setCurrentPlaylist.
                Playlist source = Audio459921_PlaylistManager.currentPlaylist;

                if (source == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = source.id;
                // Each resource id defaults to 0 when its extra is missing.
                int filesResId = intent.getIntExtra("com.galdezo.Aitana.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.galdezo.Aitana.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.galdezo.Aitana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.galdezo.Aitana.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                String filename = intent.getStringExtra("com.galdezo.Aitana.PlaylistManager.extra.FILENAME");
                // A null filename passes the empty-string test; savePlaylist then rejects it with
                // ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.galdezo.Aitana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                playlist = null;
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    playlist = null;
                    return;
                }
                else if (source != null)
                {
                    Resources res = getResources();
                    if (res != null)
                    {
                        // The new builder keeps the source's id, playlistId and type, and then
                        // adds tracks from four parallel string-array resources.
                        expander = new Playlist.PlaylistBuilder(source.id, source.playlistId);
                        if (expander != null)
                        {
                            String[] files = null, titles = null, descriptions = null, trackTypes = null;
                            files = res.getStringArray(filesResId);
                            titles = res.getStringArray(titlesResId);
                            descriptions = res.getStringArray(descriptionsResId);
                            trackTypes = res.getStringArray(trackTypesResId);

                            expander.type = source.type;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // The builder may have been cancelled from the main thread while build ran; in
                // that case the result is discarded.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                Intent i = null;
                if (playlist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService gets the expanded playlist before the broadcast goes out and
                    // before the static field is replaced.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null)
                    {
                        i = new Intent();
                        i.setAction("com.galdezo.Aitana.Audio459921.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        i.putExtra("com.galdezo.Aitana.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }

                    // Saving runs after the broadcast, so the status moves from EXPANDED on to
                    // SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                    {
                        savePlaylist(playlist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            }
            else if ("com.galdezo.Aitana.Audio459921.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // This saves whatever playlist is current when the request is handled, not when it
                // was sent.
                savePlaylist(Audio459921_PlaylistManager.currentPlaylist, intent.getStringExtra("com.galdezo.Aitana.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.galdezo.Aitana.Audio459921.PlaylistManager.action.CANCEL".equals(action))
            {
                // Nothing to do here: onStartCommand intercepts and handles cancel requests immediately.
            }
        }
    }
}
