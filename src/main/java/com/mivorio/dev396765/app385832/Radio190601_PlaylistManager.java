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
 * An {@link IntentService} subclass for loading playlists.
 * <p/>
 * The IntentService handles three actions: {@link #ACTION_LOAD_PLAYLIST}, {@link #ACTION_EXPAND_PLAYLIST}
 * and {@link #ACTION_SAVE_PLAYLIST}. 
 * <p/>
 * ACTION_LOAD_PLAYLIST loads and parses a playlist.
 * ACTION_EXPAND_PLAYLIST expands the current playlist to add files.
 * ACTION_SAVE_PLAYLIST saves the current playlist.
 * <p/>
 * The activity can send action requests to this IntentService, including CANCEL requests. The
 * service's status can be queried from inside the activity.
 * <p/>
 * Broadcast Intents are sent from this IntentService to all registered receivers when 
 * a playlist has been loaded, expanded, or saved, or when a cancellation request has been
 * processed. The broadcast has a status which can be queried by the receiver.
 * 
 */
public class Radio190601_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name starts with this prefix; getActionPrefix exposes it so
     * callers can build matching filters.
     */
    private static String actionPrefix = "com.mivorio.dev396765.app385832.Radio190601.PlaylistManager.";

    /** Action: tell the IntentService to load a playlist */
    private static String ACTION_LOAD_PLAYLIST = actionPrefix + "action.LOAD";

    /** Action: tell the IntentService to expand a playlist */
    private static String ACTION_EXPAND_PLAYLIST = actionPrefix + "action.EXPAND";

    /** Action: tell the IntentService to save the current playlist */
    private static String ACTION_SAVE_PLAYLIST = actionPrefix + "action.SAVE";

    /** Action: tell the IntentService to cancel the current load or expand */
    private static String ACTION_CANCEL = actionPrefix + "action.CANCEL";

    /** Extra: playlist filename */
    private static String EXTRA_FILENAME = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME";

    /** Extra: how far back a cached playlist file is allowed to go, in milliseconds */
    private static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** Extra: resource ID for files */
    private static String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID";

    /** Extra: resource ID for titles */
    private static String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID";

    /** Extra: resource ID for description */
    private static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** Extra: resource ID for track types */
    private static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** Extra: save the current playlist after expanding it */
    private static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Broadcast Action: the playlist has been loaded */
    public static String BROADCAST_PLAYLIST_LOADED = actionPrefix + "broadcast.PLAYLIST_LOADED";

    /** Broadcast Action: the playlist has not been loaded */
    public static String BROADCAST_PLAYLIST_NOT_LOADED = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";

    /** Broadcast Action: the playlist has been expanded */
    public static String BROADCAST_PLAYLIST_EXPANDED = actionPrefix + "broadcast.PLAYLIST_EXPANDED";

    /** Broadcast Action: the playlist has been saved */
    public static String BROADCAST_PLAYLIST_SAVED = actionPrefix + "broadcast.PLAYLIST_SAVED";

    /** Broadcast Action: there was an error during load, expand or save */
    public static String BROADCAST_ERROR = actionPrefix + "broadcast.ERROR";

    /** Extra: the actual status of the service, included in the broadcast */
    private static String EXTRA_STATUS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS";
    
    /** Extra: the ID of the playlist */
    private static String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Local broadcasts stay inside this app's process; receivers must register with
     * LocalBroadcastManager, not through the Context.
     */
    private LocalBroadcastManager broadcastManager; // used to send local broadcast intents

    /** PlaylistStatus of the playlist loading process. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives each service instance. Loading and expanding set it, and a later
     * EXPAND request depends on it being set.
     */
    private static Playlist currentPlaylist;

    /** 
     * Loads and saves playlist files.
     * 
     * When requested by the activity, the loader is cancelled by setting its
     * state to CANCELLED.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /** Expands a playlist with the tracks from the application resources.
     *  
     *  When requested by the activity, the expander is cancelled with a call
     *  to PlaylistExpander.cancel().
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /** Cancel flag that can be checked when loading or expanding a playlist. */
    private volatile boolean cancelled;

    public Radio190601_PlaylistManager() {
        super("Radio190601_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel a running load, unless a save is in progress, and a running expand
        if (status != PlaylistStatus.SAVING) {
            // A loader is not cancelled while the status is SAVING, so shutting down does not
            // interrupt a save.
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status is.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();               
        }

        super.onDestroy();
    }

    /**
     * Creates an Intent to load a playlist with the maximum age of the playlist file
     * set to 0, i.e., the playlist file is used regardless of its age.
     * 
     * @param context
     *   the context used to create an Intent
     * 
     * @param filename
     *   the filename of the playlist
     * 
     * @return the newly created Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit component, so only this service receives the request.
        Intent playlistIntent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio190601_PlaylistManager.class);
        playlistIntent.putExtra(EXTRA_FILENAME, filename);
        // 0 switches off the age check. Without this extra, onHandleIntent uses a 24-hour limit.
        playlistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return playlistIntent;
    }

    /**
     * Handles an intent in a background thread. Three actions can be requested, load, 
     * expand, and save. When the load action is completed, a broadcast intent is sent
     * with the filename and the playlist ID. When the expand action is completed, a 
     * broadcast intent is sent with the playlist ID. If a cancellation request is received,
     * a broadcast intent is sent with the PlaylistStatus string.
     * 
     * @param intent
     *   the Intent object
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist playlist = null;
            final String action = intent.getAction();
            String filename = null;
            String playlistId = null;
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86,400,000 ms = 24 h. This default applies only when the extra is absent.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null or empty filename fails at once. The error broadcast carries the filename
                // only when it is non-null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // loadPlaylist sets the status to FRESH, STALE, NOT_FOUND or ERROR_LOADING

                playlist = loadPlaylist(filename, maxAgeMillisecs);

                // load may take awhile, and it's possible that this thread has received a
                // cancellation request or destruction notification in the meantime
                // in that case ignore the results and notify any running activities

                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || 
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    // A load that finished after a cancel is discarded. broadcastPlaylistLoaded is
                    // skipped, so currentPlaylist keeps its earlier value.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // lastly broadcast a PlaylistLoaded or PlaylistNotLoaded intent

                if (playlist != null) {
                    // Besides broadcasting, this stores the playlist as currentPlaylist for later
                    // EXPAND and SAVE requests.
                    broadcastPlaylistLoaded(playlist, filename);
                } else {
                    // The broadcast carries whatever status loadPlaylist left: STALE, NOT_FOUND,
                    // ERROR_LOADING, or LOADING if the loader failed or was cancelled.
                    broadcastPlaylistNotLoaded(filename);
                }
                return;
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding = false;

                // expand the playlist that was loaded before

                if (currentPlaylist != null) {
                    // Captured so the later cancel and error broadcasts can name the playlist.
                    playlistId = currentPlaylist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // filename is still null here, so this broadcast has no filename extra.
                    broadcastError(filename, null);
                    return;
                }

                // resource IDs of the string arrays with the files, titles, descriptions
                // and track types

                int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);

                // shall we save the expanded playlist?

                if (!"".equals(filename) && 
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    saveAfterExpanding = true;
                }

                // before starting playlist expansion check that a cancel request hasn't
                // arrived, in which case we send out a cancelled broadcast        

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // create a new instance of PlaylistExpander for the currentPlaylist

                        playlistExpander = new Playlist.PlaylistBuilder(
                                currentPlaylist.id, currentPlaylist.title);

                        if (playlistExpander != null) {
                            // obtain the arrays from the application resources

                            String[] files = resources.getStringArray(filesArrayId);
                            String[] titles = resources.getStringArray(titlesArrayId);
                            String[] descriptions = resources.getStringArray(descriptionsArrayId);
                            String[] types = resources.getStringArray(trackTypesArrayId);

                            // the PlaylistExpander instance has its members set to their
                            // corresponding values in the current playlist that is being
                            // expanded

                            playlistExpander.description = currentPlaylist.description;
                            playlistExpander.imageUrl = currentPlaylist.imageUrl;
                            playlistExpander.author = currentPlaylist.author;
                            playlistExpander.category = currentPlaylist.category;

                            // pass the arrays of application resources to the expander
                            playlist = playlistExpander.addTracks(files, titles, 
                                    descriptions, types).build();
                        }
                    }
                }

                // expand may take awhile, and it's possible that this thread has received a
                // cancellation request or destruction notification in the meantime
                // in that case ignore the results and notify any running activities

                if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // lastly broadcast a PlaylistExpanded or Error intent

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // broadcastPlaylistExpanded replaces currentPlaylist. Until then, AudioService
                    // receives the playlist as it was before expansion.
                    AudioService.onPlaylistExpanded(currentPlaylist);

                    broadcastPlaylistExpanded(playlist);

                    if (saveAfterExpanding) {
                        // The save runs after the expanded broadcast. Status then moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // save the current playlist to the filename from the intent

                playlist = currentPlaylist;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // condition already detected and processed in onStartCommand()
            }
        }
    }

    /**
     * Handles a cancel request as soon as it arrives: sets the cancel flag, cancels a
     * running loader or expander and stops the service. Every intent is then passed on
     * to the IntentService.
     * 
     * @param intent
     *   the Intent that was sent in a call to startService()
     * @param flags
     *   additional data about this request
     * @param startId
     *   a unique integer representing this specific request to start
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // onStartCommand runs on the main thread before the intent is queued. A cancel
            // therefore reaches the loader or expander while onHandleIntent is still busy with
            // earlier work on the worker thread.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // if the cancel request is received during loading, set the loader
                // state to cancelled

                if (playlistLoader != null) {
                    // This runs whether the loader is loading, saving, or idle.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                // if the cancel request is received during expanding, cancel the expander

                if (playlistExpander != null) {
                    playlistExpander.cancel(); 
                }
                // Stops the service, so onDestroy also cancels running work.
                stopSelf();
            }
        }

        // The cancel intent is still queued, and onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Uses the PlaylistLoader to load the playlist from file and to parse its 
     * contents into a playlist object. 
     * 
     * @param filename
     *   the filename of the playlist
     * 
     * @param maxAgeMilliseconds
     *   the number of milliseconds after which the cached playlist file expires,
     *   or 0 for no limit
     *   
     * @return the loaded playlist, or null if the file doesn't exist, is stale, or an
     *   exception occurs while reading from storage
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        // create a new loader instance

        playlistLoader = new Playlist.PlaylistLoader();
        // Without a loader nothing can be read. The status stays LOADING.
        if (playlistLoader == null) {
            return null;
        }

        Playlist playlist = null;
        
        try {
            // The time is taken before reading, so the age is measured from the request. A slow
            // load does not make the file older.
            long now = System.currentTimeMillis();

            // read the playlist file

            playlistLoader.load(this, filename);

            // stop if the loader was cancelled or failed

            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                // Status is not changed here and remains LOADING.
                return null;
            }

            // the playlist file is stale when it is older than the maximum age

            long lastModifiedDate = playlistLoader.timestamp;

            // Example: max age 86,400,000 and file modified 25 h earlier gives an age of
            // 90,000,000, which is over the limit, so STALE.
            long fileAgeMilliseconds = now - lastModifiedDate;

            if (maxAgeMilliseconds > 0) {
                // A negative age, meaning a modification time in the future, also counts as stale.
                if ((fileAgeMilliseconds < 0) ||
                        (fileAgeMilliseconds > maxAgeMilliseconds)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }            

            // create an instance of the playlist from the loaded file

            playlist = playlistLoader.getPlaylist(this);
            // FRESH also when maxAgeMilliseconds is 0, since no age check ran.
            setStatus(PlaylistStatus.FRESH);        

            // AudioService is told before onHandleIntent checks for cancellation. It can therefore
            // receive a playlist that is then discarded.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            // FileNotFoundException is an IOException, so this catch must stay before the general
            // one.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /** Sends a broadcast intent that the playlist has been loaded. */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This side effect is what makes the loaded playlist current.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /** Sends a broadcast intent that the playlist has not been loaded. */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers get the status as its enum constant name.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves a playlist to the specified file and sets the service status.
     * 
     * @param playlist
     *   the playlist object
     * @param filename
     *   the filename of the playlist
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // On invalid input the broadcast has a filename extra only if filename is non-null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING keeps onDestroy from cancelling this loader.
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, so a cancel now targets the saving loader.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }

        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            // Return so success does not fall through to the error path.
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets and saves the new PlaylistStatus.
     * 
     * @param newStatus the playlist PlaylistStatus signalling the state of the playlist, i.e., loading, expanding, etc.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field serves this instance. The persisted copy lets the static queries read the
        // status without a service instance.
        status = newStatus;
        saveStatus(keyStatus, newStatus);
    }

    /**
     * Must equal the "STATUS" key that getStatus reads.
     */
    private String keyStatus = "STATUS";

    /**
     * Saves the playlist status to shared preferences.
     * 
     * @param key the name of the preference to modify
     * @param newStatus the new value of the preference
     */
    private void saveStatus(String key, PlaylistStatus newStatus) {
        // This preferences file name must match the one in getStatus.
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev396765.app385832.Radio190601.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit writes synchronously. It runs on the worker thread because every
                // setStatus call comes from onHandleIntent.
                editor.commit();
            }
        }
    }

    /** Sends a broadcast intent that the playlist has been saved. */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /** Sends a broadcast intent that the playlist has been expanded. */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /** Sends an error broadcast intent with the current status. */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status as set just before this call.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) { 
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    public static String getActionPrefix() {
        return actionPrefix;
    }

    /**
     * Sets the current playlist.
     * 
     * @param playlist
     *   the playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Determines the last saved playlist status.
     * 
     * @return the last saved PlaylistStatus
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Returned when no status has ever been saved.
        PlaylistStatus lastSavedPlaylistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = context.getSharedPreferences("com.mivorio.dev396765.app385832.Radio190601.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            // valueOf throws IllegalArgumentException for a string that is not a constant name.
            // Only name() values are written under this key here.
            lastSavedPlaylistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", 
                    PlaylistStatus.UNKNOWN.name()));
        }

        return lastSavedPlaylistStatus;
    }

    /**
     * Returns the current playlist.
     * 
     * @return the current Playlist object
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Determines whether the service is currently expanding a playlist.
     * 
     * @param context the Context used to obtain the saved playlist status
     * @return true if the playlist manager is currently expanding a playlist
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, not whether the service is actually running.
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines whether the service is currently loading and/or expanding a playlist.
     * 
     * @param context the Context used to obtain the saved playlist status
     * @return true if the playlist manager is currently loading or expanding a playlist
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || 
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines whether the service is currently saving and/or expanding a playlist.
     * 
     * @param context the Context used to obtain the saved playlist status
     * @return true if the playlist manager is currently saving or expanding a playlist
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || 
                status == PlaylistStatus.EXPANDING;
    }
}
