/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND rebuilds the last playlist with tracks from four string-array resources, and SAVE
 * writes the last playlist to a file. Results go out as local broadcasts. Each status change is
 * kept in a volatile field and in private SharedPreferences, which the static readers query. The
 * static lastPlaylist links the steps: a successful load or expand stores it, and EXPAND and SAVE
 * read it. CANCEL is caught in onStartCommand on the main thread, since queued intents wait behind
 * the one that is running.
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

public class Radio190594_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast name is built on this prefix, so it must keep its trailing dot.
	 */
	private static final String ACTION_PREFIX = ("com.mivorio.dev396765.app385832.Radio190594.PlaylistManager.");
	private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PREFIX         = (ACTION_PREFIX + "broadcast.");
	private static final String BROADCAST_PLAYLIST_LOADED     = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED   = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED      = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR               = BROADCAST_PREFIX + "ERROR";

	/**
	 * Extra keys use their own prefix, separate from the action prefix, and receivers must read
	 * extras with these exact keys.
	 */
	private static final String EXTRA_PREFIX         = ("com.mivorio.dev396765.app385832.PlaylistManager.extra.");
	private static final String EXTRA_FILES_RES_ID   = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID  = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCS_RES_ID   = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME                 = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE                  = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING     = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID              = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS                   = EXTRA_PREFIX + "STATUS";

	/**
	 * Status is stored here under PREF_STATUS as the enum constant's name, so readStatus can
	 * recover it from any context.
	 */
	private static final String PREFERENCES_FILE = "com.mivorio.dev396765.app385832.Radio190594.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";


	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so it outlives each service instance: IntentService stops itself once its queue is
	 * empty, and a later EXPAND or SAVE still needs the playlist from an earlier LOAD.
	 */
	private static Playlist lastPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read these fields on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept as fields so that CANCEL and onDestroy can reach the loader or builder doing the work
	 * on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile boolean cancelled; // Set to true when a CANCEL intent is received.

	public Radio190594_PlaylistManager() {
		super("Radio190594_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file loads however old
	 * it is; intents without this extra fall back to a one-day limit.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio190594_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set first so that isLoading reports true for the whole read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, and applies only
				// when the extra is absent.
				final long millisecs = intent.getLongExtra(EXTRA_MAX_AGE, 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, millisecs);
				// Cancellation is checked after loading returns because CANCEL can arrive on the
				// main thread while loadPlaylist runs; any of the three signals wins, and a loaded
				// playlist is then dropped.
				if (cancelled || (loader != null && loader.isCancelled()) || 
						(builder != null && builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null); 
					return;
				}
				if (playlist != null) {
					// Alert the UI that we've got a new playlist.
					broadcastLoaded(filename, playlist);
				} else {
					// The broadcast carries whatever status loadPlaylist left, such as STALE or
					// NOT_FOUND, so receivers can tell why nothing was loaded.
					broadcastNotLoaded(filename); 
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static is read once into a local so that a concurrent setLastPlaylist cannot
				// swap it during expansion.
				final Playlist currentPlaylist = lastPlaylist;
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = currentPlaylist.id;
				final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descsId = intent.getIntExtra(EXTRA_DESCS_RES_ID, 0);
				final int tracktypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off even when the flag is set.
				final boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expandedPlaylist = null;
				// A CANCEL that arrives before expansion starts skips the resource work entirely.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id); 
					return;
				} else {
					expandedPlaylist = expandPlaylist(currentPlaylist,
							filesId, titlesId, descsId, tracktypesId);
				}
				
				// builder.cancel() from the main thread can stop an expansion that is under way;
				// any result from it is then discarded.
				if (builder != null && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId); 
					return;
				}
				
				if (expandedPlaylist != null) {
					// Status, AudioService notice, broadcast, then the optional save:
					// broadcastExpanded replaces lastPlaylist before sending, and a save moves the
					// status on from EXPANDED to SAVING and SAVED.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(currentPlaylist);
					broadcastExpanded(expandedPlaylist);
					if (saveAfterExpanding) {
						savePlaylistToFile(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING); 
					broadcastError(null, playlistId); 
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever lastPlaylist holds; a null playlist or a missing filename ends in
				// ERROR_SAVING and an error broadcast.
				savePlaylistToFile(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand().
			}
		}
	}

	private void putStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences pref = getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Every transition goes through here, which keeps the field and the stored copy in step.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		putStatus(PREF_STATUS, newStatus);
	}

	// Loads a playlist from the given file. Returns null if loading was
	// cancelled or failed, or if the file is older than the given age.
	private Playlist loadPlaylist(String filename, long millisecs) {
		loader = new Playlist.PlaylistLoader();
		if (loader == null) { return null; }
		try {
			// now is taken before load, so age is measured from when loading began.
			final long now = System.currentTimeMillis();
			loader.load(this, filename);
			// A cancelled or failed load returns null here, and the caller decides how to report
			// it.
			if (loader.isCancelled() || loader.hasFailed()) {
				return null;
			}
			// For example, a timestamp 25 hours before now gives an age of 90,000,000 ms, which is
			// above the one-day limit of 86,400,000, so the result is STALE; a timestamp later
			// than now gives a negative age, which is also STALE.
			final long age = now - loader.timestamp;
			// If an age was specified, ensure it's not stale.
			if ((millisecs > 0) && ((age < 0) || (age > millisecs))) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			Playlist playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService hears of the playlist before onHandleIntent broadcasts it.
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return null;
		}
	}
	
	private Playlist expandPlaylist(Playlist playlist,
			int filesId, int titlesId, int descsId, int tracktypesId) {
		
		Resources res = getResources();
		if (res == null)
			return null;

		Playlist result = null;
		if (playlist != null) {
			// Stored in the field so CANCEL and onDestroy can cancel it; the new builder keeps the
			// original's id and title.
			builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
			if (builder != null) {
				// The track files, titles, descriptions and types come from the resources named by
				// the intent extras, not from the loaded playlist.
				String[] files = res.getStringArray(filesId);
				String[] titles = res.getStringArray(titlesId);
				String[] descs = res.getStringArray(descsId);
				String[] trackTypes = res.getStringArray(tracktypesId);
				// The local copy means the rest works on one builder even if the field is
				// reassigned.
				Playlist.PlaylistBuilder currentBuilder = builder;
				// Playlist-level fields are copied from the original, so only the track list
				// differs.
				currentBuilder.author = playlist.author;
				currentBuilder.imageUrl = playlist.imageUrl;
				currentBuilder.description = playlist.description;
				currentBuilder.link = playlist.link;
				result = currentBuilder
						.addTracks(files, titles, descs, trackTypes)
						.build();
			}
		}
		return result;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true; // We won't really cancel until we get to our next opportunity to do so.
				if (loader != null) {
					// Setting the loader state lets the isCancelled checks in loadPlaylist and
					// onHandleIntent see the cancel.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				// stopSelf ends the service, so onDestroy runs as well.
				stopSelf();
			}
		}
		// CANCEL still goes to the superclass, so it is queued like any intent, and its
		// onHandleIntent branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress keeps its loader running so the file write is not cut short; a
		// running or pending builder is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state  = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (builder != null && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}
		super.onDestroy();
	}
	
	private void savePlaylistToFile(Playlist playlistToSave, String filename) {
		// A null playlist, a null filename and an empty filename all end here with ERROR_SAVING.
		if (playlistToSave == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// The loader field is replaced by a saving loader, so a later CANCEL or onDestroy acts on
		// this one.
		loader = new Playlist.PlaylistLoader(playlistToSave);
		if (loader == null) { return; }
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	//////////////////////////////////////////////////////////////////////////
	// Broadcasts:

	private void broadcastLoaded(String filename, Playlist loadedPlaylist) {
		if (loadedPlaylist == null) { return; }

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// lastPlaylist is set only on success, here and in broadcastExpanded, and before sending,
		// so receivers that call getLastPlaylist see the new playlist.
		lastPlaylist = loadedPlaylist;
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastExpanded(Playlist expandedPlaylist) {
		if (expandedPlaylist == null) { return; }

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		lastPlaylist = expandedPlaylist;
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastNotLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// The status name tells receivers the reason, for example STALE or NOT_FOUND.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);		
	}
	
	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);				
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// The status is always included; the filename and playlist id are added only when they are
		// non-null.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);		
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	//////////////////////////////////////////////////////////////////////////
	// Statics
	
	// Note prefix requires trailing '.'
	public static String getActionPrefix() { return ACTION_PREFIX; }

	/**
	 * Supplies the playlist that EXPAND and SAVE act on without needing a LOAD.
	 */
	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}
	
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref =
				context.getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
		if (pref != null && pref.contains(PREF_STATUS)) {
			// putStatus stores the enum name, which is the form valueOf needs; a missing key
			// leaves UNKNOWN.
			status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING); 
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as loading here.
		return (status == PlaylistStatus.LOADING ||
				 status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as saving here.
		return (status == PlaylistStatus.SAVING ||
				 status == PlaylistStatus.EXPANDING);
	}
}
