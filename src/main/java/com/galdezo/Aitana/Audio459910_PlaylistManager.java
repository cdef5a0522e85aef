/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread, and
 * reports each outcome through local broadcasts. LOAD reads a file through
 * Playlist.PlaylistLoader, checks how old it is and sets the static currentPlaylist. EXPAND
 * rebuilds currentPlaylist from four string-array resources and can then save the result, while
 * SAVE writes currentPlaylist to a file. Each step records a PlaylistStatus in the volatile field
 * and in shared preferences, so the static is* helpers can read progress from any ContextWrapper.
 * CANCEL is caught in onStartCommand, which flags the running loader and builder so the worker can
 * see it once its current step returns.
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

public class Audio459910_PlaylistManager extends IntentService {
	/**
	 * Static, so it is shared by every instance and outlives a destroyed service in the same
	 * process. EXPAND and SAVE read it, and a successful LOAD, a successful EXPAND or
	 * setCurrentPlaylist replaces it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status;

	/**
	 * The loader, builder and flag are volatile so that onStartCommand on the main thread sees the
	 * objects the worker created and can mark them cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Audio459910_PlaylistManager() {
		super("Audio459910_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Builds the explicit intent that starts this service with the LOAD action for the given file.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent loadIntent = new Intent("com.galdezo.Aitana.Audio459910.PlaylistManager.action.LOAD", null,
				context, Audio459910_PlaylistManager.class);
		loadIntent.putExtra("com.galdezo.Aitana.PlaylistManager.extra.FILENAME", filename);
		// 0 accepts a playlist of any age. Without this extra, onHandleIntent falls back to one
		// day.
		loadIntent.putExtra("com.galdezo.Aitana.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}

	/**
	 * Loads the playlist stored at the specified {@code filename}.
	 * 
	 * @param filename
	 *            the internal storage location at which to attempt to load the
	 *            playlist from.
	 * @param maxAgeMillisecs
	 *            the playlist is not returned if it was saved longer ago than
	 *            this amount of time. Set to 0 to accept a playlist of any age.
	 * @return the playlist loaded from the specified {@code filename} or
	 *         {@code null} if it is stale, the file does not exist, loading
	 *         was cancelled or an error was encountered.
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMillisecs) {
		Playlist playlist = null;
		// The loader is stored in the field before load runs, so a CANCEL arriving mid-read can
		// reach it.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the read, so the age is measured from when the request
				// started, not after a slow load.
				long currentTimeMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					// cancelled or reset during this method.
					return null;
				} else {
					// Example: saved 1000 ms ago with a max of one day gives 1000, so it is
					// fresh. A negative difference (saved "in the future") counts as stale unless
					// the max is 0 or less.
					long diffMillisecs = currentTimeMillisecs
							- loader.loadedAt;
					if (maxAgeMillisecs <= 0 || diffMillisecs >= 0
							&& diffMillisecs <= maxAgeMillisecs) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told first; onHandleIntent sets currentPlaylist only
						// after this method returns.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, so it works without a running service instance; a missing key
	 * gives UNKNOWN.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper
				.getSharedPreferences("com.galdezo.Aitana.Audio459910.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			playlistStatus = PlaylistStatus
					.valueOf(sharedPreferences.getString("STATUS",
							PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	public static String getActionPrefix() {
		return "com.galdezo.Aitana.Audio459910.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio459910_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast
	 * without touching storage. Otherwise the playlist is wrapped in a new loader, which replaces
	 * the field, and is written. Success broadcasts PLAYLIST_SAVED with the filename; an
	 * IOException falls through to the error path.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent saveIntent = new Intent();
				saveIntent
						.setAction("com.galdezo.Aitana.Audio459910.PlaylistManager.broadcast.PLAYLIST_SAVED");
				saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
				saveIntent.putExtra("com.galdezo.Aitana.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(saveIntent);
				// Returning here skips the trailing error path, which is then reached only when
				// save throws.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so a getStatus call made right after this sees the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences(
				"com.galdezo.Aitana.Audio459910.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which step failed, which means
	 * setStatus must run before this. The filename and playlist id extras are left out when null.
	 */
	private void broadcastError(final String filename,
			final String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.galdezo.Aitana.Audio459910.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.galdezo.Aitana.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.galdezo.Aitana.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.galdezo.Aitana.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Both helpers compare against the persisted status, not the instance field, so callers
	 * outside the service can use them.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast depends on this, and onCreate runs before any onHandleIntent call.
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so that a write in progress is not marked
		// cancelled. Other pending or running loaders and the builder are cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.galdezo.Aitana.Audio459910.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is persisted first so that isLoadingOrExpanding reports true during the
				// read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.galdezo.Aitana.PlaylistManager.extra.FILENAME");
				// Falls back to one day when the caller set no max-age extra.
				final long maxAgeMillisecs = intent.getLongExtra(
						"com.galdezo.Aitana.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Any of the three cancellation signals overrides the result, so
					// CANCELLED_LOADING is reported even if a playlist was read.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent loadIntent = new Intent();
							loadIntent
									.setAction("com.galdezo.Aitana.Audio459910.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;

							loadIntent.putExtra("com.galdezo.Aitana.PlaylistManager.extra.FILENAME", filename);
							loadIntent.putExtra(
									"com.galdezo.Aitana.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							broadcastManager.sendBroadcast(loadIntent);
						}
						return;
					} else {
						// A null playlist without cancellation. The STATUS extra then holds what
						// loadPlaylist set (STALE, NOT_FOUND or ERROR_LOADING), or still LOADING
						// when the loader reported failure.
						Intent loadIntent = new Intent();
						loadIntent
								.setAction("com.galdezo.Aitana.Audio459910.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadIntent.putExtra("com.galdezo.Aitana.PlaylistManager.extra.STATUS",
								status.name());
						loadIntent
								.putExtra("com.galdezo.Aitana.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(loadIntent);
						return;
					}
				}
			} else if ("com.galdezo.Aitana.Audio459910.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a snapshot of the static field, so a replacement made elsewhere during
				// expansion does not affect this run.
				final Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = originalPlaylist.id;
					Playlist playlist = null;
					// The caller is expected to supply all four array IDs; 0 is only the default
					// when an extra is absent.
					final int filesResId = intent.getIntExtra(
							"com.galdezo.Aitana.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(
							"com.galdezo.Aitana.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(
							"com.galdezo.Aitana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(
							"com.galdezo.Aitana.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent
							.getStringExtra("com.galdezo.Aitana.PlaylistManager.extra.FILENAME");
					// Saving needs the flag and a filename that is not empty. A null filename
					// passes this check, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									"com.galdezo.Aitana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					} else if (originalPlaylist != null) {
						final Resources res = getResources();

						if (res != null) {
							// The builder is stored in the field so that CANCEL or onDestroy can
							// cancel it while tracks are added. It keeps the original's id and
							// playlistId.
							expander = new Playlist.PlaylistBuilder(
									originalPlaylist.id, originalPlaylist.playlistId);
							if (expander != null) {
								String[] fileNames = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								Playlist.PlaylistBuilder builder = expander;
								// Copies the type from the original, so the expanded playlist keeps it.
								builder.type = originalPlaylist.type;

								playlist = builder.addTracks(fileNames, titles,
										descriptions, trackTypes).build();
							}
						}
					}

					// Builder cancellation is checked before the result, so a cancelled build
					// reports CANCELLED_EXPANDING even if it returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist. currentPlaylist is replaced
						// only afterwards.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent expandIntent = new Intent();
							expandIntent
									.setAction("com.galdezo.Aitana.Audio459910.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							expandIntent.putExtra(
									"com.galdezo.Aitana.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							broadcastManager.sendBroadcast(expandIntent);
						}
						// The save runs after the EXPANDED broadcast, so the status goes EXPANDED,
						// then SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if ("com.galdezo.Aitana.Audio459910.PlaylistManager.action.SAVE".equals(action)) {
				// Saves the static currentPlaylist, so a LOAD or EXPAND must have succeeded first;
				// otherwise savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra("com.galdezo.Aitana.PlaylistManager.extra.FILENAME"));
			} else if ("com.galdezo.Aitana.Audio459910.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	// Cancel requests are handled here so that they take effect while an
	// earlier intent is still being processed.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ("com.galdezo.Aitana.Audio459910.PlaylistManager.action.CANCEL"
					.equals(intent
					.getAction())) {
				// onStartCommand runs on the main thread while the worker may be busy with an
				// earlier intent. This flag and the loader state are what the worker checks after
				// its current step.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Requests destruction, so onDestroy then cancels anything still pending or
				// running.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by the superclass, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
