/*
 * Runs playlist loading, expansion and saving as queued requests on an IntentService worker
 * thread, each chosen by the intent action. Progress is kept in the status field and mirrored to
 * shared preferences through setStatus, so other components can poll it with the static readStatus
 * helpers without binding to the service. A successful load or expansion stores the result in the
 * static loadedPlaylist before broadcasting, and EXPAND and SAVE both work on that stored
 * playlist, so one must be loaded or set first. Results go out as local broadcasts carrying the
 * filename, playlist id or status name. CANCEL is acted on in onStartCommand on the main thread,
 * because queued intents reach onHandleIntent only after the running one finishes.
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

public class Radio71335_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and by callers through getLoadedPlaylist and setLoadedPlaylist;
	 * broadcastPlaylistLoaded and broadcastPlaylistExpanded replace it.
	 */
	private static Playlist loadedPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing here sets it back to false.
	 */
	private volatile boolean cancelled;
	/**
	 * The builder and loader of the current job are held here so onStartCommand and onDestroy, on
	 * the main thread, can cancel them; savePlaylist also reuses playlistLoader.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * In-memory copy of the status; setStatus keeps it in step with the preference that readStatus
	 * reads.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Builds a LOAD request with a maximum age of 0, which loadPlaylist treats as no age limit,
	 * unlike the one-day default used when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71335.PlaylistManager.action.LOAD", null, context, Radio71335_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Radio71335_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status has been stored. Stored strings are enum names written by
	 * saveStatusPreference; any other string would make valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = contextWrapper.getSharedPreferences("com.mivorio.dev396765.app385832.Radio71335.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS"))
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev396765.app385832.Radio71335.PlaylistManager.";
	}

	public Radio71335_PlaylistManager() {
		super("Radio71335_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save reuses playlistLoader, so the loader is left unmarked while saving; otherwise a
		// pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// Handled here rather than in onHandleIntent, which would only see the cancel after
			// the current job ended; the worker checks these flags when its step returns.
			if ("com.mivorio.dev396765.app385832.Radio71335.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;

				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if (playlistExpander != null)
					playlistExpander.cancel();

				stopSelf();
			}
		}

		// The superclass still queues the cancel intent, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.mivorio.dev396765.app385832.Radio71335.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME");
				// Defaults to one day.
				long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				// A null or empty filename fails at once with ERROR_LOADING, without any load
				// attempt.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation wins over any result: even a loaded playlist is discarded and
					// reported as CANCELLED_LOADING.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						broadcastPlaylistLoaded(playlist, filename);
					}
					else {
						// The broadcast carries whatever status loadPlaylist left, such as STALE
						// or NOT_FOUND.
						broadcastNotLoaded(filename);
					}
				}
			}
			else if ("com.mivorio.dev396765.app385832.Radio71335.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist sourcePlaylist = loadedPlaylist;
				// Expansion needs a stored playlist; without one it fails with ERROR_EXPANDING and
				// sends neither filename nor id.
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					String playlistId = sourcePlaylist.id;
					// Each missing id defaults to 0, which Resources.getStringArray rejects with
					// Resources.NotFoundException, so callers must supply all four array ids.
					int playlistFilesResId = intent.getIntExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", 0);
					int playlistTitlesResId = intent.getIntExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", 0);
					int playlistDescriptionsResId = intent.getIntExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int playlistTrackTypesResId = intent.getIntExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME");
					// Only an empty filename turns saving off; a null filename with the flag set
					// still reaches savePlaylist, which then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename)
							&& intent.getBooleanExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					// Get an expanded playlist array.
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else {
						Resources res = getResources();
						if (res != null) {
							// The builder goes into the field before tracks are added so a cancel
							// arriving meanwhile can reach it; id, name, title, shuffle mode,
							// options and info come from the source playlist.
							playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(playlistFilesResId);
								String[] titles = res.getStringArray(playlistTitlesResId);
								String[] descriptions = res.getStringArray(playlistDescriptionsResId);
								String[] trackTypes = res.getStringArray(playlistTrackTypesResId);
								Playlist.PlaylistBuilder builder = playlistExpander;
								builder.title = sourcePlaylist.title;
								builder.shuffleMode = sourcePlaylist.shuffleMode;
								builder.options = sourcePlaylist.options;
								builder.info = sourcePlaylist.info;
								playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						// Status is set before the broadcast so receivers calling readStatus see
						// EXPANDED; AudioService is given the source playlist, and
						// broadcastPlaylistExpanded then replaces loadedPlaylist with the expanded
						// one.
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(sourcePlaylist);

						broadcastPlaylistExpanded(playlist);

						// Saving afterwards moves the status on to SAVING and then to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if ("com.mivorio.dev396765.app385832.Radio71335.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is currently stored; a null playlist or a missing
				// filename ends in ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.mivorio.dev396765.app385832.Radio71335.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled in onStartCommand.
			}
		}
	}

	/**
	 * Returns the playlist only when the loader neither failed nor was cancelled and the saved
	 * timestamp is within the allowed age; otherwise returns null, setting STALE, NOT_FOUND or
	 * ERROR_LOADING, while a cancelled or failed load leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null) {
			try {
				long loadStartTimeMillisecs = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Example: a load started at 10,000 ms with a file timestamp of 4,000 gives
					// age 6,000, accepted under a one-day limit; a timestamp of 20,000 gives
					// -10,000, rejected as STALE unless the limit is 0 or less.
					long loadedPlaylistAgeMillisecs = loadStartTimeMillisecs - playlistLoader.timestamp;

					// A positive maximum age rejects playlists older than it or saved in the future.
					if (maxAgeMillisecs <= 0 || loadedPlaylistAgeMillisecs >= 0 && loadedPlaylistAgeMillisecs <= maxAgeMillisecs) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);

			// The save runs through the field so CANCEL can reach it, while onDestroy leaves it
			// alone because the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if (playlistLoader == null)
				return;

			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Every status change passes through here so the field and the stored preference agree; commit
	 * writes synchronously, so the preference is current before any following broadcast is sent.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPreference("STATUS", status);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev396765.app385832.Radio71335.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which kind of error or cancellation occurred.
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS", status.name());

		if (filename != null)
			intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev396765.app385832.Radio71335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev396765.app385832.Radio71335.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// Stored before sending so receivers calling getLoadedPlaylist get this playlist.
			loadedPlaylist = playlist;
			intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", filename);
			intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev396765.app385832.Radio71335.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev396765.app385832.Radio71335.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			loadedPlaylist = playlist;
			intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Called only with the STATUS key, the one readStatus looks up.
	 */
	private void saveStatusPreference(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev396765.app385832.Radio71335.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

}
