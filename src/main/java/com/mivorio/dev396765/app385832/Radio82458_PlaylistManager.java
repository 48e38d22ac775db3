/*
 * Runs playlist jobs one at a time on an IntentService worker thread. A LOAD intent reads a saved
 * playlist file, EXPAND rebuilds the current playlist with tracks taken from four string-array
 * resources, and SAVE writes the current playlist to a file. Each step records a PlaylistStatus in
 * a volatile field and under the "STATUS" key of private SharedPreferences, so the static
 * isLoading, isBusy and isExpanding helpers can read progress from any ContextWrapper. Results go
 * out as local broadcasts carrying the filename, playlist id or status name, and the loaded or
 * expanded playlist is kept in a static field. A CANCEL intent is acted on in onStartCommand,
 * which flags the active loader and builder and stops the service; the running job reports the
 * cancellation when it checks those flags.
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

public class Radio82458_PlaylistManager extends IntentService {
    private static final String PACKAGE = "com.mivorio.dev396765.app385832";
    private static final String EXTRA_PREFIX = PACKAGE + ".PlaylistManager.extra.";
    /**
     * Names the private SharedPreferences file that holds the persisted status.
     */
    private static final String PREFS_KEY = PACKAGE + ".Radio82458.PlaylistManager";

    /**
     * Actions dispatched by onHandleIntent; CANCEL is acted on earlier, in onStartCommand.
     */
    private static final String ACTION_LOAD = PACKAGE + ".Radio82458.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = PACKAGE + ".Radio82458.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = PACKAGE + ".Radio82458.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = PACKAGE + ".Radio82458.PlaylistManager.action.CANCEL";

    /**
     * All result broadcasts go through LocalBroadcastManager, so only receivers registered with it
     * in this process get them.
     */
    private static final String BROADCAST_PREFIX = PACKAGE + ".Radio82458.PlaylistManager.broadcast.";

    private static final String BROADCAST_PLAYLIST_SAVED =  BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED =  BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =  BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =  BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =  BROADCAST_PREFIX + "ERROR";

    /**
     * Extra keys shared by the request intents and the result broadcasts; the four *_RES_ID extras
     * carry string-array resource ids read by EXPAND.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Last status set by this instance; onDestroy reads it on the main thread while the worker
     * thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The loader and builder of the current job, kept in fields so onStartCommand and onDestroy
     * can cancel them from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set by a CANCEL intent and never reset in this class, so later LOAD and EXPAND requests
     * handled by the same instance end in a cancelled status once they pass their input checks.
     */
    private volatile boolean cancelled;

    /**
     * Shared by every instance and by callers through the static accessors; a successful load or
     * expand replaces it, and SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;

    public Radio82458_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio82458_PlaylistManager");
    }

    /**
     * Creates an intent to load a playlist.
     * @param context The context.
     * @param filename The playlist filename.
     * @return The intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component targets this service, and the action routes the request to the
        // LOAD branch of onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio82458_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of zero disables the staleness check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    /**
     * Loads a playlist from a file.
     * @param filename The playlist filename.
     * @param maxAgeMillis The maximum age of the playlist, or zero for no limit.
     * @return The playlist, or null if it was not loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
                // The time is taken before reading, so the age is measured against the moment the
                // request started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load leaves the playlist null and the status at LOADING;
                // onHandleIntent turns that into a cancelled or not-loaded broadcast.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long lastLoaded = loader.timestamp;
                    // With maxAgeMillis 3600000 and a file saved 7200000 ms before now, age is
                    // 7200000 and the playlist is stale; a negative age, from a timestamp after
                    // now, is also stale unless the limit is zero.
                    long age = now - lastLoaded;
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Only a fresh playlist is returned and announced to AudioService; a stale
                        // one yields null.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        // The saved playlist is older than the allowed age.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // A missing file yields null with NOT_FOUND, which the not-loaded broadcast then
                // carries.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                // Any other I/O failure also yields null, and the not-loaded broadcast carries
                // ERROR_LOADING.
                setStatus(PlaylistStatus.ERROR_LOADING);
		    }
		}

		return playlist;
	}

    /**
     * Reads the status that setStatus persisted, so it works from any context whether or not the
     * service is running; with nothing stored it returns UNKNOWN, and a stored name matching no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(settings.getString("STATUS", playlistStatus.name()));
        }
        return playlistStatus;
    }

    public static String getPrefix() {
        return PREFS_KEY + ".";
    }

    /**
     * Sets the playlist that later EXPAND and SAVE requests work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Radio82458_PlaylistManager.currentPlaylist = playlist;
    }

    /**
	 * Saves the given playlist.
     */
	private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
        // broadcast, and no file is written.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // With SAVING recorded, onDestroy leaves the loader alone and isBusy reports true.
        setStatus(PlaylistStatus.SAVING);
		// The loader wraps the playlist to write it and is kept in the field, where a CANCEL can
		// still mark it.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
                loader.save(this, filename);
                // The status is committed before the saved broadcast, so a receiver that calls
                // getStatus sees SAVED.
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            }
			catch (IOException e) {
				e.printStackTrace();
                // On an I/O error the error broadcast carries the filename and the ERROR_SAVING
                // status.
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
			}
		}
	}

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Updates the in-memory copy that onDestroy checks and the persisted copy that the static
     * query helpers read.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if (settings != null) {
            editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the caller's
                // next step, such as a broadcast, runs.
                editor.commit();
            }
        }
    }

    /**
     * Every error broadcast carries the current status name, which tells receivers which operation
     * failed and how; filename and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading as well as busy, so an expansion makes all three helpers return
     * true.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }

    /**
     * LOADING is not counted here, so isBusy stays false during a load.
     */
    static boolean isBusy(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel the playlist loader immediately if it's considered active,
        // unless a save is in progress.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {
            // The loader is marked cancelled by setting its state field directly.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The builder is cancelled whatever the current status, including during a save.
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Resource ids stay zero when an EXPAND intent leaves them out.
        int filesId = 0;
        int titlesId = 0;
        int descriptionsId = 0;
        int trackTypesId = 0;
        Resources res;
        Playlist newPlaylist;
        Playlist oldPlaylist;
        String action;
        String filename;

        if (intent != null) {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load a saved playlist.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a saved playlist older than one day counts as stale;
                // createLoadIntent always sends zero, which disables the limit.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    newPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked first, so a load cancelled after it produced a
                    // playlist still ends in CANCELLED_LOADING instead of the loaded broadcast.
                    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (newPlaylist != null) {
                        Intent loadCompleteIntent;
                        if (newPlaylist != null) {
                            // createLoadCompleteIntent also makes the new playlist current before
                            // the broadcast goes out.
                            loadCompleteIntent = createLoadCompleteIntent(filename, newPlaylist);
                            broadcastManager.sendBroadcast(loadCompleteIntent);
                        }
                    } else {
                        // Reached for a stale, missing, unreadable or failed load; the status
                        // extra tells which.
                        Intent notFoundIntent = new Intent();
                        notFoundIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notFoundIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notFoundIntent.putExtra(EXTRA_STATUS, status.name());
                        notFoundIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notFoundIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand the current playlist.
                setStatus(PlaylistStatus.EXPANDING);
                newPlaylist = null;
                // With no current playlist, expansion ends in ERROR_EXPANDING and an error
                // broadcast with no id.
                oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    String oldPlaylistId = oldPlaylist.id;
                    filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename other than empty; a null filename
                    // passes this check and is then rejected by savePlaylist with ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A CANCEL that arrived earlier stops the expansion here, before any resource
                    // is read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null && (res = getResources()) != null) {
                        // The builder keeps the old id and name and copies info, annotation,
                        // description and options, so only the added tracks come from the
                        // resources.
                        builder = new Playlist.PlaylistBuilder(
                                oldPlaylist.id, oldPlaylist.name);
                        if (builder != null) {
                            // Each array is looked up by its resource id; an id of zero or one
                            // that names no array makes getStringArray throw
                            // Resources.NotFoundException.
                            String[] files = res.getStringArray(filesId);
                            String[] titles = res.getStringArray(titlesId);
                            String[] descriptions = res.getStringArray(descriptionsId);
                            String[] trackTypes = res.getStringArray(trackTypesId);
                            builder.info = oldPlaylist.info;
                            builder.annotation = oldPlaylist.annotation;
                            builder.description = oldPlaylist.description;
                            builder.options = oldPlaylist.options;
                            newPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    // A builder cancelled during the build ends in CANCELLED_EXPANDING even if a
                    // playlist was built.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                    else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the old playlist, before currentPlaylist is
                        // replaced below.
                        AudioService.onPlaylistExpanded(oldPlaylist);
                        Intent broadcastIntent;
                        if (newPlaylist != null) {
                            // Playlist expanded.
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes current before the broadcast, so
                            // receivers calling getCurrentPlaylist see it.
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // The save runs on this same worker thread after the expanded
                            // broadcast and sends its own saved or error broadcast.
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                    else {
                        // A null build result ends in ERROR_EXPANDING with the old playlist id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save the current playlist.
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    /**
     * Builds the loaded broadcast and, as a side effect, makes the new playlist current.
     */
    private Intent createLoadCompleteIntent(String filename, Playlist newPlaylist) {
        // Playlist loaded.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = newPlaylist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
        return intent;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as the intent arrives, so a CANCEL reaches the running job
        // at once instead of waiting behind it in the queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            // stopSelf without a start id stops the service regardless of queued intents, which
            // leads to onDestroy.
            stopSelf();
        }
        // The CANCEL intent is still handed to IntentService; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
