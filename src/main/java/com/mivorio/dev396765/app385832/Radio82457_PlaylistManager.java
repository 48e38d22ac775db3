/*
 * Runs playlist work one intent at a time on an IntentService worker thread. LOAD reads a playlist
 * file and checks how old it is. EXPAND rebuilds the current playlist with tracks taken from
 * string-array resources and can then save it. SAVE writes the current playlist to a file. Each
 * step records its progress through setStatus, which keeps a volatile field and also commits the
 * status name to SharedPreferences, so the static helpers can read it from any context; results go
 * out as local broadcasts that take the status from the field. CANCEL is handled on the main
 * thread in onStartCommand, which sets flags that the worker checks.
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

public class Radio82457_PlaylistManager extends IntentService {

	/**
	 * Name of the SharedPreferences file that holds the persisted status under STATUS_KEY;
	 * readStatus and writeStatus must both use it.
	 */
	private static final String PLAYLIST_MANAGER_PREF = "com.mivorio.dev396765.app385832.Radio82457.PlaylistManager";
	private static final String PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev396765.app385832.Radio82457.PlaylistManager.";

	/**
	 * Intent actions dispatched by onHandleIntent; CANCEL is acted on in onStartCommand instead.
	 */
	private static final String LOAD_ACTION = "com.mivorio.dev396765.app385832.Radio82457.PlaylistManager.action.LOAD";
	private static final String EXPAND_ACTION = "com.mivorio.dev396765.app385832.Radio82457.PlaylistManager.action.EXPAND";
	private static final String SAVE_ACTION = "com.mivorio.dev396765.app385832.Radio82457.PlaylistManager.action.SAVE";
	private static final String CANCEL_ACTION = "com.mivorio.dev396765.app385832.Radio82457.PlaylistManager.action.CANCEL";

	/**
	 * Local broadcast actions sent through broadcastManager; the error and not-loaded broadcasts
	 * carry the current status name in STATUS_EXTRA.
	 */
	private static final String PLAYLIST_SAVED_BROADCAST_ACTION = "com.mivorio.dev396765.app385832.Radio82457.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR_BROADCAST_ACTION = "com.mivorio.dev396765.app385832.Radio82457.PlaylistManager.broadcast.ERROR";
	private static final String PLAYLIST_LOADED_BROADCAST_ACTION = "com.mivorio.dev396765.app385832.Radio82457.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = "com.mivorio.dev396765.app385832.Radio82457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = "com.mivorio.dev396765.app385832.Radio82457.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String FILENAME_EXTRA = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME";
	private static final String MAX_AGE_MILLISECS_EXTRA = "com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String STATUS_EXTRA = "com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID";
	private static final String FILES_RES_ID_EXTRA = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String STATUS_KEY = "STATUS";

	/**
	 * Shared by every service instance and by the static accessors. Loads and expansions replace
	 * it, while expansions and saves read it as their source.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only to true, by onStartCommand on the main thread, and read by the worker thread, hence
	 * volatile; each new service instance starts with it false.
	 */
	private volatile boolean cancelled;
	/**
	 * The most recent loader created by loadPlaylist or savePlaylistFile, kept so that a cancel or
	 * onDestroy can reach it while it is working.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * The builder from the most recent expansion, kept so that a cancel or onDestroy can stop it.
	 */
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * In-memory copy of the last status passed to setStatus; the broadcasts read it instead of
	 * going back to the preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Radio82457_PlaylistManager() {
		super("Radio82457_PlaylistManager");
	}

	/**
	 * These static checks read the persisted status, so callers need only a context and no
	 * reference to a running service.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus stat = Radio82457_PlaylistManager.readStatus(wrapper);
		return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus stat = Radio82457_PlaylistManager.readStatus(wrapper);
		return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
	}
	
	public static String prefix() {
		return PLAYLIST_MANAGER_PREFIX;
	}

	/**
	 * A max age of 0 turns off the staleness check, because loadPlaylist compares ages only when
	 * maxAge is above 0; an intent without this extra gets one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent res = new Intent(LOAD_ACTION, null, context,
				Radio82457_PlaylistManager.class);
		res.putExtra(FILENAME_EXTRA, filename);
		res.putExtra(MAX_AGE_MILLISECS_EXTRA, (long) 0);
		return res;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				// ======================================================================================
				// Load playlist
				// ======================================================================================
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				// The default DateUtils.DAY_IN_MILLIS is 86,400,000 ms and applies only when the
				// extra is missing.
				long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA,
						DateUtils.DAY_IN_MILLIS);
				// A null or empty filename goes straight to ERROR_LOADING, and the error broadcast
				// carries no filename when it was null.
				if (filename != null && !"".equals(filename)) {
					Playlist res = loadPlaylist(filename, maxAge);
					// A cancelled loader is reported as CANCELLED_LOADING. A stale or missing file
					// returns null without failing and goes to broadcastNotLoaded, carrying STALE
					// or NOT_FOUND.
					if (cancelled || loader != null && loader.isCancelled()
							|| builder != null && builder.isCancelled()) {
						// The status has to be set before broadcastError, because broadcastError
						// copies the status field into the STATUS extra.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// When res is null, loadPlaylist has already set STALE, NOT_FOUND or
						// ERROR_LOADING; a loader that failed without throwing leaves LOADING.
						if (res != null) {
							if (res != null) {
								broadcastLoaded(res, filename);
							}
						} else {
							broadcastNotLoaded(filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (EXPAND_ACTION.equals(action)) {
				// ======================================================================================
				// Expand playlist
				// ======================================================================================
				Playlist res = null;
				setStatus(PlaylistStatus.EXPANDING);
				// Works on a local snapshot of the shared playlist, so a setCurrentPlaylist call
				// during the build does not change its source.
				Playlist pl = currentPlaylist;
				String id = null;
				if (pl != null) {
					id = pl.id;
					// Each resource id falls back to 0 when its extra is missing.
					int filesArrayId = intent.getIntExtra(
							FILES_RES_ID_EXTRA, 0);
					int titlesArrayId = intent.getIntExtra(
							TITLES_RES_ID_EXTRA, 0);
					int descriptionsArrayId = intent
							.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA,
									0);
					int trackTypesArrayId = intent
							.getIntExtra(
									TRACK_TYPES_RES_ID_EXTRA, 0);
					String filename = intent.getStringExtra(FILENAME_EXTRA);
					// Saving needs the flag set and a filename that is not empty; a null filename
					// passes the first test, and savePlaylistFile then reports ERROR_SAVING.
					boolean savePlaylist = !"".equals(filename)
							&& intent.getBooleanExtra(
									SAVE_AFTER_EXPANDING_EXTRA, false);
					// On an early cancel nothing is built, and the builder field keeps whatever
					// value it had before.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					} else if (pl != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder is stored in the field before the arrays are read, so a
							// cancel or onDestroy that arrives during the build can reach it.
							builder = new Playlist.PlaylistBuilder(pl.id, pl.title);
							if (builder != null) {
								String[] files = resources.getStringArray(filesArrayId);
								String[] titles = resources.getStringArray(titlesArrayId);
								String[] descriptions = resources.getStringArray(descriptionsArrayId);
								String[] trackTypes = resources.getStringArray(trackTypesArrayId);
								Playlist.PlaylistBuilder plBuilder = builder;
								plBuilder.author = pl.author;
								plBuilder.imageUrl = pl.imageUrl;
								plBuilder.description = pl.description;
								plBuilder.link = pl.link;
								// The new playlist keeps the id, title, author, image URL,
								// description and link of the old one, and its tracks come from
								// the four parallel resource arrays.
								res = plBuilder.addTracks(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					// A cancellation seen after the build wins over a playlist that was built.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (res != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(pl);
						if (res != null) {
							// The playlist has been expanded, broadcast a message
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before sending, so
							// getCurrentPlaylist already returns the expanded playlist when the
							// asynchronous local broadcast is delivered.
							currentPlaylist = res;
							broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, res.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (savePlaylist) {
							// Saving runs after the expanded broadcast and replaces EXPANDED with
							// SAVING, and then with SAVED or ERROR_SAVING.
							savePlaylistFile(res, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (SAVE_ACTION.equals(action)) {
				// ======================================================================================
				// Save playlist file
				// ======================================================================================
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				// Saves whatever currentPlaylist holds; when it is null, savePlaylistFile reports
				// ERROR_SAVING.
				savePlaylistFile(currentPlaylist, filename);
			} else if (CANCEL_ACTION.equals(action)) {
				// ======================================================================================
				// Cancel playlist: handled in onStartCommand
				// ======================================================================================
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While SAVING, the loader belongs to savePlaylistFile and is left alone; otherwise a
		// loader that is running or pending is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (builder != null && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent joins the worker queue, so a cancel takes
		// effect while an earlier load or expansion is still running. The intent is then still
		// passed to super and queued, and the CANCEL branch of onHandleIntent does nothing.
		if (intent != null) {
			String action = intent.getAction();
			if (CANCEL_ACTION.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}	
	
	/**
	 * The status comes from the field; the filename and playlist id are added only when they are
	 * not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR_BROADCAST_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastLoaded(Playlist res, String filename) {
		// The playlist has been loaded, broadcast a message
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The shared playlist is set before sending, so receivers see the new playlist.
		currentPlaylist = res;
		broadcastIntent.putExtra(FILENAME_EXTRA, filename);
		broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, res.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastNotLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(STATUS_EXTRA, status.name());
		broadcastIntent.putExtra(FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Returns the playlist only when the load succeeds, was not cancelled and is fresh enough;
	 * every other outcome returns null and leaves its reason in the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist res = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the time spent reading the file is not
				// counted in the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.hasFailed() && !loader.isCancelled()) {
					long age = now - loader.timestamp;
					// For example, with maxAge 86,400,000 and a file timestamp two days old, age
					// is 172,800,000, which is above maxAge, so the status is STALE and null is
					// returned. A timestamp later than now gives a negative age and is also
					// treated as stale.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						res = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Hand the loaded playlist to the audio service
						AudioService.onPlaylistLoaded(res);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException catch, because FileNotFoundException
				// is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return res;
	}
	
	private void savePlaylistFile(Playlist playlist, String filename) {
		boolean success = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, which is why onDestroy leaves the loader alone while the
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					success = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// A null playlist, a null or empty filename, or an IOException all end here with
		// ERROR_SAVING and an error broadcast.
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The field is updated before the preferences write, so a broadcast sent right afterwards
	 * already carries the new status.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		writeStatus(STATUS_KEY, value);
	}

	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus res = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = wrapper.getSharedPreferences(
				PLAYLIST_MANAGER_PREF, Context.MODE_PRIVATE);
		if (sharedPref != null && sharedPref.contains(STATUS_KEY)) {
			// The stored string always comes from writeStatus as an enum name, which valueOf maps
			// back; a missing key gives UNKNOWN.
			res = PlaylistStatus.valueOf(sharedPref.getString(STATUS_KEY,
					PlaylistStatus.UNKNOWN.name()));
		}
		return res;
	}
	
	private void writeStatus(String key, PlaylistStatus value) {
		SharedPreferences sharedPref = getSharedPreferences(
				PLAYLIST_MANAGER_PREF, Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so readStatus sees the new status as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Static access to the shared playlist, available without a service instance.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
}
