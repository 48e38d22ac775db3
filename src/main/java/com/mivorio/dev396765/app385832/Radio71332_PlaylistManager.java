/*
 * Background service that loads, expands and saves the current playlist, one intent at a time on
 * its worker thread. Every state change goes through setStatus, which also commits the status to
 * SharedPreferences, so the static readStatus and is* helpers can answer from any context without
 * binding. Results go out as local broadcasts; error broadcasts carry the status name, so
 * setStatus must run before broadcastError. A loaded or expanded playlist is kept in the static
 * currentPlaylist, where a later expand or save picks it up. Cancellation arrives through
 * onStartCommand on the main thread and marks the volatile loader, builder and flag that the
 * worker checks.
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

public class Radio71332_PlaylistManager extends IntentService {
    private static final String KEY_PREFIX = "com.mivorio.dev396765.app385832.Radio71332.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev396765.app385832.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String STATUS_KEY = "STATUS";
    private static final String ACTION_PREFIX = KEY_PREFIX + "action.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String BROADCAST_PREFIX = KEY_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * Static so it outlives this service instance; it is replaced only after a successful load or
     * expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread creates these objects while onStartCommand and onDestroy
     * read them and change their state on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistBuilder builder = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Never reset once set, so any later intent this instance handles is reported as cancelled.
     */
    private volatile boolean cancelled = false;
    private LocalBroadcastManager broadcastManager;

    public Radio71332_PlaylistManager() {
        super("Radio71332_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylistFile, so a file of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio71332_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Returns null, and broadcasts nothing itself, when the load is cancelled, fails, is stale or
     * throws; onHandleIntent decides what to broadcast from the status left behind. A cancelled or
     * failed loader returns before any status is set, so the status stays LOADING.
     */
    private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }

        PlaylistStatus statusAfterLoading = null;
        try {
            // Taken before the load, so the time spent loading does not count toward the file's
            // age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                return playlist;
            }
            // Worked example: maxAgeMillis of 86400000 (one day) and a timestamp 172800000 ms
            // before now gives age 172800000 > max, so the status becomes STALE and null is
            // returned. A negative age, meaning a timestamp after now, is also treated as stale.
            long age = now - loader.timestamp;
            if (maxAgeMillis > 0) {
                if (age < 0 || age > maxAgeMillis) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
            }
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            statusAfterLoading = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            statusAfterLoading = PlaylistStatus.ERROR_LOADING;
        }
        // Exceptions only record the status here, so a caught failure still falls through to the
        // null return.
        if (statusAfterLoading != null) {
            setStatus(statusAfterLoading);
        }
        return playlist;
    }

    /**
     * Starts from UNKNOWN when nothing has been stored yet. valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.mivorio.dev396765.app385832.Radio71332.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getKeyPrefix() {
        return KEY_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename is reported as ERROR_SAVING with an error
     * broadcast and no write.
     */
    private void savePlaylistFile(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            // On success the method returns early, so the ERROR_SAVING lines below run only after
            // an IOException.
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the in-memory field and the stored preference in step; the field feeds the broadcast
     * extras, the preference feeds readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev396765.app385832.Radio71332.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call right after setStatus returns
                // sets the new value.
                editor.commit();
            }
        }
    }

    /**
     * Filename and playlist id are attached only when non-null, so receivers must handle either
     * extra being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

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
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is not marked cancelled; otherwise a running or
        // pending loader is, and a running or pending builder is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is missing, files older than one day count as stale.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            Playlist playlist = null;
            // A null or empty filename ends the request with ERROR_LOADING before any loader is
            // created.
            if (filename != null && !"".equals(filename)) {
                playlist = loadPlaylistFile(filename, maxAgeMillis);
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // A loader reporting isCancelled() counts as cancelled here, as does a cancel request or a
            // cancelled builder from an earlier expand.
            if (cancelled || (loader != null && loader.isCancelled()) ||
                    (builder != null && builder.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            // Expansion builds on the playlist already loaded, so with no current playlist it
            // fails at once with ERROR_EXPANDING.
            final Playlist priorPlaylist = currentPlaylist;
            String priorId = null;
            if (priorPlaylist != null) {
                priorId = priorPlaylist.id;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // All four array ids default to 0 when the extra is missing, and
            // Resources.getStringArray throws NotFoundException for an id that doesn't exist, so
            // callers must supply every one.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, priorPlaylist.id);
                return;
            } else if (priorPlaylist != null) {
                Resources res = getResources();
                if (res != null) {
                    // The new playlist keeps the prior id, name, folder, annotation, link and
                    // info, and gets its tracks from the four parallel resource arrays.
                    builder = new Playlist.PlaylistBuilder(priorPlaylist.id, priorPlaylist.name);
                    if (builder != null) {
                        String[] filenames = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypeStrings = res.getStringArray(trackTypesResId);
                        builder.folder = priorPlaylist.folder;
                        builder.annotation = priorPlaylist.annotation;
                        builder.link = priorPlaylist.link;
                        builder.info = priorPlaylist.info;
                        playlist = builder.addTracks(filenames, titles, descriptions, trackTypeStrings).build();
                    }
                }
            }
            // Checked after build because a cancel request from onStartCommand can mark the
            // builder while tracks are being added.
            if (builder != null && builder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, priorId);
                return;
            } else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // The listener gets the prior playlist, and currentPlaylist is swapped to the
                // expanded one just below.
                AudioService.onPlaylistExpanded(priorPlaylist);
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, priorId);
                return;
            }
            // A null filename passes this test, so savePlaylistFile then reports ERROR_SAVING;
            // only an empty string skips the save.
            if (saveAfterExpanding && !"".equals(filename)) {
                savePlaylistFile(playlist, filename);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Marks SAVING before the call; savePlaylistFile then sets SAVED, or ERROR_SAVING when
            // currentPlaylist is null, the filename is missing or the write fails.
            setStatus(PlaylistStatus.SAVING);
            savePlaylistFile(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread when the intent is delivered, before it waits in the worker queue,
     * so a cancel takes effect while an earlier load or expand is still running. The cancel intent
     * is still passed to super and queued, where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
