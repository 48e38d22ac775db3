/*
 * Runs playlist requests one at a time on the IntentService worker thread. onHandleIntent
 * dispatches on the action: loadPlaylist and savePlaylist do the file work through
 * Playlist.PlaylistLoader, and EXPAND rebuilds the playlist through Playlist.PlaylistBuilder. Each
 * stage goes through setStatus, which keeps the status in a field and in shared preferences, so
 * loadStatus and the static is... helpers can query it without a service instance. The static
 * currentPlaylist is shared state: LOAD and EXPAND replace it on success, and SAVE and EXPAND read
 * it. CANCEL is acted on in onStartCommand, on the main thread, by flagging the loader and builder
 * the worker is using.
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

// Loads, expands and saves playlists on the service's worker thread.
// Intents received by this service:
// - LOAD: loads a playlist from a local file
// - EXPAND: builds the full track list of the current playlist from string-array resources,
//           optionally saving it afterwards
// - SAVE: saves the current playlist to a local file
// - CANCEL: cancels a running LOAD or EXPAND (handled in onStartCommand)
// Messages broadcast by this service:
// - PLAYLIST_LOADED / PLAYLIST_NOT_LOADED: result of a LOAD
// - PLAYLIST_EXPANDED: the current playlist has been expanded
// - PLAYLIST_SAVED: a playlist has been saved as a local file
// - ERROR: a LOAD, SAVE or EXPAND operation failed or was cancelled; carries the status,
//          and the filename or the playlist Id where known
// The current status is also stored in shared preferences under "STATUS".

public class Radio71302_PlaylistManager extends IntentService {

    public static final String ACTION_LOAD = "com.mivorio.dev396765.app385832.Radio71302.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.mivorio.dev396765.app385832.Radio71302.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.mivorio.dev396765.app385832.Radio71302.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.mivorio.dev396765.app385832.Radio71302.PlaylistManager.action.CANCEL";

    /**
     * Broadcasts go out through LocalBroadcastManager, so only receivers in this app's process get
     * them, and each carries CATEGORY_DEFAULT.
     */
    public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev396765.app385832.Radio71302.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app385832.Radio71302.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app385832.Radio71302.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev396765.app385832.Radio71302.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String ACTION_ERROR = "com.mivorio.dev396765.app385832.Radio71302.PlaylistManager.broadcast.ERROR";

    /**
     * When EXTRA_MAX_AGE_MILLISECS is absent, LOAD uses one day; 0 turns the age check off. The
     * four resource Id extras default to 0 when absent.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_STATUS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS";

    /**
     * These fields are volatile because onStartCommand and onDestroy read them on the main thread
     * while the worker thread replaces them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Static, so it outlives a single service instance and is shared with setCurrentPlaylist and
     * getCurrentPlaylist callers.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set to true only by a CANCEL in onStartCommand; LOAD checks it after loading, and EXPAND
     * checks it before building.
     */
    private volatile boolean cancelled;

    /**
     * broadcastError and the PLAYLIST_NOT_LOADED broadcast read this field, so setStatus must run
     * before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Radio71302_PlaylistManager() {
        super("Radio71302_PlaylistManager");
    }

    // Helper method for creating the Intent needed to start this
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio71302_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        // Force a fresh reload
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the loaded playlist only when loading neither failed nor was cancelled and the data
     * is not too old; otherwise it returns null, and the status records why, unless the loader
     * failed without throwing, in which case it stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;

        // A new loader each call, kept in the field so that a CANCEL arriving mid-load can mark
        // it.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The start time is taken before loading, so age is measured from when the request
                // began, not from when reading finished.
                long start = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                // Only use the result if loading was neither cancelled nor failed
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Example: maxAgeMillis is 86,400,000 (one day) and the timestamp is 25 hours
                    // before start, so timePassed is 90,000,000, which exceeds the limit and gives
                    // STALE. A timestamp later than start gives a negative value, which is also
                    // STALE.
                    long timePassedMillisecs = start - playlistLoader.timestamp;

                    if (maxAgeMillis > 0 && (timePassedMillisecs < 0 || timePassedMillisecs > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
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
     * Reads the persisted status rather than the instance field, so any component with a context
     * can call it. It gives UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
        PlaylistStatus loadedStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                "com.mivorio.dev396765.app385832.Radio71302.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                String statusString = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                loadedStatus = PlaylistStatus.valueOf(statusString);
            }
        }

        return loadedStatus;
    }

    public static String getPrefix() {
        return "com.mivorio.dev396765.app385832.Radio71302.PlaylistManager.";
    }

    // Sets the current playlist, which SAVE and EXPAND work on
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves through a loader that wraps the playlist. A null playlist, a null or empty filename,
     * or an IOException all reach the single error path below.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        try {
            if (playlist != null && filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);

                playlistLoader = new Playlist.PlaylistLoader(playlist);
                if (playlistLoader != null) {
                    playlistLoader.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // saved becomes true only after save returns, so each failure sends exactly one ERROR
        // broadcast with status ERROR_SAVING.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field for this instance's broadcasts, then the preferences for the static
     * helpers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the stored status is on disk before the broadcast that
     * follows, and receivers that call isExpanding and similar see it.
     */
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(
                "com.mivorio.dev396765.app385832.Radio71302.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast takes its status from the field, so callers set the status first. Either
     * identifier may be null and is then left out.
     */
    private void broadcastError(String filename, String playlistId) {

        // ERROR carries the Id of the playlist when expanding failed or was cancelled

        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    // Gets the current playlist
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The three static checks read shared preferences, not a running instance, so they answer
     * after the service has stopped, reporting whatever status was stored last.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return loadStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus loadStatus = loadStatus(contextWrapper);
        return loadStatus == PlaylistStatus.LOADING || loadStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus loadStatus = loadStatus(contextWrapper);
        return loadStatus == PlaylistStatus.SAVING || loadStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned here, before the system delivers any command, so the broadcast methods always
        // find it set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any loading or expanding still in progress (but let saving finish)
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status is.
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time, in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored before any work so that isLoadingOrExpanding reports true while the file
                // is read.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // A cancellation can show up in the service flag or in either worker object's
                    // state; any one counts.
                    boolean cancelled = (this.cancelled)
                            || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled());

                    // Cancellation is tested first, so a cancelled load reports CANCELLED_LOADING
                    // even when a playlist came back.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent updateIntent = new Intent();
                        updateIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        updateIntent.putExtra(EXTRA_STATUS, status.name());
                        updateIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(updateIntent);
                    } else {
                        Intent updateIntent = new Intent();
                        updateIntent.setAction(ACTION_PLAYLIST_LOADED);
                        updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before broadcasting, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        updateIntent.putExtra(EXTRA_FILENAME, filename);
                        updateIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(updateIntent);
                    }
                } else {
                    // A null or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on whatever LOAD or setCurrentPlaylist left; with none, it fails at
                // once without a playlist Id.
                Playlist incompletePlaylist = currentPlaylist;
                if (incompletePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expandedPlaylist = null;
                String incompletePlaylistId = incompletePlaylist.id;

                // Each of the four Ids must name a string-array resource, since getStringArray
                // throws Resources.NotFoundException for an Id it cannot find.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: filename "" gives false whatever the extra says; "list.json" with the
                // extra true saves after expanding. A null filename passes this test and makes
                // savePlaylist report ERROR_SAVING.
                final boolean saveAfterExpanding = !("".equals(filename))
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Expansion runs on this service's worker thread

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, incompletePlaylistId);
                    return;
                } else if (incompletePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder is kept in the field so that onStartCommand or onDestroy can
                        // cancel it while tracks are added.
                        playlistExpander = new Playlist.PlaylistBuilder(incompletePlaylist.id, incompletePlaylist.name);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // The metadata is copied from the incomplete playlist, and only the
                            // track list comes from the resource arrays.
                            playlistExpander.description = incompletePlaylist.description;
                            playlistExpander.author = incompletePlaylist.author;
                            playlistExpander.artwork = incompletePlaylist.artwork;
                            playlistExpander.category = incompletePlaylist.category;

                            expandedPlaylist = playlistExpander
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // Checked before the null test, so a cancelled build reports CANCELLED_EXPANDING
                // rather than ERROR_EXPANDING.
                boolean expandingCancelled = playlistExpander != null && playlistExpander.isCancelled();
                if (expandingCancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, incompletePlaylistId);
                } else if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, incompletePlaylistId);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(incompletePlaylist);

                    Intent updateIntent = new Intent();
                    updateIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast, for the same reason as after a load.
                    currentPlaylist = expandedPlaylist;
                    updateIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(updateIntent);

                    // Saving runs after PLAYLIST_EXPANDED is sent, so receivers get that first and
                    // then PLAYLIST_SAVED or ERROR.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE uses the static currentPlaylist, so setCurrentPlaylist, LOAD or EXPAND must
                // have set it; savePlaylist reports ERROR_SAVING when it is null.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing here
                // Cancelling is done within onStartCommand instead of onHandleIntent so that it can cancel the current
                // intent being handled, rather than waiting until it's finished (as is done with onHandleIntent)
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Cancelling is done within onStartCommand instead of onHandleIntent so that it can cancel the current
        // intent being handled, rather than waiting until it's finished (as is done with onHandleIntent)
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // This runs on the main thread while the worker may be inside load or build; the flags
            // set here are what those paths check afterwards.
            this.cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf asks the system to stop the service, which leads to onDestroy.
            stopSelf();
        }

        // The super call still queues the CANCEL intent, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
