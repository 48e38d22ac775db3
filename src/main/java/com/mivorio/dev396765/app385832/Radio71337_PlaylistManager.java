/*
 * Runs playlist jobs one at a time on a background worker thread: it loads a playlist from a file
 * and checks its age, expands the current playlist with tracks from resource string arrays, and
 * saves it. Each step records a PlaylistStatus in the volatile status field and in private
 * SharedPreferences, so other components can query it through readStatus and the is... helpers
 * even when the service is not running. Results go out as local broadcasts. The static
 * sCurrentPlaylist is shared state: successful load and expand broadcasts set it, and expand and
 * save read it. A CANCEL intent is handled in onStartCommand before it is queued, so it can stop a
 * loader or expander while an earlier job is still running.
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
public class Radio71337_PlaylistManager extends IntentService {
	/**
	 * SharedPreferences file that holds the last status under the key "STATUS"; setStatus writes
	 * it and readStatus reads it.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev396765.app385832.Radio71337.PlaylistManager";

    // Intent actions
	public static final String ACTION_LOAD = "com.mivorio.dev396765.app385832.Radio71337.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev396765.app385832.Radio71337.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivorio.dev396765.app385832.Radio71337.PlaylistManager.action.CANCEL";
	public static final String ACTION_SAVE = "com.mivorio.dev396765.app385832.Radio71337.PlaylistManager.action.SAVE";

    /**
     * Shared prefix of the ACTION_ and BROADCAST_ strings; the EXTRA_ keys do not start with it,
     * because they lack the Radio71337 segment.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev396765.app385832.Radio71337.PlaylistManager.";
    }

	// Intent broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev396765.app385832.Radio71337.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app385832.Radio71337.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev396765.app385832.Radio71337.PlaylistManager.broadcast.PLAYLIST_SAVED";
	// Extra broadcasts
	public static final String EXTRA_STATUS_CODE = "com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app385832.Radio71337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev396765.app385832.Radio71337.PlaylistManager.broadcast.ERROR";
	
	// Extras when loading a playlist
	public static final String EXTRA_FILENAME = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * A value of zero or less turns off the age check; if the extra is missing, onHandleIntent
	 * uses one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// Extras when expanding a playlist
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Saving happens only when this is true and the filename is not "". A null filename still
	 * passes the first test and then ends in ERROR_SAVING inside savePlaylist.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it outlives each service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist sCurrentPlaylist;
	private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Only ever set to true, so once a cancel arrives every later LOAD or EXPAND handled by this
     * instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * One field serves both loading and saving, because savePlaylist replaces it with a save
     * loader; cancel and onDestroy act on whichever one is current.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    
	public Radio71337_PlaylistManager() {
		super("Radio71337_PlaylistManager");
	}

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A max age of 0 turns off the staleness check, so any readable stored playlist counts as
     * FRESH.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio71337_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent !=null) {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
                // Every branch sets its in-progress status first, so readStatus sees LOADING,
                // EXPANDING or SAVING while the work runs.
                setStatus(PlaylistStatus.LOADING);
                // Retrieve filename and max age info from the intent
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or "" filename fails at once with ERROR_LOADING; broadcastError leaves
                // out a null filename but still sends "".
                boolean error = filename==null || "".equals(filename);
                if (error) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                // Try loading the playlist
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked three ways because CANCEL may have hit the flag, the
                // loader or the expander. A playlist that was loaded is dropped here, but
                // loadPlaylist may already have set FRESH and notified AudioService. If the loader
                // failed without throwing, status is still LOADING, and the not-loaded broadcast
                // carries that.
                if (!cancelled && (loader==null || !loader.isCancelled()) && (expander==null || !expander.isCancelled())) {
                    // Send the appropriate broadcast msg if we weren't cancelled
                    if (playlist != null) {
                        this.broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        this.broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Takes a local copy of the static playlist so a setCurrentPlaylist during
                // expansion cannot swap it midway.
                Playlist background = sCurrentPlaylist;
                if (background == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                String bgId = background.id;
                // Retrieve all the info in the intent extras
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfter = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // Make sure we weren't cancelled or something before expanding
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, background.id);
                    return;
                } else if (background != null) {
                    // Expand the current playlist
                    Resources resources = getResources();
                    if(resources!=null) {
                        // The builder is stored in the field so onStartCommand and onDestroy can
                        // cancel it during addTracks or build. It keeps the background's id and
                        // name, and the lines below copy the other metadata.
                        this.expander = new Playlist.PlaylistBuilder(background.id, background.name);
                        if(this.expander!=null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descrs = resources.getStringArray(descrResId);
                            String[] types = resources.getStringArray(typesResId);
                            this.expander.description = background.description;
                            this.expander.author = background.author;
                            this.expander.artwork = background.artwork;
                            this.expander.category = background.category;
                            playlist = this.expander
                                    .addTracks(files, titles, descrs, types)
                                    .build();
                        }
                    }
                }
                // Exit if the expansion was cancelled
                if(expander!=null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, bgId);
                    return;
                }
                // Error handling
                if(playlist!=null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the playlist as it was before expansion. The broadcast
                    // that follows replaces sCurrentPlaylist with the expanded one before the
                    // optional save.
                    AudioService.onPlaylistExpanded(background);
                    this.broadcastPlaylistExpanded(playlist);
                    if (saveAfter) this.savePlaylist(playlist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, bgId);
                }
            } else if(ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a bad filename ends in ERROR_SAVING plus an error
                // broadcast inside savePlaylist.
                Playlist playlist = sCurrentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                this.savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, which is why a cancel can reach work
     * already in progress. The CANCEL intent is still passed to super and is later dequeued as a
     * no-op.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent!=null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if(expander !=null) expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the save loader, so it is left alone to let the
        // write finish. The expander is cancelled whatever the status.
        if(status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        } // Saving can't be cancelled. We have to wait for the save to complete.
        if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
        super.onDestroy();
    }

    /**
     * Returns null when the load is cancelled, failed, stale, not found or hits an I/O error. Each
     * case sets its own status, except cancelled or failed, which leave the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if(loader!=null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // Returns before the age check, so a cancelled or failed load never marks anything
                // STALE or FRESH.
                if (loader.isCancelled() || loader.hasFailed()) return result;
                long timestamp = loader.timestamp;
                if(maxAge>0) {
                    // now is read before loading, so load time doesn't count toward age. Example:
                    // maxAge 86,400,000 and a timestamp 90,000,000 ms before now gives STALE. A
                    // timestamp after now gives a negative age and is also STALE.
                    long age = (now-timestamp);
                    if(age<0 || age>maxAge) {
                        setStatus(PlaylistStatus.STALE);
                        return result;
                    }
                }
                // Status and AudioService are updated here, but the broadcast and the setting of
                // sCurrentPlaylist happen later in onHandleIntent, and only if not cancelled.
                result = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Swapping in a save loader makes onDestroy skip cancelling it while status is SAVING. Only a
     * successful save returns early; every other path falls through to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist!=null && filename!=null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if(this.loader!=null) {
                try {
                    this.loader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    this.broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

	private void broadcastPlaylistSaved(String filename) {
		Intent saved = new Intent();
		saved.setAction(BROADCAST_PLAYLIST_SAVED);
		saved.addCategory(Intent.CATEGORY_DEFAULT);
		saved.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(saved);
	}

	private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status as it stands at the time of the call, so it must be set before
        // broadcastError is called.
        error.putExtra(EXTRA_STATUS_CODE, status.name());
        if(filename!=null) error.putExtra(EXTRA_FILENAME, filename);
        if(playlistId!=null)  error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(error);
    }

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent notLoaded = new Intent();
		notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
        notLoaded.putExtra(EXTRA_STATUS_CODE, status.name());
        notLoaded.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(notLoaded);
	}

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent loaded = new Intent();
        loaded.setAction(BROADCAST_PLAYLIST_LOADED);
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        // Publishes the playlist as current before sending, so receivers that call
        // getCurrentPlaylist see the new one; playlist must be non-null because its id is read
        // below.
        sCurrentPlaylist = playlist;
        loaded.putExtra(EXTRA_FILENAME, filename);
        loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(loaded);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent loaded = new Intent();
        loaded.setAction(BROADCAST_PLAYLIST_EXPANDED);
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        // Same as in the loaded broadcast: the expanded playlist becomes current before receivers
        // are notified.
        sCurrentPlaylist = playlist;
        loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(loaded);
    }

    static Playlist getCurrentPlaylist() {
        return sCurrentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        sCurrentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN if no status has ever been written. Callers can use it from any component,
     * because it reads only the preferences file.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

    /**
     * commit writes synchronously, which is acceptable because setStatus is called on the worker
     * thread.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs!=null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor!=null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Updates memory first, so a broadcast sent right after carries the new status even before the
     * preferences write completes.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.saveStatus("STATUS", status);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

}
