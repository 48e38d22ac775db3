/*
 * Runs playlist jobs on an IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file, EXPAND builds a larger playlist from string-array resources on top of the current
 * one, and SAVE writes the current playlist to a file. The result is kept in a static field shared
 * with other classes, and each outcome goes out as a local broadcast. Every status change is
 * written both to a volatile field and to SharedPreferences, so the static helpers can check
 * progress without a service instance. CANCEL is acted on in onStartCommand on the main thread,
 * and the worker checks the flags it sets once a load or expansion returns.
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

public class Radio71301_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives this service; EXPAND and SAVE read it, so a successful LOAD or a call
     * to setCurrentPlaylist must come first, or those actions end with ERROR_EXPANDING or
     * ERROR_SAVING.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread; loading and saving each replace it with a new loader.
     */
    private volatile Playlist.PlaylistLoader storage;
    /**
     * Assigned by the worker for each EXPAND and cancelled from the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * broadcastError copies this value into its STATUS extra, so setStatus must run before each
     * broadcastError call.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;
    /**
     * Only ever set to true, so once CANCEL arrives it holds for every later LOAD or EXPAND
     * handled by this instance.
     */
    private volatile boolean cancelled;

    public Radio71301_PlaylistManager() {
        super("Radio71301_PlaylistManager");
    }

    /**
     * Passes a max age of 0, which loadPlaylist treats as no age limit; intents built without this
     * extra fall back to one day in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String fileNameSuffix) {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71301.PlaylistManager.action.LOAD", null, context, Radio71301_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", fileNameSuffix);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Every action and broadcast name here starts with this prefix; the extra keys use a different
     * one.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev396765.app385832.Radio71301.PlaylistManager.";
    }

    /**
     * These checks read the persisted status, so any component with a context can ask while the
     * worker runs.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Uses the same preferences file and "STATUS" key that writeStatus writes; if the key is
     * absent the result is UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.mivorio.dev396765.app385832.Radio71301.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast path uses this manager, so it must be set before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in use for saving is left alone, so a write in progress is not marked
        // cancelled; loading is stopped by setting the loader state directly.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isRunning() || storage.isPending())) {
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if  (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev396765.app385832.Radio71301.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the file name is checked, so readers see work has
                // started even if it fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String fileNameSuffix = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME");
                // The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, used only when the
                // extra is missing.
                final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                if (fileNameSuffix == null || "".equals(fileNameSuffix)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileNameSuffix, null);
                } else {
                    Playlist playlist = loadPlaylist(fileNameSuffix, maxAgeMillisecs);
                    // CANCEL can arrive on the main thread while load runs, so this is checked
                    // after it returns; a cancelled load reports CANCELLED_LOADING and leaves
                    // currentPlaylist unchanged even if a playlist came back.
                    if (cancelled || (storage != null && storage.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileNameSuffix, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(
                                        "com.mivorio.dev396765.app385832.Radio71301.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced only on a load that succeeded
                                // and was not cancelled.
                                currentPlaylist = playlist;
                                broadcast.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME",
                                        fileNameSuffix);
                                broadcast.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID",
                                        playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            // The STATUS extra carries what loadPlaylist set: NOT_FOUND, STALE or
                            // ERROR_LOADING, or still LOADING when the loader reported failure
                            // without throwing.
                            Intent broadcast = new Intent();
                            broadcast.setAction(
                                    "com.mivorio.dev396765.app385832.Radio71301.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME",
                                    fileNameSuffix);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app385832.Radio71301.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on a snapshot, so a setCurrentPlaylist call during expansion does not
                // change the source playlist.
                final Playlist playlist = currentPlaylist;
                Playlist expanded = null;
                String playlistId = null;
                boolean saveAfterExpanding = false;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filenameSuffix = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // The four resource ids are read as parallel arrays below; a missing extra
                    // reads as 0.
                    filesResId = intent.getIntExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filenameSuffix = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME");
                    // Example: a null suffix passes this test, because "".equals(null) is false,
                    // so saving is attempted and savePlaylist then reports ERROR_SAVING; an empty
                    // suffix disables saving here.
                    saveAfterExpanding =
                            "".equals(filenameSuffix) == false && intent.getBooleanExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);
                    // Checked before any resources are read, so a CANCEL that came earlier skips
                    // the work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The builder takes id and title here; the other metadata is copied
                            // across next and the tracks come from the four arrays.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.info = playlist.info;
                                expander.category = playlist.category;
                                expander.annotation = playlist.annotation;
                                expander.creator = playlist.creator;
                                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // addTracks may be cancelled from the main thread while it runs, so the
                    // builder is checked after it returns.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist from before expansion; the expanded
                        // one becomes currentPlaylist just below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expanded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(
                                    "com.mivorio.dev396765.app385832.Radio71301.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            broadcast.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID",
                                    expanded.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving follows the EXPANDED broadcast, so status then moves on to SAVING
                        // and SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filenameSuffix);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is no id to report, so both extras are left
                    // out.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev396765.app385832.Radio71301.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String fileNameSuffix = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME");
                // A null currentPlaylist or a missing name ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(playlist, fileNameSuffix);
            } else if ("com.mivorio.dev396765.app385832.Radio71301.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here because onStartCommand runs on the main thread right away, while
            // onHandleIntent would queue CANCEL behind the running job; the intent is still queued
            // by super and ignored there.
            if ("com.mivorio.dev396765.app385832.Radio71301.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null unless the file loads, is neither cancelled nor failed, and passes the age
     * check; status records which case applied.
     */
    private Playlist loadPlaylist(String fileNameSuffix, long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // The time is taken before loading, so a file's age is measured from the start of
                // the load.
                long time = System.currentTimeMillis();
                storage.load(this, fileNameSuffix);
                if (storage.isCancelled() || storage.hasFailed()) {
                    // Cancelled or failed: nothing to read.
                } else {
                    boolean useIt = true;
                    // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before the
                    // start, duration exceeds the limit and the result is STALE; with maxAge 0 any
                    // timestamp is used.
                    long duration = time - storage.timestamp;
                    // With a positive max age, files that are too old or dated in the future are stale.
                    if (maxAgeMillisecs > 0 && (duration < 0 || duration > maxAgeMillisecs))
                        useIt = false;
                    if (useIt) {
                        loadedPlaylist = storage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before the PLAYLIST_LOADED broadcast
                        // goes out in onHandleIntent.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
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
        return loadedPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist and a null or empty name with ERROR_SAVING; otherwise writes through
     * a loader wrapping the playlist.
     */
    private void savePlaylist(Playlist playlist, String fileNameSuffix) {
        boolean saved = false;
        if (playlist != null && fileNameSuffix != null && !"".equals(fileNameSuffix)) {
            setStatus(PlaylistStatus.SAVING);
            // Assigned to the shared field so CANCEL can reach it; onDestroy leaves it alone while
            // status is SAVING.
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage != null) {
                try {
                    storage.save(this, fileNameSuffix);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (saved) {
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileNameSuffix);
            } else {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileNameSuffix, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileNameSuffix, null);
        }
    }

    /**
     * Uses commit, which writes synchronously, so readStatus sees the new value as soon as
     * setStatus returns.
     */
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences =
                getSharedPreferences("com.mivorio.dev396765.app385832.Radio71301.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The field feeds broadcast extras in this instance, and the stored copy feeds the static
     * checks.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    /**
     * The filename and playlist id are added only when non-null, so receivers must allow for
     * either being absent.
     */
    private void broadcastError(String fileNameSuffix, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(
                "com.mivorio.dev396765.app385832.Radio71301.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS", status.name());
        if (fileNameSuffix != null)
            broadcast.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", fileNameSuffix);
        if (playlistId != null)
            broadcast.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent only after save returned without an IOException.
     */
    private void broadcastPlaylistSaved(String fileNameSuffix) {
        Intent broadcast = new Intent();
        broadcast.setAction(
                "com.mivorio.dev396765.app385832.Radio71301.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", fileNameSuffix);
        broadcastManager.sendBroadcast(broadcast);
    }
}
