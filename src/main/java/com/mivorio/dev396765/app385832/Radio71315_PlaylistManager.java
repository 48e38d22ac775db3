/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, reports each
 * result as a local broadcast, and stores a status name in SharedPreferences so other components
 * can read progress through getStatus without a service instance. A load reads a file through
 * Playlist.PlaylistLoader, turns it down as STALE when it is older than the allowed age, and keeps
 * the result in the static currentPlaylist. An expand rebuilds that playlist from four
 * string-array resources with Playlist.PlaylistBuilder and can then save it, while a save writes
 * currentPlaylist to a file. A cancel arrives through onStartCommand on the main thread, which
 * sets a flag and marks the running loader or builder cancelled, and onHandleIntent checks these
 * marks once the work returns.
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

public class Radio71315_PlaylistManager extends IntentService {

	/**
	 * In-memory copy of the last status written by setStatus; broadcastError and the not-loaded
	 * broadcast read it, and onDestroy checks it on the main thread while onHandleIntent writes it
	 * on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by onStartCommand on ACTION_CANCEL and never reset, so it stays true for the rest
	 * of this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Loader of the latest load or save; each call replaces it, and onStartCommand and onDestroy
	 * mark it CANCELLED.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	/**
	 * Static, so it is shared across service instances; a successful load or expand sets it, as
	 * does setCurrentPlaylist, and ACTION_EXPAND and ACTION_SAVE read it.
	 */
	private static Playlist currentPlaylist;

	public Radio71315_PlaylistManager() {
		// IntentService uses this string as the name of its worker thread.
		super("Radio71315_PlaylistManager");
	}
	
	/**
	 * Creates an intent that can be used to load a playlist
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Radio71315_PlaylistManager.ACTION_LOAD, null, context, Radio71315_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check, because loadPlaylist compares only
        // positive ages; without this extra onHandleIntent would use the 24-hour default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)(0l));
		return intent;
	}

	/**
	 * Returns null when the loader reports cancelled or failed (status stays at the caller's
	 * LOADING), when the file is stale (STALE), missing (NOT_FOUND) or unreadable (ERROR_LOADING);
	 * otherwise it sets FRESH and returns the playlist.
	 */
	private Playlist loadPlaylist(String filename, final long maxAgeMilliSecs) {
    	Playlist playlist = null;
    	
    	this.playlistFile = new Playlist.PlaylistLoader();
    	
    	if (null != this.playlistFile) {
	    	
	        try {
	        	// The time is taken before the load, so the age is measured from the moment
	        	// loading started.
	        	final long now = System.currentTimeMillis();
	        	this.playlistFile.load(this, filename);
	        	if (this.playlistFile.isCancelled() || this.playlistFile.hasFailed()) {
	        		playlist = null;
		        } else {
		        	final long playlistAge = now - this.playlistFile.timestamp;
		        	if (0 < maxAgeMilliSecs) {
		        		// A negative age, meaning a timestamp in the future, also counts as stale.
		        		// Example: with the default 86,400,000 ms and an age of 90,000,000 ms the
		        		// status becomes STALE and getPlaylist is never called.
		        		if (0 > playlistAge || playlistAge > maxAgeMilliSecs) {
				        	this.setStatus(PlaylistStatus.STALE);
		        			return null;		        			
		        		}
		        	}
		        	playlist = this.playlistFile.getPlaylist(this);
			        this.setStatus(PlaylistStatus.FRESH);
			        // Send the loaded playlist to the audio service for future playback
			        AudioService.onPlaylistLoaded(playlist);
		        }
	        } catch (FileNotFoundException e) {
	        	playlist = null;
	        	this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				playlist = null;
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	return playlist;  
    }

	/**
	 * Gets the current status 
	 */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences prefs = context.getSharedPreferences(STATUS_PREF, MODE_PRIVATE);

    	if (null != prefs && prefs.contains(KEY_STATUS)) {
    		status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	    	
    	return status;
    }

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Lets other classes set the playlist that later ACTION_EXPAND and ACTION_SAVE intents work
	 * on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
    	Radio71315_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
	 * without a save; otherwise the status goes SAVING, then SAVED plus a PLAYLIST_SAVED
	 * broadcast, or ERROR_SAVING on an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
    	if (null == playlist || null == filename || "".equals(filename)) {
    		this.setStatus(PlaylistStatus.ERROR_SAVING);
    		this.broadcastError(filename, null);
    	} else {
        	this.setStatus(PlaylistStatus.SAVING);
    		// Stored in the field so that onDestroy, seeing SAVING, leaves this save running.
    		this.playlistFile = new Playlist.PlaylistLoader(playlist);
    		
    		if (null == this.playlistFile) {
    			return;
    		}
    		
    		try {
    			this.playlistFile.save(this, filename);
	        	this.setStatus(PlaylistStatus.SAVED);
    	        this.broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
	        	this.setStatus(PlaylistStatus.ERROR_SAVING);
	        	this.broadcastError(filename, null);
			}
    	}
	}

	/**
	 * Keeps the field and the preference in step; every call writes the preference synchronously
	 * on the calling thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		this.persistStatus(KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT); 
	       
        intent.putExtra(EXTRA_FILENAME, filename);
          
        broadcastManager.sendBroadcast(intent);
	}
	
	private void persistStatus(String key, PlaylistStatus status) {   
    	SharedPreferences appPrefs = this.getSharedPreferences(STATUS_PREF, MODE_PRIVATE); 
    	if (null != appPrefs) {
	        SharedPreferences.Editor prefsEditor = appPrefs.edit(); 
	        if (null != prefsEditor) {
	            prefsEditor.putString(key, status.name()); 
	            // commit blocks until the value is written, so getStatus in any component reads
	            // the new status right after setStatus returns.
	            prefsEditor.commit();
	        }
    	}
    }
 	
	/**
	 * The status extra comes from the field, so setStatus must be called first, which every caller
	 * here does; a null filename or id simply leaves that extra out.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT); 
	       
        intent.putExtra(EXTRA_STATUS, this.status.name());  
           
        if (null != filename) {
	        intent.putExtra(EXTRA_FILENAME, filename); 
        }
        
        if (null != playlistId) {
	        intent.putExtra(EXTRA_PLAYLIST_ID, playlistId); 
        }
        
        broadcastManager.sendBroadcast(intent);
	}
	
	private static final String APPLICATION_PACKAGE = "com.mivorio.dev396765.app385832";
	static final String STATUS_PREF = APPLICATION_PACKAGE + ".Radio71315.PlaylistManager";
	static final String KEY_STATUS = "STATUS";
	private static final String ACTION_PREFIX = APPLICATION_PACKAGE + ".Radio71315.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";	
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";		
	public static final String EXTRA_STATUS = APPLICATION_PACKAGE + ".PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = APPLICATION_PACKAGE + ".PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = APPLICATION_PACKAGE + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = APPLICATION_PACKAGE + ".PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = APPLICATION_PACKAGE + ".PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = APPLICATION_PACKAGE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = APPLICATION_PACKAGE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";	
	public static final String EXTRA_PLAYLIST_ID = APPLICATION_PACKAGE + ".PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = APPLICATION_PACKAGE + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * 24 x 60 x 60 x 1000 = 86,400,000 ms, used when a load intent carries no
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24l * 60l * 60l * 1000l;
	
	/**
	 * These checks read the persisted status, so they answer even when no service instance is
	 * running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() {
		return Radio71315_PlaylistManager.currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a pending or running load is marked
		// cancelled; a builder is cancelled in either case.
		if (this.status == PlaylistStatus.SAVING) {
			// let a running save finish
		} else {
			if (null != this.playlistFile && (this.playlistFile.isPending() || this.playlistFile.isRunning())) {
				this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (null != this.playlistBuilder && (this.playlistBuilder.isPending() || this.playlistBuilder.isRunning())) {
			this.playlistBuilder.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
		   	if (ACTION_LOAD.equals(action)) {		
				// LOADING is persisted before the filename is checked, so observers see it for the
				// whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
 				final Playlist playlist;		
				if (null == filename || "".equals(filename)) {
					// filename is empty
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				} else {
					playlist = loadPlaylist(filename, maxAgeMilliSecs);        					
  				}  				
				// Cancellation wins over a loaded playlist: currentPlaylist is not replaced, and
				// the status ends as CANCELLED_LOADING.
				if (cancelled || ((null != this.playlistFile) && this.playlistFile.isCancelled()) || ((null != this.playlistBuilder) && this.playlistBuilder.isCancelled())) {
					// loading has been cancelled
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
				} else if (null != playlist) {
					// Broadcast a message for the caller
			        Intent broadcastIntent = new Intent();
			        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
			        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); 
			        // currentPlaylist changes only after a successful load that was not cancelled.
			        currentPlaylist = playlist;		
			        broadcastIntent.putExtra(EXTRA_FILENAME, filename); 
			        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			        broadcastManager.sendBroadcast(broadcastIntent);
					
  				} else {
					// Broadcast a message for the caller
			        Intent broadcastIntent = new Intent();
			        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
			        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);     
			        // The status extra tells receivers why nothing loaded, for example STALE,
			        // NOT_FOUND or ERROR_LOADING.
			        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());  
			        broadcastIntent.putExtra(EXTRA_FILENAME, filename); 
			        broadcastManager.sendBroadcast(broadcastIntent);
  				}
			} else if (ACTION_EXPAND.equals(action)) {		
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expanded = null;
				// Expanding needs a playlist from an earlier load or from setCurrentPlaylist;
				// without one it fails with ERROR_EXPANDING.
				final Playlist playlist = getCurrentPlaylist();
				if (null == playlist) {
					// nothing to expand
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;
				// The ids default to 0, and getStringArray throws Resources.NotFoundException for
				// an id it cannot find, so callers must supply all four extras.
				final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns off the save; a missing (null) filename passes this
				// check, and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if (this.cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlist.id);
					return;
				} else if (null != playlist) {
					final Resources res = this.getResources();
					if (null != res) {						
						// The new playlist keeps the id and name of the source playlist, and lines
						// below copy its image and link data.
						this.playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
						if (null != this.playlistBuilder) {
							final String[] files = res.getStringArray(filesId);
			  				final String[] titles = res.getStringArray(titlesId);
			  				final String[] descriptions = res.getStringArray(descriptionsId);
			  				final String[] trackTypes = res.getStringArray(trackTypesId);   
			  				final Playlist.PlaylistBuilder builder = this.playlistBuilder;
			  				builder.imageUrl = playlist.imageUrl;
			  				builder.image = playlist.image;
			  				builder.link = playlist.link;
			  				builder.info = playlist.info;
			  				// The four arrays go to addTracks in the order files, titles,
			  				// descriptions, track types.
			  				expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
								
						}
					}
				}
										
				if ((null != this.playlistBuilder) && this.playlistBuilder.isCancelled()) {
					// build has been cancelled
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
				} else if (null != expanded) {
					setStatus(PlaylistStatus.EXPANDED);
        			// Let the audio service know the playlist has been expanded
        			AudioService.onPlaylistExpanded(playlist);
        			
					if (null != expanded) {
						// Broadcast a message for the caller
				        Intent broadcastIntent = new Intent();
				        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); 
				        // currentPlaylist is set to the expanded playlist before the broadcast is
				        // sent.
				        currentPlaylist = expanded;		
				        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
				        broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					if (saveAfterExpanding) {
						// Here the status moves EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
						this.savePlaylist(expanded, filename);
					}
				} else {
        			this.setStatus(PlaylistStatus.ERROR_EXPANDING);
        			this.broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
		        this.cancelled = true;
		        if (null != this.playlistFile) {
		        	this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		        }
		        if (null != this.playlistBuilder) {
		        	this.playlistBuilder.cancel();
		        }
		        this.stopSelf();				
			}
		}
		
		// The superclass queues every intent, including ACTION_CANCEL, which then reaches
		// onHandleIntent and does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}

}
