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
public class Radio190605_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance of the service and not volatile. broadcastLoaded and
	 * broadcastExpanded set it, and the EXPAND and SAVE actions read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status;
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistBuilder expander; 
	/**
	 * Nothing here clears this flag, so once a cancel arrives every later intent handled by this
	 * instance sees it as true.
	 */
	private volatile boolean cancelled;		

	public Radio190605_PlaylistManager() {
		super("Radio190605_PlaylistManager");
		// Only the in-memory status is set here; the stored preference keeps its old value until
		// setStatus is first called.
		status = PlaylistStatus.UNKNOWN;
	}

	// action messages
	private static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
	/**
	 * These strings are built during static initialisation, so getPackagePrefix must return a
	 * constant and not depend on instance state.
	 */
	private static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";

	// broadcast messages
	/* package */static final String BROADCAST_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED"; 
	/* package */static final String BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED"; 
	/* package */static final String BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
	/* package */static final String BROADCAST_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
	/* package */static final String BROADCAST_PLAYLIST_ERROR = getPackagePrefix() + "broadcast.ERROR";

	// extra info
	/* package */static final String EXTRA_FILENAME = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME";
	/* package */static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/* package */static final String EXTRA_STATUS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS";
	/* package */static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static String getPackagePrefix() {
		return "com.mivorio.dev396765.app385832.Radio190605.PlaylistManager.";
	}

	// preference file to save the playlist loading status
	private final static String PLAYLIST_PREFERENCES = "com.mivorio.dev396765.app385832.Radio190605.PlaylistManager";

	// create a load intent for the given filename
	/* package */static Intent createLoadIntent(Context context, String filename) {
		// The explicit component means only this service receives the intent.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio190605_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// no maximum age, so any stored playlist is used
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// read the currently saved status and convert into the correct enumerated
	// form
	/* package */static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// get save status preference
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_PREFERENCES, Context.MODE_PRIVATE); 
		// The status is stored in preferences so readStatus works without a running service. A
		// process killed mid-load leaves LOADING stored.
		if ((prefs != null) && prefs.contains("STATUS")) {
			// read status and convert to enumerated form
			String enumName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name matches no constant, for
			// example after an enum constant is renamed.
			status = PlaylistStatus.valueOf(enumName);
		}
		return status;
	}

	// returns true if currently in the process of loading or expanding.
	/* package */static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING);
	}

	// returns true if currently in the process of saving or expanding.
	/* package */static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING);
	}

	// returns true if currently in the process of expanding.
	/* package */static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/* package */static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/* package */static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts stay within this process, and this field is null until onCreate has run.
		broadcastManager = LocalBroadcastManager.getInstance(this); 

	}

	@Override
	public void onDestroy() {
		// if the status isn't SAVING then the storage is either loading
		// or in an error state
		if ((status != PlaylistStatus.SAVING) && (storage != null)) {
			if (storage.isPending() || storage.isRunning()) {
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// if expander is busy, cancel
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handling cancel here, on the main thread, lets it take effect while onHandleIntent is
		// still busy with an earlier intent rather than waiting in the queue behind it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Once the service is destroyed, intents still waiting in the queue are not
				// handled; the intent being handled runs to completion.
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId); 
	}

	@Override
	protected void onHandleIntent(Intent intent) { 
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// default to a maximum age of one day
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						DateUtils.DAY_IN_MILLIS);
				Playlist result = null;
				// if we have a filename, load the playlist from storage
				if ((filename != null) && !"".equals(filename)) {
					result = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after loading, so it overrides the FRESH or STALE
					// status loadPlaylist may have set.
					if (cancelled || ((storage != null) && storage.isCancelled()) || 
							((expander != null) && expander.isCancelled())) {	// cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (result != null) {
						// Broadcast success in loading playlist.
						broadcastLoaded(result, filename);
					} else {	// not loaded
						// Broadcast load unsuccessful together with the status.
						broadcastNotLoaded(filename);
					}
				} else {	// no filename, so nothing more to do.
					// A null filename and an empty one are both treated as errors, and the error
					// broadcast then carries no filename extra.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// This stays null when there is no current playlist, so that error broadcast
				// carries no playlist id.
				String playlistId = null;
				// get the current playlist information
				Playlist loaded = null;
				Playlist current = Radio190605_PlaylistManager.getCurrentPlaylist();	
				if (current != null) {
					playlistId = current.id;
					// get extras for loading and storing playlist
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// Also get filename to save playlist once expanded.
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// check whether sending cancel intent
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else {
						// copy from current playlist
						if (current != null) {
							// get resources
							Resources res = getResources();
							if ((res != null)) {
								// prepare expander for the current playlist
								expander = new Playlist.PlaylistBuilder(
										current.id, current.title);
								// got a list to expand
								if (expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] types = res.getStringArray(typesResId);
									// copy global fields 
									expander.description = current.description;
									expander.link = current.link;
									expander.author = current.author;
									expander.info = current.info;
									// add tracks and get the new playlist
									loaded = expander.addTracks(files, titles, descriptions, types).build();
								}
							}
						}
					}
					if ((expander != null) && expander.isCancelled()) {	// cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						// check whether we were successful
						if (loaded != null) {
							// Broadcast success in expanding playlist.
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is given the previous playlist object, because
							// broadcastExpanded replaces currentPlaylist only after this call.
							AudioService.onPlaylistExpanded(current);
							// set the new current playlist
							broadcastExpanded(loaded);
							if (saveAfterExpanding) {
								// Saving moves the stored status on to SAVING and then SAVED or
								// ERROR_SAVING, so EXPANDED does not remain the final status.
								savePlaylist(loaded, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							// Broadcast error for this playlist.
							broadcastError(null, playlistId);
						}
					}
				} else {	// null playlist to read
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current. A null playlist or a missing filename ends
				// in ERROR_SAVING.
				savePlaylist(Radio190605_PlaylistManager.getCurrentPlaylist(), 
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	// load the playlist from the given filename unless it is older than
	// the given maximum age
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		// initialise the storage ready to load the playlist
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				// The time is taken before reading, so the time spent reading is not counted as
				// age.
				long now = System.currentTimeMillis();
				// now try to read the playlist
				storage.load(this, filename);
				// If the read was cancelled or failed, the status stays LOADING and null is
				// returned.
				if (!storage.isCancelled() && !storage.hasFailed()) {
					// read the playlist, now work out whether it is recent
					// enough to use
					long age = (now - storage.timestamp);
					// With a limit of 86400000, a playlist saved 3 hours ago (age 10800000) is
					// used and one saved 25 hours ago is stale. A negative age, meaning the
					// timestamp is in the future, counts as too old unless there is no limit.
					if ((maxAgeMillisecs <= 0) || 
							((age >= 0) && 
							(age <= maxAgeMillisecs))) {
						// load the playlist
						result = storage.getPlaylist(this);
						// Set the data status to fresh to indicate fresh
						// data has been loaded.
						setStatus(PlaylistStatus.FRESH);
						// signal that the playlist is new
						AudioService.onPlaylistLoaded(result);
					} else {	// too old
						// Set the data status to stale to indicate the 
						// data is readable, but too old to use.
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException ex) {
				// Set the data status to not found to indicate there
				// is no suitable data on file.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				// Set the data status to error to indicate there was 
				// an error reading the stored data.
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			// change the current status
			setStatus(PlaylistStatus.SAVING);
			// save the playlist to storage
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage == null) {
				return;
			}
			try {
				storage.save(this, filename);
				// change the current status
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// Returning here skips the error path below.
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
				// fall through to error state below
			}
		}
		// change the current status
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		// Broadcasts report the field, while other components read the stored preference through
		// readStatus.
		this.status = status;
		putStatus("STATUS", status);
	}

	// send a broadcast intent saying the playlist has been loaded
	private void broadcastLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// store the current playlist
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	// send a broadcast intent saying the playlist was not loaded
	private void broadcastNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This is the status at send time, such as STALE, NOT_FOUND or LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	// send a broadcast intent saying the playlist has been expanded
	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// store the current playlist
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	// send a broadcast intent saying the playlist has been saved
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	// send a broadcast intent saying there was an error with the playlist
	private void broadcastError(String filename, String listName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (listName != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, listName);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFERENCES, Context.MODE_PRIVATE); 
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so readStatus sees the new
				// value straight after; its boolean result is ignored.
				editor.commit();
			}
		}
	}
}
