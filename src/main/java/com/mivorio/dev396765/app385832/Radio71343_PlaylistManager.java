/*
 * Loads, expands and saves playlists on an IntentService worker thread, taking LOAD, EXPAND and
 * SAVE intents and reporting each outcome as a local broadcast. Each step records a PlaylistStatus
 * both in the volatile field and in private SharedPreferences, so the static isLoading,
 * isExpanding and isSaving queries can read progress without a service instance. The last
 * successfully loaded or expanded playlist is kept in the static loadedPlaylist, which EXPAND and
 * SAVE then work on. A LOAD or a call to setLoadedPlaylist must therefore come first, or EXPAND
 * ends in ERROR_EXPANDING and SAVE in ERROR_SAVING. A CANCEL intent is acted on in onStartCommand
 * by flagging the shared loader and expander, which the worker thread checks.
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

/**
 * An {@link android.app.IntentService} subclass for loading playlists asynchronously.
 */
public class Radio71343_PlaylistManager extends IntentService {

	/**
	 * Static so it outlives each service instance; it is replaced only after a successful load or
	 * expansion, or through setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread; setStatus mirrors it to SharedPreferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader of the current load or save, kept in a field so onStartCommand and onDestroy can set
	 * its state to CANCELLED from outside the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Builder of the current expansion, kept so onStartCommand and onDestroy can call cancel on
	 * it.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set when a CANCEL intent arrives and never reset in this instance; LOAD checks it after
	 * loading, and EXPAND checks it before building.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Radio71343_PlaylistManager() {
		// The name is given to the worker thread that IntentService creates.
		super("Radio71343_PlaylistManager");
	}

	/**
	 * The max age is fixed at 0, which loadPlaylist treats as no age limit, so a file loaded
	 * through this intent is never reported STALE.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71343.PlaylistManager.action.LOAD", null, context, Radio71343_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Prefix shared by the action and broadcast names in this class, such as the ERROR broadcast.
	 */
	public static String getPackagePrefix() {
		return "com.mivorio.dev396765.app385832.Radio71343.PlaylistManager.";
	}

	/**
	 * Works from any ContextWrapper even while the service is not running, and returns UNKNOWN
	 * when nothing has been stored; valueOf throws IllegalArgumentException if the stored string
	 * is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev396765.app385832.Radio71343.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * EXPANDING counts here as well as in isSaving, so during an expansion isLoading, isExpanding
	 * and isSaving all return true.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Installs a playlist that later EXPAND or SAVE intents act on, without a LOAD.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Returns null when the loader is cancelled or fails, when the file is missing (NOT_FOUND), on
	 * an IOException (ERROR_LOADING) or when the playlist is too old (STALE). The loader is stored
	 * in the field before load runs, so a CANCEL can reach it mid-load. On cancel or failure no
	 * status is set here, so the status stays LOADING until onHandleIntent changes it.
	 */
	private Playlist loadPlaylist(String assetFilename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so the time spent loading is not counted in the playlist's
				// age.
				long currentTime = System.currentTimeMillis();
				loader.load(this, assetFilename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// not loaded
				}
				else {
					long playlistAge = currentTime - loader.timestamp;
					// A max age of 0 or less turns the check off. With a one-day limit of
					// 86,400,000 ms, a timestamp 90,000,000 ms old is STALE, and so is a future
					// timestamp, since its age is negative.
					if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent stores the playlist in
						// loadedPlaylist and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException fnfx) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ix) {
				ix.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise a new
	 * PlaylistLoader wrapping the playlist writes it out, followed by PLAYLIST_SAVED on success or
	 * ERROR with the filename on an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared field, where onStartCommand can set its state to CANCELLED
			// during the save.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException ix) {
					ix.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses broadcastManager, so it must be set before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// unless the playlist is being saved, cancel any load or expansion still in progress
		if (status != PlaylistStatus.SAVING && loader != null) {
			// Only a pending or running loader is marked; a finished loader keeps its state.
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) return;

		final String action = intent.getAction();
		if ("com.mivorio.dev396765.app385832.Radio71343.PlaylistManager.action.LOAD".equals(action)) {

			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME");
			// The one-day default applies only when the intent lacks the extra.
			final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

			// Checked after loadPlaylist returns, so a cancellation overrides any status
			// loadPlaylist set and discards a playlist that did load.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else {
				if (playlist != null) {
					if (playlist != null) {
						Intent intentBroadcast = new Intent();
						intentBroadcast.setAction("com.mivorio.dev396765.app385832.Radio71343.PlaylistManager.broadcast.PLAYLIST_LOADED");
						intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before sending, so PLAYLIST_LOADED receivers can fetch it with
						// getLoadedPlaylist.
						loadedPlaylist = playlist;
						intentBroadcast.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", filename);
						intentBroadcast.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(intentBroadcast);
					}
				}
				else {
					// Reached after STALE, NOT_FOUND, ERROR_LOADING or a failed loader, with the
					// STATUS extra carrying whatever status is current.
					Intent intentBroadcast = new Intent();
					intentBroadcast.setAction("com.mivorio.dev396765.app385832.Radio71343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					intentBroadcast.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS", status.name());
					intentBroadcast.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(intentBroadcast);
				}
			}
		}
		else if ("com.mivorio.dev396765.app385832.Radio71343.PlaylistManager.action.EXPAND".equals(action)) {

			// Rebuilds the loaded playlist's tracks from four string-array resources named in the
			// extras, keeping its id, title, description, artwork, author and info.
			setStatus(PlaylistStatus.EXPANDING);

			Playlist loaded = getLoadedPlaylist();
			if (loaded == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			final String playlistId = loaded.id;
			// A missing extra yields 0, which is never a valid resource id, so getStringArray
			// below would throw Resources.NotFoundException.
			final int filesResId = intent.getIntExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResId = intent.getIntExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResId = intent.getIntExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResId = intent.getIntExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME");
			// Only an empty filename turns saving off; a null filename with the flag set reaches
			// savePlaylist, which reports ERROR_SAVING.
			final boolean save = "".equals(filename) ? false : intent.getBooleanExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			Playlist playlist = null;

			// Cancellation is checked here through the flag before building, and again afterwards
			// through the expander's own state.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, loaded.id);
				return;
			}
			else if (loaded != null) {

				Resources resources = getResources();
				if (resources != null) {

					expander = new Playlist.PlaylistBuilder(loaded.id, loaded.title);
					if (expander != null) {

						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);

						expander.description = loaded.description;
						expander.artwork = loaded.artwork;
						expander.author = loaded.author;
						expander.info = loaded.info;
						// The builder has already taken the loaded playlist's metadata, so build
						// yields a playlist with the same id and details but the new tracks.
						playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			else if (playlist != null) {

				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the playlist as it was before expansion; loadedPlaylist is
				// replaced by the expanded one only afterwards.
				AudioService.onPlaylistExpanded(loaded);

				if (playlist != null) {
					Intent intentBroadcast = new Intent();
					intentBroadcast.setAction("com.mivorio.dev396765.app385832.Radio71343.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before broadcasting, so PLAYLIST_EXPANDED receivers and any later
					// SAVE see the expanded playlist.
					loadedPlaylist = playlist;
					intentBroadcast.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(intentBroadcast);
				}

				// should we save this playlist after expanding?
				if (save) {
					// Runs on the same worker thread, so the status moves from EXPANDED to SAVING
					// and then to SAVED or ERROR_SAVING before the next queued intent starts.
					savePlaylist(playlist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if ("com.mivorio.dev396765.app385832.Radio71343.PlaylistManager.action.SAVE".equals(action)) {

			setStatus(PlaylistStatus.SAVING);
			// Saves whatever loadedPlaylist holds when this intent is handled, either the loaded
			// or the expanded playlist.
			savePlaylist(getLoadedPlaylist(), intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME"));
		}
		else if ("com.mivorio.dev396765.app385832.Radio71343.PlaylistManager.action.CANCEL".equals(action)) {
			// handled in onStartCommand
		}
	}

	/**
	 * Keeps the field and the stored copy in step, so readStatus in other components returns the
	 * same value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String name, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev396765.app385832.Radio71343.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				// commit writes synchronously, so readStatus already sees the new status when
				// setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so setStatus must be called before this; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intentBroadcast = new Intent();
		intentBroadcast.setAction("com.mivorio.dev396765.app385832.Radio71343.PlaylistManager.broadcast.ERROR");
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		intentBroadcast.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) intentBroadcast.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) intentBroadcast.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intentBroadcast);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intentBroadcast = new Intent();
		intentBroadcast.setAction("com.mivorio.dev396765.app385832.Radio71343.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		intentBroadcast.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intentBroadcast);
	}

	/**
	 * Runs before the intent joins the worker queue, so a CANCEL takes effect even while
	 * onHandleIntent is still handling an earlier intent.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev396765.app385832.Radio71343.PlaylistManager.action.CANCEL".equals(action)) {

				cancelled = true;

				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();

				stopSelf();
			}
		}

		// A CANCEL intent is still passed on and queued, and onHandleIntent then does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

}
