/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the resulting playlist in a static field that other code reads through
 * getCurrentPlaylist. Each request moves a status value through setStatus, which also commits it
 * to private SharedPreferences so the static isExpanding-style queries can read it without a
 * service instance. Results go out as local broadcasts whose extras carry the filename, the
 * playlist id and, for failures, the status name. Cancel requests are caught in onStartCommand on
 * the main thread, which sets volatile flags that the worker checks after loading or building.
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

public class Radio82455_PlaylistManager extends IntentService {
    
    private static final String PREFS_FILE_NAME = "com.mivorio.dev396765.app385832.Radio82455.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";
    private static final String ACTION_PREFIX = "com.mivorio.dev396765.app385832.Radio82455.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev396765.app385832.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    
    /**
     * 24 hours: 24 × 3600 × 1000 = 86,400,000 ms, the age limit used when a load intent carries no
     * max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 3600 * 1000;
    
    /**
     * Static, so it is shared across service instances and outlives each one; written by a
     * successful load or expansion and by setCurrentPlaylist, and read by the expand and save
     * actions.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent,
     * which is why it and the fields below are volatile.
     */
    private volatile boolean cancelled;
    /**
     * Kept in fields so that onStartCommand and onDestroy can cancel whichever builder or loader
     * the worker is using.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the last status; broadcastError and broadcastNotLoaded copy its name into
     * their status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    private LocalBroadcastManager broadcastManager;
    
    public Radio82455_PlaylistManager() {
        super("Radio82455_PlaylistManager");
    }
    
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio82455_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 switches off the staleness check in loadPlaylist, so the file is accepted
        // however old its timestamp.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Force load
        return intent;
    }
    
    /**
     * Returns a playlist only when the loader finished without cancel or failure and its data is
     * fresh enough; otherwise it returns null, and the status says why: STALE, NOT_FOUND,
     * ERROR_LOADING, or still LOADING after a cancel or a failure that threw nothing.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        final long nowMillis = System.currentTimeMillis();
        Playlist playlist = null;
        
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                loader.load(this, filename);
                
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age runs from the loader's timestamp to the time taken before loading began.
                    // Example: with the default limit, a timestamp 25 hours old gives 90,000,000
                    // ms, above 86,400,000, so the status becomes STALE and null is returned. A
                    // timestamp in the future gives a negative age and is rejected the same way.
                    final long dataFileAgeMillis = (nowMillis - loader.timestamp);
                    if (maxAgeMillis > 0L && (dataFileAgeMillis < 0L || dataFileAgeMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller stores the playlist in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist); 
                    }
                }
            } catch (final FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    /**
     * Reads the stored status rather than a live field, so it works from any context even when no
     * service instance exists; a missing key yields UNKNOWN.
     */
    static PlaylistStatus readStatus(final ContextWrapper c_w) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        final SharedPreferences prefs = c_w.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            final String status_str = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(status_str);
        }
        
        return status;
    }
    
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast
     * without touching the loader; otherwise the status goes SAVING then SAVED, and the filename
     * is broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {   
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Keeping the save in the loader field lets a cancel intent reach it, while onDestroy
            // leaves it alone because the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (final IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Every status change goes through here so the volatile field and the stored preference stay
     * in step. Callers set the status before broadcasting because error and not-loaded broadcasts
     * copy it.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        storeStatus(PREFS_KEY_STATUS, newStatus);
    }
    
    private void broadcastSaved(final String filename) {      
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        
        broadcastManager.sendBroadcast(intent);
    }
    
    private void storeStatus(final String key, final PlaylistStatus value) {
        SharedPreferences prefs_in = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE); 
        if (prefs_in != null) {
            final SharedPreferences.Editor prefs_out = prefs_in.edit();  
            if (prefs_out != null) {
                prefs_out.putString(key, value.name());  
                // commit writes synchronously, so the new value is in place before the caller's
                // next broadcast is sent.
                prefs_out.commit();
            }
        }        
    }
    
    /**
     * Filename and playlist id extras are added only when non-null, so receivers must treat them
     * as optional; the status extra is always present.
     */
    private void broadcastError(final String filename, final String playlistId) {   
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * These read the stored status, so they reflect the last value committed by any instance of
     * the service.
     */
    static boolean isExpanding(final ContextWrapper c_w) {
        return (readStatus(c_w) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper c_w) {
        final PlaylistStatus status = readStatus(c_w);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper c_w) {
        final PlaylistStatus status = readStatus(c_w);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager; the framework calls onCreate before delivering
        // any intent, so it is set before the first broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A running save is left to finish: the loader is marked cancelled only when the status is
        // not SAVING, while a pending or running builder is cancelled regardless.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistBuilder != null) {
            if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
                playlistBuilder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means DEFAULT_MAX_AGE_MILLISECS; intents from createLoadIntent
                // carry 0 instead.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // See if we have been cancelled
                    if (cancelled || (loader != null && loader.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        // Reached when the cancel flag, the loader, or a builder left from an
                        // earlier expand in this instance reports cancellation. A cancelled load
                        // returns a null playlist, so this check must come before the null test.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        currentPlaylist = playlist;
                        broadcastLoaded(filename, playlist.id);
                    } else {
                        // A null playlist without cancellation carries the status that
                        // loadPlaylist left, for example STALE or NOT_FOUND.
                        broadcastNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is stored first so isExpanding and the other static queries see the
                // expansion while it runs.
                setStatus(PlaylistStatus.EXPANDING);
                
                // This local shadows the static field of the same name, which is why the later
                // assignment uses the class-qualified name.
                final Playlist currentPlaylist = Radio82455_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    Playlist playlistOut = null;
                    
                    final String currentPlaylistId = currentPlaylist.id;

                    // Each ID defaults to 0 when absent; Resources.getStringArray throws
                    // NotFoundException for an ID it cannot resolve, so callers need to supply all
                    // four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename is not equal to the empty string, so a null filename with
                    // the flag set still leads to savePlaylist, which then records ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    
                    // Is expansion already cancelled?
                    if (cancelled) {
                        // No builder exists yet in this branch, so returning here keeps the later
                        // checks from overwriting CANCELLED_EXPANDING with ERROR_EXPANDING.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    } else if (currentPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The new builder keeps the current playlist's id and title, copies
                            // its description, album, artist and artwork, and then appends tracks
                            // from the four resource arrays.
                            playlistBuilder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                            if (playlistBuilder != null) {
                                final String[] filesIn = res.getStringArray(filesResId);
                                final String[] titlesIn = res.getStringArray(titlesResId);
                                final String[] descriptionsIn = res.getStringArray(descriptionsResId);
                                final String[] trackTypesIn = res.getStringArray(trackTypesResId);
                                playlistBuilder.description = currentPlaylist.description;
                                playlistBuilder.album = currentPlaylist.album;
                                playlistBuilder.artist = currentPlaylist.artist;
                                playlistBuilder.artwork = currentPlaylist.artwork;
                                playlistOut = playlistBuilder.addTracks(filesIn, titlesIn, descriptionsIn, trackTypesIn).build();
                            }
                        }
                    }
                    
                    // Check if build was interrupted. If so, mark the playlist as cancelled
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        // This check comes before the result check, so a builder cancelled during
                        // addTracks or build is reported as cancelled even if build returned a
                        // playlist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (playlistOut != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion; the
                        // static field is replaced on the next line, so getCurrentPlaylist returns
                        // the expanded copy from then on.
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        Radio82455_PlaylistManager.currentPlaylist = playlistOut;
                        broadcastExpanded(playlistOut.id);
                        if (saveAfterExpanding) {
                            // The save runs in the same worker call after the expanded broadcast,
                            // so receivers see EXPANDED before SAVING and SAVED.
                            savePlaylist(playlistOut, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current, loaded or expanded; a null current playlist
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = Radio82455_PlaylistManager.getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }
    
    private void broadcastNotLoaded(final String filename) {       
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Cancel any loading/expanding of the current playlist
                cancelled = true;
                // Unlike onDestroy, this marks the loader cancelled even while a save is running.
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                // stopSelf leads to onDestroy, which cancels anything still pending or running;
                // the super call below still queues the cancel intent, whose branch in
                // onHandleIntent does nothing.
                stopSelf();
            }
        }
       
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Sent only after currentPlaylist has been updated, so a receiver calling getCurrentPlaylist
     * gets the playlist whose id it was given.
     */
    private void broadcastLoaded(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        
        broadcastManager.sendBroadcast(intent);  
    }
    
    private void broadcastExpanded(final String playlistId) {      
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        
        broadcastManager.sendBroadcast(intent);
    }

}
