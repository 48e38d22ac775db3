/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each result as a local broadcast. Each step records a PlaylistStatus both in the status
 * field and in private SharedPreferences, so the static readStatus helpers can answer from any
 * ContextWrapper. A loaded or expanded playlist is kept in the static loadedPlaylist, which an
 * expand request uses as its source and a save request writes out. Cancel requests are acted on in
 * onStartCommand on the main thread, which flags the loader and builder that the worker checks
 * once loading or building returns.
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

public class Radio71277_PlaylistManager extends IntentService {

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Set only by cancel() and never cleared in this class, so once set, every later load, and
     * every expand that has a source playlist, handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a service instance. It is set by setLoadedPlaylist and by the loaded
     * and expanded broadcasts; expand reads it as its source and save writes it out.
     */
    private static Playlist loadedPlaylist;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded through
     * this intent is accepted however old its saved timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getLoadAction(), null, context, Radio71277_PlaylistManager.class);
        intent.putExtra(getFilenameKey(), filename);
        intent.putExtra(getMaxAgeMillisecsKey(), 0L);
        return intent;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * EXPANDING counts as both loading and saving in isLoading and isSaving, so a caller checking
     * either one sees an expand in progress.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus contextStatus = readStatus(contextWrapper);
        return contextStatus == PlaylistStatus.LOADING || contextStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus contextStatus = readStatus(contextWrapper);
        return contextStatus == PlaylistStatus.SAVING || contextStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN until setStatus has stored a value. The stored string must be a
     * PlaylistStatus constant name, since valueOf throws IllegalArgumentException for any other.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                getPreferencesName(), Context.MODE_PRIVATE);

        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(
                    sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return playlistStatus;
    }

    public Radio71277_PlaylistManager() {
        super("Radio71277_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the last status is SAVING the loader is left unflagged, so destroying the service
        // does not mark a save in progress as cancelled; the builder is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its single worker thread for one queued intent at a time, so
        // a long load delays any expand or save queued after it.
        if (intent != null) {
            final String action = intent.getAction();
            if (getLoadAction().equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(getFilenameKey());
                // With the extra missing the max age defaults to one day (86,400,000 ms);
                // createLoadIntent always sets it to 0 instead.
                final long maxAgeMillisecs = intent.getLongExtra(getMaxAgeMillisecsKey(), DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked after loadPlaylist returns, so a cancel that arrived
                    // during the load yields CANCELLED_LOADING and an error broadcast even if a
                    // playlist was read.
                    if (!cancelled &&
                            (playlistLoader == null || !playlistLoader.isCancelled()) &&
                            (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        }
                        else {
                            // Reached when loadPlaylist left playlist null; the broadcast carries
                            // the status it set, such as STALE, NOT_FOUND or ERROR_LOADING, or
                            // still LOADING if the loader reported failure without throwing.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (getExpandAction().equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                String longId = null;

                Playlist playlist = null;

                // A load must have succeeded, or setLoadedPlaylist been called, before an expand;
                // otherwise the request ends as ERROR_EXPANDING with neither filename nor id in
                // the broadcast.
                Playlist sourcePlaylist = loadedPlaylist;

                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    longId = sourcePlaylist.id;

                    // Each id must name a string array resource: a missing extra gives 0, and
                    // getStringArray throws Resources.NotFoundException for an id with no
                    // resource.
                    int resId_tracklist = intent.getIntExtra(Radio71277_PlaylistManager.getFilesResIdKey(), 0);
                    int resId_titles = intent.getIntExtra(Radio71277_PlaylistManager.getTitlesResIdKey(), 0);
                    int resId_descriptions = intent.getIntExtra(Radio71277_PlaylistManager.getDescriptionsResIdKey(), 0);
                    int resId_trackTypes = intent.getIntExtra(Radio71277_PlaylistManager.getTrackTypesResIdKey(), 0);

                    final String filename = intent.getStringExtra(getFilenameKey());

                    // Saving needs the flag extra and a filename other than the empty string; a
                    // null filename still passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(getSaveAfterExpandingKey(), false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, longId);
                        return;
                    }
                    else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistBuilder(longId, sourcePlaylist.name);

                            if (playlistExpander != null) {
                                String[] tracklist = resources.getStringArray(resId_tracklist);
                                String[] titles = resources.getStringArray(resId_titles);
                                String[] descriptions = resources.getStringArray(resId_descriptions);
                                String[] trackTypes = resources.getStringArray(resId_trackTypes);

                                // The expanded playlist keeps the source's id, name, info, title,
                                // description and category; only its tracks come from the four
                                // resource arrays.
                                playlistExpander.info = sourcePlaylist.info;
                                playlistExpander.title = sourcePlaylist.title;
                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.category = sourcePlaylist.category;

                                playlist = playlistExpander.addTracks(tracklist, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that reached the builder after it was created is caught here and
                    // reported as CANCELLED_EXPANDING with the source id.
                    if (playlistExpander == null || !playlistExpander.isCancelled()) {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService is given the source playlist, while
                            // broadcastPlaylistExpanded below replaces loadedPlaylist with the
                            // expanded one, so a later SAVE request writes the expanded list.
                            AudioService.onPlaylistExpanded(sourcePlaylist);

                            if (playlist != null) {
                                broadcastPlaylistExpanded(playlist);
                            }

                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, longId);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, longId);
                    }
                }
            }
            else if (getSaveAction().equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(getFilenameKey());

                // Saves whatever loadedPlaylist holds at this moment; a null playlist or a null or
                // empty filename ends as ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            }
            else if (getCancelAction().equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here on the main thread before the intent joins the worker queue;
            // handled in onHandleIntent, it would wait until the current load or expand had
            // finished. The intent is still passed on and queued, and onHandleIntent ignores it.
            if (getCancelAction().equals(action)) {
                cancel();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Flags whichever loader and builder the worker last created, so its checks after loading or
     * building see the cancel, then stops the service with stopSelf.
     */
    private void cancel() {
        cancelled = true;

        if (playlistLoader != null) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null) {
            playlistExpander.cancel();
        }

        stopSelf();
    }

    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;

        // commit writes synchronously, so the new status is stored before any broadcast that
        // follows, and a receiver calling readStatus sees it.
        putStatus("STATUS", playlistStatus);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // With status SAVING, onDestroy leaves the loader created below unflagged, so this save
        // keeps running.
        setStatus(PlaylistStatus.SAVING);

        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // started. Example: a timestamp 25 hours old against the one-day default gives
                // 90,000,000 > 86,400,000 ms, so STALE and playlist stays null; a timestamp in the
                // future gives a negative age, also STALE.
                long currentTimeMillis = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                // A cancelled or failed load leaves playlist null and the status at LOADING;
                // onHandleIntent then chooses between the cancelled and not-loaded outcomes.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long ageMillisecs = currentTimeMillis - playlistLoader.timestamp;

                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        // List is stale or of indeterminate age
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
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

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent intent = new Intent();

        intent.setAction(actionBroadcastPlaylistLoaded);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // loadedPlaylist is set before sending so a receiver calling getLoadedPlaylist gets this
        // playlist; playlist must be non-null because its id is read below.
        loadedPlaylist = playlist;

        intent.putExtra(getFilenameKey(), filename);
        intent.putExtra(getPlaylistIdKey(), playlist.id);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();

        intent.setAction(actionBroadcastPlaylistNotLoaded);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status is read when sending, so receivers get the one loadPlaylist left, such as
        // STALE or NOT_FOUND.
        intent.putExtra(getStatusKey(), status.name());
        intent.putExtra(getFilenameKey(), filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction(actionBroadcastPlaylistSaved);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(getFilenameKey(), filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();

        intent.setAction(actionBroadcastPlaylistExpanded);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // As with the loaded broadcast, the field is set first so receivers see the expanded
        // playlist through getLoadedPlaylist.
        loadedPlaylist = playlist;

        intent.putExtra(getPlaylistIdKey(), playlist.id);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every error broadcast carries the current status name; the filename and playlist id extras
     * are added only when non-null, so receivers must allow for either to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(actionBroadcastError);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(getStatusKey(), status.name());

        if (filename != null) {
            intent.putExtra(getFilenameKey(), filename);
        }

        if (playlistId != null) {
            intent.putExtra(getPlaylistIdKey(), playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Actions that onHandleIntent and onStartCommand compare against the incoming intent's action.
     */
    private static String actionLoad = "com.mivorio.dev396765.app385832.Radio71277.PlaylistManager.action.LOAD";
    private static String actionExpand = "com.mivorio.dev396765.app385832.Radio71277.PlaylistManager.action.EXPAND";
    private static String actionSave = "com.mivorio.dev396765.app385832.Radio71277.PlaylistManager.action.SAVE";
    private static String actionCancel = "com.mivorio.dev396765.app385832.Radio71277.PlaylistManager.action.CANCEL";

    private static String getLoadAction() {
        return actionLoad;
    }

    private static String getExpandAction() {
        return actionExpand;
    }

    private static String getSaveAction() {
        return actionSave;
    }

    private static String getCancelAction() {
        return actionCancel;
    }

    /**
     * Actions of the result broadcasts, which are sent through LocalBroadcastManager and so reach
     * only receivers registered with it.
     */
    private static String actionBroadcastPlaylistLoaded = "com.mivorio.dev396765.app385832.Radio71277.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static String actionBroadcastPlaylistNotLoaded = "com.mivorio.dev396765.app385832.Radio71277.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static String actionBroadcastPlaylistSaved = "com.mivorio.dev396765.app385832.Radio71277.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static String actionBroadcastPlaylistExpanded = "com.mivorio.dev396765.app385832.Radio71277.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static String actionBroadcastError = "com.mivorio.dev396765.app385832.Radio71277.PlaylistManager.broadcast.ERROR";

    private static String namePrefix = "com.mivorio.dev396765.app385832.Radio71277.PlaylistManager.";

    /**
     * Name of the private SharedPreferences file holding the "STATUS" entry that putStatus writes
     * and readStatus reads.
     */
    private static String preferencesName = "com.mivorio.dev396765.app385832.Radio71277.PlaylistManager";

    public static String getNamePrefix() {
        return namePrefix;
    }

    private static String getPreferencesName() {
        return preferencesName;
    }

    /**
     * Prefix for every intent extra key in this class, both the keys stored in fields below and
     * those built by the getters.
     */
    private static String extraKeyPrefix = "com.mivorio.dev396765.app385832.PlaylistManager.extra.";

    /**
     * Static fields are initialised in textual order, so extraKeyPrefix must stay declared above
     * these keys; placed below them, it would still be null and each key would start with "null".
     */
    private static String filenameKey = extraKeyPrefix + "FILENAME";
    private static String maxAgeMillisecsKey = extraKeyPrefix + "MAX_AGE_MILLISECS";
    private static String statusKey = extraKeyPrefix + "STATUS";

    private static String saveAfterExpandingKey = extraKeyPrefix + "SAVE_AFTER_EXPANDING";

    private static String getFilenameKey() {
        return filenameKey;
    }

    private static String getMaxAgeMillisecsKey() {
        return maxAgeMillisecsKey;
    }

    private static String getStatusKey() {
        return statusKey;
    }

    private static String getSaveAfterExpandingKey() {
        return saveAfterExpandingKey;
    }

    private static String filesResIdKeySuffix = "FILES_RES_ID";

    private static String titlesResIdKeySuffix = "TITLES_RES_ID";
    private static String descriptionsResIdKeySuffix = "DESCRIPTIONS_RES_ID";
    private static String trackTypesResIdKeySuffix = "TRACK_TYPES_RES_ID";

    private static String playlistIdKeySuffix = "PLAYLIST_ID";

    /**
     * These keys are concatenated anew on each call from the prefix and a suffix; a sender must
     * use the same strings for the values to be found.
     */
    private static String getFilesResIdKey() {
        return extraKeyPrefix + filesResIdKeySuffix;
    }

    private static String getTitlesResIdKey() {
        return extraKeyPrefix + titlesResIdKeySuffix;
    }

    private static String getDescriptionsResIdKey() {
        return extraKeyPrefix + descriptionsResIdKeySuffix;
    }

    private static String getTrackTypesResIdKey() {
        return extraKeyPrefix + trackTypesResIdKeySuffix;
    }

    private static String getPlaylistIdKey() {
        return extraKeyPrefix + playlistIdKeySuffix;
    }

    /**
     * setStatus always passes "STATUS", the key readStatus looks for.
     */
    private void putStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                editor.commit();
            }
        }
    }
}
