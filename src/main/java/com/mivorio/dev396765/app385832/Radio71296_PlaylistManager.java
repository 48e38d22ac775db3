/*
 * An IntentService that handles load, expand and save requests for a playlist one at a time on its
 * worker thread and reports each result through LocalBroadcastManager. Each step's PlaylistStatus
 * is kept in a field and also written to private shared preferences, so the static status helpers
 * can poll progress from elsewhere. A load stores its result in the static lastPlaylist. A later
 * expand reads that playlist, builds a copy with tracks taken from string-array resources, and
 * puts the copy back. A save writes lastPlaylist to a file. Cancel requests are handled in
 * onStartCommand on the main thread, which sets volatile flags that the worker checks.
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
 * Loads, expands and saves playlists on a background thread and reports
 * the results through local broadcasts.
 */
public class Radio71296_PlaylistManager extends IntentService
{

	//*************************************************************************
	// Constants & Enums
	//*************************************************************************

	private static final String PREF_NAME	= "com.mivorio.dev396765.app385832.Radio71296.PlaylistManager";
	/**
	 * Every action and broadcast name below is built from this prefix, so receivers must use the
	 * same prefix plus suffix to match them.
	 */
	public static String getActionPrefix() { return "com.mivorio.dev396765.app385832.Radio71296.PlaylistManager."; }
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * Extra keys use their own fixed prefix, independent of getActionPrefix(), so changing the
	 * action prefix does not rename them.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	/**
	 * Key under which setStatus stores the status name in the PREF_NAME preferences; readStatus
	 * reads it back.
	 */
	private static final String STATUS_KEY = "STATUS";
	/**
	 * Static, so it outlives each service instance; it is set by a successful load or expand, read
	 * by expand and save, and exposed through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist lastPlaylist = null;

	//*************************************************************************
	// Private properties
	//*************************************************************************

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set in onCreate; every broadcast helper depends on it.
	 */
	private LocalBroadcastManager broadcastManager = null;
	/**
	 * These are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread; cancelled is set only in onStartCommand and
	 * is not cleared here.
	 */
	private volatile boolean cancelled = false;
	private volatile Playlist.PlaylistLoader playlistFile = null;
	private volatile Playlist.PlaylistBuilder expander = null;

	//*************************************************************************
	// Public methods
	//*************************************************************************

	public Radio71296_PlaylistManager()
	{
		super("Radio71296_PlaylistManager");
	}

	// Expose intent creation
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio71296_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, because it tests
		// maxAgeMilliSecs > 0; without this extra, onHandleIntent falls back to 24 hours.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // never stale
		return intent;
	}

	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

		if (null != prefs && prefs.contains(STATUS_KEY))
		{
			// Stored values come from PlaylistStatus.name() in saveStatusPref, so valueOf maps
			// them back; if nothing is stored, the result is UNKNOWN.
			playlistStatus = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}

		return playlistStatus;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.LOADING ||
			playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.SAVING ||
			playlistStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Get the broadcaster
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader that is in use is marked cancelled unless a save is running, so a save that is
	 * writing is not interrupted; a running or pending expander is cancelled in every case.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING && playlistFile != null &&
			(playlistFile.isRunning() || playlistFile.isPending()))
		{
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms; it fits in an int and is
				// widened to long.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // 24 hours

				// For a null filename, broadcastError leaves out the filename extra.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Returns null when the file is stale, missing, unreadable or cancelled;
				// loadPlaylist has already set the matching status.
				Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

				// Broadcast the result unless cancelled
				if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) &&
					(expander == null || !expander.isCancelled()))
				{
					// This branch runs only when no cancel came through onStartCommand and neither
					// the loader nor the expander reports cancelled.
					if (playlist != null)
					{
						// Broadcast we have a new playlist for the UI
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// lastPlaylist changes only on this path, so a cancelled or failed
							// load leaves the previous playlist in place for expand and save.
							lastPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
						// or still LOADING when the loader failed or was cancelled without
						// throwing.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					// This replaces whatever status loadPlaylist set, even though AudioService may
					// already have received the loaded playlist.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Remember the loaded playlist
				Playlist fromJsonPlaylist = lastPlaylist;
				String fromJsonId = null;

				// Expand, then save immediately afterwards, if required
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpand = false;

				// Expanding needs an earlier successful load (or setCurrentPlaylist); otherwise
				// the outer else reports ERROR_EXPANDING with no ids.
				if (fromJsonPlaylist != null)
				{
					fromJsonId = fromJsonPlaylist.id;
					Playlist playlist = null;
					// Each extra must name a string-array resource; a missing extra gives 0, which
					// getStringArray cannot resolve.
					int allFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int allTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int allDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int allTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// An empty filename turns saving off. A null filename passes this test and is
					// then rejected by savePlaylist with ERROR_SAVING.
					saveAfterExpand = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, fromJsonPlaylist.id);
						return;
					}
					else if (null != fromJsonPlaylist)
					{
						Resources res = getResources();

						if (res != null)
						{
							// Kept in a field so that onStartCommand and onDestroy can cancel it
							// while it is building.
							expander = new Playlist.PlaylistBuilder(fromJsonPlaylist.id,
								fromJsonPlaylist.name);

							if (expander != null)
							{
								// The four arrays go to addTracks by position; urls is read from
								// the descriptions resource.
								String[] names = res.getStringArray(allFiles);
								String[] titles = res.getStringArray(allTitles);
								String[] urls = res.getStringArray(allDescriptions);
								String[] types = res.getStringArray(allTrackTypes);

								// Expand the loaded playlist
								Playlist.PlaylistBuilder emptyPlaylist = expander;
								// The id and name go through the constructor, and these four
								// fields are copied so the expanded playlist keeps the loaded
								// one's metadata.
								emptyPlaylist.link = fromJsonPlaylist.link;
								emptyPlaylist.info = fromJsonPlaylist.info;
								emptyPlaylist.options = fromJsonPlaylist.options;
								emptyPlaylist.annotation = fromJsonPlaylist.annotation;
								playlist = emptyPlaylist
									.addTracks(names, titles, urls, types)
									.build();
							}
						}
					}

					// A cancel that lands during the build takes priority over a built playlist.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, fromJsonId);
					}
					else if (null != playlist)
					{
						// The audio service receives fromJsonPlaylist as it was loaded, while
						// lastPlaylist and the broadcast below use the expanded copy.
						setStatus(PlaylistStatus.EXPANDED);

						// Pass the loaded playlist on to the audio service
						AudioService.onPlaylistExpanded(fromJsonPlaylist);

						// Broadcast we have a new playlist for the UI
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							lastPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Save after expanding (when required)
						if (saveAfterExpand)
						{
							// savePlaylist moves the status on from EXPANDED to SAVING and then to
							// SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, fromJsonId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Save the playlist
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever lastPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(lastPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Nothing to do here; cancelling is handled in onStartCommand
			}
		}
	}

	/*
	* Handles cancel requests right away, before the worker thread
	* gets to them.
	*/
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is still busy with an earlier request.
		if (intent != null)
		{
			final String action = intent.getAction();

			if (action != null && ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (playlistFile != null)
				{
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// Stopping leads to onDestroy, which checks the loader and the expander again.
				stopSelf();
			}
		}

		// The super call still queues the cancel intent, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Every status change goes through here, so the field and the stored preference stay in step.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;

		// Also save to prefs so the status can be read without the service
		saveStatusPref(STATUS_KEY, newStatus);
	}

	//*************************************************************************
	// Private methods
	//*************************************************************************

	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();

		if (playlistFile != null)
		{
			try
			{
				// Taken before load so that the time spent loading does not count towards the
				// playlist's age.
				long now = System.currentTimeMillis();

				// Load playlist file & check status
				playlistFile.load(this, filename);
				PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

				// If the loader was cancelled or failed without throwing, the method returns null
				// and the status stays LOADING.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
				{
					// Check if the playlist is too old to use
					long age = now - playlistFile.timestamp;
					// Example: with a max age of 86,400,000 and a file saved 25 hours ago, the age
					// is 90,000,000, which marks it STALE and returns null; a timestamp in the
					// future gives a negative age and is also stale.
					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs))
					{
						playlistStatus = PlaylistStatus.STALE;
						setStatus(playlistStatus);
						return playlist;
					}

					// Deserialise playlist
					playlist = playlistFile.getPlaylist(this);

					playlistStatus = PlaylistStatus.FRESH;
					setStatus(playlistStatus);

					// Have playlist for audio service
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so this clause must come
				// first to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replacing playlistFile with a loader that wraps the playlist means onDestroy, seeing
		// SAVING, leaves this one alone.
		playlistFile = new Playlist.PlaylistLoader(playlist);

		if (playlistFile == null)
		{
			return;
		}

		try
		{
			playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			// Returns early on success; an IOException falls through to the error report below.
			return;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void saveStatusPref(String key, PlaylistStatus status)
	{
		// Save current status (even if no-one is listening)
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

		if (null != prefs)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();

			if (null != prefsEditor)
			{
				prefsEditor.putString(key, status.name());
				// commit writes synchronously, so readStatus in other components sees the new
				// value as soon as setStatus returns.
				prefsEditor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is always included; the filename and playlist id are added only when
		// they are non-null.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist()
	{
		return lastPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		lastPlaylist =  playlist;
	}
}
