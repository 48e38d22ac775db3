/*
 * Background service that loads a playlist file, rebuilds the current playlist from string-array
 * resources, and saves it, handling one queued intent at a time on the IntentService worker
 * thread. Callers build intents from the ACTION_ and EXTRA_ constants, or use createLoadIntent for
 * a load. onHandleIntent dispatches on the action, does the work through Playlist.PlaylistLoader
 * or Playlist.PlaylistBuilder, and reports each outcome as a local broadcast. Each step records a
 * PlaylistStatus both in the status field and in shared preferences, so other components can poll
 * it through readStatus and the is* helpers. The loaded or expanded playlist is kept in a static
 * field that EXPAND and SAVE read, so a load must succeed before those actions have anything to
 * work on.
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

public class Radio71286_PlaylistManager extends IntentService {
	/**
	 * Set on the worker thread by loadPlaylist and savePlaylist and read on the main thread by
	 * onStartCommand and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	/**
	 * Set by the EXPAND branch and cancelled from the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;

	public Radio71286_PlaylistManager() {
		super("Radio71286_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	/* EXTERNAL INTENTS */

	static Intent createLoadIntent(Context context, String fileName) {
		// Builds an explicit intent for this service; the caller still has to start it.
		Intent intent = new Intent(
				Radio71286_PlaylistManager.ACTION_LOAD, null,
				context, Radio71286_PlaylistManager.class
		);

		intent.putExtra(Radio71286_PlaylistManager.EXTRA_FILENAME, fileName);
		// A max age of 0 makes loadPlaylist skip the age check, so whatever file is on disk is
		// accepted.
		intent.putExtra(Radio71286_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/* INTERNAL OPERATIONS */

	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		Playlist playlist=null;

		// Replaces the shared store, so a later CANCEL or onDestroy targets this read.
		playlistStore = new Playlist.PlaylistLoader();

		if (playlistStore != null) {
			try {
				// Taken before the read starts, so the age is measured against the moment loading
				// began.
				final long now = System.currentTimeMillis();
				// Read the file
				playlistStore.load(Radio71286_PlaylistManager.this, fileName);
				// If the read wasn't cancelled and didn't fail...
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					// The check below accepts any age when maxAgeMilliSecs is 0 or less; otherwise
					// the age must lie in 0..max. With the default of 86,400,000 ms, a file
					// stamped 2 hours ago has an age of 7,200,000 and loads as FRESH, while one
					// stamped 25 hours ago, or one stamped in the future (negative age), is marked
					// STALE and null is returned.
					long playlistAgeMilliSecs = now - playlistStore.timestamp;
					// Only load the playlist file if it isn't too old
					if (maxAgeMilliSecs <= 0L || // No checks
							(playlistAgeMilliSecs >= 0L &&
							playlistAgeMilliSecs <= maxAgeMilliSecs)) { // File not too old
						// AudioService is told before the broadcast goes out; the static current
						// playlist is only set later, in broadcastLoaded.
						playlist = playlistStore.getPlaylist(Radio71286_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// Returns null, so onHandleIntent sends PLAYLIST_NOT_LOADED carrying NOT_FOUND as
				// its status.
				setStatus(PlaylistStatus.NOT_FOUND);
				return playlist;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
		}

		return playlist;
	}

	/* CONVENIENCE */

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// UNKNOWN is returned when nothing has been stored yet, e.g. before the first intent is
		// ever handled.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (settings != null && settings.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(
					settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name())
			);
		}

		return status;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus thisStatus = readStatus(contextWrapper);

		// EXPANDING counts as loading here and also as saving in isSaving, since an expand can end
		// in a save.
		return (thisStatus == PlaylistStatus.LOADING ||
				thisStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus thisStatus = readStatus(contextWrapper);

		return (thisStatus == PlaylistStatus.SAVING ||
				thisStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static public String getPrefsName() {
		return "com.mivorio.dev396765.app385832.Radio71286.PlaylistManager.";
	}

	/* STATUS */

	private void putStatus(String statusKey, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString(statusKey, status.name());
				// commit writes synchronously, so a readStatus call made right after this returns
				// already sees the new value.
				editor.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		// The field feeds EXTRA_STATUS in the broadcasts; the preference is what static callers
		// read.
		this.status = status;
		putStatus(PREF_STATUS, status);
	}

	/* CURRENT PLAYLIST */

	static Playlist getCurrentPlaylist() {
		// Static, so it outlives this service instance and is shared by every caller in the
		// process.
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/* SERVICE OVERRIDES */

	@Override
	public void onCreate() {
		super.onCreate();

		// Create the object used to broadcast status updates
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Leaves the store alone while a save is under way, so a write is not cut off; only a
		// pending or running read is flagged as cancelled.
		if (status != PlaylistStatus.SAVING && playlistStore != null) {
			// Instruct playlist loader to exit activity loop if still running
			if (playlistStore.isPending() || playlistStore.isRunning()) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// LOAD needs a non-empty file name; a null or empty one goes straight to ERROR_LOADING
			// without touching the store.
			if (ACTION_LOAD.equals(action)) {
				// LOAD THE PLAYLIST
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if (fileName != null && !"".equals(fileName)) {
					final Playlist playlist = loadPlaylist(fileName, maxAge);

					// Cancellation wins over a result: even when a playlist came back, a cancelled
					// run reports CANCELLED_LOADING rather than PLAYLIST_LOADED.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						broadcastLoaded(fileName, playlist);
					} else {
						// Reached for a stale, missing or unreadable file, and also when the
						// loader itself failed; the broadcast carries whatever status was last
						// set.
						broadcastNotLoaded(fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// EXPAND THE PLAYLIST
				setStatus(PlaylistStatus.EXPANDING);

				// EXPAND works on the playlist set by an earlier successful load or expand; with
				// none it reports ERROR_EXPANDING with no id.
				final Playlist sourcePlaylist = getCurrentPlaylist();
				Playlist playlist = null;

				if (sourcePlaylist != null) {
					final String playlistId = sourcePlaylist.id;
					// Callers must supply all four array ids; each defaults to 0 when the extra is
					// absent.
					final int resIdUrls = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int resIdNames = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int resIdTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag set; a null file name still passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfter = (!"".equals(fileName) &&
							intent.getBooleanExtra(Radio71286_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));

					// A CANCEL that arrived before this intent was handled stops the expand before
					// any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						final Resources resources = getResources();

						if (resources != null) {
							playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);

							if (playlistExpander != null) {
								// The four arrays are passed to addTracks together, so they are
								// expected to line up entry by entry.
								final String[] urls = resources.getStringArray(resIdUrls);
								final String[] names = resources.getStringArray(resIdNames);
								final String[] descriptions = resources.getStringArray(resIdDescriptions);
								final String[] types = resources.getStringArray(resIdTypes);

								// Title, description and image are carried over from the source,
								// so only the track list comes from the resources.
								final Playlist.PlaylistBuilder builder = playlistExpander;
								builder.title = sourcePlaylist.title;
								builder.description = sourcePlaylist.description;
								builder.imageUrl = sourcePlaylist.imageUrl;
								builder.image = sourcePlaylist.image;
								playlist = builder
										.addTracks(urls, names, descriptions, types)
										.build();
							}
						}
					}

					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the source playlist, while the broadcast and the
						// new current playlist use the rebuilt one.
						AudioService.onPlaylistExpanded(sourcePlaylist);
						broadcastExpanded(playlist);

						if (saveAfter) {
							// The save runs only after EXPANDED has been broadcast, so listeners
							// see the expand result before the save result.
							savePlaylist(playlist, fileName);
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
				// SAVE THE CURRENT PLAYLIST
				setStatus(PlaylistStatus.SAVING);

				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; with none loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches
		// work already running instead of waiting behind it.
		if (intent != null) {
			final String action = intent.getAction();

			// cancelled stays true for the rest of this instance, so any intent still queued is
			// also reported as cancelled.
			if (ACTION_CANCEL.equals(action)) {
				// CANCEL THE PLAYLIST LOADER
				cancelled = true;

				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				stopSelf();
			}
		}

		// Every intent, CANCEL included, is still queued; onHandleIntent ignores CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	/* BROADCAST RESPONSES */

	private void broadcastLoaded(String fileName, Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();

			intent.setAction(Radio71286_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, so a receiver that calls getCurrentPlaylist gets the new
			// playlist.
			Radio71286_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra(Radio71286_PlaylistManager.EXTRA_FILENAME, fileName);
			intent.putExtra(Radio71286_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();

			intent.setAction(Radio71286_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			Radio71286_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra(Radio71286_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastNotLoaded(String fileName) {
		final Intent intent = new Intent();

		intent.setAction(Radio71286_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries status as a name string; receivers can turn it back with PlaylistStatus.valueOf.
		intent.putExtra(Radio71286_PlaylistManager.EXTRA_STATUS, status.name());
		intent.putExtra(Radio71286_PlaylistManager.EXTRA_FILENAME, fileName);

		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String fileName) {
		final Intent intent = new Intent();

		intent.setAction(Radio71286_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Radio71286_PlaylistManager.EXTRA_FILENAME, fileName);

		broadcaster.sendBroadcast(intent);
	}

	private void broadcastError(String fileName, String playlistId) {
		final Intent intent = new Intent();

		intent.setAction(Radio71286_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Radio71286_PlaylistManager.EXTRA_STATUS, status.name());

		// Each extra is added only when present, so receivers must handle a missing file name or
		// id.
		if (fileName != null) {
			intent.putExtra(Radio71286_PlaylistManager.EXTRA_FILENAME, fileName);
		}

		if (playlistId != null) {
			intent.putExtra(Radio71286_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(intent);
	}

	/* SAVE THE PLAYLIST */

	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist or a null or empty file name is reported as ERROR_SAVING without
		// touching the file.
		if (playlist == null
				|| fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// The store is rebuilt around the playlist to write; it also becomes the object that
			// onDestroy checks.
			playlistStore = new Playlist.PlaylistLoader(playlist);

			if (playlistStore != null) {
				try {
					// Save the file
					playlistStore.save(Radio71286_PlaylistManager.this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}

	/* CONSTANTS */

	final static String ACTION_LOAD = "com.mivorio.dev396765.app385832.Radio71286.PlaylistManager.action.LOAD";
	final static String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev396765.app385832.Radio71286.PlaylistManager.broadcast.PLAYLIST_LOADED";
	final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app385832.Radio71286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	final static String ACTION_EXPAND = "com.mivorio.dev396765.app385832.Radio71286.PlaylistManager.action.EXPAND";
	final static String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app385832.Radio71286.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	final static String ACTION_SAVE = "com.mivorio.dev396765.app385832.Radio71286.PlaylistManager.action.SAVE";
	final static String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev396765.app385832.Radio71286.PlaylistManager.broadcast.PLAYLIST_SAVED";
	final static String ACTION_CANCEL = "com.mivorio.dev396765.app385832.Radio71286.PlaylistManager.action.CANCEL";
	final static String BROADCAST_ERROR = "com.mivorio.dev396765.app385832.Radio71286.PlaylistManager.broadcast.ERROR";
	final static String EXTRA_FILENAME = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME";
	final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS";
	final static String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID";
	final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID";
	final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID";
	final static String EXTRA_STATUS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS";

	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms; used only when a LOAD intent has no max-age
	 * extra.
	 */
	private final static long DEFAULT_MAX_AGE_MILLISECS = 24*60*60*1000;

	private static final String PREFS_NAME = "com.mivorio.dev396765.app385832.Radio71286.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Written on the worker thread and read in onDestroy and in the broadcasts.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread.
	 */
	private volatile boolean cancelled;
	static private Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
}
