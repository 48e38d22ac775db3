/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are caught earlier in onStartCommand on the main thread so they can flag
 * work already under way. Each step records a PlaylistStatus both in the volatile status field and
 * in a private SharedPreferences file, so the static readStatus and is... helpers let other
 * components poll progress without holding the service. A successful load or expand replaces the
 * static currentPlaylist, which a later save writes out. Each load, expand and save outcome is
 * sent through LocalBroadcastManager, with the filename, playlist id or status name as extras.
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
public class Radio71319_PlaylistManager extends IntentService {

    private static final String PACKAGE = "com.mivorio.dev396765.app385832";

    /**
     * Names the SharedPreferences file that holds the persisted status; with a trailing dot it is
     * also what getActionPrefix returns.
     */
    private static final String INFO_FILE = PACKAGE + ".Radio71319.PlaylistManager";

    // actions (received by this service)
    private static final String ACTION_PREFIX = PACKAGE + ".Radio71319.PlaylistManager.action.";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";

    // broadcasts (sent by this service)
    private static final String BROADCAST_PREFIX = PACKAGE + ".Radio71319.PlaylistManager.broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // extra information passed with the actions (to this service) and with the broadcasts
    private static final String EXTRA_PREFIX = PACKAGE + ".PlaylistManager.extra.";
    /**
     * These extras are shared by the incoming action intents and the outgoing broadcasts.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Resource ids of four parallel string-array resources that Expand passes together to
     * PlaylistBuilder.addTracks.
     */
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";  // for Expand: a string-array
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";  // for Expand: a string-array
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";  // for Expand: a string-array
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";  // for Expand: a string-array
    /**
     * Expand saves only when this flag is true and the FILENAME extra is not the empty string;
     * that filename is the save target.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";


    /**
     * Differs from ACTION_PREFIX, which appends ".action." rather than a bare dot.
     */
    public static String getActionPrefix() {return INFO_FILE + ".";}

    public static final String KEY_STATUS = "STATUS";
    /**
     * Static, so it outlives each service instance; load and expand success and setCurrentPlaylist
     * write it, and save and expand read it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onStartCommand and onDestroy read or write shared state on the main thread
     * while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistLoader playlistFile;  // the loader of the last load or save
    private volatile Playlist.PlaylistBuilder expander;  // the builder of the last expansion
    /**
     * Set only by a CANCEL intent and never reset, so a load finishing afterwards in this instance
     * is reported as cancelled, and an expand not yet started is refused.
     */
    private volatile boolean cancelled;


    public Radio71319_PlaylistManager() {
        super("Radio71319_PlaylistManager");
    }


    /**
     * Creates an Intent that can be used as an argument to startService(...)
     * to ask this service to load a playlist.
     */
    static Intent createLoadIntent(Context context, String localFilename) {
        Intent intent = new Intent(ACTION_LOAD,null, context, Radio71319_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, localFilename);
        // A max age of 0 turns off the staleness check in loadPlaylist, unlike the 24-hour default
        // used when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // never expire
        return intent;
    }


    /**
     * Returns the loaded playlist, or null when the loader was cancelled or failed, or the file is
     * stale, missing or unreadable. Only the last three set a status here. The loader is kept in
     * playlistFile so onStartCommand and onDestroy can cancel it.
     */
    private Playlist loadPlaylist(String localFileName, long maxAgeMillisecs) {

        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {

            try {
                // The clock is read before loading, so the time the load itself takes does not add
                // to the file's age.
                long dateTimeNow = System.currentTimeMillis();

                // load sets playlistFile.timestamp
                playlistFile.load(this, localFileName);
                // No status is set here: the caller turns a cancel into CANCELLED_LOADING, and a
                // plain failure leaves LOADING in place for the NOT_LOADED broadcast.
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    // do nothing
                    return null;
                }

                long ageMillisecs = dateTimeNow - playlistFile.timestamp;
                // With the default 86,400,000 ms, a file stamped 90,000,000 ms before now is
                // stale; a timestamp in the future gives a negative age and is stale too.
                if (maxAgeMillisecs > 0L && (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                Playlist playlist;
                playlist = playlistFile.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told here, while currentPlaylist is only replaced afterwards in
                // onHandleIntent.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;

            } catch(FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }
        return null;
    }


    /**
     * Yields UNKNOWN when the status key has never been written.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Returns the last status, which may or may not still be true.

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences infoFile = contextWrapper.getSharedPreferences(INFO_FILE, Context.MODE_PRIVATE);
        if (infoFile != null) {
            String statusName = PlaylistStatus.UNKNOWN.name();
            if (infoFile.contains(KEY_STATUS)) {
                statusName = infoFile.getString(KEY_STATUS, statusName);
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }


    static void setCurrentPlaylist(Playlist playlist) {
        Radio71319_PlaylistManager.currentPlaylist = playlist;
    }


    /**
     * A null playlist, a null or empty name, or an IOException all end as ERROR_SAVING plus an
     * error broadcast carrying the filename, which may be null. The SAVING status during the write
     * tells onDestroy to let it finish.
     */
    private void savePlaylist(Playlist playlist, String localFileName) {

        boolean saved = false;

        if (playlist != null && localFileName != null && !"".equals(localFileName)) {

            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }

            try {
                playlistFile.save(this, localFileName);
                saved = true;
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(localFileName);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(localFileName, null);
        }

    }


    /**
     * Carries the current status name, so receivers can tell which step failed; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String localFileName, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());

        if (localFileName != null) {
            intent.putExtra(EXTRA_FILENAME, localFileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }


    /**
     * Keeps the in-memory field and the persisted copy in step, since the static helpers read only
     * the persisted one.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(KEY_STATUS, status);
    }


    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences infoFile = getSharedPreferences(INFO_FILE, Context.MODE_PRIVATE);
        if (infoFile != null) {
            SharedPreferences.Editor editor = infoFile.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call right after this sees the new
                // value.
                editor.commit();
            }
        }
    }


    /**
     * These read the persisted status, which can still show a step recorded by a service that is
     * no longer running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast goes through this instance, so it must be set here before any intent is
        // handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {

        // a save in progress is left to finish
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;   // cancel (if loading or saving)
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            // The cancellation check comes after loading and before the result broadcast, so a
            // cancel wins over a loaded playlist.
            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);
                // extract extra info
                String localFileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24 × 3600 × 1000 = 86,400,000 ms.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (24L * 3600L * 1000L));
                if (localFileName == null || "".equals(localFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(localFileName, null);
                    return;
                } else {
                    Playlist playlist = loadPlaylist(localFileName, maxAgeMillisecs);

                    // An expander left over from an earlier expand in this instance is also
                    // checked.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(localFileName, null);
                        return;
                    }

                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced only on success, so a failed load keeps the previous
                            // current playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, localFileName);
                            broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);

                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        return;
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The status is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the loader failed.
                        broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, localFileName);
                        broadcaster.sendBroadcast(broadcastIntent);
                        return;
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                // Expand builds on the static current playlist; with none set it ends as
                // ERROR_EXPANDING with no playlist id.
                final Playlist basePlaylist = currentPlaylist;
                if (basePlaylist != null) {
                    final String playlistId = basePlaylist.id;

                    Playlist expandedPlaylist = null;
                    // An absent resource-id extra defaults to 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean save = !"".equals(filename);
                    save = save && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before building is reported as CANCELLED_EXPANDING,
                    // and resources are never read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {

                            // The builder copies the base playlist's id, name and metadata, then
                            // adds tracks from the four arrays. It is stored in expander so a
                            // CANCEL can reach it.
                            expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
                            if (expander != null) {
                                String[] fileNames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = basePlaylist.description;
                                expander.imageUrl = basePlaylist.imageUrl;
                                expander.author = basePlaylist.author;
                                expander.category = basePlaylist.category;
                                expandedPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during building is reported even when build still returned a
                    // playlist.
                    if (expander != null && expander.isCancelled()) {   // a cancel has occurred
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(basePlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the optional
                            // save, so the save writes the expanded version.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", expandedPlaylist.id);

                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // The save runs after the EXPANDED broadcast, and the status then moves on
                        // to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static current playlist holds; if it is null, the result is
                // ERROR_SAVING.
                savePlaylist(Radio71319_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect while the worker is busy. The intent still reaches onHandleIntent, which does
        // nothing with it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // After stopSelf, onDestroy repeats the cancellation of any loader or builder
                // still running or pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Sent only after a save completes without an IOException.
     */
    private void broadcastPlaylistSaved(String localFileName) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, localFileName);
        broadcaster.sendBroadcast(intent);
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

}
