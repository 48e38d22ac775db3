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
 * An {@link IntentService} used for loading, expanding and saving playlists on a background thread.  It uses
 * a {@link Playlist.PlaylistLoader} to load and save playlists. The service can be controlled using
 * intents which contain the following actions:
 * <ul>
 *  <li>ACTION_LOAD: Load a playlist from a file. This action requires an extra containing
 *  the filename for the file to load.</li>
 *  <li>ACTION_EXPAND: Expand the current playlist.</li>
 *  <li>ACTION_SAVE: Save a playlist. This action requires an extra containing the filename
 *  where the playlist should be saved.</li>
 *  <li>ACTION_CANCEL: Cancel any long running load/expand/save operation.</li>
 * </ul>
 * The service will broadcast the following intents in response to the intents it receives:
 * <ul>
 *  <li>PLAYLIST_LOADED: Indicates the playlist was loaded successfully.</li>
 *  <li>PLAYLIST_NOT_LOADED: Indicates the playlist was not loaded.</li>
 *  <li>PLAYLIST_EXPANDED: Indicates the playlist was expanded successfully.</li>
 *  <li>PLAYLIST_SAVED: Indicates the playlist was saved successfully.</li>
 *  <li>ERROR: Indicates there was an error loading, expanding or saving a playlist.</li>
 * </ul>
 */
public class Radio71330_PlaylistManager extends IntentService {
    /**
     * The name of the SharedPreferences where status is saved.
     */
    private static final String PREFS_NAME = "com.mivorio.dev396765.app385832.Radio71330.PlaylistManager";

    /**
     * The current playlist loaded by the service.
     */
    private static Playlist currentPlaylist;

    /**
     * The current status of the service.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Helper object for broadcasting intents to any Activity or Service that wants to receive
     * notification about the current status of the service.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Object responsible for loading/saving playlists.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Object responsible for expanding playlists.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Flag used to indicate that the playlist operation has been cancelled.
     */
    private volatile boolean cancelled;

    /**
     * The "load" action. Upon receiving this action, the service will attempt to load
     * a playlist from the specified filename.
     */
    private static final String ACTION_LOAD =
            "com.mivorio.dev396765.app385832.Radio71330.PlaylistManager.action.LOAD";

    /**
     * The "expand" action. Upon receiving this action, the service will attempt to expand
     * the current playlist.
     */
    private static final String ACTION_EXPAND =
            "com.mivorio.dev396765.app385832.Radio71330.PlaylistManager.action.EXPAND";

    /**
     * The "save" action. Upon receiving this action, the service will attempt to save the
     * current playlist.
     */
    private static final String ACTION_SAVE =
            "com.mivorio.dev396765.app385832.Radio71330.PlaylistManager.action.SAVE";

    /**
     * The "cancel" action. Upon receiving this action, the service will cancel any currently
     * running load/expand/save operation.
     */
    private static final String ACTION_CANCEL =
            "com.mivorio.dev396765.app385832.Radio71330.PlaylistManager.action.CANCEL";

    /**
     * The filename for the playlist to load/save.
     */
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME";

    /**
     * The maximum age of the file. If the file is older than this the service will not
     * load the playlist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The maximum age used when the load intent does not specify one (one day).
     */
    private static final long DEFAULT_MAX_AGE = 86400000L;

    /**
     * The ID of the resource containing the filenames of the files that belong to the
     * expanded playlist. This extra is required for the "expand" action.
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID";

    /**
     * The ID of the resource containing the titles of the tracks that belong to the
     * expanded playlist. This extra is required for the "expand" action.
     */
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * The ID of the resource containing the descriptions of the tracks that belong to the
     * expanded playlist. This extra is required for the "expand" action.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * The ID of the resource containing the track types of the tracks that belong to the
     * expanded playlist. This extra is required for the "expand" action.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Extra indicating if the expanded playlist should be saved once
     * expansion is complete. This extra is optional for the "expand" action.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Extra indicating the ID of the playlist that failed to load, expand or save.
     */
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Extra indicating the status of the playlist.
     */
    private static final String EXTRA_STATUS =
            "com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS";

    /**
     * Action indicating that the playlist was successfully loaded.
     */
    public static final String ACTION_PLAYLIST_LOADED =
            "com.mivorio.dev396765.app385832.Radio71330.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Action indicating that the playlist was not loaded.
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev396765.app385832.Radio71330.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Action indicating that the playlist was successfully expanded.
     */
    public static final String ACTION_PLAYLIST_EXPANDED =
            "com.mivorio.dev396765.app385832.Radio71330.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Action indicating that the playlist was successfully saved.
     */
    public static final String ACTION_PLAYLIST_SAVED =
            "com.mivorio.dev396765.app385832.Radio71330.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Action indicating there was a problem loading, expanding or saving the playlist.
     */
    public static final String ACTION_ERROR =
            "com.mivorio.dev396765.app385832.Radio71330.PlaylistManager.broadcast.ERROR";

    public Radio71330_PlaylistManager() {
        super("Radio71330_PlaylistManager");
    }

    /**
     * Creates an intent for loading a playlist from the specified file.
     *
     * @param context The context.
     * @param filename The filename of the file containing the playlist.
     * @return The load playlist intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Max age 0 turns off the staleness check in loadPlaylist, so a playlist loaded through
        // this intent is accepted however old its file is. DEFAULT_MAX_AGE applies only when the
        // extra is absent.
        return new Intent(ACTION_LOAD, null, context, Radio71330_PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
    }
    /**
     * Loads a playlist from file.
     * 
     * @param filename The filename containing the playlist.
     * @param maxAge The maximum age of the file in milliseconds.
     * @return The playlist loaded from the file.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Returns null when opening is cancelled or fails, when the file is stale, missing or
        // unreadable. Each case leaves a different status for the caller to broadcast.
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is read before opening, so the file's age is measured from the start of
                // the call and not after a slow open.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed open sets no status here, so the status stays LOADING.
                // onHandleIntent then reports it as cancelled or as not loaded.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long fileAge = now - loader.timestamp;
                    // A max age of zero or less accepts any age. Otherwise a timestamp later than
                    // now also counts as stale. For example, with maxAge 86400000 a file written
                    // two days ago has fileAge 172800000 and is marked STALE.
                    if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told about the playlist before onHandleIntent makes
                        // it the current playlist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Saves a playlist at the specified filename.
     * 
     * @param playlist The playlist to save.
     * @param filename The filename where the playlist should be saved.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, null filename or empty filename fails at once. A null filename is left
        // out of the error broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        // SAVING must be set before the save starts, because onDestroy skips cancelling the loader
        // while the status is SAVING.
        setStatus(PlaylistStatus.SAVING);
        
        // Create the PlaylistLoader and use it to save the playlist.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            // Broadcast that the playlist was saved successfully.
            broadcastPlaylistSaved(filename);
            // Returning here skips the error reporting below, which only runs when save throws.
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every change is written with commit, which writes synchronously. readStatus in other
     * components therefore sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        // Keep the current status and also save it so other components can read it.
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        // Broadcast that playlist was saved successfully.
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);        
    }

    /**
     * The name of the key used to save the status.
     */
    private static final String STATUS_KEY = "STATUS";

    /**
     * Saves the status to the SharedPreferences.
     * 
     * @param key The key in the preferences where the status will be stored.
     * @param status The status that will be saved.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        // Mode 0 is MODE_PRIVATE, the same file and mode that readStatus uses.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // The enum name is stored and parsed back with valueOf in readStatus. Renaming a
                // constant makes an already stored old name throw IllegalArgumentException there.
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts that there was a problem loading, expanding or saving
     * the playlist.
     * @param filename The filename of the playlist that failed to load or save.
     * @param playlistId The ID of the playlist that failed to expand.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast the current status.
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is the field's current value, so callers set the status before
        // broadcasting.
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
     * @return The current playlist
     */
    static Playlist getCurrentPlaylist() {
        // The playlist is static, so it is shared by every instance of the service and outlives
        // onDestroy while the process lives.
        return currentPlaylist;
    }

    /**
     * Sets the current playlist.
     * 
     * @param playlist The playlist to set as the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(
                    STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving.
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    public static String getActionPrefix() {
        // This prefix matches the action and broadcast names, but not the extra keys, which lack
        // the Radio71330 part.
        return "com.mivorio.dev396765.app385832.Radio71330.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster must exist before any intent is handled, since every result path
        // broadcasts through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left running while saving, so a save in progress is not cut off. The
        // expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING && loader != null) {
            // Cancel any long running loads.
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                // Cancel any long running expands.
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // onHandleIntent runs on the IntentService worker thread, one intent at a time.
        // Cancellation comes from onStartCommand on the main thread, so the shared fields are
        // volatile.
        if (intent == null) {
            return;
        }
        
        final String action = intent.getAction();
        String filename;
        Playlist playlist = null;
        long maxAgeMillis;
        boolean saved = false;

        if (ACTION_LOAD.equals(action)) {
            // LOADING is set before the filename is checked, so an empty or missing filename still
            // goes from LOADING to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            // Read the filename and maximum age.
            filename = intent.getStringExtra(EXTRA_FILENAME);
            maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);

            if (filename != null && !"".equals(filename)) {
                playlist = loadPlaylist(filename, maxAgeMillis);
                
                // Don't broadcast any result if the service has been cancelled.
                if (cancelled || (loader != null && loader.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                // If the playlist was previously cancelled, the expander object may have
                // been left in a cancelled state. Don't broadcast any result if that
                // is the case.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                // If the playlist was loaded successfully, broadcast the
                // ID of the playlist.
                if (playlist != null) {
                    // Broadcast that playlist was loaded successfully.
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    // The playlist is stored locally and only its ID is returned with the
                    // broadcast.
                    currentPlaylist = playlist;
                    
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(loadedIntent);
                    return;
                }
                
                // Broadcast that the playlist was not loaded.
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Send the status and the filename along with the broadcast.
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(notLoadedIntent);
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                // Broadcast that there was a problem loading the playlist.
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expand the playlist from the current resources using the current
            // playlist as the template.
            Playlist source = currentPlaylist;
            if (source != null) {
                String id = source.id;

                // All four resource IDs are required. A missing extra reads as 0, which is not a
                // valid resource ID for getStringArray.
                int fromFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int fromTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int fromDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int fromTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                
                // A null filename passes this check, so saving can still be requested.
                // savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filename)) {
                    saved = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                // If the current operation is not cancelled, begin expanding the playlist.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // Broadcast that there was a problem expanding the playlist.
                    broadcastError(null, source.id);
                    return;
                } else if (source != null) {
                    Resources res = getResources();
                    if (res == null) {
                        playlist = null;
                    } else {
                        // The builder takes the source's id and name, and the source's metadata is
                        // copied onto it below. Only the track list comes from the resource
                        // arrays.
                        expander = new Playlist.PlaylistBuilder(source.id, source.name);
                        if (expander != null) {
                            String files[] = res.getStringArray(fromFiles);
                            String titles[] = res.getStringArray(fromTitles);
                            String descriptions[] = res.getStringArray(fromDescriptions);
                            String types[] = res.getStringArray(fromTypes);

                            expander.description = source.description;
                            expander.imageUrl = source.imageUrl;
                            expander.category = source.category;
                            expander.shuffleMode = source.shuffleMode;
                            
                            playlist = expander.addTracks(files, titles, descriptions, types).build();
                        }
                    }
                }
                
                // If the current operation is now cancelled, don't fire off the
                // broadcast intent.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // Broadcast that there was a problem expanding the playlist.
                    broadcastError(null, id);
                    return;
                }
                
                // If the playlist was expanded successfully, broadcast the
                // new playlist.
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Let the audio service know the playlist was expanded.
                    AudioService.onPlaylistExpanded(source);
                    
                    if (playlist != null) {
                        // Broadcast that playlist was expanded successfully.
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored locally and only its ID is returned with the
                        // broadcast.
                        currentPlaylist = playlist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(expandedIntent);
                    }
                    // If the save flag was set, go ahead and save the playlist.
                    if (saved) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Broadcast that there was a problem expanding the playlist.
                    broadcastError(null, id);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                // Broadcast that there was a problem expanding the playlist.
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches a load or
        // expand that is already running on the worker. The queued cancel intent itself does
        // nothing in onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            // Cancel any long running load.
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            // Cancel any long running expand.
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf() with no start ID stops the service even if other intents are still
            // queued.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
