/*
 * Runs playlist load, expand and save requests one at a time on a background worker, chosen by the
 * intent action, and reports each outcome through local broadcasts. The last loaded or expanded
 * playlist is held in a static field that callers read and write through getCurrentPlaylist and
 * setCurrentPlaylist. Expand and save both work on that field, so a load or setCurrentPlaylist
 * must come first. Every status change goes through setStatus, which keeps it in a field and also
 * writes it to private shared preferences, so static helpers such as getStatus and isExpanding can
 * read it from any context. Cancel requests are acted on in onStartCommand, which marks the
 * current loader and expander as cancelled.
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

public class Radio71304_PlaylistManager extends IntentService {

    /**
     * Shared root of the action and broadcast names; getActionPrefix exposes it so receivers can
     * match the broadcasts sent here.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev396765.app385832.Radio71304.PlaylistManager.";

    private static final String SHARED_PREF = "com.mivorio.dev396765.app385832.Radio71304.PlaylistManager";
    private static final String SHARED_PREF_STATUS = "STATUS";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    private final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Extra keys use their own prefix, which lacks the Radio71304 segment, so senders and
     * receivers must use these constants rather than building the keys from ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev396765.app385832.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLIS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Used only when a load intent has no max-age extra; createLoadIntent always supplies 0, which
     * turns the age check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLIS = DateUtils.DAY_IN_MILLIS;

    /**
     * Static so the playlist outlives each service instance, which stops itself once its queue is
     * empty; the worker thread writes it and other code reads it through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because these are written on the worker thread and read by onStartCommand and
     * onDestroy on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile boolean cancelled;
    /**
     * In-memory copy of the persisted status; error and not-loaded broadcasts copy its name into
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager localBroadcastManager;

    public Radio71304_PlaylistManager() {
        super("Radio71304_PlaylistManager");
    }


    /**
     * A max age of 0 makes loadPlaylist accept a saved playlist of any age, because its check
     * passes whenever maxAgeMillis <= 0.
     */
    static Intent createLoadIntent(Context context,
                                          String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio71304_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
        return intent;
    }

    /**
     * Reads the status name last persisted by setStatus and returns UNKNOWN if nothing has been
     * stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = contextWrapper.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE);
        if (sharedPref != null
                && sharedPref.contains(SHARED_PREF_STATUS)) {
            String statusString = sharedPref.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends at ERROR_SAVING with an error broadcast.
     * Otherwise the playlist is wrapped in a loader kept in playlistLoader, and success leads to
     * SAVED and a saved broadcast.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        if (playlist == null
                || filename == null
                || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit writes synchronously, so the new status is on disk before any broadcast that follows
     * and before a static reader queries it.
     */
    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences sharedPref = this.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.saveStatus(SHARED_PREF_STATUS, status);
    }

    /**
     * Carries the current status so receivers can tell the kinds of failure apart; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent messageIntent = new Intent();
        messageIntent.setAction(BROADCAST_ERROR);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            messageIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(messageIntent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent messageIntent = new Intent();
        messageIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(messageIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * These checks read the persisted status, so a status written before the service stopped stays
     * in effect until the next setStatus.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Runs on the worker thread, one queued intent at a time, so a load, expand and save never
     * overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {

            setStatus(PlaylistStatus.LOADING);

            Playlist playlist = null;

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, DEFAULT_MAX_AGE_MILLIS);

            if (filename == null
                    || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            else {
                // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself; a null result
                // means one of the failures has already been recorded.
                playlist = loadPlaylist(filename, maxAgeMillis);

                // A cancel from onStartCommand can set any of these three flags. If one is set,
                // the result is CANCELLED_LOADING even when the playlist did load.
                if (!cancelled
                        && (playlistLoader == null || !playlistLoader.isCancelled())
                        && (playlistExpander == null || !playlistExpander.isCancelled())) {
                    // Example: with the default one-day age, a playlist saved two days ago comes
                    // back null with status STALE, and that status goes out in the not-loaded
                    // broadcast.
                    if (playlist == null) {
                        final Intent messageIntent = new Intent();
                        messageIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        messageIntent.putExtra(EXTRA_STATUS, status.name());
                        messageIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(messageIntent);
                    }
                    else {
                        // Broadcast result
                        if (playlist != null) {
                            final Intent messageIntent = new Intent();
                            messageIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only by a load that succeeded and was
                            // not cancelled.
                            currentPlaylist = playlist;
                            messageIntent.putExtra(EXTRA_FILENAME, filename);
                            messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(messageIntent);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            }
        }
        else if (ACTION_EXPAND.equals(action)) {

            // Builds a new playlist from four string-array resources, keeping the id, name,
            // description, image, author and category of the current playlist.
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = currentPlaylist;
            Playlist newList = null;

            if (playlist != null) {

                String originalPlaylistId = playlist.id;
                // The four ids must be supplied, because 0 is not a valid resource id for
                // getStringArray.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving also needs a filename that is not empty; a null filename passes this
                // check, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfter = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER, false));

                // A cancel that arrived before building started stops here, before the resources
                // are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                        if (playlistExpander != null) {

                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            playlistExpander.description = playlist.description;
                            playlistExpander.imageUrl = playlist.imageUrl;
                            playlistExpander.author = playlist.author;
                            playlistExpander.category = playlist.category;

                            newList = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancelled expander takes priority over a built list, so a late cancel discards
                // the result.
                if (playlistExpander != null
                        && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
                else if (newList != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist as it was before expansion, since
                    // currentPlaylist is swapped only after this call.
                    AudioService.onPlaylistExpanded(playlist);
                    // Broadcast result
                    if (newList != null) {
                        final Intent messageIntent = new Intent();
                        messageIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newList;
                        messageIntent.putExtra(EXTRA_PLAYLIST_ID, newList.id);
                        localBroadcastManager.sendBroadcast(messageIntent);
                    }
                    // The save runs after the expanded broadcast, so the status moves from
                    // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfter) {
                        savePlaylist(newList, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
            }
            else {
                // With no current playlist there is nothing to expand, so the error broadcast
                // carries neither a filename nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if (ACTION_SAVE.equals(action)) {

            // savePlaylist sets SAVING again for valid input, or ERROR_SAVING if the current
            // playlist or filename is missing.
            setStatus(PlaylistStatus.SAVING);

            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    /**
     * Runs on the main thread, so a cancel takes effect while a long job is still busy on the
     * worker. The intent is still passed to super, so it is queued and later ignored by
     * onHandleIntent; stopSelf ends the service once the queue is drained.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null
                && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is left alone, so a save in progress is not cut short; a
        // pending or running load or expansion is cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Returns a playlist only when loading finished without cancellation or failure and the saved
     * copy is within maxAgeMillis. In that case it sets FRESH and notifies AudioService. Otherwise
     * it returns null, and if an exception or a stale age was found it sets the matching status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;
        PlaylistStatus loadStatus = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return playlist;
        }

        try {
            // The current time is taken before loading, so the time the load takes does not count
            // toward the age.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);

            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {

                long lastSaved = playlistLoader.timestamp;
                long age = now - lastSaved;
                // Example: saved 9 hours ago with the one-day default gives an age of 32,400,000
                // ms, which is at most 86,400,000, so the playlist is fresh. A timestamp later
                // than now gives a negative age and counts as stale.
                boolean ok = (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis));
                if (!ok) {
                    loadStatus = PlaylistStatus.STALE;
                }
                else {
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        }
        catch (FileNotFoundException e) {
            loadStatus = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException e) {
            e.printStackTrace();
            loadStatus = PlaylistStatus.ERROR_LOADING;
        }

        if (loadStatus != null) {
            setStatus(loadStatus);
        }

        return playlist;
    }
}
