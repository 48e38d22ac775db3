/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND rebuilds the current playlist with tracks taken from string-array resources, and
 * SAVE writes the current playlist to a file. The static currentPlaylist carries a loaded result
 * into later expand and save requests, so EXPAND and SAVE depend on an earlier successful load in
 * the same process. Each step records a PlaylistStatus both in an instance field and in private
 * SharedPreferences, where the static readStatus helpers read it without reaching the service.
 * Results go out as local broadcasts whose extras carry the file name, playlist id or status.
 * CANCEL is acted on in onStartCommand on the main thread so that it reaches work already running.
 */
package com.mivorio.dev396765.app385832;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev396765.app385832.Playlist.PlaylistBuilder;
import com.mivorio.dev396765.app385832.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio114678_PlaylistManager extends IntentService {
	private static final String PACKAGE = "com.mivorio.dev396765.app385832.Radio114678";
	private static final String APP_PACKAGE = "com.mivorio.dev396765.app385832";

    /**
     * Intent actions handled by onHandleIntent; of these, only LOAD has a factory method here.
     */
    private static final String ACTION_LOAD = PACKAGE + ".PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = PACKAGE + ".PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = PACKAGE + ".PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = PACKAGE + ".PlaylistManager.action.CANCEL";

    /**
     * Local broadcast actions sent from the worker thread; the error and not-loaded broadcasts
     * carry the status name in EXTRA_STATUS so receivers can tell which outcome happened.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = PACKAGE + ".PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = APP_PACKAGE + ".PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = APP_PACKAGE + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = APP_PACKAGE + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = APP_PACKAGE + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = APP_PACKAGE + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = APP_PACKAGE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = APP_PACKAGE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = APP_PACKAGE + ".PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = APP_PACKAGE + ".PlaylistManager.extra.STATUS";

    /**
     * Preferences file that holds the last status under KEY_STATUS; KEY_PREFIX is used here only
     * through getKeyPrefix.
     */
    private static final String PREFS_NAME = PACKAGE + ".PlaylistManager";
    private static final String KEY_PREFIX = PACKAGE + ".PlaylistManager.";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Static so that the playlist from a LOAD outlives the service instance and is still there for
     * a later EXPAND or SAVE; after a successful EXPAND it is replaced by the expanded playlist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing resets it, so it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;

    /**
     * Builder and loader are kept in fields so that onStartCommand and onDestroy can cancel them
     * from the main thread; playlistFile is replaced by each load and by each save.
     */
    private volatile PlaylistBuilder playlistBuilder;

    private volatile PlaylistLoader playlistFile;

    private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the persisted status, used for broadcast extras and for the check in
     * onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public static String getKeyPrefix() {
        return KEY_PREFIX;
    }

    /**
     * Max age 0 turns off the staleness check in loadPlaylist, so any file that loads is accepted
     * whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio114678_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio114678_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving; all three helpers read the
     * persisted status, so any component with a ContextWrapper can ask.
     */
    static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when no status has been written yet. A stored string must be a PlaylistStatus
	 * constant name, or valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			String statusAsString = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusAsString);
		}
		return result;
	}

	public Radio114678_PlaylistManager() {
		super("Radio114678_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService handles intents one at a time on its worker, so CANCEL is acted on here,
		// on the main thread, to reach a load or an expansion already under way; the intent still
		// goes to super and is then ignored by onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) playlistFile.state = PlaylistLoader.LoaderState.CANCELLED;
			if (playlistBuilder != null) playlistBuilder.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra the max age is 24 hours (86,400,000 ms); createLoadIntent always
			// supplies 0 instead.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600000);
			Playlist playlist = null;
			// A null or empty name fails at once with ERROR_LOADING, and a null name adds no
			// filename extra to the error broadcast.
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
			}
			else {
				playlist = loadPlaylist(fileName, maxAge);
				// Cancellation may come from the flag or from either worker object, and it is
				// checked before the null result because a cancelled load also returns null.
				if (cancelled || 
                    ((playlistFile != null) && (playlistFile.isCancelled())) || 
                    ((playlistBuilder != null) && (playlistBuilder.isCancelled()))
                    ) 
                {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
                else if (playlist == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(broadcastIntent);
                }
                else {
					// currentPlaylist is set before the broadcast goes out, so receivers can read
					// it through getCurrentPlaylist.
					if (playlist != null) {
					    Intent broadcastIntent = new Intent();
					    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    currentPlaylist = playlist; // Remember the Playlist
					    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					    broadcastManager.sendBroadcast(broadcastIntent);
					}
                }
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Works only on a playlist left by an earlier LOAD; if there is none, the outer else
            // reports ERROR_EXPANDING with no ids.
            Playlist playlist = currentPlaylist;
            Playlist playlistExpanded = null;
            String playlistId = null;
            if (playlist != null) {
                playlistId = playlist.id;
                // Each id must name a string-array resource; a missing extra defaults to 0.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
		// A null filename passes this test, so a save is attempted and savePlaylist rejects it
		// with ERROR_SAVING; an empty filename turns saving off.
		final boolean saveAfterExpanding = (!"".equals(fileName)
				&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
		if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlist.id);
			return;

		}
                else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        playlistBuilder = new PlaylistBuilder(playlist.id, playlist.title);
                        PlaylistBuilder pb = playlistBuilder;
			if (pb != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            pb.description = playlist.description;
                            pb.imageUrl = playlist.imageUrl;
                            pb.author = playlist.author;
                            pb.options = playlist.options;
                            // Tracks come from the four parallel arrays, while the header fields
                            // are copied from the loaded playlist.
                            playlistExpanded = pb.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // onStartCommand can cancel the builder during addTracks or build, so cancellation
                // is checked before the result is used.
                if ((playlistBuilder != null) && (playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlistExpanded != null) {
                    // The status stays EXPANDED unless a save follows, which moves it to SAVING
                    // and then to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
					if (playlistExpanded != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlistExpanded; // Remember the expanded Playlist
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);
						broadcastManager.sendBroadcast(broadcastIntent);

					}
					if (saveAfterExpanding) {
                        savePlaylist(playlistExpanded, fileName);
						return;
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whichever playlist is current, loaded or expanded; a null playlist or a
            // missing filename gives ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
		else if (ACTION_CANCEL.equals(action)) {
            // already handled in onStartCommand
        }
    }

    

    /**
     * Returns the playlist only when the file loads, is neither cancelled nor failed, and is
     * fresh; otherwise it returns null, with the status set to say why. For example, with maxAge
     * 86,400,000 and a file timestamp 90,000,000 ms in the past, diffTimeMs exceeds maxAge and the
     * status becomes STALE; a timestamp in the future gives a negative diff and is stale as well.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        playlistFile = new PlaylistLoader();
        PlaylistLoader pl = playlistFile;
        if (pl != null) {
            // FileNotFoundException is a subclass of IOException, so its catch comes first and
            // reports NOT_FOUND rather than ERROR_LOADING.
            try {
                // The time is taken before loading, so the age is measured from when the request
                // started.
                long currentTimeMs = System.currentTimeMillis();
                pl.load(this, fileName);
                if (!playlistFile.isCancelled()) {
                    if (!playlistFile.hasFailed()) {
                        long diffTimeMs = currentTimeMs - playlistFile.timestamp;
						if(maxAge > 0 && (diffTimeMs < 0 || diffTimeMs > maxAge)) {
                            setStatus(PlaylistStatus.STALE);
						}
                        else {
                            playlist = playlistFile.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    }
                }
            }
            catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Each path ends in a status and a broadcast: SAVED with a saved broadcast on success, or
     * ERROR_SAVING with an error broadcast. The new loader wraps the playlist for writing and
     * replaces playlistFile, so onDestroy sees it while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        PlaylistStatus status = PlaylistStatus.ERROR_SAVING;
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(status);
            broadcastError(fileName, null);
            return;
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new PlaylistLoader(playlist);
            PlaylistLoader pl = playlistFile;
            if (pl == null) {
                return;
            }
            try {
                pl.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				return;
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
		// Reached only when save throws IOException.
		setStatus(status);
		broadcastError(fileName, null);
    }

    /**
     * The field and the preferences are updated together, so the in-process value matches what
     * readStatus returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus(KEY_STATUS, newStatus);
    }

    private void putStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, newStatus.name());
				// commit writes synchronously, so the new status is stored before the broadcast
				// that usually follows.
				edit.commit();
            }
        }

    }

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Attaches the current status, so callers set the status before calling this; the filename and
	 * id extras are added only when they are non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
    
    @Override
    public void onDestroy() {
		// While the status is SAVING the loader is left alone so that its write is not marked
		// cancelled; otherwise a pending or running loader is marked CANCELLED, and a pending or
		// running builder is cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null) {
			if (playlistFile.isRunning() || playlistFile.isPending()) {
				playlistFile.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
        super.onDestroy();
    }


}
