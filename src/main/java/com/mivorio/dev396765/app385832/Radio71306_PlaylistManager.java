/*
 * Runs playlist jobs sent as intents, one at a time on the IntentService worker thread. LOAD reads
 * a saved playlist and checks its age, EXPAND rebuilds the current playlist from string-array
 * resources and may save it, and SAVE writes the current playlist to a file. Results go out as
 * local broadcasts named under getActionPrefix(), and each status change is also stored in shared
 * preferences for isLoading, isSaving and isExpanding. The static currentPlaylist carries the last
 * loaded or expanded playlist between jobs. CANCEL is acted on in onStartCommand on the main
 * thread, so it reaches a job that is already running.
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

public class Radio71306_PlaylistManager extends IntentService {

    /**
     * Builder for the running EXPAND job; volatile because onStartCommand and onDestroy cancel it
     * from the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * 24 * 60 * 60000 = 86,400,000 ms, one day; used only when a LOAD intent has no MAX_AGE extra.
     */
    private static final long DEFAULT_MAX_AGE_IN_MILLISECS = 24 * 60 * 60000;
    /**
     * Latest status, mirrored into shared preferences by setStatus and sent as the STATUS extra of
     * error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent; once true, later LOAD and EXPAND jobs in this instance report
     * cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Builds a LOAD intent for fileName with a max age of 0, which makes loadPlaylist accept the
     * file however old it is.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", 
                null, context, Radio71306_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return intent;
    }
    
    
// ============================================================================    
    public Radio71306_PlaylistManager() {
        super(Radio71306_PlaylistManager.class.getSimpleName());
    }
    
// ============================================================================
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast sent by onHandleIntent and the broadcast helpers goes through this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
// ============================================================================        
    @Override
    public void onDestroy() {
        // A loader is left alone while status is SAVING, so a save in progress is not marked
        // cancelled on teardown. A loading loader and a running or pending builder are cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && 
                (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }
    
// ============================================================================
    @Override
    protected void onHandleIntent(Intent intent) {
        
        if (intent != null) {
            Playlist playlist;
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(
                        "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME");
                long maxAge = intent.getLongExtra(
                        "com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", 
                        DEFAULT_MAX_AGE_IN_MILLISECS);
                // A missing or empty FILENAME fails at once; broadcastError omits the filename
                // extra when it is null.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
                else {
                    playlist = loadPlaylist(fileName, maxAge);
                    
                    // Checked after loadPlaylist returns, so a cancel raised during the load
                    // reports CANCELLED_LOADING even when a playlist came back.
                    if (cancelled || 
                            (loader != null && loader.isCancelled()) || 
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if (playlist == null) {
                        Intent bint = new Intent();
                        bint.setAction(getActionPrefix() + 
                                "broadcast.PLAYLIST_NOT_LOADED");
                        bint.addCategory(Intent.CATEGORY_DEFAULT);
                        bint.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS", 
                                        status.name());
                        bint.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", 
                                        fileName);
                        broadcastManager.sendBroadcast(bint);
                    }
                    else {
                        if (playlist != null) {
                            Intent bint = new Intent();
                            bint.setAction(getActionPrefix() + 
                                "broadcast.PLAYLIST_LOADED");
                            bint.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so a receiver calling
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            bint.putExtra(
                                "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", fileName);
                            bint.putExtra(
                                "com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(bint);
                        }
                    }
                }
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                playlist = null;
                Playlist prev_playlist = currentPlaylist;
                // EXPAND works on the playlist left by an earlier LOAD or EXPAND; with none, it
                // fails with ERROR_EXPANDING and no extras.
                if (prev_playlist != null) {
                    final String prev_playlist_id = prev_playlist.id;
                    // Resource IDs of the four string arrays handed to addTracks; each is 0 when
                    // its extra is absent.
                    int files_res_id = intent.getIntExtra(
                        "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titles_res_id = intent.getIntExtra(
                    	"com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int desc_res_id = intent.getIntExtra(
                    	"com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trk_types_res_id = intent.getIntExtra(
                        "com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String save_as_file_name = 
                        intent.getStringExtra(
                            "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME");
                    // !"".equals(null) is true, so a missing FILENAME with the flag set still
                    // counts here; savePlaylist then reports ERROR_SAVING.
                    boolean save_after_expanding = 
                        !"".equals(save_as_file_name) && 
                        intent.getBooleanExtra(
                            "com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A cancel seen here ends the job before any builder is created or resources
                    // read.
                    if (cancelled) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, prev_playlist.id);
                    	return;
                    }
                    else if (prev_playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Kept in the field so a CANCEL or onDestroy during addTracks or build
                            // can cancel it.
                            expander = new Playlist.PlaylistBuilder(prev_playlist.id,
                                prev_playlist.name);
                            if (expander != null) {
                                String[] files = 
                                    res.getStringArray(files_res_id);
                                String[] titles = 
                                    res.getStringArray(titles_res_id);
                                String[] descriptions = 
                                    res.getStringArray(desc_res_id);
                                String[] trk_types = 
                                    res.getStringArray(trk_types_res_id);
                                // The expanded playlist keeps the id, name, artist, genre, album
                                // and artwork of the one it replaces.
                                expander.artist = prev_playlist.artist;
                                expander.genre = prev_playlist.genre;
                                expander.album = prev_playlist.album;
                                expander.artwork = prev_playlist.artwork;
                                playlist = expander.addTracks(files, titles, 
                                    descriptions, trk_types).build();
                            }
                        }
                    }
                    // Builder cancellation is tested before a null result, so a cancelled expand
                    // reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, prev_playlist_id);
                    }
                    else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, prev_playlist_id);
                    }
                    else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the previous playlist object, before currentPlaylist
                        // is replaced below.
                        AudioService.onPlaylistExpanded(prev_playlist);
                        if (playlist != null) {
                            Intent bint = new Intent();
                            bint.setAction(getActionPrefix() + 
                                "broadcast.PLAYLIST_EXPANDED");
                            bint.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            bint.putExtra(
                                "com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(bint);
                        }
                        // The save runs on this same worker thread after the EXPANDED broadcast,
                        // moving status on to SAVING and then SAVED or ERROR_SAVING.
                        if (save_after_expanding) {
                            savePlaylist(playlist, save_as_file_name);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(
                    "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME"));
            }
            else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }  // ==== end onHandleIntent() ===============================================
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread before the intent is queued, so the flag and the loader and
            // builder states change while the current job is still running.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // stopSelf() asks the service to stop even with jobs queued. The CANCEL intent
                // still goes to super.onStartCommand, and onHandleIntent ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

// ============================================================================
    private Playlist loadPlaylist(String file_name, long max_age) {
        Playlist playlist = null;
        // Stored in the field rather than a local, so onStartCommand and onDestroy can mark it
        // CANCELLED mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
	        try {
	            long start_ms = System.currentTimeMillis();
	            loader.load(this, file_name);
	            // A cancelled or failed load returns null without changing status here.
	            if (!loader.isCancelled() && !loader.hasFailed()) {
	            	// Example: with max_age 86,400,000 and a timestamp 90,000,000 ms before start,
	            	// age is 90,000,000, so the file is STALE and null is returned. A timestamp
	            	// after start gives a negative age, which is also STALE. A max_age of 0 skips
	            	// the check.
	            	long age = start_ms - loader.timestamp;
	            	if (max_age > 0 && (age < 0 || age > max_age))
	            		setStatus(PlaylistStatus.STALE);
	            	else {
		                playlist = loader.getPlaylist(this);
		                setStatus(PlaylistStatus.FRESH);
		                AudioService.onPlaylistLoaded(playlist);
	            	}
	            }
	        } catch (FileNotFoundException e) {
	            // FileNotFoundException is an IOException, so its catch must come first to report
	            // NOT_FOUND instead of ERROR_LOADING.
	            setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
	            e.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }
        return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String file_name) {
        // A null playlist or a missing or empty file name fails with ERROR_SAVING before anything
        // is written.
        if (playlist == null || file_name == null || "".equals(file_name)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(file_name, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy sees this saving loader while status is
            // SAVING and leaves it running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            else {
                try {
                    loader.save(this, file_name);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(file_name);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(file_name, null);
                }
            }
        }
    }
    
// ============================================================================
    public static String getActionPrefix() {
        // Prefix of every action and broadcast name; the extra keys use a different base without
        // Radio71306, so a receiver must match both.
        return "com.mivorio.dev396765.app385832." + 
               "Radio71306.PlaylistManager.";
    }
    
    /**
     * Static, so it outlives the service instance and is shared with callers of getCurrentPlaylist
     * and setCurrentPlaylist in the same process.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Every status change goes through here, so the field and the stored copy stay equal.
     */
    private void setStatus(PlaylistStatus new_status) {
        status = new_status;
        saveStatus("STATUS", status);
    }
    
    /**
     * Returns UNKNOWN when the key has never been written. A stored name that is not a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.mivorio.dev396765.app385832.Radio71306.PlaylistManager", 0);
        if (prefs != null && prefs.contains("STATUS"))
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", 
                    PlaylistStatus.UNKNOWN.name()));
        return result;
    }
    
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev396765.app385832.Radio71306.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the worker moves
                // on to its next step or broadcast.
                editor.commit();
            }
        }
    }
    
    /**
     * EXPANDING counts as loading here and as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || 
                status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || 
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Loader of the current load or save job; volatile for the same main-thread access as
     * expander.
     */
    private volatile Playlist.PlaylistLoader loader;
    
// ============================================================================
    private void broadcastError(String file_name, String prev_playlist_id) {
        // STATUS is always set from the current status; filename and playlist id are added only
        // when non-null.
        Intent bint = new Intent();
        bint.setAction(getActionPrefix() + "broadcast.ERROR");
        bint.addCategory(Intent.CATEGORY_DEFAULT);
        bint.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS", status.name());
        if (file_name != null) 
        	bint.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", file_name);
        if (prev_playlist_id != null)
        	bint.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID", prev_playlist_id);
        broadcastManager.sendBroadcast(bint);
    }
    
// ============================================================================
    private void broadcastPlaylistSaved(String file_name) {
        // Sent only after loader.save returned without an IOException.
        Intent bint = new Intent();
        bint.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        bint.addCategory(Intent.CATEGORY_DEFAULT);
        bint.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", file_name);
        broadcastManager.sendBroadcast(bint);
    }
    
} // ==== end class Radio71306_PlaylistManager =================================
