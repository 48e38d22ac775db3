/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: it loads a
 * playlist file, expands the current playlist with tracks from string-array resources, or saves
 * it. Each step records a PlaylistStatus in a field and in private shared preferences, so the
 * static queries can read it from any Context, and each outcome is reported through local
 * broadcasts. The last loaded or expanded playlist is kept in a static field that save and expand
 * read, so a load or setCurrentPlaylist must come before them. Cancel requests bypass the queue in
 * onStartCommand and flag the running loader or builder.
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

public class Radio71278_PlaylistManager extends IntentService {
	public static final String ACTION_LOAD = "com.mivorio.dev396765.app385832.Radio71278.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev396765.app385832.Radio71278.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.mivorio.dev396765.app385832.Radio71278.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivorio.dev396765.app385832.Radio71278.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev396765.app385832.Radio71278.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev396765.app385832.Radio71278.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app385832.Radio71278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app385832.Radio71278.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev396765.app385832.Radio71278.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_FILE_PATH = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String PREFERENCE_FILE = "com.mivorio.dev396765.app385832.Radio71278.PlaylistManager";
	public static final String PREFERENCE_STATUS = "STATUS";
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel whatever
	 * loader or builder the worker thread is using.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives each service instance and is shared across the process; replaced only
	 * after a successful load or expand, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set only in onStartCommand; once true, every later load or expand handled by this instance
	 * reports a cancellation.
	 */
	private volatile boolean cancelled;

	public static String getActionPrefix() {
		return "com.mivorio.dev396765.app385832.Radio71278.PlaylistManager.";
	}

	public Radio71278_PlaylistManager() {
		super("Radio71278_PlaylistManager");
	}

	static Intent createLoadIntent(Context ctx, String filePath) {
		Intent intent = new Intent(ctx, Radio71278_PlaylistManager.class);
		intent.setAction(Radio71278_PlaylistManager.ACTION_LOAD);
		intent.putExtra(EXTRA_FILE_PATH, filePath);
		// A max age of 0 turns off the age check in loadPlaylist, so any stored playlist counts as
		// fresh; leaving the extra out would give the one-day default instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private Playlist loadPlaylist(String filePath, long maxAgeMillisecs) {
		PlaylistStatus failStatus = null;
		Playlist playlist = null;
		try {
			playlistStore = new Playlist.PlaylistLoader();
			if (playlistStore != null) {
				// Taken before loading so the age compares the file's timestamp with the start of
				// the request.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filePath);
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					// Loading was cancelled or did not complete; nothing to return
				}
				else {
					long playlistAge = now - playlistStore.timestamp;
					// Example with the one-day default of 86,400,000 ms: a timestamp 90,000,000 ms
					// old fails the limit and gives STALE, and a timestamp later than now gives a
					// negative age, also STALE. Only FRESH returns a playlist.
					if (maxAgeMillisecs <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillisecs)) {
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// We got the playlist, but it's too old
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
		} catch ( FileNotFoundException e ) {
			// A missing file gets its own status and is not printed, unlike other I/O errors.
			failStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			failStatus = PlaylistStatus.ERROR_LOADING;
		}
		// Applied after the try so the failure status replaces LOADING; when the loader fails
		// without throwing, the status stays LOADING.
		if ( failStatus != null ) {
			setStatus(failStatus);
		}
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCE_FILE, MODE_PRIVATE);
		if ( prefs != null ) {
			if ( prefs.contains(PREFERENCE_STATUS)) {
				// storeStatus writes enum names, so valueOf maps them back; a string that names no
				// constant makes valueOf throw IllegalArgumentException.
				status = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filePath) {
		// ERROR_SAVING is set before the broadcast because broadcastError copies the status field
		// into EXTRA_STATUS.
		if ( playlist == null || filePath==null || "".equals(filePath)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filePath,null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Kept in playlistStore so cancel and onDestroy can reach it; onDestroy leaves it
			// running while the status is SAVING.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filePath);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filePath);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filePath,null);
				}	
			}
		}
	}

	/**
	 * Field and preference are updated together. Callers set the status before broadcasting
	 * because the error and not-loaded broadcasts copy it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus(PREFERENCE_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filePath) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILE_PATH,filePath);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void storeStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCE_FILE, MODE_PRIVATE);
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows and readStatus sees it at once.
				editor.commit();
			}
		}	
	}

	private void broadcastError(String filePath, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if ( filePath != null ) {
			broadcastIntent.putExtra(EXTRA_FILE_PATH,filePath);
		}
		if ( playlistId != null ) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the stored status, not the field, so they work without a service instance.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled when the service is destroyed, but a running or
		// pending load is; the expander is cancelled in either case.
		if ( status != PlaylistStatus.SAVING ) {
			if ( playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending()) ) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ( playlistExpander != null &&  (playlistExpander.isRunning() || playlistExpander.isPending()) ) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filePath = intent.getStringExtra(EXTRA_FILE_PATH);
				final long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // Default "too old" time: 24 hours 
				if ( filePath == null || "".equals(filePath)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filePath,null);
				}
				else {
					Playlist playlist = loadPlaylist(filePath,maxPlaylistAge);
					// Cancellation is checked before the result, so a playlist returned just
					// before a cancel is thrown away and reported as CANCELLED_LOADING.
					if ( cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filePath,null);
					} else if ( playlist == null ) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILE_PATH,filePath);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						if ( playlist != null ) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced only on success, so a failed load
							// keeps the previous one for save and expand.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILE_PATH,filePath);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist oldPlaylist = currentPlaylist;
				String playlistId = null;
				if ( oldPlaylist != null ) {
					playlistId = oldPlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filePath = intent.getStringExtra(EXTRA_FILE_PATH);
					// A null path passes this check, so the flag can still be true; savePlaylist
					// then rejects the null path with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filePath) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if ( cancelled ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if ( oldPlaylist != null ) {
						Resources res = getResources();
						if ( res != null ) {
							// The builder starts from the current playlist's id and title and
							// takes its description, link, author and category below, so the new
							// playlist keeps the old id.
							playlistExpander = new Playlist.PlaylistBuilder(oldPlaylist.id,oldPlaylist.title);
							if ( playlistExpander != null ) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								playlistExpander.description = oldPlaylist.description;
								playlistExpander.link = oldPlaylist.link;
								playlistExpander.author = oldPlaylist.author;
								playlistExpander.category = oldPlaylist.category;
								playlist = playlistExpander
										.addTracks(files,titles,descriptions,trackTypes)
										.build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
					// Builder cancellation wins over a null result, so a cancel during the build
					// reports CANCELLED_EXPANDING with the old playlist id.
					if ( playlistExpander != null && playlistExpander.isCancelled() ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if ( playlist == null ) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the playlist as it was before expansion;
						// currentPlaylist is switched to the new one just below.
						AudioService.onPlaylistExpanded(oldPlaylist);
						if ( playlist != null ) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs on the same worker thread after the expanded broadcast, so
						// receivers hear of the expansion before the save result.
						if ( saveAfterExpanding && playlist != null ) {
							savePlaylist(playlist,filePath);
						}						
					}
				} else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither path nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
			} else if (ACTION_SAVE.equals(action)) {				
				setStatus(PlaylistStatus.SAVING);
				final String filePath = intent.getStringExtra(EXTRA_FILE_PATH);
				// Saves whatever the static current playlist holds; if none was loaded or set,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filePath);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Handled here on the main thread because the worker thread may be busy with a queued load
		// or expand; the flags take effect while that work is still running.
		if ( intent != null && ACTION_CANCEL.equals(intent.getAction()) ) {
			cancelled = true;
			if ( playlistStore != null ) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if ( playlistExpander != null ) {
				playlistExpander.cancel();
			}
			// stopSelf asks the service to stop; onDestroy then cancels a running or pending load,
			// unless saving, and the expander.
			stopSelf();
		}
        return super.onStartCommand(intent, flags, startId);
    }

}
