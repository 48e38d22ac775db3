/*
 * Runs playlist work as an IntentService: a load reads a playlist file and checks its age, an
 * expand rebuilds the current playlist with tracks from string-array resources, and a save writes
 * the current playlist to a file. Each request runs on the service's worker thread, records its
 * progress in status and in a private SharedPreferences entry so the static is* helpers can answer
 * from anywhere, and ends with a local broadcast. Cancel requests are handled in onStartCommand on
 * the main thread by flagging the shared loader and builder fields that the worker checks. The
 * loaded or expanded playlist is kept in the static currentPlaylist, which save and expand read.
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

public class Radio71331_PlaylistManager extends IntentService
{
	/**
	 * Prefix for action and broadcast names; getPrefix returns the same string, while the EXTRA_
	 * names use a different prefix without Radio71331.
	 */
	private static final String PACKAGE_PREFIX = "com.mivorio.dev396765.app385832.Radio71331.PlaylistManager.";
	public static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
	public static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
	public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS";
	/**
	 * Used only when a LOAD intent has no max-age extra; createLoadIntent always puts 0, which
	 * turns the age check off.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000; // 24 * 60 * 60 * 1000 = 86400000
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are written on the worker thread and read by onStartCommand and onDestroy on
	 * the main thread, hence volatile; each load or save replaces loader with a new instance.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Set by a cancel and never cleared in this class, so it also affects later LOAD and EXPAND
	 * intents handled by the same instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Instance copy of the status; setStatus also persists it, and the static readers see only the
	 * persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so it outlives the service instance; LOAD and EXPAND assign it before broadcasting so
	 * receivers can fetch it with getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Radio71331_PlaylistManager()
	{
		super("Radio71331_PlaylistManager");
	}

	public static String getPrefix()
	{
		return "com.mivorio.dev396765.app385832.Radio71331.PlaylistManager.";
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// IntentService handles queued intents one at a time, so a cancel queued behind a running
		// load would arrive too late; it is acted on here instead and still passed to super, where
		// onHandleIntent ignores it.
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null)
				{
					builder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING) // do not interrupt saving the playlist to a file
		{
			if (loader != null && (loader.isRunning() || loader.isPending()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The builder is cancelled whatever the status, since it is only created in the EXPAND
		// branch.
		if (builder != null && (builder.isPending() || builder.isRunning()))
		{
			builder.cancel();
		}
		super.onDestroy();
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio71331_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip the staleness check, so a file of any age is
		// accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Same preferences file as putStatusPref; the key is absent until the first setStatus,
		// giving UNKNOWN, and valueOf throws if the stored name is not a PlaylistStatus constant.
		SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev396765.app385832.Radio71331.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			if (preferences.contains("STATUS"))
			{
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;		
	}
	
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		putStatusPref("STATUS", newStatus);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		boolean expanding = false;
		PlaylistStatus status = readStatus(context);
		switch (status)
		{
			case EXPANDING:
				expanding = true;
				break;
			default:
				expanding = false;
				break;
		}
		return expanding;
	}

	static boolean isLoading(ContextWrapper context)
	{
		boolean loading = false;
		// EXPANDING counts as loading too, so both phases read as one busy state.
		PlaylistStatus status = readStatus(context);
		switch (status)
		{
			case LOADING:
				loading = true;
				break;
			case EXPANDING:
				loading = true;
				break;
			default:
				loading = false;
				break;
		}
		return loading;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		boolean savingOrExpanding = false;
		// Same persisted status as isLoading, but true for SAVING and EXPANDING.
		PlaylistStatus status = readStatus(context);
		switch (status)
		{
			case SAVING:
				savingOrExpanding = true;
				break;
			case EXPANDING:
				savingOrExpanding = true;
				break;
			default:
				savingOrExpanding = false;
				break;
		}
		return savingOrExpanding;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which step failed, e.g. ERROR_LOADING, NOT_FOUND or
		// CANCELLED_EXPANDING; filename and id are added only when known.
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
	
	private void broadcastSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			Resources resources;
			String[] files;
			String[] titles;
			String[] descriptions;
			String[] trackTypes;
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra gives the 24-hour default; an explicit 0 disables the age check.
				final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMs);
					// Cancellation is checked after loading and overrides whatever status
					// loadPlaylist set, even if a playlist was read.
					if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist; // set the loaded playlist as current before broadcasting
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
						// Status here is what loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
						// or still LOADING if the loader failed without an exception.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);								
					}
				}
				else
				{
					// A null or empty filename ends the request with ERROR_LOADING before any file
					// access.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				boolean saveAfterExpanding = false;
				Playlist newPlaylist = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String filename = null;
				String playlistId = null;
				if (playlist != null)
				{
					playlistId = playlist.id;
					// All four array ids must be supplied; the default 0 is not a valid resource
					// id, and getStringArray would throw Resources.NotFoundException.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving happens only when the extra asks for it, and never for an empty
					// filename.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The cancelled flag is checked only before building; a cancel during the build is
				// seen through builder.isCancelled below.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else
				{
					resources = getResources();
					if (resources != null)
					{
						builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
						if (builder != null)
						{
							// The new playlist keeps the id, title, options, image, info and
							// annotation of the current one and takes its tracks from the four
							// resource arrays.
							files = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources.getStringArray(descriptionsResId);
							trackTypes = resources.getStringArray(trackTypesResId);
							// populate builder's contents
							builder.options = playlist.options;
							builder.image = playlist.image;
							builder.info = playlist.info;
							builder.annotation = playlist.annotation;
							newPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				if (builder != null && builder.isCancelled()) { // cancelled builder
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (newPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// The listener gets the playlist as it was before expanding; currentPlaylist
					// is replaced just after.
					AudioService.onPlaylistExpanded(playlist);
					if (newPlaylist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist; // set the expanded playlist as current before broadcasting
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Saving follows the EXPANDED broadcast, so status moves on to SAVING and then
					// to SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
					{
						savePlaylist(newPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; a null playlist or filename ends in
				// ERROR_SAVING inside savePlaylist.
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// nothing in here at the moment because onStartCommand() has handled this one
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, a null or empty filename, or an IOException each fall through to
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Kept in the shared loader field so onDestroy sees it; while status is SAVING,
			// onDestroy leaves it running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMs)
	{
		Playlist playlist = null;
		PlaylistStatus errorStatus = PlaylistStatus.ERROR_LOADING; // shared error status
		
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}
		
		try
		{
			final long timestamp = System.currentTimeMillis(); // current system time
			long age = 0;
			loader.load(this, filename);
			
			// A cancelled or failed loader returns null without changing status.
			if (!loader.isCancelled() && !loader.hasFailed())
			{
				// With the 24-hour default of 86400000, a file stamped 10 hours ago gives age
				// 36000000 and is FRESH; 25 hours ago gives 90000000 and is STALE; a stamp in the
				// future gives a negative age, also STALE.
				age = timestamp - loader.timestamp;
				if (maxAgeMs > 0 && (age < 0 || age > maxAgeMs))
				{
					// A stale file yields null, so the LOAD branch sends PLAYLIST_NOT_LOADED with
					// status STALE.
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			return playlist;
		}
		catch (FileNotFoundException e)
		{
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// report NOT_FOUND; other I/O errors keep ERROR_LOADING.
			errorStatus = PlaylistStatus.NOT_FOUND; // override error status
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		
		setStatus(errorStatus);
		return playlist;
	}
	
	private void putStatusPref(String key, PlaylistStatus value)
	{
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev396765.app385832.Radio71331.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously, so the new status is stored before the broadcast
				// that follows setStatus is sent.
				editor.commit();
			}
		}		
	}
	
}
