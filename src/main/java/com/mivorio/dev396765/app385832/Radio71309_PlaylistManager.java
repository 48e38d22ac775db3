/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a local broadcast carrying the
 * filename, playlist id or status. Each step records a PlaylistStatus both in a field and in
 * private shared preferences, so other components can poll it through readStatus and its helpers.
 * The loaded or expanded playlist is kept in a static field that later expand and save requests
 * read, so an expand only works after a load or a setCurrentPlaylist call. Cancel requests are
 * caught in onStartCommand on the main thread, which flags the loader and expander; the worker
 * checks those flags after loading and around expanding.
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
 * Intent service that manages the loading, expanding and saving of a playlist.
 */
public class Radio71309_PlaylistManager extends IntentService {
	/**
	 * Mirrors the last status written by setStatus; it is read on the main thread by onDestroy and
	 * copied into broadcasts, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager mLocalBroadcastManager;
	/**
	 * Replaced on every load and every save; onStartCommand and onDestroy mark it cancelled from
	 * the main thread while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Created once per expand request and cancelled from the main thread through cancel().
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a cancel request; a load checks it after loading returns, and an expansion
	 * checks it before building.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a single service instance; loads and expands replace it, while expand
	 * and save read it.
	 */
	private static Playlist currentPlaylist;
		
	// Actions/Intents
	
	private static final String ACTION_PREFIX = "com.mivorio.dev396765.app385832.Radio71309.PlaylistManager."; 
	public static String getActionPrefix() { return ACTION_PREFIX; }
	
	/** Name of the shared preferences holding the stored status. */
	private static final String PREFS_NAME = "com.mivorio.dev396765.app385832.Radio71309.PlaylistManager";
	
	/**
	 * Handled by onHandleIntent, except CANCEL, which takes effect in onStartCommand.
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Sent only through the local broadcast manager; NOT_LOADED and ERROR carry EXTRA_STATUS with
	 * the status name.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// Extras
	
	public static final String EXTRA_FILENAME = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/** Used when sending a broadcast. */
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID";
	/** Used when sending a broadcast. */
	public static final String EXTRA_STATUS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS";
	/** The maximum age of the loaded playlist, in milliseconds */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS";
		
	public Radio71309_PlaylistManager() {
		super("Radio71309_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio71309_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() { return Radio71309_PlaylistManager.currentPlaylist; }
	
	/**
	 * These helpers read the stored preference rather than the field, so callers outside the
	 * service see the last status even when no service instance is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/** Reads the last stored status from the shared preferences. */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((sharedPreferences != null) && sharedPreferences.contains("STATUS")) {
			// Returns UNKNOWN when nothing is stored; the stored string must be a PlaylistStatus
			// name because valueOf rejects any other value.
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	} 
		
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Radio71309_PlaylistManager.ACTION_LOAD, null, context, Radio71309_PlaylistManager.class);
		intent.putExtra(Radio71309_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
		// however old it is.
		intent.putExtra(Radio71309_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Initialize the service.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, since every broadcast goes through it.
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is left alone while saving because savePlaylist stores its saving loader in
		// the same field, so a save in progress is not marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			// Cancel the loader
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// Cancel the expander
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String playlist = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit defaults to one day: 24 × 60 × 60 × 1000 =
				// 86,400,000 ms.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
				if ((playlist != null) && !"".equals(playlist)) {
					Playlist loadedPlaylist = loadPlaylist(playlist, maxAgeMillis);
					// Broadcast a message
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlist, null);
					} else if (loadedPlaylist != null) {
						// Broadcast a message indicating that the playlist was loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting so receivers that call getCurrentPlaylist
						// already see the new playlist.
						setCurrentPlaylist(loadedPlaylist);
						broadcastIntent.putExtra(EXTRA_FILENAME, playlist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						mLocalBroadcastManager.sendBroadcast(broadcastIntent);
					} else {
						// Broadcast a message indicating that the playlist was not loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status explains the failure: STALE, NOT_FOUND, ERROR_LOADING, or
						// still LOADING when the loader reported failure without throwing.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, playlist);
						mLocalBroadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// Reached for a null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlist, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expand the playlist
				Playlist playlistToExpand = getCurrentPlaylist();
				if (playlistToExpand != null) {
					String originalPlaylistId = playlistToExpand.id;
					Playlist expandedPlaylist = null;
					// Each of the four array ids must be supplied; with the default 0,
					// getStringArray throws Resources.NotFoundException.
					int filesArrayResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesArrayResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsArrayResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesArrayResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename still passes this test when the flag is set, and then
					// ends as ERROR_SAVING inside savePlaylist.
					boolean savePlaylist = (!"".equals(playlistFile) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// A cancel that arrived before building stops here, before any expander is
					// created.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Note: This instance can be cancelled from onStartCommand() or onDestroy()
							expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
							if (expander != null) {
								String[] filenames = resources.getStringArray(filesArrayResourceId);
								String[] titles = resources.getStringArray(titlesArrayResourceId);
								String[] descriptions = resources.getStringArray(descriptionsArrayResourceId);
								String[] trackTypeNames = resources.getStringArray(trackTypesArrayResourceId);
								// Copy the source playlist's properties to the builder
								expander.description = playlistToExpand.description;
								expander.imageUrl = playlistToExpand.imageUrl;
								expander.author = playlistToExpand.author;
								expander.link = playlistToExpand.link;
								expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypeNames).build();
							}
						}
					}
					// Catches a cancel that came in from the main thread while addTracks or build
					// was running.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Hand the source playlist to the audio service
						AudioService.onPlaylistExpanded(playlistToExpand);
						// Broadcast a message indicating that the playlist was expanded
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting so receivers see the expanded playlist
							// through getCurrentPlaylist.
							setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							mLocalBroadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs after the EXPANDED broadcast, so listeners get EXPANDED
						// first and then SAVED or ERROR.
						if (savePlaylist) {
							savePlaylist(expandedPlaylist, playlistFile);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever getCurrentPlaylist holds; a null playlist or filename ends as
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlistToSave = getCurrentPlaylist();
				savePlaylist(playlistToSave, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// See if we have been asked to cancel either a load or expansion
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			// Abandon the loading and/or expansion
			cancelled = true;
			// onStartCommand runs on the main thread while the worker may still be inside
			// onHandleIntent, so these flags reach a load or expansion that is already running.
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Kill the service
			stopSelf();
		}
		// The cancel intent is still passed on and queued, and onHandleIntent treats it as a
		// no-op.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Writes the field and the preferences together so broadcasts and readStatus report the same
	 * status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus("STATUS", status);
	}

	private void storeStatus(String keyName, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(keyName, status.name());
				// commit writes synchronously, so a readStatus call right after sees the new
				// value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns the playlist only when it loads without cancel or failure and is fresh enough;
	 * otherwise it returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Note: This instance can be cancelled from onStartCommand() or onDestroy()
		loader = new Playlist.PlaylistLoader();
		Playlist loadedPlaylist = null;
		if (loader != null) {
			try {
				// Load the playlist
				long startTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Check if the playlist is stale
					boolean maxAgeExceeded = false;
					if (maxAgeMillis > 0L) {
						// Age is measured from when the load started. Example: a start of 10,000
						// and a stored timestamp of 2,000 give 8,000 ms, which is stale under a
						// 5,000 ms limit; a negative age means the stored timestamp lies in the
						// future.
						long ageMillis = startTimeMillis - loader.timestamp;
						if ((ageMillis < 0L) || (ageMillis > maxAgeMillis)) { // Also check for clock change
							maxAgeExceeded = true;
							setStatus(PlaylistStatus.STALE);
						}
					}
					if (!maxAgeExceeded) {
						loadedPlaylist = loader.getPlaylist(this);
						// Update status and hand the playlist to the audio service
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}
			} catch (FileNotFoundException fileNotFoundException) {
				// Translate file not found exceptions into a specific error
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioException){
				// FileNotFoundException extends IOException, so the catch above must come first to
				// produce NOT_FOUND rather than ERROR_LOADING.
				ioException.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Any failure, whether a null playlist, a null or empty filename, or an IOException from save,
	 * ends as ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			// Save the playlist to the filesystem
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					success = true;
					// SAVED is set before the broadcast so the stored status already reflects the
					// outcome.
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename); 
				} catch (IOException ioException) {
					ioException.printStackTrace();
				}
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		mLocalBroadcastManager.sendBroadcast(broadcastIntent);
	}
		
	/**
	 * Carries the current status field, so callers set the failure status first; a null filename
	 * or id is left out of the extras.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast an error message
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		mLocalBroadcastManager.sendBroadcast(broadcastIntent);
	}

}
