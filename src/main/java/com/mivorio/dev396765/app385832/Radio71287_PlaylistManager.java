/*
 * Loads, expands and saves one playlist at a time, and reports each outcome through in-process
 * LocalBroadcastManager broadcasts. IntentService queues LOAD, EXPAND, SAVE and CANCEL intents and
 * runs them one by one on a worker thread in onHandleIntent. onStartCommand acts on CANCEL at once
 * by setting the shared cancelled flag and cancelling the current loader or expander. Each step
 * records a PlaylistStatus both in a field and in a private preferences file, so the static
 * readStatus and is* helpers work without a service instance. The static previouslyLoadedPlaylist
 * links the steps: LOAD, EXPAND and setLastPlaylist set it, and EXPAND and SAVE read it.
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

public class Radio71287_PlaylistManager extends IntentService {
    /** Prefixes for action, broadcast and extra names. */
    private static final String BCAST_PACKAGE = getPackagePrefix();
    private static final String EXTRA_PACKAGE = "com.mivorio.dev396765.app385832.PlaylistManager.";
    private static final String ACTION_PACKAGE = getPackagePrefix();

    // Names for our preferences file and keys
    private static final String PREFS_FILE_NAME = "com.mivorio.dev396765.app385832.Radio71287.PlaylistManager";
    /**
     * setStatus stores the enum's name() under this key, and readStatus parses it back with
     * valueOf.
     */
    private static final String PREFS_STATUS = "STATUS";

    // Names for broadcast messages we send when we have new playlist data and in case of errors.
    private static final String BCAST_PLAYLIST_LOADED = BCAST_PACKAGE + "broadcast.PLAYLIST_LOADED";
	private static final String BCAST_PLAYLIST_SAVED = BCAST_PACKAGE + "broadcast.PLAYLIST_SAVED";
	private static final String BCAST_PLAYLIST_EXPANDED = BCAST_PACKAGE + "broadcast.PLAYLIST_EXPANDED";
    private static final String BCAST_PLAYLIST_NOT_LOADED = BCAST_PACKAGE + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BCAST_ERROR = BCAST_PACKAGE + "broadcast.ERROR";

    // Names for extras passed with broadcast messages and intents
    private static final String EXTRA_FILENAME = EXTRA_PACKAGE + "extra.FILENAME";
    /**
     * A long extra: 0 turns off the age check in loadPlaylist, and when the extra is absent
     * onHandleIntent uses one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PACKAGE + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PACKAGE + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PACKAGE + "extra.PLAYLIST_ID";
    /**
     * These resource ids of string arrays are read during EXPAND; a missing one defaults to 0,
     * which getStringArray cannot resolve, so all four must be supplied.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PACKAGE + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PACKAGE + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PACKAGE + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PACKAGE + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PACKAGE + "extra.TRACK_TYPES_RES_ID";

    // Names for our actions.
    private static final String ACTION_LOAD = ACTION_PACKAGE + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PACKAGE + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PACKAGE + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PACKAGE + "action.CANCEL";

	// The last loaded playlist, and the objects doing the current load/save and expansion.
	private static Playlist    previouslyLoadedPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel objects that
     * onHandleIntent creates on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistBuilder expander = null;

    // The cancelled flag is set to true if our onStartCommand method is called with an intent that
    // requests cancellation.  Doesn't matter if there is anything going on or not. 
    private volatile boolean cancelled = false;

    /**
     * Holds the last value passed to setStatus; error and not-loaded broadcasts copy its name into
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Radio71287_PlaylistManager() {
        super("Radio71287_PlaylistManager");
    }
    /**
     * Max age 0 makes loadPlaylist accept the stored playlist however old its timestamp is.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio71287_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when the load is cancelled, fails, is stale or throws.
     * With maxAgeMillisecs of one day (86400000), a timestamp two days old gives an age of
     * 172800000, so the status is STALE and the result null; a timestamp in the future gives a
     * negative age and is STALE too; a max age of 0 or less skips the check. Only the fresh path
     * sets FRESH and calls AudioService. A cancelled or failed load sets no status here, so the
     * caller's LOADING stays in place.
     */
    private Playlist loadPlaylist(String filename, long  maxAgeMillisecs) {
        long curTime;
        long age;
        Playlist playlist = null;

        // Stored in the field before loading so that a CANCEL arriving meanwhile can mark this
        // loader cancelled.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                curTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    age = 0;
                    playlist = null;
                } else {
                    age = curTime - loader.timestamp;
                    if (maxAgeMillisecs > 0
                            && (age < 0 || age > maxAgeMillisecs)) { // age in future is bad
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Get the current playlist status from our shared preferences file. 
     * @param context A ContextWrapper from which we can get our shared prefs file.
     * @return current status of the playlist transaction
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        // Returns UNKNOWN when the key is absent; a stored string that is not an enum name makes
        // valueOf throw IllegalArgumentException.
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
	}

    public static String getPackagePrefix() {
        return "com.mivorio.dev396765.app385832.Radio71287.PlaylistManager.";
    }

    /** Sets the last loaded playlist.
     *
     * @param playlist Last loaded playlist in the app.
     */
    static void setLastPlaylist(Playlist playlist) {
        previouslyLoadedPlaylist = playlist;
    }

	/////////////////// PLAYLIST TRANSACTION METHODS ////////////////////////////////////////////////////////
	private void savePlaylist(Playlist newPlaylist, String filename) {
		// Writes newPlaylist through a new PlaylistLoader and sends one broadcast: PLAYLIST_SAVED
		// on success, or ERROR with status ERROR_SAVING when the playlist is null, the name is
		// null or empty, or writing throws.
		boolean playlistSuccessfullySaved = true;
		if (newPlaylist == null || filename == null || "".equals(filename)) {
			playlistSuccessfullySaved = false;
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The save loader replaces the loader field, so a CANCEL now reaches it; onDestroy
			// leaves it alone only while the status is SAVING.
			loader = new Playlist.PlaylistLoader(newPlaylist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
			} catch (IOException ex) {
				ex.printStackTrace();
				playlistSuccessfullySaved = false;
			}
		}
        if (playlistSuccessfullySaved) {
            broadcastPlaylistSaved(filename);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
	}

    /**
     * Sets the status and saves it in persistent memory. 
     * @param status The status to be set and saved. 
     */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
        saveStatus(PREFS_STATUS, status);
	}

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Saves the given status (as a string) under the given key in our shared preferences file, so
     * that other components can read it.
     */
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so a readStatus after
				// setStatus returns sees this value.
				editor.commit();
			}
		}
	}

    /**
     * Each error broadcast carries the current status name, so receivers can tell which step ended
     * it; filename and playlistId are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }


    /**
     * @return The last loaded or expanded playlist object, if any.
     */
	static Playlist getLastPlaylist() { 
		return previouslyLoadedPlaylist;
	}

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }


    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, because every broadcast helper uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running load is marked cancelled unless the status is SAVING, which keeps a
        // save in progress from being cut off; a pending or running expander is cancelled either
        // way.
        if (status != PlaylistStatus.SAVING && loader != null
            && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        String action;
        String filename;
        long maxAgeMillisecs;
        int filesResId, titlesResId, descriptionsResId;
        int trackTypesResId;
        String[] files, titles, descriptions;
        String[] trackTypes;

        if (intent != null) {
            action = intent.getAction();
            // The status becomes LOADING first so other components can see it during the load. The
            // result then selects one broadcast: ERROR for an empty name or a cancel,
            // PLAYLIST_LOADED with the id when a playlist came back, and otherwise
            // PLAYLIST_NOT_LOADED with the status loadPlaylist left (STALE, NOT_FOUND,
            // ERROR_LOADING, or still LOADING after a failed load).
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is one day
                maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a playlist loaded just before
                    // CANCEL arrived is reported as CANCELLED_LOADING and is not stored as the
                    // last playlist.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            previouslyLoadedPlaylist = playlist; 
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				playlist = null;
                boolean saveAfterExpanding;
                Playlist oldPlaylist = previouslyLoadedPlaylist;
                
                if (oldPlaylist != null) {
                    String oldPlaylistId = oldPlaylist.id; // temp save of old ID
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still reads the save flag; savePlaylist then rejects the
                    // null name and reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    } else {
                        saveAfterExpanding = false;
                    }
                    // A CANCEL that arrived before this point stops the expansion before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(oldPlaylist.id,
                                    oldPlaylist.title);
                            if (expander != null) {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                expander.info = oldPlaylist.info;
                                expander.image = oldPlaylist.image;
                                expander.annotation = oldPlaylist.annotation;
                                expander.category = oldPlaylist.category;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A builder cancelled during the build wins over any playlist it returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (playlist != null) {
                        // We got a complete expanded playlist; it replaces our old loaded playlist.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(oldPlaylist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            previouslyLoadedPlaylist = playlist; 
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers see the
                        // expansion first and then a SAVED or ERROR broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever previouslyLoadedPlaylist holds; when it is null, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(previouslyLoadedPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                ; // nothing to do; cancelling is handled in onStartCommand

            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a CANCEL takes effect while
        // an earlier intent is still being handled. The cancel intent is still passed on, and
        // onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
