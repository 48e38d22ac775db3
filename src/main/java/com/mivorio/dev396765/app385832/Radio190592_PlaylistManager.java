/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread.
 * Each outcome goes out as a local broadcast, and each status change is stored in shared
 * preferences so that readStatus and the is… helpers can poll it. EXPAND builds from the static
 * currentPlaylist. The loaded and expanded broadcasts replace currentPlaylist, and SAVE writes it
 * out. CANCEL intents are caught in onStartCommand on the main thread, which sets volatile fields
 * that the worker checks after each job step.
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

public class Radio190592_PlaylistManager extends IntentService {
    /**
     * Static, so every instance and every caller of getCurrentPlaylist or setCurrentPlaylist
     * shares it; EXPAND uses it as the template and SAVE writes it.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The loader and builder of the current job are kept in fields so that onStartCommand and
     * onDestroy can cancel them from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a CANCEL intent and never reset here, so every later LOAD or EXPAND handled by this
     * instance reports cancellation.
     */
    private volatile boolean cancelled;
    
    public Radio190592_PlaylistManager() {
        super("Radio190592_PlaylistManager");
    }

    /**
     * Every action this service accepts and every broadcast it sends is this prefix plus a suffix
     * such as "action.LOAD" or "broadcast.ERROR".
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev396765.app385832.Radio190592." + "PlaylistManager" + ".";
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio190592_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832" + ".PlaylistManager" + ".extra.FILENAME", filename);
        // A max age of 0 turns off the age check in loadPlaylist, so a load started through this
        // intent accepts a file of any age.
        intent.putExtra("com.mivorio.dev396765.app385832" + ".PlaylistManager" + ".extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the file is
     * young enough; otherwise returns null. If the loader fails or is cancelled without throwing,
     * status stays at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so the time spent loading does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
		        if (!loader.isCancelled() && !loader.hasFailed()) {
			        long age = now - loader.timestamp;
		            // Example: with maxAge 86,400,000 and a timestamp two hours old, age is
		            // 7,200,000 and the file is accepted. A timestamp later than now gives a
		            // negative age, which is STALE unless maxAge is 0 or less.
		            if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
		    	        result = loader.getPlaylist(this);
		                setStatus(PlaylistStatus.FRESH);
		    	        // AudioService is told here, before onHandleIntent sends PLAYLIST_LOADED.
		    	        AudioService.onPlaylistLoaded(result);
		            }
		            else
			            setStatus(PlaylistStatus.STALE);
		        }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than as a load error, and the
                // result stays null.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Writes playlist to filename through a loader that wraps it. A null playlist, a null or empty
     * filename, or an IOException all end in ERROR_SAVING and an error broadcast; only success
     * sends PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared field, so a CANCEL arriving during the save marks this loader
            // cancelled. onDestroy leaves it alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses broadcastManager, so it must be set before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save still in progress is not cancelled on teardown; a pending or running load is.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one queued intent at a time. The action picks LOAD, EXPAND or
        // SAVE, and CANCEL does nothing here.
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev396765.app385832" + ".PlaylistManager" + ".extra.FILENAME");
                // When the extra is absent the default is 86,400,000 ms, one day.
                long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev396765.app385832" + ".PlaylistManager" + ".extra.MAX_AGE_MILLISECS", 24*60*60*1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after the load and takes priority over a non-null
                    // result, so a playlist loaded just before a cancel gets no PLAYLIST_LOADED
                    // broadcast. The expander is checked too, so an earlier cancelled expand on
                    // this instance also marks this load cancelled.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename);
                    }
                    else if (playlist != null)
                        broadcastPlaylistLoaded(filename, playlist);
                    else
                        broadcastPlaylistNotLoaded(filename);
                }
	        }
	        else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);
	            // Read once into a local, so a concurrent setCurrentPlaylist cannot swap the
	            // template during the build.
	            final Playlist template = currentPlaylist;
	            String id = null;
	            Playlist playlist = null;
	            if (template != null) {
	                id = template.id;
		            // Each resource id defaults to 0 when its extra is absent.
		            final int filesResId = intent.getIntExtra("com.mivorio.dev396765.app385832" + ".PlaylistManager" + ".extra.FILES_RES_ID", 0);
		            final int titlesResId = intent.getIntExtra("com.mivorio.dev396765.app385832" + ".PlaylistManager" + ".extra.TITLES_RES_ID", 0);
		            final int descriptionsResId = intent.getIntExtra("com.mivorio.dev396765.app385832" + ".PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID", 0);
		            final int trackTypesResId = intent.getIntExtra("com.mivorio.dev396765.app385832" + ".PlaylistManager" + ".extra.TRACK_TYPES_RES_ID", 0);
		            final String filename = intent.getStringExtra("com.mivorio.dev396765.app385832" + ".PlaylistManager" + ".extra.FILENAME");
		            // A null filename passes the empty-string test, so with SAVE_AFTER_EXPANDING
		            // true a save is still attempted and savePlaylist reports ERROR_SAVING.
		            boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev396765.app385832" + ".PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING", false);
	                if (cancelled) {
		                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                broadcastError(null, template.id);
		                return;
	                }
	                else {
				        Resources resources;
	                    if (template != null) {
	                        resources = getResources();
	                        if (resources != null) {
			                    // The built playlist keeps the template's id and name and copies
			                    // its description, author, image URL and link; its tracks come
			                    // from the four string arrays.
			                    expander = new Playlist.PlaylistBuilder(template.id, template.name);
		    	                if (expander != null) {
		    	                    String[] files = resources.getStringArray(filesResId);
		    	                    String[] titles = resources.getStringArray(titlesResId);
		    	                    String[] descriptions = resources.getStringArray(descriptionsResId);
		    	                    String[] trackTypes = resources.getStringArray(trackTypesResId);
		    	                    Playlist.PlaylistBuilder builder = expander;
		    	                    builder.description = template.description;
		    	                    builder.author = template.author;
		    	                    builder.imageUrl = template.imageUrl;
		    	                    builder.link = template.link;
		    	                    playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
		    		            }
	                        }
	                    }
	                }
		    	    // Checked after building, so a cancel during the build gives
		    	    // CANCELLED_EXPANDING even if build returned a playlist.
		    	    if (expander != null && expander.isCancelled()) {
		    	        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        	    broadcastError(null, template.id);
		    	    }
		    	    else if (playlist != null) {
		    	        setStatus(PlaylistStatus.EXPANDED);
		    	        // AudioService is passed the template, not the built playlist;
		    	        // broadcastPlaylistExpanded then makes the built playlist current.
		    	        AudioService.onPlaylistExpanded(template);
		    	        if (playlist != null)
		    	            broadcastPlaylistExpanded(playlist);
		    	        if (saveAfter)
		    	            savePlaylist(playlist, filename);
		    	    }
		    	    else {
		                setStatus(PlaylistStatus.ERROR_EXPANDING);
		                broadcastError(null, template.id);
		    	    }
	    	    }
                else {
                    // There is no current playlist to expand from, so the error broadcast carries
                    // no playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
	        }
	        else if ((getActionPrefix() + "action.SAVE").equals(action)) {
	            setStatus(PlaylistStatus.SAVING);
	            final Playlist template = currentPlaylist;
	            final String filename = intent.getStringExtra("com.mivorio.dev396765.app385832" + ".PlaylistManager" + ".extra.FILENAME");
	            // Saves whatever playlist is current; if there is none, savePlaylist reports
	            // ERROR_SAVING.
	            savePlaylist(template, filename);
            }
	        else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
	            // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, so CANCEL takes effect while a job is
        // running instead of waiting in the queue behind it. The intent still goes to super and
        // later reaches onHandleIntent, which ignores it.
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
	            if (loader != null)
	                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	            if (expander != null)
		            expander.cancel();
		        stopSelf();
	        }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        // commit writes synchronously, so a readStatus call made after setStatus returns sees the
        // new value.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev396765.app385832" + ".Radio190592." + "PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev396765.app385832" + ".Radio190592." + "PlaylistManager", Context.MODE_PRIVATE);
        // If no status has ever been stored, UNKNOWN is returned.
        if (prefs != null && prefs.contains("STATUS"))
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Every status change goes through here, so the field used in broadcast extras and the stored
     * copy read by other components stay equal.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus("STATUS", status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // As a side effect, the loaded playlist becomes the static current playlist that later
            // EXPAND and SAVE intents use.
            currentPlaylist = playlist;
		    intent.putExtra("com.mivorio.dev396765.app385832" + ".PlaylistManager" + ".extra.FILENAME", filename);
            intent.putExtra("com.mivorio.dev396765.app385832" + ".PlaylistManager" + ".extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries the status that explains the miss, such as NOT_FOUND, STALE or
            // ERROR_LOADING.
            intent.putExtra("com.mivorio.dev396765.app385832" + ".PlaylistManager" + ".extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev396765.app385832" + ".PlaylistManager" + ".extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.mivorio.dev396765.app385832" + ".PlaylistManager" + ".extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
	        currentPlaylist = playlist;
	        intent.putExtra("com.mivorio.dev396765.app385832" + ".PlaylistManager" + ".extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastError(String filename) {
        broadcastError(filename, null);
    }

    /**
     * Status is always added; filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.ERROR");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev396765.app385832" + ".PlaylistManager" + ".extra.STATUS", status.name());
            if (filename != null)
	            intent.putExtra("com.mivorio.dev396765.app385832" + ".PlaylistManager" + ".extra.FILENAME", filename);
            if (playlistId != null)
		        intent.putExtra("com.mivorio.dev396765.app385832" + ".PlaylistManager" + ".extra.PLAYLIST_ID", playlistId);
	        broadcastManager.sendBroadcast(intent);
    }
}
