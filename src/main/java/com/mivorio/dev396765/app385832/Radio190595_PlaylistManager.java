/*
 * Runs playlist jobs one at a time on an IntentService worker thread. A load reads a playlist file
 * through a PlaylistLoader. An expand rebuilds the current playlist from string-array resources
 * through a PlaylistBuilder and can then save it. A save writes the current playlist to a file.
 * Each step records a PlaylistStatus in a volatile field and in private SharedPreferences, so the
 * static isLoading, isExpanding and isSaving checks can read it from any context, and results go
 * out as local broadcasts carrying the file name, playlist id or status name.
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

public class Radio190595_PlaylistManager extends IntentService {
	
  private static final String BROADCAST_PREFIX = "com.mivorio.dev396765.app385832.Radio190595.PlaylistManager.broadcast.";
	
  /**
   * Sent through LocalBroadcastManager, so only receivers registered in this process get them;
   * every broadcast also carries CATEGORY_DEFAULT.
   */
  public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
  public static final String EXTRA_FILENAME = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_STATUS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String ACTION_PREFIX = "com.mivorio.dev396765.app385832.Radio190595.PlaylistManager.action.";	
  /**
   * Private, so callers outside the class build these intents by hand or through createLoadIntent.
   */
  private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
  /**
   * Static, so it outlives a single service instance; load and expand replace it after success,
   * and expand and save read it as their input.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Volatile because onStartCommand and onDestroy read them on the main thread while
   * onHandleIntent replaces them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  private static final String PERSISTENCE_STORE_NAME = "com.mivorio.dev396765.app385832.Radio190595.PlaylistManager";
  private static final String PERSISTED_STATUS_KEY = "STATUS";
  
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Only ever set to true, in onStartCommand, so once a cancel arrives every later job on this
   * instance reports a cancelled load or expand.
   */
  private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;
	
	public Radio190595_PlaylistManager() {
		super("Radio190595_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist skip the staleness check, so the file is used however old
	 * it is; the 24-hour default in onHandleIntent applies only when the extra is absent.
	 */
	static Intent createLoadIntent(Context aUIThreadContext, String playlistFileName) {
		Intent intent = new Intent(ACTION_LOAD, null, aUIThreadContext, Radio190595_PlaylistManager.class);
		intent.putExtra(Radio190595_PlaylistManager.EXTRA_FILENAME, playlistFileName);
		intent.putExtra(Radio190595_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
		
		return intent;
	}
	
    /**
     * Returns null when loading is cancelled or fails, or the file is stale, missing or
     * unreadable. Cancellation and loader failure leave the status at LOADING for onHandleIntent
     * to report.
     */
    private Playlist loadPlaylist(String fileName, final long maxAgeInMillis) {
 	
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return result;
        }

        try {
            long startTime = System.currentTimeMillis();
            loader.load(this, fileName);
            if (!(loader.isCancelled() || 
                loader.hasFailed())) {
                // Age runs from the loader's timestamp to the start of loading. With the
                // 86,400,000 ms default, a start of 90,000,000 and a timestamp of 0 gives
                // 90,000,000, which is over the limit, so the result is STALE. A timestamp later
                // than the start gives a negative age, which also counts as stale.
                long deltaLoadTimeInMillis = (startTime - loader.timestamp);
                if ((maxAgeInMillis > 0) && 
                    (deltaLoadTimeInMillis < 0l || 
                    deltaLoadTimeInMillis > maxAgeInMillis)) { 
                    setStatus(PlaylistStatus.STALE);                
                    return result;                    
                } 
                // FRESH is set and AudioService is told before onHandleIntent publishes
                // currentPlaylist and sends the broadcast.
                result = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result); 
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so its catch must come first for
            // a missing file to get NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }
	
	/**
	 * Reads the last status any run persisted, which can outlive the service; returns UNKNOWN when
	 * nothing has been written yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
        SharedPreferences prefs = context.getSharedPreferences(PERSISTENCE_STORE_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PERSISTED_STATUS_KEY)) {
        	result = PlaylistStatus.valueOf(prefs.getString(PERSISTED_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        
        return result;
	}	
	
	public static String getActionPrefix() {
		return "com.mivorio.dev396765.app385832.Radio190595.PlaylistManager.";
	}	
	
	static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;	    
	}


    /**
     * A null playlist or a null or empty file name goes straight to ERROR_SAVING plus an error
     * broadcast; success returns early so that path is skipped.
     */
    private void savePlaylist(Playlist existingPlaylist, String destinationFilename) {
        if (existingPlaylist != null && 
            destinationFilename != null && 
            !"".equals(destinationFilename)) {            
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(existingPlaylist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, destinationFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(destinationFilename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(destinationFilename, null);        
    }

    /**
     * Every status change is written through to preferences, so the static status checks see it
     * without a reference to the running service.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	saveStatus(PERSISTED_STATUS_KEY, newStatus);
    }   	
    
    private void broadcastPlaylistSaved(String fileName) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(Radio190595_PlaylistManager.EXTRA_FILENAME, fileName);
    	broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * commit() writes synchronously, so the new value is on disk before the worker thread moves to
     * its next step.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PERSISTENCE_STORE_NAME, 0 /* private */);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(key, value.name());
                ed.commit();
            }
        }

    }   

    /**
     * Broadcast error broadcast with extras 
     *   EXTRA_STATUS
     *   EXTRA_FILENAME (optional)
     *   EXTRA_PLAYLIST_ID (optional)
     */
    private void broadcastError(String filename, String playlistID) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// Callers set the status first, so the broadcast reports the failure that caused it.
    	intent.putExtra(Radio190595_PlaylistManager.EXTRA_STATUS, status.name());
    	if (filename != null) {
    		intent.putExtra(Radio190595_PlaylistManager.EXTRA_FILENAME, filename);	
    	}    	
    	if (playlistID != null) {
    		intent.putExtra(Radio190595_PlaylistManager.EXTRA_PLAYLIST_ID, playlistID);	
    	}
    	broadcastManager.sendBroadcast(intent);        
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both checks are true during
     * an expand.
     */
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A loader is left running while the status is SAVING, so tearing the service down does
        // not mark a save in progress as cancelled.
        if (status != PlaylistStatus.SAVING && 
            loader != null &&
            (loader.isPending() || 
             loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null &&
            (expander.isPending() || 
             expander.isRunning()) ) {
            expander.cancel();
        }
        
        super.onDestroy();
    }

    /*
     * onHandleIntent() - runs on worker thread
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        
        if (intent == null) {
            return;
        }
                                
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted before any validation, so it stays visible to isLoading for the
            // whole attempt.
            setStatus(PlaylistStatus.LOADING);

            String fileName = intent.getStringExtra(Radio190595_PlaylistManager.EXTRA_FILENAME);
            // The default is 1000 × 60 × 60 × 24 = 86,400,000 ms, or one day, used only when the
            // intent carries no max-age extra.
            long maxAgeInMillis = intent.getLongExtra(Radio190595_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1000l * 60 * 60 * 24);
            if (fileName == null ||
                "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }            
            
            Playlist playlist = loadPlaylist(fileName, maxAgeInMillis); 
            // Cancellation is checked after loading and wins even if a playlist came back, so a
            // cancelled load never replaces currentPlaylist.
            if (cancelled || (
                (loader != null &&
                    loader.isCancelled()) ||
                (expander != null &&
                    expander.isCancelled()) )
               ) {
                setStatus(PlaylistStatus.CANCELLED_LOADING); 
                broadcastError(fileName, null);             
            } 
            else if (playlist != null) {
            	if (playlist != null) {
            		Intent broadcastIntent = new Intent();
            		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		// The playlist is published before the broadcast, so receivers that call
            		// getCurrentPlaylist get the new one.
            		currentPlaylist = playlist;
            		broadcastIntent.putExtra(Radio190595_PlaylistManager.EXTRA_FILENAME, fileName);	
            		broadcastIntent.putExtra(Radio190595_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);	            		
            		broadcastManager.sendBroadcast(broadcastIntent);    			
            	}            	
            } 
            else {                
            	Intent broadcastIntent = new Intent();
            	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            	// Carries the status loadPlaylist left behind: STALE, NOT_FOUND or ERROR_LOADING,
            	// or still LOADING when the loader failed.
            	broadcastIntent.putExtra(Radio190595_PlaylistManager.EXTRA_STATUS, status.name());
            	broadcastIntent.putExtra(Radio190595_PlaylistManager.EXTRA_FILENAME, fileName);	
            	broadcastManager.sendBroadcast(broadcastIntent);
            }

        } else if (ACTION_EXPAND.equals(action)) {            
            setStatus(PlaylistStatus.EXPANDING);
            
            // Expansion starts from whatever load or a previous expand left in the static field;
            // without one it fails at once.
            Playlist existingPlaylist = currentPlaylist;
            if (existingPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistID = existingPlaylist.id;
            // These IDs name four parallel string-array resources. Each one supplies a field per
            // track: files, titles, descriptions and track types.
            int filesResID = intent.getIntExtra(Radio190595_PlaylistManager.EXTRA_FILES_RES_ID, 0);
            int titlesResID = intent.getIntExtra(Radio190595_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
            int descriptionsResID = intent.getIntExtra(Radio190595_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResID = intent.getIntExtra(Radio190595_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
            String destinationFilename = intent.getStringExtra(Radio190595_PlaylistManager.EXTRA_FILENAME);
            // A null file name passes the empty-string test, and savePlaylist then rejects it with
            // ERROR_SAVING.
            boolean saveAfterExpanding = (!"".equals(destinationFilename)) && 
                    intent.getBooleanExtra(Radio190595_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expandedPlaylist = null;
            if (!cancelled) {                
                if (existingPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The builder keeps the existing id and name and copies artist, artwork,
                        // album and genre, so only the track list comes from the resources.
                        expander = new Playlist.PlaylistBuilder(existingPlaylist.id, existingPlaylist.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResID);
                            String[] titles = res.getStringArray(titlesResID);
                            String[] descriptions = res.getStringArray(descriptionsResID);
                            String[] trackTypes = res.getStringArray(trackTypesResID);
                            expander.artist = existingPlaylist.artist;
                            expander.artwork = existingPlaylist.artwork;
                            expander.album = existingPlaylist.album;
                            expander.genre = existingPlaylist.genre;
                            expandedPlaylist = expander.addTracks(files, 
                                    titles, 
                                    descriptions, 
                                    trackTypes).build();
                        }
                    }
                }                        
               
            } else {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING); 
                broadcastError(null, playlistID);
                return;
            }            
            
            // The builder can be cancelled from onStartCommand while build() runs, so cancellation
            // is checked again before the result is used.
            if (!(expander != null && 
                    expander.isCancelled())) {
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(existingPlaylist);
                    if (expandedPlaylist != null) {
                		Intent broadcastIntent = new Intent();
                		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                		// currentPlaylist is replaced before the broadcast, so receivers read the
                		// expanded playlist.
                		currentPlaylist = expandedPlaylist;
                		broadcastIntent.putExtra(Radio190595_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);	            		
                		broadcastManager.sendBroadcast(broadcastIntent);    			
                	}                  
                    // Saving runs after EXPANDED is set and broadcast, so SAVING then SAVED or
                    // ERROR_SAVING overwrite the persisted EXPANDED status.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, destinationFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            } else {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistID);

            }

        } else if (ACTION_SAVE.equals(action)) {
            // SAVING is persisted even when savePlaylist then rejects the input and moves the
            // status to ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String destinationFilename = intent.getStringExtra(Radio190595_PlaylistManager.EXTRA_FILENAME);
            savePlaylist(currentPlaylist, destinationFilename);

        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand()
        }

    }    

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    // Runs on the main thread before the intent is queued, so a cancel reaches the loader and
	    // builder while the worker thread is still busy with an earlier job.
	    String action = (intent != null) ? intent.getAction() : null;
	    if (ACTION_CANCEL.equals(action)) {
	        cancelled = true;
	        if (loader != null) {
	            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;	            
	        }
	        if (expander != null) {
	            expander.cancel();
	        }
	        // stopSelf() leads to onDestroy, which cancels again any loader or builder still
	        // pending or running.
	        stopSelf();
	    }

		// The cancel intent is still passed on and queued; onHandleIntent then does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}	
	
}
