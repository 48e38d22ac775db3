/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * The current Playlist is kept in a static field that other components read through
 * getCurrentPlaylist. Each step sets a PlaylistStatus, which is stored both in the volatile status
 * field and under the key STATUS in private SharedPreferences. This lets the static isBusyLoading,
 * isExpanding and isSaving checks read it from any ContextWrapper. Results go out as local
 * broadcasts carrying the filename, playlist id or status name. A CANCEL intent is acted on in
 * onStartCommand on the main thread, so it can flag the loader and builder of the request already
 * running.
 */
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

public class Radio71284_PlaylistManager extends IntentService {

	/**
	 * Also used as the SharedPreferences file name and as the prefix of actions and broadcasts;
	 * the EXTRA_ keys use a shorter prefix without Radio71284.
	 */
	static final String PACKAGE_NAME = "com.mivorio.dev396765.app385832.Radio71284.PlaylistManager";

	static final String ACTION_LOAD = PACKAGE_NAME + ".action.LOAD";
	static final String ACTION_EXPAND = PACKAGE_NAME + ".action.EXPAND";
	static final String ACTION_SAVE = PACKAGE_NAME + ".action.SAVE";
	static final String ACTION_CANCEL = PACKAGE_NAME + ".action.CANCEL";

	static final String EXTRA_FILENAME = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager"
			+ ".extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager"
			+ ".extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager"
			+ ".extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager"
			+ ".extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app385832.PlaylistManager"
			+ ".extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app385832.PlaylistManager"
			+ ".extra.MAX_AGE_MILLISECS";

	static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME
			+ ".broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME
			+ ".broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME
			+ ".broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME
			+ ".broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ERROR = PACKAGE_NAME + ".broadcast.ERROR";

	/**
	 * Static, so it outlives each service instance. It is written by the loaded and expanded
	 * broadcasts and by setCurrentPlaylist, and read as the input for EXPAND and SAVE.
	 */
	private static Playlist sharedPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Stays set for the rest of this service instance, so any LOAD or EXPAND it handles later
	 * reports cancellation.
	 */
	private volatile boolean cancelled;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs before the intent is queued, so a cancel can reach the request
		// currently inside onHandleIntent instead of waiting behind it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (builder != null) {
				builder.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued, and the ACTION_CANCEL branch in onHandleIntent does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	public Radio71284_PlaylistManager() {
		super("Radio71284_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, unlike the one-day default
	 * used when the extra is missing.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio71284_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	public static String getPrefix() {
		return PACKAGE_NAME + ".";
	}

	static Playlist getCurrentPlaylist() {
		return sharedPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio71284_PlaylistManager.sharedPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when there are no preferences or no STATUS key; otherwise it returns the
	 * last value committed by setStatus in any service instance.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				PACKAGE_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String statusName = prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name());
				savedStatus = PlaylistStatus.valueOf(statusName);
			}
		}
		return savedStatus;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as both loading and saving, because an expand can end with a save when
	 * EXTRA_SAVE_AFTER_EXPANDING is set.
	 */
	static boolean isBusyLoading(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return currentStatus == PlaylistStatus.LOADING
				|| currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return currentStatus == PlaylistStatus.SAVING
				|| currentStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Unfinished work is cancelled when the service dies, except a loader while status is
		// SAVING, so a file write in progress is not cut off.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; this only applies when the intent
				// lacks the extra.
				long maxAgeMilliSecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						24 * 60 * 60 * 1000);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Load the playlist
				Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

				// Checked before the null result because a cancelled load also returns null. It
				// must be reported as CANCELLED_LOADING rather than as not loaded. The builder may
				// be left over from an earlier expand on this instance.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (builder != null && builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} else if (playlist != null) {
					broadcastPlaylistLoaded(filename, playlist);
				} else {
					// The broadcast carries whatever status loadPlaylist left: NOT_FOUND, STALE or
					// ERROR_LOADING. If the loader failed without throwing, it is still LOADING.
					broadcastPlaylistNotLoaded(filename);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;

				// Check we have initial playlist
				Playlist initialPlaylist = getCurrentPlaylist();
				// Expansion starts from the current playlist, so a LOAD or setCurrentPlaylist must
				// have supplied one first.
				if (initialPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Get the ID
				String playlistId = initialPlaylist.id;

				// Read the resource ids
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				// Missing resource ids default to 0.
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables the save; a null filename passes this check, and
				// savePlaylistToFile rejects it with ERROR_SAVING.
				boolean saveAfter = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, initialPlaylist.id);
					return;
				} else if (initialPlaylist != null) {
					// Check we have resources
					Resources res = getResources();
					if (res != null) {

						// Create a builder from the initial playlist
						builder = new Playlist.PlaylistBuilder(initialPlaylist.id,
								initialPlaylist.title);

						// Build the populated playlist from the arrays
						if (builder != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res
									.getStringArray(descriptionsResId);
							String[] types = res
									.getStringArray(trackTypesResId);

							// The builder starts with the initial playlist's id and title and then
							// copies link, info, description and category. This way the expanded
							// playlist keeps its metadata and only gains the tracks from the four
							// arrays.
							Playlist.PlaylistBuilder currentBuilder = builder;
							currentBuilder.link = initialPlaylist.link;
							currentBuilder.info = initialPlaylist.info;
							currentBuilder.description = initialPlaylist.description;
							currentBuilder.category = initialPlaylist.category;

							playlist = currentBuilder.addTracks(files, titles,
									descriptions, types).build();
						}
					}
				}

				// Check that the build wasn't cancelled
				if (builder != null && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				// Check we got a playlist
				if (playlist != null) {
					// AudioService is handed the initial playlist, while the broadcast below
					// replaces sharedPlaylist with the expanded one.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(initialPlaylist);
					broadcastPlaylistExpanded(playlist);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				// If we created the playlist successfully, and the save after
				// flag was set, then save the playlist to a file
				if (saveAfter) {
					savePlaylistToFile(playlist, filename);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever sharedPlaylist holds now; if it is null, the result is
				// ERROR_SAVING and an error broadcast.
				Playlist playlist = getCurrentPlaylist();

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylistToFile(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	private void savePlaylistToFile(Playlist playlist, String filename) {

		// Check we have valid file
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Check we have loader
		setStatus(PlaylistStatus.SAVING);
		// The save loader replaces the loader field, and the SAVING status set just above keeps
		// onDestroy from cancelling it.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}

		try {
			// The time is taken before the read, and the age is measured against loader.timestamp.
			// Example: with the default 86,400,000 ms and a timestamp 90,000,000 ms earlier, the
			// age exceeds the limit and the result is STALE.
			long thisLoadTime = System.currentTimeMillis();
			loader.load(this, filename);

			if (loader.isCancelled() || loader.hasFailed()) {
				return null;
			}

			long loaderAgeMillisecs = thisLoadTime - loader.timestamp;

			// A negative age (timestamp later than now) also counts as stale; a max age of 0 or
			// less skips the check.
			if (maxAgeMillisecs > 0
					&& (loaderAgeMillisecs < 0 || loaderAgeMillisecs > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			Playlist playlist = loader.getPlaylist(this);

			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);

			return playlist;

		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return null;
		}
	}

	/**
	 * The field serves the broadcasts and onDestroy in this instance; the preference serves the
	 * static status readers.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}

	private void putStatus(String status_key, PlaylistStatus playlist_status) {
		SharedPreferences prefs = getSharedPreferences(PACKAGE_NAME,
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefs_editor = prefs.edit();
			if (prefs_editor != null) {
				prefs_editor.putString(status_key, playlist_status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				prefs_editor.commit();
			}
		}
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist == null) {
			return;
		}

		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// sharedPlaylist is set before sending, so receivers calling getCurrentPlaylist get the
		// playlist this broadcast announces.
		sharedPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist == null) {
			return;
		}

		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sharedPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the latest status so receivers can tell NOT_FOUND from STALE or ERROR_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The filename and id are added only when non-null; receivers learn the cause from
	 * EXTRA_STATUS.
	 */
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
		broadcastManager.sendBroadcast(intent);
	}


}
