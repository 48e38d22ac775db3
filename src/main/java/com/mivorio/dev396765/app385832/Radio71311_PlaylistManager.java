/*
 * Runs playlist work on a single background worker, one intent at a time: LOAD reads a playlist
 * file through a Playlist.PlaylistLoader and rejects it if it is too old, EXPAND builds a new
 * playlist from the current one plus tracks from string-array resources, and SAVE writes the
 * current playlist to a file. Every state change goes through setStatus, which updates a field and
 * also persists the status to shared preferences, so other components can poll it with readStatus
 * and the is... helpers. Results go out as local broadcasts, and the result of a load or expand
 * becomes the static currentPlaylist. A CANCEL intent is acted on in onStartCommand on the main
 * thread, so it can flag and stop work the worker is already doing.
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

public class Radio71311_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread during EXPAND and read on the main thread by onDestroy and
     * onStartCommand, hence volatile.
     */
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Static, so the loaded or expanded playlist outlives this service instance and is shared with
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast send its
     * name, so setStatus must run before those broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set once by a CANCEL intent on the main thread and checked by the worker between steps;
     * nothing here clears it.
     */
    private volatile boolean cancelled;


    public Radio71311_PlaylistManager() {
        super("Radio71311_PlaylistManager");
    }


    /**
     * A max age of 0 turns off the staleness check in loadPlaylistFile, so a file of any age is
     * accepted. Without this extra, onHandleIntent would use a one-day limit.
     */
    static Intent createLoadIntent(final Context ctx,
                                   final String path)
    {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71311.PlaylistManager.action.LOAD", null,
                                   ctx, Radio71311_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", path);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }


    /**
     * Returns null when the loader is cancelled or failed, when the file is stale, or when reading
     * throws. For cancelled or failed loads the status is left unchanged (LOADING when called from
     * onHandleIntent). Assigning the loader field first lets CANCEL and onDestroy reach this load
     * while it runs.
     */
    private Playlist loadPlaylistFile(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The clock is read before loading, so the file's age is measured from the moment
                // the load started.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed())
                    playlist = null;
                else {
                    long ageMillis = now - loader.timestamp;

                    // Example: with a one-day limit of 86,400,000 ms and a timestamp 25 hours old,
                    // the age is 90,000,000 ms, which is over the limit, so the status is STALE. A
                    // timestamp in the future gives a negative age and is also stale. A limit of 0
                    // or less skips the check entirely.
                    if (maxAgeMillis > 0L
                        && (ageMillis < 0L || ageMillis > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                    else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told here, but currentPlaylist is only set later by
                        // onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to be reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    /**
     * Reads the status from preferences rather than from a live service, so it works even when no
     * instance is running. It returns UNKNOWN if no status has ever been saved.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev396765.app385832.Radio71311.PlaylistManager",
                                                           Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS"))
        {
            String statusName = prefs.getString("STATUS",
                                         PlaylistStatus.UNKNOWN.name());

            // The stored string is the enum constant name written by saveStatusPref.
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    /**
     * The same prefix begins every action and broadcast name used by this class.
     */
    public static String getPrefix() {
        return "com.mivorio.dev396765.app385832.Radio71311.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null or empty filename, or a null playlist, gives ERROR_SAVING and an error broadcast
     * without touching disk. Otherwise the status goes SAVING, then SAVED with a PLAYLIST_SAVED
     * broadcast, or ERROR_SAVING on an IOException.
     */
    private void savePlaylistFile(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);

            // This replaces the loader field, so CANCEL now targets the save. onDestroy leaves it
            // alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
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

    /**
     * Every transition is written through to preferences so that readStatus sees it.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatusPref("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev396765.app385832.Radio71311.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatusPref(String name, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev396765.app385832.Radio71311.PlaylistManager",
                                                       Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before the next step or broadcast.
                editor.commit();
            }
        }
    }

    /**
     * The extras carry the status that was set just before this call, so receivers can tell which
     * step failed. Filename and id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev396765.app385832.Radio71311.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
            intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx)
    {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = readStatus(ctx);

        return status == PlaylistStatus.LOADING
               || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = readStatus(ctx);

        return status == PlaylistStatus.SAVING
               || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate()
    {
        super.onCreate();

        // onCreate runs before any onHandleIntent, so the broadcast helpers can rely on this field
        // being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is cancelled unless a save is in progress, so a file write
        // is not cut off. A pending or running builder is always cancelled.
        if (status != PlaylistStatus.SAVING && loader != null
            && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (builder != null && (builder.isPending() || builder.isRunning()))
            builder.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent is ignored and the status is left unchanged.
        if (intent == null)
            return;

        final String action = intent.getAction();

        if ("com.mivorio.dev396765.app385832.Radio71311.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME");
            // defaults to one day
            long maxAgeMillis = intent.getLongExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

            // An empty or missing filename fails at once with ERROR_LOADING, without creating a
            // loader.
            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            else {
                Playlist playlist = loadPlaylistFile(filename, maxAgeMillis);

                // A CANCEL can arrive on the main thread at any point during the load, so all
                // three cancel signals are checked afterwards. Any of them wins over the load
                // result.
                boolean wasCancelled = cancelled
                                       || (loader != null && loader.isCancelled())
                                       || (builder != null && builder.isCancelled());

                if (wasCancelled) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist == null) {
                    // The status extra explains why there is no playlist: STALE, NOT_FOUND,
                    // ERROR_LOADING, or still LOADING when the loader failed without an exception.
                    Intent bcast = new Intent();
                    bcast.setAction("com.mivorio.dev396765.app385832.Radio71311.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    bcast.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS", status.name());

                    bcast.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", filename);

                    broadcastManager.sendBroadcast(bcast);
                }
                else if (playlist != null) {
                    Intent bcast = new Intent();

                    bcast.setAction("com.mivorio.dev396765.app385832.Radio71311.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);

                    // currentPlaylist is set before the broadcast is sent, so a receiver calling
                    // getCurrentPlaylist gets the new playlist.
                    currentPlaylist = playlist;

                    bcast.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", filename);
                    bcast.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(bcast);
                }
            }
        } 
        else if ("com.mivorio.dev396765.app385832.Radio71311.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            // Takes a snapshot of the static field; the id is kept separately for the error
            // broadcasts below.
            Playlist base = currentPlaylist;

            if (base == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            Playlist playlist = null;
            String baseId = base.id;

            // Each id must name a string-array resource, because getStringArray below is called
            // with all four.
            int filesId = intent.getIntExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesId = intent.getIntExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsId = intent.getIntExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int typesId = intent.getIntExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME");
            // An empty filename turns saving off. A missing filename still passes this test, but
            // savePlaylistFile then rejects it with ERROR_SAVING.
            boolean saveAfter = !"".equals(filename)
                                && intent.getBooleanExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            // The cancel flag is checked before any resources are read or a builder is created.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, base.id);
                return;
            }
            else {
                Resources res = getResources();

                if (res != null) {
                    builder = new Playlist.PlaylistBuilder(base.id,
                                                           base.name);
                    if (builder != null) {
                        String[] files = res.getStringArray(filesId);
                        String[] titles = res.getStringArray(titlesId);
                        String[] descriptions = res.getStringArray(descriptionsId);
                        String[] types = res.getStringArray(typesId);

                        // Get non-track attributes
                        builder.description  = base.description;
                        builder.author = base.author;
                        builder.imageUrl = base.imageUrl;
                        builder.link  = base.link;

                        // Expand by appending the tracks from the res arrays
                        playlist = builder.addTracks(files, titles, descriptions, types).build();
                    }
                }
            }

            // A cancelled builder is reported as CANCELLED_EXPANDING even if it produced a
            // playlist.
            if (builder != null && builder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, baseId);
            }
            else if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, baseId);
            }
            else {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService is passed the base playlist, not the expanded one.
                AudioService.onPlaylistExpanded(base);

                if (playlist != null) {
                    Intent bcast = new Intent();
                    bcast.setAction("com.mivorio.dev396765.app385832.Radio71311.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);

                    // The expanded playlist replaces currentPlaylist before the broadcast, as in
                    // LOAD.
                    currentPlaylist = playlist;

                    bcast.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(bcast);
                }

                // Saving happens only after EXPANDED is recorded and broadcast; the status then
                // moves on to SAVING and SAVED or ERROR_SAVING.
                if (saveAfter)
                    savePlaylistFile(playlist, filename);
            }
        }
        else if ("com.mivorio.dev396765.app385832.Radio71311.PlaylistManager.action.SAVE".equals(action))
        {
            // The status is set to SAVING before the playlist is read. A null currentPlaylist or
            // filename ends in ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME");

            savePlaylistFile(playlist, filename);
        }
        else if ("com.mivorio.dev396765.app385832.Radio71311.PlaylistManager.action.CANCEL".equals(action))
        {
            // cancelling is handled in onStartCommand()
        }
    }

    /**
     * Runs on the main thread for every incoming intent, before it is queued for onHandleIntent.
     * This lets CANCEL flag the loader and builder while the worker is busy with an earlier
     * intent. The CANCEL intent itself is still queued by the super call and then ignored.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            if ("com.mivorio.dev396765.app385832.Radio71311.PlaylistManager.action.CANCEL".equals(intent.getAction()))
            {
                cancelled = true;

                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (builder != null)
                    builder.cancel();

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }


}
