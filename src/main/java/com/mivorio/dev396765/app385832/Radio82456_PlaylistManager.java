/*
 * Runs playlist work one intent at a time on the IntentService worker thread. LOAD reads a saved
 * playlist through a PlaylistLoader and checks its age, EXPAND builds a larger playlist from
 * string-array resources through a PlaylistBuilder, and SAVE writes the current playlist to a
 * file. Each step records its status both in the status field and in shared preferences via
 * setStatus, so the static is* helpers can query it from any context. Results go out as local
 * broadcasts, and the resulting playlist is kept in a static field shared with other classes.
 * CANCEL is acted on in onStartCommand on the main thread, and onHandleIntent checks the cancel
 * flags after the work returns.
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

public class Radio82456_PlaylistManager extends IntentService {
	
	/**
	 * Only handed out through actionPrefix(); the action strings below are written in full rather
	 * than built from it.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev396765.app385832.Radio82456." + "PlaylistManager.";

	/**
	 * Preferences file and key that hold the last status name, so the status can still be read
	 * after this service instance is gone.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev396765.app385832.Radio82456.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by CANCEL, and nothing in this class resets it, so it stays true for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * The loader and builder now in use, replaced each time a load, save or expansion starts, so
	 * the cancel paths in onStartCommand and onDestroy can reach them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Static, so it outlives each service instance; EXPAND and SAVE read it, and
	 * getCurrentPlaylist/setCurrentPlaylist share it with other classes.
	 */
	private static Playlist currentPlaylist;

	public static String actionPrefix() {
		return ACTION_PREFIX;
	}
	
	private LocalBroadcastManager broadcastManager;
	
	public Radio82456_PlaylistManager() {
		super("Radio82456_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check, because loadPlaylist tests maxAgeMillis > 0 before
	 * comparing.
	 */
	static Intent newLoadIntent(Context context, String fileName) {
		Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio82456.PlaylistManager.action.LOAD", null,
				context, Radio82456_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", fileName);
		// No maximum age: any saved playlist is accepted
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here so that every broadcast helper has a manager before onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL must be seen here, because the worker queue would only hand it to onHandleIntent
		// after the current load or expansion had finished.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev396765.app385832.Radio82456.PlaylistManager.action.CANCEL".equals(action)) {
				// Mark this service as cancelled
				cancelled = true;

				// Cancel loading or expanding
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				// Terminate this service immediately
				this.stopSelf();
			}
		}
	    // The super call still queues the intent, CANCEL included, and onHandleIntent ignores
	    // CANCEL.
	    return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev396765.app385832.Radio82456.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is written first so that isLoadingOrExpanding reports work in progress
				// while the file is read.
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME");
				// If the extra is absent the limit defaults to one day; newLoadIntent always sends
				// 0.
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

					// Cancellation is checked after the load returns and wins even over a playlist
					// that loaded; a builder left over from an earlier expansion also counts if it
					// was cancelled.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						// loader status was already set to FRESH by loadPlaylist;
						// store the playlist and broadcast PLAYLIST_LOADED message
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev396765.app385832.Radio82456.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast goes out, so receivers calling
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", fileName);
							broadcast.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// loader status was already set accordingly by loadPlaylist; broadcast PLAYLIST_NOT_LOADED message
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev396765.app385832.Radio82456.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status carried here is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING when the loader reported failure without
						// throwing.
						broadcast.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", fileName);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if ("com.mivorio.dev396765.app385832.Radio82456.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Read once into a local, so a later change to currentPlaylist does not affect
				// this expansion.
				final Playlist basePlaylist = currentPlaylist;
				if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String basePlaylistId = basePlaylist.id;
					// Each of the four array ids defaults to 0 when the extra is absent and is
					// passed unchanged to getStringArray.
					final int resFilesId = intent.getIntExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", 0);
					final int resTitlesId = intent.getIntExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int resDescriptionsId = intent.getIntExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int resTrackTypesId = intent.getIntExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String saveFileName = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME");
					// A null name passes the empty-string test, so with the flag set savePlaylist
					// still runs and then rejects it with ERROR_SAVING.
					final boolean save = !"".equals(saveFileName) && intent.getBooleanExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// If cancel came before any expansion work, the builder is never created.
					if (cancelled) {
						handleCancelExpand(status, basePlaylist);
						return;
					}
					Playlist playlist = expandPlaylist(basePlaylist, resFilesId, resTitlesId, resDescriptionsId, resTrackTypesId);

					// Only the builder's own flag is checked here; a cancel that lands after
					// expansion has finished does not undo the result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// Report to AudioService that we have an expanded playlist
						AudioService.onPlaylistExpanded(basePlaylist);
						
						// Store the playlist and broadcast PLAYLIST_EXPANDED message
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev396765.app385832.Radio82456.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID", currentPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						
						// Saving runs after the EXPANDED broadcast, so the stored status moves
						// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(playlist, saveFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
				}
			} else if ("com.mivorio.dev396765.app385832.Radio82456.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				final String saveFileName = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME");
				// Saves whatever currentPlaylist holds now; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, saveFileName);
			} else if ("com.mivorio.dev396765.app385832.Radio82456.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled by onStartCommand()
			}
		}
	}

	/**
	 * Records CANCELLED_EXPANDING, sends an error broadcast carrying the base playlist id, and
	 * returns null.
	 */
	private Playlist handleCancelExpand(PlaylistStatus playlistStatus, Playlist playlistToCancel) {
		Playlist playlist = null;
		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		broadcastError(null, playlistToCancel.id);
		return playlist;
	}

	/**
	 * Wraps the playlist in a new loader held in the loader field; onDestroy leaves it running
	 * because the status is SAVING. On success it sends PLAYLIST_SAVED; on IOException it sends an
	 * error with ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlistToSave, final String saveFileName) {
		if (playlistToSave == null || saveFileName == null || "".equals(saveFileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveFileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlistToSave);
			try {
				if (loader != null) {
					loader.save(this, saveFileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(saveFileName);
				}
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(saveFileName, null);
			}
		}
	}

	/**
	 * Returns null when basePlaylist is null; otherwise it copies the id, name, description, image
	 * URL, author and info into a builder, adds one track per resource array entry and builds the
	 * result.
	 */
	private Playlist expandPlaylist(
			final Playlist basePlaylist,
			final int resFilesId,
			final int resTitlesId,
			final int resDescriptionsId,
			final int resTrackTypesId) {

		Playlist playlist = null;
		Resources resources = basePlaylist == null ? null : getResources();
		
		if (resources != null) {
			// Stored in the field before the arrays are read and addTracks runs, so CANCEL or
			// onDestroy can cancel it during the work.
			expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
			if (expander != null) {
				String[] files = resources.getStringArray(resFilesId);
				String[] titles = resources.getStringArray(resTitlesId);
				String[] descriptions = resources.getStringArray(resDescriptionsId);
				String[] trackTypes = resources.getStringArray(resTrackTypesId);
				
				expander.description = basePlaylist.description;
				expander.imageUrl = basePlaylist.imageUrl;
				expander.author = basePlaylist.author;
				expander.info = basePlaylist.info;
				playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
			}
		}
		
		return playlist;
	}

	private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so the time spent loading does not count toward the
				// playlist's age.
				final long now = System.currentTimeMillis();
				
				loader.load(this, fileName);
				if (loader.isCancelled() || loader.hasFailed()) {
					// Cancelled by user or error prevented parsing xml
				} else {
					final long ageMillis = now - loader.timestamp;
					// With a one-day limit (86,400,000 ms) and a timestamp two days old, ageMillis
					// is 172,800,000, which is over the limit, so the result is STALE and null. A
					// timestamp in the future gives a negative age and is also STALE.
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// Report to AudioService that we have a new playlist
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must come before IOException, which is its superclass, so a missing
				// file maps to NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored; otherwise it maps the stored name back to
	 * its enum constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the stored status is already on disk before the
				// broadcast that follows it.
				editor.commit();
			}
		}
	}
	
	/**
	 * Every status change goes through here, which keeps the field and the stored value in step.
	 */
	private void setStatus(PlaylistStatus aStatus) {
		status = aStatus;
		saveStatus(PREF_STATUS, status);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * These checks read the stored status, so any component with a context can call them, whether
	 * this service is running or not.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus loaderStatus = Radio82456_PlaylistManager.readStatus(cw);
		boolean loadingOrExpanding = loaderStatus == PlaylistStatus.LOADING || loaderStatus == PlaylistStatus.EXPANDING;
		return loadingOrExpanding;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus loaderStatus = Radio82456_PlaylistManager.readStatus(cw);
		boolean expanding = loaderStatus == PlaylistStatus.SAVING || loaderStatus == PlaylistStatus.EXPANDING;
		return expanding;
	}

	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus loaderStatus = Radio82456_PlaylistManager.readStatus(cw);
		boolean expanding = loaderStatus == PlaylistStatus.EXPANDING;
		return expanding;
	}

	/**
	 * The status extra is always set; the filename and playlist id extras are added only when
	 * non-null.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev396765.app385832.Radio82456.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			broadcast.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastPlaylistSaved(final String fileName) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev396765.app385832.Radio82456.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	@Override
	public void onDestroy() {
		// The loader is never cancelled while saving

		if (!PlaylistStatus.SAVING.equals(status) && loader != null && (loader.isPending() || loader.isRunning())) { // cancel when loading or saving
			// Loading or saving
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) { // cancel while expanding
			// Expanding
			expander.cancel();
		}
		super.onDestroy();
	}
}
