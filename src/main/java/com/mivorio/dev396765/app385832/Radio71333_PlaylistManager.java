/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and announces each outcome through local broadcasts that carry the file name,
 * the playlist id and, for failures, the status name. Every phase change goes through setStatus,
 * which keeps a volatile copy for the running instance and commits the same value to private
 * shared preferences, so static helpers such as isLoadingOrExpanding can query it from any
 * context. The static currentPlaylist links the actions: LOAD stores the loaded playlist, EXPAND
 * reads it and replaces it with the expanded one, and SAVE writes it out, so EXPAND and SAVE need
 * a playlist set beforehand by LOAD or setCurrentPlaylist. CANCEL is intercepted in
 * onStartCommand, ahead of the queue, and marks the work in progress as cancelled.
 */
package com.mivorio.dev396765.app385832;

import static com.mivorio.dev396765.app385832.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.mivorio.dev396765.app385832.Playlist.PlaylistBuilder;
import com.mivorio.dev396765.app385832.Playlist.PlaylistLoader;
import com.mivorio.dev396765.app385832.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio71333_PlaylistManager extends IntentService {
	private static final String PACKAGE_NAME = "com.mivorio.dev396765.app385832";
	private static final String PREFIX_SUPER = PACKAGE_NAME + ".";
	private static final String STATUS = "STATUS";
	private static final String PREFERENCES_NAME = PREFIX_SUPER + "Radio71333.PlaylistManager";
	private static final String PREFIX = PREFIX_SUPER + "Radio71333.PlaylistManager.";
	private static final String PREFIX_ACTION = PREFIX + "action.";
	private static final String PREFIX_BROADCAST = PREFIX + "broadcast.";
	/**
	 * Extra keys are built from PREFIX_SUPER, not PREFIX, so they do not start with the value
	 * returned by getActionPrefix.
	 */
	private static final String PREFIX_EXTRA = PREFIX_SUPER + "PlaylistManager.extra.";

	// Actions
	private static final String ACTION_LOAD = PREFIX_ACTION + "LOAD";
	private static final String ACTION_SAVE = PREFIX_ACTION + "SAVE";
	private static final String ACTION_EXPAND = PREFIX_ACTION + "EXPAND";
	private static final String ACTION_CANCEL = PREFIX_ACTION + "CANCEL";

	// Broadcasts
	private static final String BROADCAST_ERROR = PREFIX_BROADCAST + "ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX_BROADCAST + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX_BROADCAST + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX_BROADCAST + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX_BROADCAST + "PLAYLIST_SAVED";
	
	// Extras
	
	/** The status, included with the ERROR and PLAYLIST_NOT_LOADED broadcasts */
	private static final String EXTRA_STATUS = PREFIX_EXTRA + "STATUS";
	/** The ID of an affected playlist */
	private static final String EXTRA_PLAYLIST_ID = PREFIX_EXTRA + "PLAYLIST_ID";
	/** The file name of an affected playlist */
	private static final String EXTRA_FILENAME = PREFIX_EXTRA + "FILENAME";
	/** The maximum age (in milliseconds) of a playlist to load; older playlists are not loaded. */
	private static final String EXTRA_MAX_AGE_MILLISECS = PREFIX_EXTRA + "MAX_AGE_MILLISECS";
	/** The ID of the string array resource with the files of an expanded playlist */
	private static final String EXTRA_FILES_RES_ID = PREFIX_EXTRA + "FILES_RES_ID";
	/** The ID of the string array resource with the titles of the tracks in an expanded playlist */
	private static final String EXTRA_TITLES_RES_ID = PREFIX_EXTRA + "TITLES_RES_ID";
	/** The ID of the string array resource with the descriptions of the tracks in an expanded playlist */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = PREFIX_EXTRA + "DESCRIPTIONS_RES_ID";
	/** The ID of the string array resource with the track types of the tracks in an expanded playlist */
	private static final String EXTRA_TRACK_TYPES_RES_ID = PREFIX_EXTRA + "TRACK_TYPES_RES_ID";
	/**
	 * When true and the file name is not empty, an EXPAND intent saves the expanded playlist to
	 * that file after broadcasting PLAYLIST_EXPANDED.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PREFIX_EXTRA + "SAVE_AFTER_EXPANDING";
	
	
	/**
	 * Obtained in onCreate; every broadcast sent from onHandleIntent relies on it being set by
	 * then.
	 */
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and read or cancel
	 * these objects while the worker thread is using them.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;
	
	/**
	 * Set only by a CANCEL intent; once true, LOAD and EXPAND finish with a cancelled status
	 * instead of their result.
	 */
	private volatile boolean cancelled;
	
	/**
	 * In-memory status of this instance; broadcastError and the PLAYLIST_NOT_LOADED broadcast send
	 * its name, so the failing status has to be set before they are called.
	 */
	private volatile PlaylistStatus status = UNKNOWN;
	
	/**
	 * Static, so the playlist outlives a single service instance and is shared with callers
	 * through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Radio71333_PlaylistManager() {
		super("Radio71333_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio71333_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the freshness check, so this intent accepts a playlist of any
		// age, unlike an intent without the extra, which onHandleIntent gives a one-day limit.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * @param filename file name of the playlist to load
	 * @param maxAgeMillis maximum age of the playlist, or 0 for any age
	 * @return {@link Playlist} or <code>null</code> if the playlist is either not fresh enough or could
	 * not be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader was cancelled or reports failure without throwing, no status is
				// set here and null is returned.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Ensure the file is fresh enough
					long age = now - loader.timestamp;
					// Rejects a timestamp in the future (negative age) or older than the limit:
					// with now 10,000 and timestamp 4,000 the age is 6,000, stale under a 5,000
					// limit but accepted under 8,000 or 0; the null return makes the caller send
					// PLAYLIST_NOT_LOADED with STALE.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(STALE);
						return playlist;
					}
					playlist = loader.getPlaylist(this);
					setStatus(FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// A missing file becomes NOT_FOUND and any other I/O error ERROR_LOADING; the
				// caller turns either into a PLAYLIST_NOT_LOADED broadcast.
				setStatus(NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = UNKNOWN;
		// Reads the value persistStatus committed, so it reflects the latest phase of whichever
		// instance ran last; UNKNOWN when nothing has been stored yet.
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(STATUS, UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * @return the prefix of this service's actions and broadcasts
	 */
	public static String getActionPrefix() {
		return PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a missing or empty file name fails at once with ERROR_SAVING and an
		// error broadcast, without creating a loader.
		if (
			playlist == null ||
			filename == null ||
			"".equals(filename)
		) {
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(SAVING);
		// The loader field now holds the saving loader, so a CANCEL arriving during the save marks
		// this one.
		loader = new PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Stores the status and persists it to the shared preferences.
	 * @see #persistStatus
	 * @param status new status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus sees the new status as soon as
				// setStatus returns, before any broadcast that follows.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlist_id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlist_id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == LOADING || status == EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == SAVING || status == EXPANDING);
	}

	@Override public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override public void onDestroy() {
		// While a save is under way the loader is left untouched, so destroying the service does
		// not mark the save's loader cancelled; a pending or running expansion is cancelled in
		// every case.
		if (status != SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Set before the file name is checked, so status queries report LOADING even for an
			// intent that then fails.
			setStatus(LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				setStatus(ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation wins over the result: even a loaded playlist is dropped, reported as
			// CANCELLED_LOADING in an error broadcast, and currentPlaylist is not replaced.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist == null) {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
				// ERROR_LOADING.
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcast);
				return;
			}
			if (playlist != null) {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// currentPlaylist changes only on success, making the new playlist the input of a
				// later EXPAND or SAVE.
				currentPlaylist = playlist;
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcaster.sendBroadcast(broadcast);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(EXPANDING);
			Playlist playlist = null;
			// Taken once from the static field, so the whole expansion works on one playlist even
			// if setCurrentPlaylist is called meanwhile.
			final Playlist unexpanded = currentPlaylist;
			if (unexpanded == null) {
				setStatus(ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = unexpanded.id;
			int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty file name turns saving off; a null one leaves the choice to the extra, and
			// savePlaylist then fails with ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled) {
				setStatus(CANCELLED_EXPANDING);
				broadcastError(null, unexpanded.id);
				return;
			} else if (unexpanded != null) {
				Resources resources = getResources();
				if (resources != null) {
					expander = new PlaylistBuilder(unexpanded.id, unexpanded.title);
					if (expander != null) {
						String[] files = resources.getStringArray(fileResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						// The built playlist keeps the unexpanded id and title and copies these
						// four fields; only the tracks come from the resource arrays.
						expander.creator = unexpanded.creator;
						expander.info = unexpanded.info;
						expander.annotation = unexpanded.annotation;
						expander.image = unexpanded.image;
						playlist = expander.addTracks(
							files, titles, descriptions,
							trackTypes
						).build();
					}
				}
			}
			// A cancel that arrives during building discards the result even when build returned a
			// playlist.
			if (expander != null && expander.isCancelled()) {
				setStatus(CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (playlist != null) {
				setStatus(EXPANDED);
				AudioService.onPlaylistExpanded(unexpanded);
			} else {
				setStatus(ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if (playlist != null) {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The expanded playlist replaces the unexpanded one before the optional save, so a
				// later SAVE also writes the expanded version.
				currentPlaylist = playlist;
				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcaster.sendBroadcast(broadcast);

				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again and fails with ERROR_SAVING when no playlist is
			// current or no file name is given.
			setStatus(SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Do nothing, handled in onStartCommand()
		}
	}
	/**
	 * @param intent may have an action of {@link #ACTION_CANCEL}
	 * or any other action, which is passed on unchanged; it may also be null
	 */
	@Override public int onStartCommand(final Intent intent, int flags, int startId) {
		/* Cancelling is handled here, without waiting for the queue */
		if (
			intent != null &&
			ACTION_CANCEL.equals(intent.getAction())
		) {
			cancelled = true;
			if (loader != null) {
				loader.state = LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service leads to onDestroy, which cancels a pending or running
			// expansion again.
			stopSelf();
		}
		// The cancel intent is still handed to super and queued; onHandleIntent then reaches it
		// and does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
