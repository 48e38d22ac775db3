/*
 * Loads, expands and saves one playlist on the IntentService worker thread, and reports each
 * outcome through local broadcasts. onHandleIntent handles three kinds of request. LOAD reads a
 * file through a PlaylistLoader and checks its age. EXPAND builds a new playlist from the static
 * currentPlaylist plus four string-array resources, and can then save it. SAVE writes
 * currentPlaylist to a file. CANCEL is handled on the main thread in onStartCommand, which sets
 * the volatile flags and cancels the loader or builder fields that the worker checks once its
 * blocking work returns. Each status change is also written to private SharedPreferences, so the
 * static getStatus, isLoading, isSaving and isExpanding helpers can read progress without a
 * reference to the service.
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
public class Radio259138_PlaylistManager extends IntentService {

    /**
     * Passed to the IntentService constructor, which uses it to name the worker thread.
     */
    private static final String NAME = "Radio259138_PlaylistManager";

    /**
     * Preferences file that holds the persisted status under PREF_STATUS; both saveStatus and the
     * static getStatus use it.
     */
    private static final String PREFS_NAME = "com.mivorio.dev396765.app385832.Radio259138.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * onHandleIntent dispatches LOAD, EXPAND and SAVE; CANCEL only has an effect in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev396765.app385832.Radio259138.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev396765.app385832.Radio259138.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev396765.app385832.Radio259138.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev396765.app385832.Radio259138.PlaylistManager.action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev396765.app385832.Radio259138.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app385832.Radio259138.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app385832.Radio259138.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev396765.app385832.Radio259138.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev396765.app385832.Radio259138.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Internal status of the Playlist Manager
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Notify Listeners of Status changes via Intents
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so it outlives each service instance: EXPAND and SAVE read it, and a successful load
     * or expand, or setCurrentPlaylist, replaces it.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the main thread by CANCEL and read by the worker; once set it stays true for the
     * life of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Kept in fields so that onStartCommand and onDestroy, which run on the main thread, can
     * cancel whatever the worker is doing; savePlaylist also reuses this field.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    public Radio259138_PlaylistManager() {
        super(NAME);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs before the intent joins the worker queue, so a CANCEL takes effect while a long load or
     * expansion is still running instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // CANCEL intents are still queued here; onHandleIntent ignores them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A loader in use while the status is SAVING is left running, so a save in progress is not cut
     * short by the service stopping.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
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
                // Defaults to one day when the extra is absent; createLoadIntent passes 0, which
                // loadPlaylist treats as no age limit.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (null != filename && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked only after loadPlaylist returns, and any of the
                    // three cancel signals turns the result into CANCELLED_LOADING even if a
                    // playlist was read.
                    if (cancelled || playlistLoader != null && playlistLoader.isCancelled() ||
                            playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // Reached with status STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
                        // when the loader failed without an exception, so receivers read
                        // EXTRA_STATUS to tell these apart.
                        final Intent notLoaded = new Intent();
                        notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoaded.putExtra(EXTRA_STATUS, status.name());
                        notLoaded.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(notLoaded);
                    }
                } else {
                    // A null or empty filename is reported as a load error without touching the
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so that setCurrentPlaylist on another thread cannot swap the
                // source halfway through expansion.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    final String sourcePlaylistId = sourcePlaylist.id;
                    Playlist expandedPlaylist = null;
                    // Each id defaults to 0, so callers must supply all four as string-array
                    // resources; getStringArray throws Resources.NotFoundException for an id it
                    // cannot find, and nothing here catches it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = 
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = 
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this test, because "".equals(null) is false;
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!("".equals(filename))) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before expansion started is reported at once, and
                    // nothing is built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The builder takes the source id and title, and the metadata fields
                            // below are copied across; tracks come only from the four parallel
                            // resource arrays, not from the source's own tracks.
                            playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                            if (playlistExpander != null) {
                                final String[] urls = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlistExpander.author = sourcePlaylist.author;
                                playlistExpander.imageUrl = sourcePlaylist.imageUrl;
                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.link = sourcePlaylist.link;
                                expandedPlaylist = playlistExpander
                                        .addTracks(urls, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The builder's cancel flag is checked first, so a cancelled build is reported
                    // as CANCELLED_EXPANDING even if build() returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else if (expandedPlaylist != null) {
                        // AudioService is notified with the source playlist. The broadcast then
                        // makes the expanded playlist current, and saving happens last, so
                        // receivers see EXPANDED before any save outcome.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(sourcePlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever is current; savePlaylist sets SAVING again and sends either the
                // saved broadcast or the error broadcast.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled by onStartCommand()
            }
        }
    }

    /**
     * Returns the loaded playlist only when loading was neither cancelled nor failed and the file
     * is fresh; otherwise it returns null and leaves the reason in status. The time is taken
     * before load, so age is measured from the start of the request. A maxAge of 0 or less
     * disables the check, and a negative age, meaning a timestamp in the future, counts as stale.
     * Example: maxAge 86,400,000 and a file stamped 90,000,000 ms earlier give STALE and null.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist playlist = null;

        PlaylistStatus errorStatus = PlaylistStatus.ERROR_LOADING;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled or failed load changes no status here, so status stays LOADING.
                if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {
                    long age = now - playlistLoader.timestamp;
                    if (maxAge <= 0 || age >= 0 && age <= maxAge) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
                setStatus(errorStatus);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(errorStatus);
            }
        }

        return playlist;
    }

    /**
     * Wraps the playlist in a new PlaylistLoader stored in the shared field, which onDestroy
     * leaves alone while the status is SAVING. A null playlist, a null or empty filename, or an
     * IOException all end in ERROR_SAVING and an error broadcast that carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (null != playlist && null != filename && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (null == playlistLoader) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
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
     * Builds an explicit intent for this service; the max age of 0 turns off the staleness check,
     * so any readable file is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio259138_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Updates the in-memory field that the broadcasts put in EXTRA_STATUS, then persists it so the
     * static readers see the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise it maps the stored name back
     * with valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = getPrefs(contextWrapper);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, since an expansion may end
     * with a save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    private static SharedPreferences getPrefs(ContextWrapper contextWrapper) {
        return contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * commit() writes synchronously, so the status is on disk before the following broadcast is
     * sent.
     */
    private void saveStatus(String prefName, PlaylistStatus value) {
        SharedPreferences prefs = getPrefs(this);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefName, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Sets currentPlaylist before sending, so a receiver that calls getCurrentPlaylist sees the
     * new playlist.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            final Intent loadedIntent = new Intent();
            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            loadedIntent.putExtra(EXTRA_FILENAME, filename);
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(loadedIntent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent expandedIntent = new Intent();
            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(expandedIntent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * Always carries the current status; the filename and playlist id are added only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Matches the start of every ACTION_ and BROADCAST_ string, but not the EXTRA_ keys, which use
     * a shorter prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev396765.app385832.Radio259138.PlaylistManager.";
    }

}
