/*
 * Runs playlist work on the IntentService worker thread: load, expand and save requests arrive as
 * intents and are handled one at a time in onHandleIntent. Each outcome is announced as a local
 * broadcast carrying the file name, the playlist id or the status. The current playlist is held in
 * a static field that other code reaches through getCurrentPlaylist and setCurrentPlaylist.
 * Expanding and saving both work on that playlist, so a successful load or a setCurrentPlaylist
 * call has to come first. Every status change goes through setStatus, which keeps it in a field
 * and in private shared preferences, so the static isLoading, isSaving and isExpanding checks can
 * read it without a service instance.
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

public class Radio114542_PlaylistManager extends IntentService {
    private static final String PREFIX = "com.mivorio.dev396765.app385832.Radio114542.PlaylistManager.";
    private static final String PREFS_NAME = "com.mivorio.dev396765.app385832.Radio114542.PlaylistManager";
    private static final String PREFIX_START = "com.mivorio.dev396765.app385832.Radio114542.PlaylistManager.action.";
    private static final String PREFIX_BROADCAST = "com.mivorio.dev396765.app385832.Radio114542.PlaylistManager.broadcast.";
    private static final String PREFIX_EXTRA = "com.mivorio.dev396765.app385832.PlaylistManager.extra.";
    private static final String ACTION_LOAD = PREFIX_START + "LOAD";
    private static final String ACTION_SAVE = PREFIX_START + "SAVE";
    private static final String ACTION_EXPAND = PREFIX_START + "EXPAND";
    private static final String ACTION_CANCEL = PREFIX_START + "CANCEL";
    private static final String ACTION_PLAYLIST_LOADED = PREFIX_BROADCAST + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX_BROADCAST + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = PREFIX_BROADCAST + "PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = PREFIX_BROADCAST + "PLAYLIST_SAVED";
    private static final String ACTION_ERROR = PREFIX_BROADCAST + "ERROR";
    private static final String PREF_STATUS = "STATUS";
    private static final String EXTRA_FILENAME = PREFIX_EXTRA + "FILENAME";
    private static final String EXTRA_STATUS = PREFIX_EXTRA + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = PREFIX_EXTRA + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = PREFIX_EXTRA + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PREFIX_EXTRA + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PREFIX_EXTRA + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PREFIX_EXTRA + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = PREFIX_EXTRA + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PREFIX_EXTRA + "SAVE_AFTER_EXPANDING";
    /**
     * 24 hours: 24 × 60 × 60 × 1000 = 86,400,000 ms. It is used when a load intent carries no
     * max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60 * 60 * 1000;
    /**
     * Static, so the playlist outlives each service instance, which IntentService stops once its
     * queue is empty. It is replaced only after a successful load or expansion, or through
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * These four fields are volatile because onStartCommand and onDestroy touch them on the main
     * thread, while onHandleIntent reads and replaces them on the worker thread.
     */
    private volatile boolean cancelRequested;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set in onCreate. All broadcasts go through it, so they stay inside this app's process.
     */
    private LocalBroadcastManager broadcaster;

    public Radio114542_PlaylistManager() {
        super("Radio114542_PlaylistManager");
    }

    // a max age of 0 loads the file regardless of its age
    static Intent createLoadIntent(Context context, String filename) {
        // Targets this service by class with ACTION_LOAD, so onHandleIntent takes the load branch.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio114542_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the loader finishes without being cancelled or failing and
     * the file passes the age check. Otherwise it returns null after recording NOT_FOUND, STALE or
     * ERROR_LOADING, or leaves the caller's LOADING status in place when the loader was cancelled
     * or failed without throwing. The new loader is stored in the field so onStartCommand and
     * onDestroy can cancel it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so a slow load does not count against the
                // file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // Example: with maxAge 86,400,000 and a file stamped 3,600,000 ms ago, age is
                    // in range and the playlist is FRESH. A timestamp later than now gives a
                    // negative age, which falls to the STALE branch.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        // no age limit, or the file is recent enough
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist before the caller broadcasts
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // file is older than maxAge
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is recorded apart from other I/O errors. The caller then
                // broadcasts PLAYLIST_NOT_LOADED carrying this status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the last status written by any service instance and returns UNKNOWN when none is
     * stored. valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
     * name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Lets other code set the playlist that EXPAND and SAVE intents work on.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio114542_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Saves through a PlaylistLoader that wraps the given playlist. On success it sets SAVED,
     * broadcasts PLAYLIST_SAVED and returns early. A null playlist, a null or empty file name, or
     * an IOException falls through to ERROR_SAVING and an error broadcast with the file name.
     */
    private void savePlaylist(Playlist currentPlaylist, String filename) {
        if (currentPlaylist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(currentPlaylist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return; //success exit point
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes through here, so the field used in broadcasts and the stored copy
     * read by readStatus stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREF_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit blocks until the value is written. That happens on the worker thread,
                // because setStatus is only reached from onHandleIntent.
                editor.commit();
            }
        }
    }

    /**
     * Error broadcasts carry the current status name, so receivers can tell a cancellation from a
     * load, expand or save error. The file name and id are added only when they are given.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so a caller checking either one
     * sees an expansion as busy.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is not marked cancelled while the status is SAVING, so a save under way is left
     * alone. The builder is cancelled whenever it is running or pending.
     */
    @Override
    public void onDestroy() {
        // tell PlaylistLoader to stop
        // tell PlaylistBuilder to stop
        boolean stoppable = true;
        if (status == PlaylistStatus.SAVING) {
            stoppable = false;
        }
        if (loader != null && stoppable) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (builder != null) {
            if (builder.isRunning() || builder.isPending()) {
                builder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the file name is checked, so isLoading reports true for
                // the whole branch.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means the 24-hour default, whereas createLoadIntent always puts
                // 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loading ends, so a cancel that arrives during
                    // the load turns the outcome into CANCELLED_LOADING even when a playlist was
                    // returned.
                    if (cancelRequested || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast, so receivers
                                // that call getCurrentPlaylist get the new one.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // A null playlist without cancellation covers stale, missing,
                            // unreadable and failed loads. The status extra tells them apart.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // A null or empty file name fails without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion rebuilds the current playlist from four string-array resources whose
                // ids come from the intent. It keeps the current id, name, info, title,
                // description and options.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist currentPlaylist = Radio114542_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Playlist expandedPlaylist = null;
                    String currentPlaylistId = currentPlaylist.id;
                    // A missing id extra defaults to 0, and getStringArray throws
                    // Resources.NotFoundException for an id of 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save after expansion needs a non-empty file name and the save flag. A null
                    // name passes the first test ("".equals(null) is false), and savePlaylist then
                    // rejects it with ERROR_SAVING.
                    boolean savePlaylist = !("".equals(filename));
                    savePlaylist = savePlaylist && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel received before this point stops the expansion with
                    // CANCELLED_EXPANDING, before any builder is made.
                    if (cancelRequested) {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        if (currentPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                builder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                                if (builder != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    builder.info = currentPlaylist.info;
                                    builder.title = currentPlaylist.title;
                                    builder.description = currentPlaylist.description;
                                    builder.options = currentPlaylist.options;

                                    // The built playlist becomes current only if it is non-null
                                    // and the builder was not cancelled in the meantime.
                                    expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the playlist as it was before expansion,
                            // because the static field is replaced just below.
                            AudioService.onPlaylistExpanded(currentPlaylist);
                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                Radio114542_PlaylistManager.currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }

                            // The save runs within the same intent, so the status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (savePlaylist) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, currentPlaylistId);
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever getCurrentPlaylist holds, and a null playlist yields
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist currentPlaylist = Radio114542_PlaylistManager.getCurrentPlaylist();
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // nothing to do here; cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
