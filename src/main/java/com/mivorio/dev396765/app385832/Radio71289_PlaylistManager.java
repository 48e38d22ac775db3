/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts and a status value saved in shared
 * preferences. Load reads a file through a PlaylistLoader and keeps the result in a static current
 * playlist. Expand rebuilds that current playlist from string-array resources. Save writes the
 * current playlist to a file. A cancel intent is caught in onStartCommand on the main thread and
 * flags the active loader or builder, which the worker checks after each step; static helpers let
 * other components read the saved status and build a load intent.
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

public class Radio71289_PlaylistManager extends IntentService
{
    private static final String PACKAGE_NAME = "com.mivorio.dev396765.app385832";

    private static final String PREFS_NAME = PACKAGE_NAME + ".Radio71289.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    private static final String ACTION_CANCEL = PACKAGE_NAME + ".Radio71289.PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD = PACKAGE_NAME + ".Radio71289.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = PACKAGE_NAME + ".Radio71289.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = PACKAGE_NAME + ".Radio71289.PlaylistManager.action.SAVE";

    private static final String PLAYLIST_LOADED = PACKAGE_NAME + ".Radio71289.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_EXPANDED = PACKAGE_NAME + ".Radio71289.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = PACKAGE_NAME + ".Radio71289.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".Radio71289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ERROR = PACKAGE_NAME + ".Radio71289.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Shared by every instance and by the static accessors; replaced after each successful load or
     * expand, and read by expand and save.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the main thread cancels these while the worker thread runs them; during a
     * save, loader holds the object doing the write.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the saved status; sendError copies its name into the broadcast, so the status must
     * be set before sending.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio71289_PlaylistManager()
    {
        super("Radio71289_PlaylistManager");
    }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is not flagged, so the file write goes on; an expand is cancelled in
		// every state.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect at once instead of waiting behind the request the worker is handling.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, and onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day (1000*60*60*24 = 86,400,000 ms) when the extra is absent;
				// createLoadIntent passes 0, which turns the age check off.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAge);
				// A cancel can arrive while the file is being read, so any raised flag turns the
				// result into CANCELLED_LOADING even if a playlist was read.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						final Intent i = new Intent();
						i.setAction(PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast goes out so a receiver calling
						// getCurrentPlaylist gets this playlist.
						currentPlaylist = playlist;
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(i);
					}
				} else {
                    // EXTRA_STATUS carries whatever loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, so receivers can tell why nothing loaded.
                    final Intent i = new Intent();
                    i.setAction(PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = getCurrentPlaylist();
				Playlist expandedPlaylist = null;
				String id = null;
				boolean saveAfterExpanding = false;
                if (playlist != null) {
                	id = playlist.id;
    				// All four resource ids must be supplied; an id left at the default 0 makes
    				// getStringArray throw Resources.NotFoundException.
    				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename passes this test, so with the flag set, savePlaylist
                    // later rejects it and reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlist.id);
                        return;
                    } else {
                    	if (playlist != null) {
	                        final Resources res = getResources();
	                        if (res != null) {
	                            // The builder keeps the current playlist's id and title and copies
	                            // its author, image, description and link, so the expanded
	                            // playlist keeps the same id.
	                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
	                            if (expander != null) {
		                            final String[] files = res.getStringArray(filesResId);
		                            final String[] titles = res.getStringArray(titlesResId);
		                            final String[] descriptions = res.getStringArray(descriptionsResId);
		                            final String[] trackTypes = res.getStringArray(trackTypesResId);

		                            expander.author = playlist.author;
		                            expander.imageUrl = playlist.imageUrl;
		                            expander.description = playlist.description;
		                            expander.link = playlist.link;

		                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
	                            }
	                        }
                    	}
                    }
                    // Checked after building because onStartCommand may cancel the builder while
                    // tracks are being added.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, id);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            final Intent i = new Intent();
                            i.setAction(PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before broadcasting so receivers reading getCurrentPlaylist
                            // see the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, id);
                    }
                    return;
                }
                // Reached only when there is no current playlist, so the error carries no playlist
                // id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendError(null, id);
			} else if (ACTION_SAVE.equals(action)) {
	            setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist playlist = getCurrentPlaylist();
                savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * These static queries read the saved value rather than the field, so they work from any
	 * component without a reference to the running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		boolean isLoadingOrExpanding = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		return isLoadingOrExpanding;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(KEY_STATUS)) {
				// valueOf throws IllegalArgumentException if the stored text is not a
				// PlaylistStatus name.
				status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, status.name()));
			}
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

	private void putStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				// commit writes synchronously, so a readStatus call right after setStatus sees the
				// new value.
				edit.commit();
			}
		}
	}

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Stored in the field before loading starts so a cancel arriving meanwhile can flag it.
		Playlist.PlaylistLoader pl = loader = new Playlist.PlaylistLoader();
		if (pl == null) {
			return playlist;
		}
		try {
			// The time is taken before loading, so the age is measured from when the request
			// started, not after the read.
			long timeBeforeLoading = System.currentTimeMillis();
			pl.load(this, filename);
			if (pl.isCancelled() || pl.hasFailed()) {
				return playlist;
			}
			long age = timeBeforeLoading - loader.timestamp;
			// Example: with the one-day default and a loader timestamp 25 hours before the start,
			// age is 90,000,000 ms, above 86,400,000, so the status becomes STALE and null is
			// returned; a timestamp after the start gives a negative age and is also stale. A max
			// age of 0 or less skips the check.
			if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = pl.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
    }

    /**
     * Each status change goes to both the field and preferences, keeping broadcasts and the static
     * readers in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(KEY_STATUS, status);
    }

    private void sendPlaylistSaved(String filename)
    {
        final Intent i = new Intent();
        i.setAction(PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void sendError(String filename, String playlistId)
    {
        final Intent i = new Intent();
        i.setAction(ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which stage failed, for example ERROR_LOADING or
        // CANCELLED_EXPANDING.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist or a null or empty filename skips the write and falls through to
        // ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The writer goes into the loader field, and with status SAVING, onDestroy does not
            // flag it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                // After a write error, control falls through to the ERROR_SAVING report below.
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(filename, null);
    }

    /**
     * This is the shared prefix of the action and broadcast names; the extra keys use a shorter
     * prefix without the Radio71289 part.
     */
    public static String getPrefix() {
		return PACKAGE_NAME + ".Radio71289.PlaylistManager.";
	}

    static Intent createLoadIntent(Context context, String filename) {
        final Intent i = new Intent(ACTION_LOAD, null, context, Radio71289_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check, so a file of any age loads.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return i;    	
    }
}
