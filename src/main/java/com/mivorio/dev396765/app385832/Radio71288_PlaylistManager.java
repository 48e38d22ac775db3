/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast within the app. Each step records a PlaylistStatus
 * both in the volatile status field and in a private SharedPreferences file, so the static
 * readStatus and is... helpers can check progress from elsewhere without binding to the service.
 * The loaded or expanded playlist is kept in a static field that outlives any service instance,
 * and EXPAND and SAVE read it as their input, so a load or a setCurrentPlaylist call must come
 * first. A cancel request is caught in onStartCommand on the main thread, which flags the running
 * loader or builder while the worker is busy.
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
 * An {@link android.app.IntentService} subclass for managing the loading/expanding/saving of Playlist data.
 */
public class Radio71288_PlaylistManager extends IntentService {
    /**
     * Common prefix for the request and broadcast action names; with its trailing dot removed it
     * also names the preferences file that holds the status.
     */
    private static final String PACKAGE_PREFIX = "com.mivorio.dev396765.app385832.Radio71288.PlaylistManager.";

    /**
     * Drops only the final character, so "...Radio71288.PlaylistManager." becomes
     * "...Radio71288.PlaylistManager".
     */
    private static final String STATUS_PREF_NAME = PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length() - 1);
    private static final String STATUS_PREF_KEY = "STATUS";

    /**
     * Written by setStatus on the worker thread and read on the main thread by onDestroy; volatile
     * so that thread sees the latest value. Each new instance starts at UNKNOWN, even if the
     * persisted preference says otherwise.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on every load and every save; onStartCommand and onDestroy set its state to
     * CANCELLED from the main thread while the worker may still be inside load or save.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Created for each expand; the main thread cancels it through cancel() while addTracks or
     * build may be running.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set only by a cancel request and checked by the worker between steps; once set it stays true
     * for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it is kept across service instances and shared with the rest of the app through
     * the getter and setter; both success broadcasts set it before sending.
     */
    private static Playlist currentPlaylist;

    public Radio71288_PlaylistManager() {
        super("Radio71288_PlaylistManager");
    }

    /**
     * Builds a LOAD request with a maximum age of 0, which loadPlaylist treats as accepting a
     * saved playlist of any age; without that extra, onHandleIntent would fall back to one day.
     */
    static Intent newLoadIntent(Context context, String filename) {
        final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
        final String EXTRA_FILENAME = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME";
        final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS";

        Intent intent = new Intent(ACTION_LOAD, null, context, Radio71288_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * Falls back to UNKNOWN when the key has never been written; the stored string goes to
     * valueOf, so it must be the name of a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(STATUS_PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_PREF_KEY)) {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so during an expand both
     * helpers return true.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = Radio71288_PlaylistManager.readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = Radio71288_PlaylistManager.readStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = Radio71288_PlaylistManager.readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Fetched here rather than in the constructor because a service's context can only be used
        // from onCreate on; every broadcast below needs it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Only the loader is spared during a save; an active expand is cancelled regardless of
        // status.
        if (status != PlaylistStatus.SAVING) { // a save in progress is not interrupted
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing.
        if (intent != null) {
            String action = intent.getAction();
            Playlist playlist;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is absent.
                final long maxAgePlaylistMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    // loadPlaylist records FRESH, STALE, NOT_FOUND or ERROR_LOADING in status, and
                    // returns a playlist only in the FRESH case.
                    playlist = loadPlaylist(filename, maxAgePlaylistMilliSeconds);
                    // Any of the three cancellation signals takes precedence over the load result,
                    // even if a playlist was read.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // setStatus must come before broadcastError, because the error intent
                        // carries the current status field.
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(playlist, filename);
                        } else {
                            // A null result is reported as not loaded, carrying the status
                            // loadPlaylist left, for example STALE when the saved copy is older
                            // than the maximum age.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // Null and empty file names are both rejected before any file access.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Local copy of the static field, used for the rest of this expand.
                final Playlist existingPlaylist = currentPlaylist;
                final String playlistId;
                if (existingPlaylist != null) {
                    // Kept separately so the error broadcasts further down can still name the
                    // playlist.
                    playlistId = existingPlaylist.id;
                    // Each id must name a string-array resource; a missing extra leaves 0.
                    final int filesArrayResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                            titlesArrayResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                            descriptionsArrayResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                            typesArrayResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty file name turns the save off; a null one does not, but savePlaylist
                    // then ends in ERROR_SAVING.
                    final boolean saveAfterExpand = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before the arrays are read ends the request here,
                    // before anything is built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylist.id);
                        return;
                    } else {
                        if (existingPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The new builder takes the existing id and name, then the copied
                                // info, annotation, options and category; the tracks come from the
                                // four resource arrays.
                                playlistExpander = new Playlist.PlaylistBuilder(existingPlaylist.id, existingPlaylist.name);
                                if (playlistExpander != null) {
                                    String[] files = resources.getStringArray(filesArrayResourceId);
                                    String[] titles = resources.getStringArray(titlesArrayResourceId);
                                    String[] descriptions = resources.getStringArray(descriptionsArrayResourceId);
                                    String[] typeStrings = resources.getStringArray(typesArrayResourceId);
                                    playlistExpander.info = existingPlaylist.info;
                                    playlistExpander.annotation = existingPlaylist.annotation;
                                    playlistExpander.options = existingPlaylist.options;
                                    playlistExpander.category = existingPlaylist.category;
                                    playlist = playlistExpander.addTracks(files, titles, descriptions, typeStrings).build();
                                } else {
                                    playlist = null;
                                }
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                    // Cancellation is checked after building, so a cancelled build reports
                    // CANCELLED_EXPANDING even if it produced a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told before the broadcast; broadcastPlaylistExpanded
                            // then replaces currentPlaylist with the expanded playlist.
                            AudioService.onPlaylistExpanded(existingPlaylist);
                            broadcastPlaylistExpanded(playlist);
                            // The save runs after the broadcast, so currentPlaylist already holds
                            // the expanded playlist; status moves from EXPANDED to SAVING and then
                            // to SAVED or ERROR_SAVING.
                            if (saveAfterExpand) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // SAVE carries no playlist in the intent; it writes whatever is current, and a
                // null current playlist ends in ERROR_SAVING.
                Playlist existingPlaylist = currentPlaylist;
                savePlaylist(existingPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Runs on the main thread as each request arrives, whereas onHandleIntent queues
            // requests behind the one in progress, so cancellation has to be handled here to reach
            // running work.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels again anything still
                // running.
                stopSelf();
            }
        }
        // The cancel intent is still passed on, so it is queued and later reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgePlaylistMilliSeconds) {
        Playlist playlist = null;
        // Stored in the field before load starts, so a cancel from the main thread can reach this
        // loader while it reads.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before reading, so the age is measured from the start of the load.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled or failed load leaves status at LOADING and returns null.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Example: a playlist saved 30 minutes ago, checked against the one-day
                    // default, gives an age of 1,800,000 ms, under 86,400,000, so it is FRESH; a
                    // timestamp later than now gives a negative age, which is STALE unless the
                    // maximum is 0 or less.
                    long age = now - playlistLoader.timestamp;
                    // a non-positive maximum age accepts a saved playlist of any age
                    if (maxAgePlaylistMilliSeconds <= 0 || (age >= 0 && age <= maxAgePlaylistMilliSeconds)) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, separate from other read errors, and is not
                // logged.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Sets currentPlaylist before sending, so a receiver calling getCurrentPlaylist sees this
     * playlist; a null playlist sends nothing.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void savePlaylist(Playlist pl, String filename) {
        // A null playlist, or a null or empty file name, skips writing and reports ERROR_SAVING
        // with whatever file name was given.
        if (pl != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now wraps this playlist, so a cancel request acts on the save,
            // while onDestroy leaves it alone as long as status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(pl);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every change goes to both the field and the preferences file, keeping readStatus callers in
     * step with the worker.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(STATUS_PREF_KEY, status);
    }

    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(STATUS_PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before any broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field, so callers must call setStatus first; a null file name or id is left
     * out of the intent instead of being sent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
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

    /**
     * Broadcast actions are the prefix plus "broadcast."; receivers must register for these exact
     * strings.
     */
    private static final String BROADCAST_PACKAGE_PREFIX = PACKAGE_PREFIX + "broadcast.";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PACKAGE_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PACKAGE_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PACKAGE_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PACKAGE_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PACKAGE_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * Request actions matched in onHandleIntent and onStartCommand.
     */
    private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

    /**
     * Extra keys use their own prefix, not PACKAGE_PREFIX; senders and receivers must use these
     * strings exactly as written.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS";
    /**
     * When true, a successful expand is followed by a save to the FILENAME extra.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
