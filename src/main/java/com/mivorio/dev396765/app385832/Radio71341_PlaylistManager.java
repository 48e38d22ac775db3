/*
 * Runs playlist loading, expansion and saving one request at a time on the service's background
 * worker, driven by action intents, and reports each outcome through local broadcasts. Each step
 * records a PlaylistStatus both in a field and in shared preferences under "STATUS", so the static
 * query helpers can read progress from any context without binding to the service. A loaded or
 * expanded playlist is kept in a static field that later expand and save requests work on, so
 * neither does anything useful until a load or setCurrentPlaylist has supplied one. A cancel
 * intent takes effect as soon as it is delivered: it flags the service and cancels any live loader
 * or builder.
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

public class Radio71341_PlaylistManager extends IntentService {

	protected final static String ACTION_LOAD_PLAYLIST = "com.mivorio.dev396765.app385832.Radio71341.PlaylistManager.action.LOAD";
	protected final static String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev396765.app385832.Radio71341.PlaylistManager.action.EXPAND";
	protected final static String ACTION_SAVE_PLAYLIST = "com.mivorio.dev396765.app385832.Radio71341.PlaylistManager.action.SAVE";
	protected final static String ACTION_CANCEL = "com.mivorio.dev396765.app385832.Radio71341.PlaylistManager.action.CANCEL";
	
	protected final static String BCAST_PLAYLIST_LOADED = "com.mivorio.dev396765.app385832.Radio71341.PlaylistManager.broadcast.PLAYLIST_LOADED";
	protected final static String BCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app385832.Radio71341.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	protected final static String BCAST_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app385832.Radio71341.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	protected final static String BCAST_PLAYLIST_SAVED = "com.mivorio.dev396765.app385832.Radio71341.PlaylistManager.broadcast.PLAYLIST_SAVED";
	protected final static String BCAST_ERROR = "com.mivorio.dev396765.app385832.Radio71341.PlaylistManager.broadcast.ERROR";

	protected final static String EXTRA_FILENAME = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME";
	protected final static String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID";
	protected final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID";
	protected final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	protected final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	protected final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS";
	protected final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID";
	protected final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	protected final static String EXTRA_STATUS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS";

	/**
	 * Static, so it is shared by every instance and outlives a stopped service while the process
	 * lives; it is set by a successful load, a successful expand or setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	/**
	 * These three are volatile because onStartCommand and onDestroy touch them on the main thread
	 * while the worker thread is using them; once cancelled is set, it stays true for the rest of
	 * this instance's life.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistBuilder expander = null;
	private volatile boolean cancelled;

	public Radio71341_PlaylistManager() {
		super("Radio71341_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which needs maxAge > 0, so the
	 * file is accepted whatever its timestamp; intents without this extra get one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
				Radio71341_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the load is cancelled or fails without an exception, and leaves the status
	 * unchanged in that case. It also returns null when the file is stale, with status STALE.
	 * Example: with maxAge 86,400,000 ms (one day) and a file stamped two days ago, fileAge is
	 * 172,800,000, which exceeds maxAge, so the result is STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return null;
		Playlist result = null;
		try {
			// The time is taken before loading, so the time spent reading the file doesn't count
			// toward its age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.hasFailed()) {
				long fileAge = now - loader.timestamp;
				// A negative age, meaning the timestamp is later than now, is treated as stale
				// too.
				if ((maxAge > 0) && ((fileAge < 0) || (fileAge > maxAge))) {
					result = null;
					setStatus(PlaylistStatus.STALE);
				} else {
					result = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// Only a fresh playlist is handed to AudioService.
					AudioService.onPlaylistLoaded(result);
				}
			}
		} catch (FileNotFoundException ex) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return result;
	}

	/**
	 * Reads the status persisted by saveStatus, using the same preferences name in private mode 0;
	 * it yields UNKNOWN when nothing has been written yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		SharedPreferences prefs = context.getSharedPreferences(
				"com.mivorio.dev396765.app385832.Radio71341.PlaylistManager", 0);
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		if (prefs != null) {
			if (prefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev396765.app385832.Radio71341.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * An expansion counts as loading too, so callers waiting on a load also wait out an expand.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader holds the playlist being written, so it is left running rather
		// than marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if (loader.isRunning() || loader.isPending())
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, playlists older than one day count as stale.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist result = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loading returns, so a cancel that arrives
					// mid-load is reported as CANCELLED_LOADING, not as a load failure.
					if (cancelled
							|| ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (result != null)
							broadcastPlaylistLoaded(result, filename);
						else {
							// A null result here carries the reason in the status extra, such as
							// STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing
							// loaded.
							Intent bcast = new Intent();
							bcast.setAction(BCAST_PLAYLIST_NOT_LOADED);
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							bcast.putExtra(EXTRA_STATUS, status.name());
							bcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(bcast);
						}
					}
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The playlist is copied to a local first, so a concurrent setCurrentPlaylist
				// can't swap it out partway through the expand.
				final Playlist playlist = currentPlaylist;
				String playlistId = null;
				Playlist newPlaylist = null;
				if (playlist != null) {
					playlistId = playlist.id;
					final Resources res = getResources();
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving requires the flag and a non-empty filename; a null filename passes
					// this test, and savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename))
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Checked before the builder is created, so a cancel received before this
					// point skips all resource reading.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							if (res != null) {
								expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
								if (expander != null) {
									String[] files = res
											.getStringArray(filesResId);
									String[] titles = res
											.getStringArray(titlesResId);
									String[] descriptions = res
											.getStringArray(descriptionsResId);
									String[] trackTypes = res
											.getStringArray(trackTypesResId);
									// The new playlist keeps the old id, name, title, author,
									// description and image, and gets its tracks from four
									// parallel string arrays read from resources.
									Playlist.PlaylistBuilder builder = expander;
									builder.title = playlist.title;
									builder.author = playlist.author;
									builder.description = playlist.description;
									builder.imageUrl = playlist.imageUrl;
									newPlaylist = builder
											.addTracks(files, titles, descriptions,
													trackTypes).build();
								}
							}
						}
					}
					// A builder cancelled during build is reported as cancelled, even if it still
					// produced a playlist.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							if (newPlaylist != null) {
								Intent bcast = new Intent();
								bcast.setAction(BCAST_PLAYLIST_EXPANDED);
								bcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The static field is replaced before the broadcast, so receivers
								// calling getCurrentPlaylist see the expanded playlist.
								currentPlaylist = newPlaylist;
								bcast.putExtra(EXTRA_PLAYLIST_ID,
										newPlaylist.id);
								broadcastManager.sendBroadcast(bcast);
							}
							// The save runs on the same worker, right after the expand, so no
							// other queued request can change currentPlaylist in between.
							if (saveAfterExpanding)
								savePlaylist(newPlaylist, filename);
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null)
				&& ACTION_CANCEL.equals(intent
						.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			// Stopping the service also triggers onDestroy, which cancels any loader or builder
			// that is still pending.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Null or empty input and write errors both end in ERROR_SAVING plus an error broadcast;
	 * success sets SAVED and broadcasts the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean result = true;
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			result = false;
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The new loader replaces the field, so onDestroy, seeing status SAVING, leaves this
			// save alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException ex) {
					result = false;
					ex.printStackTrace();
				}
			} else {
				return;
			}
		}
		if (!result) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field feeds the status extra in broadcasts and the preference feeds the static queries,
	 * so both are written together to keep them in agreement.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist is only set here when a load succeeds.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra tells receivers which stage failed or was cancelled; the filename and
		// the playlist id are added only when they are non-null.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = this.getSharedPreferences(
				"com.mivorio.dev396765.app385832.Radio71341.PlaylistManager", 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the new status is stored before the broadcast
				// that usually follows.
				editor.commit();
			}
		}
	}

}
