package com.mivorio.dev396765.app385832;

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

/**
 * Exposes methods via {@link Intent}s to load, expand and save playlists.
 */
public class Radio71344_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast string starts with this prefix, and getPrefix returns it to
     * receivers, so changing it renames all of them at once.
     */
    private static final String ACTION_FILE_FILTER = "com.mivorio.dev396765.app385832.Radio71344.PlaylistManager.";

    /** Name of the preferences file holding the manager's status. */
    private static final String PREFS_NAME = "com.mivorio.dev396765.app385832.Radio71344.PlaylistManager";

	// <editor-fold desc="Intent extras">
	/** Used to provide a file name. */
	private static final String EXTRA_FILENAME = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME";

	/** The maximum age (in msecs) of a saved playlist. */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** Used to provide a resource id on action EXPAND. */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID";

	/** Used to provide a resource id on action EXPAND. */
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID";

	/** Used to provide a resource id on action EXPAND. */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/** Used to provide a resource id on action EXPAND. */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/** When set to true, the expanded playlist will be saved. */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Used in broadcasts to provide the status. */
	private static final String EXTRA_STATUS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS";

    /** Used in broadcasts to provide the playlist id. */
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID";
    // </editor-fold>

	// <editor-fold desc="Actions and broadcasts">
	/** Action request - load a playlist from disk. */
	private static final String ACTION_LOAD = ACTION_FILE_FILTER + "action.LOAD";

	/** Action request - add more selections (media items) to a playlist. */
	private static final String ACTION_EXPAND = ACTION_FILE_FILTER + "action.EXPAND";

	/** Action request - save a playlist to disk. */
	private static final String ACTION_SAVE = ACTION_FILE_FILTER + "action.SAVE";

	/** Action request - cancel any pending requests. */
	private static final String ACTION_CANCEL = ACTION_FILE_FILTER + "action.CANCEL";

	/** Broadcast - an error occurred. */
	private static final String BROADCAST_ERROR = ACTION_FILE_FILTER + "broadcast.ERROR";

	/** Broadcast - a playlist was saved to disk. */
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_FILE_FILTER + "broadcast.PLAYLIST_SAVED";

	/** Broadcast - a playlist could not be loaded. */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_FILE_FILTER + "broadcast.PLAYLIST_NOT_LOADED";

	/** Broadcast - a playlist was loaded from disk. */
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_FILE_FILTER + "broadcast.PLAYLIST_LOADED";

	/** Broadcast - a playlist was expanded. */
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_FILE_FILTER + "broadcast.PLAYLIST_EXPANDED";
	// </editor-fold>

    /**
     * Our broadcast manager.
     */
	private LocalBroadcastManager broadcastManager = null;

    /**
	 * The playlist most recently loaded or expanded.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile (thread-safe) expander, used to stop expansion if the manager is
	 * stopped.
	 */
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Volatile (thread-safe) loader, used to stop loading if the manager is
	 * stopped.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Stores the current status of the manager to
	 * {@link SharedPreferences}. Always call
	 * {@link #setStatus(com.mivorio.dev396765.app385832.PlaylistStatus)} to
	 * change. Call {@link #getStatus(ContextWrapper)} to read the stored status.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Set to true if the manager has been cancelled. */
	private volatile boolean cancelled = false;


	/**
	 * IntentService needs a public no-argument constructor, and the name passed to super labels
	 * its worker thread.
	 */
	public Radio71344_PlaylistManager() {
		super(Radio71344_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Creates an Intent to instruct the PlaylistManager to load the given
	 * file name.
	 * <p/>
	 * Broadcasts:
	 * <ul>
	 * <li>PLAYLIST_LOADED</li>
	 * <li>PLAYLIST_NOT_LOADED</li>
	 * </ul>
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio71344_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 accepts a saved playlist of any age; it overrides the one-day default
		// that onHandleIntent uses when this extra is absent.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return loadIntent;
	}

	/**
	 * Attempts to load a playlist.
	 *
	 * @param filename
	 * @param maxSavedPlaylistAge a value of 0 or less accepts a saved playlist of any age
	 * @return the loaded playlist, or null if it could not be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxSavedPlaylistAge) {
		Playlist playlist = null;
		PlaylistStatus newStatus = null;

		// The loader is kept in a field so onStartCommand and onDestroy can cancel it while read()
		// is running on the worker thread.
		loader = new Playlist.PlaylistLoader();
		Playlist.PlaylistLoader loaderCopy = loader;
		if (loaderCopy != null) {
			try {
				// The time is taken before reading. For example, now = 1,000,000 and timestamp =
				// 400,000 give an age of 600,000, which is accepted only if the max age is 0 or
				// less, or is at least 600,000.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed read leaves newStatus null, so the status stays as the
				// caller set it and null is returned.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A negative age means a timestamp later than now. It is rejected unless every
					// age is accepted.
					if (maxSavedPlaylistAge <= 0 || (age >= 0 && age <= maxSavedPlaylistAge)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService is told about the playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						newStatus = PlaylistStatus.STALE;
					}
				}
			} catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
		}

		if (newStatus != null) {
			setStatus(newStatus);
		}

		return playlist;
	}

	/**
	 * Status is read from shared preferences, so it can be queried without a running service and
	 * may come from an earlier run. A missing key gives UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains("STATUS")) {
				String resultName = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// valueOf throws on a name that is not a PlaylistStatus constant, so renaming a
				// constant breaks status values already stored.
				result = PlaylistStatus.valueOf(resultName);
			}
		}
		return result;
	}

	public static String getPrefix() {
		return ACTION_FILE_FILTER;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		// Static, so the playlist outlives this service instance and is shared by every caller in
		// the process.
		Radio71344_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Perform the action of saving the given playlist to the given filename by
	 * instructing a {@link com.mivorio.dev396765.app385832.Playlist.PlaylistLoader} to do the
	 * work.
	 *
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        // A null filename is passed on here, and broadcastError then leaves out the filename
        // extra.
        if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
            return;
		}
        String filteredFilename = filename;
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filteredFilename);
            // The status is set before broadcasting, so receivers calling getStatus already see
            // SAVED.
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filteredFilename);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filteredFilename, null);
    }

	/**
	 * Updates the {@link #status} variable internally and in shared preferences.
	 *
	 * @param newStatus
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// commit() writes synchronously, so the stored status is in place before any following
		// broadcast goes out.
		writeStatus("STATUS", newStatus);
	}

    /**
     * Broadcast the fact that the playlist was saved.
     *
     * @param filename
     */
    private void broadcastSaved(String filename) {
        Intent expandedIntent = new Intent();
        expandedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        expandedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(expandedIntent);
    }

	/**
	 * Writes a key/value pair to the {@link #PREFS_NAME} preferences.
	 *
	 * @param key
	 * @param value
	 */
	private void writeStatus(String key, PlaylistStatus value) {
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts some sort of error.
	 *
     * @param filename
     * @param id
     */
	private void broadcastError(String filename, String id) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reports whatever status was set last, so callers must call setStatus before calling
		// this method.
		errorIntent.putExtra(EXTRA_STATUS, status.name()); // The status of the system.
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename); // The filename on which the error occurred.
		}
        if (id != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, id); // The playlist id on which the error occurred.
        }
		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	// ---------------------------------------------------------------
	// USUAL OVERRIDES
	// ---------------------------------------------------------------

	@Override
	public void onCreate() {
		super.onCreate();
        // Every broadcast in this class goes through this manager, which is created once per
        // service instance.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not marked cancelled here, so a write in progress is left to
		// finish.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			// IntentService handles intents one at a time on a worker thread. This is also reached
			// for CANCEL, after onStartCommand has acted on it.
			String action = intent.getAction();
			// ------------ LOAD ------------
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// Load a previously saved playlist.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is 24 × 60 × 60 × 1000, one day. It applies only when the extra is
				// missing.
				long maxSavedPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxSavedPlaylistAge);
					// Cancellation is checked only after loadPlaylist returns, and a cancelled
					// expander also counts.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
                    } else if (playlist == null) {
						// Unable to load.
						Intent expandIntent = new Intent();
						expandIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Receivers can tell why loading failed from the status, for example STALE
						// or NOT_FOUND.
						expandIntent.putExtra(EXTRA_STATUS, status.name());
						expandIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(expandIntent);
                    } else {
						// Write the broadcast intent to our local broadcast manager.
						Intent expandIntent = new Intent();
						expandIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is published before the broadcast, so receivers can fetch
						// it with getCurrentPlaylist.
						setCurrentPlaylist(playlist); // Tells anyone accessing the currentPlaylist that it is now available.
						expandIntent.putExtra(EXTRA_FILENAME, filename);
						expandIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(expandIntent);
					}
				}
			}
			// ------------ EXPAND ------------
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// This local copy keeps the base playlist fixed even if setCurrentPlaylist is
				// called during expansion.
				final Playlist currentPlaylistCopy = getCurrentPlaylist();
				if (currentPlaylistCopy == null) {
					// Nothing to expand without a base playlist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String id = currentPlaylistCopy.id;

					Playlist expandedPlaylist = null;
					// Callers must supply all four resource ids. A missing extra gives 0, which is
					// not a resource id that getStringArray can resolve.
					int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, and savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveDragHostPlaylist = !"".equals(filename) // Valid filename
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) == true;

					// START: Expansion section.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistCopy.id);
						return;
					} else if (currentPlaylistCopy != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander is kept in a field so it can be cancelled from
							// onStartCommand or onDestroy.
							expander = new Playlist.PlaylistBuilder(currentPlaylistCopy.id, currentPlaylistCopy.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesArrayId);
								String[] titles = resources.getStringArray(titlesArrayId);
								String[] descriptions = resources.getStringArray(descriptionsArrayId);
								String[] trackTypes = resources.getStringArray(trackTypesArrayId);
								// Metadata comes from the base playlist, so expansion only adds
								// tracks.
								expander.description = currentPlaylistCopy.description;
								expander.artwork = currentPlaylistCopy.artwork;
								expander.category = currentPlaylistCopy.category;
								expander.options = currentPlaylistCopy.options;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// END: Expansion
					if (expander != null && expander.isCancelled()) {
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
                    } else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(currentPlaylistCopy);
						if (expandedPlaylist != null) {
							// Write the broadcast intent to our local broadcast manager.
							Intent expandIntent = new Intent();
							expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes current before the broadcast, so
							// receivers see it.
							setCurrentPlaylist(expandedPlaylist); // Tells anyone accessing the currentPlaylist that it is now available.
							expandIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandIntent);
						}
						if (saveDragHostPlaylist) {
							// Saving happens after the expanded broadcast, so the status moves
							// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
                    } else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
			}
			// ------------ SAVE ------------
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist data = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(data, filename);
			}
			// ------------ CANCEL ------------
			else if (ACTION_CANCEL.equals(action)) {
				// Do nothing - this is handled in onStartCommand.
			}
        }
    }

	/**
	 * Handles a cancellation request if the given StartCommand is
	 * {@link #ACTION_CANCEL}.
	 *
	 * @see android.app.Service#onStartCommand(android.content.Intent, int,
     * int)
     */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread when the intent arrives, before it is queued, so a cancel
		// takes effect while an earlier intent is still being handled.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This flag is set only here and never reset, so it stays true for the rest of
				// this instance's life.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is also queued here, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
