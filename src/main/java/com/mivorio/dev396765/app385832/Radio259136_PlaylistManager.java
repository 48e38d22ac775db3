/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome through local broadcasts and through a status string kept in private
 * shared preferences. onHandleIntent dispatches on the intent action: LOAD reads a file through a
 * PlaylistLoader, EXPAND rebuilds the last playlist with tracks from string-array resources
 * through a PlaylistBuilder, and SAVE writes the last playlist back to a file. The static
 * lastPlaylist carries the result of one request to the next, so EXPAND and SAVE act on whatever
 * LOAD or EXPAND stored last. Cancellation arrives in onStartCommand on the main thread, which
 * flags the instance and stops any loader or builder that exists.
 */
package com.mivorio.dev396765.app385832;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev396765.app385832.Playlist.PlaylistBuilder;
import com.mivorio.dev396765.app385832.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio259136_PlaylistManager extends IntentService {
    
    /**
     * Static, so it is shared by every instance in the process and outlives a single service run.
     * LOAD and EXPAND write it, EXPAND and SAVE read it, and it stays null until a load, an
     * expansion or setLastPlaylist supplies one.
     */
    private static Playlist lastPlaylist;
    private LocalBroadcastManager localBroadcastManager;
    
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * Nothing in this class clears it, so every later LOAD or EXPAND that this same instance
     * handles ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Replaced on each load or save on the worker thread. onStartCommand and onDestroy read it
     * from the main thread and cancel it by setting its state.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistBuilder expander;
    /**
     * In-memory copy of the last value passed to setStatus. The error and not-loaded broadcasts
     * report its name, and onDestroy checks it so that a running save is left alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /** Constructs a new Radio259136_PlaylistManager. */
    public Radio259136_PlaylistManager() {
        // The name labels the IntentService worker thread.
        super("Radio259136_PlaylistManager");
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be set before any request runs, because every broadcast in this class goes through
        // this instance.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);        
    }
    
    /** Constructs an intent which can be used as a parameter in Context.startService()
     * to load a playlist from the specified file. A max age of zero disables the age check. */
    static Intent createLoadIntent(Context context, String filename)
    {
        // Sharing this action string with onHandleIntent's LOAD branch routes the intent there.
        // The explicit zero max age overrides onHandleIntent's 24-hour default, so a playlist
        // loaded through this intent is never rejected as stale.
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio259136.PlaylistManager.action.LOAD", null, context, Radio259136_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /** Loads a playlist from a file in internal storage. Returns null if the file is missing,
     * unreadable or older than the given max age (a max age of zero or less disables the check). */
    private Playlist loadPlaylist(String filename, long maxFileAgeMillis) {
        // Stays null unless the file loads, is not cancelled or failed, and passes the age check.
        Playlist playlist = null;
        
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // Get the date/time just before the load; the file's age is measured against it.
                long timeBeforeLoading = System.currentTimeMillis();
                
                loader.load(this, filename);
                // A cancelled or failed load changes no status here, so the status stays as the
                // caller set it (LOADING in onHandleIntent), and the method returns null.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    
                    long ageMilliSecs = timeBeforeLoading - loader.timestamp;
                    
                    // Example with a max age of 86,400,000 ms: a file stamped 25 hours before the
                    // load is 90,000,000 ms old and is marked STALE. A timestamp later than
                    // timeBeforeLoading gives a negative age and is also STALE. A max age of 0
                    // accepts any age.
                    if ((maxFileAgeMillis > 0) && ((ageMilliSecs < 0) || (ageMilliSecs > maxFileAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // The playlist is built only after the age check passes. The audio service
                        // hears about it before onHandleIntent sends its broadcast.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        
                        // Inform the service of the newly loaded playlist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // Caught ahead of IOException, its superclass, so a missing file gets NOT_FOUND
                // rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }

    /** Gets the last saved playlist status from the shared preferences. */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
	    // Reads the same preferences file and key that saveStatus writes, so any component with a
	    // context sees the worker's latest status. It returns UNKNOWN when nothing has been stored
	    // yet.
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev396765.app385832.Radio259136.PlaylistManager",
	        Context.MODE_PRIVATE);
		
		if ((prefs != null) && prefs.contains("STATUS"))
		{
		    status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/** Gets the action prefix. */
	public static String getActionPrefix() {
	    // Matches the start of every action and broadcast action string in this class. It does not
	    // match the extra keys, which leave out the Radio259136 segment.
	    return "com.mivorio.dev396765.app385832.Radio259136.PlaylistManager.";
	}

    static boolean isExpanding(ContextWrapper context)
	{
		return (Radio259136_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as both loading and saving in these checks, so callers of either check also
	 * wait out an expansion.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = Radio259136_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

    static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = Radio259136_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns what the last successful LOAD or EXPAND stored, or whatever setLastPlaylist put
	 * there.
	 */
	static Playlist getLastPlaylist()
	{
	    return lastPlaylist;
	}
	
	/** Sets the last playlist. */
	static void setLastPlaylist(Playlist playlist)
	{
	    lastPlaylist = playlist;
	}

    /** Saves the specified playlist to a file in internal storage. */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
		// error broadcast.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
    		try
    		{
                // Success returns early. An IOException falls through to the same ERROR_SAVING
                // path as bad arguments.
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
    		} 
    		catch (IOException e)
    		{
    			e.printStackTrace();
    		}
        }
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/** Sets the playlist status */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// Persisting each change lets getStatus and the is* checks see it from outside this
		// instance.
		saveStatus("STATUS", status);
	}
	
	/** Saves the playlist status. */
	private void saveStatus(String statusPrefKey, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev396765.app385832.Radio259136.PlaylistManager", MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(statusPrefKey, status.name());
				// commit writes synchronously, so the new status is stored before setStatus
				// returns and before any broadcast that follows it.
				editor.commit();
			}
		}
	}

	/** Broadcast an intent for a playlist saved event. */
	private void broadcastPlaylistSaved(String filename)
	{
	    Intent intent = new Intent();
	    intent.setAction("com.mivorio.dev396765.app385832.Radio259136.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", filename);
	    // Goes only to receivers registered with LocalBroadcastManager inside this app process.
	    localBroadcastManager.sendBroadcast(intent);
	}
	
    /** Broadcast an intent for an error event. */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev396765.app385832.Radio259136.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status tells receivers which operation failed and why. The filename and
        // playlist id are added only when they are non-null.
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }

	@Override
	public void onDestroy()
	{
		// Don't cancel any ongoing save operation, even if the IntentService is destroyed.
		if (status != PlaylistStatus.SAVING)
		{
		    // Only a loader that is running or pending is marked cancelled, by setting its state
		    // directly.
		    if (loader != null && (loader.isRunning() || loader.isPending()))
		        loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// The builder is cancelled whatever the status is, including during the save that can
		// follow an expansion.
		if (expander != null && (expander.isRunning() || expander.isPending()))
		    expander.cancel();
		
		super.onDestroy();
	}
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs on the single worker thread, so requests queue and never overlap. Each branch
        // records a starting status before its work begins.
        if (intent != null) {
                
            String action = intent.getAction();
            
            if ("com.mivorio.dev396765.app385832.Radio259136.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME");
                // An intent without this extra gets a 24-hour limit (86,400,000 ms).
                // createLoadIntent always supplies 0, which disables the check.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    
                    // A cancel flagged by onStartCommand, or a cancelled loader or builder, turns
                    // the request into CANCELLED_LOADING even if a playlist was read.
                    if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
                        if (playlist != null) {
                            // Inform/notify the activity of the newly loaded playlist.
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.mivorio.dev396765.app385832.Radio259136.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast, so a receiver that calls
                                // getLastPlaylist on this event gets this playlist.
                                lastPlaylist = playlist;
                                broadcast.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", filename);
                                broadcast.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                localBroadcastManager.sendBroadcast(broadcast);                                
                            }
                        }
                        else {
                            // The status extra carries whatever loadPlaylist last set: STALE,
                            // NOT_FOUND or ERROR_LOADING, or LOADING if the loader failed without
                            // throwing.
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev396765.app385832.Radio259136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", filename);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    // Reached when the filename is null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.mivorio.dev396765.app385832.Radio259136.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist expandedPlaylist = null;
                // Expansion works on the playlist from the last LOAD or EXPAND. If there is none,
                // the request ends as ERROR_EXPANDING with no id in the broadcast.
                playlist = Radio259136_PlaylistManager.getLastPlaylist();
                
                if (playlist != null)
                {
                    // Each id names a string-array resource. The four arrays go to addTracks in
                    // this order.
                    int filesResId = intent.getIntExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int durationsResId = intent.getIntExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME");
                    // A null filename still lets save be true, but savePlaylist then rejects it
                    // with ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Resources res;
                    String[] files;
                    String[] titles;
                    String[] descriptions;
                    String[] trackTypes;
                    
                    // If the playlist has already been cancelled then don't even attempt the operation
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if
                    (
                        playlist != null &&
                        (res = getResources()) != null &&
                        (expander = new PlaylistBuilder(playlist.id, playlist.title)) != null
                    )
                    {
                        files = res.getStringArray(filesResId);
                        titles = res.getStringArray(titlesResId);
                        descriptions = res.getStringArray(descriptionsResId);
                        trackTypes = res.getStringArray(durationsResId);
                        
                        // The builder starts from the old playlist's id and title, copies its
                        // description, album, artist and artwork, and then adds the tracks read
                        // from the four arrays.
                        expander.description = playlist.description;
                        expander.album = playlist.album;
                        expander.artist = playlist.artist;
                        expander.artwork = playlist.artwork;
                        
                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                        
                    // A cancel that reached the builder during the build takes precedence over any
                    // result it returned.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    // Inform/notify the activity of the newly expanded playlist.
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        // Inform the service of the newly expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev396765.app385832.Radio259136.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces lastPlaylist, so a later SAVE writes
                            // the expanded version.
                            lastPlaylist = expandedPlaylist;
                            broadcast.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcast); 
                        }
                        
                        // Saving runs after the EXPANDED broadcast in the same worker call, so the
                        // status moves EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev396765.app385832.Radio259136.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Writes whatever getLastPlaylist holds. If it holds nothing, savePlaylist reports
                // ERROR_SAVING.
                Playlist lastPlaylist = getLastPlaylist();
                String filename = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME");

                savePlaylist(lastPlaylist, filename);
            }
            else if ("com.mivorio.dev396765.app385832.Radio259136.PlaylistManager.action.CANCEL".equals(action)) {
                // Nothing to do here; the cancelled flag is set in onStartCommand.
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app385832.Radio259136.PlaylistManager.action.CANCEL".equals(action))
            {
                // Flag the cancellation right away, since onHandleIntent handles intents one at a time
                // and checks this flag for pending loads and expansions.
                cancelled = true;
                if (loader != null)
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                
                stopSelf();
            }
        }

        // The CANCEL intent still goes to super like any other start request. onHandleIntent's
        // CANCEL branch does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
  
}
