/*
 * Runs playlist load, expand and save requests one at a time on a background worker, and reports
 * each outcome through in-process local broadcasts. A load reads a saved playlist and keeps it
 * only if it is young enough. An expand rebuilds the current playlist with tracks taken from four
 * string-array resources, and a save writes the current playlist to a file. The resulting playlist
 * is held in a static field shared across service instances, and each status change is kept in a
 * field and also written to shared preferences, so other components can query it through static
 * helpers without binding. A cancel request is seen on the main thread before it is queued, so it
 * can flag and stop a job that is already running.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio190593_PlaylistManager extends IntentService {

    /**
     * An IntentService must always have a constructor that calls the super
     * constructor and passes it a name.
     */
    public Radio190593_PlaylistManager () {
        // IntentService gives this name to the worker thread that runs onHandleIntent.
        super ("Radio190593_PlaylistManager");
    }

    /**
     * Static so the loaded or expanded playlist outlives this service, which stops itself once its
     * queue is empty; EXPAND and SAVE work on whatever is held here.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel the job in progress. The loader field is also reused for
     * saving, so it may hold either kind of job.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set on the main thread by a cancel request and checked by the worker between steps; nothing
     * in this class clears it, so it holds for the rest of this instance.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the value written to preferences; broadcastError and the not-loaded broadcast send
     * its name, so it must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String ACTION_PREFIX = "com.mivorio.dev396765.app385832.Radio190593." + "PlaylistManager.";

    // Intent parameters
    private static final String EXTRA_PREFIX = "com.mivorio.dev396765.app385832." + "PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+ "MAX_AGE_MILLISECS";

    /**
     * Used when a LOAD intent lacks the max-age extra: 24 × 3600 × 1000 = 86,400,000 ms.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 3600L * 1000L; // 1 day

    // Actions
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    public static String getActionPrefix () {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist () {
        return currentPlaylist;
    }

    static void setCurrentPlaylist (Playlist currentPlaylist) {
        Radio190593_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Intent createLoadIntent (Context context, String filename) {
        Intent intent = new Intent (ACTION_LOAD, null, context, Radio190593_PlaylistManager.class);
        intent.putExtra (EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the freshness check in loadPlaylist, so a file of any age
        // is accepted.
        intent.putExtra (EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate () {
        super.onCreate ();
        // Set here because every broadcast helper uses it, and onHandleIntent only runs after
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance (this);
    }

    /**
     * A destroy while work is running, such as after the stopSelf in a cancel, marks a load as
     * cancelled and cancels an expansion, but leaves a save to finish.
     */
    @Override
    public void onDestroy () {
        // Do not cancel saving playlist
        if (status != PlaylistStatus.SAVING
                && playlistLoader != null
                && (playlistLoader.isRunning () || playlistLoader.isPending ()))
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (playlistExpander != null && (playlistExpander.isRunning () || playlistExpander.isPending ()))
            playlistExpander.cancel ();

        super.onDestroy ();
    }

    @Override
    protected void onHandleIntent (Intent intent) {
        if (intent == null) return;

        final String action = intent.getAction ();
        if (ACTION_LOAD.equals (action)) {
            setStatus (PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra (EXTRA_FILENAME);
            // A missing extra falls back to one day; intents from createLoadIntent always carry 0,
            // which means no limit.
            long maxLoadAge = intent.getLongExtra (EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

            // An empty or missing name fails before any file access, and the error broadcast
            // carries ERROR_LOADING.
            if (filename == null || "".equals (filename)) {
                setStatus (PlaylistStatus.ERROR_LOADING);
                broadcastError (filename, null);
                return;
            }

            final Playlist pl = loadPlaylist (filename, maxLoadAge);
            // Checked after loading, so a cancel that arrived during the load throws away even a
            // successful result, and the playlist is not stored.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled ()) || (playlistExpander != null && playlistExpander.isCancelled ())) {
                setStatus (PlaylistStatus.CANCELLED_LOADING);
                broadcastError (filename, null);
                return;
            }
            if (pl != null) {
                if (pl != null) {
                    Intent loadedIntent = new Intent ();
                    loadedIntent.setAction (BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory (Intent.CATEGORY_DEFAULT);
                    // The playlist becomes current only on success, so a failed load leaves the
                    // earlier one in place.
                    currentPlaylist = pl;
                    loadedIntent.putExtra (EXTRA_FILENAME, filename);
                    loadedIntent.putExtra (EXTRA_PLAYLIST_ID, pl.id);
                    broadcastManager.sendBroadcast (loadedIntent);
                }
            } else {
                // With no cancellation, a null result carries the status set by loadPlaylist:
                // STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the loader reported
                // failure without throwing.
                Intent notloadedIntent = new Intent ();
                notloadedIntent.setAction (BROADCAST_PLAYLIST_NOT_LOADED);
                notloadedIntent.addCategory (Intent.CATEGORY_DEFAULT);
                notloadedIntent.putExtra (EXTRA_STATUS, status.name ());
                notloadedIntent.putExtra (EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast (notloadedIntent);
            }
        } else if (ACTION_EXPAND.equals (action)) {
            setStatus (PlaylistStatus.EXPANDING);
            // Copied into a local so that a concurrent setCurrentPlaylist cannot swap the playlist
            // partway through the expansion.
            final Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus (PlaylistStatus.ERROR_EXPANDING);
                broadcastError (null, null);
                return;
            }
            final String sid = playlist.id;
            // Each id defaults to 0 when absent, which is not a valid resource id, and
            // getStringArray then throws Resources.NotFoundException, so callers must supply all
            // four arrays.
            final int filesResId = intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra (EXTRA_FILENAME);
            // Saving only happens when a filename was given. An empty name forces false, while a
            // null name still reads the flag, and savePlaylist then rejects it with ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals (filename)?
                    intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false) : false;

            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError (null, playlist.id);
                return;
            } else {
                if (playlist != null) {
                    Resources r = getResources ();
                    if (r != null) {
                        // Builds a new playlist with the same id and name; the remaining header
                        // fields are copied across below, before the tracks are added.
                        playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                        if (playlistExpander != null) {
                            String[] files = r.getStringArray (filesResId);
                            String[] titles = r.getStringArray (titlesResId);
                            String[] descriptions = r.getStringArray (descriptionsResId);
                            String[] trackTypes = r.getStringArray (trackTypesResId);
                            playlistExpander.title = playlist.title;
                            playlistExpander.info = playlist.info;
                            playlistExpander.description = playlist.description;
                            playlistExpander.image = playlist.image;
                            expandedPlaylist = playlistExpander
                                    .addTracks (files, titles, descriptions, trackTypes)
                                    .build ();
                        }
                    }
                }
            }

            // The expander can be cancelled from the main thread while build runs; its result is
            // then dropped and the current playlist is kept.
            if (playlistExpander != null && playlistExpander.isCancelled ()) {
                setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError (null, sid);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus (PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded (playlist);
                if (expandedPlaylist != null) {
                    Intent expandedIntent = new Intent ();
                    expandedIntent.setAction (BROADCAST_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory (Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the current one before the broadcast, so
                    // receivers that call getCurrentPlaylist see the new one.
                    currentPlaylist = expandedPlaylist;
                    expandedIntent.putExtra (EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast (expandedIntent);
                }
                // Saving runs in the same worker pass, after the expanded broadcast, and sends its
                // own saved or error broadcast.
                if (saveAfterExpanding)
                    savePlaylist (expandedPlaylist, filename);
            } else {
                setStatus (PlaylistStatus.ERROR_EXPANDING);
                broadcastError (null, sid);
            }
        } else if (ACTION_SAVE.equals (action)) {
            // Saves whatever playlist is current; a null playlist or a missing filename ends as
            // ERROR_SAVING.
            setStatus (PlaylistStatus.SAVING);
            savePlaylist (currentPlaylist, intent.getStringExtra (EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals (action)) {
            // Ignore (don't set status, etc.)
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it, so a cancel
     * takes effect while another intent is still being handled. The cancel intent is still queued
     * afterwards, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction ();
            if (ACTION_CANCEL.equals (action)) {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel ();
                // Stops the service; onDestroy then cancels any loader or expander that is still
                // running, unless a save is under way.
                stopSelf ();
            }
        }

        return super.onStartCommand (intent, flags, startId);
    }

    /**
     * Every path that does not reach a successful save ends in ERROR_SAVING and an error broadcast
     * carrying the filename. That includes a null playlist, a null or empty filename and an
     * IOException.
     */
    private void savePlaylist (Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals (filename)) {
            setStatus (PlaylistStatus.SAVING);
            // Stored in the shared field so that the cancel in onStartCommand and the check in
            // onDestroy can reach it.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
                return;
            boolean saved = false;

            try {
                playlistLoader.save (this, filename);
                saved = true;
            } catch (IOException ex) {
                ex.printStackTrace ();
            }

            if (saved) {
                setStatus (PlaylistStatus.SAVED);
                broadcastPlaylistSaved (filename);
                return;
            }
        }
        setStatus (PlaylistStatus.ERROR_SAVING);
        broadcastError (filename, null);
    }

    /**
     * Treats expansion as loading too, so callers see a busy state through both phases.
     */
    static boolean isLoading (ContextWrapper ctx) {
        final PlaylistStatus status = readStatus (ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding (ContextWrapper ctx) {
        final PlaylistStatus status = readStatus (ctx);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding (ContextWrapper ctx) {
        final PlaylistStatus status = readStatus (ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Keeps the in-memory status and the preference copy in step; every status change in this
     * class goes through here.
     */
    private void setStatus (PlaylistStatus status) {
        this.status = status;
        putStatus ("STATUS", status);
    }

    private void putStatus (String statusKey, PlaylistStatus status) {
        SharedPreferences pref = getSharedPreferences("com.mivorio.dev396765.app385832.Radio190593." + "PlaylistManager", MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit ();
            if (edit != null) {
                edit.putString (statusKey, status.name ());
                // commit writes synchronously, which only blocks the worker thread, since
                // setStatus is called only from onHandleIntent and its helpers.
                edit.commit ();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored. A stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus (ContextWrapper ctx) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = ctx.getSharedPreferences ("com.mivorio.dev396765.app385832.Radio190593." + "PlaylistManager", MODE_PRIVATE);
        if (pref != null && pref.contains ("STATUS")) {
            String status = pref.getString ("STATUS", PlaylistStatus.UNKNOWN.name ());
            ret = PlaylistStatus.valueOf (status);
        }
        return ret;
    }

    private Playlist loadPlaylist (String filename, long maxLoadAge) {
        Playlist pl = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return pl;
        }

        try {
            // The time is taken before loading, so age is measured from when the request started.
            long currentTime = System.currentTimeMillis ();
            playlistLoader.load (this, filename);
            // A cancelled or failed load leaves pl null and the status unchanged.
            if (!playlistLoader.isCancelled () && !playlistLoader.hasFailed ()) {
                long age = currentTime - playlistLoader.timestamp;
                // Example: with the one-day default, a file stamped two hours earlier has an age
                // of 7,200,000 ms and is FRESH. One stamped 25 hours earlier is STALE and yields
                // null, and so is one with a future timestamp, which gives a negative age. A limit
                // of 0 or less skips the check.
                if (maxLoadAge <= 0 || (age >= 0 && age <= maxLoadAge)) {
                    pl = playlistLoader.getPlaylist (this);
                    setStatus (PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded (pl);
                } else {
                    setStatus (PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException ex) {
            // A missing file is reported as NOT_FOUND rather than as a general loading error; this
            // catch must stay before IOException, its superclass.
            setStatus (PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace ();
            setStatus (PlaylistStatus.ERROR_LOADING);
        }
        return pl;
    }

    private void broadcastPlaylistSaved (String filename) {
        Intent intent = new Intent ();
        intent.setAction (BROADCAST_PLAYLIST_SAVED);
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra (EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast (intent);
    }

    private void broadcastError (String filename, String sid) {
        Intent intent = new Intent ();
        intent.setAction (BROADCAST_ERROR);
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        // Receivers learn what kind of failure occurred from this status name, so callers set the
        // status first.
        intent.putExtra (EXTRA_STATUS, status.name ());
        if (filename != null)
            intent.putExtra (EXTRA_FILENAME, filename);
        if (sid != null)
            intent.putExtra (EXTRA_PLAYLIST_ID, sid);
        broadcastManager.sendBroadcast (intent);
    }
}
