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

/**
 * An {@link IntentService} subclass that handles asynchronous playlist requests
 * (intents). Intents are handled on a single thread. This service provides
 * methods for asynchronous loading of playlist files; expanding a small "templated"
 * playlist into the tracks it contains; saving a playlist; and cancelling
 * whatever operation is in progress.
 * 
 * The outcome of each operation is reported by local broadcasts.
 */
public class Radio71305_PlaylistManager extends IntentService {
    //
    // Actions we handle
    //
    private static final String ACTION_LOAD = "com.mivorio.dev396765.app385832.Radio71305.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev396765.app385832.Radio71305.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev396765.app385832.Radio71305.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev396765.app385832.Radio71305.PlaylistManager.action.CANCEL";

    //
    // Extras we consume
    //
    private static final String EXTRA_FILENAME = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. This fits in int arithmetic before widening to long. It
     * applies only when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_LOAD_LATEST_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;  // 1 day
    
    //
    // Broadcasts we send
    //
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev396765.app385832.Radio71305.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app385832.Radio71305.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app385832.Radio71305.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev396765.app385832.Radio71305.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev396765.app385832.Radio71305.PlaylistManager.broadcast.ERROR";
    
    private static final String EXTRA_STATUS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID";
    //
    private static Playlist lastPlaylist;   // The last playlist successfully loaded or expanded in this process
    /**
     * Status is stored in this preferences file under STATUS_PREFS_KEY, so static readers such as
     * isLoading can query it without a service instance.
     */
    private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.mivorio.dev396765.app385832.Radio71305.PlaylistManager"; 
    private static final String STATUS_PREFS_KEY = "STATUS";

    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    
    // Loader and expander for the playlist
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    
    /**
     * Set from onStartCommand on the main thread and read on the worker thread.
     */
    private volatile boolean cancelled;
    
    //
    // Constructors and methods
    //
	/** Creates a PlaylistManager instance */
	public Radio71305_PlaylistManager() {
		super("Radio71305_PlaylistManager");
	}

	/*
	 * Creates an intent that requests loading of the given playlist file,
	 * without any limit on the age of the file.
	 */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio71305_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the age check in loadPlaylist. Leaving the extra out would apply the one-day
        // default instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	}
	
    /**
     * Loads the playlist presented in the given filename.
     * @param filename
     * @return the playlist 
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        //
        // Load playlist        
        //
 	   	loader = new Playlist.PlaylistLoader();
  	   	Playlist playlist = null;
        if (loader != null) {
            try {
                // Load file and check whether it is fresh enough
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // When interrupted or cancelled, this returns null with the status left at
                // LOADING, and the caller reports the cancellation.
                if ((loader.isCancelled() == false)      // not interrupted...
                 && (loader.hasFailed() == false)) { // ... or cancelled
                    // A non-positive maximum age means any age is accepted
                    long age = now - loader.timestamp;
                    // With a one-day limit (86,400,000 ms), a file stamped 90,000,000 ms ago is
                    // STALE, and so is one stamped in the future (negative age). The null result
                    // is reported as PLAYLIST_NOT_LOADED.
                    if (maxAgeMilliSecs > 0
                     && (age < 0 || age > maxAgeMilliSecs)) {
                       setStatus(PlaylistStatus.STALE);
                       return playlist;
                     }
                    // at this point, checks out: load it
                    playlist = loader.getPlaylist(this);
                    
                    setStatus(PlaylistStatus.FRESH);
                    
                    // AudioService is told before the caller broadcasts PLAYLIST_LOADED and before
                    // lastPlaylist is updated.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException fnf) {
                // A missing file gets its own status, apart from other read failures. This catch
                // must come before the IOException one, its superclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException io) {
                io.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

	/**
	 * Retrieves the status of the playlist manager associated with the
	 * context; local preferences are accessed.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
	    PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
	    // Retrieve preferences
	    SharedPreferences savedPrefs = context.getSharedPreferences(
	                   PLAYLIST_MANAGER_PREFS_NAME,
	                   Context.MODE_PRIVATE);
	    if (savedPrefs != null) {
	        if (savedPrefs.contains(STATUS_PREFS_KEY)) {
                String psName = savedPrefs.getString(STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException for a stored name that is no longer a
                // PlaylistStatus constant, so renaming constants affects values already saved.
                savedStatus = PlaylistStatus.valueOf(psName);
	        }
	    }
	    
	    return savedStatus;
	}

	/**
	 * @return the intent action prefix used when broadcasting 
	 *         progress information back to the application.
	 */
	public static String getActionPrefix() {
		// Action and broadcast names start with this prefix. The extra keys lack the "Radio71305."
		// part and do not.
		return "com.mivorio.dev396765.app385832.Radio71305.PlaylistManager.";
	}

	/* package */ static void setLastPlaylist( Playlist playlist) {
		Radio71305_PlaylistManager.lastPlaylist = playlist;
	}
	/**
	 * Saves the given playlist in the given filename.
	 */
	private void savePlaylist(Playlist playlist,
		String filename) {
	    // Null or empty input fails at once with ERROR_SAVING. The error broadcast carries no
	    // filename when it is null.
	    if (playlist == null
	     || filename == null
	     || "".equals(filename)) {
	        setStatus(PlaylistStatus.ERROR_SAVING);
	        broadcastError(filename, null);
	        return;
	    }
	    
	    // Persisted before writing so isSaving reports true meanwhile. onDestroy also skips
	    // cancelling the loader in this state.
	    setStatus(PlaylistStatus.SAVING);
	    
	    // Replaces any loader left from an earlier load, so a later cancel targets this save.
	    loader = new Playlist.PlaylistLoader(playlist);
	    if (loader == null) {
            return;
	    }
	    
	    try {
	        loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
	        broadcastPlaylistSaved(filename);
	    } catch (IOException io) {
	        io.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
	        broadcastError(filename, null);
	    }
	    
	}     

    /**
     * Sets the internal status. Also saves the status in local preferences,
     * so that it can be read through the context.
     */
    private void setStatus(PlaylistStatus newStatus) {
	   status = newStatus;
       // Every change is committed to preferences before returning, so readStatus sees it at once.
       saveStatus(STATUS_PREFS_KEY, newStatus);
    } 
    /**
     * Broadcast that the given playlist has been saved into the given filename
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);        
    }
    private void saveStatus(String key, PlaylistStatus newStatus) {
		 SharedPreferences prefs = getSharedPreferences(
		                    PLAYLIST_MANAGER_PREFS_NAME,
		                    Context.MODE_PRIVATE);
		 if (prefs != null) {
		     SharedPreferences.Editor editor = prefs.edit();
		     if (editor != null) {
		         editor.putString(key, newStatus.name());
		         // commit blocks until written. Status changes from intent handling happen on the
		         // worker thread.
		         editor.commit();
		     }
		 }
    }
	
	/**
	 * Broadcast an error, together with the current status.
	 * <p>
	 * The filename identifies the file that was the subject of the load/save
	 * operation in question.
	 * The playlist id identifies the playlist that was the subject of the expand
	 * operation in question.
	 */
	private void broadcastError(String filename, String playlistId) {
	    
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell failures apart by this name, such as ERROR_SAVING or CANCELLED_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);        
	    
	}
	
	/** 
	 * Use to determine if an expand of last known playlist is in progress.
	 */
	static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

	/** 
	 * Use to determine if a loading or expanding of any playlist is in progress.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
        // An expand counts as loading too.
        return (   (currentStatus == PlaylistStatus.LOADING) 
        		|| (currentStatus == PlaylistStatus.EXPANDING)
        		);
    }
	
	/** 
	 * Use to determine if saving or expanding of a playlist is in progress.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
        // EXPANDING counts as saving because an expand may be followed by saving its result.
        return (   (currentStatus == PlaylistStatus.SAVING) 
        		|| (currentStatus == PlaylistStatus.EXPANDING)
        		);
    }
	/**
	 * @return the last playlist loaded or expanded.
	 */
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate() {
	    super.onCreate();
	    broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * {@inheritDoc}
	 */
    @Override
    public void onDestroy() {
        // Unless the status is SAVING, a loader still loading or saving is marked CANCELLED when
        // the service is destroyed.
        if ((status != PlaylistStatus.SAVING)
                && (loader != null)
                && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null 
         && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * Handle the given intent, and perform corresponding task.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
           final String filename = intent.getStringExtra(EXTRA_FILENAME);
           final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                                                            DEFAULT_LOAD_LATEST_MAX_AGE_MILLISECS);
           // LOADING is recorded before validation, so an empty filename still goes from LOADING
           // to ERROR_LOADING.
           setStatus(PlaylistStatus.LOADING);
           if (filename == null || "".equals(filename)) {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
               return;
           }
           Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);

           // Cancellation outranks the result. A playlist loaded just before the cancel is
           // reported as CANCELLED_LOADING and not kept in lastPlaylist.
           if (cancelled
            || (loader != null && loader.isCancelled())
            || (expander != null && expander.isCancelled())) {
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filename, null);
           } else {
                // Either invoke the right call back for the given playlist, or don't -- fail
        	   if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                       Intent newi = new Intent();
                       newi.setAction(BROADCAST_PLAYLIST_LOADED);
                       newi.addCategory(Intent.CATEGORY_DEFAULT);
                       // lastPlaylist becomes the template for the next ACTION_EXPAND and the
                       // source for ACTION_SAVE.
                       lastPlaylist = loadedPlaylist;
                       newi.putExtra(EXTRA_FILENAME, filename);
                       newi.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                       broadcaster.sendBroadcast(newi);
                    }
                   
        	   } else {
                   Intent newi = new Intent();
                   newi.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                   newi.addCategory(Intent.CATEGORY_DEFAULT);
                   // Carries the status loadPlaylist left, for example STALE or NOT_FOUND.
                   newi.putExtra(EXTRA_STATUS, status.name());
                   newi.putExtra(EXTRA_FILENAME, filename);
                   broadcaster.sendBroadcast(newi);
                   
        	   }
           }
        } else if (ACTION_EXPAND.equals(action)) {
        	Playlist expandedPlaylist = null;
            setStatus(PlaylistStatus.EXPANDING);
            // The last playlist serves as the template to expand
            final Playlist template = lastPlaylist;
            if (template != null) {
                final String ref = template.id;
                // Extract parameters
                 int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                 int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                 int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                 int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                 String filename = intent.getStringExtra(EXTRA_FILENAME);
                 // An empty filename disables saving even when EXTRA_SAVE_AFTER_EXPANDING is true.
                 boolean saveExpanded = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, template.id);
                    return;
                } else if (template != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                    	// The builder takes the template's id and title. Description, image,
                    	// author and link are copied below.
                    	expander = new Playlist.PlaylistBuilder(template.id, template.title);
                    	if (expander != null) {
                        	//
                        	// At this point, we have a template
                    		// Retrieve all the data needed, and expand into a single playlist.
                    		//
                           String[] files = resources.getStringArray(filesResId);
                           String[] titles = resources.getStringArray(titlesResId);
                           String[] descriptions = resources.getStringArray(descriptionsResId);
                           String[] trackTypes = resources.getStringArray(typesResId);

                    		expander.description = template.description;
                    		
                    		expander.imageUrl = template.imageUrl;
                    		expander.author = template.author;
                    		expander.link = template.link;
                    		
                    		expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    	}
                    }
                }

                // A cancel arriving through onStartCommand during the expand takes priority over a
                // built result.
                if (expander != null
                 && expander.isCancelled() == true) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, ref);
                } else if (expandedPlaylist != null) {
                   setStatus(PlaylistStatus.EXPANDED);
                   
                   // AudioService receives the template, not the expanded playlist.
                   AudioService.onPlaylistExpanded(template);
                   
                   // Report to activity
                    if (expandedPlaylist != null) {
                       Intent newi = new Intent();
                       newi.setAction(BROADCAST_PLAYLIST_EXPANDED);
                       newi.addCategory(Intent.CATEGORY_DEFAULT);
                       // The expanded playlist replaces the template as lastPlaylist, so a later
                       // expand starts from it.
                       lastPlaylist = expandedPlaylist;
                       newi.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                       broadcaster.sendBroadcast(newi);
                   }
                   
                   // Save if required
                   if (saveExpanded) {
                	   // savePlaylist sends its own PLAYLIST_SAVED or ERROR broadcast, after
                	   // PLAYLIST_EXPANDED.
                	   savePlaylist(expandedPlaylist, filename);
                	   // broadcast reporting will be done in the save method
                   }
                   
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, ref);
                }
            } else {
                // No playlist has been loaded or expanded in this process, so the error carries
                // neither filename nor id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever lastPlaylist holds. With none, savePlaylist reports ERROR_SAVING.
            savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Cancel requests are handled here, as soon as they arrive,
    	// rather than after the queued intents have been handled.
        if ((intent != null)
         && ACTION_CANCEL.equals(intent.getAction())) {
        	// This runs on the main thread while the worker may be inside onHandleIntent. The
        	// worker sees the cancel through this volatile flag and the loader and expander
        	// states.
        	cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
        	// Ignore any further operations
            this.stopSelf();
        }    
        // The cancel intent is still queued, and onHandleIntent does nothing for ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
