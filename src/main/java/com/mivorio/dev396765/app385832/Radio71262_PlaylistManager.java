/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the resulting playlist in a static field shared by every caller. onStartCommand
 * catches cancel requests on the main thread before they are queued, and flags the volatile loader
 * and builder that the worker is using. Each step records a PlaylistStatus both in a field and in
 * private SharedPreferences, so other components can poll it through the static readStatus
 * helpers. Results go out as local broadcasts carrying the filename, the playlist id or the status
 * name. Expanding needs a playlist already loaded or set, and saving writes whichever playlist is
 * current.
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
public class Radio71262_PlaylistManager extends IntentService {

    // When you add more action:
    // 1. Add a private static String ACTION_xxxx constant
    // 2. Add the case in onHandleIntent()
    // 3. Add a method that builds and returns an Intent
    //
    private static final String ACTION_PREFIX = "com.mivorio.dev396765.app385832.Radio71262.PlaylistManager.";
    private static final String PREFS_NAME = "com.mivorio.dev396765.app385832.Radio71262.PlaylistManager";
    private static final String ACTION_LOAD =  ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    // Partner actions....
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Broadcast actions reuse ACTION_PREFIX, so every result action begins with the string that
     * getActionPrefix returns.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Sent for each failure or cancellation. Its status extra holds the status field's name at
     * send time, so every caller sets the status before calling broadcastError.
     */
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // Extras use a prefix without the radio part
    private static final String PARAM_PREFIX = "com.mivorio.dev396765.app385832.PlaylistManager.";

    // Parameters:
    private static final String PARAM_MAX_AGE_MILLISECS = PARAM_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String PARAM_FILENAME = PARAM_PREFIX + "extra.FILENAME";
    private static final String PARAM_TRACK_TYPES_RES_ID = PARAM_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String PARAM_FILES_RES_ID = PARAM_PREFIX + "extra.FILES_RES_ID";
    private static final String PARAM_TITLES_RES_ID = PARAM_PREFIX + "extra.TITLES_RES_ID";
    private static final String PARAM_DESCRIPTIONS_RES_ID = PARAM_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String PARAM_SAVE_AFTER_EXPANDING = PARAM_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // Result parameters:
    private static final String PARAM_PLAYLIST_ID = PARAM_PREFIX + "extra.PLAYLIST_ID";
    private static final String PARAM_STATUS = PARAM_PREFIX + "extra.STATUS";

    /**
     * Set on the main thread in onStartCommand and read by the worker in onHandleIntent, so
     * volatile is what makes the write visible across those threads. Nothing in this class ever
     * resets it to false.
     */
    private volatile boolean cancelled;
    /**
     * Each load or save replaces the loader, and each expand replaces the builder, so a cancel
     * only reaches the most recent one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so the loaded or expanded playlist outlives this service instance. Expand and save
     * read it, while a successful load or expand overwrites it.
     */
    private static Playlist currentPlaylist;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    private static final long MILLISECS_PER_DAY = 1000L * 60 * 60 * 24;
    /**
     * Copy of the last status written to preferences. Only the broadcasts and onDestroy read this
     * copy; other components use readStatus.
     */
    private volatile PlaylistStatus status;

    public Radio71262_PlaylistManager() {
        super(Radio71262_PlaylistManager.class.getSimpleName());
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds a load request with a maximum age of 0, which loadPlaylist treats as no age limit, so
     * any playlist that reads successfully is accepted.
     */
    static Intent createLoadIntent(Context context, String assetsRelativePlaylistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio71262_PlaylistManager.class);
        intent.putExtra(PARAM_FILENAME, assetsRelativePlaylistFilename);
        intent.putExtra(PARAM_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Loads the playlist on the calling thread. Returns null if it is stale,
    // missing, fails to load or the load was cancelled.
    private Playlist loadPlaylist(String playlistFilename, long playlistMaxAgeMillisecs) {
        Playlist playlist = null;

        // Stored in the field before loading so that a cancel arriving through onStartCommand can
        // flag this loader while it is loading.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before load runs, so the age is measured against the start of
                // the call.
                long now = System.currentTimeMillis();
                loader.load(this, playlistFilename);
                // A cancelled or failed load without an exception sets no status here, so the
                // caller's LOADING stays in place and null is returned.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A max age of zero or less disables the check. Example: with a max age of
                    // 86,400,000 ms (one day) and a timestamp 7,200,000 ms before now, the age is
                    // 7,200,000 and the playlist is accepted as FRESH. A timestamp in the future
                    // gives a negative age, which is rejected as STALE.
                    if (playlistMaxAgeMillisecs <= 0 || (age >= 0 && age <= playlistMaxAgeMillisecs)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Load it into the AudioService...
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status that setStatus wrote under the key STATUS and returns UNKNOWN when nothing
     * has been stored yet. valueOf only accepts text that matches a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus rtn = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            rtn = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return rtn;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus st = readStatus(contextWrapper);
        return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio71262_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from save each end in
     * ERROR_SAVING and an error broadcast. Only a completed save sets SAVED and sends the saved
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String assetsRelativePlaylistFilename) {
        boolean saved = false;

        if (playlist != null && assetsRelativePlaylistFilename != null && !"".equals(assetsRelativePlaylistFilename)) {
            setStatus(PlaylistStatus.SAVING);

            // The loader field is replaced here as well, so a cancel from onStartCommand targets
            // the saver while a save runs.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, assetsRelativePlaylistFilename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(assetsRelativePlaylistFilename);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(assetsRelativePlaylistFilename, null);
        }
    }

    /**
     * Keeps the field and the stored preference in step. commit writes synchronously, so
     * readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        putStatusPref("STATUS", s);
    }

    private void broadcastPlaylistSaved(String assetsRelativePlaylistFilename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PARAM_FILENAME, assetsRelativePlaylistFilename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                edit.commit();
            }
        }
    }

    private void broadcastError(String assetsRelativePlaylistFilename, String id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PARAM_STATUS, status.name());
        if (assetsRelativePlaylistFilename != null) {
            intent.putExtra(PARAM_FILENAME, assetsRelativePlaylistFilename);
        }
        if (id != null) {
            intent.putExtra(PARAM_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus st = readStatus(contextWrapper);
        return st == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus st = readStatus(contextWrapper);
        return st == PlaylistStatus.SAVING|| st == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel an unfinished load unless a save is in progress
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String assetsRelativePlaylistFilename = intent.getStringExtra(PARAM_FILENAME);
                // A missing max-age extra defaults to one day. createLoadIntent always sends 0,
                // which means no limit.
                final long playlistMaxAgeMillisecs = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);

                if (assetsRelativePlaylistFilename == null || "".equals(assetsRelativePlaylistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(assetsRelativePlaylistFilename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(assetsRelativePlaylistFilename, playlistMaxAgeMillisecs);
                // A cancel flag on the service, the loader or the current builder turns the
                // outcome into CANCELLED_LOADING and an error broadcast, instead of a loaded or
                // not-loaded broadcast.
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        // LOADED OK
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The shared playlist is replaced only on success, and before the
                            // broadcast, so receivers that call getCurrentPlaylist see the new
                            // one.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(PARAM_FILENAME, assetsRelativePlaylistFilename);
                            broadcastIntent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // FAILED TO LOAD
                        Intent broadcastIntent = new Intent();
                        // The status extra carries STALE, NOT_FOUND or ERROR_LOADING from
                        // loadPlaylist. It still reads LOADING when the loader failed without
                        // throwing.
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(PARAM_STATUS, status.name());
                        broadcastIntent.putExtra(PARAM_FILENAME, assetsRelativePlaylistFilename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(assetsRelativePlaylistFilename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;

                // Expanding requires a playlist that was loaded or set earlier. With none, it
                // fails at once and the error broadcast has no filename or id.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist expandedPlaylist = null;
                String playlistId = playlist.id;
                // All four array resource ids must be supplied. 0 is the missing-extra default,
                // and getStringArray throws Resources.NotFoundException for it.
                int resId_files = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
                int resId_titles = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
                int resId_descriptions = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
                int resId_track_types = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
                String assetsRelativePlaylistFilename = intent.getStringExtra(PARAM_FILENAME);
                // An empty filename turns saving off. A null filename does not, and savePlaylist
                // then reports ERROR_SAVING.
                boolean saveAfterExpanding = "".equals(assetsRelativePlaylistFilename) ? false : intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);

                if (!cancelled) {
                    if (playlist != null) {
                        String[] files;
                        String[] titles;
                        String[] descriptions;
                        String[] tracks;

                        Resources res = getResources();
                        if (res != null) {
                            // The builder starts from the current playlist's id and title and
                            // copies its annotation, image, creator and info, so only the tracks
                            // come from the resource arrays.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (expander != null) {
                                files = res.getStringArray(resId_files);
                                titles = res.getStringArray(resId_titles);
                                descriptions = res.getStringArray(resId_descriptions);
                                tracks = res.getStringArray(resId_track_types);
                                expander.annotation = playlist.annotation;
                                expander.image = playlist.image;
                                expander.creator = playlist.creator;
                                expander.info = playlist.info;
                                // The arrays are passed in the order files, titles, descriptions,
                                // track types; how they are paired into tracks is decided by
                                // addTracks.
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, tracks)
                                        .build();
                            }
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }

                // A cancel from onStartCommand that arrives during the build is detected here
                // through the builder, not through the cancelled flag.
                if (expander != null && expander.isCancelled()) {
                    // EXPANEDED CANCELLED
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (expandedPlaylist != null) {

                    // EXPANDED...
                    setStatus(PlaylistStatus.EXPANDED);

                    // Update the AudioService version
                    AudioService.onPlaylistExpanded(playlist);

                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the shared one before the broadcast is
                        // sent and before any save.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(PARAM_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    if (saveAfterExpanding) {
                        // The save runs in the same request, so the status moves on from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, assetsRelativePlaylistFilename);
                    }
                }
                else {
                    // FAILED TO EXPAND
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself. With no current playlist, or a null or
                // empty filename, it ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                String assetsRelativePlaylistFilename = intent.getStringExtra(PARAM_FILENAME);
                savePlaylist(currentPlaylist, assetsRelativePlaylistFilename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check if the intent is a cancel request...
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread before the intent is queued, so this
                // cancel takes effect while the worker is still busy with an earlier request
                // instead of waiting behind it.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service, and its onDestroy repeats the checks that cancel the
                // loader and builder.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and onHandleIntent then does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
