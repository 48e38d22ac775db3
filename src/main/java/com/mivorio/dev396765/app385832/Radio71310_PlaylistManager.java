/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: it loads a
 * saved playlist file, expands the current in-memory playlist with tracks from string-array
 * resources, and saves it to a file. Results go back as local broadcasts carrying the file name,
 * the playlist id and the status name. The playlist lives in a static field that other classes
 * read through getCurrentPlaylist or replace through setCurrentPlaylist. Every status change is
 * also written to private shared preferences, so the static readStatus helpers can report progress
 * without holding the service. A cancel intent is handled in onStartCommand, which can flag the
 * loader and builder in use while the worker thread is still busy.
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
 * IntentService to handle loading a saved playlist or expanding/saving the currently loaded playlist.
 */
public class Radio71310_PlaylistManager extends IntentService {
    /**
     * Actions dispatched by onHandleIntent; ACTION_CANCEL takes effect in onStartCommand, and its
     * queued copy does nothing there.
     */
    static final String ACTION_LOAD = "com.mivorio.dev396765.app385832.Radio71310.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.mivorio.dev396765.app385832.Radio71310.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.mivorio.dev396765.app385832.Radio71310.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.mivorio.dev396765.app385832.Radio71310.PlaylistManager.action.CANCEL";
    /**
     * Local broadcast actions sent back to listeners, each with CATEGORY_DEFAULT; error and
     * not-loaded broadcasts also carry EXTRA_STATUS holding the enum name of the current status.
     */
    static final String BROADCAST_ERROR = "com.mivorio.dev396765.app385832.Radio71310.PlaylistManager.broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev396765.app385832.Radio71310.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app385832.Radio71310.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app385832.Radio71310.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev396765.app385832.Radio71310.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String EXTRA_FILENAME = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS";
    /**
     * Preferences file and key under which setStatus stores the status as PlaylistStatus.name();
     * readStatus turns it back into the enum with valueOf.
     */
    static final String PREFERENCES_NAME = "com.mivorio.dev396765.app385832.Radio71310.PlaylistManager";
    static final String KEY_STATUS = "STATUS";
    /**
     * Accepted playlist age when a load intent omits EXTRA_MAX_AGE_MILLISECS: 86400000 ms is 24
     * hours. createLoadIntent sends 0 instead, which switches the age check off.
     */
    static final long DEFAULT_MAX_AGE_MILLISECONDS = 86400000L;

    /**
     * Static, so it outlives each service instance. A successful load or expand replaces it, and
     * ACTION_SAVE writes whatever it holds.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and flag these objects
     * while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    private LocalBroadcastManager broadcaster;
    /**
     * Set only by a cancel intent. Once set, load and expand intents handled later by this
     * instance end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the status; setStatus keeps the preferences copy equal to it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio71310_PlaylistManager() {
        super("Radio71310_PlaylistManager");
    }

    /**
     * Creates an intent for this service that loads a playlist file, accepting it at any age.
     *
     * @param context  To start the service
     * @param filename The playlist file to load, excluding the path.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio71310_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero makes loadPlaylist skip its age check, so a file of any age is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Loads the file through a new PlaylistLoader and returns the playlist or null. The loader is
     * kept in the field so a cancel can reach it. Null comes back, with the status: when the
     * loader is cancelled or failed (status left as is), the file is too old (STALE), missing
     * (NOT_FOUND) or unreadable (ERROR_LOADING). On success the status becomes FRESH and
     * AudioService is told before the caller sees the result.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist result = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return null;
        }

        try {
            // The age is measured from the time before loading starts. For example, a timestamp
            // 90000000 ms before now gives loadedAgo 90000000, which is above the 86400000
            // default, so the result is STALE.
            long now = System.currentTimeMillis();

            playlistLoader.load(this, filename);
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                return null;
            }

            long loadedAgo = now - playlistLoader.timestamp;
            // Only a positive limit enables the check. A timestamp later than now gives a negative
            // age and also counts as stale.
            if (maxAgeMilliseconds > 0) {
                // Is it too old?
                if (loadedAgo < 0 || loadedAgo > maxAgeMilliseconds) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }

            result = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(result);
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    /**
     * Gets the status of this playlist manager.
     * @return the status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Falls back to UNKNOWN when no status has been stored yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            // Stored values come only from setStatus as enum names, so valueOf maps them back. A
            // string matching no constant would make valueOf throw IllegalArgumentException.
            result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getPreferencesName() {
        return "com.mivorio.dev396765.app385832.Radio71310.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader that wraps it. On success it sets SAVED and
     * sends a saved broadcast. A null playlist, a null or empty name, or an IOException during the
     * write ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Kept in the field like a load. Because the status is SAVING, onDestroy does not flag it,
        // although a cancel intent still does.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here, so the field and the stored preference stay equal.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        writeStatusPreference(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void writeStatusPreference(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putString(key, status.name());
        // commit writes synchronously, so a readStatus call made after this returns sees the new
        // value.
        editor.commit();
    }

    /**
     * Sends the current status name, so callers must set the failing status first. Filename and
     * playlistId are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status rather than the field, so any component can call them
     * with just a context.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, because every broadcast in this class goes through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending load is marked cancelled when the service stops, but not while the
        // status is SAVING.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored first, so isLoadingOrExpanding reports true for the whole load.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECONDS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
            // Cancellation is checked after loading returns and takes precedence over any result.
            // Even a loaded playlist is dropped, currentPlaylist is not changed, and
            // CANCELLED_LOADING is reported.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Null covers stale, missing, unreadable and failed loads. EXTRA_STATUS sends the
            // status set inside loadPlaylist, which stays LOADING when the loader was only
            // cancelled or failed.
            if (playlist == null) {
                // Broadcast error
                Intent alertIntent = new Intent();
                alertIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                alertIntent.addCategory(Intent.CATEGORY_DEFAULT);
                alertIntent.putExtra(EXTRA_STATUS, status.name());
                alertIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(alertIntent);
            } else {
                // Broadcast okay
                currentPlaylist = playlist;
                if (playlist != null) {
                    Intent alertIntent = new Intent();
                    alertIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    alertIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    alertIntent.putExtra(EXTRA_FILENAME, filename);
                    alertIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(alertIntent);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion starts from the static playlist, so a load or setCurrentPlaylist must have
            // supplied one first.
            Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            Playlist playlist = null;
            String playlistId = sourcePlaylist.id;

            // All four array ids must be supplied. A missing one defaults to 0, which
            // getStringArray rejects with Resources.NotFoundException.
            int arrayResIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int arrayResIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int arrayResIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int arrayResIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfterExpanding = false;
            // An empty name disables saving. A missing (null) name still reads the flag, and
            // savePlaylist then reports ERROR_SAVING.
            if (!"".equals(filename)) {
                saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }

            if (cancelled) {
                // Reported here; the expansion is skipped
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                return;
            } else {
                Resources resources = this.getResources();
                if (resources != null) {
                    // The builder is created with the source id and name, and the source's info,
                    // title, description and options are copied onto it before the tracks are
                    // added.
                    playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                    if (playlistExpander != null) {
                        String[] files = resources.getStringArray(arrayResIdFiles);
                        String[] titles = resources.getStringArray(arrayResIdTitles);
                        String[] descriptions = resources.getStringArray(arrayResIdDescriptions);
                        String[] trackTypes = resources.getStringArray(arrayResIdTrackTypes);

                        playlistExpander.info = sourcePlaylist.info;
                        playlistExpander.title = sourcePlaylist.title;
                        playlistExpander.description = sourcePlaylist.description;
                        playlistExpander.options = sourcePlaylist.options;

                        playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A cancel flagged on the builder while it was building wins over a built playlist.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (playlist != null) {
                // Broadcast okay
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the source playlist. currentPlaylist is switched to the
                // expanded one only afterwards.
                AudioService.onPlaylistExpanded(sourcePlaylist);
                if (playlist != null) {
                    Intent alertIntent = new Intent();
                    alertIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    alertIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    alertIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(alertIntent);
                }

                // Saving runs inline on this worker thread, so its saved or error broadcast comes
                // after the expanded broadcast.
                if (saveAfterExpanding) {
                    this.savePlaylist(playlist, filename);
                }
            } else {
                // Broadcast error
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever currentPlaylist holds at this moment; with none, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, so a cancel reaches the loader and
        // builder while the worker thread is still busy with an earlier intent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on, and onHandleIntent ignores it when it is dequeued.
        return super.onStartCommand(intent, flags, startId);
    }
}
