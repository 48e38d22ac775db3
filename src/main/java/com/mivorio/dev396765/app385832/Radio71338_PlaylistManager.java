/*
 * Loads, expands and saves a playlist on the service's worker thread, one queued intent at a time,
 * and reports each outcome as a local broadcast. The playlist in use is held in the static
 * currentPlaylist. LOAD fills it, EXPAND builds a larger copy from it and replaces it, and SAVE
 * writes it out. Each step records its status in the volatile field and in private shared
 * preferences, so other components can query it through getStatus and the is* helpers. CANCEL is
 * acted on in onStartCommand on the main thread; it sets a flag and cancels the live loader or
 * builder, and onHandleIntent checks these once the work returns.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio71338_PlaylistManager extends IntentService {
    // attributes
    private static Playlist currentPlaylist;
    /**
     * Mirrors the persisted status; broadcastError and the PLAYLIST_NOT_LOADED broadcast read it
     * for their STATUS extra, so setStatus has to run before those broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy read and cancel it on the main thread while
     * the worker thread is using it; loading and saving both replace it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only in onStartCommand and never cleared in this class, so it stays true for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Radio71338_PlaylistManager() {
        super("Radio71338_PlaylistManager");
    }

    /**
     * Sets max age 0, which loadPlaylist treats as "no age limit"; an intent without this extra
     * gets a 24-hour limit instead.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71338.PlaylistManager.action.LOAD", null,
                context, Radio71338_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Radio71338_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored name that matches no enum
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev396765.app385832.Radio71338.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving.
     */
    static boolean isLoading(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev396765.app385832.Radio71338.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // notify loaders and other threads that we're being shutdown
        if (status != PlaylistStatus.SAVING) {
            // Skipped while saving, so a loader created by savePlaylist is left to finish its
            // write.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                // try clean shutdown
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // try clean shutdown
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Runs on the worker thread; the IntentService queue keeps LOAD, EXPAND and SAVE from
        // overlapping.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev396765.app385832.Radio71338.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // get extras
                final String filename = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME");
                // A missing extra defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms.
                final long maxAgeInMilliSecs = intent.getLongExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
                final Playlist playlist;
                if (filename == null || "".equals(filename)) {
                    // we were not provided with a playlist filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    // we were provided with a playlist filename
                    playlist = loadPlaylist(filename, maxAgeInMilliSecs);
                }
                // Checked after loading returns because CANCEL arrives on another thread; a cancel
                // outranks any result, including a playlist that did load.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist == null) {
                    {
                        // broadcast initial playlist failed to load with the filename
                        Intent broadcastIntent = new Intent();
                        // The status sent here is whichever of NOT_FOUND, STALE or ERROR_LOADING
                        // loadPlaylist stored.
                        broadcastIntent.setAction("com.mivorio.dev396765.app385832.Radio71338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    if (playlist != null) {
                        // broadcast initial playlist is loaded with the filename
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev396765.app385832.Radio71338.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast is sent, so receivers calling
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("com.mivorio.dev396765.app385832.Radio71338.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so a setCurrentPlaylist call during expansion does not
                // change which playlist is expanded.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistID = playlist.id;
                    Playlist expandedPlaylist = null;
                    // get extras
                    final int filesArrayResID = intent.getIntExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesArrayResID = intent.getIntExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsArrayResID = intent.getIntExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typeIDsArrayResID = intent.getIntExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, since "".equals(null) is false;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) ?
                            intent.getBooleanExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false);
                    // expand the playlist unless cancelled
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // get array references
                            String expander_playlistID = playlist.id;
                            String expander_copyright = playlist.info;
                            // The builder takes the source playlist's id, with its info field as
                            // the second argument; the other metadata is copied below.
                            expander = new Playlist.PlaylistBuilder(expander_playlistID, expander_copyright);
                            if (expander != null) {
                                String[] filesArray = resources.getStringArray(filesArrayResID);
                                String[] titlesArray = resources.getStringArray(titlesArrayResID);
                                String[] descriptionsArray = resources.getStringArray(descriptionsArrayResID);
                                String[] typeIDsArray = resources.getStringArray(typeIDsArrayResID);
                                // set expander parameters
                                expander.title = playlist.title;
                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                expander.image = playlist.image;
                                // expand playlist
                                expandedPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray, typeIDsArray).build();
                            }
                        }
                    }
                    // check for cancellation before processing terminated playlist expansion
                    if ((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            // broadcast updated playlist is loaded
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev396765.app385832.Radio71338.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // the same ordering LOAD uses.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // Runs after the EXPANDED broadcast, so the status then moves on to
                            // SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev396765.app385832.Radio71338.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // get extras
                final String filename = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME");

                // A null currentPlaylist, for example when no LOAD has succeeded, ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev396765.app385832.Radio71338.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev396765.app385832.Radio71338.PlaylistManager.action.CANCEL".equals(action)) {
                // set cancelled status
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop; onDestroy then cancels any loader or builder that is
                // still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(final String filename, final long maxAgeInMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before load, so the time the load takes is not counted in the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // playlist loader has either been cancelled or has terminated processing
                    playlist = null;
                } else {
                    // a valid playlist file was loaded; check the age of the playlist
                    long ageOfPlaylist = now - loader.timestamp;
                    if (maxAgeInMilliSecs <= 0 || (ageOfPlaylist >= 0 && ageOfPlaylist <= maxAgeInMilliSecs)) {
                        // age of playlist is okay
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist only on the fresh path; stale,
                        // cancelled and failed loads return null without this call.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // playlist is too old
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a later CANCEL or onDestroy targets this save loader
            // rather than an earlier load loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // Persisting every change lets getStatus report progress to callers that hold no reference
        // to this service.
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev396765.app385832.Radio71338.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(final String preferenceKey, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev396765.app385832.Radio71338.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(preferenceKey, status.name());
                // commit writes synchronously on this worker thread, so a getStatus call made
                // after setStatus returns sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * FILENAME and PLAYLIST_ID are added only when non-null, so receivers must handle either one
     * being absent.
     */
    private void broadcastError(final String filename, final String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev396765.app385832.Radio71338.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
