/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step sets a volatile status field and persists it to shared preferences, so other
 * components can query progress through the static status helpers without binding to the service.
 * Results go out as local broadcasts. The most recent loaded or expanded playlist sits in a static
 * field that the expand and save steps read. Cancel intents are caught in onStartCommand on the
 * main thread and set flags that a running job checks.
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
public class Radio71260_PlaylistManager extends IntentService {

    // Actions
    private static final String ACTION_LOAD = "com.mivorio.dev396765.app385832.Radio71260.PlaylistManager.action.LOAD";
    /**
     * Each action and broadcast name begins with the string returned by getActionPrefix.
     */
    private static final String ACTION_EXPAND = "com.mivorio.dev396765.app385832.Radio71260.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev396765.app385832.Radio71260.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev396765.app385832.Radio71260.PlaylistManager.action.CANCEL";

    // Extra data keys
    private static final String EXTRA_FILE_NAME = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID";

    // Shared preferences
    private static final String SHARED_PREFERENCES_NAME = "com.mivorio.dev396765.app385832.Radio71260.PlaylistManager";
    /**
     * Key under which the last status name is stored in the private preferences file.
     */
    private static final String KEY_STATUS = "STATUS";

    /**
     * Mirrors the persisted status so broadcasts can report the current reason without reading
     * preferences back.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Other flags
    private volatile boolean cancelled;
    // Async helpers
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Kept in a field, like the loader, so onStartCommand and onDestroy can cancel a build while
     * the worker thread is running it.
     */
    private volatile Playlist.PlaylistBuilder expander;

    // Current playlist (i.e. loaded playlist or most recently expanded/loaded playlist)
    private static Playlist currentPlaylist;

    // Local broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev396765.app385832.Radio71260.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app385832.Radio71260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app385832.Radio71260.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev396765.app385832.Radio71260.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev396765.app385832.Radio71260.PlaylistManager.broadcast.ERROR";

    /**
     * Set in onCreate and used by every broadcast, so it must exist before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The string names the worker thread that IntentService creates.
     */
    public Radio71260_PlaylistManager() {
        super("Radio71260_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist. A load intent without this
     * extra falls back to one day instead.
     */
    static Intent createLoadIntent(Context context, String file) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio71260_PlaylistManager.class);
        intent.putExtra(EXTRA_FILE_NAME, file);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, fails to read, is stale, or the loader reports
     * cancellation or failure. The status field holds the reason, except that a cancelled or
     * failed load leaves LOADING in place.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long startTime = System.currentTimeMillis();
                loader.load(this, playlistFilename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: a load started at 10,000 ms with a saved timestamp of 4,000 gives
                    // an age of 6,000, which is STALE for a max age of 5,000. A negative age means
                    // the timestamp lies after the start time, and it is also treated as STALE.
                    final long age = startTime - loader.timestamp; // Age of playlist

                    // If maxAgeMillis > 0, check if the saved playlist is too old or its timestamp is invalid
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        updateStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // Loaded fresh playlist
                        playlist = loader.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);

                        // AudioService is told about a fresh playlist before onHandleIntent
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Works from any context because it reads only the persisted status, and returns UNKNOWN when
     * none has been stored yet. A stored string that is not a PlaylistStatus name makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(KEY_STATUS)) {
            result = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Shared lead of every action and broadcast name here, though not of the extra keys.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev396765.app385832.Radio71260.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast
     * without touching any file. Otherwise the playlist is wrapped in a new loader that replaces
     * the loader field, and onDestroy leaves that loader alone while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            updateStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    updateStatus(PlaylistStatus.SAVED);

                    // Playlist was saved
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    updateStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the in-memory copy first, because broadcastError reads it right after this returns.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILE_NAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * commit writes synchronously on the worker thread, so readStatus callers see the new value
     * once this returns.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the status name so receivers can tell cancellation, a bad request and a load, expand
     * or save failure apart. The filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        // Notify listeners
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILE_NAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The three status helpers read persisted state, so they can answer without a running service
     * instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * super.onCreate starts the worker thread. The broadcast manager is bound to this service's
     * context.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Get local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A load is cancelled only through its state field, and only when no save is in progress, so a
     * write being committed is not cut off.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                // Cancel any in-progress loading
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            // Cancel any in-progress expanding
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * IntentService delivers intents here one at a time on its worker thread, so load, expand and
     * save never overlap within one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding is
                // true even for a request that is about to fail.
                updateStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILE_NAME);
                // One day applies only when the extra is absent. createLoadIntent always passes 0.
                final long maxAge =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    // Playlist filename was passed in intent
                    // Load playlist from file
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Do not report the playlist if loading or expanding was cancelled
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // Cancelled - inform listeners
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null) {
                        // Not loaded - inform listeners
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILE_NAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    else {
                        // Notify listeners that the playlist was loaded
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist changes only when a load succeeds. A failed load
                            // leaves any earlier playlist available to expand or save.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILE_NAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                // Expanding needs an existing playlist, set by a successful load, an earlier
                // expand or setCurrentPlaylist.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    // Nothing to expand - inform listeners
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // Each id defaults to 0, and getStringArray(0) throws Resources.NotFoundException,
                // so the caller must pass all four array resources.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILE_NAME);
                // Example: a filename of "" forces this to false, so no save is attempted. A null
                // filename keeps the boolean extra, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expanded = null;
                if (cancelled) {
                    // Cancelled - inform listeners
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist != null ? playlist.id : null);
                    return;
                }
                else if (playlist != null) {
                    // Playlist to expand is valid
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder copies the source playlist's id, title, description, author,
                        // image and link, and takes its tracks from the four parallel resource
                        // arrays.
                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] audioFiles = resources.getStringArray(filesResId);
                            String[] audioTitles = resources.getStringArray(titlesResId);
                            String[] audioDescriptions = resources.getStringArray(descriptionsResId);
                            String[] audioTrackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.image = playlist.image;
                            expander.link = playlist.link;
                            expanded = expander.addTracks(audioFiles, audioTitles, audioDescriptions,
                                    audioTrackTypes).build();
                        }
                    }
                }

                // Checks the builder's own flag, which onStartCommand or onDestroy may have set
                // during the build.
                if (expander != null && expander.isCancelled()) {
                    // Cancelled - inform listeners
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (expanded == null) {
                    // Not expanded - inform listeners
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else {
                    // Notify listeners that the playlist was expanded
                    updateStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(playlist);

                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    if (expanded != null) {
                        // Replaces the static playlist so a later save or expand works on the
                        // expanded version.
                        currentPlaylist = expanded;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    // Save expanded playlist if requested
                    if (saveAfterExpanding) {
                        // Runs on the same worker thread, so listeners get the expanded broadcast
                        // first and then a saved or error broadcast, and the status moves from
                        // EXPANDED to SAVING.
                        savePlaylist(expanded, filename);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Save current playlist
                updateStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILE_NAME);
                // Saves whatever playlist is current, whether it came from a load or an expand.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancel requests are handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches a
     * load or expand already running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is never reset, so later load or expand intents handled by this same
                // instance also report cancellation.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Stop service as it is no longer needed
                stopSelf();
            }
        }

        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
