/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * keeping the current playlist in a static field that expand and save read and that load and
 * expand replace. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences under the key "STATUS", so the static getStatus helpers can report progress
 * without a service reference. Results go out only as local broadcasts: loaded, not loaded,
 * expanded, saved or error, with not-loaded and error broadcasts carrying the status name. A
 * cancel intent is caught in onStartCommand on the main thread so it can flag and stop work
 * already running on the worker.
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

public class Radio190602_PlaylistManager extends IntentService {


    /**
     * Base for every action and broadcast name below; getPrefix hands it to other classes that
     * need to match these names.
     */
    private static final String PREFIX = "com.mivorio.dev396765.app385832.Radio190602.PlaylistManager.";

    /**
     * SharedPreferences file name shared by saveStatus (the writer) and getStatus (the reader);
     * both must use the same name for status to be visible.
     */
    private static final String PREFS_NAME = "com.mivorio.dev396765.app385832.Radio190602.PlaylistManager";

    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    private static final String LOADED_BROADCAST = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String NOT_LOADED_BROADCAST = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXPANDED_BROADCAST = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String SAVED_BROADCAST = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR_BROADCAST = PREFIX + "broadcast.ERROR";

    // Extras use a shorter prefix than actions and broadcasts
    private static final String EXTRA_PREFIX = "com.mivorio.dev396765.app385832.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Set on the worker thread by setStatus and read on the main thread by onDestroy, hence
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by onStartCommand on the main thread and never reset, so once set, every later load
     * or expand handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Holds whichever PlaylistLoader ran last, for a load or a save, so onStartCommand and
     * onDestroy can mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Static, so the playlist outlives this service instance and stays readable through
     * getLoadedPlaylist; expand reads it and swaps in the expanded result.
     */
    private static Playlist loadedPlaylist;

    private LocalBroadcastManager broadcastManager;

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio190602_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip the freshness check, so a saved copy of any age
        // is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Creates a PlaylistManager with the worker name "Radio190602_PlaylistManager".
     */
    public Radio190602_PlaylistManager() {
        super("Radio190602_PlaylistManager");
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // Returns UNKNOWN when nothing has been stored yet; a stored string that is not a
        // PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            String saveStatus = PlaylistStatus.UNKNOWN.name();
            if (sharedPreferences.contains("STATUS")) {
                saveStatus = sharedPreferences.getString("STATUS", saveStatus);
                playlistStatus = PlaylistStatus.valueOf(saveStatus);
            }
        }
        return playlistStatus;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return (   (playlistStatus == PlaylistStatus.LOADING)
                || (playlistStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return (   (playlistStatus == PlaylistStatus.SAVING)
                || (playlistStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return (playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any request is handled, because every broadcast helper sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running load is cancelled by setting its state directly; this is skipped
        // while SAVING because savePlaylist reuses the same loader field and its save must not be
        // marked cancelled.
        if (   (status != PlaylistStatus.SAVING)
            && (loader != null)
            && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (   (expander != null)
            && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel handled
        // here reaches the loader and expander while the worker is still inside onHandleIntent; a
        // queued cancel would only run after that request finished.
        if (   (intent != null)
            && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // The cancel intent is still passed to super below, so it is also queued and reaches
            // the empty ACTION_CANCEL branch.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                        DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;

                // A null or empty filename fails immediately without creating a loader.
                if (   (filename == null)
                    || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loadPlaylist returns, so a playlist finished
                    // just before a cancel is dropped and never stored; the expander check also
                    // covers an expander left from an earlier expand in this instance.
                    if (   cancelled
                        || (   (loader != null)
                            && (loader.isCancelled()))
                        || (   (expander != null)
                            && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null) {
                        // Status here is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING if the loader failed without throwing,
                        // and EXTRA_STATUS lets receivers tell these apart.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(NOT_LOADED_BROADCAST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(LOADED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only on a successful, uncancelled
                            // load.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the stored playlist, so a load must have succeeded earlier;
                // otherwise the request ends as ERROR_EXPANDING with neither filename nor id.
                Playlist playlist = loadedPlaylist;
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    String playlistId = playlist.id;

                    // Four resource ids of parallel string arrays handed together to addTracks; a
                    // missing extra gives 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int urisResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag set and a filename other than the empty string; a null
                    // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean savePlaylist = (   (!"".equals(playlistFileName))
                                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // Checked before any resources are read, so a cancel that arrived earlier
                    // skips the build entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before building so a cancel from the main thread
                            // can call cancel() on it during addTracks and build.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] uris = resources.getStringArray(urisResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Carries playback state across so the expanded playlist keeps the
                                // same shuffle and repeat mode.
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.repeatMode = playlist.repeatMode;
                                expandedPlaylist = expander.addTracks(files, uris, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during the build wins over any result it produced.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(EXPANDED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast goes out, so a
                            // receiver calling getLoadedPlaylist sees the expanded one.
                            loadedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (savePlaylist) {
                            // Runs synchronously in the same request, so the saved or error
                            // broadcast always follows the expanded broadcast.
                            savePlaylist(expandedPlaylist, playlistFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is currently stored; if none is stored, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Assigned to the field before load so a cancel can reach it; the method returns null
        // unless the file loads fresh.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before loading so the load's own duration is not counted as file age.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load changes no status and returns null.
                if (   !loader.isCancelled()
                    && !loader.hasFailed()) {
                    // Example: maxAgeMillis 86,400,000 (one day) and a timestamp 90,000,000 ms old
                    // gives fileAge 90,000,000, above the limit, so STALE and null; a timestamp
                    // later than the clock gives a negative age, also STALE unless maxAgeMillis is
                    // 0 or less.
                    long fileAge = currentTime - loader.timestamp;
                    if (   (maxAgeMillis <= 0)
                        || ((fileAge >= 0) && (fileAge <= maxAgeMillis))) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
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

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (   (playlist == null)
            || (filename == null)
            || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            // SAVING is set before the loader field is reused, so onDestroy leaves this loader
            // alone.
            setStatus(PlaylistStatus.SAVING);

            // Wraps the playlist in a loader because saving goes through PlaylistLoader.save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
            }
            else {
                try {
                    loader.save(this, filename);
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

    private void setStatus(PlaylistStatus status) {
        // The field serves this instance, the preference serves the static getStatus helpers.
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every error broadcast carries the current status; filename and id are added only when
        // non-null.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(SAVED_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String tag, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(tag, status.name());
                // commit writes synchronously, so the new status is stored by the time setStatus
                // returns.
                editor.commit();
            }
        }
    }
}
