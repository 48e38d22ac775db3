/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome as a local broadcast, and records progress as a PlaylistStatus kept in
 * private SharedPreferences so other components can poll it through readStatus and the is*
 * helpers. A successful load or expand ends by storing its result in the static currentPlaylist,
 * which later expand and save requests read, so those two only succeed once a playlist has been
 * loaded or set. A cancel intent is caught in onStartCommand on the main thread and flags the
 * loader or builder in use, and the worker checks those flags after its blocking work returns.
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
 * Runs playlist loading, expanding and saving as an IntentService.
 */
public class Radio86599_PlaylistManager extends IntentService {
	/**
	 * Key under which setStatus stores the status constant's name.
	 */
	private static final String PREF_VALUE_STATUS = "STATUS";

	// volatile because multiple threads access
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and by each save, so onDestroy and a cancel act on whichever operation
	 * created it last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a cancel intent; nothing in this class clears it.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives one service instance; expand and save read it, while the two success
	 * broadcasts and setCurrentPlaylist write it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	public Radio86599_PlaylistManager() {
		super("Radio86599_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when no status was ever written; Enum.valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper caller) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = caller.getSharedPreferences(getPlaylistManagerPrefsName(), MODE_PRIVATE);
		if (sp != null && sp.contains(PREF_VALUE_STATUS)) {
			status = PlaylistStatus.valueOf(sp.getString(PREF_VALUE_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefix() {
		return getPlaylistManagerPrefsName() + ".";
	}

	private static String getPlaylistManagerPrefsName() {
		return "com.mivorio.dev396765.app385832.Radio86599.PlaylistManager";
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio86599_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses this manager, so none of them can run before onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while saving because savePlaylist reuses the loader field for
		// the write; the builder is cancelled in any status.
		if ((status != PlaylistStatus.SAVING) && (loader != null)
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; createLoadIntent passes 0, which
				// turns the age check off.
				long maxAgeMilliSecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				// A missing or empty filename fails at once with ERROR_LOADING and never creates a
				// loader.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

				// Cancellation is checked only after loadPlaylist returns, because a cancel
				// arrives on the main thread while the load blocks; it wins over a loaded
				// playlist, which is then not broadcast.
				if (cancelled || ((loader != null) && loader.isCancelled())
						|| ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						broadcastPlaylistLoaded(filename, playlist);
					} else {
						// The NOT_LOADED broadcast carries whatever status loadPlaylist left:
						// STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if the loader failed
						// or was cancelled without throwing.
						broadcastPlaylistNotLoaded(filename);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist basePlaylist = getCurrentPlaylist();
				Playlist playlist = null;
				String basePlaylistId = null;

				if (basePlaylist != null) {
					basePlaylistId = basePlaylist.id;

					// Each of the four ids defaults to 0, and Resources.getStringArray throws
					// NotFoundException for an id it cannot find, so all four must be supplied.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
							0);
					int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);

					// filename for save to, if needed (if save is requested)
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean save = false;
					// An empty filename opts out of saving; only otherwise is the save flag read.
					if (!"".equals(filename)) {
						// IF filename is not "" (which means don't save)
						// AND save after expanding flag is set, THEN save
						save = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else {
						Resources r = getResources();
						if (r != null) {
							// The builder goes into the field before it is filled so that a cancel
							// from the main thread can reach it during addTracks.
							expander = new Playlist.PlaylistBuilder(
									basePlaylist.id, basePlaylist.title);
							if (expander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r
										.getStringArray(titlesResId);
								String[] descriptions = r
										.getStringArray(descriptionsResId);
								String[] trackTypes = r
										.getStringArray(trackTypesResId);
								
								// Carries the base playlist's descriptive fields over; id and
								// title already went into the constructor.
								expander.description = basePlaylist.description;
								expander.author = basePlaylist.author;
								expander.imageUrl = basePlaylist.imageUrl;
								expander.link = basePlaylist.link;
								
								playlist = expander.addTracks(
										files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// Checked after build because a cancel can land while addTracks is running.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					} else {

						if (playlist != null) {
							// EXPANDED is set and broadcast before any save; the save then
							// overwrites the status with SAVING and SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(basePlaylist);
							
							broadcastPlaylistExpanded(playlist); 

							if (save) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, basePlaylistId);
						}
					}
				} else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Radio86599_PlaylistManager.getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or an empty filename ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Runs on the main thread for every start request before the intent is queued, which is what
	 * lets a cancel reach work already running on the worker thread; super still queues the
	 * cancel, and onHandleIntent ignores it.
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
				// stopSelf() without a start id stops the service even if other intents are still
				// queued, and onDestroy then repeats the cancellation.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private void writeStatusPref(final String tag, PlaylistStatus value) {
		SharedPreferences sp = this.getSharedPreferences(getPlaylistManagerPrefsName(), MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString(tag, value.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				spe.commit();
			}
		}
	}

	/**
	 * Must run before broadcastError and broadcastPlaylistNotLoaded, which copy the status field
	 * into their intents.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		writeStatusPref(PREF_VALUE_STATUS, status);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// cache current time for age comparison
				long now = System.currentTimeMillis();

				// The load can end cancelled or failed without throwing; then the playlist stays
				// null and the status stays LOADING.
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					// if you specify maximum age and the file is not in the
					// last update period, THEN you cannot load it
					long age = now - loader.timestamp;
					// With a max age of 86,400,000 ms and a file timestamp 90,000,000 ms before
					// now, age exceeds the limit and the result is STALE; a timestamp in the
					// future gives a negative age, which is also STALE, and a max age of 0 or less
					// skips the check.
					if ((maxAgeMillis > 0) && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Hands the fresh playlist to AudioService here; currentPlaylist is set
						// only later, by broadcastPlaylistLoaded.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because it is a subclass, and this is what separates
				// NOT_FOUND from ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		String basePlaylistId = null;
		
		if ((playlist != null) && (filename != null)
				&& !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);
			
			// The save runs through the loader field, and because the status is SAVING, onDestroy
			// does not cancel it.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// Returning here means the error path below runs only for a null playlist, a
					// null or empty filename, or an IOException.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, basePlaylistId);
	}

	static boolean isLoading(ContextWrapper context) {
		// An expand also counts as loading.
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(Context context, String filename) {
		// The intent names this class explicitly, so it starts only this service.
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio86599_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// a maximum age of 0 turns off the staleness check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist == null) {
			return;
		}
		
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Set before sending so that receivers calling getCurrentPlaylist get the playlist the
		// broadcast announces.
		currentPlaylist = playlist;

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist == null) {
			return;
		}
		
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		 currentPlaylist = playlist;
		 intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		 broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers why nothing was loaded.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String basePlaylistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		// Filename and id are added only when known, so receivers must allow for either extra
		// being absent.
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (basePlaylistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, basePlaylistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * onStartCommand and onHandleIntent compare actions with equals against these strings; any
	 * other action does nothing.
	 */
	static private final String ACTION_CANCEL = "com.mivorio.dev396765.app385832.Radio86599.PlaylistManager.action.CANCEL";
	static private final String ACTION_LOAD = "com.mivorio.dev396765.app385832.Radio86599.PlaylistManager.action.LOAD";
	static private final String ACTION_EXPAND = "com.mivorio.dev396765.app385832.Radio86599.PlaylistManager.action.EXPAND";
	static private final String ACTION_SAVE = "com.mivorio.dev396765.app385832.Radio86599.PlaylistManager.action.SAVE";

	static private final String EXTRA_FILENAME = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME";
	static private final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID";
	static private final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static private final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID";
	static private final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static private final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static private final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID";
	static private final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static private final String EXTRA_STATUS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS";

	/**
	 * Every outgoing broadcast also adds CATEGORY_DEFAULT.
	 */
	static private final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.mivorio.dev396765.app385832.Radio86599.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static private final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app385832.Radio86599.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static private final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app385832.Radio86599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static private final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.mivorio.dev396765.app385832.Radio86599.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static private final String BROADCAST_ACTION_ERROR = "com.mivorio.dev396765.app385832.Radio86599.PlaylistManager.broadcast.ERROR";
}
