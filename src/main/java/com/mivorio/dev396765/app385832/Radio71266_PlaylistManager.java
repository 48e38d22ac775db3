/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus in a volatile
 * field and in private shared preferences, which is how the static isLoading, isSaving and
 * isExpanding checks read progress from other components. The static lastPlaylist links the
 * requests: a successful load or expand stores its result there, and expand and save read from it,
 * so they depend on an earlier load or on setLastPlaylist. Cancellation arrives through
 * onStartCommand on the main thread, which sets flags and cancels the current loader or builder
 * while onHandleIntent may still be running.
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

public class Radio71266_PlaylistManager extends IntentService {

	/**
	 * The first four actions are requests handled by this service; ERROR, PLAYLIST_NOT_LOADED and
	 * the PLAYLIST_* actions are sent back as local broadcasts.
	 */
	public static final String INTENT_ACTION_LOAD = "com.mivorio.dev396765.app385832.Radio71266.PlaylistManager.action.LOAD";
	public static final String INTENT_ACTION_SAVE = "com.mivorio.dev396765.app385832.Radio71266.PlaylistManager.action.SAVE";
	public static final String INTENT_ACTION_EXPAND = "com.mivorio.dev396765.app385832.Radio71266.PlaylistManager.action.EXPAND";
	public static final String INTENT_ACTION_CANCEL = "com.mivorio.dev396765.app385832.Radio71266.PlaylistManager.action.CANCEL";
	public static final String INTENT_ACTION_ERROR = "com.mivorio.dev396765.app385832.Radio71266.PlaylistManager.broadcast.ERROR";
	public static final String INTENT_ACTION_NOT_LOADED = "com.mivorio.dev396765.app385832.Radio71266.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String INTENT_ACTION_PLAYLIST_LOADED = "com.mivorio.dev396765.app385832.Radio71266.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String INTENT_ACTION_PLAYLIST_SAVED = "com.mivorio.dev396765.app385832.Radio71266.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String INTENT_ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app385832.Radio71266.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	protected static final String INTENT_EXTRA_FILENAME = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME";
	protected static final String INTENT_EXTRA_FILES_RESID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID";
	protected static final String INTENT_EXTRA_TITLES_RESID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID";
    protected static final String INTENT_EXTRA_TRACK_TYPES_RESID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	protected static final String INTENT_EXTRA_DESCRIPTIONS_RESID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	protected static final String INTENT_EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID";
	protected static final String INTENT_EXTRA_STATUS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS";
	protected static final String INTENT_EXTRA_MAX_AGE = "com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS";
	protected static final String INTENT_EXTRA_SAVE = "com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Used as the shared preferences file name, and with a trailing dot as the value returned by
	 * getPrefix.
	 */
	protected static final String PREFS_NAME = "com.mivorio.dev396765.app385832.Radio71266.PlaylistManager";
    protected static final String PREFS_STATUS = "STATUS";
    
    /**
     * Static, so it outlives any one service instance; written by broadcastPlaylistLoaded,
     * broadcastPlaylistExpanded and setLastPlaylist, and read by the expand and save actions.
     */
    private static  Playlist lastPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds whichever loader was created last, for a load or for a save, so onDestroy consults
     * status before cancelling it.
     */
    private volatile PlaylistLoader loader; 
    private volatile PlaylistBuilder expander;
    
	public Radio71266_PlaylistManager() {
		super("Radio71266_PlaylistManager");
	}

    /* package */ static Intent createLoadIntent(Context context, String filename) {
        Intent invocationIntent = new Intent(INTENT_ACTION_LOAD, null, context, Radio71266_PlaylistManager.class);
        invocationIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
        invocationIntent.putExtra(INTENT_EXTRA_MAX_AGE, 0L);
        return invocationIntent;
    }
    
	/**
	 * Returns UNKNOWN when no status has been stored yet; Enum.valueOf throws
	 * IllegalArgumentException if the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
	    PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            String statusName = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving, so callers of either
		// check treat an expansion as busy.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

	public static String getPrefix() {
		return PREFS_NAME + ".";
	}

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

	static Playlist getLastPlaylist() {
	    return lastPlaylist;
	}
	
	@Override
	public void onCreate() {
	    super.onCreate();
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
	    // A save reuses the loader field, so a running loader is left alone while the status is
	    // SAVING; the builder is cancelled whatever the status.
	    if (status != PlaylistStatus.SAVING)  {
    	    if (loader != null && (loader.isPending() || loader.isRunning())) {
    	        loader.state = LoaderState.CANCELLED;
    	    }
	    }
	    if (expander != null && (expander.isPending() || expander.isRunning())) {
	        expander.cancel();
	    }
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	    if (intent == null) {
	        return;
	    }
		final String action = intent.getAction();
		if (INTENT_ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
			// Without the extra the limit is one day; createLoadIntent always passes 0 instead.
			long millis = intent.getLongExtra(INTENT_EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);  // Max age of 24 hours
			if (filename != null && !"".equals(filename)) {
				Playlist playlist = loadPlaylist(filename, millis);
				// Cancellation wins over any result: a playlist that did load still ends with
				// status CANCELLED_LOADING and an error broadcast rather than a loaded broadcast.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				    setStatus(PlaylistStatus.CANCELLED_LOADING);
				    broadcastError(filename, null);
				}
				else if (playlist != null) {
					broadcastPlaylistLoaded(playlist, filename);
				}
				else {
					// The status sent here comes from loadPlaylist: STALE, NOT_FOUND or
					// ERROR_LOADING, or still LOADING when the loader failed without throwing.
					broadcastPlaylistNotLoaded(filename);
				}
			}
			else {
			    setStatus(PlaylistStatus.ERROR_LOADING);
			    broadcastError(filename, null);
			}
			return;
		}
		if (INTENT_ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion always works on the last loaded or expanded playlist, never on one carried
			// by the intent.
			Playlist playlistToExpand = lastPlaylist;
			if (playlistToExpand == null) {
			    setStatus(PlaylistStatus.ERROR_EXPANDING);
			    broadcastError(null, null);
			    return;
			}
			Playlist expandedPlaylist = null;
			String playlistId = playlistToExpand.id;
            // All four array ids must be in the intent, because getStringArray is called on each
            // one.
            int filesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RESID, 0);
            int titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RESID, 0);
            int descriptionsResId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RESID, 0);
            int trackTypesResId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RESID, 0);
            String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
            // A null filename passes this test, so save can be true; savePlaylist then rejects the
            // null and broadcasts ERROR_SAVING.
            boolean save = !"".equals(filename) &&  intent.getBooleanExtra(INTENT_EXTRA_SAVE, false);
			if (cancelled) {
			    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistToExpand.id);
                return;
			}
			else if (playlistToExpand != null) {
				Resources resources = getResources();
				if (resources != null) {
					// The builder takes id and title from the original playlist, then description,
					// album, artist and imageUrl are copied before the tracks are added from the
					// four parallel arrays.
					expander = new PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						expander.description = playlistToExpand.description;
						expander.album = playlistToExpand.album;
						expander.artist = playlistToExpand.artist;
                        expander.imageUrl = playlistToExpand.imageUrl;
						expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Checked after build, because cancel() may be called from the main thread while
			// addTracks or build is running.
			if (expander != null && expander.isCancelled()) {
			    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
			}
			else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the playlist as it was before expansion, while the
				// broadcast below carries the expanded one.
				AudioService.onPlaylistExpanded(playlistToExpand);
				// Broadcasting replaces lastPlaylist with the expanded playlist before it is
				// saved.
				broadcastPlaylistExpanded(expandedPlaylist);
				if (save) {
					savePlaylist(expandedPlaylist, filename);
				}
			}
			else {
			    setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
			}
			return;
		}
		if (INTENT_ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
			// Saves whatever lastPlaylist currently holds; when it is null savePlaylist reports
			// ERROR_SAVING.
			Playlist playlist = lastPlaylist;
			savePlaylist(playlist, filename);	
			return;
		}
		// super.onStartCommand also queues the cancel intent here, behind any earlier work, so the
		// flags have already been set by the time it arrives.
		if (INTENT_ACTION_CANCEL.equals(action)) {
		    // Cancellation is handled in onStartCommand
		}
	}
	
	private Playlist loadPlaylist(String filename, long millis) {
		Playlist playlist = null;
        loader = new PlaylistLoader();
		if (loader != null) {
			try {
				long start = System.currentTimeMillis();
				loader.load(this, filename);
				// Returning null here leaves the status at LOADING, since no other status is set
				// on this path.
				if (loader.isCancelled() || loader.hasFailed()) {
					return playlist;
				}
				// A saved playlist older than the maximum age is treated as stale
				long delta = start - loader.timestamp;
				if (millis <= 0 || (delta >= 0 && delta <= millis)) {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist before onHandleIntent sends the
					// loaded broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
				else {
				    setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
			    setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and
		// an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
	        setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a later cancel or onDestroy targets this save loader.
			loader = new PlaylistLoader(playlist);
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
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
	        final String action = intent.getAction();
	        /* Cancel any running load or expansion */
	        if (INTENT_ACTION_CANCEL.equals(action)) {
	            cancelled = true;
	            if (loader != null) {
	                loader.state = LoaderState.CANCELLED;
	            }
	            if (expander != null) {	             
	                expander.cancel();
	            }
	            // stopSelf leads to onDestroy, which cancels any pending or running loader and
	            // builder again.
	            stopSelf();
	        }	        
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
        // commit() writes synchronously, so once setStatus returns, readStatus in another
        // component sees the new value.
        putStatus(PREFS_STATUS, status);
	}
	
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString(key, status.name());
                prefsEdit.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(INTENT_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status as it stands when the error is sent; filename and playlist id are
        // added only when non-null.
        intent.putExtra(INTENT_EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(INTENT_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
	    if (playlist != null) {
	        Intent intent = new Intent();
	        intent.setAction(INTENT_ACTION_PLAYLIST_LOADED);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        // Loading a playlist also makes it the playlist that later expand and save requests
	        // use.
	        lastPlaylist = playlist;
	        intent.putExtra(INTENT_EXTRA_FILENAME, filename);
	        intent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
	        broadcastManager.sendBroadcast(intent);
	    }
	}
    
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(INTENT_ACTION_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(INTENT_EXTRA_STATUS, status.name());
        intent.putExtra(INTENT_EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(INTENT_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(INTENT_EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
	    if (playlist != null) {
	        Intent intent = new Intent();
	        intent.setAction(INTENT_ACTION_PLAYLIST_EXPANDED);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        lastPlaylist = playlist;
	        intent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
	        broadcastManager.sendBroadcast(intent);
	    }
	}

}
