/*
 * Loads a playlist from a file, expands the current playlist with tracks taken from string-array
 * resources, and saves a playlist to a file, one queued intent at a time on the IntentService
 * worker thread. Results go out as local broadcasts. Each step's status is also written to private
 * SharedPreferences, so the static helpers can query progress from other components. The loaded or
 * expanded playlist is kept in a static field, so ACTION_EXPAND and ACTION_SAVE only work after a
 * load has set it. ACTION_CANCEL is handled in onStartCommand on the main thread, where it flags
 * the running loader or builder while the worker thread is busy.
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

public class Radio71294_PlaylistManager extends IntentService {
	private static final String PACKAGE_PREFIX = "com.mivorio.dev396765.app385832.Radio71294.PlaylistManager.";
	private static final String PREFERENCES_NAME = "com.mivorio.dev396765.app385832.Radio71294.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.mivorio.dev396765.app385832.PlaylistManager.extra.";
	private static final String STATUS_KEY = "STATUS";
	private static final String PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ERROR = PACKAGE_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
	/**
	 * 86,400,000 ms, computed in int arithmetic, which fits below 2^31. It is the default max age
	 * only when a load intent carries no max-age extra.
	 */
	private static final long ONE_DAY = 1000 * 60 * 60 *24;
	
	/**
	 * Static, so it outlives a single service instance and is shared by the static accessors and
	 * the worker thread without synchronization.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private LocalBroadcastManager broadcaster;

    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio71294_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
	
	/**
	 * Returns UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the
	 * stored text is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
    public static String getPackagePrefix() {
    	return PACKAGE_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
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

	public Radio71294_PlaylistManager() {
		super("Radio71294_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override 
	public void onDestroy() {
		// The loader is left alone while saving, so destroying the service does not mark an
		// in-progress save as cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && 
			(playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && 
			(playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY); 
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked only after loadPlaylist returns, so a load that
					// finished anyway is discarded once cancel has been requested.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || 
					    (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					// Reached for a null or empty filename extra.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				Playlist expanded = null;
				// Stays empty until a current playlist exists; error broadcasts carry it as the
				// playlist id.
				String playlistId = "";
				if (playlist != null)
				{   
					playlistId = playlist.id;
					// All four resource-id extras default to 0, and getStringArray throws
					// Resources.NotFoundException for an id that does not exist, so callers must
					// supply all four.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only the empty string is excluded here; a null filename still enables
					// saving, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (playlistExpander != null) {
								final String[] includedFiles = resources.getStringArray(filesResId);
								final String[] includedTitles = resources.getStringArray(titlesResId);
								final String[] includedDescriptions = resources.getStringArray(descriptionsResId);
								final String[] includedTrackTypes = resources.getStringArray(trackTypesResId);
							    playlistExpander.author = playlist.author;
								playlistExpander.imageUrl = playlist.imageUrl;
								playlistExpander.description = playlist.description;
								playlistExpander.link = playlist.link;
								expanded = playlistExpander.addTracks(includedFiles, includedTitles, includedDescriptions, includedTrackTypes).build();
							}
						}
					}
					// The builder can be cancelled from onStartCommand while addTracks or build
					// runs; a result built after that point is dropped.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						// Cancelled: do not save, broadcast results or update the current playlist.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expanded != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (expanded != null) {
								// AudioService receives the playlist as it was before expansion;
								// currentPlaylist is switched to the expanded one just below,
								// before the broadcast is sent.
								AudioService.onPlaylistExpanded(playlist);
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expanded;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
							// Saving follows the broadcast, so status moves EXPANDED, then SAVING,
							// then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expanded, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; if nothing has been loaded, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Runs on the main thread as soon as the intent arrives, not after the queued work
			// ahead of it. The intent is still passed to super, so it later reaches
			// onHandleIntent, where it does nothing.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
                if (playlistLoader != null) {
                	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                	playlistExpander.cancel();
                }
                stopSelf();
			}
		}
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Stores a fresh loader in playlistLoader so cancel and onDestroy can reach it. The loader's
     * timestamp is compared with the time taken before loading. For example, with a max age of
     * ONE_DAY and a timestamp two days old, ageMs is 172,800,000, which exceeds 86,400,000, so the
     * status becomes STALE and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist playlist = null;
    	playlistLoader = new Playlist.PlaylistLoader();
    	if (playlistLoader != null) {
            try {
    		    long currentTimeMs = System.currentTimeMillis();
				playlistLoader.load(this, filename);
	    		// A cancelled or failed loader returns null without changing the status.
	    		if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
	    			long lastLoadMs = playlistLoader.timestamp;		    			
		    		long ageMs = currentTimeMs - lastLoadMs;
		    		// A negative age (timestamp after the captured time) counts as stale unless
		    		// the max age is 0 or less.
		    		if (maxAgeMillisecs <= 0 || (ageMs >= 0 && ageMs <= maxAgeMillisecs)) {
		    			playlist = playlistLoader.getPlaylist(this);
	            		setStatus(PlaylistStatus.FRESH);
	            		AudioService.onPlaylistLoaded(playlist);
					} else {
		    			setStatus(PlaylistStatus.STALE);
					}
	    		}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	return playlist;
    }

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
    		return;
    	}
    	setStatus(PlaylistStatus.SAVING);
    	// Reuses the playlistLoader field; onDestroy checks the SAVING status to avoid cancelling
    	// this loader.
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
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the volatile field, which the broadcasts read, in step with the persisted value read
	 * by readStatus. commit writes synchronously, so other components see the new status at once.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS_KEY, status);
	}
		
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
		    SharedPreferences.Editor editor = prefs.edit();
		    if (editor != null) {
		        editor.putString(key, status.name());
		        editor.commit();
		    }
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is the only reason an error receiver gets; filename and playlist id
		// are added only when non-null.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

}
