/*
 * Runs playlist work one request at a time on an IntentService worker thread: load requests read a
 * playlist file, expand requests rebuild the current playlist from string-array resources, and
 * save requests write it back out. Each step records a PlaylistStatus both in the status field and
 * in shared preferences, so other components query progress through the static helpers instead of
 * a service instance. Results go out as local broadcasts carrying the filename, playlist ID or
 * status name. The loaded or expanded playlist lives in a static field, so expand and save depend
 * on an earlier successful load. Cancel requests are acted on in onStartCommand on the main
 * thread, where they flag the loader and builder the worker is using.
 */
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
import com.mivorio.dev396765.app385832.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio114683_PlaylistManager extends IntentService {
	/**
	 * Request actions, matched in onHandleIntent; CANCEL is acted on in onStartCommand before the
	 * intent reaches the queue.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev396765.app385832.Radio114683.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev396765.app385832.Radio114683.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev396765.app385832.Radio114683.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev396765.app385832.Radio114683.PlaylistManager.action.CANCEL";
	/**
	 * Outgoing local broadcast actions; NOT_LOADED and ERROR carry the status name in EXTRA_STATUS
	 * so receivers can tell the reasons apart.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev396765.app385832.Radio114683.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app385832.Radio114683.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app385832.Radio114683.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev396765.app385832.Radio114683.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.mivorio.dev396765.app385832.Radio114683.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE = "com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Name of the preferences file whose single KEY_STATUS entry holds the last status as its enum
	 * name.
	 */
	private static final String PM_PREFS = "com.mivorio.dev396765.app385832.Radio114683.PlaylistManager";
	private static final String PM_PREFIX = "com.mivorio.dev396765.app385832.Radio114683.PlaylistManager.";
	private static final String KEY_STATUS = "STATUS";

	/**
	 * Static so the playlist outlives each service instance, which IntentService stops once its
	 * queue is empty; a successful load or expand replaces it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder builder;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	
	public Radio114683_PlaylistManager() {
		super("Radio114683_PlaylistManager");
	}
	
	/**
	 * Max age 0 tells loadPlaylist to skip the age check, so any file that reads successfully is
	 * accepted; an intent without EXTRA_MAX_AGE would get a one-day limit instead.
	 */
	static Intent createLoadIntent(Context context, String path) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio114683_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, path);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	/**
	 * Reads the file with a new PlaylistLoader kept in the loader field so a cancel can reach it.
	 * Returns null when the load is cancelled or fails, when the file is too old (STALE), or on
	 * I/O errors (NOT_FOUND for a missing file, otherwise ERROR_LOADING).
	 */
	private Playlist loadPlaylist(String path, long maxAge) {
		loader = new PlaylistLoader();
		PlaylistStatus newStatus;
		Playlist playlist = null;
		if (loader == null) {
			return playlist;
		}
		try {
			// Taken before the read, so the time spent loading is not counted in the file's age.
			long now = System.currentTimeMillis();
			loader.load(this, path);
			if (loader.isCancelled() || loader.hasFailed()) {
				return playlist;
			}
			long playlistAge = now - loader.timestamp;
			// Example: maxAge 86400000 and a timestamp two hours old give an age of 7200000,
			// inside the range, so FRESH; a timestamp in the future gives a negative age and
			// counts as STALE; maxAge 0 or less accepts any age.
			if (maxAge <= 0 || (playlistAge >= 0 && playlistAge <= maxAge)) {
				playlist = loader.getPlaylist(this);
				newStatus = PlaylistStatus.FRESH;
				setStatus(newStatus);
				// AudioService is told before onHandleIntent sends the LOADED broadcast and sets
				// the static playlist.
				AudioService.onPlaylistLoaded(playlist);
			} else {
				setStatus(PlaylistStatus.STALE);
			}
		} catch (FileNotFoundException e) {
			newStatus = PlaylistStatus.NOT_FOUND;
			setStatus(newStatus);
		} catch (IOException e) {
			e.printStackTrace();
			newStatus = PlaylistStatus.ERROR_LOADING;
			setStatus(newStatus);
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PM_PREFS, MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			String statusString = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}

	public static String getPrefix() {
		return PM_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/**
	 * A null playlist or a null or empty filename becomes ERROR_SAVING plus an error broadcast
	 * without writing anything; success sets SAVED and broadcasts PLAYLIST_SAVED with the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Kept in the loader field; onDestroy leaves it alone while status is SAVING so the write
		// can finish.
		loader = new PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			PlaylistStatus newStatus;
			loader.save(this, filename);
			newStatus = PlaylistStatus.SAVED;
			setStatus(newStatus);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the field and the preference in step: the field feeds broadcast extras, the preference
	 * feeds the static query helpers.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus(KEY_STATUS, newStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PM_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, value.name());
				// commit writes synchronously, so a status query made after setStatus returns sees
				// the new value.
				edit.commit();
			}
		}
	}
	
	/**
	 * The status extra is read from the field, so setStatus must run first for the reported reason
	 * to be right; a null filename or ID is left out of the intent.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read shared preferences again on every call.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Set here because every broadcast in this class goes through broadcaster without a null
		// check.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; otherwise a pending or running loader is marked
		// CANCELLED and a pending or running builder is cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = LoaderState.CANCELLED;
			}
		}
		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored before the filename is validated, so status queries report it for
			// the whole read.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(Radio114683_PlaylistManager.EXTRA_FILENAME);
			// Defaults to one day when the extra is absent.
			final long maxAge = intent.getLongExtra(Radio114683_PlaylistManager.EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAge);
			// Checked after the read: the cancelled flag, a cancelled loader, or a cancelled
			// builder left in the field by an earlier expand all report CANCELLED_LOADING instead
			// of a result.
			if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// NOT_LOADED carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or
			// ERROR_LOADING.
			if (playlist == null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(Radio114683_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(Radio114683_PlaylistManager.EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(Radio114683_PlaylistManager.EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
			} else if (playlist != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(Radio114683_PlaylistManager.ACTION_PLAYLIST_LOADED);
				broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
				// The static playlist is replaced only on success, so a failed load keeps the
				// previous one.
				currentPlaylist = playlist;
				broadcastIntent.putExtra(Radio114683_PlaylistManager.EXTRA_FILENAME, filename);
				broadcastIntent.putExtra(Radio114683_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
				broadcaster.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			// Metadata comes from the current playlist and tracks come from four string-array
			// resources named by the intent's resource-ID extras.
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist sourcePlaylist = currentPlaylist;
			String[] files;
			String[] titles;
			String[] descriptions;
			String[] trackTypes;
			String path;
			boolean save = false;
			if (sourcePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist newPlaylist = null;
			String playlistID = sourcePlaylist.id;
			// The intent must supply all four IDs; an absent extra reads as 0, which is not a
			// valid resource ID.
			int filesResId = intent.getIntExtra(Radio114683_PlaylistManager.EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(Radio114683_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(Radio114683_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(Radio114683_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
			path = intent.getStringExtra(Radio114683_PlaylistManager.EXTRA_FILENAME);
			// Saving needs the flag set to true and a path other than the empty string; a null
			// path passes this check, and savePlaylist then reports ERROR_SAVING.
			if ("".equals(path) || !intent.getBooleanExtra(Radio114683_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false)) {
				save = false;
			} else {
				save = true;
			}
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
				return;
			} else {
				final Resources res = getResources();
				if (res != null) {
					// Kept in the builder field so a cancel from onStartCommand or onDestroy can
					// reach it while tracks are added; the new playlist keeps the source ID and
					// title.
					builder = new PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
					if (builder != null) {
						files = res.getStringArray(filesResId);
						titles = res.getStringArray(titlesResId);
						descriptions = res.getStringArray(descriptionsResId);
						trackTypes = res.getStringArray(trackTypesResId);
						builder.author = sourcePlaylist.author;
						builder.description = sourcePlaylist.description;
						builder.category = sourcePlaylist.category;
						builder.imageUrl = sourcePlaylist.imageUrl;
						newPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Checked again after building, so a cancel that arrives during the build discards the
			// result.
			if (builder != null && builder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistID);
				return;
			}
			if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService gets the source playlist, not the new one, and is called before the
				// static field is replaced.
				AudioService.onPlaylistExpanded(sourcePlaylist);
				if (newPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					currentPlaylist = newPlaylist;
					broadcastIntent.putExtra(Radio114683_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				// The save runs after the EXPANDED broadcast, so receivers see EXPANDED before any
				// SAVED or save error.
				if (save) {
					savePlaylist(newPlaylist, path);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistID);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(Radio114683_PlaylistManager.EXTRA_FILENAME);
			// A null static playlist, as when nothing has been loaded yet, ends in ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	/**
	 * Cancel is handled here because IntentService works through queued intents one at a time, so
	 * a CANCEL waiting behind the current job could not interrupt it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The worker checks this flag after loading and before and after building, while
				// the loader and builder are also flagged directly.
				cancelled = true;
				if (loader != null) {
					loader.state = LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				// Asks the system to stop the service, which leads to onDestroy and its own
				// cancellation pass.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
