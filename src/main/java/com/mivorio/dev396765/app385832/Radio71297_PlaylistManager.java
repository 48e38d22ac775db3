/*
 * Background intent service that loads a cached playlist file, expands the current playlist from
 * string-array resources and saves playlists, reporting each outcome as a local broadcast. Intents
 * run one at a time on the service's worker thread. CANCEL is caught earlier, in onStartCommand,
 * which flags the loader and builder through volatile fields. The loaded or expanded playlist is
 * kept in a static field that the expand and save actions read. Each step records a PlaylistStatus
 * both in a field and in shared preferences, so other components can query it through the static
 * status helpers.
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

public class Radio71297_PlaylistManager extends IntentService {

	/**
	 * Preferences file holding the last status written by setStatus; the static helpers read it
	 * without needing a service instance.
	 */
	private final static String SharedPrefsName = "com.mivorio.dev396765.app385832.Radio71297.PlaylistManager";
    
	// Intent actions handled by this service
	private final static String ACTION_LOAD_STRING = "com.mivorio.dev396765.app385832.Radio71297.PlaylistManager.action.LOAD";
	private final static String ACTION_EXPAND_STRING = "com.mivorio.dev396765.app385832.Radio71297.PlaylistManager.action.EXPAND";
	private final static String ACTION_SAVE_STRING = "com.mivorio.dev396765.app385832.Radio71297.PlaylistManager.action.SAVE";
	private final static String ACTION_CANCEL_STRING = "com.mivorio.dev396765.app385832.Radio71297.PlaylistManager.action.CANCEL";

	// Intent broadcasts sent by this service
	private final static String BROADCAST_PLAYLIST_LOADED_STRING = "com.mivorio.dev396765.app385832.Radio71297.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED_STRING = "com.mivorio.dev396765.app385832.Radio71297.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_SAVED_STRING = "com.mivorio.dev396765.app385832.Radio71297.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_ERROR_STRING = "com.mivorio.dev396765.app385832.Radio71297.PlaylistManager.broadcast.ERROR";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED_STRING = "com.mivorio.dev396765.app385832.Radio71297.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	// Preferences key of the stored status
	private final static String STATUS_VALUE = "STATUS";
	
	// Other intent strings used by this service
	private final static String EXTRA_FILENAME = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME";
	private final static String EXTRA_STATUS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS";
	private final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID";
	private final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private final static String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID";					

	public Radio71297_PlaylistManager() {
		super("Radio71297_PlaylistManager");
	}

	/**
	 * Shared leading part of every action and broadcast name declared here, so receivers can match
	 * them by prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev396765.app385832.Radio71297.PlaylistManager.";
	}

	// Status is stored by its PlaylistStatus enum name
	static PlaylistStatus getStatus(ContextWrapper context) {
		// With no stored value the result is UNKNOWN; stored values come from putStatus as enum
		// names, so valueOf maps them back to the same constant.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SharedPrefsName, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_VALUE)) {
				String name = prefs.getString(STATUS_VALUE, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(name);
			}
		}
		return status;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as both loading and saving, so during an expansion isLoading, isSaving
		// and isExpanding all return true.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	// Local broadcasts
	private LocalBroadcastManager localBroadcastManager;
	// Service object variables
	private volatile boolean cancelled; // Prevent loading and expanding if cancelled
	/**
	 * Loader and builder are created on the worker thread but cancelled from onStartCommand and
	 * onDestroy on the main thread, hence volatile; savePlaylist also reuses playlistLoader.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance: LOAD stores the loaded playlist, EXPAND reads
	 * and replaces it, SAVE reads it, and the accessors below expose it.
	 */
	static private Playlist currentPlaylist;

	/**
	 * The zero max age makes loadPlaylist accept a cached file of any age, unlike the one-day
	 * default used when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, final String filename) {
		Intent intent = new Intent(Radio71297_PlaylistManager.ACTION_LOAD_STRING, null, context,
				Radio71297_PlaylistManager.class);
		intent.putExtra(Radio71297_PlaylistManager.EXTRA_FILENAME, filename);
		// Maximum age of a cached playlist; 0 disables the age check.
		intent.putExtra(Radio71297_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel loading unless a save is in progress.
		if (status != PlaylistStatus.SAVING) {
			// savePlaylist stores its loader in this same field, so skipping this while SAVING
			// keeps a save's loader from being marked cancelled.
			if (playlistLoader != null) {
				if (playlistLoader.isRunning() || playlistLoader.isPending()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// Cancel a running expansion.
		if (playlistBuilder != null) {
			if (playlistBuilder.isRunning() || playlistBuilder.isPending()) {
				playlistBuilder.cancel();				
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the IntentService worker thread, one intent at a time; CANCEL does nothing here
		// because onStartCommand has already handled it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_STRING.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 86,400,000 ms (one day) when the extra is missing; createLoadIntent
				// always supplies 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				Playlist playlist = null;

				// A null or empty filename skips loading and reports ERROR_LOADING; after a load,
				// the cancel check turns any result into CANCELLED_LOADING with an error
				// broadcast.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Don't broadcast result if cancelled
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);						
						broadcastError(filename, null);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED_STRING);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast, so a receiver calling getCurrentPlaylist
						// already sees the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// The status extra tells why nothing was loaded: STALE, NOT_FOUND or
					// ERROR_LOADING from loadPlaylist, or still LOADING when the loader reported
					// failure without throwing.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED_STRING);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND_STRING.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				final Playlist unexpandedPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (unexpandedPlaylist != null) {
					playlistId = unexpandedPlaylist.id;
					// Each id is passed to getStringArray below, and 0 is not a valid resource id,
					// so the intent must supply all four.
					int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int trackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag set and a non-empty filename; a null filename passes
					// this test and is then rejected by savePlaylist, which reports ERROR_SAVING.
					final boolean saveAfterExpanding =
							(!"".equals(saveFilename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// Don't expand if cancelled
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);											
						broadcastError(null, unexpandedPlaylist.id);
						return;
					} else if (unexpandedPlaylist != null) {
						Resources res = this.getResources();
						if (res != null) {
							// The builder starts from the current playlist's id and title and
							// copies its link, description and category, then appends tracks built
							// from the four arrays.
							playlistBuilder = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.title);
							if (playlistBuilder != null) {
								final String[] trackFilenames = res.getStringArray(fileNamesResId);
								final String[] trackTitles = res.getStringArray(trackTitlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								playlistBuilder.link = unexpandedPlaylist.link;
								playlistBuilder.description = unexpandedPlaylist.description;
								playlistBuilder.title = unexpandedPlaylist.title;
								playlistBuilder.category = unexpandedPlaylist.category;
								expandedPlaylist = playlistBuilder.addTracks(trackFilenames, trackTitles, descriptions, trackTypes).build();
							}
						}
					}
					// Don't broadcast result if cancelled
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				        				
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(unexpandedPlaylist);

						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED_STRING);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the unexpanded one before the
							// broadcast, so a later SAVE or getCurrentPlaylist uses the expanded
							// version.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, saveFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);					
				}
			} else if (ACTION_SAVE_STRING.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever LOAD, EXPAND or setCurrentPlaylist last stored; if nothing is
				// stored, savePlaylist reports ERROR_SAVING.
				final Playlist playlistToSave = currentPlaylist;
				final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, saveFilename);
			} else if (ACTION_CANCEL_STRING.equals(action)) {
				// Handled in onStartCommand instead.
			}
		}		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Called on the main thread as each intent arrives, so a CANCEL reaches the loader and
		// builder while an earlier intent is still being handled on the worker thread.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL_STRING.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				stopSelf();
			}			
		}
		// The CANCEL intent is still passed to the superclass, which queues it; onHandleIntent
		// then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/** Loads a playlist from cache and returns it, or null if it is not available */
	private Playlist loadPlaylist(String playlistFileName, long nonCacheableTimespanMillisecs) {
		Playlist loadedPlaylist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		try {
			if (playlistLoader != null) {
				// The clock is read before loading, so age is measured from the start of the load;
				// a timestamp later than now gives a negative age, and such a file counts as
				// STALE.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, playlistFileName);
				// A cancelled or failed load returns null and leaves the status unchanged.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Example: with a limit of 86,400,000 ms, a file written two hours earlier has
					// an age of 7,200,000 and loads as FRESH, while one written 25 hours earlier
					// (90,000,000) is STALE and null is returned.
					long age = now - playlistLoader.timestamp;
					// Check not newer than now (e.g. not from a different time period)
					// and if cacheable, check age
					if (nonCacheableTimespanMillisecs <= 0 ||
							(age >= 0 && age <= nonCacheableTimespanMillisecs)) {
						loadedPlaylist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					} else {
						// Cached playlist file is stale (too old for caching).
						setStatus(PlaylistStatus.STALE);
					}
				}
			}	        
		    
		} catch (FileNotFoundException e) {
			// A missing file is reported as NOT_FOUND, apart from other I/O errors, which become
			// ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);					
		}
		catch(IOException e) {
		    e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);					
		}
		return loadedPlaylist;
	}

	private void savePlaylist(Playlist playlistToSave, String saveFilename) {
		if (playlistToSave != null && saveFilename != null && !"".equals(saveFilename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the shared field so cancel and onDestroy can reach it, and so onDestroy's
			// SAVING check applies to it.
			playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, saveFilename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(saveFilename);
				return;
			} catch(IOException e) {
			    e.printStackTrace();
			}
		}		
		// Reached on invalid input or after an IOException from save; the success path returns
		// early above.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(saveFilename, null);					
	}

	private void putStatus(final String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(SharedPrefsName, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so getStatus calls made after setStatus returns
				// read the new value.
				editor.commit();				
			}
		}
	}

	/**
	 * Set our local status value and store it globally in preferences.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// Broadcasts read this field for their status extra, so callers set the status before
		// broadcasting.
		status = newStatus;
		putStatus(STATUS_VALUE, newStatus);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED_STRING);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(savedIntent);
    }
	
	private void broadcastError(String playlistFileName, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR_STRING);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		// Filename and playlist id are added only when given, so receivers must allow either to be
		// absent.
		if (playlistFileName != null) {
			errorIntent.putExtra(EXTRA_FILENAME, playlistFileName);			
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(errorIntent);
    }
}
