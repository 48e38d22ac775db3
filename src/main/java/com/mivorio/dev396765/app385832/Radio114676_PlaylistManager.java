/*
 * Handles load, expand and save requests one at a time on the IntentService worker thread, while a
 * cancel request acts at once in onStartCommand by setting flags that the worker checks. One
 * static playlist is shared by the three actions: load fills it from in-app storage, expand
 * replaces it with a copy whose tracks come from four resource string arrays, and save writes it
 * out. Expand and save therefore need an earlier load or setCurrentPlaylist. Each status change
 * goes to a field and to shared preferences, where the static query methods read it, and outcomes
 * are sent as local broadcasts.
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

public class Radio114676_PlaylistManager extends IntentService {

	private static final String BASE_ACTION_PREFIX = "com.mivorio.dev396765.app385832.Radio114676.PlaylistManager.";

	/** Name of the shared preferences that hold the status. */
	private static final String PREFS_NAME = "com.mivorio.dev396765.app385832.Radio114676.PlaylistManager";

	// Actions

	/** Load the playlist. */
	public static final String ACTION_LOAD = BASE_ACTION_PREFIX + "action.LOAD";

	/** Expand the playlist from the resource arrays. */
	public static final String ACTION_EXPAND = BASE_ACTION_PREFIX + "action.EXPAND";

	/** Saves the current playlist to in-app storage. */
	public static final String ACTION_SAVE = BASE_ACTION_PREFIX + "action.SAVE";


	/** Cancels a running load or expand. */
	public static final String ACTION_CANCEL = BASE_ACTION_PREFIX + "action.CANCEL";

	// Broadcasts
	
	/** Broadcast intent action indicating that a playlist was successfully loaded. */
	public static final String BROADCAST_PLAYLIST_LOADED = BASE_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	/** Broadcast intent action indicating that a playlist was not loaded. */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BASE_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	/** Broadcast intent action indicating that a playlist was successfully expanded. */
	public static final String BROADCAST_PLAYLIST_EXPANDED = BASE_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	/** Broadcast intent action indicating that a playlist was successfully saved. */
	public static final String BROADCAST_PLAYLIST_SAVED = BASE_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	/** Broadcast intent action indicating that there was an error with a playlist. */
	public static final String BROADCAST_ERROR = BASE_ACTION_PREFIX + "broadcast.ERROR";
	
	// Intent Extras
	
	public static final String EXTRA_FILENAME = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME";
	
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String EXTRA_STATUS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS";
	
	/**
	 * Resource ids of the four string arrays that ACTION_EXPAND passes to the builder; a missing
	 * extra yields id 0, so the caller must supply all four.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * ACTION_EXPAND saves only when this is true and the filename is not the empty string; a null
	 * filename still passes that test and then ends in ERROR_SAVING inside savePlaylist.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Zero or less turns off the staleness check in loadPlaylist; when the extra is absent,
	 * ACTION_LOAD uses one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Static, so it survives the service being destroyed between requests, and it is read and
	 * replaced through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Assigned on the worker in loadPlaylist and savePlaylist, and read on the main thread by
	 * onStartCommand and onDestroy to cancel it, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	/**
	 * Set only by a cancel request and never reset, so every later load or expand handled by this
	 * same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	public Radio114676_PlaylistManager() {
		super("Radio114676_PlaylistManager");
    }
	
	@Override
	public void onCreate() {
	    super.onCreate();
		// Every result broadcast goes through this manager, so only receivers registered in this
		// app's process get them.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Runs on the main thread before the intent is queued, which lets a cancel reach a load or
		// expansion already running on the worker.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// Marks the live loader and builder so their own isCancelled checks report true;
				// onHandleIntent tests these after load and build return.
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		
		// The cancel intent is still handed to the superclass and queued, but in onHandleIntent it
		// matches no action and does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, when the caller gives no max age.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				// A null or empty filename skips loading entirely and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					// Check for previously saved playlist in in-app storage
					Playlist savedPlaylist = loadPlaylist(filename, maxAge);
					// Check for previously cancelled operation
					if (cancelled || 
						(playlistLoader != null && playlistLoader.isCancelled()) || 
						(this.playlistExpander != null && this.playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					else if (savedPlaylist != null) {
						final Intent broadcastIntent = new Intent();
			            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            Radio114676_PlaylistManager.currentPlaylist = savedPlaylist;
			            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, savedPlaylist.id);
			            broadcaster.sendBroadcast(broadcastIntent);
						return;
					}
					else {
						// The status extra tells receivers why: STALE, NOT_FOUND, ERROR_LOADING,
						// or still LOADING when the loader reported failure without throwing.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
						return;
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local so the whole expansion works on one playlist even if
				// setCurrentPlaylist replaces the static field meanwhile.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					final Playlist expandedPlaylist;
					if (cancelled) {
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						final Resources r = getResources();
						if (r != null) {
							// Kept in the field, not only locally, so onStartCommand and onDestroy
							// can cancel it while the build runs.
							this.playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (this.playlistExpander != null) {
								final String[] files = r.getStringArray(filesResId);
								final String[] titles = r.getStringArray(titlesResId);
								final String[] descriptions = r.getStringArray(descriptionsResId);
								final String[] trackTypes = r.getStringArray(trackTypesResId);
								final Playlist.PlaylistBuilder builder = this.playlistExpander;
								// The builder starts from the source's id and title and gets its
								// description, image URL, author and link; only the tracks come
								// from the resource arrays.
								builder.description = playlist.description;
								builder.imageUrl = playlist.imageUrl;
								builder.author = playlist.author;
								builder.link = playlist.link;
								expandedPlaylist = builder
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
							} else
								expandedPlaylist = null;
						} else
							expandedPlaylist = null;
					} else 
						expandedPlaylist = null;
					
					// The builder's cancel flag is checked after build, so a cancel arriving
					// during the build discards the result and reports CANCELLED_EXPANDING.
					if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);						
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers reading
							// getCurrentPlaylist get the expanded copy.
							Radio114676_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						
						// Saving follows the EXPANDED broadcast, so status then moves on to SAVING
						// and then SAVED or ERROR_SAVING, each with its own broadcast.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// No current playlist, so expansion fails at once with neither filename nor
					// playlist id in the error broadcast.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static field holds; a null playlist or a null or empty
				// filename ends in ERROR_SAVING.
				final Playlist currentPlaylist = Radio114676_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
		}
	}
	
	private void savePlaylist(final Playlist currentPlaylist, final String filename) {
		if (currentPlaylist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field where onDestroy sees it; onDestroy leaves loaders alone while
			// status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(currentPlaylist);
			if (playlistLoader == null)
				return;
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Reached on bad arguments or after an IOException from save; the successful path returns
		// before this.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Each change goes both to the field, used by this instance's broadcasts, and to preferences,
	 * read by the static getStatus.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		putStatusPreference("STATUS", newStatus);
	}
	
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is always included; filename and playlist id only when non-null.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	private void putStatusPreference(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
	        final SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
		        editor.putString(key, status.name());
		        // commit writes synchronously, so the stored status is in place before setStatus
		        // returns.
		        editor.commit();
	        }
        }
    }
	
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before loading, so time spent reading the file does not add to the saved
				// copy's age.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled or failed load returns null without changing status, which stays
				// LOADING.
				if (playlistLoader.isCancelled()) 
					return playlist;
				if (playlistLoader.hasFailed()) 
					return playlist;
				// Age of the saved copy: now = 100,000,000 and timestamp = 10,000,000 give
				// 90,000,000 ms, above the one-day default of 86,400,000, so the copy is STALE.
				final long loadDuration = now - playlistLoader.timestamp;
				// A maxAge of 0 or less disables the check; a negative age, from a timestamp later
				// than now, counts as stale too.
				if (maxAge > 0 && (loadDuration < 0 || loadDuration > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
			
	/**
	 * Reads preferences rather than the field, so it needs no service instance; UNKNOWN when
	 * nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {

		// Set default
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Read saved status
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
        	String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
        	// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
        	// constant.
        	status = PlaylistStatus.valueOf(statusName);
        }
        
        // Return the status
        return status;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		Radio114676_PlaylistManager.currentPlaylist = playlist;
	}
	
	public static String getActionPrefix() {
        return BASE_ACTION_PREFIX;
    }
	
	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left running; otherwise a pending or running loader
		// is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	static Intent buildLoadIntent(final Context context, final String filename) {
		final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio114676_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so any saved copy is
		// accepted however old.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);	// Always load
		return loadIntent;
	}
	
}
