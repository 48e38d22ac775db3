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
 * Requests are handled one at a time on a worker thread, except CANCEL, which onStartCommand acts
 * on at once. Status is also persisted so other components can read it through the static helpers
 * without this instance.
 */
public class Radio71261_PlaylistManager extends IntentService {

	//*****
	// Instance (not static) data members
	
	// Reference to PlaylistLoader used to load or save a playlist
	private volatile Playlist.PlaylistLoader store;
	
	// Reference to PlaylistBuilder used to expand a playlist
	private volatile Playlist.PlaylistBuilder expander;
		
	// Current status of playlist manager
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// True once a CANCEL request has been received; never reset
	private volatile boolean cancelled;

	// Preference name
	private static final String PREFS_NAME = "com.mivorio.dev396765.app385832.Radio71261.PlaylistManager";
	
	// Preference key for the stored status
	private static final String PREF_STATUS = "STATUS";
	
	// Action base names
	private static final String ACTION_BASE = "com.mivorio.dev396765.app385832.Radio71261.PlaylistManager";
	private static final String ACTION_LOAD = ACTION_BASE + ".action.LOAD";
	private static final String ACTION_EXPAND = ACTION_BASE + ".action.EXPAND";
	private static final String ACTION_SAVE = ACTION_BASE + ".action.SAVE";
	private static final String ACTION_CANCEL = ACTION_BASE + ".action.CANCEL";
	
	// Broadcast action names
	private static final String BROADCAST_LOADED = ACTION_BASE + ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED = ACTION_BASE + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EXPANDED = ACTION_BASE + ".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_SAVED = ACTION_BASE + ".broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_BASE + ".broadcast.ERROR";
	
	// Attribute names for Intent extras
	private static final String EXTRA_FILENAME = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS";	
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Local broadcast manager for sending broadcasts to components within this application
	private LocalBroadcastManager broadcastManager;
	
	// A shared (static) copy of the currently loaded playlist, if any
	private static Playlist sharedPlaylist;
	
	
	//*****
	// CONSTRUCTOR
	
	public Radio71261_PlaylistManager() {
		super("Radio71261_PlaylistManager");
	}

	
	//*****
	// STATIC PUBLIC METHODS
	
	public static String getActionPrefix() {
		
		return ACTION_BASE + ".";
	}

	
	// Create a LOAD intent using intent extra options
	static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent(ACTION_LOAD, null, context, Radio71261_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept a file of any age; without this extra the LOAD
		// handler falls back to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		// Return the initialized Intent
		return intent;
		
	}

	
	// Get the stored playlist status, if any
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		// Start with UNKNOWN and change to stored value, if any
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Get the preferences for this code unit
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		// Look up the stored status name, if any, and return an equivalent enum value
		if (settings != null && settings.contains(PREF_STATUS)) {
			// A stored name that matches no PlaylistStatus constant makes valueOf throw
			// IllegalArgumentException.
			status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
		
	}
	
	
	// Return true if playlist manager is in the process of expanding a playlist
	static boolean isExpanding(ContextWrapper context) {
		
		return readStatus(context) == PlaylistStatus.EXPANDING;
		
	}
	
	
	// Return true if playlistManager is in the process of loading or expanding a playlist
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		
	}
	
	
	// Return true if playlist manager is in the process of saving or expanding a playlist
	static boolean isSavingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		
	}
	
	
	static Playlist getSharedPlaylist() {
		
		return sharedPlaylist;
		
	}
	
	
	// Set the shared copy of the current playlist
	static void setSharedPlaylist(Playlist playlist) {
	
		// Save a shared reference to the specified playlist
		sharedPlaylist = playlist;
		
	}
	

	//*****
	// IMPLEMENTATION OF METHODS THAT OVERRIDE METHODS IN PARENT CLASSES
	
	// Called by the system when service is called for first time
	@Override
	public void onCreate() {
	
		super.onCreate();
		
		// Get local broadcast manager used to send messages to listeners in this application
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
	}

    // Called by the system to notify a Service that it is no longer used and is being removed
	@Override
    public void onDestroy() {

		// Cancel a loader operation that's in progress, unless the playlist is being saved
		if (status != PlaylistStatus.SAVING && store != null) {      
			// A save in progress is left alone; only opening or reading is cut short.
			if (store.isPending() || store.isRunning()) {
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
        
        // Cancel a playlist build that's in progress
        if (expander != null) {        	
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
        
        super.onDestroy();
        
    }

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				
				// This will be changed to CANCELLED_LOADING upon cancellation
				setStatus(PlaylistStatus.LOADING);
				
				// Extract the extra data from the Intent
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default 86400000 ms = 24 * 60 * 60 * 1000, one day. Zero or a negative value
				// disables the age check.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); 
				// Load the playlist
				if (filename != null && !"".equals(filename)) {
					
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Cancellation was signaled
					if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						
					}
					// Loader failed to return a playlist for some other reason
					else if (playlist == null) {
						
								
						// Create the Intent that sends back result
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_NOT_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Add the result parameters: the status and the filename
						loadedIntent.putExtra(EXTRA_STATUS, status.name());
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						
						// Broadcast the response to those who've registered         
						broadcastManager.sendBroadcast(loadedIntent);	
																				
					}
					// Loading succeeded
					else {
						
						if (playlist != null) {
						
							// Create the Intent that sends back result
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Set before broadcasting so receivers can read it through
							// getSharedPlaylist. The status stays FRESH from loadPlaylist.
							sharedPlaylist = playlist;
							
							// Add the result parameters: the filename and the playlist ID
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							// Broadcast the result so anyone registered for it can receive
							broadcastManager.sendBroadcast(loadedIntent);	
														
						}
					}
				}
				else {
					
					// A null or empty filename never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// Get the Playlist being expanded
				Playlist playlist = sharedPlaylist;
				
				if (playlist != null) {
				
					Playlist expanded = null;
					String id = playlist.id;

					// Get resource for files, titles, descriptions and track types
					int filesResource = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResource = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);				
					int descriptionsResource = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResource = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					// Get name of file to use to save playlist
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// Get the flag that indicates if playlist should be saved after expanding
					boolean saveAfterExpanding = false;
					// A null filename still reads the flag; savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					// Cancelled
					if (cancelled) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);	
						broadcastError(null, playlist.id);
						return;
					}
					// Not cancelled
					else if (playlist != null) {
						
						Resources resources = this.getResources();
						
						if (resources != null) {
							
							// Create the PlaylistBuilder
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							
							// Expand the playlist
							if (expander != null) {
								String[] files = resources.getStringArray(filesResource);
								String[] titles = resources.getStringArray(titlesResource);
								String[] descriptions = resources.getStringArray(descriptionsResource);
								String[] trackTypes = resources.getStringArray(trackTypesResource);
								
								expander.creator = playlist.creator;
								expander.info = playlist.info;
								expander.annotation = playlist.annotation;
								expander.image = playlist.image;
								
								expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
								
							}
						}
					}
					
					// Check whether the expansion was cancelled
					if (expander != null && expander.isCancelled()) {
						
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						
					}
					
					// Not cancelled; report the result
					else {
						
						if (expanded != null) {
							
							setStatus(PlaylistStatus.EXPANDED);
							
							// Notify the audio service that the playlist was expanded
							AudioService.onPlaylistExpanded(playlist);
							
							// Broadcast result
							if (expanded != null) {
							
								// Create the Intent that sends back result
								Intent explodedIntent = new Intent();
								explodedIntent.setAction(BROADCAST_EXPANDED);
								explodedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Replace the shared playlist with the exploded copy
								sharedPlaylist = expanded;
								
								// Add the result parameter: the playlist ID
								explodedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
								
								// Broadcast the response to those who've registered         
								broadcastManager.sendBroadcast(explodedIntent);	
								
							}
							 
							// Save the playlist, if flag is set
							if (saveAfterExpanding) {
								// Runs after the EXPANDED broadcast; the stored status then moves
								// on to SAVING and SAVED or ERROR_SAVING.
								savePlaylist(expanded, filename);
							}
														
						}
						// Expand failed for some other reason
						else {
							
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, id);
							
						}
					}
				}
				// No playlist to expand
				else {
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					
				}
			}
			else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null shared playlist or an empty filename ends in ERROR_SAVING.
				savePlaylist(sharedPlaylist, filename);
			
			}
			else if (ACTION_CANCEL.equals(action)) {
			
				// Nothing required here; cancellation actually handled in onStartCommand()
			}
		}
	}
	
	// Called by the system every time a client explicitly starts the service 
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
    	if (intent != null) {
    		
    		final String action = intent.getAction();
    		
    		// If Intent is a CANCEL request, stop the Service
    		if (ACTION_CANCEL.equals(action)) {
    			
    			// Raise the cancelled flag
    			cancelled = true;
    			
    			// If a loader and expander exist, cancel the current object(s)
    			if (store != null) {
    				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    			if (expander != null) {
    				expander.cancel();
    			}

    			// Stop this Service
    			stopSelf();
    			
    		}
    	}
    	
		// CANCEL is still passed on and queued, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
		
    }
    
    
	//*****
	// PRIVATE METHODS
    
	// Broadcast error status
	private void broadcastError(String filename, String id) {
		
		// Create the broadcast
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Add the extra parameters
		errorIntent.putExtra(EXTRA_STATUS, status.name());			
		// Filename and id are added only when known; the status is always included.
		if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}			
        
        // Broadcast the error message
        broadcastManager.sendBroadcast(errorIntent);
	
	}
	

	// Load a saved playlist from the specified file
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
				
		Playlist playlist = null;
		store = new Playlist.PlaylistLoader();
		
		try {
			
			if (store != null) {
				
				// Taken before opening so the file's age is measured from the request time.
				long now = System.currentTimeMillis();
				
				// Open the file
				store.load(this, filename);
				
				if (!(store.isCancelled() || store.hasFailed())) {
					
					// Check if a maximum age is set and the file's too old
					long dif = now - store.timestamp;
					if (maxAgeMillis <= 0 || (dif >= 0 && dif <= maxAgeMillis)) {
					
						// Load the playlist
						playlist = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// Notify the audio service that a playlist was loaded
						AudioService.onPlaylistLoaded(playlist);
						
					}
					// Request is for "fresh" file but file's too old
					else {
						
						setStatus(PlaylistStatus.STALE);
						
					}
				}
			}
		}
		// Handle the two exceptions that this method can throw
		catch (FileNotFoundException fne) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		// Return the playlist or null if not loaded
		return playlist;

	}
	
	// Save the playlist to the specified file and broadcast the result
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist == null || filename == null || "".equals(filename)) {
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			
		}
		else {
			
			setStatus(PlaylistStatus.SAVING);

			try {
				
				// Replaces any loader from a previous load; onDestroy skips cancelling it while
				// the status is SAVING.
				store = new Playlist.PlaylistLoader(playlist);
				if (store != null) {
					store.save(this, filename);
					
					// If completed saving, set final status
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
			}
			catch (IOException ioe) {
				
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
				
			}
		}
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		
		// The field is read by onDestroy and in broadcasts; the preference is read by other
		// components through readStatus.
		status = newStatus;
		
		// Also store the status in a preference
		writeStatusPref(PREF_STATUS, newStatus);		

	}
	
	private void broadcastPlaylistSaved(String filename) {
        
        // Create the broadcast
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Add the result parameter: the filename
        savedIntent.putExtra(EXTRA_FILENAME, filename);
  
        // Broadcast the response
        broadcastManager.sendBroadcast(savedIntent);
		
		
	}
	
	private void writeStatusPref(String prefName, PlaylistStatus value) {
		
		// Open the preferences for this code unit
		SharedPreferences preferences = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (preferences != null) {

			// Get the editor
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null) {
									
				// Set the preference
				editor.putString(prefName, value.name());
		    		
				// Don't forget to commit the values
				editor.commit();
				
			}
		}
	}
	
}
