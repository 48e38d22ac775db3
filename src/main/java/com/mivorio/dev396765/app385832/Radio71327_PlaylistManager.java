/*
 * Runs playlist work (load, expand, save) one request at a time on an IntentService worker thread
 * and reports each outcome through local broadcasts. Every step writes a PlaylistStatus both to a
 * field and to a private preferences file, so other components can poll it with readStatus and the
 * isX helpers without a service instance. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which later EXPAND and SAVE requests read. Cancel requests are handled on the
 * main thread in onStartCommand by setting volatile flags and cancelling the loader or expander,
 * and the worker checks these after loading or building. onCreate must run before any request,
 * because every broadcast goes through the broadcaster it sets.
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
 * onHandleIntent runs on the IntentService worker thread while onStartCommand and onDestroy run on
 * the main thread, so fields touched from both sides are volatile.
 */
public class Radio71327_PlaylistManager extends IntentService
{
    // Actions
    private static final String ACTION = "com.mivorio.dev396765.app385832.Radio71327.PlaylistManager.action.";
    /**
     * onHandleIntent matches actions by exact string equality; of these, only ACTION_LOAD has a
     * builder in this class, createLoadIntent.
     */
    private static final String ACTION_LOAD = ACTION + "LOAD";
    private static final String ACTION_SAVE = ACTION + "SAVE";
    private static final String ACTION_EXPAND = ACTION + "EXPAND";
    private static final String ACTION_CANCEL = ACTION + "CANCEL";
    // Extras
    private static final String EXTRA = "com.mivorio.dev396765.app385832.PlaylistManager.extra.";
    /**
     * Extras use a prefix without the Radio71327 segment, unlike actions and broadcasts, so
     * getPrefix cannot be used to build these keys.
     */
    private static final String EXTRA_FILENAME = EXTRA + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA + "PLAYLIST_ID";
    /**
     * Carries status.name() in error and not-loaded broadcasts, so receivers get the reason
     * without reading preferences.
     */
    private static final String EXTRA_STATUS = EXTRA + "STATUS";

    // Broadcasts
    private static final String BROADCAST = "com.mivorio.dev396765.app385832.Radio71327.PlaylistManager.broadcast.";
    /**
     * Each broadcast goes through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers
     * registered with it in this process see them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST + "ERROR";

    // Preferences file holding the status
    private static final String PREFS_FILE = "com.mivorio.dev396765.app385832.Radio71327.PlaylistManager";

    /**
     * Mirrors the last value passed to setStatus and starts as UNKNOWN; it feeds EXTRA_STATUS and
     * the SAVING check in onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced on each load and save; onStartCommand and onDestroy set its state to CANCELLED from
     * the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Created for each expand request so a cancel arriving mid-build can reach it.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set by a cancel request and never cleared in this class, so every later load or expand
     * handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static so it outlives service instances; written by a successful load, a successful expand
     * and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster;

    public Radio71327_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Radio71327_PlaylistManager");
    }

    /**
     * Create Intent to load a playlist from a file.
     *
     * @param context
     * @param filename The name of the file containing the playlist.
     * @return The Intent.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio71327_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Load the saved playlist no matter how old it is
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load a playlist from a file if the file is not older than a specified max age.
     *
     * @param filename     The name of the file containing the playlist.
     * @param max_age_ms   Time in milliseconds. If the last-modified time of the file
     *                     is further in the past, the playlist is stale and not loaded.
     *                     Zero loads the saved playlist, no matter how old the saved file.
     * @return The loaded Playlist, or null.
     */
    private Playlist loadPlaylist(String filename, long max_age_ms)
    {
        // Stored in the field before loading starts so that a cancel request can mark it while
        // load runs.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        // It should always be initialized, but just in case...
        if (null == loader)
            return null;

        // result stays null when the loader reports cancelled or failed, so the finally block
        // writes nothing and the status stays LOADING as the caller set it.
        PlaylistStatus result = null;
        try {
            // Taken before the read, so a slow load counts toward the age instead of shrinking it.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // If loading was cancelled or failed, don't construct a Playlist object.
            if (loader.isCancelled() || loader.hasFailed())
                return null;

            // Example: timestamp 90000 ms before now with max_age_ms 60000 gives age 90000 >
            // 60000, so STALE; a timestamp in the future gives a negative age and is also STALE;
            // max_age_ms 0 skips the check.
            long age = (now - loader.timestamp);
            // If the file is older than max_age, it is stale.
            if (max_age_ms > 0 && (age < 0 || age > max_age_ms)) {
                result = PlaylistStatus.STALE;
                return null;
            }

            playlist = loader.getPlaylist(this);
            result = PlaylistStatus.FRESH;
            // AudioService hears about the playlist before the caller broadcasts it or stores it
            // as currentPlaylist.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            // A missing file gets its own status so callers can tell it apart from a read error.
            result = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            result = PlaylistStatus.ERROR_LOADING;
        } finally {
            // Runs on every path that picked a result, including the STALE early return and both
            // catch blocks.
            if (result != null)
                setStatus(result);
        }

        return playlist;
    }

    /**
     * Retrieve the status as stored in our preferences.
     *
     * @param ctx
     * @return The PlaylistStatus or UNKNOWN
     */
    static PlaylistStatus readStatus(ContextWrapper ctx)
    {
        // Returned as is when the preferences hold no STATUS key, for example before any request
        // has run.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Opens the same private file that writeStatus writes, so any component's context sees the
        // service's latest status.
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String status_name = prefs.getString("STATUS", result.name());
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant.
            result = PlaylistStatus.valueOf(status_name);
        }
        return result;
    }

    /**
     * Get a string to concatenate with PlaylistManager constant names.
     *
     * @return A string to which suffixes can be appended.
     */
    public static String getPrefix()
    {
        // Appending "action.LOAD" gives ACTION_LOAD and "broadcast.ERROR" gives BROADCAST_ERROR.
        return "com.mivorio.dev396765.app385832.Radio71327.PlaylistManager.";
    }

    /**
     * Replace the shared current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        // Only swaps the static reference: nothing is broadcast or saved, but later EXPAND and
        // SAVE requests act on this playlist.
        currentPlaylist = playlist;
    }

    /**
     * Save a playlist to a file.
     *
     * @param playlist The Playlist to save.
     * @param filename The name of the file to save to.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // Starts true so that a null playlist, a null or empty filename, or an IOException all end
        // in ERROR_SAVING plus an error broadcast.
        boolean error = true;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Wrapping the playlist in a loader makes it the field that cancel requests reach;
            // onDestroy skips it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (null == loader)
                return;

            try {
                loader.save(this, filename);
                error = false;
                // SAVED is written before the broadcast, so a receiver that calls readStatus sees
                // it.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the preferences file in step; the field is what broadcastError and the
     * not-loaded broadcast send.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Write a single status in the preferences file.
     *
     * @param key    The name of the SharedPreferences whose value we want to store.
     * @param status The current status
     */
    private void writeStatus(String key, PlaylistStatus status)
    {
        // Writes under the key the caller passes; every call in this class uses "STATUS", the key
        // readStatus looks for.
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made after this returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlist_id)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the field's current value, so callers set the failure status before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlist_id != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Like the two helpers below, this reads the persisted status rather than the field, so
     * callers need no service instance.
     */
    static boolean isExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be set before onHandleIntent runs, since every broadcast path uses it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Stop any loading or expanding that is still under way.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day
            final long max_age_ms = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            // LOADING is written first so isLoadingOrExpanding reports true during the read; an
            // empty filename replaces it at once with ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            if (null == filename || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist result = loadPlaylist(filename, max_age_ms);
            // Checked after the load returns, this overrides any status loadPlaylist wrote, FRESH
            // included, and leaves currentPlaylist unchanged.
            if (cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (result != null) {
                if (result != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast so a receiver calling getCurrentPlaylist gets
                    // this playlist.
                    currentPlaylist = result;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID,
                            result.id);
                    broadcaster.sendBroadcast(broadcast);
                }
            } else {
                Intent broadcast = new Intent();
                broadcast
                        .setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Here status is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the loader
                // reported failure without an exception.
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcast);
            }
            return;

        } // if ACTION_LOAD
        if (ACTION_EXPAND.equals(action)) {
            // The expand works on whatever currentPlaylist holds when the request is handled, not
            // when it was sent.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            // The playlist being expanded
            final Playlist source = playlist;
            // The id is taken now because playlist is overwritten by the built result or set to
            // null on failure, and error broadcasts must name the source.
            String playlist_id = (playlist != null) ? playlist.id : null;
            if (playlist != null) {
                Resources resources;
                // Missing resource extras default to 0, which is not a valid resource id, so
                // getStringArray below throws Resources.NotFoundException; callers must pass all
                // four.
                int files_res_id = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);
                int titles_res_id = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);
                int descriptions_res_id = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                int track_types_res_id = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check, so with the flag set savePlaylist still runs
                // and reports ERROR_SAVING.
                boolean save = (!"".equals(filename) && intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false));

                // A cancel that arrives before the expand starts stops it here, before any
                // resource is read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    playlist = null;
                    return;
                } else {
                    if (null == playlist
                            || null == (resources = getResources())) {
                        playlist = null;
                    } else {
                        // Assigned to the field before building so onStartCommand can cancel it
                        // while addTracks runs.
                        expander = new Playlist.PlaylistBuilder(playlist.id,
                                playlist.title);
                        if (null == expander) {
                            playlist = null;
                        } else {
                            String[] file_names = resources
                                    .getStringArray(files_res_id);
                            String[] titles = resources
                                    .getStringArray(titles_res_id);
                            String[] descriptions = resources
                                    .getStringArray(descriptions_res_id);
                            String[] track_types = resources
                                    .getStringArray(track_types_res_id);
                            // The new Playlist inherits these properties from the current one.
                            expander.source = playlist.source;
                            expander.info = playlist.info;
                            expander.category = playlist.category;
                            expander.link = playlist.link;
                            // playlist now refers to the new playlist, while source still holds
                            // the one it was built from.
                            playlist = expander.addTracks(file_names, titles, descriptions,
                                    track_types).build();
                        }
                    } // if playlist != null && resources != null
                }

                if (null != expander) {
                    // A cancel during building discards the result, and currentPlaylist keeps the
                    // old playlist.
                    if (expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                        return;
                    }
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the source playlist, while currentPlaylist becomes the
                    // expanded one.
                    AudioService.onPlaylistExpanded(source);

                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast
                                .setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra(
                                EXTRA_PLAYLIST_ID,
                                playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }

                    // Saving runs after the expanded broadcast, and its SAVING and then SAVED or
                    // ERROR_SAVING status replaces EXPANDED.
                    if (save)
                        savePlaylist(playlist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist_id);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlist_id);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist writes SAVING again; if no playlist is current, it reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = Radio71327_PlaylistManager.getCurrentPlaylist();
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand().
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread as soon as the request arrives, so cancellation takes
        // effect without waiting behind the queued work.
        if (null != intent
                && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (null != loader) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (null != expander) {
                expander.cancel();
            }

            // Asks the service to stop, which leads to onDestroy cancelling any loader or expander
            // still pending or running.
            stopSelf();
        }
        // The cancel intent is still queued, and onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
