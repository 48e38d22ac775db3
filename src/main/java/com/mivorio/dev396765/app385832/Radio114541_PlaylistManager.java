/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent picks the work from the intent
 * action. Loading reads a file through a PlaylistLoader and can reject it as stale. Expanding
 * rebuilds the static current playlist with tracks from four string-array resources, and saving
 * writes the current playlist through a loader. Every status change goes through setStatus, which
 * keeps it in a volatile field and commits it to shared preferences so the static getStatus,
 * isLoading, isExpanding and isBusy queries can read it from any context, while cancel requests
 * bypass the queue in onStartCommand and flag the running loader or builder.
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

public class Radio114541_PlaylistManager extends IntentService {

	private static final String ACTION_LOAD = "com.mivorio.dev396765.app385832.Radio114541.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev396765.app385832.Radio114541.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev396765.app385832.Radio114541.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev396765.app385832.Radio114541.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS";

	static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev396765.app385832.Radio114541.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app385832.Radio114541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app385832.Radio114541.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev396765.app385832.Radio114541.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev396765.app385832.Radio114541.PlaylistManager.broadcast.ERROR";
	static final String CATEGORY_BROADCAST = "android.intent.category.DEFAULT";

	// Name of the preferences file that holds the status (no trailing dot, unlike getPrefix())
	private static final String PREFS_NAME = "com.mivorio.dev396765.app385832.Radio114541.PlaylistManager";

	/**
	 * Shared by every instance and by static callers; it is set after a successful load or expand
	 * and read by expand and save, so an expand with no loaded or set playlist ends in
	 * ERROR_EXPANDING.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile; it holds whichever loader did the last load or save.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a cancel request and never reset, so every later load or expand handled by this
	 * service instance reports as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Mirror of the stored status; broadcastError and the not-loaded broadcast put its name in
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	public Radio114541_PlaylistManager() {
		super("Radio114541_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a load started through this
	 * intent accepts a file of any age instead of the one-day default onHandleIntent would apply.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio114541_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the load succeeded and was fresh enough, otherwise null with
	 * the reason in status: STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the loader
	 * reports cancelled or failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long loadTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					//noinspection UnnecessaryReturnStatement
					return playlist;
				} else {
					// Example: with maxAgeMillis of one day (86,400,000), a file stamped
					// 90,000,000 ms before loadTime is older than that and becomes STALE; a
					// timestamp later than loadTime gives a negative age and is STALE too. With
					// maxAgeMillis 0 neither test runs.
					long ageMillis = loadTime - loader.timestamp;
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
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

	/**
	 * Reads from shared preferences rather than an instance field, so it answers even when no
	 * service instance exists; UNKNOWN when nothing was stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// storeStatus writes enum names, so valueOf maps the stored text back to the same
			// constant.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefix() {
		return "com.mivorio.dev396765.app385832.Radio114541.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename; otherwise, or when the write throws
	 * IOException, control falls through to ERROR_SAVING and an error broadcast, while success
	 * returns early after broadcasting the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Storing it in the shared loader field lets onDestroy see it; onDestroy leaves it
			// alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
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
	 * Every state change goes through here so the volatile field and the stored copy agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(CATEGORY_BROADCAST);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void storeStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a getStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Callers set the failing status first, because the intent carries status.name() as it stands
	 * at this moment.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(CATEGORY_BROADCAST);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus state = getStatus(context);
		return state == PlaylistStatus.LOADING || state == PlaylistStatus.EXPANDING;
	}

	/**
	 * This method indicates whether a playlist is being expanded or saved.
	 *
	 * @param context the current context
	 * @return true if a playlist is being expanded or saved, otherwise false.
	 */
	static boolean isBusy(ContextWrapper context) {
		PlaylistStatus state = getStatus(context);
		return state == PlaylistStatus.SAVING
				|| state == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During a save the loader field holds the saving loader, so it is not marked cancelled; a
		// running load or expand still is.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * @param intent {@link android.content.Intent} that identifies the work to be done.
	 *               The action attribute of the intent is used to identify
	 *               the required operation.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Load a playlist that is on disk.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Falls back to one day only when the extra is absent; createLoadIntent always sets 0.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Checked after loadPlaylist returns, so a cancel that arrived mid-load overrides
			// whatever status the load left, FRESH included; a builder cancelled during an earlier
			// expand also counts.
			if (cancelled
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else {
				// Null covers stale, missing, unreadable and loader-failed files; the status name
				// in the broadcast tells them apart.
				if (playlist == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(CATEGORY_BROADCAST);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(CATEGORY_BROADCAST);
						// Replaced before the broadcast so a receiver calling getCurrentPlaylist
						// gets the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			// Stored before any work so isExpanding, isLoading and isBusy report true for the
			// whole expansion.
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			if (playlist != null) {
				String playlistId = playlist.id;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the extra set to true and a filename that is not empty; a missing
				// filename passes this test and savePlaylist then reports ERROR_SAVING.
				boolean shouldSaveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist updatedPlaylist = null;
				// A cancel that arrived before this point aborts without building anything.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (expander != null) {
								// All four ids must name string-array resources; each defaults to
								// 0 when its extra is absent.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Only the track list comes from the resources; these fields are
								// copied from the current playlist.
								expander.creator = playlist.creator;
								expander.image = playlist.image;
								expander.info = playlist.info;
								expander.link = playlist.link;
								updatedPlaylist = expander
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
				}
				// A builder cancelled while building makes the result count as cancelled even if
				// build returned a playlist.
				if (expander == null || !expander.isCancelled()) {
					if (updatedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (updatedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(CATEGORY_BROADCAST);
							// Set before the broadcast so receivers read the expanded playlist.
							currentPlaylist = updatedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, updatedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs on the same worker thread right after the broadcast, so
						// SAVED or ERROR_SAVING replaces EXPANDED.
						if (shouldSaveAfterExpanding) {
							savePlaylist(updatedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand().
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, so a
	 * cancel reaches the job the worker thread is running now instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which repeats the cancellation of a
				// running loader or builder.
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
