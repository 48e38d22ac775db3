/*
 * Background service that handles load, expand, save and cancel requests for a playlist. Requests
 * run one at a time on the IntentService worker thread. Each step records a status in a field and
 * also writes its name to private SharedPreferences, so any component can query progress through
 * the static readStatus and isLoading/isSaving/isExpanding helpers. Outcomes reach listeners only
 * as local broadcasts. The current playlist is a process-wide static field: load and expand
 * replace it, and save writes it. Cancel arrives through onStartCommand on the main thread and
 * sets volatile flags that the worker checks after loading or building.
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

public class Radio71298_PlaylistManager extends IntentService {

    /**
     * Sets the max age to 0, which loadPlaylist treats as accepting any age; without this extra,
     * onHandleIntent would apply the one-day default.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio71298_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Loads the {@link Playlist} stored in <code>fileName</code>.
     *
     * @param fileName name of the file holding the {@link Playlist}.
     * @param maxAgeMillis maximum age of the stored {@link Playlist}; <code>0</code> or less
     *                     accepts any age.
     * @return loaded {@link Playlist} or <code>null</code> if the {@link Playlist} could not be
     * loaded, loading was cancelled or the stored {@link Playlist} is stale.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist result = null;

        // The loader is kept in the volatile field rather than a local, so onStartCommand and
        // onDestroy can mark it cancelled while load() runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the load
                // started.
                final long time = System.currentTimeMillis();
                loader.load(this, fileName);
                // On cancel or failure the status is left as the caller set it (LOADING), and null
                // is returned.
                if (loader.isCancelled() || loader.hasFailed()) {
                    /*
                     * Loader is or has been cancelled. Return <code>null</code>.
                     */
                } else {
                    // Example: timestamp 1000 and time 5000 give an age of 4000; with a max of
                    // 3000 the playlist is STALE. A negative age, meaning the stored timestamp is
                    // in the future, is also stale, but only when a positive max is given.
                    final long ageMillis = time - loader.timestamp;
                    if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // This is the only branch that yields a non-null result; AudioService is
                        // told before onHandleIntent broadcasts the load.
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }

            } catch (FileNotFoundException e) {
                // A missing file gets its own NOT_FOUND status, separate from other I/O errors.
                // The result stays null, so the caller broadcasts NOT_LOADED carrying this status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }


    /**
     * Reads the status name last stored by saveStatus. It returns UNKNOWN when the preferences or
     * the key are absent. valueOf throws IllegalArgumentException for a stored string that is not
     * a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs
                = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PLAYLIST_MANAGER_PREFS_KEY_STATUS)) {
                result = PlaylistStatus.valueOf(
                        prefs.getString(PLAYLIST_MANAGER_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }


    /**
     * @return the prefix used by this service's actions and preferences, with a trailing dot.
     */
    public static String getPrefixExposure() {
        // The prefix matches the ACTION_ and BROADCAST_ACTION_ constants and the preferences name.
        // The EXTRA_ constants use a shorter prefix without the "Radio71298." segment.
        return "com.mivorio.dev396765.app385832.Radio71298.PlaylistManager.";
    }

    /**
     * Sets the current {@link Playlist}, as returned by {@link #getCurrentPlaylist()}.
     *
     * @param playlist new current {@link Playlist}.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // The field is static, so the playlist is shared by every instance in the process and
        // outlives the service. It is not persisted.
        Radio71298_PlaylistManager.currentPlaylist = playlist;
    }




    /**
     * Saves the specified {@link Playlist} to <code>fileName</code> and broadcasts the result.
     *
     * @param playlist {@link Playlist} to be saved.
     * @param fileName name of the file to save to.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or a null or empty name falls through to ERROR_SAVING. The return after
        // a successful save is what skips that error path.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached for invalid input or an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }


    /**
     * Update {@link #status} and push this value to {@link SharedPreferences}.
     *
     * @param newStatus for future reference.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field feeds broadcastError and the NOT_LOADED broadcast. The preferences copy is
        // what the static status queries see.
        this.status = newStatus;

        saveStatus(PLAYLIST_MANAGER_PREFS_KEY_STATUS, newStatus);
    }

    /**
     * Broadcasts an {@link Intent} to all subscribers indicating that a {@link Playlist} has been
     * saved to file.
     *
     * @param fileName name of the saved file.
     */
    private void broadcastPlaylistSaved(String fileName) {
        // Sent through LocalBroadcastManager, so only receivers registered in this process get it.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores the specified {@link PlaylistStatus} in {@link SharedPreferences} under the specified
     * key, so it can be read later with {@link #readStatus(ContextWrapper)}.
     *
     * @param key   to store the specified status under.
     * @param value current {@link Playlist} status.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before any broadcast that follows it is sent.
                edit.commit();
            }
        }
    }

    /**
     * Broadcasts an error with the current status, along with the file name and the playlist id
     * where these are given.
     *
     * @param fileName   name of the file involved, or <code>null</code>.
     * @param playlistId id of the {@link Playlist} involved, or <code>null</code>.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status field starts as UNKNOWN and is only set with non-null values here, so name()
        // has a value.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * @return A {@link Playlist} instance representing the current, loaded {@link Playlist}.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Checks if the current status indicates the expansion is being performed.
     *
     * @param contextWrapper clients calling context.
     * @return <code>true</code> if playlist is being expanded, <code>false</code> otherwise.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus curStatus = Radio71298_PlaylistManager.readStatus(contextWrapper);
        return curStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks if the current status indicates any kind of loading operation is being performed.
     *
     * @param contextWrapper clients calling context.
     * @return <code>true</code> if playlist is being loaded, <code>false</code> otherwise.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus curStatus = Radio71298_PlaylistManager.readStatus(contextWrapper);
        // EXPANDING counts as loading here and also as saving in isSaving.
        return curStatus == PlaylistStatus.LOADING || curStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks if the current status indicates any kind of saving operation is being performed.
     *
     * @param contextWrapper clients calling context.
     * @return <code>true</code> if playlist is being saved, <code>false</code> otherwise.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus curStatus = Radio71298_PlaylistManager.readStatus(contextWrapper);
        return curStatus == PlaylistStatus.SAVING || curStatus == PlaylistStatus.EXPANDING;
    }


    /**
     * Creates the service; its worker thread is named after this class.
     */
    public Radio71298_PlaylistManager() {
        super("Radio71298_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast uses this manager, so it must exist before onHandleIntent runs;
        // IntentService calls onCreate first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; otherwise a running or pending loader is flagged
        // CANCELLED so load() can stop.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // A builder that is still running or pending is cancelled in the same way.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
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
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the max age defaults to one day; callers using
                // createLoadIntent pass 0 instead.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_MILLISECS);
                // A missing name fails at once with ERROR_LOADING, and no loader is created.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    final Playlist newPlaylist = loadPlaylist(fileName, maxAgeMillis);
                    // Any of three cancel signals turns the outcome into CANCELLED_LOADING. The
                    // expander may still hold the builder from an earlier expand in this instance,
                    // and its cancel state counts too.
                    if (!cancelled && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (newPlaylist != null) {
                            if (newPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is replaced before the broadcast, so
                                // receivers calling getCurrentPlaylist see the new one.
                                setCurrentPlaylist(newPlaylist);
                                broadcast.putExtra(EXTRA_FILENAME, fileName);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status explains the miss: STALE, NOT_FOUND or ERROR_LOADING, or
                            // LOADING when the loader failed without an exception.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, fileName);

                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;
                    Playlist playlist = null;

                    // All four extras must name string-array resources; an absent extra yields id
                    // 0, which getStringArray rejects with Resources.NotFoundException.
                    final int filesResId
                            = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId
                            = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionResId
                            = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId
                            = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                    // An empty name disables saving. A null name passes this check, so
                    // savePlaylist later reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !("".equals(fileName))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // The cancel flag is checked before any building starts, and the return skips
                    // the EXPANDED path.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new playlist keeps the current id and title. Author,
                            // description, artwork and category are copied over, and the tracks
                            // come from the four resource arrays.
                            expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                String[] files
                                        = resources.getStringArray(filesResId);
                                String[] titles
                                        = resources.getStringArray(titlesResId);
                                String[] descriptions
                                        = resources.getStringArray(descriptionResId);
                                String[] trackTypes
                                        = resources.getStringArray(trackTypesResId);

                                expander.author = currentPlaylist.author;
                                expander.description = currentPlaylist.description;
                                expander.artwork = currentPlaylist.artwork;
                                expander.category = currentPlaylist.category;

                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during building wins over any playlist it produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        /*
                         * Playlist has been expanded so update player and alert subscribers.
                         */
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast so receivers
                            // read the expanded version.
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // Saving runs after the EXPANDED broadcast, so savePlaylist's SAVING and
                        // then SAVED or ERROR_SAVING overwrite the EXPANDED status.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries no
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the static current playlist holds; when it is null, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    // Overridden Service methods
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled on arrival here, because onHandleIntent would queue it behind the
            // request in progress. The flag is never cleared afterwards, so later load or expand
            // intents handled by this instance also end as cancelled.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The super call still queues the cancel intent for onHandleIntent, where it has no
        // effect.
        return super.onStartCommand(intent, flags, startId);
    }

    private static final String ACTION_LOAD
            = "com.mivorio.dev396765.app385832.Radio71298.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND
            = "com.mivorio.dev396765.app385832.Radio71298.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE
            = "com.mivorio.dev396765.app385832.Radio71298.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL
            = "com.mivorio.dev396765.app385832.Radio71298.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_ACTION_PLAYLIST_LOADED
            = "com.mivorio.dev396765.app385832.Radio71298.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED
            = "com.mivorio.dev396765.app385832.Radio71298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED
            = "com.mivorio.dev396765.app385832.Radio71298.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED
            = "com.mivorio.dev396765.app385832.Radio71298.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_ERROR
            = "com.mivorio.dev396765.app385832.Radio71298.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME
            = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS
            = "com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS
            = "com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID
            = "com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID
            = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID
            = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PLAYLIST_MANAGER_PREFS
            = "com.mivorio.dev396765.app385832.Radio71298.PlaylistManager";
    private static final String PLAYLIST_MANAGER_PREFS_KEY_STATUS = "STATUS";

    /**
     * One day in milliseconds (24 × 60 × 60 × 1000).
     */
    private static final long DEFAULT_MAX_MILLISECS = 86400000L;

    /**
     * These fields are volatile because the main thread writes them through onStartCommand and
     * onDestroy while the worker thread reads them.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Held statically so it survives between service instances, which are created and destroyed as
     * requests come and go.
     */
    private static Playlist currentPlaylist;

}
