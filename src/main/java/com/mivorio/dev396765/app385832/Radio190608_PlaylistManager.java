/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent dispatches by action. Loads go
 * through loadPlaylist, which rejects files older than the allowed age. Expands rebuild the static
 * currentPlaylist from four resource string arrays and can chain into savePlaylist. Every status
 * change goes through setStatus, which writes both a volatile field and private SharedPreferences,
 * so the static query helpers can read it from any ContextWrapper. Cancel requests skip the queue
 * in onStartCommand and flag the running loader or expander, and onHandleIntent checks those flags
 * after the work returns.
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
public class Radio190608_PlaylistManager extends IntentService {
    /**
     * Request actions handled by onHandleIntent; CANCEL is acted on earlier, in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev396765.app385832.Radio190608.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev396765.app385832.Radio190608.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev396765.app385832.Radio190608.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev396765.app385832.Radio190608.PlaylistManager.action.CANCEL";
    /**
     * Result actions sent through LocalBroadcastManager, so only receivers registered in this app
     * process get them.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev396765.app385832.Radio190608.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app385832.Radio190608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev396765.app385832.Radio190608.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app385832.Radio190608.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_ERROR = "com.mivorio.dev396765.app385832.Radio190608.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RESID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read by loadPlaylist: zero or negative accepts a file of any age, and a missing extra
     * defaults to one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Holds status.name() on error and not-loaded broadcasts, so receivers can tell which failure
     * state was reached.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS";

    /**
     * Private preferences file that holds the persisted status under PREF_STATUS.
     */
    private static final String PREFS_NAME = "com.mivorio.dev396765.app385832.Radio190608.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    /**
     * Shared by all service instances and static callers; replaced when a load or expand broadcast
     * is sent.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by onStartCommand and polled by the worker in onHandleIntent.
     */
    private volatile boolean cancelRequested = false;
    /**
     * Holds whichever loader was created last, which is a loading one or, after savePlaylist, a
     * saving one.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    private LocalBroadcastManager localBroadcastManager;

    public Radio190608_PlaylistManager() {
        super("Radio190608_PlaylistManager");
    }

    /**
     * Matches the start of every ACTION_ constant, so callers can build or match action strings
     * from it.
     */
    public static String getPackagePrefix() {
        return "com.mivorio.dev396765.app385832.Radio190608.PlaylistManager.";
    }

    /**
     * Goes by the persisted status rather than the instance field, so it works with no service
     * instance at hand.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Sets max age to 0 so loadPlaylist accepts the file however old it is; without the extra the
     * one-day default would apply.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio190608_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While saving, playlistLoader is the saver created in savePlaylist, so it is left alone and
     * the save is not marked cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while an
     * earlier job is still running instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // The intent is still passed to super below, so onHandleIntent receives the CANCEL
                // action later and ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before any work so pollers of getStatus see LOADING for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation is checked after the load returns and wins over any result,
                    // even a loaded playlist.
                    if (cancelRequested ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist savePlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Works on a snapshot of the static playlist, so a concurrent setCurrentPlaylist
                // does not change this run.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    // Kept so error broadcasts name the playlist that was being expanded.
                    String originalPlaylistId = playlist.id;
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RESID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean savePlaylistAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder starts from the current id and name, copies title, image
                            // URL, description and info, and appends the tracks from the four
                            // resource arrays.
                            playlistExpander =
                                    new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                String[] fileNames = resources.getStringArray(filesResID);
                                String[] trackTitles = resources.getStringArray(titlesResID);
                                String[] trackDescriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);
                                playlistExpander.title = playlist.title;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                playlistExpander.description = playlist.description;
                                playlistExpander.info = playlist.info;
                                savePlaylist = playlistExpander
                                        .addTracks(fileNames, trackTitles,
                                                trackDescriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancel raised while the tracks were being added takes priority over the
                    // built result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (savePlaylist != null){
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the playlist from before expansion, not the
                        // expanded savePlaylist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (savePlaylist != null) {
                            // The broadcast helper also makes the expanded playlist the static
                            // currentPlaylist.
                            broadcastPlaylistExpanded(savePlaylist);
                        }
                        if (savePlaylistAfterExpanding) {
                            // Runs after the EXPANDED broadcast, so the status then moves on to
                            // SAVING and SAVED or ERROR_SAVING.
                            savePlaylist(savePlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds when this intent is handled; null leads to
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // This is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only in the FRESH case, and only then is AudioService notified. Age is
     * the time taken before the load minus the loader's timestamp. Example: with a one-day limit
     * of 86,400,000 ms and a timestamp two days old, the age is 172,800,000 ms, so the status
     * becomes STALE and null is returned. An age below zero (a timestamp in the future) is also
     * STALE unless the limit is zero or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
        PlaylistStatus endStatus;
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistLoader != null) {
            try {
                long playlistLastModified = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // If the loader was cancelled or failed without throwing, the status is left as
                // LOADING and null is returned.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long localPlaylistAgeInMilliseconds = playlistLastModified - playlistLoader.timestamp;
                    if (maxAgeInMilliseconds <= 0 ||
                            (localPlaylistAgeInMilliseconds >= 0 &&
                                    localPlaylistAgeInMilliseconds <= maxAgeInMilliseconds)) {
                        playlist = playlistLoader.getPlaylist(this);
                        endStatus = PlaylistStatus.FRESH;
                        setStatus(endStatus);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        endStatus = PlaylistStatus.STALE;
                        setStatus(endStatus);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to get its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Replaces playlistLoader with one that wraps the playlist, so cancel requests and onDestroy
     * see the saver.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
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
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is written before the preferences, so the broadcasts that follow read the new
     * status from this instance.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(PREF_STATUS, status);
    }

    private void persistStatus(String name, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; valueOf throws if the stored name is not
     * a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper parent) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = parent.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            value = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return value;
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must check for their
     * presence.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if  (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so receivers that call getCurrentPlaylist get the newly loaded
            // playlist.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id );
            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_STATUS, status.name());
        resultIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(resultIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(ACTION_PLAYLIST_SAVED);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Like the load broadcast, it replaces currentPlaylist before sending and sends only the id,
     * not the playlist.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }

}
