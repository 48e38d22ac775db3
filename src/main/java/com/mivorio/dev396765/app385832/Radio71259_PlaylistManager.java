package com.mivorio.dev396765.app385832;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread, reports
 * results as local broadcasts, and stores each status change in shared preferences so other
 * components can query it without binding.
 */
public class Radio71259_PlaylistManager extends IntentService {

	/** The broadcast action prefix. */
	private static final String BROADCAST_ACTION_PREFIX;

	/** The intent extra prefix. */
	private static final String EXTRA_PREFIX;

	/** Intent actions. */
	private static final String ACTION_LOAD;
	private static final String ACTION_EXPAND;
	private static final String ACTION_SAVE;
	private static final String ACTION_CANCEL;

	/** Intent extras. */
	private static final String EXTRA_MAX_AGE_MILLISECS;
	private static final String EXTRA_FILENAME;
	private static final String EXTRA_FILES_RES_ID;
	private static final String EXTRA_TITLES_RES_ID;
	private static final String EXTRA_DESCRIPTIONS_RES_ID;
	private static final String EXTRA_TRACK_TYPES_RES_ID;
	private static final String EXTRA_SAVE_AFTER_EXPANDING;
	private static final String EXTRA_PLAYLIST_ID;
	private static final String EXTRA_STATUS;

	/** Intent broadcasts. */
	private static final String BROADCAST_ERROR;
	private static final String BROADCAST_PLAYLIST_LOADED;
	private static final String BROADCAST_PLAYLIST_NOT_LOADED;
	private static final String BROADCAST_PLAYLIST_EXPANDED;
	private static final String BROADCAST_PLAYLIST_SAVED;

	/** Constants. */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

	/** Preferences name. */
	private static final String PREFERENCES_NAME;

	private static final String KEY_STATUS = "STATUS";

	static {
		// Must end with a period: getActionPrefix promises it, and PREFERENCES_NAME strips exactly
		// one trailing character. Extras use a different prefix, so receivers must use these
		// constants rather than derive one from the other.
		BROADCAST_ACTION_PREFIX = "com.mivorio.dev396765.app385832.Radio71259." + "PlaylistManager.";
		EXTRA_PREFIX = "com.mivorio.dev396765.app385832." + "PlaylistManager.";
		ACTION_LOAD = BROADCAST_ACTION_PREFIX + "action.LOAD";
		ACTION_EXPAND = BROADCAST_ACTION_PREFIX + "action.EXPAND";
		ACTION_SAVE = BROADCAST_ACTION_PREFIX + "action.SAVE";
		ACTION_CANCEL = BROADCAST_ACTION_PREFIX + "action.CANCEL";
		EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
		EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
		EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
		EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
		EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
		EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
		EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

		EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
		EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

		BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "broadcast.ERROR";
		BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
		BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
		BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
		BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

		// The action prefix without its trailing period,
		// "com.mivorio.dev396765.app385832.Radio71259.PlaylistManager".
		PREFERENCES_NAME = BROADCAST_ACTION_PREFIX.substring(0, BROADCAST_ACTION_PREFIX.length() - 1);
	}

	/** Default constructor. */
	public Radio71259_PlaylistManager() {
		super("Radio71259_PlaylistManager");
	}

	/**
	 * Create an intent to load a playlist without an age limit.
	 * 
	 * @param context
	 *            Activity to get the context of.
	 * @param filename
	 *            Filename (without path).
	 * @return The intent to be used in a startservice() call.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio71259_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero means no age limit, so a saved playlist is accepted whatever its timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Volatile because onStartCommand sets these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives this service instance and is shared through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// If a playlist load was requested
			if (ACTION_LOAD.equals(action)) {
				// Written first so readStatus reports LOADING for as long as the work runs.
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				// Validate the arguments.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {

					playlist = loadPlaylist(filename, maxAgeMillis);

					// Abort if cancelled
					if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {

						// Loaded.
						if (playlist != null) {
							final Intent customIntent = new Intent();
							customIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							customIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							customIntent.putExtra(EXTRA_FILENAME, filename);
							customIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(customIntent);
						}

					} else {

						// Failed to load.
						final Intent customIntent = new Intent();
						// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING from
						// loadPlaylist, or still LOADING if the loader failed without an
						// exception.
						customIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						customIntent.addCategory(Intent.CATEGORY_DEFAULT);
						customIntent.putExtra(EXTRA_STATUS, status.name());
						customIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(customIntent);
					}
				}

				// If playlist expansion was requested
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist inputPlaylist = null;
				Playlist playlist = null;
				// Snapshot of the static playlist, so a later setCurrentPlaylist call cannot
				// change the input halfway through.
				final Playlist prevPlaylist = currentPlaylist;

				// Validate arguments
				if (prevPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

					// Do the playlist expansion
				} else {
					inputPlaylist = prevPlaylist;
					final String playlistId = prevPlaylist.id;
					// All four array ids are expected. An absent extra gives 0, and getStringArray
					// throws for an id it cannot find.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs a non-empty filename and the extra set. A null filename passes
					// this check, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, prevPlaylist.id);
						return;
					} else if (inputPlaylist != null) {
						final Resources resources = getResources();

						if (resources != null) {
							// The expanded playlist keeps the previous id, description and display
							// settings, so receivers can match it by id.
							builder = new Playlist.PlaylistBuilder(prevPlaylist.id, prevPlaylist.description);

							if (builder != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								builder.info = prevPlaylist.info;
								builder.options = prevPlaylist.options;
								builder.annotation = prevPlaylist.annotation;
								builder.shuffleMode = prevPlaylist.shuffleMode;
								playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// If cancelled
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

						// If expanded
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the previous playlist before currentPlaylist
						// is replaced below.
						AudioService.onPlaylistExpanded(prevPlaylist);

						// Loaded.
						if (playlist != null) {
							final Intent customIntent = new Intent();
							customIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							customIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							customIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(customIntent);
						}

						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast. Status then moves on to SAVING,
							// then to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}

						// Else an error occurred
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}

				// If playlist save requested
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current. If it is null, ERROR_SAVING is broadcast.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);

				// If cancel
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (builder != null) {
					builder.cancel();
				}

				stopSelf();
			}
		}

		// The cancel intent is still queued and reaches the empty branch in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {

		// Cancel an unfinished load (unless saving) and an unfinished expansion.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (builder != null) {
			if (builder.isPending() || builder.isRunning()) {
				builder.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Load the playlist from the given file.
	 * 
	 * @param filename
	 *            Filename (without path).
	 * @param maxAgeMillis
	 *            Maximum age to consider the playlist current, or 0 for no
	 *            limit.
	 * @return The loaded playlist, or null if it is stale or could not be
	 *         loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			Playlist playlist = null;

			try {
				// Taken before open, so the age is measured from when the load began.
				final long currentMillis = System.currentTimeMillis();
				loader.load(this, filename);

				// If neither cancelled nor failed
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long ageMillis = currentMillis - loader.timestamp;

					// If not stale
					if (maxAgeMillis <= 0L || (ageMillis >= 0L && ageMillis <= maxAgeMillis)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);

						// Else stale.
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (final FileNotFoundException ffe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			return playlist;
		} else {
			return null;
		}
	}

	/**
	 * Save the given playlist.
	 * 
	 * @param playlist
	 *            The playlist to save.
	 * @param filename
	 *            Filename (without path).
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field. onDestroy checks for SAVING so this loader is not
			// cancelled.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returns early to skip the error broadcast below.
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		return;
	}

	/**
	 * Sets the playlist status.
	 * 
	 * @param status
	 *            The new status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit() writes synchronously, so readStatus sees the new value as soon as this returns.
		writeStatus(KEY_STATUS, status);
	}

	/**
	 * Write the playlist status to preferences.
	 * 
	 * @param key
	 *            Key used to store the value.
	 * @param status
	 *            New status value.
	 */
	private void writeStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Read the playlist status from preferences.
	 * 
	 * @param context
	 *            The application context.
	 * @return The current status.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			if (prefs.contains(KEY_STATUS)) {
				// valueOf throws if the stored name is not a current PlaylistStatus constant, so
				// renaming a constant breaks values already stored.
				value = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return value;
	}

	/**
	 * Broadcast a playlist saved message.
	 * 
	 * @param filename
	 *            Filename (without path).
	 */
	private void broadcastPlaylistSaved(String filename) {
		final Intent customIntent = new Intent();
		customIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		customIntent.addCategory(Intent.CATEGORY_DEFAULT);
		customIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(customIntent);
	}

	/**
	 * Broadcast an error message to the activity.
	 * 
	 * @param filename
	 *            Filename (without path). Optional.
	 * @param playlistId
	 *            ID of the playlist. Optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status so receivers can tell a cancel, a missing file or a failed save
		// apart.
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Return a reference to the current playlist.
	 * 
	 * @return A reference to the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Return true if playlist is expanding.
	 * 
	 * @param contextWrapper
	 *            A reference to the context.
	 * @return Return true if playlist is expanding.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if the playlist is loading or expanding.
	 * 
	 * @param contextWrapper
	 *            A reference to the context.
	 * @return True if the playlist is loading or expanding, else false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		// Reads the stored status, not the field, so it works from any component and still answers
		// after the service has ended.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if the playlist is saving or expanding.
	 * 
	 * @param contextWrapper
	 *            A reference to the context.
	 * @return True if the playlist is saving or expanding, else false.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Return the package name prefix for broadcast actions.
	 * 
	 * @return The prefix for broadcast actions. The prefix ends with a period.
	 */
	public static String getActionPrefix() {
		return BROADCAST_ACTION_PREFIX;
	}

	/**
	 * Store the playlist in a static var.
	 * 
	 * @param playlist
	 *            The playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
