/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. A load reads a stored playlist file, rejects it
 * as stale when it is older than the requested age, and on success stores it in the static
 * currentPlaylist. An expand builds a new playlist from four string-array resources on top of
 * currentPlaylist and may then save it, while a save writes currentPlaylist to a file. Every
 * status change goes both to the volatile status field and to private shared preferences, so the
 * static isLoading, isExpanding and isSaving checks can read it from any Context. A CANCEL intent
 * is acted on in onStartCommand on the main thread, which flags and cancels the worker's loader
 * and expander while a request is still running.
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

/**
 * An {@link IntentService} subclass for handling playlist load, expand and save operations
 * on a background thread.
 */
public class Radio71307_PlaylistManager extends IntentService {
	/**
	 * Shared by both the action and the broadcast names; getActionPrefix exposes it so receivers
	 * can match these names.
	 */
	private static final String ACTION_PREFIX =
			"com.mivorio.dev396765.app385832.Radio71307.PlaylistManager.";
	/** Name of the shared preferences holding the last status */
	private static final String PREFERENCES_NAME =
			"com.mivorio.dev396765.app385832.Radio71307.PlaylistManager";
	/** Intent action to load a playlist */
    private static final String ACTION_LOAD =
    		ACTION_PREFIX + "action.LOAD";
    /** Intent action to expand the current playlist */
    private static final String ACTION_EXPAND =
    		ACTION_PREFIX + "action.EXPAND";
    /** Intent action to save the current playlist */
    static final String ACTION_SAVE =
    		ACTION_PREFIX + "action.SAVE";
    /** Intent action to cancel asynchronous operations */
    private static final String ACTION_CANCEL =
    		ACTION_PREFIX + "action.CANCEL";
    /** Broadcast action for when a play list has been loaded */
    public static final String BROADCAST_PLAYLIST_LOADED =
    		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /** Broadcast action for when no play list could be loaded */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
    		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /** Broadcast action for when a play list has been saved */
    static final String BROADCAST_PLAYLIST_SAVED =
    		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /** Broadcast action for when a play list has been expanded */
    private static final String BROADCAST_PLAYLIST_EXPANDED =
    		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /** Broadcast action for when there is an error */
    public static final String BROADCAST_ERROR =
    		ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Extras use a shorter prefix than actions, so senders must use these constants rather than
     * build keys from ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX =
			"com.mivorio.dev396765.app385832.PlaylistManager.";
    /**
     * Extra inserted by this service containing the ID of the playlist
     */
    public static final String EXTRA_PLAYLIST_ID =
    		EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Extra with the play list file name
     * */
    static final String EXTRA_FILENAME =
    		EXTRA_PREFIX + "extra.FILENAME";
    /**
     * Extra with the maximum age in milliseconds
     * for an existing stored playlist, past which it should be refreshed. Use
     * zero for a non-expiring file.
     */
    static final String EXTRA_MAX_AGE_MILLISECS =
    		EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /** Extra inserted by an external component with the resource ID of the files */
    private static final String EXTRA_FILES_RES_ID =
    		EXTRA_PREFIX + "extra.FILES_RES_ID";
    /** Extra inserted by an external component with the resource ID of the titles */
    private static final String EXTRA_TITLES_RES_ID =
    		EXTRA_PREFIX + "extra.TITLES_RES_ID";
    /** Extra inserted by an external component with the resource ID of the descriptions */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
    		EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID"; 
    /** Extra inserted by an external component with the resource ID of the stored track types */
    private static final String EXTRA_TRACK_TYPES_RES_ID =
    		EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Extra inserted by an external component telling whether the expanded play list
     * should be saved
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
    		EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Extra inserted by this service containing a string representation of the status
     */
    public static final String EXTRA_STATUS =
    		EXTRA_PREFIX + "extra.STATUS";

    /**
     * Set in onCreate; every result goes out through it, so only receivers registered in this app
     * process see them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced by each expansion; volatile because onStartCommand and onDestroy run on the main
     * thread and may cancel it while the worker is building.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Written on the main thread by a CANCEL intent and read by the worker before and after
     * loading or expanding.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and each save; cancellation sets its state field directly instead of
     * calling a method.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Mirrors the last value persisted under "STATUS" and is copied into error and not-loaded
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so it outlives a service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist callers; replaced only by a successful load or expansion.
     */
    private static Playlist currentPlaylist;

    public Radio71307_PlaylistManager() {
        super("Radio71307_PlaylistManager");
    }

    /**
     * Creates an {@link Intent} for loading a play list on the
     * {@link Radio71307_PlaylistManager} service.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 means the stored file is never treated as stale; a load intent without
        // this extra would default to one day in onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio71307_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    public static String getActionPrefix(){
    	return ACTION_PREFIX;
    }
    
    static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio71307_PlaylistManager.currentPlaylist =
				currentPlaylist;
	}

	/**
	 * Carries the current status name so receivers can tell which step failed; filename and
	 * playlist ID are added only when non-null, so receivers must allow either to be missing.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null){
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null){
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

	/**
	 * Cancellation is checked before building and again after it, because a cancel can arrive from
	 * the main thread while the builder runs. On success the EXPANDED broadcast goes out before
	 * any save, so a failed save is followed by a separate error broadcast.
	 */
	private void expandPlaylist(String playlistId, int filesResId, int titlesResId,
			int descriptionsResId, int trackTypesResId, String saveFilename,
			boolean saveAfterExpanding) {
		Playlist expandedPlaylist;
		if (cancelled){
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistId);
			return;
		} else {
			expandedPlaylist = expandInResources(currentPlaylist, filesResId,
					titlesResId, descriptionsResId, trackTypesResId);
		}
		// A cancel that arrived during addTracks or build drops the built playlist and leaves
		// currentPlaylist unchanged.
		if (expander != null && expander.isCancelled()){
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistId);
			return;
		}
		if (expandedPlaylist != null){
			sendExpandedPlaylistBroadcast(expandedPlaylist);
			if (saveAfterExpanding){
				savePlaylist( expandedPlaylist, saveFilename);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistId);
		}
	}

	/**
	 * Returns null when there is no current playlist or no resources. Otherwise a new builder
	 * copies the id, title, info, artwork and link, then appends tracks from four parallel string
	 * arrays. A resource ID of 0, the default when an extra is absent, is not a valid resource, so
	 * getStringArray throws Resources.NotFoundException.
	 */
	private Playlist expandInResources(Playlist currentPlaylist, int filesResId,
			int titlesResId, int descriptionsResId, int trackTypesResId) {
		if ( currentPlaylist == null){
			return null;
		}
		Resources resources = getResources();
		if (resources == null){
			return null;
		}
        // Stored in the field before tracks are added, so that onStartCommand can cancel it
        // mid-build.
        expander = new Playlist.PlaylistBuilder( currentPlaylist.id, currentPlaylist.title);
        if (expander == null){
        	return null;
        }
		String[] files = resources.getStringArray(filesResId);
		String[] titles = resources.getStringArray(titlesResId);
		String[] descriptions = resources.getStringArray(descriptionsResId);
		String[] trackTypes = resources.getStringArray(trackTypesResId);
		Playlist expandedPlaylist;
        expander.info = currentPlaylist.info;
        expander.title = currentPlaylist.title;
        expander.artwork = currentPlaylist.artwork;
        expander.link = currentPlaylist.link;
        expandedPlaylist = expander
        		.addTracks( files,
		        		titles,
		        		descriptions,
		        		trackTypes)
        		.build();
		return expandedPlaylist;
	}

	/**
	 * AudioService is told of the expansion with the playlist as it was before, because
	 * currentPlaylist is replaced only afterwards.
	 */
	private void sendExpandedPlaylistBroadcast(Playlist expandedPlaylist) {
		setStatus(PlaylistStatus.EXPANDED);
		AudioService.onPlaylistExpanded( currentPlaylist);
        if (expandedPlaylist != null){
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;
            intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Reads the persisted status and returns UNKNOWN when none has been written yet; valueOf
	 * throws for a stored string that is not a constant name, though putStatus only writes name().
	 */
	static PlaylistStatus getStatus(Context context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")){
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Any of the three cancellation signals overrides the result, even when a playlist was loaded,
	 * though loadPlaylist may already have notified AudioService.
	 */
	private void loadAndBroadcastPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
		if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())){ 
	        if (loadedPlaylist != null){
	            sendLoadedPlaylistBroadcast(filename, loadedPlaylist);
	        } else {
				// The status left by loadPlaylist (STALE, NOT_FOUND, ERROR_LOADING, or still
				// LOADING when the loader was cancelled or failed without throwing) travels in
				// this broadcast.
				sendFailedToFindPlaylistBroadcast(filename);
	        }
		} else {
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
		}
	}

	/**
	 * currentPlaylist is replaced before broadcasting, so receivers calling getCurrentPlaylist see
	 * the new playlist.
	 */
	private void sendLoadedPlaylistBroadcast(String filename, Playlist loadedPlaylist) {
		if (loadedPlaylist != null){
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = loadedPlaylist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null){
			try {
				// Taken before loading, so the time spent reading the file does not count toward
				// the file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()){
					long filetime = loader.timestamp;
					long timeDiffMilliseconds = now - filetime;
					// For example, with a max age of 86,400,000 and a file timestamp 90,000,000 ms
					// before now, the difference exceeds the limit and the result is STALE. A
					// timestamp in the future gives a negative difference, which is also STALE,
					// and a max age of 0 skips this check.
					if (maxAgeMilliseconds > 0 && (timeDiffMilliseconds < 0
							|| timeDiffMilliseconds > maxAgeMilliseconds)){
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				// Fall through, the status should indicate that.
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Needs a non-null playlist and a non-empty filename, or it falls through to ERROR_SAVING and
	 * an error broadcast. The loader field is replaced by one wrapping the playlist, and while the
	 * status is SAVING onDestroy leaves that loader alone.
	 */
	private void savePlaylist(Playlist playlist, String saveFilename) {
		if (playlist != null && saveFilename != null && !"".equals(saveFilename)){
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null){
				return;
			}
			try {
				loader.save(this, saveFilename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(saveFilename);
				// Returning here skips the error path below, which is reached only on bad input or
				// an IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError( saveFilename, null);
	}

    @Override
    public void onCreate() {
    	super.onCreate();
        // IntentService calls onCreate before any onHandleIntent, so the manager exists before the
        // first broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * commit writes synchronously on the worker thread, so the new status can be read from
     * preferences as soon as setStatus returns.
     */
    private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if (preferences != null){
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null){
				editor.putString(key, value.name());
				editor.commit();
			}
		}
    }

    private void sendFailedToFindPlaylistBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
		
	}

    static boolean isExpanding(Context context) {
    	PlaylistStatus statusSnapshot = getStatus(context);
    	return statusSnapshot == PlaylistStatus.EXPANDING;
	}

	/**
	 * Also true while expanding, as an expansion replaces the playlist.
	 */
	static boolean isLoading(Context context) {
    	PlaylistStatus statusSnapshot = getStatus(context);
    	return statusSnapshot == PlaylistStatus.LOADING
    			|| statusSnapshot == PlaylistStatus.EXPANDING;
	}
    /**
     * Also true while expanding, since an expansion may end in a save.
     */
    static boolean isSaving(Context context) {
    	PlaylistStatus statusSnapshot = getStatus(context);
    	return statusSnapshot == PlaylistStatus.SAVING
    			|| statusSnapshot == PlaylistStatus.EXPANDING;
	}
    
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
    public void onDestroy() {
    	// Runs when the queue empties or after a CANCEL calls stopSelf; a loader that is saving is
    	// not marked cancelled.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())){
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (expander != null && (expander.isRunning() || expander.isPending())){
    		expander.cancel();
    	}
		super.onDestroy();
	}

    /**
     * Handle actions in the provided background thread with the provided
     * parameters.
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
		// Just check for a valid intent;
		if (intent == null) {
		    return;
		}
    	
        // Each branch sets an in-progress status first, so the static checks report it while the
        // work runs.
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
    		setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, a stored playlist older than one day counts as stale.
            final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
            		DateUtils.DAY_IN_MILLIS);
            // A missing or empty filename fails at once, without creating a loader.
            if (filename == null || "".equals(filename)){
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(filename, null);
            } else {
            	loadAndBroadcastPlaylist(filename, maxAgeMilliseconds);
            }
        } else if (ACTION_SAVE.equals(action)) {
    		setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist( currentPlaylist, filename);
        } else if (ACTION_EXPAND.equals(action)) {
    		setStatus(PlaylistStatus.EXPANDING);
    		String playlistId = null;
    		// With no current playlist there is nothing to expand; playlistId stays null, so the
    		// error broadcast has no ID.
    		if (currentPlaylist != null) {
    			playlistId = currentPlaylist.id;
	            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0x0);
	            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0x0);
	            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0x0);
	            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0x0);
	            String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
	            // An empty filename turns saving off. A missing filename keeps the flag, and
	            // savePlaylist then reports ERROR_SAVING.
	            boolean saveAfterExpanding = ""
	            		.equals(saveFilename)
	            		? false : intent
	            			.getBooleanExtra(
	            					EXTRA_SAVE_AFTER_EXPANDING, false);
	            expandPlaylist(
            		playlistId,
            		filesResId,
            		titlesResId,
            		descriptionsResId,
            		trackTypesResId,
            		saveFilename,
            		saveAfterExpanding);
    		} else {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		broadcastError( null, playlistId);
    		}
        } else if (ACTION_CANCEL.equals(action)) {
        	// Cancellation is handled in onStartCommand
        }
    }

	/**
	 * Runs on the main thread for every start, before the intent is queued, so a cancel reaches
	 * the request the worker is handling now. The CANCEL intent still passes to super and later
	 * reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null){
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null){
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null){
					expander.cancel();
				}
				// stopSelf() without a start ID ends the service whatever requests are still
				// queued; onDestroy then repeats the cancellation checks.
				stopSelf();
			}
        }
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Keeps the field and the persisted copy in step; the field feeds broadcasts and the copy
	 * feeds the static checks.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		putStatus( "STATUS", value);
	}
}
