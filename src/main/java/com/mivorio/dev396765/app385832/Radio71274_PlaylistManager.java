/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread, one
 * intent at a time, and keeps the current playlist in a static field shared across service
 * instances. Each step records a PlaylistStatus both in a volatile field and in private shared
 * preferences, so other components can poll it through readStatus and the isBusy helpers. Outcomes
 * go out as local broadcasts carrying the file name, the playlist id or the status name. Cancel
 * intents are acted on in onStartCommand on the main thread, flagging the running loader or
 * builder while the worker is still busy with an earlier intent.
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

public class Radio71274_PlaylistManager extends IntentService {
	
	/**
	 * Loader and builder are volatile because onStartCommand and onDestroy on the main thread mark
	 * them cancelled while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Set by a cancel intent and not reset anywhere in this class, so a later load or expand
	 * handled by the same instance also reports cancellation.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so the playlist outlives a single service instance; load and expand replace it, and
	 * save reads it.
	 */
	private static Playlist currentPlaylist; 
	
	public Radio71274_PlaylistManager() {
		super("Radio71274_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader doing a save is not marked cancelled here; the builder is cancelled whatever
		// the status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (builder != null && (builder.isRunning() || builder.isPending()))
			builder.cancel();
		
		super.onDestroy();
	}
	
	/**
	 * A max age of 0 means no age limit in loadPlaylist, so the stored file is used however old it
	 * is.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		Intent result = new Intent(ACTION_LOAD, null, context, Radio71274_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, playlistFileName);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}
	
	/**
	 * Returns the playlist only when loading succeeded and the file is young enough; otherwise
	 * returns null with status STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the loader
	 * was cancelled or reports failure.
	 */
	private Playlist loadPlaylist(String fileName, long maxLocalAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		
		Playlist result = null;
		if (loader != null)
			try {
				// The clock is read before loading, so the file's age is measured from the start
				// of the request.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled()) {
					if (!loader.hasFailed()) {
						// With the one-day limit of 86,400,000 ms, a file stamped 90,000,000 ms
						// ago is STALE; a timestamp in the future gives a negative age, which is
						// also STALE unless the limit is 0 or below.
						long localFileAge = now - loader.timestamp;
						if (maxLocalAgeMillis <= 0 || (localFileAge >= 0 && localFileAge <= maxLocalAgeMillis)) {
							result = loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(result);
						} else {
							setStatus(PlaylistStatus.STALE);
						}
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return result;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
	 * if the stored text is not an enum name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
		if (prefs != null) {
			String pref = prefs.contains(PREF_STATUS) ? prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()) : null;
			if (pref != null)
				result = PlaylistStatus.valueOf(pref);
		}
		
		return result;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * A null playlist or an empty or null name skips saving and goes straight to ERROR_SAVING and
	 * an error broadcast; an IOException from save ends the same way.
	 */
	private void savePlaylistFile(Playlist playlist, String fileName) {
		String saveError = null;
		
		if (playlist == null || fileName == null || "".equals(fileName))
			saveError = "No Name";
		else {
			setStatus(PlaylistStatus.SAVING);
			
			// Replacing the loader field here means onDestroy sees status SAVING and leaves this
			// loader alone.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null)
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				} catch (IOException e) {
					e.printStackTrace();
					saveError = e.toString();
				}
		}
		
		if (saveError != null) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * Keeps the in-memory status and the stored preference in step; after construction every
	 * status change in this class goes through here.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		storeStatus(PREF_STATUS, newStatus);
	}
	
	private void broadcastPlaylistSaved(String fileName) {
		broadcastIntent(ACTION_PLAYLIST_SAVED, fileName);
	}
	
	private void broadcastIntent(String action, String fileName) {
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * commit writes synchronously, so a readStatus call made after setStatus returns sees the new
	 * value.
	 */
	private void storeStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Receivers learn which step failed from the status name; the file name and the id are added
	 * only when they are non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			intent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist newValue) {
		currentPlaylist = newValue;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as busy for both loading and saving.
	 */
	static boolean isBusyLoading(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isBusySaving(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; createLoadIntent always sets 0.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_AS_MILLISECS);
				if (fileName != null && !"".equals(fileName)) {
					Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
					
					// Cancellation is checked before the result, so a playlist loaded just before
					// a cancel arrived is thrown away.
					if (cancelled || (loader != null && loader.isCancelled()) 
							|| (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before sending, so receivers can
							// read it through getCurrentPlaylist.
							currentPlaylist = loadedPlaylist;
							
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Null result without a cancel: the status from loadPlaylist (STALE,
						// NOT_FOUND, ERROR_LOADING or still LOADING) travels in the extra.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist existingPlaylist = currentPlaylist;
				if (existingPlaylist != null) {
					Playlist newPlaylist = null;
					String playlistId = existingPlaylist.id;
					boolean saveAfterExpanding = false;
					// Missing resource-id extras default to 0, and getStringArray throws
					// Resources.NotFoundException for id 0.
					int filesArray = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesArray = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsArray = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesArray = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// An empty name turns off saving after expanding, but a null name does not,
					// and savePlaylistFile then reports ERROR_SAVING.
					if (!"".equals(fileName)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existingPlaylist.id);
						return;
					} else if (existingPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The new playlist keeps the existing id and name, and the next lines
							// copy link, source, category and info, so only the tracks come from
							// the resource arrays.
							builder = new Playlist.PlaylistBuilder(existingPlaylist.id, existingPlaylist.name);
							if (builder != null) {
								String[] files = res.getStringArray(filesArray);
								String[] titles = res.getStringArray(titlesArray);
								String[] descriptions = res.getStringArray(descriptionsArray);
								String[] trackTypes = res.getStringArray(trackTypesArray);
								Playlist.PlaylistBuilder currentBuilder = builder;
								currentBuilder.link = existingPlaylist.link;
								currentBuilder.source = existingPlaylist.source;
								currentBuilder.category = existingPlaylist.category;
								currentBuilder.info = existingPlaylist.info;
								newPlaylist = currentBuilder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancel that arrived during building wins over a successfully built
					// playlist.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService is passed the old playlist object, before currentPlaylist
						// is replaced below.
						AudioService.onPlaylistExpanded(existingPlaylist);
						
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// Status then moves from EXPANDED to SAVING and on to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylistFile(newPlaylist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// A null current playlist makes savePlaylistFile report ERROR_SAVING.
				Playlist playlistToSave = currentPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylistFile(playlistToSave, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here; cancelling is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
				if (builder != null)
					builder.cancel();
				
				// stopSelf without a start id stops the service even with other intents queued,
				// and onDestroy then runs.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Every action and broadcast name is built from this prefix, which getActionPrefix exposes to
	 * callers.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev396765.app385832.Radio71274.PlaylistManager.";
	
	private static final String PREF_FILE_NAME = "com.mivorio.dev396765.app385832.Radio71274.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	private static final String EXTRA_PREFIX = "com.mivorio.dev396765.app385832.PlaylistManager.extra.";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	/**
	 * 86,400,000 ms; the int product fits below 2^31 before widening to long.
	 */
	private static final long ONE_DAY_AS_MILLISECS = 24 * 60 * 60 * 1000; // Hours * Minutes * Seconds * Milliseconds
}
