/*
 * Runs playlist work (loading, expanding and saving) one request at a time on the IntentService
 * worker thread, reports each outcome as a local broadcast, and records progress as a status name
 * in private shared preferences. onHandleIntent picks the branch by action: load goes through
 * loadPlaylist, expand builds a new playlist from the static currentPlaylist plus four
 * string-array resources, and save writes currentPlaylist through savePlaylist. Results are handed
 * over through the static currentPlaylist field, while broadcasts carry only the filename,
 * playlist ID and status name. Cancel intents are acted on in onStartCommand before they are
 * queued: it sets the volatile cancelled flag and cancels the current loader and builder, and the
 * worker checks for this after each step. readStatus and the is… helpers let other components poll
 * the last recorded status.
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
 * An {@link IntentService} subclass for loading playlists from a file asynchronously.
 */
public class Radio71312_PlaylistManager extends IntentService {
    // IntentService can perform, e.g. ACTION_LOAD
    private static final String ACTION_LOAD = "com.mivorio.dev396765.app385832.Radio71312.PlaylistManager.action.LOAD";
    /**
     * Unlike the other actions, cancel takes effect in onStartCommand, so it can reach work that
     * is already running instead of waiting behind it in the queue.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev396765.app385832.Radio71312.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.mivorio.dev396765.app385832.Radio71312.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev396765.app385832.Radio71312.PlaylistManager.action.SAVE";

    /**
     * These extra keys serve both request intents and result broadcasts; EXTRA_FILENAME,
     * EXTRA_PLAYLIST_ID and EXTRA_STATUS are what receivers read back.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Key under which setStatus stores the status name and readStatus reads it back.
     */
    private static final String PREF_STATUS = "STATUS";

    // to help us with thread safety, remember these objects...
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Written on the worker thread but read and cancelled from onStartCommand and onDestroy, so
     * volatile makes the latest loader or builder visible there.
     */
    private volatile Playlist.PlaylistBuilder builder;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, in onStartCommand; nothing in this class clears it, so once set,
     * every later load or expand handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a single service instance: load and expand publish their result here,
     * and save and expand read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Receivers must match these full action strings; every result broadcast also carries
     * CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PREFIX = "com.mivorio.dev396765.app385832.Radio71312.PlaylistManager.broadcast.";
    // Broadcasts can be sent the following results:
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";


    public Radio71312_PlaylistManager() {
        super("Radio71312_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the playlist from the given file.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // The explicit component makes this intent start this service, with ACTION_LOAD choosing
        // the branch in onHandleIntent.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio71312_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist, which only applies
        // when maxAgeMillis > 0; without this extra the default in onHandleIntent would be one
        // day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast helpers rely on this being set; onCreate runs before any onHandleIntent
        // call.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so pollers using
                // isLoadingOrExpanding see the load at once.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename ends the request with ERROR_LOADING; broadcastError
                // leaves out the filename extra when it is null.
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked only after loadPlaylist returns, so a load cancelled
                // midway reports CANCELLED_LOADING even if a playlist came back; a cancelled
                // builder left from an earlier expand also counts.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (builder != null && builder.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    // No playlist and no cancellation: the status that loadPlaylist left (for
                    // example STALE or NOT_FOUND) goes out as EXTRA_STATUS.
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once, so the whole expand works on one snapshot even if
                // setCurrentPlaylist is called meanwhile.
                final Playlist playlist = currentPlaylist;
                String playlistId = null;
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Callers must supply all four string-array resource IDs; each one missing
                    // falls back to 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after the expand only happens when the save flag is true and the
                    // filename is not empty.
                    final boolean save = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // An earlier cancel stops the expand before any resources are read or a
                    // builder is created.
                    if (cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Stored in the field so onStartCommand and onDestroy can cancel the
                            // build while addTracks is running.
                            builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (builder != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Album-level metadata is copied from the original playlist,
                                // because the builder starts from only its ID and name.
                                builder.artist = playlist.artist;
                                builder.genre = playlist.genre;
                                builder.album = playlist.album;
                                builder.imageUrl = playlist.imageUrl;
                                expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives during the build is detected here, after build
                    // returns, and the expanded result is discarded.
                    if (builder != null && builder.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (expandedPlaylist != null) {
                        // Success publishes the expanded playlist and then, if asked, saves it to
                        // the given filename.
                        broadcastPlaylistExpanded(expandedPlaylist, playlist, filename, save);
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                } else {
                    // With no current playlist there is no ID to report, so the error carries
                    // neither a filename nor a playlist ID.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds now, for example the result of the last
                // load or expand.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
                return;
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread for each start request, before IntentService
        // queues the intent for the worker.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is set first so that work which has not yet created its loader or
                // builder still sees the cancel at its next check.
                cancelled = true;
                if (loader != null) {
                    // cancel the loading
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    // cancel the building
                    builder.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels anything still running.
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass; onHandleIntent returns for it
        // without doing anything.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While a save is running the loader is left alone, because savePlaylist reuses the loader
        // field to write the file.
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

    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        // Each load gets a new loader, published to the field so a cancel request can reach it
        // during load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long start = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // This is the age of the stored playlist when the load started; with a one-day
                    // limit (86,400,000 ms), a timestamp two days old gives 172,800,000 ms, which
                    // is over the limit, so the result is STALE and null; a negative age also
                    // counts as stale.
                    final long timeTaken = start - loader.timestamp;
                    if (maxAgeMillis > 0L && (timeTaken < 0 || timeTaken > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // Build the full track list...
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException ex) {
                // A missing file is reported as NOT_FOUND rather than as a general load error.
                setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, or a null or empty filename, skips straight to the ERROR_SAVING tail
        // below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // The save goes through the loader field, which is why onDestroy leaves the loader
            // running while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // Returning here skips the error status and error broadcast that the failure
                    // paths fall through to.
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(final PlaylistStatus status) {
        // The volatile field feeds the broadcasts in this process, while the stored copy lets
        // readStatus see progress from other components.
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist itself is shared through the static field; only its filename and ID are broadcast
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(final Playlist playlist, final Playlist originalPlaylist,
                                           final String filename, final boolean save) {
        // EXPANDED is stored before the broadcast, and AudioService is given the original playlist
        // rather than the expanded one.
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(originalPlaylist);
        broadcastPlaylistExpanded(playlist);
        // Saving comes after the broadcast, so currentPlaylist already holds the expanded playlist
        // when it is written.
        if (save) {
            // Only save the playlist if it's completely expanded and cancellation isn't in progress
            savePlaylist(playlist, filename);
        }
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist itself is shared through the static field; only its ID is broadcast
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }

    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        // broadcast that the playlist wasn't loaded
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn why the load failed from this status name.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(final String filename, final String playlistId) {
        // broadcast that we had a problem:
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        // Each extra is added only when its value is known, so receivers must cope with either one
        // being absent.
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(final String name, final PlaylistStatus value) {
        // This preferences file name must stay identical to the one in readStatus, or status
        // polling will always return UNKNOWN.
        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev396765.app385832.Radio71312.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                // commit writes synchronously, so a readStatus call made right after this sees the
                // new value.
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev396765.app385832.Radio71312.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            // Enum.valueOf throws IllegalArgumentException for unknown names, so renaming a
            // PlaylistStatus constant breaks reading a value stored under the old name.
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Each of these checks reads the stored status again instead of the volatile field, so it
     * works without a reference to the running service.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);

    }

    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);

    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Matches the leading part of the action and broadcast names declared above.
     */
    public static String getPrefix() {
        return "com.mivorio.dev396765.app385832.Radio71312.PlaylistManager.";
    }

    /**
     * Gives other components access to the playlist that the load and expand broadcasts refer to
     * by ID.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }
}
