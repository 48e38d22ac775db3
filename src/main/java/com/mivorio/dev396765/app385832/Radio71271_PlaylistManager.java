/*
 * An IntentService that loads, expands and saves a single playlist and reports each outcome
 * through local broadcasts. Callers queue LOAD, EXPAND and SAVE intents, which run one at a time
 * on the worker thread; CANCEL is acted on at once in onStartCommand. LOAD stores its result in
 * the static currentPlaylist, EXPAND rebuilds that playlist with tracks from resource arrays, and
 * SAVE writes it to a file. Every step records a PlaylistStatus both in a volatile field and in
 * private SharedPreferences, so the static isExpanding-style queries can read progress without a
 * service instance.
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

public class Radio71271_PlaylistManager extends IntentService {
    /**
     * Private preferences file that holds the persisted status under the key "STATUS", written by
     * saveStatus and read by getStatus.
     */
    private static String PLAYLIST_MANAGER_PREFS_FILENAME = "com.mivorio.dev396765.app385832.Radio71271.PlaylistManager";

    // actions
    private static String ACTION_LOAD = "com.mivorio.dev396765.app385832.Radio71271.PlaylistManager.action.LOAD";
    private static String ACTION_EXPAND = "com.mivorio.dev396765.app385832.Radio71271.PlaylistManager.action.EXPAND";
    private static String ACTION_SAVE = "com.mivorio.dev396765.app385832.Radio71271.PlaylistManager.action.SAVE";
    private static String ACTION_CANCEL = "com.mivorio.dev396765.app385832.Radio71271.PlaylistManager.action.CANCEL";

    // broadcasts
    private static String ACTION_PLAYLIST_LOADED = "com.mivorio.dev396765.app385832.Radio71271.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app385832.Radio71271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app385832.Radio71271.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static String ACTION_PLAYLIST_SAVED = "com.mivorio.dev396765.app385832.Radio71271.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static String ACTION_ERROR = "com.mivorio.dev396765.app385832.Radio71271.PlaylistManager.broadcast.ERROR";

    // extras
    private static String EXTRA_FILENAME = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME";
    private static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID";
    private static String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID";
    private static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static String EXTRA_STATUS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS";
    private static String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID";
    private static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Last status set by this instance; sendErrorBroadcast and the not-loaded broadcast copy its
     * name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Builds a LOAD intent with a max age of 0, and loadPlaylist applies its age check only when
     * the max age is above zero, so playlists from this intent are never rejected as stale.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio71271_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the status persisted by setStatus and falls back to UNKNOWN when the key is absent;
     * the stored string is an enum name written by saveStatus and is turned back into the enum
     * with valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Shared prefix of the action and broadcast strings above; the extra keys use a different
     * prefix and do not start with it.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev396765.app385832.Radio71271.PlaylistManager.";
    }

    /**
     * Lets other code install the playlist that a later EXPAND or SAVE with no prior LOAD will
     * work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // instance variables
    private volatile Playlist.PlaylistLoader loader;
    /**
     * The builder used by the current EXPAND, kept so that onStartCommand and onDestroy can cancel
     * it from another thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent; after that, LOAD and EXPAND intents handled by this instance
     * end as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the loaded or expanded playlist outlives this service instance and is shared with
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    public Radio71271_PlaylistManager() {
        super("Radio71271_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running load is marked cancelled unless the status is SAVING, because savePlaylist
        // reuses the loader field and an in-progress save must not be flagged as cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so CANCEL
            // reaches a load or expansion already running on the worker thread; the intent is
            // still passed to super and later hits the no-op branch in onHandleIntent.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A one-day default (86,400,000 ms) is used only when the extra is missing;
                // createLoadIntent always sets it to 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000/* 1 day */);

                Playlist loadedPlaylist = null;
                // A null or empty filename fails at once with ERROR_LOADING, before any loader is
                // created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                } else {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                }

                // Checked after loading, so a cancel that arrived while the file was being read
                // discards the result even if loading succeeded.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }

                // The broadcast carries whatever status loadPlaylist left, such as NOT_FOUND,
                // STALE or ERROR_LOADING, so receivers can tell the reasons apart.
                if (loadedPlaylist == null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                }

                if (loadedPlaylist != null) {
                    // success broadcast
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast is sent, so receivers that call
                    // getCurrentPlaylist get the new playlist.
                    currentPlaylist = loadedPlaylist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                }

                return;
            }

            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static playlist from a previous LOAD or
                // setCurrentPlaylist; when it is null the code drops to the ERROR_EXPANDING result
                // below.
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty string blocks the save here; a null filename with the flag set
                    // still reaches savePlaylist, which then ends with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (expander != null) {
                                // Each of the four resource ids from the intent is passed straight
                                // to getStringArray, and the arrays go in the same order to
                                // addTracks.
                                String[] filesArr = res.getStringArray(files_res_id);
                                String[] titlesArr = res.getStringArray(titles_res_id);
                                String[] descriptionsArr = res.getStringArray(descriptions_res_id);
                                String[] trackTypesArr = res.getStringArray(track_types_res_id);

                                // The builder copies only id and title from its constructor, so
                                // the remaining playlist fields are carried over by hand before
                                // tracks are added.
                                expander.artist = playlist.artist;
                                expander.info = playlist.info;
                                expander.album = playlist.album;
                                expander.description = playlist.description;

                                expandedPlaylist = expander.addTracks(filesArr, titlesArr, descriptionsArr, trackTypesArr).build();
                            }
                        }
                    }

                    // A cancel sent during addTracks or build turns the result into
                    // CANCELLED_EXPANDING even when build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist object from before expansion, and it
                        // is told before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            // success broadcast
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // The save happens on the same worker call, so its SAVED or error
                        // broadcast follows the EXPANDED broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                        return;
                    }

                    return;
                }
                // No current playlist exists, so the error broadcast has neither a filename nor a
                // playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            }

            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; when it is null, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
                return;
            }

            // CANCEL was already handled in onStartCommand; its queued copy only needs to be
            // ignored here.
            if (ACTION_CANCEL.equals(action)) {
                return;
            }
        }
    }

    /**
     * Returns null when the loader was cancelled or failed, when the data is stale, or when an
     * exception occurs, and sets the matching status for stale, missing and unreadable files. On
     * success it sets FRESH and notifies AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
				    return null;
                }
				// Age is measured from the start of the load; for example, with a max age of
				// 86,400,000 ms and a timestamp 90,000,000 ms before the start, the playlist is
				// STALE. A negative age, meaning a timestamp after the start, is also treated as
				// stale.
				long expiredMs = startTime - loader.timestamp;
				if (maxAgeMillis > 0L && (expiredMs < 0L || expiredMs > maxAgeMillis)) {
				    setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException file_not_found) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

    /**
     * Validates input, wraps the playlist in a fresh loader and writes it to the file, ending in
     * SAVED plus a saved broadcast or ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // This replaces the loader field, so onDestroy and CANCEL from here on act on the save
        // loader, not the earlier load.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * Updates the in-memory field and the preferences together, so broadcasts and the static
     * status queries agree.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void sendSavedBroadcast(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILENAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the status is in the preferences before the next
                // step or broadcast runs on this worker thread.
                editor.commit();
            }
        }
    }

    /**
     * The status name is always attached, and the filename and playlist id only when they are
     * non-null, so receivers must treat both as optional.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not the instance field, so they work from any
     * component without a reference to the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

}
