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
 * Handles load, expand and save requests one at a time on the IntentService worker thread. Cancel
 * requests are acted on in onStartCommand, which runs on the main thread, so they reach a task
 * that is already running.
 */
public class Radio71279_PlaylistManager extends IntentService {

    // INTENT FILTER ACTIONS 
    public static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev396765.app385832.Radio71279.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev396765.app385832.Radio71279.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.mivorio.dev396765.app385832.Radio71279.PlaylistManager.action.CANCEL";
    public static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev396765.app385832.Radio71279.PlaylistManager.action.SAVE";

    // EXTRA PARAMETERS
    public static final String EXTRA_FILENAME = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS";

    // BROADCAST NOTIFICATIONS
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev396765.app385832.Radio71279.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app385832.Radio71279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app385832.Radio71279.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev396765.app385832.Radio71279.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev396765.app385832.Radio71279.PlaylistManager.broadcast.ERROR";

    // PREFERENCES
    private static final String PREFS_NAME = "com.mivorio.dev396765.app385832.Radio71279.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // Variables to cancel long running tasks
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set on the main thread and polled on the worker thread; volatile makes the write visible
     * without locking. Nothing resets it, so it holds for every later intent this instance
     * handles.
     */
    private volatile boolean cancelRequested;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so the playlist outlives this service instance and stays available to the expand and
     * save actions of a later start.
     */
    private static Playlist lastPlaylist;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * IntentService that loads, expands and saves a Playlist in the background. 
     * 
     */
    public Radio71279_PlaylistManager() {
        super("Radio71279_PlaylistManager");
    }

    /**
     * Creates an Intent that can be used to load a playlist.
     * @param context The context required to create the Intent
     * @param filename The filename of the playlist
     * @return The created Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio71279_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 means the file never goes stale. Without this extra, onHandleIntent uses
        // one day (86400000 ms) instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a given playlist into memory.
     * The playlist is loaded synchronously and may block the caller, so it must not be called from the UI thread.
     * 
     * @param filename The name of the file to load.
     * @param maxAgeMillisecs The maximum age in milliseconds of the file before it is considered stale.
     * A value of zero or less means that the file never becomes stale.
     * @return The loaded playlist, or null if it was stale or could not be loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }

        try {
            // Taken before reading, so the age is measured from when loading began.
            final long start = System.currentTimeMillis(); 
            loader.load(this, filename);

            // Return (NULL) if loading was stopped 
            if (loader.isCancelled() || loader.hasFailed()) return playlist;

            // Example: a start of 1000000 and a lastModified of 400000 give an age of 600000 ms,
            // which is fresh under an 86400000 limit. A negative age, from a file dated after the
            // start, counts as stale unless maxAgeMillisecs is 0 or less.
            final long age = start - loader.timestamp;

            if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                playlist = loader.getPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                // Cache a copy in the audio service to share with player
                AudioService.onPlaylistLoaded(playlist);
            } else {
                setStatus(PlaylistStatus.STALE);
            }

        } catch (final FileNotFoundException fne) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Checks the current status of the last load, expand or save operation.
     * Reads from shared preferences containing the last status setting,
     * which ensures an immediate non-blocking result.
     * 
     * @param ctx The Context of a ContextWrapper.
     * @return The status as a value from the PlaylistStatus enumeration.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Reads the persisted value rather than the in-memory field, so callers without a
        // reference to the service instance still get the latest status.
        final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                // The stored string must be a PlaylistStatus constant name; valueOf throws
                // IllegalArgumentException otherwise, so renaming a constant affects values
                // already stored.
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    public static String getPrefsName() {
        return PREFS_NAME + ".";
    }

    // Set the most recently loaded or expanded playlist
    static void setLastPlaylist(Playlist p) {
        lastPlaylist = p;
    }

    /**
     * Saves the given playlist to the given filename.
     * 
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set before writing so that onDestroy leaves this loader alone while the file is
            // written.
            setStatus(PlaylistStatus.SAVING);
            // Kept in the loader field so a cancel request or onDestroy can reach it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                // Notify the local app that the playlist has been saved
                broadcastSaved(filename);
                // Skips the error status and broadcast below.
                return;
            } catch (final IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // Remember the status in memory and in the shared preferences
    private void setStatus(PlaylistStatus s) {
        // Broadcasts report the in-memory value, so setStatus must run before any broadcast that
        // should carry the new status.
        status = s;
        putStatus(PREF_STATUS, s);
    }

    // Notify the app that loading, expanding or saving the playlist failed or was cancelled
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // Notify the app that a playlist has been successfully saved
    private void broadcastSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // Write a value to the shared preference
    private void putStatus(String key, PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }

        }
    }

    // Returns the most recently loaded playlist
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    // API to get latest playlist status
    static boolean isSavingOrExpanding(ContextWrapper c) {
        final PlaylistStatus status= readStatus(c);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        final PlaylistStatus status= readStatus(c);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper c) {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any intent is handled; every broadcast here goes through it and stays
        // inside the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop any running async tasks
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) { // Cancel loading of async tasks if they are running and not saving
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        final String action = intent.getAction();

        // Load a playlist from a file
        if (ACTION_LOAD_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // One day (86400000 ms) applies only when the extra is absent; createLoadIntent always
            // passes 0.
            final long maxCacheAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                final Playlist playlist = loadPlaylist(filename, maxCacheAge);
                // Checked after loading returns, so a cancel that arrives mid-load is reported as
                // CANCELLED_LOADING even if a playlist was produced.
                if (cancelRequested
                        || (loader != null && loader.isCancelled())
                        || (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    handleActionPlaylistLoaded(playlist, filename);
                } else {
                    // Notify the app that the playlist could not be loaded
                    handleActionPlaylistNotLoaded(filename);
                }
            }

            // Expand the playlist
        } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist oldPlaylist = null;
            Playlist newPlaylist = null;
            String oldPlaylistId = null;
            boolean saveAfterExpanding = false;
            int filesId = 0;
            int titlesId = 0;
            int descriptionsId = 0;
            int trackTypesId = 0;
            String filename = null;

            // Expanding works on the playlist last loaded or expanded; without one it fails
            // straight away.
            oldPlaylist = getLastPlaylist();
            if (oldPlaylist != null) {
                oldPlaylistId = oldPlaylist.id;
                // Each of the four ids must name a string-array resource; with the default 0,
                // getStringArray throws Resources.NotFoundException.
                filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test; savePlaylist then reports ERROR_SAVING.
                saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            if (cancelRequested) { // Check if the app has requested to cancel the activity
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylist.id);
                return;
            } else if (oldPlaylist != null) {
                final Resources res = getResources();
                if (res != null) {
                    // The builder keeps the old playlist's id and name, so the expanded playlist
                    // carries the same id as the one it replaces.
                    builder = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
                    if (builder != null) {

                        // Setup list for each type from resource string arrays
                        final String[] files = res.getStringArray(filesId);
                        final String[] titles = res.getStringArray(titlesId);
                        final String[] descriptions = res.getStringArray(descriptionsId);
                        final String[] trackTypes = res.getStringArray(trackTypesId);

                        // Copy the playlist details and build the expanded playlist
                        builder.title = oldPlaylist.title;
                        builder.description = oldPlaylist.description;
                        builder.category = oldPlaylist.category;
                        builder.artwork = oldPlaylist.artwork;
                        newPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // The builder may have been cancelled from onStartCommand while addTracks ran; that
            // outcome takes precedence over a built playlist.
            if ((builder != null) && builder.isCancelled()) {            
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylistId);
            } else if (newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                handleActionPlaylistExpanded(oldPlaylist, newPlaylist);
                // Saving happens only after the expanded playlist has become lastPlaylist and been
                // broadcast.
                if (saveAfterExpanding) {
                    savePlaylist(newPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, oldPlaylistId);
            }

            // Save the current playlist to the given filename
        } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            // Saves whatever lastPlaylist holds; when it is null, the save reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(getLastPlaylist(), intent.getStringExtra(EXTRA_FILENAME));

        } else if (ACTION_CANCEL.equals(action)){
            // Cancelling is handled in onStartCommand
        }
    }

    // Remember the loaded playlist then notify app
    private void handleActionPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Stored before the broadcast so a receiver calling getLastPlaylist gets this
            // playlist.
            Radio71279_PlaylistManager.setLastPlaylist(playlist);

            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Sends the current status along, so receivers can tell a stale, missing or unreadable file
     * apart.
     */
    private void handleActionPlaylistNotLoaded(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The audio service receives the playlist as it was before expansion; only lastPlaylist gets
     * the expanded one.
     */
    private void handleActionPlaylistExpanded(Playlist oldPlaylist, Playlist newPlaylist) {
        // Hand the original playlist to the global Audio Service
        AudioService.onPlaylistExpanded(oldPlaylist);

        // Notify the app that the expansion was successful
        if (newPlaylist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Stored before the broadcast so a receiver calling getLastPlaylist gets the expanded
            // playlist.
            Radio71279_PlaylistManager.setLastPlaylist(newPlaylist);

            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here rather than in onHandleIntent because the worker thread is busy with
            // the running task; a queued cancel would only be seen after that task ends.
            if (ACTION_CANCEL.equals(action)){
                cancelRequested = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // stopSelf leads to onDestroy, which cancels a loader or builder that is still
                // pending or running.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
