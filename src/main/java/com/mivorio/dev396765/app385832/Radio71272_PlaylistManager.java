/*
 * An IntentService that loads, expands and saves one shared Playlist on its worker thread, driven
 * by LOAD, EXPAND, SAVE and CANCEL actions. Each step records a PlaylistStatus both in a volatile
 * field and in private SharedPreferences, so static helpers such as isLoading can read progress
 * from anywhere with only a Context. Results go out as local broadcasts for loaded, not loaded,
 * expanded, saved and error. The playlist sits in a static field that EXPAND and SAVE read, so a
 * successful LOAD or a setPlaylist call must come first. CANCEL is acted on in onStartCommand,
 * which sets flags the worker checks.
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

public class Radio71272_PlaylistManager extends IntentService {

	/**
	 * Process-wide, not per instance; written by setPlaylist, a successful LOAD and a successful
	 * EXPAND, and read by EXPAND and SAVE.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Last status set on this instance; broadcastError and the not-loaded broadcast send its name,
	 * and onDestroy reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy touch it on the main thread while
	 * onHandleIntent uses it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set by CANCEL and never cleared in this class.
	 */
	private volatile boolean cancelled;
	/**
	 * Created in onCreate; every broadcast method uses it, so none may run before onCreate.
	 */
	private LocalBroadcastManager broadcaster;

	public Radio71272_PlaylistManager() {
		super(Radio71272_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * Passes a max age of 0, which loadPlaylist treats as no age limit; an intent without the
	 * extra would get one day instead.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(context, Radio71272_PlaylistManager.class);
		intent.setAction("com.mivorio.dev396765.app385832.Radio71272.PlaylistManager.action.LOAD");
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns the playlist only when the loader finished without cancel or failure and the file is
	 * fresh enough; otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING, or left
	 * at LOADING when the loader was cancelled or failed without an exception.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
		Playlist ret = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long pt = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// The start time is taken before load, so age is measured from when loading
					// began; e.g. a maximum of 86,400,000 ms and a timestamp 90,000,000 ms before
					// that gives STALE, as does a timestamp in the future, unless the maximum is 0
					// or less.
					long ageMilliseconds = pt - playlistLoader.timestamp;
					// If the file is not too old...
					if (maxAgeMilliseconds <= 0L
							|| (!(ageMilliseconds < 0L)
									&& !(ageMilliseconds > maxAgeMilliseconds))) {
						ret = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent stores the result in
						// loadedPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(ret);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return ret;
	}

	/**
	 * Reads the status last persisted by any instance, or UNKNOWN when none is stored; valueOf
	 * throws IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus loadStatus(ContextWrapper ctx) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(
				"com.mivorio.dev396765.app385832.Radio71272.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			ret = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		return ret;
	}
	
	public static String getActionPrefix() {
		return "com.mivorio.dev396765.app385832.Radio71272.PlaylistManager.";
	}

	/**
	 * Replaces the shared playlist that EXPAND and SAVE act on, with no status change or
	 * broadcast.
	 */
	static void setPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty file name goes straight to ERROR_SAVING; an IOException
	 * falls through to the same error path, and only success returns early after the saved
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the same field as the load loader, and onDestroy does not cancel it while
			// status is SAVING.
			playlistLoader =
					new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
				return;
			try {
				playlistLoader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * Writes with commit, which is synchronous, so a static reader such as isLoading sees the
	 * change as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);		
	}
	
	private void broadcastPlaylistSaved(String fileName) {
    	Intent intent = new Intent();
    	intent.setAction("com.mivorio.dev396765.app385832.Radio71272.PlaylistManager.broadcast.PLAYLIST_SAVED");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
   		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", fileName);
   		broadcaster.sendBroadcast(intent);		
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = 
				getSharedPreferences("com.mivorio.dev396765.app385832.Radio71272.PlaylistManager",
						Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status name so receivers can tell which step failed; file name and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
    	Intent intent = new Intent();
    	intent.setAction("com.mivorio.dev396765.app385832.Radio71272.PlaylistManager.broadcast.ERROR");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
   		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS", status.name());
   		if (fileName != null)
   			intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", fileName);
   		if (playlistId != null)
   			intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID", playlistId);
   		broadcaster.sendBroadcast(intent);		
	}

	static Playlist getPlaylist() {
		return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return loadStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = loadStatus(ctx);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING also returns true here, so during an expand isLoading and isSaving are both true.
	 */
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = loadStatus(ctx);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);		
	}

	/**
	 * The loader is cancelled only when status is not SAVING, while a pending or running expander
	 * is cancelled regardless of status.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null
					&& (playlistLoader.isPending() || playlistLoader.isRunning()))
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
	    super.onDestroy();
	}

	/**
	 * IntentService calls this on one worker thread, one intent at a time, in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		if ("com.mivorio.dev396765.app385832.Radio71272.PlaylistManager.action.LOAD".equals(action)) {
			// Set before the extras are checked, so isLoading reports true until the status
			// changes again, even for a bad file name.
			setStatus(PlaylistStatus.LOADING);
			final String fileName = 
	                intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME");
			// The one-day default applies only when the extra is missing.
			final long maxAgeMilliseconds =
                intent.getLongExtra(
                        "com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
			Playlist playlist = null;
            if (fileName == null || "".equals(fileName)) {
            	setStatus(PlaylistStatus.ERROR_LOADING);
            	broadcastError(fileName, null);
            } else {
            	playlist = loadPlaylist(fileName, maxAgeMilliseconds);
            	// Cancellation is checked after the load returns, through the service flag or
            	// either helper's own state, so a cancel arriving after loading finished still
            	// reports CANCELLED_LOADING and the playlist is not stored.
            	if (cancelled 
            			|| (playlistLoader != null 
            					&& playlistLoader.isCancelled())
            			|| (playlistExpander != null 
            					&& playlistExpander.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
            	} else if (playlist != null) {
    				if (playlist != null) {
    			    	Intent loadedIntent = new Intent();
    			    	loadedIntent.setAction("com.mivorio.dev396765.app385832.Radio71272.PlaylistManager.broadcast.PLAYLIST_LOADED");
    			    	loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			    	// Stored before the broadcast goes out, so a receiver calling getPlaylist
    			    	// sees the new playlist.
    			    	loadedPlaylist = playlist;
    			   		loadedIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", fileName);
    			   		loadedIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
    			   		broadcaster.sendBroadcast(loadedIntent);
    				}
            	} else {
            		// Get the reason why it wasn't loaded. (not found, too
            		// old, etc.)
        	    	Intent notLoadedIntent = new Intent();
        	    	// The status extra gives the reason, such as STALE, NOT_FOUND, ERROR_LOADING,
        	    	// or LOADING when the loader failed without an exception.
        	    	notLoadedIntent.setAction("com.mivorio.dev396765.app385832.Radio71272.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	    	notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	   		notLoadedIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS", status.name());
        	   		notLoadedIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", fileName);
        	   		broadcaster.sendBroadcast(notLoadedIntent);
            	}
            }
		} else if ("com.mivorio.dev396765.app385832.Radio71272.PlaylistManager.action.EXPAND".equals(action)) {
			// Rebuilds the shared playlist from four parallel string-array resources named by the
			// intent, keeping the original id, name, info, options, shuffle mode and repeat mode.
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist unexpandedPlaylist = loadedPlaylist;
			if (unexpandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else {
				Playlist playlist = null;
				String playlistId = unexpandedPlaylist.id;
				// A missing id defaults to 0; getStringArray throws Resources.NotFoundException
				// for an id with no resource.
				int filesResId =
		                intent.getIntExtra(
		                        "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId =
		                intent.getIntExtra(
		                        "com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId =
		                intent.getIntExtra(
		                        "com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId =
		                intent.getIntExtra(
		                        "com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String fileName = 
		                intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME");
				// Needs the flag plus a file name that is not empty; a null name passes this test,
				// and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpand = !"".equals(fileName)
						&& intent.getBooleanExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				// A cancel received before building starts reports CANCELLED_EXPANDING and returns
				// without reading resources.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylist.id);
					return;
				} else if (unexpandedPlaylist != null) {
					Resources r = getResources();
					if (r != null) {
						playlistExpander = new Playlist.PlaylistBuilder(
								unexpandedPlaylist.id, unexpandedPlaylist.name);
						if (playlistExpander != null) {
							String[] files =
									r.getStringArray(filesResId);
							String[] titles =
									r.getStringArray(titlesResId);
							String[] descriptions =
		                    		r.getStringArray(descriptionsResId);
							String[] trackTypes =
									r.getStringArray(trackTypesResId);
							playlistExpander.info = unexpandedPlaylist.info;
							playlistExpander.options = unexpandedPlaylist.options;
							playlistExpander.shuffleMode = unexpandedPlaylist.shuffleMode;
							playlistExpander.repeatMode = unexpandedPlaylist.repeatMode;
							playlist = playlistExpander.
									addTracks(files, titles,
											descriptions, trackTypes).build();
						}
					}
				}
				// The expander's own cancel state is checked after build, so a cancel during
				// building drops the result.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
			    	// AudioService gets the unexpanded playlist, since loadedPlaylist is replaced
			    	// only a few lines below.
			    	AudioService.onPlaylistExpanded(unexpandedPlaylist);
					if (playlist != null) {
				    	Intent loadedIntent = new Intent();
				    	loadedIntent.setAction("com.mivorio.dev396765.app385832.Radio71272.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				    	loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    	loadedPlaylist = playlist;
				   		loadedIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				   		broadcaster.sendBroadcast(loadedIntent);
					}
					// Runs after the expanded broadcast, moving status from EXPANDED to SAVING,
					// then SAVED or ERROR_SAVING.
					if (saveAfterExpand) {
						savePlaylist(playlist, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} 
		} else if ("com.mivorio.dev396765.app385832.Radio71272.PlaylistManager.action.SAVE".equals(action)) {
			// Saves whatever loadedPlaylist holds; null produces ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			String fileName =
	                intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME");
			savePlaylist(loadedPlaylist, fileName);
		} else if ("com.mivorio.dev396765.app385832.Radio71272.PlaylistManager.action.CANCEL".equals(action)) {
			// Actual cancelling is done in onStartCommand.
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, so
	 * CANCEL reaches running work instead of waiting behind it; stopSelf then leads to onDestroy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev396765.app385832.Radio71272.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
