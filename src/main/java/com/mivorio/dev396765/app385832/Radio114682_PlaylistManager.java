/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the latest playlist in a static field that callers share, and reports each outcome through
 * local broadcasts. Each status change is also written to private shared preferences, so static
 * helpers such as isLoading can query it from any context. Loading reads a saved file through a
 * PlaylistLoader and rejects it when it is older than a maximum age. Expanding rebuilds the
 * current playlist with tracks from resource string arrays and can then save it, and saving
 * serializes the current playlist. A cancel intent is caught in onStartCommand, before the queue,
 * and marks the loader and builder so that a running request reports cancellation.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio114682_PlaylistManager extends IntentService {

    /**
     * Latest loaded or expanded playlist, static so it outlives a service instance and can be read
     * through getCurrentPlaylist; expand and save both use it as their source, so a save before
     * any load or expand ends in the null branch of savePlaylist.
     */
    private static Playlist currentPlaylist = null;

    // Playlist expander
    private volatile Playlist.PlaylistBuilder playlistExpander;

    // Playlist loader/serializer
    private volatile Playlist.PlaylistLoader playlistStore;

    // Used to send broadcasts to clients
    private LocalBroadcastManager broadcaster;

    // Shared preferences file that keeps the status of this service
    private static final String PREFS_NAME = "com.mivorio.dev396765.app385832.Radio114682.PlaylistManager";

    // Current status of this service
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Set when a cancel request arrives
    private volatile boolean cancelled;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio114682_PlaylistManager() {
        super("Radio114682_PlaylistManager");
    }

    // Actions
    private static final String ACTION_LOAD        = "com.mivorio.dev396765.app385832.Radio114682.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND      = "com.mivorio.dev396765.app385832.Radio114682.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE        = "com.mivorio.dev396765.app385832.Radio114682.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL      = "com.mivorio.dev396765.app385832.Radio114682.PlaylistManager.action.CANCEL";

    // Extras
    private static final String EXTRA_FILENAME     = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME";
    /**
     * Resource ids of string arrays read during expansion; a missing extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Maximum playlist age for a load; onHandleIntent uses one day when the extra is absent, and
     * createLoadIntent passes 0, which accepts any age.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Broadcasts
    private static final String BROADCAST_ERROR = "com.mivorio.dev396765.app385832.Radio114682.PlaylistManager.broadcast.ERROR";
    /**
     * Carries a PlaylistStatus name, which PlaylistStatus.valueOf turns back into the enum.
     */
    private static final String BROADCAST_EXTRA_STATUS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS";
    
    /**
     * Sent when a load ends without a playlist; its status extra tells a missing, stale or
     * unreadable file apart.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app385832.Radio114682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev396765.app385832.Radio114682.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app385832.Radio114682.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev396765.app385832.Radio114682.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    // Extra carrying the playlist id in broadcasts
    private static final String BROADCAST_EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Creates an intent that asks this service to load a playlist from a locally saved file.
     *
     * @see IntentService
     *
     * @param filename Name of playlist file to load, relative to the application private folder.
     *
     * @return Intent to start the worker thread of this service.
     */
    static Intent createLoadIntent(Context context, 
                                   String filename) {
        // Explicit intent aimed at this service; the max age of 0 makes loadPlaylist skip the
        // staleness check.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio114682_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;
    }
    
    /**
     * This synchronous method loads a playlist from the application's private files.
     *
     * @param filename the name of the file containing the serialized playlist.
     * @param maxAgeMillis maximum age of the saved playlist; 0 or less accepts any age.
     * @return the newly loaded playlist, or null if it is missing, stale or could not be loaded
     */    
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Stays null when the loader ends cancelled or failed, because neither branch below runs;
        // the status is then left at the LOADING value set by the caller.
        Playlist playlist = null;

        // Create new loader object
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // Time is read before loading, so the age is measured from the start of the
                // request.
                long now = System.currentTimeMillis();

                // Call loader's synchronous method, called outside loader's own thread
                playlistStore.load(this, filename);   
                
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long age = now - playlistStore.timestamp;
                    boolean isNotStale = true;
                    // The check applies only for a positive limit; with one day (86,400,000 ms)
                    // and a file stamped 25 hours earlier, the age is 90,000,000, so the result is
                    // STALE, and a timestamp in the future gives a negative age that is stale as
                    // well.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        isNotStale = false;
                    }
                    if (isNotStale) {
                        // Only a fresh playlist is passed on to AudioService.
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);           

                        // Set playlist ready for playback.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);           
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is its subclass; a
                // missing file gets its own NOT_FOUND status, so listeners can tell it apart from
                // a read error.
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                // The playlist stays null here too, so the caller sends the not-loaded broadcast
                // with ERROR_LOADING.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status last stored by setStatus, so it works from any context without a service
     * instance, and it returns UNKNOWN when no status was ever stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (null != prefs) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getPrefsName() {
        return PREFS_NAME + ".";
    }

    /**
     * Installs the playlist that later expand and save requests will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;  
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Returns early with ERROR_SAVING and an error broadcast when there is nothing to write or
        // nowhere to write it, and then no loader is created.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // Write the playlist to the given file.
            setStatus(PlaylistStatus.SAVING);
            
            // Replaces the shared loader field, so onDestroy and a cancel now reach this saving
            // loader.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);    
                    // SAVED is stored before the broadcast, so a receiver that calls readStatus
                    // sees it.
                    setStatus(PlaylistStatus.SAVED);  
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
    
    /**
     * The field feeds the status extra of broadcasts and the check in onDestroy, and the stored
     * copy feeds the static query helpers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Write status to shared preferences
        writeStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        // Send local broadcast to listeners
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }
    
    private void writeStatus(String key, PlaylistStatus statusval) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(key, statusval.name());
                // commit writes synchronously, so a readStatus right after setStatus returns the
                // new value.
                editor.commit();
            }
        }
    }
    
    /**
     * The status extra is whatever setStatus stored last, so every caller sets the status first;
     * the filename and the id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {        
        // Send local broadcast with status to listeners
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        // The broadcaster is created here, before any onHandleIntent call uses it.
        super.onCreate();
        // Initialise event broadcaster
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Let a running save finish; otherwise cancel the loader.
        if (status != PlaylistStatus.SAVING) {
            // A loader that is still running or pending is marked CANCELLED unless the status is
            // SAVING, so a save in progress can finish; an active builder is cancelled in every
            // case.
            if (playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
            }
        }
        // Also cancel playlist expander if active
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Handles load, expand and save requests on the worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoading returns true while the file is read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A missing or empty filename fails at once, without touching the loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);            
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation takes precedence over the result: the cancel flag, or a loader
                    // or builder marked cancelled by onStartCommand, gives CANCELLED_LOADING even
                    // when a playlist came back.
                    if (cancelled || playlistStore != null && playlistStore.isCancelled()
                            || playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);        
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        final Intent failIntent = new Intent();
                        failIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        failIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        failIntent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
                        failIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(failIntent);
                    } else {
                        final Intent loadIntent = new Intent();
                        loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the broadcast is sent, so
                        // receivers that call getCurrentPlaylist get the new playlist.
                        currentPlaylist = playlist;
                        loadIntent.putExtra(EXTRA_FILENAME, filename);
                        loadIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(loadIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist sourcePlaylist = currentPlaylist;
                // Expansion needs an earlier load or setCurrentPlaylist; without one it fails with
                // ERROR_EXPANDING.
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);        
                    broadcastError(null, null);
                } else {
                    String id = sourcePlaylist.id;
                    boolean needsSaving = false;

                    // Resource ids of the arrays describing the tracks
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A missing filename (null) passes this
                    // check and leaves the choice to the flag, and savePlaylist then answers it
                    // with ERROR_SAVING.
                    if (!"".equals(expandedFilename)) {
                        needsSaving = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    Playlist playlist = null;
                    // A cancel that arrived before this point returns early, before any resource
                    // is read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);        
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder starts from the source id and title, and the four arrays
                            // come from the resource ids in the extras; getStringArray throws
                            // Resources.NotFoundException for an id such as the default 0 that
                            // names no array.
                            playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(typesResId);

                                // Copy the optional fields of the source playlist
                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.category = sourcePlaylist.category;
                                playlistExpander.imageUrl = sourcePlaylist.imageUrl;
                                playlistExpander.image = sourcePlaylist.image;

                                playlist = playlistExpander.addTracks(files, titles, descriptions, types)
                                                 .build();    
                            }
                        }
                    }
                    // Builder cancellation takes precedence over a built playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);        
                        broadcastError(null, id);
                    } else if (playlist != null) { 
                        setStatus(PlaylistStatus.EXPANDED);            
                        // AudioService receives the source playlist, while currentPlaylist and the
                        // broadcast get the expanded one.
                        AudioService.onPlaylistExpanded(sourcePlaylist);

                        // Send local broadcast to listeners
                        final Intent intentExpanded = new Intent();
                        intentExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        intentExpanded.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(intentExpanded);

                        // Save the expanded playlist to the destination file if requested.
                        if (needsSaving) {
                            // The save runs after the EXPANDED broadcast, so listeners first see
                            // the expansion and then SAVED or an error.
                            savePlaylist(playlist, expandedFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);    
                        broadcastError(null, id);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds at this moment, as set by the last load,
                // expand or setCurrentPlaylist.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it, so a cancel
     * acts while an earlier request is still running on the worker; the cancel intent is still
     * passed to super and is ignored in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Also cancel loader or expander if active
                if (playlistStore != null) {
                    // The loader is cancelled by setting its state field, while the builder has
                    // its own cancel method.
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
