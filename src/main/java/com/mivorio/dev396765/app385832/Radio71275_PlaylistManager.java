/*
 * Background service that loads a playlist file, expands the current playlist with tracks read
 * from resource string arrays, and saves a playlist to a file, handling one intent at a time on
 * the IntentService worker thread. Each step is recorded by setStatus in a volatile field and in
 * private shared preferences, so other components can query it through the static helpers. Results
 * go out as local broadcasts: loaded, not loaded, expanded, saved, or an error that carries the
 * status name. The last loaded or expanded playlist is held in a static field. A cancel intent is
 * handled in onStartCommand, before queuing, so it can flag the loader and builder of a running
 * job.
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

public class Radio71275_PlaylistManager extends IntentService {
	

	/**
	 * Set in onCreate, and every broadcast helper uses it.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Holds the same value that setStatus writes to preferences. broadcastError and the not-loaded
	 * broadcast report its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The loader, builder and cancelled fields are volatile because onStartCommand and onDestroy
	 * touch them on the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Set by a cancel intent. Nothing here clears it, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives the service instance. A successful load or expand replaces it, and
	 * ACTION_SAVE writes it.
	 */
	private static Playlist currentPlaylist = null;

	
	private static final String PREF_NAME = "com.mivorio.dev396765.app385832.Radio71275.PlaylistManager";
	private static final String ACTION_LOAD = "com.mivorio.dev396765.app385832.Radio71275.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev396765.app385832.Radio71275.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev396765.app385832.Radio71275.PlaylistManager.action.SAVE";
	private static final String EXTRA_FILENAME = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID";

	private static final String ACTION_CANCEL = "com.mivorio.dev396765.app385832.Radio71275.PlaylistManager.action.CANCEL";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Used only when a load intent lacks the max-age extra. buildLoadIntent always supplies 0,
	 * which disables the age check.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 24 hours
	private static final String BROADCAST_ERROR = "com.mivorio.dev396765.app385832.Radio71275.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev396765.app385832.Radio71275.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app385832.Radio71275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String KEY_STATUS = "STATUS";

	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app385832.Radio71275.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev396765.app385832.Radio71275.PlaylistManager.broadcast.PLAYLIST_SAVED";

	

	public Radio71275_PlaylistManager() {
		super("Radio71275_PlaylistManager");
	}


	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
		
	}

	/**
	 * Accepts the loaded file only if its stored timestamp is not later than now and is at most
	 * maxAgeMillisecs old; a limit of zero or less accepts any age. With a 24-hour limit, a
	 * timestamp 25 hours old gives STALE and null, while one 2 hours old gives FRESH, the
	 * playlist, and an AudioService notification. A missing file gives NOT_FOUND and other I/O
	 * errors give ERROR_LOADING. A loader that reports cancelled or failed returns null and leaves
	 * the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		// Kept in the field so that onDestroy and a cancel intent can mark it cancelled while load
		// runs.
		loader = new Playlist.PlaylistLoader();
        if (loader != null) {
		    try {
                // Taken before loading, so the time spent reading the file does not count toward
                // the age.
                long now = System.currentTimeMillis();
			    loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long offset = now - loader.timestamp;
                    if ((maxAgeMillisecs <= 0) || 
                        ((offset >= 0) && (offset <= maxAgeMillisecs))) {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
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
		return result;
	}


	/**
	 * Gives UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the stored
	 * string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(KEY_STATUS)) {
				result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return result;
	}


	/**
	 * Builds an explicit intent for this service. The load itself runs later on the worker thread
	 * and reports back by broadcast.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Radio71275_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no age limit
		return result;
	}
	
	
	/**
	 * These checks read the persisted status, so they work from any component even when no service
	 * instance exists. A status left by an ended process stays until the next setStatus.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }
	
	
    /**
     * While the status is SAVING, the loader is left alone so a save in progress is not marked
     * cancelled. A running or pending builder is cancelled in every case.
     */
    @Override
	public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && 
                (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((builder != null) &&
            (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
		super.onDestroy();
    }
	
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while an
	 * earlier intent is still being handled. The cancel intent still goes to super and is queued,
	 * and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;				
				if (loader != null) {
					// onHandleIntent checks loader.isCancelled() after loading and reports
					// CANCELLED_LOADING.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;					
				}
                if (builder != null) {
                    builder.cancel();
                }
				// Stopping leads to onDestroy, which cancels the loader and builder again if they
				// are still running or pending.
				stopSelf();
			}
		}		
		return super.onStartCommand(intent, flags, startID);
	}

	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Stored before the filename is checked, so a null or empty name moves from
				// LOADING straight to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = 
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);					
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation wins over any result. Even a loaded playlist is dropped if the
					// flag, the loader, or a builder left from an earlier expand reports
					// cancelled.
					if (cancelled || 
                        ((loader != null) && loader.isCancelled()) ||
                        ((builder != null) && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						Intent broadcastIntent;
						if (playlist != null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        // The static playlist is replaced only on a successful load and before
	                        // the broadcast, so receivers can fetch it with getCurrentPlaylist.
	                        currentPlaylist = playlist;
	                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);							
						}
					} else {
						// Reached for a stale file, a missing file, an I/O error, or a loader that
						// failed. The status extra tells these apart, and LOADING means the loader
						// failed without an exception.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Builds a new playlist from the static current one plus tracks from four parallel
				// string-array resources, copying its options, annotation and info.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist result = null;
				Playlist source = currentPlaylist;
				// This local String holds the source ID and hides the static field of the same
				// name, which is why the result is later assigned through the class name.
				String currentPlaylist = null;
				if (source != null) {
					currentPlaylist = source.id;
					
					// All four IDs must name string-array resources. An absent extra yields 0,
					// which getStringArray rejects with Resources.NotFoundException.
					final int filesResID = 
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a filename other than the empty string. A null
					// filename still passes this test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = ((!"".equals(filename)) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// A cancel that arrived before this point stops the expand before anything is
					// built.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else if (source != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Kept in the field so that a cancel intent or onDestroy can call
							// cancel on it while the build runs.
							builder = new Playlist.PlaylistBuilder(source.id, source.name);
							if (builder != null) {
						        final String[] files = resources.getStringArray(filesResID);
						        final String[] titles = resources.getStringArray(titlesResID);
						        final String[] descriptions = resources.getStringArray(descriptionsResID);
						        final String[] trackTypes = resources.getStringArray(trackTypesResID);
						        builder.options = source.options;
						        builder.options = source.options;
						        builder.annotation = source.annotation;
						        builder.info = source.info;
							    result = builder
							        .addTracks(files, titles, descriptions, trackTypes)
							        .build();
							}
						}
					}
					// A cancelled builder overrides any built result; result is checked only when
					// the builder was not cancelled.
					if ((builder != null) && (builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist);
					} else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService is given the source playlist, not the expanded result.
						AudioService.onPlaylistExpanded(source);
						
						if (result != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        // Replacing the static playlist before the broadcast means a later
	                        // ACTION_SAVE writes the expanded version.
	                        Radio71275_PlaylistManager.currentPlaylist = result;
	                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs on this same worker thread after the expanded broadcast,
						// so the status goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(result, filename);
						}
						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylist);						
					}
				} else {
					// There is no current playlist to expand, so the error broadcast carries
					// neither a filename nor a playlist ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever static playlist is current. With none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);				
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
			}
		}		
	}


	/**
	 * Writes the playlist through a PlaylistLoader that wraps it. A null playlist, a null or empty
	 * filename, or an IOException ends in ERROR_SAVING and an error broadcast. Success sets SAVED
	 * and sends the saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null) {
			if ((filename != null) && (!"".equals(filename))) {
				setStatus(PlaylistStatus.SAVING);
				
				// Replacing the loader field means onDestroy sees this loader, and it is spared
				// there only while the status is SAVING.
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader != null) {
					try {
						loader.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);
						saved = true;
						broadcastPlaylistSaved(filename);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}			
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);		
		}
	}


	/**
	 * Reports the current status name, so callers set the specific error status first. The
	 * filename and ID are added only when non-null: load and save errors pass a filename, expand
	 * errors a playlist ID.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}


	/**
	 * Persists each transition so the static queries in other components see it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		storeStatus(KEY_STATUS, status);
	}

	
	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = 
			getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = 
			(prefs == null) ? null : prefs.edit();
		if (editor != null) {
			editor.putString(key, status.name());
			// commit writes synchronously, so the status is stored before the next step or
			// broadcast on this thread.
			editor.commit();
		}
	}

	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	/**
	 * Returns PREF_NAME with a trailing dot, which differs from the name passed to
	 * getSharedPreferences in this class.
	 */
	public static String getPrefsName() {
		return PREF_NAME + ".";
	}


}
