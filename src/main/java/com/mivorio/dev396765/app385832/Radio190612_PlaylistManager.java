/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. The latest result is kept in a static current
 * playlist. Each step records a PlaylistStatus in a volatile field and also in private shared
 * preferences, so static helpers such as isExpanding can read the last status from any context. A
 * load reads a saved file and rejects it if it is older than the given maximum age. An expand
 * rebuilds the current playlist from four string-array resources and can save it afterwards, and a
 * save writes the current playlist to a file. Cancel intents are caught in onStartCommand before
 * they are queued; they flag the service and the running loader or builder, then stop the service.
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
 * A helper {@link android.app.IntentService} subclass for managing
 * the loading, expanding and saving of {@link Playlist} instances.
 */
public class Radio190612_PlaylistManager extends IntentService {
    /**
     * Written through setStatus on the worker thread and read by onDestroy on the main thread,
     * hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader of the load or save in progress; onStartCommand and onDestroy set its state to
     * CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Builder of the expand in progress; the main thread may call cancel on it while the worker is
     * building.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set only by a cancel intent; once true, the load and expand branches report cancellation
     * instead of a result.
     */
    private volatile boolean cancelled;

    /**
     * Static, so the playlist outlives a destroyed service instance and stays readable through
     * getCurrentPlaylist between requests.
     */
    private static Playlist currentPlaylist; // current playlist in memory

    /**
     * Set in onCreate; every broadcast goes through it, so results reach only receivers registered
     * with LocalBroadcastManager in this process.
     */
    private LocalBroadcastManager broadcastManager;

    private static final String TAG = "Radio190612_PlaylistManager";
    private static final String PREFIX = "com.mivorio.dev396765.app385832."+"Radio190612"+".PlaylistManager.";
    public static final String ACTION_LOAD = PREFIX+"action.LOAD";
    public static final String ACTION_SAVE = PREFIX+"action.SAVE";
    public static final String ACTION_EXPAND = PREFIX+"action.EXPAND";
    public static final String ACTION_CANCEL = PREFIX+"action.CANCEL";
    /**
     * Extra keys use a prefix without the Radio190612 part, unlike the action and broadcast names.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app385832"+".PlaylistManager."+"extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app385832"+".PlaylistManager."+"extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = "com.mivorio.dev396765.app385832"+".PlaylistManager."+"extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app385832"+".PlaylistManager."+"extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app385832"+".PlaylistManager."+"extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app385832"+".PlaylistManager."+"extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app385832"+".PlaylistManager."+"extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app385832"+".PlaylistManager."+"extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev396765.app385832"+".PlaylistManager."+"extra.STATUS";
    /**
     * Used when a load intent carries no max-age extra: 24*60*60*1000 = 86,400,000 ms, computed in
     * int arithmetic and still within int range.
     */
    public static final long DEFAULT_MAX_AGE_MILLIS = 24*60*60*1000; // 1 day

    public static final String BROADCAST_PREFIX = PREFIX+"broadcast.";
    public static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX+"PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX+"PLAYLIST_SAVED";
    public static final String ACTION_ERROR = BROADCAST_PREFIX+"ERROR";

    /**
     * Name of the private preferences file that holds the last status under KEY_STATUS.
     */
    public static final String PERSISTENT_PREFERENCES = "com.mivorio.dev396765.app385832."+"Radio190612"+".PlaylistManager";
    public static final String KEY_STATUS = "STATUS";

    /**
     * Creates the service, naming its worker thread.
     */
    public Radio190612_PlaylistManager() {
        super(TAG);
    }

    /**
     * Creates an intent that makes this service perform ACTION_LOAD for the given file.
     *
     * @see IntentService
     * @see #ACTION_LOAD
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // The explicit class makes the intent reach this service whatever other components match
        // the action.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio190612_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // EXTRA_MAX_AGE_MILLISECS of 0 (zero) accepts the saved file whatever its age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist only when the file was read and is recent enough; otherwise
     * returns null. For example, with maxAge 86,400,000 and a file stamped 90,000,000 ms before
     * now, the age is above the limit, so the status becomes STALE and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist expandedList = null;
        if (playlistLoader != null) {
            try {
                // Taken before loading, so the age is measured from when the request started.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled or failed load changes no status here, so the caller's LOADING
                // remains.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                } else {
                    long age = now - playlistLoader.timestamp;
                    // A timestamp in the future (negative age) also counts as stale; a maxAge of
                    // zero or less skips the check.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        // Not using file
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        expandedList = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before the caller broadcasts
                        // ACTION_PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(expandedList);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return expandedList;
    }

    /**
     * Reads the status that setStatus persisted, giving UNKNOWN when none was ever written; a
     * stored name that is not a PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                PERSISTENT_PREFERENCES,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            String statusText = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusText);
        }
        return status;
    }

    public static String getActionPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to the named file. A null playlist, a null or empty filename, or an
     * IOException ends in ERROR_SAVING plus an ACTION_ERROR broadcast, and success ends in SAVED
     * plus ACTION_PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean ok = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            } else {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    ok = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!ok) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The filename extra is left out when it is null.
            broadcastError(filename,null);
        }
    }

    /**
     * Keeps the in-memory field and the preferences copy in step; every status change goes through
     * here.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        writeStatus(KEY_STATUS,status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME,filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously, so a readStatus on another thread sees the value once this
     * returns; this runs on the worker thread, so blocking is acceptable.
     */
    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PERSISTENT_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name, which tells receivers which step failed or was cancelled;
     * the filename and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS,status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status rather than the field, so they work without a service
     * instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent, so the broadcast manager is always set when
        // results are sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is not marked cancelled, so a save in progress keeps running
        // while loads are stopped.
        if (status != PlaylistStatus.SAVING &&
            playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
        {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles the load, expand and save requests on the worker thread.
     * Cancel requests are handled in {@link #onStartCommand}.
     *
     * @param intent The value passed to {@link
     *               Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent passes 0, which accepts any age; an intent without the extra
                // gets the one-day default.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLIS);
                // The status goes LOADING then ERROR_LOADING, so the broadcast reports
                // ERROR_LOADING.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                } else {
                    Playlist expandedList = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins even when a playlist was loaded, and that playlist is then
                    // neither stored nor broadcast.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        // Abort: cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                    } else if (expandedList == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS,status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME,filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        if (expandedList != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast, so receivers calling
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = expandedList;
                            broadcastIntent.putExtra(EXTRA_FILENAME,filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedList.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // An expand works on whatever a previous load, expand or setCurrentPlaylist left
                // in currentPlaylist.
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                } else {
                    final String playlistId = playlist.id;
                    // All four resource ids must be supplied, since an id left at 0 names no
                    // resource and getStringArray would throw Resources.NotFoundException.
                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check; with the extra set, autoSave is true and
                    // savePlaylist then ends in ERROR_SAVING.
                    final boolean autoSave = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before building starts returns without building
                    // anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,playlistId);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistBuilder(
                                    playlist.id,
                                    playlist.title
                            );
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                // Copies the playlist-level fields so the expanded playlist keeps
                                // them alongside the new tracks.
                                playlistExpander.genre = playlist.genre;
                                playlistExpander.info = playlist.info;
                                playlistExpander.description = playlist.description;
                                playlistExpander.annotation = playlist.annotation;
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during building is checked first, so a partly built result is
                    // dropped.
                    if (playlistExpander != null &&
                            (playlistExpander.isCancelled())) {
                        // Abort: cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,playlistId);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist before expansion; currentPlaylist is
                        // replaced only afterwards.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving follows the broadcast, so the status moves EXPANDED, then SAVING,
                        // then SAVED or ERROR_SAVING.
                        if (autoSave) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again when its inputs are valid; with no filename the
                // status ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches a
     * request already running on the worker. The cancel intent is still passed to super and
     * queued, and onHandleIntent then ignores it. stopSelf() then stops the service, and onDestroy
     * cancels any loader or builder still pending or running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
