/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts whose actions start with getActionPrefix(). Each
 * step records a PlaylistStatus both in a field and in private SharedPreferences, so other
 * components can poll it through getStatus and the is* helpers. A successful load or expand stores
 * the result in the static currentPlaylist before broadcasting, and expand and save work from that
 * stored playlist, so a load has to succeed first. Cancel requests skip the queue and are acted on
 * in onStartCommand.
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

public class Radio114679_PlaylistManager extends IntentService {

	public Radio114679_PlaylistManager() {
		super("Radio114679_PlaylistManager");
	}

//	Actions
	private static final String ACTION_LOAD =
			"com.mivorio.dev396765.app385832.Radio114679.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
			"com.mivorio.dev396765.app385832.Radio114679.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
			"com.mivorio.dev396765.app385832.Radio114679.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
			"com.mivorio.dev396765.app385832.Radio114679.PlaylistManager.action.CANCEL";

//	Broadcasts (appended to the action prefix)
	private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "broadcast.ERROR";

//	Extras
	private static final String EXTRA_FILENAME =
			"com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS =
			"com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFERENCES_NAME =
			"com.mivorio.dev396765.app385832.Radio114679.PlaylistManager";

	private static final String KEY_STATUS = "STATUS";

	/**
	 * One day in milliseconds (24 × 60 × 60 × 1000); used only when a load intent has no max-age
	 * extra, and createLoadIntent always sets one.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Default for missing resource-ID extras in an expand request; Android never assigns 0 as a
	 * resource ID.
	 */
	private static final int INVALID_RESOURCE_ID = 0;

	/**
	 * Builds an explicit load request for the given file with a max age of 0, which turns off the
	 * staleness check in loadPlaylist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio114679_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		//	The Expiry Period (in Milliseconds)...
		//	0 means 'never expires'
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Receivers filter on this prefix plus a BROADCAST_* suffix; the trailing dot lets the suffix
	 * join directly, giving prefix + "broadcast.ERROR".
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev396765.app385832.Radio114679.PlaylistManager.";
	}

	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread; every broadcast that carries EXTRA_STATUS copies its name.
	 */
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Reads the status persisted by writeStatusPref, so it works from any component without a
	 * reference to the running service; stored values always come from status.name(), so valueOf
	 * maps them back.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		//	Without a stored status the default result of UNKNOWN is kept.
		SharedPreferences preferences =
				cw.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		//	Now, do we have the preference we are looking for?
		if (preferences != null) {
			if (preferences.contains(KEY_STATUS))
				result = PlaylistStatus.valueOf(
						preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as both loading and saving, so a caller waiting on either treats an expand
	 * as busy.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Static so the last loaded or expanded playlist outlives each service instance (an
	 * IntentService stops once its queue is empty) and stays readable by other classes.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel whichever
	 * job the worker thread last stored here.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only in onStartCommand and never cleared, so once a cancel arrives, any later load or
	 * expand handled by this instance reports cancellation.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is left running while status is SAVING, so a save in progress is not marked
		// cancelled on destroy; an unfinished expand is always cancelled.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Status goes to LOADING, then loadPlaylist replaces it with FRESH, STALE, NOT_FOUND
			// or ERROR_LOADING; a cancelled or failed loader leaves it at LOADING.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								DEFAULT_MAX_AGE_MILLISECS);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					//	Try loading the playlist.
					Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// Cancellation wins over a result, so a playlist returned just as a cancel
					// arrived is dropped and CANCELLED_LOADING is broadcast as an error.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (playlist != null)
						//	Broadcast that the playlist has been loaded
						broadcastPlaylistLoaded(fileName, playlist);
					else
						broadcastPlaylistNotLoaded(fileName);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding starts from the playlist stored by an earlier load or expand; with
				// none, ERROR_EXPANDING is broadcast with neither filename nor ID.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistID = playlist.id;
					final int filesResID =
							intent.getIntExtra(EXTRA_FILES_RES_ID, INVALID_RESOURCE_ID);
					final int titlesResID =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, INVALID_RESOURCE_ID);
					final int descriptionsResID =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, INVALID_RESOURCE_ID);
					final int trackTypesResID =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, INVALID_RESOURCE_ID);
					final String fileName =
							intent.getStringExtra(EXTRA_FILENAME);
					// Saving afterwards needs the boolean extra set and a filename that is not
					// empty; a missing filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding =
							!"".equals(fileName)
									&& intent.getBooleanExtra(
											EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist newPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The new playlist keeps the current one's id and title, copies its
							// creator, image, annotation and info, and gets tracks from four
							// string arrays named by the intent's resource IDs, passed as files,
							// titles, descriptions, track types.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (expander != null) {
								final String[] files =
										resources.getStringArray(filesResID);
								final String[] titles =
										resources.getStringArray(titlesResID);
								final String[] descriptions =
										resources.getStringArray(descriptionsResID);
								final String[] trackTypes =
										resources.getStringArray(trackTypesResID);
								final Playlist.PlaylistBuilder builder = expander;
								builder.creator = playlist.creator;
								builder.image = playlist.image;
								builder.annotation = playlist.annotation;
								builder.info = playlist.info;
								newPlaylist = builder
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// A cancel from onStartCommand during addTracks or build is caught here and
					// reported as CANCELLED_EXPANDING with the playlist ID.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (newPlaylist != null) {
						// EXPANDED is stored before the broadcast, and broadcastPlaylistExpanded
						// makes the new playlist current, so later expand or save requests start
						// from it.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (newPlaylist != null)
							broadcastPlaylistExpanded(newPlaylist);
						if (saveAfterExpanding)
							savePlaylist(newPlaylist, fileName);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves the stored current playlist; a missing playlist or filename ends as
				// ERROR_SAVING inside savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				//	Cancelling is handled in onStartCommand.
			}
		}
		//	Nothing to do if intent == null
	}

	/**
	 * Writes through a PlaylistLoader kept in the shared loader field, where onStartCommand and
	 * onDestroy can reach it; the outcome is either SAVED with a saved broadcast or ERROR_SAVING
	 * with an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if (playlist == null || fileName == null
				|| "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			//	We've got a playlist and filename to save it to.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				//	Broadcast the successful save.
				broadcastPlaylistSaved(fileName);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	/**
	 * Runs on the main thread as soon as a request arrives, before it is queued, so a cancel can
	 * reach a job that onHandleIntent is still running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		//	Catch the Cancel...
		if (intent != null)
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// stopSelf() with no start ID stops the service even while requests are still
				// queued.
				stopSelf();
			}
		// The cancel intent is still queued as usual; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Loads the Playlist if the file isn't too old.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long start = System.currentTimeMillis();

				loader.load(this, fileName);
				if(loader.isCancelled() || loader.hasFailed())
					return null;

				// Age is measured from the load start, so with a max of 86400000 a file stamped
				// 90000000 ms earlier is STALE; a stamp later than start gives a negative age and
				// is STALE too.
				long loaderAge = start - loader.timestamp;
				if (maxAgeMillisecs > 0 && (loaderAge < 0 || loaderAge > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				// Read the playlist.
				Playlist playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				// AudioService hears of the playlist here, before onHandleIntent broadcasts it.
				AudioService.onPlaylistLoaded(playlist);

				return playlist;
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
		}
		return null;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The status is persisted on every change so getStatus sees the same value as this field.
		writeStatusPref(KEY_STATUS, status);
	}

	private void writeStatusPref(String statusPref,
	                             PlaylistStatus status) {
		SharedPreferences preferences =
			getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(statusPref, status.name());
				// commit() writes synchronously, so the status is stored before the broadcast that
				// follows is sent, and a receiver calling getStatus reads it.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
		// currentPlaylist is set before sending, so a receiver calling getCurrentPlaylist gets
		// this playlist.
		updateCurrentPlaylist(playlist);
		Intent intent =
				new Intent();
		intent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				EXTRA_FILENAME,
				fileName);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	static void updateCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Carries the status set by loadPlaylist, telling receivers whether the file was stale,
	 * missing or unreadable.
	 */
	private void broadcastPlaylistNotLoaded(String fileName) {
		Intent intent =
				new Intent();
		intent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Filename and playlist ID are added only when known; EXTRA_STATUS tells receivers which job
	 * failed and how.
	 */
	private void broadcastError(String fileName, String playlistID) {
		Intent intent =
				new Intent();
		intent.setAction(getActionPrefix() + BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			intent.putExtra(EXTRA_FILENAME, fileName);
		if(playlistID != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent =
				new Intent();
		intent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		updateCurrentPlaylist(playlist);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

}
