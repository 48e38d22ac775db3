/*
 * Loads, expands and saves playlists on the IntentService worker thread, one request intent at a
 * time, and reports each outcome by a local broadcast. The current playlist lives in a static
 * field that getCurrentPlaylist and setCurrentPlaylist share with callers; the load and expand
 * broadcasts replace it. Each step's status is kept in a volatile field and also written to
 * private SharedPreferences, so other components can query it through readStatus and its helpers
 * without binding. Cancel intents are acted on in onStartCommand on the main thread. That way they
 * can flag and stop a loader or expander that the worker is still running.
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

public class Radio71336_PlaylistManager extends IntentService
{
	// Parameters
	private static final String ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD";
	/**
	 * Like the load action above, every action and broadcast name is NAME plus "." plus a suffix.
	 * NAME is a compile-time constant, so it is already set when these earlier-declared fields are
	 * initialised.
	 */
	private static final String ACTION_SAVE_PLAYLIST = getActionPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Despite its prefix this is used only as an extra key, read as a long max age in
	 * onHandleIntent.
	 */
	private static final String ACTION_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	private static final String EXTRA_STATUS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS";
	/**
	 * Key under which setStatus persists the status name in the NAME preferences file.
	 */
	private static final String STATUS = "STATUS";
	
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; the int product fits below 2^31 before
	 * widening to long. Used only when a load intent has no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
	private static final String NAME = "com.mivorio.dev396765.app385832.Radio71336.PlaylistManager";

	// The current playlist
	private static Playlist currentPlaylist;

	/**
	 * Set in onCreate; every broadcast method depends on it.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * The loader, expander, status and cancelled fields are written on the worker thread and read
	 * in onStartCommand and onDestroy on the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	/**
	 * Returns UNKNOWN when nothing is stored yet; valueOf would throw IllegalArgumentException for
	 * a string that is not a constant name, but putStatus writes only name() values.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(STATUS))
		{
			status = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Reads the persisted value, so it reflects the last setStatus of any instance; after a
	 * finished run it holds the final status, such as FRESH or ERROR_LOADING.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper); 
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING); 
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING; 
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper); 
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING); 
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}	
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		Radio71336_PlaylistManager.currentPlaylist = playlist; 
	}

	/**
	 * Max age 0 makes loadPlaylist skip the age check entirely, so any readable file is accepted;
	 * the caller must start the service with this intent.
	 */
	static Intent buildLoadIntent(Context context, String filename)
	{
		Intent serviceIntent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio71336_PlaylistManager.class);
		serviceIntent.putExtra(EXTRA_FILENAME, filename);
		serviceIntent.putExtra(ACTION_MAX_AGE_MILLISECS, 0L);		// always load
		return serviceIntent;
	}
	
	public Radio71336_PlaylistManager()
	{
		super("Radio71336_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * For IntentService this runs on the main thread before the intent is queued, so a cancel
	 * reaches work that onHandleIntent is already doing for an earlier intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// Never cleared, so later loads and expands in this same instance are reported as
				// cancelled.
				cancelled = true;
				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				// stopSelf() without a start id stops the service even with intents still queued;
				// onDestroy then cancels any pending or running loader and expander.
				stopSelf();
			}
		}
		// The cancel intent is still queued here, which is why onHandleIntent has an empty branch
		// for it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action))
			{
				// Persisted before anything else so isLoadingOrExpanding reports true for the
				// whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(ACTION_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				if (filename != null && !"".equals(filename))
				{
					// loadPlaylist sets the outcome status itself (FRESH, STALE, NOT_FOUND or
					// ERROR_LOADING); this branch only decides which broadcast to send.
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Checks three cancel sources: the service flag, this loader and any expander
					// left over from an earlier expand.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) &&
						(playlistExpander == null || !playlistExpander.isCancelled()))
					{
						if (playlist != null)
						{
							broadcastPlaylistLoaded(filename, playlist);
						}
						else
						{
							// The not-loaded broadcast carries the status loadPlaylist left, for
							// example STALE or NOT_FOUND.
							broadcastPlaylistNotLoaded(filename);
						}
					}
					else
					{
						// Overwrites any status loadPlaylist set; a playlist that did load is
						// dropped and currentPlaylist is left unchanged.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);					
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Local copy, so the rest of this branch works on one playlist even if the static
				// field is replaced meanwhile.
				Playlist startingPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (startingPlaylist != null)
				{
					final String playlistId = startingPlaylist.id;
					// Each id names a string-array resource; the four arrays are passed to
					// addTracks.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// True only when the flag extra is set and the filename is not "". A null
					// filename passes this test, but savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !("".equals(saveFilename)) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (!cancelled)
					{
						if (startingPlaylist != null)
						{
							Resources res = getResources();
							if (res != null)
							{
								// Kept in the field so onStartCommand and onDestroy can cancel it
								// mid-build. The result keeps the starting id and name, plus the
								// four metadata fields copied below, and takes its tracks from the
								// resource arrays.
								playlistExpander = new Playlist.PlaylistBuilder(
										startingPlaylist.id, startingPlaylist.name);
								if (playlistExpander != null)
								{
									final String[] fileList = res.getStringArray(filesResId);
									final String[] titleList = res.getStringArray(titlesResId);
									final String[] descriptionList = res.getStringArray(descriptionsResId);
									final String[] trackTypeList = res.getStringArray(trackTypesResId);

									playlistExpander.description = startingPlaylist.description;
									playlistExpander.source = startingPlaylist.source;
									playlistExpander.creator = startingPlaylist.creator;
									playlistExpander.imageUrl = startingPlaylist.imageUrl;
									expandedPlaylist = playlistExpander.addTracks(fileList, titleList, descriptionList, trackTypeList).build();
								}
							}
						}
					}
					else
					{
						// A cancel that arrived before building ends the branch here without
						// building anything.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, startingPlaylist.id);
						return;
					}
					// The expander can be cancelled from the main thread while addTracks or build
					// runs.
					if (playlistExpander == null || !playlistExpander.isCancelled())
					{
						if (expandedPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the starting playlist; the broadcast call
							// below then makes the expanded one the current playlist.
							AudioService.onPlaylistExpanded(startingPlaylist);
							broadcastPlaylistExpanded(expandedPlaylist);
							if (saveAfterExpanding)
							{
								// Runs after the expanded broadcast; savePlaylist replaces
								// EXPANDED with SAVING and then SAVED or ERROR_SAVING.
								savePlaylist(expandedPlaylist, saveFilename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// No current playlist to expand, so the error broadcast carries neither
					// filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds when this intent is handled, not when it
				// was sent.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Do nothing, this is handled in onStartCommand, above. 
			}
		}
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast. The
	 * loader built here replaces playlistLoader, and onDestroy leaves it alone while the status is
	 * SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean error = false;
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					// An IOException from save is logged and turned into ERROR_SAVING below.
					e.printStackTrace();
					error = true;
				}				
			}
		}
		else
		{
			error = true;
		}
		if (error)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);					
		}
	}

	/**
	 * Returns a playlist only if the load was neither cancelled nor failed and the file is young
	 * enough; otherwise it returns null, with the reason recorded in the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistLoader != null)
		{
			try
			{
				// Taken before loading, so age is measured from the start of the request.
				final long started = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					final long modified = playlistLoader.timestamp;
					// Example: max age 86,400,000 and a timestamp 3 hours old gives age
					// 10,800,000, so FRESH. A timestamp 2 days old gives 172,800,000, so STALE. A
					// future timestamp gives a negative age, which is STALE unless maxAgeMillis <=
					// 0.
					final long age = started - modified;
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
					{
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// Notify the audio service of the loaded playlist
						AudioService.onPlaylistLoaded(playlist);			
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException x)
			{
				// Caught before IOException because it is a subclass; in the other order this case
				// would be reported as ERROR_LOADING.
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

	/**
	 * Always carries the current status name; filename and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String originalFilename, String startingPlaylistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (originalFilename != null)
		{
			intent.putExtra(EXTRA_FILENAME, originalFilename);
		}
		if (startingPlaylistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, startingPlaylistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, so receivers that call getCurrentPlaylist see the new playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Same as for a load: the expanded playlist becomes current before receivers are
			// notified.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Updates the in-memory status used in broadcasts and the persisted copy read by readStatus.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus(STATUS, status);
	}

	private void putStatus(String key, PlaylistStatus status)
	{
		SharedPreferences sp = getSharedPreferences(NAME, Context.MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit() writes synchronously, which is acceptable here because setStatus runs
				// mostly on the worker thread.
				editor.commit();
			}
		}
	}
	
	/**
	 * For example, the loaded broadcast action is NAME + ".broadcast.PLAYLIST_LOADED".
	 */
	public static String getActionPrefix()
	{
		return NAME + ".";
	}

	@Override
	public void onDestroy()
	{
		// While saving, playlistLoader is the saver, so it is not marked cancelled; otherwise a
		// running or pending loader is.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status, before super.onDestroy shuts down the
		// worker.
		if (playlistExpander != null && 
				(playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
}
