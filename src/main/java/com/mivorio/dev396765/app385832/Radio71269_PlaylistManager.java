/*
 * Loads a stored playlist, expands the current playlist with tracks from string-array resources,
 * and saves a playlist to a file, handling queued intents one after another on the IntentService
 * worker thread. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so other components can poll it through the static getStatus helpers. Results
 * go out as local broadcasts carrying the filename, playlist id or status name. The loaded or
 * expanded playlist is kept in the static currentPlaylist, which expand and save read. A cancel
 * request is handled in onStartCommand on the main thread, where it sets a flag and cancels the
 * active loader and builder while the worker runs.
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

public class Radio71269_PlaylistManager extends IntentService {
	
	private static final String ACTION_NAME_PREFIX = "com.mivorio.dev396765.app385832.Radio71269.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_NAME_PREFIX + "action.LOAD";
	
	private static final String ACTION_EXPAND = ACTION_NAME_PREFIX + "action.EXPAND";
	
	private static final String ACTION_CANCEL = ACTION_NAME_PREFIX + "action.CANCEL";
	
	private static final String ACTION_SAVE = ACTION_NAME_PREFIX + "action.SAVE";
	
	private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.mivorio.dev396765.app385832.Radio71269.PlaylistManager";
	
	private static final String PLAYLIST_MANAGER_PREF_STATUS = "STATUS";

	private static final String EXTRA_FILENAME = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME"; 		

	/**
	 * Age limit read from a load intent; without this extra the default of 86400000 ms (24 hours)
	 * applies, and 0 turns the age check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS"; 		
	public static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; 

	private static final String EXTRA_STATUS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS"; 		
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID"; 		

	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; 		
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID"; 		
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID";		
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID"; 		
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	
	
	private static final String BROADCAST_NAME_PREFIX = "com.mivorio.dev396765.app385832.Radio71269.PlaylistManager.broadcast."; 

	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_NAME_PREFIX + "PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_NAME_PREFIX + "PLAYLIST_NOT_LOADED";
	
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_NAME_PREFIX + "PLAYLIST_EXPANDED";
	
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_NAME_PREFIX + "PLAYLIST_SAVED";
	
	public static final String BROADCAST_ERROR = BROADCAST_NAME_PREFIX + "ERROR";
	
	
	/**
	 * Last status set by setStatus; volatile because the worker thread writes it while onDestroy
	 * reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set by a cancel request in onStartCommand and read by the worker in onHandleIntent.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Loader of the current load or save; onStartCommand and onDestroy may mark it cancelled from
	 * the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistBuilder builder;
	
	/**
	 * Shared by load, expand and save, and by other classes through the static accessors, so it
	 * outlives any single service instance.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	public static String getActionPrefix() {
		return ACTION_NAME_PREFIX;
	}
	
    public Radio71269_PlaylistManager() {
        super("Radio71269_PlaylistManager");
    }

    
    /**
     * Max age 0 makes loadPlaylist accept the stored playlist however old its timestamp is.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(Radio71269_PlaylistManager.ACTION_LOAD, null, context, Radio71269_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(Radio71269_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
    }	
    
    /** Attempt to load a stored playlist from the file system */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	
		loader = new Playlist.PlaylistLoader();
		Playlist result = null;
		if (loader != null) {
			try {
				// The time is taken before loading, so age compares the file timestamp with the
				// moment the load began.
				long now = System.currentTimeMillis();
				loader.load(Radio71269_PlaylistManager.this, filename);
				// A cancelled or failed load sets no status here and returns null; onHandleIntent
				// reports it.
				if (loader.isCancelled() || loader.hasFailed()) {
					// Do nothing
				} else {
					long age = now - loader.timestamp;
					// With max age 86400000 and a playlist saved 30 hours earlier, age is
					// 108000000, above the limit, so the status is STALE and null is returned; a
					// future timestamp gives a negative age and is stale too.
					if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.getPlaylist(Radio71269_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService hears of a fresh playlist before onHandleIntent broadcasts
						// it.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * These checks read the persisted status, so they work from any context without a reference to
     * the service.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING); 
    }
    
    static boolean isExpanding(final ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;    	
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING); 
    }

    /**
     * Returns UNKNOWN when no status has been stored; a stored string that is not a PlaylistStatus
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PLAYLIST_MANAGER_PREF_STATUS)) {
				String statusAsString = prefs.getString(PLAYLIST_MANAGER_PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusAsString);
			} 
		}
    	return result;
    }
    
	/**
	 * Queued intents run here one at a time, so load, expand and save never overlap within the
	 * service; only the cancel flag and loader or builder state change underneath it.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// A missing or empty filename fails at once with ERROR_LOADING.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// && binds tighter than ||, so this means the flag, a cancelled loader or a
					// cancelled builder; cancellation wins even when a playlist was returned.
					if (cancelled || (loader != null) && loader.isCancelled() || (builder != null) && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist becomes currentPlaylist before the broadcast, so
							// receivers can fetch it through getCurrentPlaylist.
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
						// receivers can tell why nothing was loaded.
						loadedIntent.putExtra(EXTRA_STATUS, status.name());
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expanding needs a playlist from an earlier load; without one the intent ends in
				// ERROR_EXPANDING with no id.
				final Playlist player = Radio71269_PlaylistManager.currentPlaylist;
				if (player != null) {
					final String playlistId = player.id;
					// A missing extra gives resource id 0, for which getStringArray throws
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving is requested only when the extra is true and the filename is not
					// empty; a null filename passes here and is rejected in savePlaylistToFile
					// with ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					Playlist builtPlaylist;
					// A cancel that arrived before building returns without any expanded
					// broadcast.
					if (cancelled) {
						builtPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (player == null) {
						builtPlaylist = null;
					} else {
				    	Resources resources = getResources();
				    	if (resources != null) {
				    		// Id, title and metadata are copied from the loaded playlist; only the
				    		// tracks come from the resource arrays.
				    		builder = new Playlist.PlaylistBuilder(playlistId, player.title);
				    		if (builder != null) {
				    			String[] files = resources.getStringArray(filesResId);
				    			String[] titles = resources.getStringArray(titlesResId);
				    			String[] descriptions = resources.getStringArray(descriptionsResId);
				    			String[] trackTypes = resources.getStringArray(trackTypesResId);
				    			builder.description = player.description;
				    			builder.imageUrl = player.imageUrl;
				    			builder.author = player.author;
				    			builder.genre = player.genre;
				    			builtPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
				    		} else {
				    			builtPlaylist = null;
				    		}
				    	} else {
				    		builtPlaylist = null;
				    	}
					}
					
					// Cancellation during building takes precedence over a built result.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (builtPlaylist != null) {
						// The media library gets the playlist as loaded, before currentPlaylist is
						// replaced by the expanded one.
						setStatus(PlaylistStatus.EXPANDED);
						
						// Add this playlist to the media library
						AudioService.onPlaylistExpanded(player);
						
						if (builtPlaylist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = builtPlaylist;
							
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, builtPlaylist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
						// Runs after the expanded broadcast on the same thread, so SAVED or
						// ERROR_SAVING then replaces EXPANDED.
						if (saveAfterExpanding) {
							savePlaylistToFile(builtPlaylist, filename);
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
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; with none, this ends in ERROR_SAVING.
				savePlaylistToFile(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Sets ERROR_SAVING and broadcasts an error when the playlist or filename is missing or the
	 * write throws; otherwise broadcasts saved.
	 */
	private void savePlaylistToFile(final Playlist playlist, final String filename) {
		boolean error = false;
		if (playlist == null) {
			error = true;
		} else if ((filename == null) || "".equals(filename)) {
			error = true;
		} else {				
			setStatus(PlaylistStatus.SAVING);
			// This becomes the loader that onDestroy leaves alone while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			} else {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					broadcastPlaylistSaved(filename);

				} catch (IOException ioe) {
					ioe.printStackTrace();
					error = true;
				}
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent loadedIntent = new Intent();
		loadedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(loadedIntent);

	}
	
	/**
	 * The status extra comes from the field, so callers set the status first; filename and id are
	 * added only when non-null.
	 */
	private void broadcastError(final String filename, final String id) {
		Intent loadedIntent = new Intent();
		loadedIntent.setAction(BROADCAST_ERROR);
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			loadedIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			loadedIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(loadedIntent);
	}

	/**
	 * Field and preference are written together, keeping getStatus in step with the service.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatusPref(PLAYLIST_MANAGER_PREF_STATUS, status);
	}

	/**
	 * Stops a loader still running or pending unless a save is in progress, and cancels a running
	 * builder.
	 */
	@Override
	public void onDestroy() {
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((builder != null) && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
	 * effect while another intent is still being handled; the cancel intent is still queued, where
	 * onHandleIntent does nothing with it.
	 */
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
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void putStatusPref(String pref, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(pref, value.name());
				// commit writes synchronously, so getStatus sees the new value right after
				// setStatus.
				editor.commit();
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled; every broadcast helper relies on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
}
