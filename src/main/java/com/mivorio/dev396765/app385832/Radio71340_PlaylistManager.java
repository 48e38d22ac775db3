/*
 * Runs playlist work on the IntentService worker thread: a load request reads a file into a
 * Playlist, an expand request rebuilds the current playlist's tracks from string-array resources,
 * and a save request writes a playlist to a file. Progress is kept both in the volatile status
 * field and in shared preferences under the key STATUS, so the static query methods can read it
 * through any ContextWrapper. Outcomes are reported as local broadcasts, and most failures use
 * BROADCAST_ERROR carrying the status name. Expansion and saving need currentPlaylist, which is
 * set by a successful load, a successful expansion or setCurrentPlaylist. Cancel requests arrive
 * through onStartCommand on the main thread and set shared fields that the worker checks.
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

/**
 * Loads, expands and saves playlists on a worker thread and reports
 * the results through local broadcasts.
 */
public class Radio71340_PlaylistManager extends IntentService {

	/**
	 * The action and extra keys are private, so callers outside this class cannot build requests
	 * themselves and go through helpers such as createLoadIntent. The broadcast actions are public
	 * so receivers can filter on them.
	 */
	static private final String ACTION_LOAD = "com.mivorio.dev396765.app385832.Radio71340.PlaylistManager.action.LOAD";
	static private final String ACTION_EXPAND = "com.mivorio.dev396765.app385832.Radio71340.PlaylistManager.action.EXPAND";
	static private final String ACTION_SAVE = "com.mivorio.dev396765.app385832.Radio71340.PlaylistManager.action.SAVE";
	static private final String ACTION_CANCEL = "com.mivorio.dev396765.app385832.Radio71340.PlaylistManager.action.CANCEL";
	static public final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev396765.app385832.Radio71340.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static public final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app385832.Radio71340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static public final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app385832.Radio71340.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static public final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev396765.app385832.Radio71340.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static public final String BROADCAST_ERROR = "com.mivorio.dev396765.app385832.Radio71340.PlaylistManager.broadcast.ERROR";

	static private final String EXTRA_FILENAME = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME";
	static private final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static private final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID";
	static private final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID";
	static private final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static private final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static private final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static private final String EXTRA_STATUS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS";
	static private final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * The prefix ends in a dot. readStatus and putStatus drop that last character to get the
	 * shared preferences file name, so both must keep using the same expression to see the same
	 * status.
	 */
	static public String getPrefix() {
		return "com.mivorio.dev396765.app385832.Radio71340.PlaylistManager.";
	}

	/**
	 * Creates an intent that asks this service to load a playlist file.
	 *
	 * A maximum age of 0 disables the staleness check.
	 */
	static Intent createLoadIntent(Context context, String filePath) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio71340_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filePath);
		// Passing 0 explicitly matters, because without this extra onHandleIntent falls back to a
		// 24 hour limit.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    public Radio71340_PlaylistManager() {
        super("Radio71340_PlaylistManager");
    }
    /**
     * Set in onCreate, and every broadcast method relies on it.
     */
    private LocalBroadcastManager broadcaster;
	/**
	 * Written only through setStatus. broadcastError and the NOT_LOADED broadcast send its name,
	 * so it must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Written on the main thread by a cancel request and read by the worker; volatile makes the
	 * write visible across threads. A new service instance starts with it false.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each expansion, and onStartCommand and onDestroy cancel whichever builder is
	 * held here.
	 */
	private volatile Playlist.PlaylistBuilder builder;  // Shared in case we cancel it
	/**
	 * Used for both loading and saving, which is why onDestroy leaves it alone while status is
	 * SAVING.
	 */
	private volatile Playlist.PlaylistLoader loader;  // Shared in case we cancel it
	/**
	 * Static, so it outlives a single service instance and is seen by the static accessors. It is
	 * not persisted alongside the status.
	 */
	private static Playlist currentPlaylist;  // Just a pointer to the current playlist

	/**
	 * Returns a playlist only when the loader neither failed nor was cancelled and the file is
	 * fresh enough; otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or
	 * with the status unchanged when the loader stopped without throwing.
	 */
	private Playlist loadPlaylistFile(String playlistFileName, long oldestAllowableTimestamp) {
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			Playlist newPlaylist = null;
			try {
				// Taken before loading, so the age is measured from the request time rather than
				// from when the read finished.
				long now = System.currentTimeMillis();
				loader.load(this, playlistFileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// We got something - see if it's fresh or not
					long age = now - loader.timestamp;
					// Example: with a limit of 86,400,000 ms and a file stamped 25 hours earlier,
					// age is 90,000,000, which exceeds the limit, so the status becomes STALE and
					// null is returned. A negative age (a timestamp after now) also counts as
					// stale, and a limit of 0 skips the test.
					if (oldestAllowableTimestamp > 0 && (age < 0 || age > oldestAllowableTimestamp)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						newPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// Hand the playlist to the audio service
						AudioService.onPlaylistLoaded(newPlaylist);
					}
				}
			}
			catch (FileNotFoundException e) {
				// This handler must come before the IOException one because FileNotFoundException
				// is its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			return newPlaylist;
		}
		return null;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException
	 * for a string that is not a constant name, but putStatus only stores name() values.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(Radio71340_PlaylistManager.getPrefix().substring(0, Radio71340_PlaylistManager.getPrefix().length() - 1), MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status rather than the instance field, so they work without
	 * a reference to the running service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * IntentService calls this on the main thread before queueing the intent, so a cancel takes
	 * effect while onHandleIntent is still busy with an earlier request. The cancel intent itself
	 * is queued afterwards and does nothing there.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel request stops any running load or expansion right away
        if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				// Stopping the service leads to onDestroy below.
				stopSelf();
			}
		}
        return super.onStartCommand(intent, flags, startId);
    }

	@Override
	public void onDestroy() {
		// A save reuses the loader field, so the loader is not cancelled while status is SAVING; a
		// running load is.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (builder != null) {
			if (builder.isPending() || builder.isRunning()) {
				builder.cancel();
			}
		}
		super.onDestroy();
	}

	/**
     * Handles the load, expand and save requests on the worker thread.
     */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// We're loading the playlist
				setStatus(PlaylistStatus.LOADING);
				
				final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				// The 24 hour default applies only when the extra is absent.
				final long oldestAllowableTimestamp = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L /*24 hours*/);
				// A missing or empty name fails at once, and the error broadcast carries
				// ERROR_LOADING plus the name when it was empty rather than null.
				if (playlistFileName == null || "".equals(playlistFileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					// Tell the world we're done
					broadcastError(playlistFileName,null);
				}
				else {
					final Playlist newPlaylist = loadPlaylistFile(playlistFileName, oldestAllowableTimestamp);
					// Cancellation is checked before the result. A cancel that lands after a
					// successful read therefore reports CANCELLED_LOADING and leaves
					// currentPlaylist unchanged, although loadPlaylistFile has already handed the
					// playlist to AudioService.
					if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// Tell the world we're done
						broadcastError(playlistFileName, null);
					}
					else if (newPlaylist != null) {
						// Update the service
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before sending, so a receiver calling getCurrentPlaylist sees
							// the new playlist.
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						
						return;
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Tells receivers why nothing was loaded, such as STALE, NOT_FOUND or
						// ERROR_LOADING from loadPlaylistFile.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
						broadcaster.sendBroadcast(broadcastIntent);
						return;
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// We're expanding the playlist, fleshing out the stream information
				setStatus(PlaylistStatus.EXPANDING);
				
				// Read once into a local, so the rest of this branch works on one playlist even if
				// setCurrentPlaylist is called meanwhile.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Tell the world we're done
					broadcastError(null, null);
					return;
				}

				// Get stream info arrays
				Playlist newPlaylist = null;
				Resources res = null;
				String playlistId = oldPlaylist.id;
				// All four ids must name real string-array resources. The default 0 is never a
				// valid resource id, so getStringArray would throw Resources.NotFoundException.
				final int fileIds = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titleIds = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionIds = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypeIds = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filePath = intent.getStringExtra(EXTRA_FILENAME);
				// A null path passes this test, and savePlaylistFile then reports ERROR_SAVING.
				// Only an empty path or a false flag skips saving quietly.
				final boolean shouldSave = (!("".equals(filePath)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				
				// Only the flag is checked here; a cancel during building is caught afterwards
				// through builder.isCancelled.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// Tell the world we're done
					broadcastError(null, oldPlaylist.id);
					return;
				}
				else if ((res = getResources()) != null) {
					// Analyze the arrays and make the playlist
					if ((builder = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name)) != null) {
						String[] urls = res.getStringArray(fileIds);
						String[] titles = res.getStringArray(titleIds);
                        String[] descriptions = res.getStringArray(descriptionIds);
                        String[] trackTypes = res.getStringArray(trackTypeIds);
                        // The new playlist keeps the old id, name and descriptive fields, and only
                        // the tracks come from the resource arrays.
                        builder.title = oldPlaylist.title;
                        builder.author = oldPlaylist.author;
                        builder.description = oldPlaylist.description;
                        builder.imageUrl = oldPlaylist.imageUrl;
						newPlaylist = builder.addTracks(urls, titles, descriptions, trackTypes).build();
					}
				}
				
				// This reads the field, which onStartCommand may have cancelled while addTracks or
				// build was running.
				if (builder != null && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// Tell the world we're done
					broadcastError(null, playlistId);
					return;
				}
				else if (newPlaylist != null) {
					// When a save follows, EXPANDED is overwritten by SAVING and then by SAVED or
					// ERROR_SAVING, so the persisted status ends on the save outcome.
					setStatus(PlaylistStatus.EXPANDED);
					// Update the service
					AudioService.onPlaylistExpanded(oldPlaylist);

					if (newPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					
					// Save the expanded playlist if asked to
					if (shouldSave)
						savePlaylistFile(newPlaylist, filePath);

					return;
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Tell the world we're done
					broadcastError(null, playlistId);
					return;
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// We're saving the playlist to a file
				setStatus(PlaylistStatus.SAVING);
				final String filePath = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds. When none is set, savePlaylistFile reports
				// ERROR_SAVING with the given file name.
				Playlist playlist = currentPlaylist;
				savePlaylistFile(playlist, filePath);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * A rejected argument or an IOException ends in ERROR_SAVING and an error broadcast. Success
	 * sends PLAYLIST_SAVED and returns early, skipping that path.
	 */
	private void savePlaylistFile(Playlist playlist, String playlistFileName)
	{
		if (playlist != null && playlistFileName != null && !"".equals(playlistFileName)) {
			// Save this playlist locally
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, playlistFileName);
				setStatus(PlaylistStatus.SAVED);
				
				// Tell the world we're done
				broadcastPlaylistSaved(playlistFileName);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFileName,null);
	}

	/**
	 * Updates the field first and then persists it. Call this before broadcastError, which reports
	 * the field's current name.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}


	private void broadcastPlaylistSaved(String playlistFileName)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void putStatus(String key, PlaylistStatus status)
	{
		final String prefsTag = Radio71340_PlaylistManager.getPrefix().substring(0, Radio71340_PlaylistManager.getPrefix().length() - 1);
		SharedPreferences sharedPreferences = getSharedPreferences(prefsTag, MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit blocks until the value is written, which happens off the main thread
				// because every setStatus call runs on the worker.
				editor.commit();
			}
		}
	}

	/**
	 * The file name and playlist id are added only when non-null, so receivers must treat both
	 * extras as optional.
	 */
	private void broadcastError(String playlistFileName, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFileName != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}
}
