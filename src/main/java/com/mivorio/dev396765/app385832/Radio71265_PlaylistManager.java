/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action. Load reads a file through PlaylistLoader and checks its age. Expand builds a new
 * Playlist from resource string arrays on top of the static current playlist. Save writes that
 * current playlist to a file. Every status change goes through setStatus, which keeps it in a
 * volatile field and in private SharedPreferences so other components can poll it with readStatus.
 * A cancel intent is caught in onStartCommand on the main thread, where it sets the cancelled flag
 * and cancels the loader or builder in flight; the worker checks for this after each long step.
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
 * An {@link IntentService} subclass for handling asynchronous tasks like loading,
 * expanding and saving playlists in a background service.
 */
public class Radio71265_PlaylistManager extends IntentService {
    /**
     * Shared by every action and broadcast name; getActionPrefix hands it to receivers building
     * filters.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev396765.app385832.Radio71265.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Public so receivers can read the status name carried by error and not-loaded broadcasts.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any readable file loads
     * whatever its timestamp; without this extra onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(final Context context,
                                          final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio71265_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Static, so it outlives a service instance for as long as the process lives; load and expand
     * replace it, save reads it, and other classes reach it through getCurrentPlaylist and
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it and onDestroy and onStartCommand run on the
     * main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * One field serves both loading and saving; each operation replaces it with a fresh loader so
     * the cancel paths always see the latest one.
     */
    private volatile Playlist.PlaylistLoader playlistFileIo;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    public Radio71265_PlaylistManager() {
        super("Radio71265_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is left alone; otherwise a running or pending
        // loader is marked CANCELLED by setting its state directly.
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistFileIo != null && (playlistFileIo.isRunning() || playlistFileIo.isPending()))
                playlistFileIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread even while onHandleIntent is busy, so handling
        // cancel here affects the running task instead of waiting in the queue behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;

            if (playlistFileIo != null)
                playlistFileIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            if (playlistExpander != null)
                playlistExpander.cancel();

            // request it to stop processing additional tasks
            stopSelf();
        }

        // The cancel intent is still queued; onHandleIntent later returns on it without doing
        // anything.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // Stored before validation so isLoadingOrExpanding reports true while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);   // 1 day
                Playlist playlist;

                // A null filename gives an error broadcast with no filename extra, because
                // broadcastError skips null values; an empty one is included as is.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAge);

                // Checked after loading because a cancel can arrive on the main thread at any
                // point during it; the expander field may still hold a builder from an earlier
                // expand in this service instance.
                if (cancelled
                || (playlistFileIo != null && playlistFileIo.isCancelled())
                || (playlistExpander != null && playlistExpander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null result covers stale, not-found and I/O-error loads, and the broadcast
                // carries the status loadPlaylist left behind, e.g. STALE versus NOT_FOUND (still
                // LOADING if the loader only reported failure).
                if (playlist == null)
                {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                }

                if (playlist == null)
                    return;

                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Replaced before the broadcast so receivers that call getCurrentPlaylist see the
                // new playlist.
                currentPlaylist = playlist;
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcast);
                return;
            }

            if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                Playlist playlist = null;
                // Local copy shadows the static one so it can't change partway through the
                // expansion.
                Playlist currentPlaylist = Radio71265_PlaylistManager.currentPlaylist;

                if (currentPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                playlistId = currentPlaylist.id;
                // All four array ids must be supplied; a missing extra defaults to 0, which is not
                // a valid resource id, so getStringArray would throw Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expanding needs the flag set and a non-empty filename; savePlaylist
                // also rejects a null one.
                boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                }
                else
                {
                    Resources resources;
                    if (currentPlaylist != null && (resources = getResources()) != null)
                    {
                        // The new builder keeps the current playlist's id, title, source, info,
                        // link and options and appends tracks made from the four resource arrays.
                        playlistExpander =
                                new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);

                        if (playlistExpander != null)
                        {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            playlistExpander.source = currentPlaylist.source;
                            playlistExpander.info = currentPlaylist.info;
                            playlistExpander.link = currentPlaylist.link;
                            playlistExpander.options = currentPlaylist.options;

                            playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // The builder can be cancelled from the main thread while addTracks or build runs.
                if (playlistExpander != null && playlistExpander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(currentPlaylist);

                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist becomes the shared current one before the expanded
                    // broadcast goes out.
                    Radio71265_PlaylistManager.currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }

                // Runs on the same worker thread, moving status to SAVING and then to SAVED or
                // ERROR_SAVING with a second broadcast.
                if (saveAfterExpanding)
                    savePlaylist(playlist, filename);

                return;
            }

            if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // If nothing has been loaded or expanded, savePlaylist gets null and reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
                return;
            }

            if (ACTION_CANCEL.equals(action))
                return;
        }
    }

    /**
     * Returns a playlist only when it is fresh, setting FRESH, STALE, NOT_FOUND or ERROR_LOADING
     * on the way; a cancelled or failed loader returns null without touching the status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        this.playlistFileIo = new Playlist.PlaylistLoader();

        if (this.playlistFileIo != null) {
            try {
                // Taken before the load so the time spent reading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();

                playlistFileIo.load(this, filename);

                if (playlistFileIo.isCancelled() || playlistFileIo.hasFailed())
                    return playlist;

                long age = now - playlistFileIo.timestamp;

                // With maxAge 86,400,000 (one day) and a timestamp 90,000,000 ms before now, age
                // exceeds maxAge and the file is STALE; a timestamp in the future (negative age)
                // is stale too, and maxAge 0 or less skips the check.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = playlistFileIo.getPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                // AudioService hears of the playlist before the caller checks for cancellation, so
                // it can be told of a load that is then reported as cancelled.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException fx) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ix) {
                ix.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename falls through to ERROR_SAVING; only IOException
     * is caught, and success returns early after the saved broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the shared field so the cancel paths can reach it, though onDestroy leaves
            // it alone while the status is SAVING.
            playlistFileIo = new Playlist.PlaylistLoader(playlist);

            if (playlistFileIo != null)
            {
                try {
                    playlistFileIo.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                }
                catch(IOException ix) {
                    ix.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Reads the status field for its extra, so callers must call setStatus first; null filename or
     * id values are left out.
     */
    private void broadcastError(final String filename, String id) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);

        if (id != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, id);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * commit writes synchronously on the worker thread, so readStatus sees the new value as soon
     * as this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatusPref("STATUS", status);
    }

    private void putStatusPref(final String key, final PlaylistStatus value)
    {
        // The preferences file name must match the one readStatus opens.
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev396765.app385832.Radio71265.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored; valueOf throws IllegalArgumentException if the
     * stored string is not a PlaylistStatus name. The value persists on disk, so it reflects the
     * last status written, even from a previous process.
     */
    static PlaylistStatus readStatus(final ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev396765.app385832.Radio71265.PlaylistManager", MODE_PRIVATE);

        if (prefs != null)
        {
            if (prefs.contains("STATUS"))
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static boolean isExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Each helper reads the persisted status afresh, so they work from any ContextWrapper without
     * a reference to the running service.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
}
