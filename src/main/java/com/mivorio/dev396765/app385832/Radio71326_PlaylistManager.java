package com.mivorio.dev396765.app385832;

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

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs as an IntentService, so intents are handled one at a time on a worker thread, while
 * onStartCommand and onDestroy run on the main thread. That split is why status, loader, expander
 * and cancelled are volatile.
 */
public class Radio71326_PlaylistManager extends IntentService {
	/**
	 * The prefix of the actions and broadcasts of this service.
	 */
	private static final String KEY_PREFIX = "com.mivorio.dev396765.app385832.Radio71326.PlaylistManager.";
	/**
	 * The current status of the playlist.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The object used to load the playlist from a file.
	 */
	private volatile PlaylistLoader loader;
	/**
	 * The object used to build the expanded playlist.
	 */
	private volatile PlaylistBuilder expander;
	/**
	 * The current playlist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The object used to broadcast information about the status of playlist manager to other components in this process.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * A flag to indicate that the service has been cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Public constructor for the class.
	 */
	public Radio71326_PlaylistManager() {
		super("Radio71326_PlaylistManager");
	}

	/**
	 * Gets the prefix of the actions and broadcasts of this service.
	 */
	public static String getKeyPrefix() {
		return KEY_PREFIX;
	}

	/**
	 * Generate an intent that can be used to start loading a playlist.
	 * Note: The playlist is not loaded immediately, the request to start the load is queued.
	 * 
	 * @param context The context to use to build the intent.
	 * @param fileName The fully qualified name of the playlist file to load.
	 * @return The built intent.
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		final Intent intent = new Intent(getKeyPrefix() + "action.LOAD", null, context, Radio71326_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", fileName);
		// A maximum age of 0 turns off the freshness check in loadPlaylist, so this intent accepts
		// a file of any age. Without this extra the handler would default to one day.
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Loads the playlist from the specified file, if it exists and is fresh.
	 * 
	 * @param fileName The fully qualified file name of the playlist file to load.
	 * @param maxAgeMillisecs The maximum age, in milliseconds, of the file to load. If the file is older than this,
	 * null is returned.
	 * @return The playlist that was loaded, if successful; otherwise null is returned.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
		Playlist playlist = null;
		try {
			// Load the playlist into memory, if it exists.
			final long now = System.currentTimeMillis();
			loader = new PlaylistLoader();
			if (loader != null) {
				loader.load(this, fileName);
				// A cancelled or failed loader sets no status here, so the status stays LOADING
				// and null is returned.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = now - loader.timestamp;
					// A negative age means the file timestamp is in the future, and it counts as
					// stale too. Example: with a limit of 86400000 and a file saved 25 hours ago,
					// the age is 90000000, so STALE is set and null is returned.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
						setStatus(PlaylistStatus.STALE);
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the caller stores the playlist and
						// broadcasts it, and even if cancellation is detected afterwards.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
		}
		// Don't log an error if the file is missing
		catch (final FileNotFoundException fx) {
			// This must stay ahead of the IOException handler because FileNotFoundException is a
			// subclass of it.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (final IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Convenience method - reads the persisted status from preferences.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev396765.app385832.Radio71326.PlaylistManager", Context.MODE_PRIVATE);
		// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
		// constant name.
		if (preferences != null && preferences.contains("STATUS"))
			result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	/**
	 * Sets the current playlist.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves the specified playlist to a file.
	 * 
	 * @param playlist The playlist to be saved.
	 * @param fileName The path and name of the file in which to save the playlist.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		// A null playlist or a null or empty name still produces an error broadcast. The file name
		// is left out when it is null.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				} catch (final IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}

	/**
	 * Sets the current status and persists it to preferences.
	 */
	private void setStatus(final PlaylistStatus status) {
		// The status is also persisted because the static isLoading, isSaving and isExpanding
		// helpers read preferences, not this field.
		this.status = status;
		putStatus("STATUS", status);
	}

	/**
	 * Broadcasts that the playlist has been saved.
	 */
	private void broadcastPlaylistSaved(final String fileName) {
		final Intent intent = new Intent();
		intent.setAction(getKeyPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", fileName);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Convenience method for persisting the status to preferences.
	 */
	private void putStatus(final String key, final PlaylistStatus status) {
		SharedPreferences preferences;
		SharedPreferences.Editor editor;
		preferences = getSharedPreferences("com.mivorio.dev396765.app385832.Radio71326.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a receiver that calls readStatus after a
				// following broadcast sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an ERROR message.
	 */
	private void broadcastError(final String fileName, final String playlistID) {
		final Intent intent = new Intent();
		intent.setAction(getKeyPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reports the status at send time, so setStatus must be called before broadcastError.
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", fileName);
		if (playlistID != null) intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Gets the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * A convenience method that returns whether or not the Playlist Service is expanding the playlist.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * A convenience method that returns whether or not the Playlist Service is loading a playlist.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading here and also as saving in isSaving.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * A convenience method that returns whether or not the Playlist Service is saving the playlist.
	 */
	static boolean isSaving(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so destroying the service does not flag a save in
		// progress.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			// Signal the loader to cancel
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			// Signal the populate task to abort
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ((getKeyPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME");
				// This defaults to one day only when the extra is absent. createLoadIntent always
				// supplies 0.
				final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (fileName != null && !"".equals(fileName)) {
					final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// Cancellation is checked after loading, so a playlist loaded in the meantime
					// is neither stored nor reported as loaded.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getKeyPrefix() + "broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored in a static field before the broadcast, so
							// receivers calling getCurrentPlaylist see it, even after this
							// instance is destroyed.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", fileName);
							broadcastIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getKeyPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING when the loader failed without an exception.
						broadcastIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", fileName);
						broadcaster.sendBroadcast(broadcastIntent);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if ((getKeyPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expanding needs a playlist that is already current. Otherwise ERROR_EXPANDING is
				// broadcast with no file name or id.
				Playlist from = currentPlaylist;
				if (from != null) {
					final String playlistID = from.id;
					// Each id must name a string-array resource. A missing extra yields 0, which
					// is not a valid resource id.
					final int filesArray = intent.getIntExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesArray = intent.getIntExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsArray = intent.getIntExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesArray = intent.getIntExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME");
					// An empty name disables saving. A null name passes this check, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean persist = !"".equals(fileName) &&
						intent.getBooleanExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist playlist = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, from.id);
						return;
					} else if (from != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The expanded playlist keeps the source's id and name, and its
							// description, album, artist and artwork are copied below.
							expander = new PlaylistBuilder(from.id, from.name);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesArray);
								final String[] titles = resources.getStringArray(titlesArray);
								final String[] descriptions = resources.getStringArray(descriptionsArray);
								final String[] trackTypes = resources.getStringArray(trackTypesArray);
								expander.description = from.description;
								expander.album = from.album;
								expander.artist = from.artist;
								expander.artwork = from.artwork;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the source playlist, before currentPlaylist is
						// replaced by the expanded one.
						AudioService.onPlaylistExpanded(from);
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getKeyPrefix() + "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This is replaced before the broadcast so receivers see the expanded
						// playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
						// Saving follows the EXPANDED broadcast, so the status then moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (persist)
							savePlaylist(playlist, fileName);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if ((getKeyPrefix() + "action.SAVE").equals(action)){
				// This is set before the inputs are checked. savePlaylist sets SAVING again or
				// switches to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, fileName);

			} else if ((getKeyPrefix() + "action.CANCEL").equals(action)){
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is acted on here, on arrival, because onHandleIntent would only see it after
			// the queued work had finished.
			if ((getKeyPrefix() + "action.CANCEL").equals(action)) {
				// Signal the loader and expander task to cancel
				cancelled = true;
				if (loader != null) loader.state = PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by super, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
