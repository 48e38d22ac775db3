/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * The result is kept in a static playlist shared with callers, and each outcome is reported
 * through local broadcasts. Every step records its status both in a volatile field and in private
 * shared preferences, so other components can poll progress through the static status helpers
 * without binding to the service. A typical flow is LOAD, which reads a stored playlist, then
 * EXPAND, which rebuilds currentPlaylist from string-array resources and can chain a save. Cancel
 * requests skip the queue: onStartCommand handles them on the main thread while a queued request
 * may still be running.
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

public class Radio71318_PlaylistManager extends IntentService {


	///////////////////////////////////////////////////////////////////////////
	// ACTION used to load a playlist.
	private static final String ACTION_LOAD = getIntentActionPrefix() + "action.LOAD";
	// Optional parameter giving the maximum age of the stored playlist; an
	// older one is treated as stale.
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// This parameter is mandatory. It describes where to get the playlist.
	private static final String EXTRA_FILENAME = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME";

	///////////////////////////////////////////////////////////////////////////
	// BROADCAST when we have successfully loaded a playlist. The playlist
	// is available in the currentPlaylist member.
	private static final String BROADCAST_PLAYLIST_LOADED = getIntentActionPrefix() + "broadcast.PLAYLIST_LOADED";
	// This parameter lists the playlist's ID
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID";

	///////////////////////////////////////////////////////////////////////////
	// BROADCAST when we were unable to load a playlist. This leaves the
	// current playlist in the currentPlaylist member untouched.
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getIntentActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	// This parameter states what the playlist manager's status is set to
	private static final String EXTRA_STATUS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS";


	///////////////////////////////////////////////////////////////////////////
	// ACTION used to expand the current playlist (typically retrieved using
	// the LOAD action) into a full playlist built from resource arrays.
	private static final String ACTION_EXPAND = getIntentActionPrefix() + "action.EXPAND";
	// These parameters are the resource IDs of the string arrays used to
	// expand the playlist.
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	// This parameter tells us if the expanded playlist should be saved after
	// it is expanded. The default is false.
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	///////////////////////////////////////////////////////////////////////////
	// BROADCAST when we have successfully expanded a playlist. The playlist
	// is available in the currentPlaylist member.
	private static final String BROADCAST_PLAYLIST_EXPANDED = getIntentActionPrefix() + "broadcast.PLAYLIST_EXPANDED";


	///////////////////////////////////////////////////////////////////////////
	// ACTION used to save the current playlist.
	// EXTRA_FILENAME describes where to save the playlist.
	private static final String ACTION_SAVE = getIntentActionPrefix() + "action.SAVE";


	///////////////////////////////////////////////////////////////////////////
	// ACTION used to cancel a load, expand in progress.
	private static final String ACTION_CANCEL = getIntentActionPrefix() + "action.CANCEL";


	///////////////////////////////////////////////////////////////////////////
	// BROADCAST when we have successfully saved a playlist. The playlist
	// is available in the currentPlaylist member.
	private static final String BROADCAST_PLAYLIST_SAVED = getIntentActionPrefix() + "broadcast.PLAYLIST_SAVED";


	///////////////////////////////////////////////////////////////////////////
	// BROADCAST when there are errors loading, saving or expanding playlists.
	// The status is sent in EXTRA_STATUS.
	private static final String BROADCAST_ERROR = getIntentActionPrefix() + "broadcast.ERROR";


	///////////////////////////////////////////////////////////////////////////
	// STATUS SHARED PREFERENCES
	private static final String PREFS_NAME = "com.mivorio.dev396765.app385832.Radio71318.PlaylistManager";
	/**
	 * Key under which setStatus stores the enum name; getStatus reads it back and uses UNKNOWN
	 * when the key is absent.
	 */
	private static final String PREFS_STATUS = "STATUS";


	///////////////////////////////////////////////////////////////////////////
	// PLAYLIST CLASS MEMBERS
	private static Playlist currentPlaylist = null;
	/**
	 * These four fields are volatile because onStartCommand and onDestroy run on the main thread,
	 * while onHandleIntent reads and writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL request and never cleared, so it stays true for the rest of this service
	 * instance and affects later LOAD and EXPAND requests too.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Replaced by every load and every save, so cancel and onDestroy act on whichever loader ran
	 * last.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistBuilder builder = null;

	/**
	 * Assigned in onCreate, which runs before any onHandleIntent call, so the broadcast helpers
	 * can rely on it.
	 */
	private LocalBroadcastManager localBroadcastManager;

	
	
	/**
	 * A static method so the static action and broadcast constants above can call it during class
	 * initialisation; receivers must filter on the same prefixed strings.
	 */
	public static String getIntentActionPrefix() {
		return "com.mivorio.dev396765.app385832.Radio71318.PlaylistManager.";
	}
	

	

	///////////////////////////////////////////////////////////////////////////
	// CLASS ACTION HELPERS
	// These build intents that can be passed to this service.
	static Intent getLoadIntent(Context packageContext, String filename) {
		// The explicit component makes this intent start this service, and ACTION_LOAD selects the
		// load branch of onHandleIntent.
		Intent intent = new Intent(ACTION_LOAD, null, packageContext, Radio71318_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 accepts the stored playlist regardless of its age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	

	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Reads the status last persisted by setStatus, so any component with a ContextWrapper can
		// check progress without a reference to the running service.
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}


	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	

	/**
	 * True only for the persisted LOADING or EXPANDING values; like the other helpers, it reads
	 * preferences rather than the live field.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	
	
	///////////////////////////////////////////////////////////////////////////
	// CONSTRUCTORS
	public Radio71318_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Radio71318_PlaylistManager");
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader used for saving is left alone so the write is not marked cancelled; only a
		// pending or running load loader is flagged.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// The builder is cancelled whatever the status is.
		if (builder != null) {
			if (builder.isPending() || builder.isRunning()) {
				builder.cancel();
			}
		}
		super.onDestroy();
	}
	
	
	///////////////////////////////////////////////////////////////////////////
	// CLASS METHODS
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Replaces the shared playlist directly, with no broadcast and no status change.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns the stored playlist only when the loader finishes without cancellation or failure
	 * and passes the age check. Otherwise it returns null, with status STALE, NOT_FOUND or
	 * ERROR_LOADING, or with status still LOADING when the loader was cancelled or failed without
	 * throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillissecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age is measured from when loading began. For example, a start of 10,000 and
					// a stored timestamp of 4,000 give an age of 6,000, which is STALE under a max
					// age of 5,000. A max age of 0 skips the check.
					long actualAge = startTime - loader.timestamp;
					if (maxAgeMillissecs > 0 && (actualAge < 0 || actualAge > maxAgeMillissecs)) {
						// The stored playlist is older than allowed or has an invalid time.
						setStatus(PlaylistStatus.STALE);
					} else {
						// Get the stored playlist.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified before onHandleIntent stores the playlist in
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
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

	private void savePlaylist(Playlist outputList, String filename) {
		// A null playlist, or a null or empty filename, fails with ERROR_SAVING and an error
		// broadcast. Otherwise the playlist is wrapped in a new loader, which becomes the loader
		// field, and written to the filename.
		if (outputList == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(outputList);
			if (loader != null) {
				try {
					loader.save(this, filename);
					// SAVED is persisted before the broadcast, so receivers that query getStatus
					// see the finished state.
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		// The live field is updated first because broadcastError reads it, so callers must set the
		// status before broadcasting.
		status = newStatus;
		saveStatusPreference(PREFS_STATUS, newStatus);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatusPreference(String prefstring, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefstring, value.name());
				// commit writes synchronously, so the persisted status is in place before the next
				// step of onHandleIntent runs.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn the kind of failure only from this status, which is why every caller
		// sets it first.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}


	///////////////////////////////////////////////////////////////////////////
	// INTENTSERVICE METHODS
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService hands intents over one at a time, so these branches never overlap each
		// other. CANCEL and onDestroy can still touch their state from the main thread.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the filename is checked, so pollers see the load as
				// active at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is one day
				final long max_age_milliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || filename.equals("")) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, max_age_milliseconds);
					// Any cancellation source overrides a loaded result: the service flag, the
					// loader state, or a builder left over from an earlier expand.
					if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else 
						if (playlist != null) {
							if (playlist != null) {
								Intent newIntent = new Intent();
								newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								newIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is set before sending, so PLAYLIST_LOADED
								// receivers can read it through getCurrentPlaylist.
								currentPlaylist = playlist;
								newIntent.putExtra(EXTRA_FILENAME, filename);
								newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(newIntent);
							}
						} else {
							Intent newIntent = new Intent();
							newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing loaded: STALE, NOT_FOUND,
							// ERROR_LOADING, or LOADING when the loader failed without throwing.
							newIntent.putExtra(EXTRA_STATUS, status.name());
							newIntent.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(newIntent);
						}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				String playlistId = null;
				int files_res_id = 0;
				int titles_res_id = 0;
				int descriptions_res_id = 0;
				int playlist_types_res_id = 0;
				
				// Expansion works on the playlist left by an earlier LOAD, EXPAND or
				// setCurrentPlaylist; if there is none, it fails with ERROR_EXPANDING.
				Playlist inputList = currentPlaylist;

				if (inputList == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					playlistId = inputList.id;
					String filename = null;
					boolean saveAfterExpanding = false;
					
					files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					playlist_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this empty-string check, so saving then depends only
					// on the flag, and savePlaylist turns the null name into ERROR_SAVING.
					saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Only the service flag is checked before building; a cancel that arrives
					// during the build is caught afterwards through builder.isCancelled.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputList.id);
						playlist = null;
						return;
					} else {
						if (inputList != null) {
							Resources res = getResources();
							if (res != null) {
								// The builder keeps the input playlist's id and name, and copies
								// its category, info, link and annotation below, so only the
								// tracks come from the four resource arrays.
								builder = new Playlist.PlaylistBuilder(inputList.id, inputList.name);
								if (builder != null) {
									String[] files = res.getStringArray(files_res_id);
									String[] titles = res.getStringArray(titles_res_id);
									String[] descriptions = res.getStringArray(descriptions_res_id);
									String[] types = res.getStringArray(playlist_types_res_id);
									builder.category = inputList.category;
									builder.info = inputList.info;
									builder.link = inputList.link;
									builder.annotation = inputList.annotation;
									playlist = builder.addTracks(files, titles, descriptions, types).build();
								}
							}
						}
					}
					
					// A cancel during the build discards any result and leaves currentPlaylist
					// unchanged.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the input playlist, and currentPlaylist is
							// replaced with the expanded one only afterwards.
							AudioService.onPlaylistExpanded(inputList);
							if (playlist != null) {
								Intent newIntent = new Intent();
								newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								newIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(newIntent);
							}
							if (saveAfterExpanding) {
								// Saving runs after the expanded broadcast, so the status moves
								// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds at this moment; a null playlist or a
				// missing filename gives ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelled in Start Command
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches a load or expand that is still running instead of waiting behind it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				this.stopSelf();
			}
		}
		// super queues the intent for onHandleIntent, where CANCEL does nothing further.
		return super.onStartCommand(intent, flags, startId);
	}
	

}
