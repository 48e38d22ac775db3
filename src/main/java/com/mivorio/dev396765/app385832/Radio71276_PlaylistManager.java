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
 * An {@link android.app.IntentService} subclass for handling background playlist processing:
 * <ul>
 *     <li>loading a previously-saved playlist from a file</li>
 *     <li>expanding the loaded playlist using the string array resources supplied</li>
 *     <li>saving the playlist to a file.</li>
 * </ul>
 * <p>
 * The work is controlled by sending {@link android.content.Intent}s using the following action strings:
 * <ul>
 *     <li>{@link #ACTION_LOAD}</li>
 *     <li>{@link #ACTION_EXPAND}</li>
 *     <li>{@link #ACTION_SAVE}</li>
 *     <li>{@link #ACTION_CANCEL}</li>
 * </ul>
 * <p>
 *     Completion, cancellation or errors are reported using the
 *     {@link android.support.v4.content.LocalBroadcastManager}, using these constants as
 *     the action strings:
 * <ul>
 *     <li>{@link #BROADCAST_PLAYLIST_LOADED}</li>
 *     <li>{@link #BROADCAST_PLAYLIST_NOT_LOADED}</li>
 *     <li>{@link #BROADCAST_PLAYLIST_EXPANDED}</li>
 *     <li>{@link #BROADCAST_PLAYLIST_SAVED}</li>
 *     <li>{@link #BROADCAST_ERROR}</li>
 * </ul>
 * <p>
 *     The current state of the work can also be queried synchronously:
 * <ul>
 *     <li>To get the playlist which has been loaded or expanded, use {@link #getLoadedPlaylist()}</li>
 *     <li>To check whether it's expanding, use {@link #isExpanding(android.content.ContextWrapper)}</li>
 *     <li>To check whether it's expanding or loading (but not saving), use {@link #isLoading(android.content.ContextWrapper)}</li>
 *     <li>To check whether it's expanding or saving (but not loading), use {@link #isSavingOrExpanding(android.content.ContextWrapper)}</li>
 * </ul>
 */
public class Radio71276_PlaylistManager extends IntentService {
	/**
	 * Action to send this service in order to load a previously-saved playlist:<br />
	 * <ul>
	 *     <li>{@link #EXTRA_FILENAME}: the filename of the previously-saved playlist</li>
	 *     <li>{@link #EXTRA_MAX_AGE_MILLISECS}: the maximum age in millisecs to count the previously-saved playlist as being fresh</li>
	 * </ul>
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev396765.app385832.Radio71276.PlaylistManager.action.LOAD";

	/**
	 * Action to send this service in order to expand the previously-loaded playlist:<br />
	 * <ul>
	 *     <li>{@link #EXTRA_FILES_RES_ID}</li>
	 *     <li>{@link #EXTRA_TITLES_RES_ID}</li>
	 *     <li>{@link #EXTRA_DESCRIPTIONS_RES_ID}</li>
	 *     <li>{@link #EXTRA_TRACK_TYPES_RES_ID}</li>
	 *     <li>{@link #EXTRA_SAVE_AFTER_EXPANDING}</li>
	 *     <li>{@link #EXTRA_FILENAME}</li>
	 * </ul>
	 */
	public static final String ACTION_EXPAND = "com.mivorio.dev396765.app385832.Radio71276.PlaylistManager.action.EXPAND";

	/**
	 * Action to send this service in order to save the current playlist:<br />
	 * <ul>
	 *     <li>{@link #EXTRA_FILENAME}: the filename to save the playlist as</li>
	 * </ul>
	 */
	public static final String ACTION_SAVE = "com.mivorio.dev396765.app385832.Radio71276.PlaylistManager.action.SAVE";

	/**
	 * Action to send this service in order to cancel any work which is underway
	 */
	public static final String ACTION_CANCEL = "com.mivorio.dev396765.app385832.Radio71276.PlaylistManager.action.CANCEL";

	/**
	 * Provides the filename required by {@link #ACTION_LOAD}, {@link #ACTION_SAVE} or
	 * {@link #ACTION_EXPAND} (optional for the latter)
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME";

	/**
	 * Provides a long for the maximum age in millisecs to count the previously-saved
	 * playlist as being fresh, used by {@link #ACTION_LOAD}.  You supply this as part of your
	 * Intent.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Provides the resource id of the string array of files, used by {@link #ACTION_EXPAND}.
	 * You supply this as part of your Intent.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Provides the resource id of the string array of titles, used by {@link #ACTION_EXPAND}.
	 * You supply this as part of your Intent.
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Provides the resource id of the string array of descriptions, used by {@link #ACTION_EXPAND}.
	 * You supply this as part of your Intent.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Provides the resource id of the string array of track types, used by {@link #ACTION_EXPAND}.
	 * You supply this as part of your Intent.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Provides a boolean, optional for {@link #ACTION_EXPAND}: if true, the expanded playlist is
	 * also saved to {@link #EXTRA_FILENAME} once the expansion has been done
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * <p>
	 * Broadcast action containing the {@link #EXTRA_FILENAME} and {@link #EXTRA_PLAYLIST_ID} of
	 * the playlist which has been successfully loaded.
	 * </p>
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev396765.app385832.Radio71276.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * <p>
	 * Broadcast action containing the {@link #EXTRA_FILENAME} which has not been loaded.  Also
	 * containing the associated {@link #EXTRA_STATUS}.
	 * </p>
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app385832.Radio71276.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * <p>
	 * Broadcast action containing the {@link #EXTRA_PLAYLIST_ID} which has been successfully
	 * expanded.
	 * </p>
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app385832.Radio71276.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * <p>
	 * Broadcast action containing the {@link #EXTRA_FILENAME} which has been successfully saved.
	 * </p>
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev396765.app385832.Radio71276.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * <p>
	 * Broadcast action containing the {@link #EXTRA_FILENAME} and associated
	 * {@link #EXTRA_STATUS}.  Or {@link #EXTRA_PLAYLIST_ID} and associated
	 * {@link #EXTRA_STATUS}
	 * </p>
	 */
	public static final String BROADCAST_ERROR = "com.mivorio.dev396765.app385832.Radio71276.PlaylistManager.broadcast.ERROR";

	/**
	 * Provides the name of the current {@link PlaylistStatus} in the broadcasts.
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS";

	/**
	 * Provides the id of the {@link Playlist} in the broadcasts.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Shared preference key under which the current status is stored
	 */
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Current loading/expansion status of a playlist
	 * @see #readStatus(android.content.ContextWrapper)
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The {@link Playlist.PlaylistLoader} which is doing the work
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * The {@link Playlist.PlaylistBuilder} which is doing the work
	 */
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile. Nothing here resets it, so once set, every LOAD or EXPAND still
	 * handled by this instance reports cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * A handler for broadcasting and receiving messages locally at runtime
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * The most recently loaded or expanded playlist
	 * @see #getLoadedPlaylist
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Create a {@link #ACTION_LOAD} {@link Intent} which ignores the age of the file
	 * @param filename the filename of the previously-saved playlist to be loaded
	 * @return completed Intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// An explicit intent that targets this service. A max age of 0 makes loadPlaylist skip the
		// age check.
		Intent intent = new Intent(ACTION_LOAD, null,
				context, Radio71276_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Must be passed explicitly. Without this extra, onHandleIntent falls back to a one-day
		// limit.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

		return intent;
	}

	public Radio71276_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio71276_PlaylistManager");
	}

	/**
	 * Attempts to load a playlist file
	 *
	 * @param maxAgeMilliSecs If 0 then ignore filetime
	 *
	 * @return the loaded Playlist if the file is successfully loaded, null if
	 * either the file can't be found, can't be loaded, or is over maxAgeMilliSecs old
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {

			try {
				// Taken before load() so the time spent reading the file does not count toward the
				// file's age.
				long now = System.currentTimeMillis();

				loader.load(this, filename);
				// Leaves status as the caller set it (LOADING) and returns null, so a failure
				// without an exception is reported as not loaded with status LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					//cancelled
				} else {
					long age = now - loader.timestamp; //age in millisecs
					// With a limit of 86400000 and savedTime 90000000 ms before now, age is
					// 90000000, which is over the limit, so the result is STALE. A negative age
					// means the saved time is after now, and it is also treated as stale. Neither
					// check applies when the limit is 0 or less.
					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Called before onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnf) {
				// Must stay before the IOException catch. FileNotFoundException is a subclass, and
				// catching the superclass first would not compile.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Also persisted so readStatus can answer from any component without a reference to this
		// service.
		putStatus(PREF_STATUS, status);
	}

	private void putStatus(String key, PlaylistStatus status) {
		// This preferences name must match the one readStatus uses, or the status queries always
		// return UNKNOWN.
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev396765.app385832.Radio71276.PlaylistManager", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;
		if (preferences != null) {
			editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// synchronous, preserves order
				editor.commit();
			}
		}
	}

	/**
	 *
	 * @return the status of the playlist load/expand/save, will be UNKNOWN if we don't know
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev396765.app385832.Radio71276.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_STATUS)) {
			String statusName = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant, for example after a constant is renamed. The stored value outlives the
			// service, so it is the last status written.
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	/**
	 *
	 * @return true if the playlist is, even now, expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 *
	 * @return true if the playlist is loading or expanding
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 *
	 * @return true if the playlist is saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// An empty or null filename is reported like a failed save. A null filename is left out of
		// the error broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field, so onDestroy and a CANCEL act on this save's loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException ioe) {
					ioe.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * @return "com.mivorio.dev396765.app385832.Radio71276.PlaylistManager."
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev396765.app385832.Radio71276.PlaylistManager.";
	}

	/**
	 * Static, so it is shared across service instances and with callers. Within this class it is
	 * set only just before the loaded or expanded broadcast.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		Radio71276_PlaylistManager.loadedPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager =
				LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancellation is skipped while SAVING so that a save already underway can finish.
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
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 hours (24 × 60 × 60 × 1000 ms) when the caller gives no max
				// age.
				long maxAgeMilliSecs = DateUtils.DAY_IN_MILLIS;
				maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMilliSecs);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
					// && binds tighter than ||. Cancellation is checked before success, so a
					// playlist loaded before a cancel is neither broadcast nor stored.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(fileName, playlist);
					} else {
						// Covers STALE, NOT_FOUND and ERROR_LOADING. Receivers tell these apart by
						// EXTRA_STATUS.
						broadcastPlaylistNotLoaded(fileName);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String fileName = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				boolean saveAfterExpanding = false;

				Playlist expandedPlaylist = null;
				// This local shadows the static field of the same name.
				Playlist loadedPlaylist = getLoadedPlaylist();
				if (loadedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = loadedPlaylist.id;


					// All four ids are required. An id of 0 is not a valid resource, so
					// getStringArray would throw Resources.NotFoundException.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					fileName = intent.getStringExtra(EXTRA_FILENAME);

					// Only an empty filename disables saving here. A null filename still passes,
					// and savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(fileName) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Checked before reading resources, so a CANCEL that arrived earlier skips the
					// expansion work.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						expandedPlaylist = null;
						return;
					} else if (loadedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);
							if (expander != null) {
								final String[] files =
										resources.getStringArray(filesResId);
								final String[] titles =
										resources.getStringArray(titlesResId);
								final String[] descriptions =
										resources.getStringArray(descriptionsResId);
								final String[] trackTypes =
										resources.getStringArray(trackTypesResId);

								// Carries these playlist-wide fields over, since the builder is
								// created from only the id and title.
								expander.info = loadedPlaylist.info;
								expander.annotation = loadedPlaylist.annotation;
								expander.creator = loadedPlaylist.creator;
								expander.link = loadedPlaylist.link;
								expandedPlaylist = expander
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// Checked before the success branch, so a playlist built after a cancel is
					// never published.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(loadedPlaylist);
						if (expandedPlaylist != null) {
							// This also replaces the stored loaded playlist with the expanded one.
							// A later ACTION_SAVE therefore saves the expanded version.
							broadcastPlaylistExpanded(expandedPlaylist);
						}
						if (saveAfterExpanding) {
							// Runs after the expanded broadcast, so receivers see EXPANDED before
							// the status moves to SAVING.
							savePlaylist(expandedPlaylist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}

				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is currently stored. If none has been loaded or
				// expanded, it becomes ERROR_SAVING.
				Playlist playlist = Radio71276_PlaylistManager.loadedPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// EXTRA_STATUS reads the current status field, so setStatus must be called before this
		// method.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Stored before the broadcast goes out, so receivers that call getLoadedPlaylist get this
		// playlist.
		setLoadedPlaylist(playlist);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Stored before the broadcast goes out, for the same reason as in
			// broadcastPlaylistExpanded.
			setLoadedPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, fileName);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService calls onStartCommand on the main thread before queueing the intent. This
		// lets a CANCEL take effect while onHandleIntent is still busy, instead of waiting behind
		// the current work.
		if (intent != null
				&& ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stops the service even with intents still queued. onDestroy then cancels any running
			// loader (unless saving) and any running expander.
			stopSelf();
		}
		// The CANCEL intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
