/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * and reports each outcome through LocalBroadcastManager broadcasts. Every step records a
 * PlaylistStatus in an instance field and also commits it to private SharedPreferences under
 * "STATUS", so other components can ask for the status through the static helpers without a
 * service instance. The last loaded or expanded playlist lives in a static field, so EXPAND and
 * SAVE work on whatever a previous LOAD (or setLoadedPlaylist) left there. CANCEL is intercepted
 * in onStartCommand on the main thread, which flags the loader and expander while a job may still
 * be running on the worker thread.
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

public class Radio114543_PlaylistManager extends IntentService {

    /**
     * onHandleIntent and onStartCommand compare against literal action strings, and only LOAD has
     * a constant; actions and broadcasts use the getActionPrefix() prefix, while the extra keys
     * below use a shorter prefix, so senders must use these constants rather than build keys from
     * the prefix.
     */
    static final String ACTION_LOAD = "com.mivorio.dev396765.app385832.Radio114543.PlaylistManager.action.LOAD";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_FILENAME = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID";
    /**
     * A long value; zero or less turns off the age check in loadPlaylist, and when the extra is
     * absent onHandleIntent uses one day.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Static, so it outlives a stopped service instance while the process lives; it is written by
     * a successful LOAD or EXPAND and by setLoadedPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read these fields on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcastManager;
    /**
     * Only CANCEL sets this, and nothing here clears it, so it stays true for the rest of this
     * instance and makes any later LOAD or EXPAND report a cancellation.
     */
    private volatile boolean cancelled;

    public Radio114543_PlaylistManager() {
        super("Radio114543_PlaylistManager");
        // Only the in-memory field starts as UNKNOWN; the stored preference keeps its old value
        // until the first setStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Sets max age to 0, which skips the staleness check, so a saved playlist of any age loads;
     * this differs from the one-day default used when the extra is missing.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio114543_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null for every outcome except a fresh load. A cancelled or failed loader that throws
     * nothing sets no status, so the status stays LOADING as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long start = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Despite its name this is the file's age, computed as start minus
                    // loader.timestamp and treated as milliseconds. For example, with maxAgeMs
                    // 86,400,000 and a timestamp 90,000,000 ms before start, the age exceeds the
                    // limit and the result is STALE; a timestamp in the future gives a negative
                    // age and is also STALE.
                    long size = start - loader.timestamp;
                    if (maxAgeMs > 0 && (size < 0 || size > maxAgeMs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is notified here, before onHandleIntent stores the
                        // playlist in loadedPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException exNotFound) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exIo) {
                exIo.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the last status committed by any instance. Enum.valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev396765.app385832.Radio114543.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev396765.app385832.Radio114543.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips saving and goes straight to ERROR_SAVING
     * with an error broadcast that carries no playlist id.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the shared loader, so while status is SAVING onDestroy leaves this save
            // running instead of cancelling it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The status is committed to preferences on every change so that readStatus in another
     * component sees it straight away.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatusPreference("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev396765.app385832.Radio114543.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The file name here must match the one in readStatus, or the static helpers will only ever
     * see UNKNOWN.
     */
    private void putStatusPreference(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev396765.app385832.Radio114543.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously, so the status is stored before the next step
                // runs; this blocks the worker thread, not the main thread.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell the cause apart (for example
     * CANCELLED_LOADING versus ERROR_SAVING); filename and playlist id are added only when they
     * are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev396765.app385832.Radio114543.PlaylistManager.broadcast.ERROR");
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

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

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

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager; it is set here, before the service receives
        // any intent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is never cancelled on destroy, so a save in progress is left to
        // finish, while a pending or running load is flagged as cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Playlist playlist;
            if ("com.mivorio.dev396765.app385832.Radio114543.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips loading and ends with ERROR_LOADING and an error
                // broadcast.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMs);
                    Intent broadcastIntent;
                    // Cancellation wins over any result, so a playlist that finished loading just
                    // as CANCEL arrived is dropped and reported as CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev396765.app385832.Radio114543.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        return;
                    }

                    // The status extra tells receivers why nothing loaded: STALE, NOT_FOUND,
                    // ERROR_LOADING, or still LOADING when the loader failed without throwing.
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev396765.app385832.Radio114543.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }

                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Builds a new playlist from four parallel string-array resources and the loaded
            // playlist's metadata; it needs loadedPlaylist to be set first.
            if ("com.mivorio.dev396765.app385832.Radio114543.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Resources res = null;
                String[] filenames = null;
                String[] titles = null;
                String[] descriptions = null;
                String[] trackTypes = null;
                playlist = loadedPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // The resource ids default to 0, which names no resource, so callers must supply
                // all four ids; getStringArray throws Resources.NotFoundException for an id it
                // cannot find.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, because "".equals(null) is false; if the flag
                // is set, savePlaylist then reports ERROR_SAVING.
                boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                        if (expander != null) {
                            filenames = res.getStringArray(filesResId);
                            titles = res.getStringArray(titlesResId);
                            descriptions = res.getStringArray(descriptionsResId);
                            trackTypes = res.getStringArray(trackTypesResId);
                            Playlist.PlaylistBuilder builder = expander;
                            builder.description = playlist.description;
                            builder.imageUrl = playlist.imageUrl;
                            builder.author = playlist.author;
                            builder.category = playlist.category;
                            expandedPlaylist = builder.addTracks(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A build cancelled by onStartCommand takes precedence; otherwise a non-null
                // result gives EXPANDED and a null result gives ERROR_EXPANDING.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev396765.app385832.Radio114543.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // After a successful save, the status runs EXPANDED, then SAVING, then SAVED;
                    // a failed save ends at ERROR_SAVING.
                    if (saveAfter) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if ("com.mivorio.dev396765.app385832.Radio114543.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever is in loadedPlaylist; if nothing has been loaded, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else {
                if ("com.mivorio.dev396765.app385832.Radio114543.PlaylistManager.action.CANCEL".equals(action)) {
                    // Cancellation is handled in onStartCommand.
                }

            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect at once instead of waiting behind the running job. The intent is still passed to
        // super, so it also reaches onHandleIntent, which ignores it.
        if (intent != null && "com.mivorio.dev396765.app385832.Radio114543.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
