/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each step in two ways: as a PlaylistStatus persisted in shared preferences
 * and as local broadcasts. The static currentPlaylist is the hand-off point between jobs. Load and
 * expand broadcasts set it, expand reads it as its input, and save writes it to a file. Cancel
 * intents are intercepted in onStartCommand on the main thread while a job may still be running on
 * the worker, which is why the cancel flag, loader and expander are volatile.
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

public class Radio71264_PlaylistManager extends IntentService {
	private static Playlist currentPlaylist;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	public Radio71264_PlaylistManager() {
		super("Radio71264_PlaylistManager");
	}
	
	/**
	 * A max age of 0 makes loadPlaylist skip the staleness check, so stored data is returned
	 * however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent createLoadIntent = new Intent(ACTION_LOAD, null, context, Radio71264_PlaylistManager.class);
		createLoadIntent.putExtra(Radio71264_PlaylistManager.EXTRA_FILENAME, filename);
		createLoadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // No max age
		return createLoadIntent;
	}

	/**
	 * Returns the loaded playlist, or null if the load was cancelled, failed, found stale data, or
	 * could not find or read the file; on every path except a cancelled or failed loader it sets a
	 * matching status first.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist retVal = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus errorStatus;
			try {
				// The time is taken before loading, so the time spent reading does not count
				// toward the data's age.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed loader that does not throw leaves the status as the caller
				// set it and returns null.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age of the stored data in milliseconds
					long dataAge = currentTime - (loader.timestamp);
					// Data counts as stale when its timestamp is in the future or older than
					// maxAge; for example, with maxAge 86,400,000 (24 hours), data 90,000,000 ms
					// old gives STALE and null.
					if (maxAge > 0 && (dataAge < 0 || dataAge > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						retVal = null;
					} else {
						retVal = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist here, before onHandleIntent
						// sends the loaded broadcast.
						AudioService.onPlaylistLoaded(retVal);
					}
				}
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
				setStatus(errorStatus);
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
				setStatus(errorStatus);
			}
		}
		return retVal;
	}

	/**
	 * Key of the persisted status inside the preferences file named by PREF_KEY.
	 */
	public static final String STATUS_KEY = "STATUS";

	public static final String PREF_KEY = "com.mivorio.dev396765.app385832.Radio71264.PlaylistManager";
	private static final String ACTION_PREFIX = "com.mivorio.dev396765.app385832.Radio71264.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_ACTION_PREFIX = "com.mivorio.dev396765.app385832" + ".PlaylistManager.extra.";

	private static final String EXTRA_FILENAME = EXTRA_ACTION_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_ACTION_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_ACTION_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_ACTION_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_ACTION_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_ACTION_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_ACTION_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_ACTION_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_ACTION_PREFIX + "STATUS";

	/**
	 * Static, so it is shared by every service instance and every caller in the process, and it
	 * outlives each job.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);

	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Reads the persisted copy rather than the instance field, so components that hold no
	 * reference to the service can still check progress; gives UNKNOWN when nothing has been
	 * stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * commit writes synchronously, so the new status is already visible to readStatus when the
	 * broadcast that follows goes out.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}


	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Keeps the in-memory field, which is used by the broadcast extras and by onDestroy, in step
	 * with the persisted copy.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// currentPlaylist is set before sending, so receivers that call getCurrentPlaylist get the
		// new playlist.
		currentPlaylist = playlist;
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra gives the reason, for example STALE, NOT_FOUND or ERROR_LOADING.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Null filename or playlist id extras are left out rather than stored as null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
	 * error broadcast; only a successful save returns early with SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left running and only the expander is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 24 hours (1000 × 60 × 60 × 24 = 86,400,000 ms) when the extra is
				// absent; createLoadIntent always passes 0 instead.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // default to 24 hours
				if (filename != null && !"".equals(filename)) {
					Playlist loaded = loadPlaylist(filename, maxAge);
					// Check if we've been cancelled and, if so, don't broadcast that the
					// play list has been loaded.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (loaded != null) {
							broadcastPlaylistLoaded(filename, loaded);
						} else {
							broadcastPlaylistNotLoaded(filename);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist toExpand = getCurrentPlaylist();
				Playlist expanded = null;
				if(toExpand != null){
					String playlistId = toExpand.id;
					// Each ID defaults to 0 when absent; getStringArray needs a real string-array
					// resource ID.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String savedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag set and a filename that is not empty; a missing
					// filename still passes this test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !("".equals(savedPlaylistFilename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toExpand.id);
						return;
					}
					else if (toExpand != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(toExpand.id,
									toExpand.title);
							if (expander != null) {
								String[] fileNames = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);

								// The expanded playlist keeps the id, title and metadata of the
								// current one and only gains tracks.
								expander.creator = toExpand.creator;
								expander.info = toExpand.info;
								expander.annotation = toExpand.annotation;
								expander.image = toExpand.image;

								// The four arrays are passed side by side, so each index is meant
								// to describe one track.
								expanded = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expanded != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the playlist from before expansion, while the
							// broadcast carries the expanded one.
							AudioService.onPlaylistExpanded(toExpand);
							if (expanded != null) {
								broadcastPlaylistExpanded(expanded);
							}
							// Wait until play list is broadcast before saving it.
							if (saveAfterExpanding) {
								savePlaylist(expanded, savedPlaylistFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);					
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever getCurrentPlaylist holds at this moment, which is null if no load
				// or expand has set it.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist current = getCurrentPlaylist();
				savePlaylist(current, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The cancel is acted on here because onHandleIntent would only see it after the running
		// job ends; it is still passed to super, so it gets queued and later reaches
		// onHandleIntent, which ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
