/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picking the work by intent action and reporting each outcome as a local broadcast. Each step
 * records a PlaylistStatus in two places: the volatile status field and private shared preferences
 * under "STATUS". Because of the second copy, the static readStatus helpers can check progress
 * from any context. The static lastPlaylist holds the most recently loaded or expanded playlist,
 * and both expand and save read it as input, so a successful load or setLastPlaylist must come
 * first. Cancel intents are handled in onStartCommand, before the intent is queued, by marking the
 * current loader and builder cancelled.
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

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous playlist requests in
 * a service on a separate handler thread.
 */
public class Radio71292_PlaylistManager extends IntentService {
    /**
     * Both the action names and, through BROADCAST_PREFIX, the broadcast names are built from this
     * prefix.
     */
    public static final String ACTION_PREFIX = "com.mivorio.dev396765.app385832.Radio71292.PlaylistManager.";

    // Actions this IntentService can perform
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Prefix of the intent extra keys
    public static final String EXTRA_PREFIX = "com.mivorio.dev396765.app385832.PlaylistManager.extra.";

    /**
     * These actions are sent only through LocalBroadcastManager, so only receivers registered in
     * this process get them.
     */
    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_ERROR = BROADCAST_PREFIX + "ERROR";

    // Key for the name of the playlist file to load or save
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Honoured only when EXTRA_FILENAME is not the empty string; a null filename still passes that
     * test and then fails inside savePlaylist.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * A value of 0 or less turns the staleness check off; when the extra is absent, onHandleIntent
     * uses one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Carries PlaylistStatus.name() of the status at the moment of broadcast, for example "STALE"
     * or "NOT_FOUND".
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Static so it outlives each service instance, which IntentService stops once its queue is
     * empty; replaced whenever a load or expand result is broadcast.
     */
    private static Playlist lastPlaylist = null;
    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read or set them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Never reset to false, so once a cancel arrives, every later load or expand handled by this
     * instance reports as cancelled.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * The same field holds the loader for reading and for writing, so after a save it refers to
     * the save handler.
     */
    private volatile Playlist.PlaylistLoader fileHandler;
    private LocalBroadcastManager broadcastManager;

    /**
     * The status is stored under the literal key "STATUS" in this preferences file, written by
     * saveStatusPref and read by readStatus.
     */
    static final String SHARED_PREFS_NAME = "com.mivorio.dev396765.app385832.Radio71292.PlaylistManager";

    public Radio71292_PlaylistManager() {
        super("Radio71292_PlaylistManager");
    }

    /**
     * Static helper that creates an intent instructing the playlist manager service to load the specified playlist,
     * regardless of its age.
     *
     * @param context  Any context, e.g. this, getApplicationContext, getBaseContext
     * @param filename The playlist file to load
     * @return the load intent
     */
    static Intent createLoadIntent(Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio71292_PlaylistManager.class);
        intent.putExtra(Radio71292_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 skips the age check in loadPlaylist, which is why this load ignores the
        // file's age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Returns UNKNOWN when no status has been stored; a stored string that is not a constant name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (null != prefs && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These three checks read the persisted status and not the instance field, so they work from
     * any context even when no service instance is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other components seed or read the playlist that ACTION_EXPAND and ACTION_SAVE use as
     * input.
     */
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the loader is left alone, so a write in progress is not flagged cancelled;
        // a pending or running load is.
        if (status != PlaylistStatus.SAVING) {
            if (fileHandler != null && (fileHandler.isPending() || fileHandler.isRunning())) {
                fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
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
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default is 1000*60*60*24 = 86,400,000 ms (one day) when the intent has no
                // max-age extra.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                Playlist playlist = null;
                // A null or empty filename skips loading and reports ERROR_LOADING, with no
                // filename in the error broadcast.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a cancelled request reports
                    // CANCELLED_LOADING even if a playlist came back.
                    if (cancelled || (fileHandler != null && fileHandler.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // No playlist and no cancel: the broadcast carries whatever status
                        // loadPlaylist left, such as STALE or NOT_FOUND, or LOADING if the loader
                        // failed without throwing.
                        Intent notLoaded = new Intent();
                        notLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoaded.putExtra(EXTRA_STATUS, status.name());
                        notLoaded.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoaded);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Takes a local copy of lastPlaylist, so the rest of this branch works on one
                // playlist even if the static field changes.
                Playlist into = lastPlaylist;
                if (into != null) {
                    String id = into.id;
                    // Each resource id defaults to 0 when its extra is missing; the four ids are
                    // read as parallel string arrays of items, titles, descriptions and types.
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: filename null with save flag true gives true here, and savePlaylist
                    // then reports ERROR_SAVING; filename "" gives false.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    } else if (into != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new builder keeps the source playlist's id and title, copies its
                            // artwork, author, description and info, and then adds the tracks from
                            // the resource arrays.
                            expander = new Playlist.PlaylistBuilder(into.id, into.title);
                            if (expander != null) {
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descsResId);
                                String[] items = resources.getStringArray(filesResId);
                                String[] types = resources.getStringArray(trackTypesResId);
                                expander.artwork = into.artwork;
                                expander.author = into.author;
                                expander.description = into.description;
                                expander.info = into.info;
                                playlist = expander.addTracks(items, titles, descriptions, types).build();
                            }
                        }
                    }
                    // Checked after building because a cancel from onStartCommand can land on the
                    // builder while addTracks or build is running.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist the expansion started from, not the
                        // new one.
                        AudioService.onPlaylistExpanded(into);
                        // This broadcast also replaces lastPlaylist with the expanded playlist, so
                        // the save below and later ACTION_SAVE requests use it.
                        broadcastPlaylistExpanded(playlist);
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever lastPlaylist holds; when it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // reaches the loader or builder already working on the worker thread; the queued
            // cancel intent itself does nothing in onHandleIntent.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (fileHandler != null) {
                    fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(final String filename, long maxAge) {
        Playlist playlist = null;
        fileHandler = new Playlist.PlaylistLoader();
        if (fileHandler != null) {
            PlaylistStatus status;
            try {
                // The time is taken before loading, so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                fileHandler.load(this, filename);
                // On cancel or failure, playlist stays null and status stays LOADING, which
                // onHandleIntent then sees.
                if (fileHandler.isCancelled() || fileHandler.hasFailed()) {
                    // do nothing
                } else {
                    // Example: a timestamp two hours old gives age 7,200,000 ms, which is under
                    // the one-day default, so the data is fresh; a timestamp in the future makes
                    // age negative and counts as stale.
                    long age = now - fileHandler.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        // data is stale
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = fileHandler.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(status);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        // Any failure, including a null playlist, a null or empty name, or an IOException, falls
        // through to ERROR_SAVING and an error broadcast with the filename, which may be null.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            fileHandler = new Playlist.PlaylistLoader(playlist);
            if (fileHandler != null) {
                try {
                    fileHandler.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
         }
    }

    /**
     * Writes the status to the field and to preferences, so later broadcasts and readStatus
     * callers both see it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // A successful expansion replaces the shared playlist before listeners are told its
            // id.
            lastPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void saveStatusPref(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Receivers get only the filename and id, and can fetch the playlist itself through
            // getLastPlaylist.
            lastPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the status current at send time, which callers set just before calling, such as
        // CANCELLED_EXPANDING or ERROR_SAVING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
