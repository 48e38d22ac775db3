/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file, EXPAND
 * rebuilds the current playlist from four string-array resources, and SAVE writes the current
 * playlist to a file. Each step records a PlaylistStatus both in the status field and in shared
 * preferences, so other components can poll progress through the static getStatus helpers without
 * binding to the service. Results go out as local broadcasts whose action names start with
 * getActionPrefix. A loaded or expanded playlist is kept in a static field shared with
 * getCurrentPlaylist and setCurrentPlaylist. A CANCEL intent takes effect in onStartCommand on the
 * main thread, which flags the loader or builder the worker is using.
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

public class Radio259137_PlaylistManager extends IntentService {


    /**
     * Static, so it outlives any one service instance while the process lives; replaced only after
     * a successful load or expansion, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
     * objects while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set by a CANCEL intent; this class never sets it back to false.
     */
    private volatile boolean cancelled;


    private LocalBroadcastManager localBroadcast;
    /**
     * Mirrors the last persisted status; broadcastError copies it into its STATUS extra, so each
     * caller sets the new status before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio259137_PlaylistManager() {
        super("Radio259137_PlaylistManager");
    }

    /**
     * A max age of 0 disables the staleness check in loadPlaylist, because only positive ages are
     * enforced; without this extra onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD",
                null, context, Radio259137_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Loads the playlist file. A positive maxCacheAgeMillisec rejects files older than that age.
     *
     * @return the loaded playlist, or null if it is missing, stale or could not be read
     */
    private Playlist loadPlaylist(String filePath, final long maxCacheAgeMillisec) {
        Playlist playlist = null;
        // Kept in the field so a CANCEL arriving during the load can flag this loader.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        try {
            // The time is taken before loading, so the measured age does not include the time the
            // load itself takes.
            final long now = System.currentTimeMillis();
            loader.load(this, filePath);
            // A cancelled or failed load leaves the status as set by the caller and returns null.
            if (!loader.isCancelled() && !loader.hasFailed()) {
                final long cacheAge = now - loader.timestamp;
                // Example: with a one-day limit of 86,400,000 ms and a file stamped 90,000,000 ms
                // ago, cacheAge exceeds the limit, so the status becomes STALE and null is
                // returned; a timestamp in the future gives a negative age and is also stale.
                if (maxCacheAgeMillisec >  0 && (cacheAge < 0 || cacheAge > maxCacheAgeMillisec)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
                    // broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the status persisted by saveStatus from the same preferences file, returning UNKNOWN
     * when nothing has been stored yet; Enum.valueOf throws if the stored text is not a constant
     * name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(
                "com.mivorio.dev396765.app385832.Radio259137.PlaylistManager", 0);
        if (settings != null && settings.contains("STATUS")) {
            result = Enum.valueOf(PlaylistStatus.class, settings.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Every action and broadcast name is built from this prefix, so senders and receivers must use
     * it to match.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev396765.app385832.Radio259137.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty name fails at once with ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylistFile(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in the loader field; onDestroy leaves the loader alone while the status is
        // SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Both copies are updated together; commit writes synchronously, so getStatus sees the new
     * value once this returns.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        saveStatus("STATUS", playlistStatus);
    }

    private void broadcastSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", fileName);
        localBroadcast.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences settings = getSharedPreferences(
                "com.mivorio.dev396765.app385832.Radio259137.PlaylistManager", 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Filename and playlist id extras are added only when non-null; receivers must allow for their
     * absence.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            broadcastIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        localBroadcast.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Like the two helpers below, this reads the persisted status, which stays in place after the
     * service stops until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper sends through this instance, so none can run before onCreate.
        localBroadcast = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels a running or pending loader unless a save is in progress, then cancels any
        // active builder.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is recorded before the filename is checked, so isLoadingOrExpanding is
                // already true during validation.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(
                        "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the intent carries no max-age extra.
                final long maxAgeMillis = intent.getLongExtra(
                        "com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                playlist = loadPlaylist(fileName, maxAgeMillis );
                // Cancellation is checked after the load returns; a set flag gives
                // CANCELLED_LOADING even if a playlist was read.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        if (playlist != null) {
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced only on this success path, just
                            // before the broadcast.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME",
                                    fileName);
                            broadcastIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            localBroadcast.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // A null result without cancellation reports the status left by
                        // loadPlaylist: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the
                        // loader failed or was cancelled.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS",
                                status.name());
                        broadcastIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME",
                                fileName);
                        localBroadcast.sendBroadcast(broadcastIntent);
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a snapshot so a later setCurrentPlaylist cannot change the playlist being
                // expanded.
                final Playlist rootPlaylist = currentPlaylist;
                if (rootPlaylist != null) {
                    final String playlistId = rootPlaylist.id;
                    // Each resource id defaults to 0, which getStringArray rejects by throwing, so
                    // callers must supply all four ids.
                    final int titlesResId = intent.getIntExtra(
                            "com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int fileNamesResId = intent.getIntExtra(
                            "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(
                            "com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                            "com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra(
                            "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off; a null filename still allows it, and
                    // savePlaylistFile then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) &&
                            intent.getBooleanExtra(
                                    "com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, rootPlaylist.id);
                        return;
                    } else if (rootPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so CANCEL can call builder.cancel() while tracks
                            // are being built; the root playlist's id, title and metadata are
                            // copied over.
                            builder = new Playlist.PlaylistBuilder(rootPlaylist.id,
                                    rootPlaylist.title);
                            if (builder != null) {
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] fileNames = resources.getStringArray(fileNamesResId);
                                final String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                builder.artist = rootPlaylist.artist;
                                builder.artwork = rootPlaylist.artwork;
                                builder.album = rootPlaylist.album;
                                builder.genre = rootPlaylist.genre;
                                // The arrays are passed as fileNames, titles, descriptions,
                                // trackTypes, not in the order they were read.
                                playlist = builder.addTracks(
                                        fileNames, titles, descriptions, trackTypes).build();

                            }
                        }
                    }
                    // A cancelled builder gives CANCELLED_EXPANDING even when build() returned a
                    // playlist.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the root playlist from before expansion; the
                            // expanded one replaces currentPlaylist just below.
                            AudioService.onPlaylistExpanded(rootPlaylist);
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(
                                        "com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID",
                                        playlist.id);
                                localBroadcast.sendBroadcast(broadcastIntent);
                            }
                            // Saving runs on the same worker thread after the EXPANDED broadcast,
                            // so its SAVED or error broadcast always comes later.
                            if (saveAfterExpanding) {
                                savePlaylistFile(playlist, fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // Without a current playlist, expansion fails with no filename or playlist id
                    // in the error broadcast.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the static current playlist, which may be null if nothing was loaded,
                // giving ERROR_SAVING.
                savePlaylistFile(currentPlaylist,
                        intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME"));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // Stopping the service triggers onDestroy, which cancels the loader and builder
                // again.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
