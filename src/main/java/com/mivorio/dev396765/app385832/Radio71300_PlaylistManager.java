/*
 * Runs playlist load, expand and save jobs in the background, one queued intent at a time, and
 * reports each outcome through local broadcasts. A cancel intent is handled at once in
 * onStartCommand rather than queued. It reaches the running job through the shared loader and
 * builder fields and the cancelled flag. Every step records a PlaylistStatus both in a field and
 * in SharedPreferences, so readStatus and the is… helpers can see it from other components. The
 * static currentPlaylist links the jobs: a load sets it, an expand reads and replaces it, and a
 * save writes it out.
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

public class Radio71300_PlaylistManager extends IntentService
{
	/**
	 * Written by onStartCommand and read by the worker that runs onHandleIntent, hence volatile.
	 * It is never reset, so one cancel affects every job this instance runs afterwards.
	 */
	private volatile boolean cancelled;
	
	/**
	 * The loader and builder of the job in progress. onStartCommand and onDestroy use them to
	 * cancel that job from outside the worker.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives this service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	private static final String ACTION_CANCEL = "com.mivorio.dev396765.app385832.Radio71300.PlaylistManager.action.CANCEL";
	private static final String ACTION_LOAD = "com.mivorio.dev396765.app385832.Radio71300.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev396765.app385832.Radio71300.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev396765.app385832.Radio71300.PlaylistManager.action.SAVE";
	
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Honoured only when EXTRA_FILENAME is present and not empty.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev396765.app385832.Radio71300.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app385832.Radio71300.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app385832.Radio71300.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev396765.app385832.Radio71300.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev396765.app385832.Radio71300.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_STATUS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS";
	/**
	 * Milliseconds a loaded playlist may have aged before it counts as stale; zero or below turns
	 * the check off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Name of the preferences file that holds the persisted status.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev396765.app385832.Radio71300.PlaylistManager";
	
	private static final String KEY_STATUS = "STATUS";
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Appends a trailing "." that readStatus and putStatus do not use.
	 */
	public static String getPrefsName()
	{
		return PREFS_NAME + ".";
	}
	
	public Radio71300_PlaylistManager()
	{
		// The name is given to the worker thread that IntentService creates.
		super("Radio71300_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();

		// Created here so that every handler and helper below can broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Queued intents wait behind the running job, so cancel is caught here and applied
		// immediately.
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
				if (builder != null)
					builder.cancel();
				
				// The cancel intent is still passed to super below and gets queued, but
				// onHandleIntent matches no branch for it.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);		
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
				// The default is one day: 1000 × 60 × 60 × 24 = 86,400,000 ms.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);
				
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// loadPlaylist sets the resulting status itself: FRESH, STALE, NOT_FOUND or
				// ERROR_LOADING.
				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				
				// A cancel that arrives during loading discards the result, even if a playlist was
				// produced.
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
						final Intent intentPlaylistLoaded = new Intent();
						
						intentPlaylistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
						intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Stored before the broadcast, so receivers can fetch it with
						// getCurrentPlaylist.
						currentPlaylist = playlist;
						intentPlaylistLoaded.putExtra(EXTRA_FILENAME, filename);
						intentPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(intentPlaylistLoaded);
					}
				}
				else
				{
					final Intent intentPlaylistNotLoaded = new Intent();
					
					intentPlaylistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Carries the status loadPlaylist left behind. This stays LOADING if the
					// loader failed without throwing.
					intentPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
					intentPlaylistNotLoaded.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intentPlaylistNotLoaded);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Snapshot of the shared playlist; later changes to the static field do not affect
				// this job.
				final Playlist originalPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				
				if (originalPlaylist != null)
				{
					final String originalPlaylistId = originalPlaylist.id;
					
					// Resource IDs default to 0 when the extras are absent.
					final int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					}
					else
					{
						if (originalPlaylist != null)
						{
							final Resources res = getResources();
							
							if (res != null)
							{
								// Kept in the field as well as the local, so a cancel or onDestroy
								// can stop addTracks or build while they run.
								final Playlist.PlaylistBuilder builder = this.builder = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
								
								if (builder != null)
								{
									final String files[] = res.getStringArray(filesRes);
									final String titles[] = res.getStringArray(titlesRes);
									final String descriptions[] = res.getStringArray(descriptionsRes);
									final String trackTypes[] = res.getStringArray(trackTypesRes);
									
									// Carries the original's metadata over, so the rebuilt
									// playlist differs only in its tracks.
									builder.folder = originalPlaylist.folder;
									builder.source = originalPlaylist.source;
									builder.link = originalPlaylist.link;
									builder.info = originalPlaylist.info;
									
									expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
	
					// Refers to the field. A cancelled builder takes priority over any playlist it
					// returned.
					if (builder != null && builder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
						return;
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the original playlist, before currentPlaylist is
						// replaced with the expanded one.
						AudioService.onPlaylistExpanded(originalPlaylist);
						
						if (expandedPlaylist != null)
						{
							final Intent intentPlaylistExpanded = new Intent();
							
							intentPlaylistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = expandedPlaylist;
							intentPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(intentPlaylistExpanded);
						}
						
						// Status moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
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
				setStatus(PlaylistStatus.SAVING);
				
				// A null current playlist is handled by savePlaylist as an error.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
			}
		}
	}

	/**
	 * Returns a playlist only when it loads uncancelled, without failure, and fresh. Every other
	 * path returns null, with the status already recorded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
	
		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			// load playlist
			try
			{
				final long beforeLoadMillisecs = System.currentTimeMillis();
				
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Example: load starts at 10,000,000 and the file's timestamp is 9,000,000, so
					// the age is 1,000,000 ms. That is within the 86,400,000 default, so it counts
					// as fresh. A negative age, meaning a timestamp in the future, counts as
					// stale.
					final long loadedAgeMillisecs = beforeLoadMillisecs - loader.timestamp;
					
					if (maxAgeMillisecs > 0 && (loadedAgeMillisecs < 0 || loadedAgeMillisecs > maxAgeMillisecs))
					{
						// stale
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					else
					{
						// fresh
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
	
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// A missing file is not logged, unlike other IO errors.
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
	 * Updates the in-memory status used for broadcasts and persists it for readStatus.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus(KEY_STATUS, status);
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces any previous loader in the field. onDestroy leaves this one running while
			// the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader == null)
				return;
			
			// save playlist
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		// There has been an error saving the playlist
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Sends the current status name, adding filename and playlist id only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent intentError = new Intent();
		
		intentError.setAction(BROADCAST_ERROR);
		intentError.addCategory(Intent.CATEGORY_DEFAULT);
		
		intentError.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
			intentError.putExtra(EXTRA_FILENAME, filename);
		
		if (playlistId != null)
			intentError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(intentError);
	}
	
	private void broadcastSaved(String filename)
	{
		final Intent intentSaved = new Intent();
		
		intentSaved.setAction(BROADCAST_PLAYLIST_SAVED);
		intentSaved.addCategory(Intent.CATEGORY_DEFAULT);
		
		intentSaved.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intentSaved);
	}
	
	/**
	 * Reads the persisted value, so it reports the last status written by any instance, even after
	 * the service has stopped. It returns UNKNOWN when no status has been written yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(KEY_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	private void putStatus(String key, PlaylistStatus value)
	{
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// the next step runs.
				editor.commit();
			}
		}
	}
	
	@Override
	public void onDestroy()
	{
		// Cancels an unfinished load but not a save in progress.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		if (builder != null && (builder.isRunning() || builder.isPending()))
			builder.cancel();
		
		super.onDestroy();
	}
	
	/**
	 * Each helper reads the persisted status fresh on every call.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static Intent createLoadIntent(Context context, String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio71300_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		// Max age 0 disables the staleness check, so a load started this way accepts a saved
		// playlist of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
}
