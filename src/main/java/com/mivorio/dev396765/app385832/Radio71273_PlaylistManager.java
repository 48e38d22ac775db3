/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. A load reads a file through
 * PlaylistLoader and keeps the result in the static loadedPlaylist. An expand rebuilds that
 * playlist with tracks from four string-array resources through PlaylistBuilder and replaces it,
 * and a save writes loadedPlaylist to a named file. Each step records a PlaylistStatus both in the
 * status field and in private shared preferences, which the static queries read from any context.
 * A cancel intent is caught in onStartCommand on the main thread and flags the running task while
 * the worker is busy.
 */
package com.mivorio.dev396765.app385832;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev396765.app385832.Playlist.PlaylistBuilder;
import com.mivorio.dev396765.app385832.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Class to service requests to load, expand or save playlists in a background thread.
 */
public class Radio71273_PlaylistManager extends IntentService {

	/**
	 * Action strings select the branch in onHandleIntent; only ACTION_LOAD has a factory here,
	 * createLoadIntent.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev396765.app385832.Radio71273.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev396765.app385832.Radio71273.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev396765.app385832.Radio71273.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev396765.app385832.Radio71273.PlaylistManager.action.CANCEL";

	/**
	 * Broadcast actions go out through LocalBroadcastManager, so only receivers registered in this
	 * app's process get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev396765.app385832.Radio71273.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app385832.Radio71273.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app385832.Radio71273.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev396765.app385832.Radio71273.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev396765.app385832.Radio71273.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Preferences file holding the persisted status under the key "STATUS", so the status outlives
	 * the service and the static queries can read it.
	 */
	private static final String PREFS_NAME_PLAYLIST_MANAGER = "com.mivorio.dev396765.app385832.Radio71273.PlaylistManager";
	private static final String PLAYLIST_MANAGER_PREFS_KEY_PREFIX = "com.mivorio.dev396765.app385832.Radio71273.PlaylistManager.";
	/**
	 * Used when a load intent carries no max-age extra: 86400000 ms is 24 hours.
	 */
	private static final long DEFAULT_PLAYLIST_LOAD_MAX_AGE_MILLISECS = 86400000L;

	public Radio71273_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio71273_PlaylistManager");
    }

	/**
	 * Creates an intent that loads the given playlist file without checking its age.
	 * 
	 * @param context Required context
	 * @param filename Name of the playlist file to load
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio71273_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip the staleness check, since it only checks when
		// maxAgeMillis is above 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads through a new PlaylistLoader kept in playlistIoTask, so onStartCommand and onDestroy
	 * can cancel it; returns null when the load is cancelled, failed, stale, missing or
	 * unreadable, and sets a status only for the last three.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistIoTask = new PlaylistLoader();
		if (playlistIoTask != null) {
			try {
				// The time is taken before the load, so a slow read does not add to the measured
				// age.
				long nowMillis = System.currentTimeMillis();
				playlistIoTask.load(this, filename);
				if (!playlistIoTask.isCancelled() && !playlistIoTask.hasFailed()) {
					long fileAgeMillis = nowMillis - playlistIoTask.timestamp;
					// Example: maxAgeMillis 86400000 and a timestamp 90000000 ms before now gives
					// an age of 90000000, above the limit, so STALE and null; a timestamp in the
					// future gives a negative age and is also stale.
					if (maxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistIoTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent sends the
						// LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND rather than as a load error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the last stored status from the preferences.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Returns UNKNOWN when nothing is stored; a stored string that is not a PlaylistStatus
		// name makes Enum.valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if ((sharedPreferences != null) && sharedPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getPrefsKeyPrefix() {
		return PLAYLIST_MANAGER_PREFS_KEY_PREFIX;
	}
	
	/**
	 * Sets the playlist held by the manager.
	 * @param playlist
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		// Writes the same static slot that load and expand fill, which expand and save then read.
		loadedPlaylist = playlist;
	}

	/**
	 * Writes the playlist through PlaylistLoader and broadcasts PLAYLIST_SAVED; a null playlist, a
	 * null or empty filename, or an IOException instead ends in ERROR_SAVING and an error
	 * broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String saveAsFilename) {
		if ((playlist != null) && (saveAsFilename != null) && !"".equals(saveAsFilename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistIoTask = new PlaylistLoader(playlist);
			if (playlistIoTask == null) {
				return;
			}
			try {
				playlistIoTask.save(this, saveAsFilename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(saveAsFilename);
				// Returning here keeps the success path from reaching the error status below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(saveAsFilename, null);
	}

	/**
	 * Each status change is committed to preferences synchronously with commit, so the static
	 * queries see it at once.
	 */
	private void setStatus(PlaylistStatus status) { 
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent playlistSavedIntent = new Intent();
		playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(playlistSavedIntent);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS is read from the status field, so callers must set the failure status first; a
	 * null filename or id is left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * These queries read the persisted status rather than the field, so any component holding a
	 * context can ask.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, so they depend on onCreate having run.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running save is left alone so the file write can finish, while a pending or running
		// load is marked cancelled; a busy expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistIoTask != null) && (playlistIoTask.isPending() || playlistIoTask.isRunning())) {
				playlistIoTask.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filePath = intent.getStringExtra(EXTRA_FILENAME);
				// A missing max-age extra falls back to the one-day default, while
				// createLoadIntent passes 0 to turn the check off.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_LOAD_MAX_AGE_MILLISECS);
				if ((filePath != null) && !"".equals(filePath)) {
					// Load the playlist file unless it is older than the allowed age.
					Playlist loadedPlaylist = loadPlaylist(filePath, maxAgeMillis);
					// A cancel seen through the flag or through either task wins over any loaded
					// result.
					if (cancelled || ((playlistIoTask != null) && playlistIoTask.isCancelled()) ||
							((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filePath, null);
					} else {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								Intent playlistLoadedIntent = new Intent();
								playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static slot is filled before the broadcast, so receivers can
								// fetch the playlist with getLoadedPlaylist.
								Radio71273_PlaylistManager.loadedPlaylist = loadedPlaylist;
								playlistLoadedIntent.putExtra(EXTRA_FILENAME, filePath);
								playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
								broadcastManager.sendBroadcast(playlistLoadedIntent);
							}
						} else {
							// EXTRA_STATUS gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or
							// still LOADING when the loader reported failure without an exception.
							Intent playlistNotLoadedIntent = new Intent();
							playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filePath);
							broadcastManager.sendBroadcast(playlistNotLoadedIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filePath, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion uses whatever a load or setLoadedPlaylist last stored; with nothing
				// stored it ends in ERROR_EXPANDING and an error broadcast with neither filename
				// nor id.
				Playlist playlistToExpand = loadedPlaylist;
				if (playlistToExpand != null) {
					String playlistId = playlistToExpand.id;
					Playlist expandedPlaylist = null;
					int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveAsFilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a missing (null) filename still reads
					// the flag, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = ("".equals(saveAsFilename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						// Build the expanded playlist from the track resource arrays.
						Resources res = getResources();
						if (res != null) {
							// The builder keeps the original id and title, so the expanded
							// playlist takes the loaded one's place under the same id.
							playlistExpander = new PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
							if (playlistExpander != null) {
								String[] filenames = res.getStringArray(filesResourceId);
								String[] titles = res.getStringArray(titlesResourceId);
								String[] descriptions = res.getStringArray(descriptionsResourceId);
								String[] types = res.getStringArray(typesResourceId);
								// Carry the remaining playlist settings over to the builder.
								playlistExpander.creator = playlistToExpand.creator;
 								playlistExpander.image = playlistToExpand.image;
								playlistExpander.annotation = playlistToExpand.annotation;
								playlistExpander.info = playlistToExpand.info;
 								expandedPlaylist = playlistExpander.addTracks(filenames, titles, descriptions, types).build();
							}
						}
					}
					// The builder's cancel state is checked before the result, so a cancelled
					// build is not published even if it produced a playlist.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else 	if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlistToExpand);
						if (expandedPlaylist != null) {
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Later expands and saves work on this expanded playlist, because it
							// replaces the static slot here.
							loadedPlaylist = expandedPlaylist;
							playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(playlistExpandedIntent);
						}
						if (saveAfterExpanding) {
							// Saving runs in the same worker call, after the EXPANDED broadcast,
							// and moves the status on to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, saveAsFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} 
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is in the static slot under the filename from the
				// intent.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread, so a cancel takes effect at once instead of
		// waiting behind the intent the worker is handling.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistIoTask != null) {
				playlistIoTask.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still passed to super and queued, and onHandleIntent does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	} 
	
	/**
	 * Fields written on the main thread and read on the worker are volatile so each thread sees
	 * the other's writes.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader playlistIoTask;
	private volatile PlaylistBuilder playlistExpander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives each intent and is shared with the static accessors.
	 */
	private static Playlist loadedPlaylist;
	
}
