/*
 * Runs playlist jobs one at a time on an IntentService worker thread: it loads a playlist file,
 * expands the loaded playlist with tracks from string-array resources, and saves a playlist back
 * to a file. Each job moves a PlaylistStatus through setStatus. That method keeps the status in a
 * field and in private shared preferences, so the static isLoading, isExpanding and isSaving
 * checks can read it from any context. Results go out as local broadcasts carrying the filename,
 * the playlist id or the status. The current playlist sits in a static field that the jobs, the
 * getter and the setter share. A CANCEL intent is handled in onStartCommand on the main thread,
 * where it sets flags that the worker checks once a load or expansion returns.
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

public class Radio71281_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.mivorio.dev396765.app385832.Radio71281.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Extras use a prefix without the "Radio71281." part.
    private static final String EXTRA_PREFIX = "com.mivorio.dev396765.app385832.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * The preferences file name is the action prefix without its trailing dot; readStatus and
     * putPreference both use it, so the static checks and the service read the same file.
     */
    private static final String PREFERENCES_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

    /**
     * Maximum file age for a LOAD intent that carries no max-age extra: one day in milliseconds.
     */
    private static final long DEFAULT_MAX_AGE = DateUtils.DAY_IN_MILLIS;

    /**
     * Written by the worker thread and read or cancelled from the main thread in onStartCommand
     * and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set by a CANCEL intent on the main thread and read by the worker after loading and before
     * expanding.
     */
    private volatile boolean cancelled;

    /**
     * Last status passed to setStatus; broadcastError and the not-loaded broadcast put its name
     * into EXTRA_STATUS, so it must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service start: a LOAD or EXPAND stores its result here, and
     * a later EXPAND or SAVE reads it.
     */
    private static Playlist loadedPlaylist;

    private LocalBroadcastManager broadcastManager;

    public Radio71281_PlaylistManager() {
        super(Radio71281_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
     * accepted; an intent without this extra would use DEFAULT_MAX_AGE instead.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio71281_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the file was read, not cancelled, not failed and not stale.
     * Otherwise it returns null and leaves the reason in status (STALE, NOT_FOUND, ERROR_LOADING);
     * a cancelled or failed read keeps whatever status the caller set. The loader is kept in
     * fileLoader so onStartCommand and onDestroy can cancel it while load runs.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // Load the playlist for the given file name.
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            boolean stale = false;

            try {
                // The time when the loading started.
                long now = System.currentTimeMillis();

                // Read the file.
                fileLoader.load(this, filename);

                // If the load has not been stopped or cancelled...
                if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
                    // Is there a maximum age?
                    if (maxAgeMillisecs > 0) {
                        // The age of the file.
                        long ageMillisecs = now - fileLoader.timestamp;

                        // Check if the file is stale, which is either time < 0 or bigger than maxAgeMillisecs.
                        if ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs)) {
                            // Example: with a max age of 86,400,000 ms and a timestamp two days
                            // before now, the age is 172,800,000 ms, which is larger, so the file
                            // is stale; a timestamp later than now gives a negative age and counts
                            // as stale too.
                            stale = true;
                        }
                    }

                    if (stale) {
                        // Mark the playlist as stale.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a fresh file becomes a Playlist, and the audio service is told
                        // about it before the caller broadcasts it.
                        playlist = fileLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is not logged, unlike other I/O errors; the caller then sends a
                // not-loaded broadcast carrying this status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status the service last stored, or UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            String statusValue = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // putPreference stores the enum name, so valueOf maps the string back to that
            // constant.
            status = PlaylistStatus.valueOf(statusValue);
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setLoadedPlaylist(Playlist newPlaylist) {
        loadedPlaylist = newPlaylist;
    }

    /**
     * Writes the playlist through a PlaylistLoader that wraps it, setting SAVING and then SAVED
     * and broadcasting the filename. A null playlist, a null or empty filename, or an IOException
     * each end in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            // Show that the playlist is being saved.
            setStatus(PlaylistStatus.SAVING);

            // Create a file loader for the playlist.
            fileLoader = new Playlist.PlaylistLoader(playlist);

            if (fileLoader != null) {
                try {
                    // Save the file.
                    fileLoader.save(this, filename);

                    // Set the status to "saved".
                    setStatus(PlaylistStatus.SAVED);

                    // Tell the rest of the app that the playlist was saved.
                    broadcastPlaylistSaved(filename);

                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // There was a problem saving the file.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the status in the volatile field for this service's broadcasts and in preferences for
     * the static checks, which may run from other components.
     */
    private void setStatus(PlaylistStatus status) {
        // Update the status global.
        this.status = status;

        // Store the new status in a preference so that the static status checks can read it.
        putPreference("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putPreference(String key, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit writes synchronously, so a static check made after setStatus returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * Sends an ERROR broadcast carrying the current status. Filename and playlist id are added
     * only when not null, so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Expanding counts as loading here and as saving in isSaving, so during an EXPAND both checks
     * return true.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before any intent is handled, since every broadcast in this class goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels work still running when the service is torn down. The loader is left alone while
     * status is SAVING, so a file write under way is not marked cancelled; the expander is
     * cancelled in any state.
     */
    @Override
    public void onDestroy() {
        // Stop the file loader if it is still working, unless it is saving.
        if (status != PlaylistStatus.SAVING) {
            if ((fileLoader != null) && (fileLoader.isRunning() || fileLoader.isPending())) {
                fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Stop the expander if it is still working.
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Handles intents on the worker thread, one at a time. LOAD, EXPAND and SAVE each set a
     * starting status first, so the static checks see the job as busy, and each then broadcasts
     * one outcome; an EXPAND that asks for saving also runs a save with its own broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Show that the playlist is being loaded.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // An intent built by createLoadIntent carries 0 here; only an intent without the
                // extra gets the one-day default.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);

                // An empty filename is still put into the error broadcast, since broadcastError
                // drops only null.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Load the playlist for the given file name.
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // The service-wide cancel flag is checked first, then the cancelled state of
                    // the loader, or of the expander field, which only an EXPAND intent sets.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (((fileLoader != null) && fileLoader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // Broadcast that the playlist was not loaded.
                        Intent broadcastIntent = new Intent();
                        // Reached when loadPlaylist returned null; EXTRA_STATUS carries the status
                        // it left, such as STALE or NOT_FOUND.
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        // Broadcast that the playlist is loaded.
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast, so a receiver calling
                            // getLoadedPlaylist gets the new one.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on the playlist from the last LOAD, EXPAND or setLoadedPlaylist
                // call, not on a file named in the intent.
                Playlist expandingPlaylist = loadedPlaylist;
                if (expandingPlaylist == null) {
                    // There is no playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistID = expandingPlaylist.id;

                // Each extra must hold a string-array resource id, because all four go to
                // getStringArray, which throws Resources.NotFoundException for an id such as the 0
                // default.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off whatever the boolean extra holds; otherwise
                // the extra decides, and it defaults to false.
                boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

                Playlist expandedPlaylist;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                } else if (expandingPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The new builder keeps the old playlist's id and title, receives the
                        // copied metadata and the tracks from the four arrays, and build()
                        // produces the expanded playlist.
                        expander = new Playlist.PlaylistBuilder(expandingPlaylist.id, expandingPlaylist.title);
                        if (expander != null) {
                            String[] fileUrls = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypeIds = res.getStringArray(trackTypesResId);

                            // Copy the metadata from the old playlist to the expander.
                            expander.description = expandingPlaylist.description;
                            expander.category = expandingPlaylist.category;
                            expander.author = expandingPlaylist.author;
                            expander.imageUrl = expandingPlaylist.imageUrl;

                            // Expand the playlist.
                            expandedPlaylist = expander.addTracks(fileUrls, titles, descriptions, trackTypeIds).build();
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                } else {
                    expandedPlaylist = null;
                }

                // If the expander reports cancelled, the result is dropped even when one was
                // built.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                } else if (expandedPlaylist != null) {
                    // Success.
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(expandingPlaylist);

                    // Broadcast that the playlist is expanded.
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one before the broadcast, so a
                        // later SAVE or EXPAND uses it.
                        loadedPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // The save follows the EXPANDED broadcast, so status moves on to SAVING and
                    // then to SAVED or ERROR_SAVING, each with its own broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    // Error.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Show that the playlist is being saved.
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is currently held; with none held, or with no filename,
                // savePlaylist ends in ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing here.
            }
        }
    }

    /**
     * Runs on the main thread when the intent is delivered, before it is queued, so a CANCEL
     * reaches the job that is running now instead of waiting behind it. The flag, the loader state
     * and the expander are all cancelled, and stopSelf asks the system to stop the service, which
     * leads to onDestroy. The intent is still passed on to the queue, where onHandleIntent ignores
     * it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (fileLoader != null) {
                fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startID);
    }

}
