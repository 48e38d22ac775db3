/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent picks a branch by action:
 * loadPlaylist and savePlaylist do the file work through a Playlist.PlaylistLoader, and expanding
 * builds a new Playlist from resource string arrays with a Playlist.PlaylistBuilder. Every status
 * change goes through setStatus, which writes the value to private SharedPreferences so that
 * static helpers such as readStatus and isExpanding can query progress without a service instance.
 * The static currentPlaylist is shared state: a successful load or expand replaces it, while save
 * and expand read it. CANCEL is intercepted in onStartCommand on the main thread, so it can flag
 * the loader or expander that is already running instead of waiting its turn in the queue.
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
public class Radio190620_PlaylistManager extends IntentService {
    /**
     * Actions that onHandleIntent dispatches on; CANCEL is also caught earlier in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev396765.app385832.Radio190620.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev396765.app385832.Radio190620.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev396765.app385832.Radio190620.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev396765.app385832.Radio190620.PlaylistManager.action.CANCEL";
    /**
     * Actions for the replies, which are sent through LocalBroadcastManager and so reach only
     * receivers registered with the local manager in this process.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev396765.app385832.Radio190620.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app385832.Radio190620.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev396765.app385832.Radio190620.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app385832.Radio190620.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev396765.app385832.Radio190620.PlaylistManager.broadcast.ERROR";
    /**
     * Ends with a dot, which PREFS_NAME strips off; it is exposed through getActionPrefix.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev396765.app385832.Radio190620.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev396765.app385832.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Drops the last character, giving
     * "com.mivorio.dev396765.app385832.Radio190620.PlaylistManager" as the preferences file name.
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String STATUS_PREF = "STATUS";
    /**
     * Static so that it outlives each service instance, because an IntentService stops itself once
     * its queue is empty and later intents may be served by a new instance.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced for every load or save, so the cancellation code in onStartCommand and onDestroy
     * always sees the most recent loader.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Set only by a CANCEL intent and never cleared, so it applies to everything this instance
     * handles after that point.
     */
    private volatile boolean cancelled;

    /**
     * Obtained in onCreate, which runs before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;

    public Radio190620_PlaylistManager() {
        super("Radio190620_PlaylistManager");
    }

    /**
     * Creates an intent that starts this service to perform action LOAD for the
     * given file. If the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, final String filename) {
        // Explicit component intent, so it always starts this service; IntentService queues it
        // behind any running task.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio190620_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero turns off the age check in loadPlaylist; an intent that lacks this extra gets the
        // one-day default in onHandleIntent instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a Playlist only if the loader was neither cancelled nor failed and its timestamp
     * passes the age check; otherwise it returns null with the status set to STALE, NOT_FOUND or
     * ERROR_LOADING, or left at the caller's LOADING when the loader cancelled or failed without
     * throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before the load so the age is measured from the start of the request.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = now - playlistLoader.timestamp;
                    // && binds tighter than ||, so a maxAge of zero or less accepts any age. For
                    // example, with the one-day default of 86,400,000 ms, a file written
                    // 90,000,000 ms ago is STALE, and a timestamp in the future gives a negative
                    // age, which is also STALE.
                    if (maxAgeMilliSeconds <= 0 || age >= 0 && age <= maxAgeMilliSeconds) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the fresh playlist before the caller stores it in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted value, so it works from any component; it returns UNKNOWN until
     * setStatus has written a value.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS_PREF)) {
            String name = sharedPreferences.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
            // valueOf needs an exact enum name, which saveStatusPref supplies by writing
            // status.name().
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Replaces the shared playlist that later SAVE and EXPAND requests operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Radio190620_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. On success the status goes to SAVED and
     * a saved broadcast is sent; bad arguments or an IOException fall through to ERROR_SAVING and
     * an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so onDestroy can see it, although onDestroy leaves the loader
            // alone while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the error reporting at the end of the method.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the in-memory field and the persisted preference in step; readStatus sees only what
     * passes through here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(STATUS_PREF, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, which is acceptable here because callers run on the
                // worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which failure occurred; filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * For example, this is true during an EXPAND followed by a save, from EXPANDING through
     * SAVING, and false once the status reaches SAVED.
     */
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled while a save is in progress, so destroying the service does
        // not stop a save that has started.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Written before the filename is checked, so isLoadingOrExpanding reports true at
                // once.
                setStatus(PlaylistStatus.LOADING);
                // extract the filename parameter from the intent
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The fallback of 24 × 3600 × 1000 = 86,400,000 ms applies only when the extra is
                // absent.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 3600L * 1000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation takes priority, so even a successfully loaded playlist is
                    // discarded and CANCELLED_LOADING is reported.
                    if (cancelled ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // The broadcast carries the status that loadPlaylist left behind, such as
                        // STALE or NOT_FOUND.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, so receivers that call getCurrentPlaylist
                        // get the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Local copy of the static, so the whole expansion works on one playlist even if
                // setCurrentPlaylist is called meanwhile.
                final Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Saved for the error broadcasts; the builder keeps the same id, so both outcomes
                // report one id.
                String playlistId = oldPlaylist.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the extra to be true and a filename other than ""; a missing (null)
                // filename passes this test and then ends in ERROR_SAVING inside savePlaylist.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A cancel that arrived before this point stops the request before any resources
                // are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else if (oldPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        playlistExpander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
                        if (playlistExpander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            // carry the old playlist's settings over to the expanded one
                            playlistExpander.description = oldPlaylist.description;
                            playlistExpander.image = oldPlaylist.image;
                            playlistExpander.creator = oldPlaylist.creator;
                            playlistExpander.info = oldPlaylist.info;
                            // The four resource arrays are passed together so each track gets its
                            // file, title, description and type.
                            playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel delivered through onStartCommand while the tracks were being built
                // overrides the built result.
                if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the old playlist, before currentPlaylist is replaced
                    // below.
                    AudioService.onPlaylistExpanded(oldPlaylist);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Runs after the expanded broadcast, so the status moves on from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                        savePlaylist(playlist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; a null playlist or filename ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing, intent is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as soon as startService is called, unlike onHandleIntent, so a
     * cancel can reach work that is already running; the CANCEL intent is still passed to super,
     * and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            // Stopping the service leads to onDestroy, which runs its own cancellation checks.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
