/*
 * IntentService that handles load, expand and save requests for a playlist one at a time on its
 * worker thread and reports each outcome as a local broadcast. The latest playlist is kept in a
 * static field that load and expand replace and that expand and save read, so expand needs an
 * earlier load or setCurrentPlaylist. Every status change goes to a volatile field and to
 * SharedPreferences, which the static isLoading, isExpanding and isSaving helpers read. A cancel
 * request is acted on in onStartCommand on the main thread by setting flags that the worker checks
 * after loading or expanding.
 */
package com.mivorio.dev396765.app385832;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev396765.app385832.Playlist.PlaylistBuilder;
import com.mivorio.dev396765.app385832.Playlist.PlaylistLoader;
import com.mivorio.dev396765.app385832.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio190603_PlaylistManager extends IntentService {

    /**
     * A method returning a literal, so the static field initializers below can call it whatever
     * their order.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev396765.app385832.Radio190603.PlaylistManager.";
    }

    /**
     * Reads the value that setStatus stores in the same preferences file; with no stored key it
     * returns UNKNOWN, and valueOf throws if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev396765.app385832.Radio190603.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, because an expand can end
     * with a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    public static final String EXTRA_FILENAME = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Private keys, so only this class can put these extras; createLoadIntent sets the max age to
     * 0, while a load intent without it falls back to one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS";

    private static final String SETTINGS = "com.mivorio.dev396765.app385832.Radio190603.PlaylistManager";

    // BroadcastManager
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * In-memory copy of the last status, sent as EXTRA_STATUS in broadcasts and read by onDestroy
     * on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Lets callers seed the playlist that a following EXPAND or SAVE intent will act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent load = new Intent(ACTION_LOAD, null, context, Radio190603_PlaylistManager.class);
        load.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the file whatever its age, since its check
        // passes whenever maxAgeMillisecs <= 0.
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return load;
    }

    private LocalBroadcastManager broadcastManager;

    public Radio190603_PlaylistManager() {
        super("Radio190603_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every send method uses it and the context is ready only after
        // super.onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread while onHandleIntent may still be working, so it only flags the
     * loader and expander for cancellation; the expander is cancelled even while saving.
     */
    @Override
    public void onDestroy() {
        // Don't stop the loader while saving
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Volatile because the worker thread assigns these and onStartCommand and onDestroy read and
     * cancel them from the main thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistBuilder expander;
    /**
     * Only ever set to true, in onStartCommand; nothing here resets it, so later load and expand
     * intents handled by this instance report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives this service instance and is shared by every instance in the process.
     */
    private static Playlist currentPlaylist;

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is AlarmManager.INTERVAL_DAY, 86,400,000 ms.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
                Playlist playlist = null;
                // This local hides the field, so this.cancelled below is needed to read the flag
                // set by onStartCommand.
                boolean cancelled = false;
                // A null or empty name skips loading and reports ERROR_LOADING at once.
                if (filename != null && !"".equals(filename))
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                    return;
                }
                // Checked after loading returns, so a cancel that arrives during the load turns
                // even a loaded playlist into an error broadcast with CANCELLED_LOADING; an
                // expander cancelled by an earlier request also counts.
                if (this.cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    cancelled = true;
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                }
                if (cancelled)
                    sendError(filename, null);
                else {
                    // A null playlist can mean STALE, NOT_FOUND, ERROR_LOADING, or a failed load
                    // that left LOADING, and EXTRA_STATUS lets receivers tell these apart.
                    if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        Intent loaded = new Intent();
                        loaded.setAction(Radio190603_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        loaded.addCategory(Intent.CATEGORY_DEFAULT);
                        loaded.putExtra(EXTRA_STATUS, status.name());
                        loaded.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(loaded);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once so that replacing the static field during this request doesn't change
                // which playlist is expanded.
                Playlist onhands = currentPlaylist;
                if (onhands == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                    return;
                }
                String onhandPlaylistId = onhands.id;
                // Missing extras give id 0, which is not a valid resource id, so all four array
                // ids have to be supplied.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes this test when the flag is set, and savePlaylist
                // then reports ERROR_SAVING.
                boolean saveAfterExpanding = (!("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                Playlist expanded = null;
                // A cancel received before this point skips building altogether.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, onhands.id);
                    return;
                } else if (onhands != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Kept in the field rather than a local so onStartCommand and onDestroy
                        // can cancel it while addTracks and build run.
                        expander = new PlaylistBuilder(onhands.id, onhands.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = onhands.description;
                            expander.image = onhands.image;
                            expander.author = onhands.author;
                            expander.link = onhands.link;
                            // The new playlist keeps the on-hand playlist's id, title,
                            // description, image, author and link, with the tracks from the four
                            // arrays added.
                            expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation is checked after build and wins over a built result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, onhandPlaylistId);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is passed the playlist as it was before expansion, and is told
                    // before the static field is replaced.
                    AudioService.onPlaylistExpanded(onhands);
                    if (expanded != null) {
                        Intent intentExpanded = new Intent();
                        intentExpanded.setAction(Radio190603_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced so that later SAVE intents and getCurrentPlaylist see the
                        // expanded version.
                        currentPlaylist = expanded;
                        intentExpanded.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(intentExpanded);
                    }
                    // Runs after the expanded broadcast, moving the status from EXPANDED to SAVING
                    // and then SAVED or ERROR_SAVING, with its own broadcast.
                    if (saveAfterExpanding)
                        savePlaylist(expanded, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, onhandPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static playlist holds when this intent is handled; null ends
                // in ERROR_SAVING.
                Playlist onhands = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(onhands, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file is fresh enough. For example, with a one-day limit of
     * 86,400,000 ms and a file timestamp 90,000,000 ms before the load started, the age exceeds
     * the limit, so the status is STALE and null is returned. A timestamp later than the start
     * gives a negative age and is also STALE unless the limit is 0 or less. A cancelled or failed
     * load returns null and leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load so the time spent loading does not add to the file's age.
                long loadStartMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Get modified time of the playlist file
                    long fileModifiedTimeMillisecs = loader.timestamp;
                    long fileAgeMillisecs = loadStartMillisecs - fileModifiedTimeMillisecs;
                    if (maxAgeMillisecs <= 0 || (fileAgeMillisecs >= 0 && fileAgeMillisecs <= maxAgeMillisecs)) {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before the loaded broadcast is sent.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replaces the loader field with one wrapping the playlist, so onDestroy, which sees SAVING,
     * leaves it running, while a cancel request in onStartCommand can still flag it.
     */
    private void savePlaylist(Playlist toSave, String filename) {
        if (toSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(toSave);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // Notify saved
                    setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendError(filename, null);
                }
            }
        }
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit writes synchronously on this worker thread; its boolean result is
                // ignored.
                edit.commit();
            }
        }
    }

    /**
     * Keeps the field and the stored value in step, so readStatus in other components matches what
     * broadcasts report.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void sendPlaylistSaved(String filename) {
        Intent saved = new Intent();
        saved.setAction(Radio190603_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(saved);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent loaded = new Intent();
            loaded.setAction(Radio190603_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            loaded.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            loaded.putExtra(EXTRA_FILENAME, filename);
            loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(loaded);
        }
    }

    /**
     * The status extra is always present; filename and playlist id are added only when non-null.
     */
    private void sendError(String filename, String playlistID) {
        Intent sendError = new Intent();
        sendError.setAction(Radio190603_PlaylistManager.BROADCAST_ERROR);
        sendError.addCategory(Intent.CATEGORY_DEFAULT);
        sendError.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            sendError.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null)
            sendError.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcastManager.sendBroadcast(sendError);
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
     * effect while earlier work is still running instead of waiting its turn.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int result;
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Stops the service, which triggers onDestroy; the cancel intent is still passed
                // to super below and queued.
                stopSelf();
            }
        }
        result = super.onStartCommand(intent, flags, startId);
        return result;
    }

}
