/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus in a volatile
 * field and also in private SharedPreferences, so the static helpers such as isLoadingOrExpanding
 * can report progress without a service instance. The working playlist is a static field shared by
 * all instances: LOAD sets it, EXPAND reads it and replaces it with the expanded copy, and SAVE
 * writes it out, so EXPAND and SAVE rely on an earlier LOAD or setCurrentPlaylist. CANCEL is
 * caught in onStartCommand on the main thread so it can flag work that is already running in
 * onHandleIntent.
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
public class Radio71313_PlaylistManager extends IntentService {
	/**
	 * Also used as the SharedPreferences file name and as the root of the broadcast action names.
	 */
	static final String ACTION_PREFIX = "com.mivorio.dev396765.app385832.Radio71313.PlaylistManager";
    public static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    private static final String STATUS_KEY = "STATUS";
    private static final String PERSIST_PREFIX = ACTION_PREFIX;
    private static final String PREF_BROADCAST_PREFIX = PERSIST_PREFIX + ".broadcast";
	public static final String PLAYLIST_LOADED = PREF_BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	public static final String PLAYLIST_EXPANDED = PREF_BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = PREF_BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	public static final String PLAYLIST_NOT_LOADED = PREF_BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = PREF_BROADCAST_PREFIX + ".ERROR";
	
	// Extras use a prefix without the radio part
	private static final String EXTRA_PREFIX = "com.mivorio.dev396765.app385832.PlaylistManager.extra";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
	
	/**
	 * Written on the worker thread in onHandleIntent and read on the main thread by onStartCommand
	 * and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Static so the playlist outlives this instance, which IntentService stops once its queue is
     * empty between a LOAD and a later EXPAND or SAVE.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by CANCEL and never cleared, so later LOAD or EXPAND requests handled by this same
	 * instance are treated as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * A max age of 0 makes loadPlaylist accept the saved playlist whatever its timestamp, through
	 * the maxAge <= 0 branch.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Radio71313_PlaylistManager.ACTION_LOAD, null, context, Radio71313_PlaylistManager.class);
		intent.putExtra(Radio71313_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Radio71313_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

    /**
     * commit() writes synchronously, so the new status is stored before the broadcast that follows
     * setStatus, and a receiver calling getStatus sees it.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PERSIST_PREFIX, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status persisted by any instance and returns UNKNOWN until one has been saved.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PERSIST_PREFIX, MODE_PRIVATE);

        if (prefs != null && prefs.contains(STATUS_KEY)) {
            result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Gives ACTION_PREFIX plus the dot that every ACTION_ constant uses to continue it.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Radio71313_PlaylistManager() {
		super(Radio71313_PlaylistManager.class.getSimpleName());
	}

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent may be busy, so CANCEL must
        // be handled here to reach the running job. The intent is still passed to super, and
        // onHandleIntent then ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}

			// Stops the service once the current request ends, so requests still queued behind it
			// are not handled.
			stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
	public void onDestroy() {
		// While saving, playlistLoader holds the saver created in savePlaylist, so it is not
		// marked cancelled and the write can finish.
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
		if(intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default (1000*60*60*24 = 86,400,000 ms) applies only when the extra
				// is absent. createLoadIntent always puts 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L*60*60*24);
				Playlist playlist = null;
				
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Any of the three cancel sources takes priority, even over a successful load, so
				// a cancelled load never replaces the current playlist.
				if (!(cancelled ||
					(playlistLoader != null && playlistLoader.isCancelled()) ||
					(playlistExpander != null && playlistExpander.isCancelled()))) {
					if(playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast so that receivers
                            // calling getCurrentPlaylist get the new one.
                            setCurrentPlaylist(playlist);
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else {
						// EXTRA_STATUS carries whatever loadPlaylist recorded, for example STALE
						// when the saved copy is older than maxAge.
						Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = getCurrentPlaylist();
				Playlist expandedPlaylist = null;
				String playlistId = null;
				boolean saveAfterExpanding = false;

				if(playlist != null) {
					playlistId = playlist.id;

					// An extra left at its default of 0 makes getStringArray throw
					// Resources.NotFoundException, so all four array ids are required.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion needs both the flag and a filename. savePlaylist also
					// rejects a null filename.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (!cancelled) {
						if(playlist != null) {
							final Resources res = getResources();
							if(res != null) {
								// The builder starts from the current playlist's id and name and
								// copies its folder, options and info, so the expanded result
								// keeps the same id.
								playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
								if(playlistExpander != null) {
									final String[] files = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descriptionsResId);
									final String[] trackTypes = res.getStringArray(trackTypesResId);
									playlistExpander.folder = playlist.folder;
									playlistExpander.name = playlist.name;
									playlistExpander.options = playlist.options;
									playlistExpander.info = playlist.info;
									expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// A CANCEL that arrives while addTracks runs leaves the expander cancelled, and
				// this branch reports CANCELLED_EXPANDING. A null Resources leaves
				// expandedPlaylist null, which gives ERROR_EXPANDING.
				if (playlistExpander == null || !playlistExpander.isCancelled()) {
					if(expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // From here a SAVE request writes the expanded version.
                            setCurrentPlaylist(expandedPlaylist);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}

						// Runs on the same worker thread after the broadcast, so the status goes
						// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if(saveAfterExpanding) {
							final String filename = intent.getStringExtra(EXTRA_FILENAME);
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
            else if(ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever getCurrentPlaylist holds. A null playlist or a missing filename
                // ends in ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
		}
    }
	
	/**
	 * Keeps the loader in a field so CANCEL can reach it. Returns a playlist only when the load
	 * was not cancelled, did not fail and is fresh; otherwise it returns null after recording a
	 * status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
        PlaylistStatus status = null;
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
            try {
                // Taken before load(), so the time spent loading is not counted in the age.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {
                    long age = now - playlistLoader.timestamp;
                    // With maxAge 86,400,000, a timestamp 2 hours old gives an age of 7,200,000,
                    // which is FRESH; one 25 hours old is STALE. A negative age, from a timestamp
                    // later than now, is also STALE.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        status = PlaylistStatus.STALE;
                    }
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so this catch must come first to give
                // NOT_FOUND.
                status = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ex) {
                ex.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }

            // Stays null on success, where FRESH is already set, and when the loader was cancelled
            // or failed without an exception; in those cases the stored status is left as it is.
            if (status != null) {
                setStatus(status);
            }
        }

		return playlist;
	}

    /**
     * Every failure, including a null playlist or a null or empty filename, falls through to
     * ERROR_SAVING and an error broadcast. Success returns early.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);

                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

	/**
	 * Updates the field, which broadcasts read for EXTRA_STATUS, and the persisted copy that
	 * getStatus reads.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
        saveStatus(STATUS_KEY, status);
	}

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

	/**
	 * Sends the field's current status, so callers call setStatus first, as each one here does.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
}
