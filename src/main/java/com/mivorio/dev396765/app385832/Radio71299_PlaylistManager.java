/*
 * Loads, expands and saves a playlist one request at a time, reporting each outcome through local
 * broadcasts. The action of each incoming intent picks a branch in onHandleIntent. Load and save
 * go through a Playlist.PlaylistLoader, and expansion goes through a Playlist.PlaylistBuilder that
 * rebuilds the current playlist with tracks from string-array resources. The latest result is kept
 * in a static current playlist, and every status change is written to shared preferences so the
 * static query methods can read it from any context. A cancel request acts at once from
 * onStartCommand and flags whichever loader or builder is in use.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio71299_PlaylistManager extends IntentService {

	/**
	 * Extras are read from request intents and written into broadcasts; the package-visible ones
	 * let senders and receivers share the same keys.
	 */
	final static String PLAYLIST_FILENAME_EXTRA = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME";
	private final static String FILES_RES_ID_EXTRA = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID";
	private final static String TITLES_RES_ID_EXTRA = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID";
	private final static String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private final static String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	final static String PLAYLIST_ID_EXTRA = "com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID";
	final static String MAX_AGE_MILLISECS_EXTRA = "com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String STATUS_EXTRA = "com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS";
	/**
	 * Preferences file and key under which saveStatus stores the last status name and readStatus
	 * reads it.
	 */
	private final static String STATUS_PREFERENCE_NAME = "com.mivorio.dev396765.app385832.Radio71299.PlaylistManager";
	private final static String STATUS_PREFERENCE = "STATUS";

	/**
	 * Request actions handled by onHandleIntent and onStartCommand.
	 */
	private final static String ACTION_LOAD = "com.mivorio.dev396765.app385832.Radio71299.PlaylistManager.action.LOAD";
	private final static String ACTION_CANCEL = "com.mivorio.dev396765.app385832.Radio71299.PlaylistManager.action.CANCEL";
	private final static String ACTION_EXPAND = "com.mivorio.dev396765.app385832.Radio71299.PlaylistManager.action.EXPAND";
	private final static String ACTION_SAVE = "com.mivorio.dev396765.app385832.Radio71299.PlaylistManager.action.SAVE";
	/**
	 * Actions of the local broadcasts sent back with each outcome.
	 */
	private final static String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app385832.Radio71299.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private final static String ACTION_PLAYLIST_SAVED = "com.mivorio.dev396765.app385832.Radio71299.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private final static String ACTION_ERROR = "com.mivorio.dev396765.app385832.Radio71299.PlaylistManager.broadcast.ERROR";
	private final static String ACTION_PLAYLIST_LOADED = "com.mivorio.dev396765.app385832.Radio71299.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private final static String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app385832.Radio71299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Status held by this instance; broadcastError and the not-loaded broadcast read it, so it
	 * must be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile because onStartCommand and onDestroy cancel these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Static, so the last loaded or expanded playlist is shared across service instances and with
	 * other classes through the accessors.
	 */
	private static Playlist currentPlaylist;
    private LocalBroadcastManager localBroadcaster;
    /**
     * Set only in onStartCommand when a cancel request arrives, and checked after loading and
     * before expanding.
     */
    private volatile boolean loadCancelled;

    /**
     * Matches the start of every action and broadcast name above, but not the extra keys, which
     * use a different prefix.
     */
    public static String getActionPrefix() {
		return "com.mivorio.dev396765.app385832.Radio71299.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {

		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; otherwise valueOf turns the stored name
	 * back into the enum.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(STATUS_PREFERENCE_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS_PREFERENCE))
			result = PlaylistStatus.valueOf(preferences.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as busy in both isLoading and isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	public Radio71299_PlaylistManager() {
		super(Radio71299_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
        localBroadcaster = LocalBroadcastManager.getInstance(this);
	}
	/**
	 * The loader is left alone while saving, because savePlaylist stores its saving loader in the
	 * same field and cancelling it would cut off the save; a builder still pending or running is
	 * cancelled.
	 */
	@Override
	public void onDestroy() {
		// Try to stop loading.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				// loadPlaylist may replace LOADING with FRESH, STALE, NOT_FOUND or ERROR_LOADING,
				// and that value travels in the not-loaded broadcast.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
				// Defaults to one day when no max age is given
				final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DateUtils.DAY_IN_MILLIS);
				// A null or empty filename fails at once with ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a playlist loaded just before
					// a cancel is reported as CANCELLED_LOADING and is not made current.
					if (loadCancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// A null result without cancellation means stale, missing, unreadable or
						// failed, and the status extra tells receivers which.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(STATUS_EXTRA, status.name());
						broadcastIntent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
                        localBroadcaster.sendBroadcast(broadcastIntent);
					} else {
						
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Only a successful load replaces the shared current playlist.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
							broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                            localBroadcaster.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expansion needs an existing current playlist; without one it fails with
				// ERROR_EXPANDING and sends no filename or id.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist superceded = getCurrentPlaylist();
				Playlist playlist = null;
				if (superceded != null) {
				    final String playlistId = superceded.id;
					// Each resource id defaults to 0 when its extra is absent.
					final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					final String filename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
					// An empty filename turns saving off even when SAVE_AFTER_EXPANDING_EXTRA is
					// true; a missing filename does not, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
					// A cancel that arrived before this point ends the request before any
					// resources are read.
					if (loadCancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, superceded.id);
						return;
					} else {
						if (superceded != null) {
							Resources res = getResources();
							if (res != null) {
								// The builder keeps the old id and name and copies category,
								// genre, title and description, so the expanded playlist carries
								// the same id; the four arrays go to addTracks together.
								playlistExpander = new Playlist.PlaylistBuilder(superceded.id, superceded.name);
								if (playlistExpander != null) {
									String[] filesRes = res.getStringArray(filesResId);
									String[] titlesRes = res.getStringArray(titlesResId);
									String[] descriptionsRes = res.getStringArray(descriptionsResId);
									String[] trackTypesRes = res.getStringArray(trackTypesResId);
									
									playlistExpander.category = superceded.category;											/* set keywords */
									playlistExpander.genre = superceded.genre;							/* set super type */
									playlistExpander.title = superceded.title;										/* set label */
									playlistExpander.description = superceded.description;						/* set description */
									playlist = playlistExpander.addTracks(filesRes, titlesRes, descriptionsRes, trackTypesRes).build();
								} else
									playlist = null;
							} else
								playlist = null;
						}
					}
					// A builder cancelled during addTracks or build wins over any playlist it
					// returned.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, superceded.id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is told about the superseded playlist before the new one
						// becomes current.
						AudioService.onPlaylistExpanded(superceded);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                            localBroadcaster.sendBroadcast(broadcastIntent);
						}
						// Saving runs after the expanded broadcast, so receivers learn of the
						// expansion first; the status then moves on to SAVING and to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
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
				// Saves whatever playlist is current; a null current playlist or filename ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * IntentService queues intents for one worker thread, so a cancel handled only in
	 * onHandleIntent would wait behind the running request; here it takes effect on arrival and is
	 * still passed to super, which queues it for onHandleIntent to ignore.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			loadCancelled = true;
			if (playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns the playlist only when the saved copy is fresh and returns null otherwise; cancelled
	 * or failed loads that throw nothing leave the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, final long maxAgeMillis) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			PlaylistStatus status;
			try {
				// The start time is taken before loading, so the age compares the saved timestamp
				// with the request time, not with the end of the read.
				final long start = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {
					// Example: with the one-day default of 86,400,000 ms, a copy saved two hours
					// earlier has age 7,200,000 and is FRESH. A copy saved 25 hours earlier is
					// STALE, and so is one whose timestamp lies after start, because its age is
					// negative.
					final long age = start - playlistLoader.timestamp;
					// A non-positive max age accepts a saved playlist of any age
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the load here, before onHandleIntent checks for
						// cancellation.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				return result;
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before IOException, its superclass, so a missing
				// file is reported as NOT_FOUND rather than ERROR_LOADING.
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only through a catch block, since the try always returns.
			setStatus(status);
		}
		return result;
	}

	/**
	 * On success it sets SAVED and broadcasts the filename. A null playlist, a null or empty
	 * filename or an IOException sets ERROR_SAVING and sends an error broadcast carrying the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		PlaylistStatus status = PlaylistStatus.ERROR_SAVING;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The saving loader goes into the shared field, which is why onDestroy skips
			// cancelling it while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) return;
			try {
				playlistLoader.save(this, filename);
				status = PlaylistStatus.SAVED;
				setStatus(status);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(status);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
        localBroadcaster.sendBroadcast(broadcastIntent);
	}
	/**
	 * The status extra is read from the field, so callers call setStatus first; the filename and
	 * id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) broadcastIntent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
		if (playlistId != null) broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        localBroadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Keeps the in-memory status and the stored one in step; commit writes synchronously, so
	 * readStatus elsewhere sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_PREFERENCE, status);
	}
	private void saveStatus(String preferenceName, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(STATUS_PREFERENCE_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(preferenceName, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Without the extra, a load gets the one-day default; this intent sets 0, so the saved copy is
	 * accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context,	Radio71299_PlaylistManager.class);
		loadIntent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
		loadIntent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		return loadIntent;
	}

}
