/*
 * Runs playlist work on the IntentService worker thread. Each queued intent either loads a
 * playlist from a file, expands the current playlist with tracks from string-array resources, or
 * saves it to a file. Every outcome is broadcast in-process through LocalBroadcastManager.
 * setStatus keeps the status in a volatile field and also writes its name to private
 * SharedPreferences, so the static isExpanding-style checks can read it from any context. The
 * loaded or expanded playlist lives in a static field. A cancel intent is caught in onStartCommand
 * on the main thread, which flags the loader and builder that the worker is using.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class Radio86600_PlaylistManager extends IntentService {

    /**
     * Shared prefix of the action and broadcast strings below; getActionPrefix returns it with a
     * trailing dot.
     */
    private static final String PACKAGE_NAME = "com.mivorio.dev396765.app385832.Radio86600.PlaylistManager";
    private static final String PREFS_NAME = "com.mivorio.dev396765.app385832.Radio86600.PlaylistManager";
    /**
     * Key under which setStatus stores the enum constant's name; readStatus turns it back into the
     * enum with valueOf.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Actions for this service; onHandleIntent handles LOAD, EXPAND and SAVE, while CANCEL is
     * acted on in onStartCommand as soon as it is delivered.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev396765.app385832.Radio86600.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev396765.app385832.Radio86600.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev396765.app385832.Radio86600.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev396765.app385832.Radio86600.PlaylistManager.action.CANCEL";

    /**
     * Local broadcast actions; NOT_LOADED and ERROR carry the status name in EXTRA_STATUS so
     * receivers can tell which failure was recorded.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev396765.app385832.Radio86600.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app385832.Radio86600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app385832.Radio86600.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev396765.app385832.Radio86600.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev396765.app385832.Radio86600.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME";
    /**
     * Zero or a negative value turns off the staleness check in loadPlaylist; when the extra is
     * absent, onHandleIntent uses one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * The four resource-ID extras name string arrays that the EXPAND action reads and passes
     * together to PlaylistBuilder.addTracks.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so the last loaded or expanded playlist outlives this service instance and stays
     * reachable through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist= null;
    /**
     * Volatile because the worker thread in onHandleIntent and the main thread in onStartCommand
     * and onDestroy both touch these fields.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile boolean cancelled;
    /**
     * Set in onCreate; every broadcast helper depends on it.
     */
    private LocalBroadcastManager broadcastManager;

    public Radio86600_PlaylistManager() {
        // The name passed to super labels the worker thread.
        super("Radio86600_PlaylistManager");
    }

    /**
     * Creates an intent that loads the playlist from the given file without
     * checking its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio86600_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 fails the maxAgeMillis > 0 test in loadPlaylist, so the file is accepted
        // whatever its timestamp.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the file's playlist, or null when the file is stale, missing, unreadable, cancelled
     * or failed. Every outcome except cancel and loader failure also sets a status. The loader is
     * kept in playlistFile so onStartCommand can cancel it mid-load.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The time is taken before the load, so the age is measured from when loading
                // began.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled()) {
                    if(!playlistFile.hasFailed()) {
                        long fileAge = now - playlistFile.timestamp;
                        // Example with the one-day default of 86,400,000 ms: a file stamped two
                        // days earlier has an age of 172,800,000 and is stale. A timestamp in the
                        // future gives a negative age and also counts as stale.
                        if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                            // Playlist is stale
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            // Load the contents
                            result = playlistFile.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is told before the playlist is returned; the static
                            // currentPlaylist is updated only afterwards, by the caller in
                            // onHandleIntent.
                            AudioService.onPlaylistLoaded(result);
                        }
                    }
                }
            } catch (FileNotFoundException fileEx) {
                // FileNotFoundException is an IOException, so it must be caught first to get the
                // separate NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the status last stored by any service instance, or UNKNOWN when the key was never
     * written. A stored string that is not an enum constant name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        String statusName;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(null != prefs) {
            if(prefs.contains(PREF_STATUS)) {
                statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusName);
            }
        }
        return result;
    }

    /**
     * Returns the prefix of every ACTION_ and BROADCAST_ string; for example, the error broadcast
     * is this prefix followed by broadcast.ERROR.
     */
    public static String getActionPrefix() {
        return PACKAGE_NAME + ".";
    }

    /**
     * Replaces the shared playlist that the EXPAND and SAVE actions work on.
     */
    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist=value;
    }

    /**
     * Writes the playlist through a PlaylistLoader wrapper. Success sets SAVED and sends
     * PLAYLIST_SAVED. A null playlist, a null or empty filename, or an IOException all fall
     * through to ERROR_SAVING and an ERROR broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(null != playlist && null != filename && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in playlistFile; onDestroy does not cancel the loader while the status is
            // SAVING, so this write is left to finish.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if(null == playlistFile) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(filename);
                // The return skips the error reporting below, which is reached only on failure.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(filename, null);
    }

    /**
     * Updates the in-memory status and persists it, so the static readers see the same value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus(PREF_STATUS, status);
    }

    private void sendPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if(null != editor) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a readStatus call from another component right
                // after this sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * These checks read the persisted status rather than the field, so they work without a service
     * instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == readStatus(context);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    /**
     * Reports a failure with the current status name. Filename and playlist ID extras are added
     * only when non-null, so receivers must expect either one to be missing.
     */
    private void sendError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must happen before any intent is handled, since every broadcast goes through this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted before the filename is checked, so isLoadingOrExpanding reports
            // true for the whole attempt.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Default maximum age is one day
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (filename != null && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation overrides any result: even a playlist already returned is dropped,
                // and CANCELLED_LOADING is reported.
                if(cancelled || (null != playlistFile && playlistFile.isCancelled()) || (null != playlistBuilder && playlistBuilder.isCancelled())) {
                    setStatus((PlaylistStatus.CANCELLED_LOADING));
                    sendError(filename, null);
                } else if (null != playlist) {
                    if (null != playlist) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced only on success, so a failed load leaves
                        // the previous one in place.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // Reached for a stale file, a missing file, a read error, or a loader that
                    // failed without throwing. The status extra carries the last recorded status,
                    // which is still LOADING in that last case.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                // A null or empty filename is reported as ERROR_LOADING without touching the file
                // system.
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the shared playlist from a previous load or from
            // setCurrentPlaylist; when there is none, the else branch below reports
            // ERROR_EXPANDING with no IDs.
            Playlist playlist=currentPlaylist;
            if(null != playlist) {
                Playlist expandedPlaylist = null;
                String playlistId = playlist.id;
                int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename= intent.getStringExtra(EXTRA_FILENAME);
                // doSave is true when the flag is set and the filename is anything but the empty
                // string; savePlaylist then rejects a null filename with ERROR_SAVING.
                boolean doSave = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // A cancel delivered before this point stops the expansion before any resources
                // are read.
                if(cancelled) {
                    setStatus((PlaylistStatus.CANCELLED_EXPANDING));
                    sendError(null, playlist.id);
                    return;
                } else if (null != playlist) {
                    Resources resources = getResources();
                    if (null != resources) {
                        // Kept in the field so onStartCommand can cancel it while tracks are being
                        // added.
                        playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                        if (null != playlistBuilder) {
                            // Resolve resources
                            String[] files = resources.getStringArray(filesResID);
                            String[] titles = resources.getStringArray(titlesResID);
                            String[] descriptions = resources.getStringArray(descriptionsResID);
                            String[] types = resources.getStringArray(typesResID);

                            // Album-level metadata is copied from the current playlist; only the
                            // track list comes from the resources.
                            playlistBuilder.artist = playlist.artist;
                            playlistBuilder.artwork= playlist.artwork;
                            playlistBuilder.album = playlist.album;
                            playlistBuilder.genre = playlist.genre;

                            // Build the playlist
                            expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, types).build();
                        }
                    }
                }

                // Checked after build, so a cancel that arrives during addTracks discards the
                // result.
                if (null != playlistBuilder && playlistBuilder.isCancelled()) {
                    setStatus((PlaylistStatus.CANCELLED_EXPANDING));
                    sendError(null, playlistId);
                } else if(null != expandedPlaylist) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Notify the audio service
                    AudioService.onPlaylistExpanded(playlist);
                    if (null != expandedPlaylist) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the shared one only after EXPANDED is
                        // persisted; the broadcast carries its ID.
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // Saving runs after the EXPANDED broadcast, so receivers see the expansion
                    // first and a separate SAVED or ERROR broadcast later.
                    if(doSave) {
                        // Save as requested
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendError(null, null);
            }
        } else if(ACTION_SAVE.equals(action)) {
            // SAVING is set here and again inside savePlaylist, which writes whichever playlist is
            // currently shared.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if(ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a cancel can act
        // while the worker thread is still busy with an earlier intent.
        if( (null != intent) && ACTION_CANCEL.equals(intent.getAction())) {
            // The flag is instance state, so it stays set for any later intent this instance
            // handles.
            cancelled = true;
            if (null != playlistFile) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (null != playlistBuilder) {
                playlistBuilder.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still handed to super, and onHandleIntent does nothing for this
        // action.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left running so the file write is not cut off; otherwise an
        // unfinished loader is flagged as cancelled.
        if(PlaylistStatus.SAVING != status) {
            if (null != playlistFile && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The builder is cancelled whatever the status.
        if (null != playlistBuilder && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }
}
