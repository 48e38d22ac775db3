/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step records a PlaylistStatus both in a field and in private shared preferences, so other
 * components can query progress through readStatus and the is* helpers. onHandleIntent dispatches
 * on the intent action: load reads a file through Playlist.PlaylistLoader, expand builds a new
 * playlist from string-array resources on top of the static lastPlaylist, and save writes
 * lastPlaylist to a file. Outcomes go out as local broadcasts, and a cancel intent is handled
 * early in onStartCommand so it can reach work already running.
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

public class Radio71314_PlaylistManager extends IntentService {
    /**
     * The four request actions handled by onHandleIntent; each begins with the text of
     * ACTION_PREFIX, which getActionPrefix exposes.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev396765.app385832.Radio71314.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.mivorio.dev396765.app385832.Radio71314.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.mivorio.dev396765.app385832.Radio71314.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.mivorio.dev396765.app385832.Radio71314.PlaylistManager.action.SAVE";

    /**
     * Extra keys use a different prefix from the actions, so they do not start with ACTION_PREFIX.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String ACTION_PREFIX = "com.mivorio.dev396765.app385832.Radio71314.PlaylistManager.";

    /**
     * All outcome broadcasts use this prefix; the expanded-playlist broadcast builds its action
     * inline from it in onHandleIntent.
     */
    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";

    private static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

    /**
     * Status is persisted under a single key in this private preference file, so readStatus can
     * see it from any context, even when no service instance is running.
     */
    private static final String PREFS_NAME = "com.mivorio.dev396765.app385832.Radio71314.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives a single service instance; a successful load or expand replaces it,
     * and expand and save both read it.
     */
    private static Playlist lastPlaylist = null;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; cancelled is never reset, so once set, later load or expand
     * requests to the same instance report cancellation.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    public Radio71314_PlaylistManager() {
        super("Radio71314_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist applies it only when
     * maxAge > 0; load intents built without this extra get one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio71314_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns a playlist only when the load neither failed nor was cancelled and the file is fresh
     * enough; otherwise it returns null and sets STALE, NOT_FOUND or ERROR_LOADING. A failed or
     * cancelled load without an exception leaves the caller's LOADING status. Example: maxAge
     * 86,400,000 and a timestamp 90,000,000 ms old gives age > maxAge, so the result is STALE and
     * null.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        // Stored in the field rather than a local so onStartCommand and onDestroy can cancel the
        // load while it runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so time spent reading the file does not add to the
                // measured age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    long age = now - loader.timestamp;

                    // A negative age, meaning a timestamp later than now, is also treated as
                    // stale.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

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
     * Returns UNKNOWN when nothing has been stored yet; stored values come from putStatus using
     * name(), so valueOf maps them back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING. Success sets
     * SAVED, broadcasts and returns early. An IOException falls through to the same error status
     * and error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field feeds the EXTRA_STATUS of broadcasts, and the preference feeds readStatus. commit
     * writes synchronously, so the new status is readable once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra lets receivers tell error kinds apart; filename and playlist id are added
     * only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * Each of these helpers reads the persisted status, not a service field, so it works from any
     * ContextWrapper.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so it must be set before any intent is
        // handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left running while saving, so an in-progress write is not cut short; the
        // expander is cancelled whenever it is pending or running.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist playlist;
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing or empty filename fails at once without creating a loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Max age defaults to one day when the intent lacks the extra.
                playlist = loadPlaylist(filename, intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS));
                // Cancellation is checked after the load returns and takes precedence, so even a
                // successfully read playlist is discarded; a cancelled expander left from an
                // earlier expand also counts.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Only a successful load replaces the shared playlist that expand and save
                        // later act on.
                        lastPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status set by loadPlaylist, for example STALE, NOT_FOUND or
                    // ERROR_LOADING, or still LOADING when the loader failed without throwing.
                    broadcast.putExtra(EXTRA_STATUS, this.status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist lastPlaylist = getLastPlaylist();
                // With no current playlist there is nothing to expand, so this falls through to
                // ERROR_EXPANDING with neither filename nor id.
                if (lastPlaylist != null) {
                    String playlistId = lastPlaylist.id;
                    // Missing extras leave id 0, which Resources.getStringArray rejects with
                    // NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename disables saving; a null filename passes, because
                    // "".equals(null) is false, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, lastPlaylist.id);
                        return;
                    } else {
                        playlist = null;
                        Resources resources = getResources();
                        if (lastPlaylist != null && resources != null) {
                            // The new playlist keeps the current id and name; the builder is kept
                            // in the field so cancel and onDestroy can stop it.
                            this.expander = new Playlist.PlaylistBuilder(lastPlaylist.id, lastPlaylist.name);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the settings of the current one.
                                Playlist.PlaylistBuilder expander = this.expander;
                                expander.info = lastPlaylist.info;
                                expander.options = lastPlaylist.options;
                                expander.annotation = lastPlaylist.annotation;
                                expander.category = lastPlaylist.category;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A null expander counts as not cancelled, but playlist is then null, so it
                    // ends in ERROR_EXPANDING.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is given the playlist that was expanded from, before
                            // the static field is replaced by the result.
                            AudioService.onPlaylistExpanded(lastPlaylist);
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                Radio71314_PlaylistManager.lastPlaylist = playlist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                this.broadcastManager.sendBroadcast(broadcast);
                            }
                            // Saving runs after the expanded broadcast and writes the new
                            // playlist, not the old one.
                            if (saveAfter) {
                                savePlaylist(playlist, filename);
                                return;
                            }
                            return;
                        }
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again when its inputs are valid, or switches straight
                // to ERROR_SAVING when there is no playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getLastPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread for every start before the intent is queued, so
        // cancellation reaches the loader or builder while onHandleIntent is busy; super still
        // queues the cancel intent, which onHandleIntent ignores.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
