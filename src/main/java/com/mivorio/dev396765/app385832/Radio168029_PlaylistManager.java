/*
 * Runs playlist load, save and expand jobs as intents on the IntentService worker thread, one at a
 * time, and reports each outcome as a local broadcast. A static shared playlist carries the result
 * of one job to the next: LOAD and EXPAND store into it, and SAVE and EXPAND read from it, so an
 * EXPAND or SAVE needs the slot filled first, by a LOAD or by setSharedPlaylist. Each step records
 * a PlaylistStatus both in a volatile field and in private SharedPreferences, and the static
 * isLoading, isSaving and isExpanding helpers read the stored copy. A CANCEL intent is acted on in
 * onStartCommand, on the main thread, by setting a flag and cancelling the current loader and
 * expander.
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

public class Radio168029_PlaylistManager extends IntentService {
	public Radio168029_PlaylistManager() {
		super("Radio168029_PlaylistManager");
	}

	/**
	 * Written by the worker thread through setStatus and read by onDestroy on the main thread,
	 * hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader of the latest load or save, because savePlaylist reuses this field, so at
	 * cancel time it may be writing rather than reading.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Builder of the latest EXPAND, kept in a field so onStartCommand and onDestroy can cancel it
	 * while it builds.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Set only by a CANCEL intent on the main thread and checked by the worker between steps; it
	 * is never cleared in this class.
	 */
	private volatile boolean cancelled;

	/**
	 * Returns the playlist only when loading succeeds and passes the age check, and also sets
	 * FRESH and notifies AudioService. Otherwise it returns null with STALE, NOT_FOUND or
	 * ERROR_LOADING, or leaves the status unchanged when the loader reports cancelled or failed.
	 */
	private Playlist loadPlaylist(String filename, long maxPlaylistAge) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so the time spent loading does not count toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					return result;
				}

				long loaderAge = now - loader.timestamp;
				// With maxPlaylistAge 86,400,000 (one day) and a timestamp 90,000,000 ms before
				// now, the age exceeds the limit and the result is STALE. A timestamp in the
				// future gives a negative age and is also STALE. A maxPlaylistAge of 0 or less
				// skips the check.
				if (maxPlaylistAge > 0 && (loaderAge < 0 || loaderAge > maxPlaylistAge)) {
					setStatus(PlaylistStatus.STALE);
					return result;
				}

				result = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Reads the persisted status rather than the field, so callers without the service instance
	 * can see it; returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs != null && prefs.contains(PrefsLabels.STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PrefsLabels.STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	private static Playlist sharedPlaylist;

	public static String getPrefix() {
		return "com.mivorio.dev396765.app385832.Radio168029.PlaylistManager.";
	}

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}


	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as both loading and saving, so isLoading and isSaving are both true during
	 * an expand.
	 */
	static boolean isLoading(ContextWrapper context) {
	PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
	PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}

	
	/**
	 * Persists with commit, which writes synchronously, so readStatus sees the new value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PrefsLabels.STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	public static class PrefsLabels {
		public static final String STATUS = "STATUS";
	}

	public static final String PREFS_NAME = "com.mivorio.dev396765.app385832.Radio168029.PlaylistManager";

	/**
	 * A null playlist or a null or empty file name fails with ERROR_SAVING before the loader field
	 * is touched. Otherwise the playlist is wrapped in a new loader stored in the shared field,
	 * and the status moves from SAVING to SAVED or ERROR_SAVING, with a broadcast either way.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
	 		broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
		 		broadcastError(filename, null);
			}
		}
	}

	/**
	 * Carries the current status name, so callers set the status before calling; the file name and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static final String LOAD_ACTION = "com.mivorio.dev396765.app385832.Radio168029.PlaylistManager.action.LOAD";
	
	public static final String PLAYLIST_LOADED_ACTION = "com.mivorio.dev396765.app385832.Radio168029.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_ACTION = "com.mivorio.dev396765.app385832.Radio168029.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String CANCEL_ACTION = "com.mivorio.dev396765.app385832.Radio168029.PlaylistManager.action.CANCEL";

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a load started this way succeeds
	 * whatever the file's timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD_ACTION, null, context, Radio168029_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	
	
    public static final String PLAYLIST_SAVED_ACTION = "com.mivorio.dev396765.app385832.Radio168029.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String ERROR_ACTION = "com.mivorio.dev396765.app385832.Radio168029.PlaylistManager.broadcast.ERROR";
    
    static final String EXPAND_ACTION = "com.mivorio.dev396765.app385832.Radio168029.PlaylistManager.action.EXPAND";
        
    private static final String SAVE_ACTION = "com.mivorio.dev396765.app385832.Radio168029.PlaylistManager.action.SAVE";
    	
	
	/**
	 * Stores the enum name, which readStatus turns back into a PlaylistStatus with valueOf.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Obtained here so it exists before any intent is handled or any broadcast is sent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop unfinished loading unless a save is in progress
		if (status != PlaylistStatus.SAVING) {
			// The loader field may hold a save writer from savePlaylist, which is why a SAVING
			// status leaves it running.
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// Expands are cancelled whatever the status.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME");
				final long MILLISECONDS_IN_DAY = 24l * 60l * 60l * 1000l;
				// One day (86,400,000 ms) applies only when the extra is absent; createLoadIntent
				// always supplies 0.
				long maxPlaylistAge = intent.getLongExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", MILLISECONDS_IN_DAY);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxPlaylistAge);
					// A cancel that arrived during loading discards the result, whether it shows
					// through the flag, the loader or the expander.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast so receivers calling
								// getSharedPlaylist see the new playlist.
								Radio168029_PlaylistManager.setSharedPlaylist(playlist);
								broadcastIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", filename);
								broadcastIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
							// still LOADING when the loader reported failure.
							broadcastIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
				 		broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
			 		broadcastError(filename, null);
				}
			}
			else if (SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is in the shared slot; savePlaylist turns an empty slot or a
				// missing file name into ERROR_SAVING.
				savePlaylist(Radio168029_PlaylistManager.getSharedPlaylist(), intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME"));
			}
			else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = Radio168029_PlaylistManager.getSharedPlaylist();
				if (playlist != null) {
					String playlistId = playlist.id;

					// Each id names a string array resource, and the four arrays go together to
					// addTracks.
					int filesResId = intent.getIntExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String saveFileName = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME");
					// Saving needs the flag and a name that is not empty; a null name still
					// reaches savePlaylist, which rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(saveFileName) && intent.getBooleanExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					
					Playlist expandedPlaylist = null;
					
					// A cancel that arrived before building returns at once with
					// CANCELLED_EXPANDING.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources r = getResources();
						if (r != null) {
							// Stored in the field before building so a cancel from onStartCommand
							// can reach it; the original playlist's metadata is then copied onto
							// it.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (expander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.category = playlist.category;
								expander.author = playlist.author;
								expander.artwork = playlist.artwork;

								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A null expander here means no build was tried, and with no result that path
					// ends in ERROR_EXPANDING.
					if (expander == null || !expander.isCancelled()) {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							if (expandedPlaylist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the shared slot before the
								// broadcast and before any save.
								Radio168029_PlaylistManager.setSharedPlaylist(expandedPlaylist);
								broadcastIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							
							// After a save, the final status is SAVED or ERROR_SAVING rather than
							// EXPANDED.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, saveFileName);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
					 		broadcastError(null, playlistId);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				 		broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (CANCEL_ACTION.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
    public static final String PLAYLIST_EXPANDED_ACTION = "com.mivorio.dev396765.app385832.Radio168029.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (CANCEL_ACTION.equals(action)) {
				cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
