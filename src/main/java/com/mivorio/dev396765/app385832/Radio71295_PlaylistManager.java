/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so other components can poll it through the
 * static readStatus helpers without holding the service. The loaded or expanded playlist sits in a
 * static field shared across instances, so expand and save act on whatever the last load,
 * expansion or setCurrentPlaylist stored there. Cancel requests are caught in onStartCommand on
 * the main thread, before queuing, so they can flag a loader or builder that onHandleIntent is
 * still running.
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
 * Manages asynchronous loading and expansion of playlists.
 * The playlist can be loaded from a file and when loaded, an intent is broadcast to indicate this.
 * Another intent can be sent to instruct the manager to expand the playlist.
 * A third intent broadcast will be sent upon expansion (if successful) and additional embedded playlist items will have been added.
 */
public class Radio71295_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.mivorio.dev396765.app385832.Radio71295.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev396765.app385832.Radio71295.PlaylistManager";
	/**
	 * Preference key under which setStatus stores the enum name of the latest status.
	 */
	private static final String PREFS_STATUS = "STATUS";

	// Actions this IntentService can perform
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	// Defines intent keys for extended data
	public static final String EXTRA_FILENAME = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS";

	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	/**
	 * Default when a load intent has no max-age extra: 1000 × 3600 × 24 = 86,400,000 ms.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 3600L * 24L; // 24 hours

	private LocalBroadcastManager mBroadcastManager;

	/**
	 * Static, so the playlist outlives each service instance and is shared by all of them.
	 */
	private static Playlist mCurrentPlaylist;
	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistBuilder mPlaylistExpander;
	private volatile Playlist.PlaylistLoader mPlaylistFile;
	/**
	 * Set from onStartCommand on the main thread and read by the worker; once set, it stays set
	 * for this service instance.
	 */
	private volatile boolean cancelled;

    public Radio71295_PlaylistManager() {
        super("Radio71295_PlaylistManager");
    }

	/**
	 * Creates intent that can be used to load a playlist.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(
				ACTION_LOAD,
				null,
				context,
				Radio71295_PlaylistManager.class);

		intent.putExtra(Radio71295_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip the staleness check, so a playlist loaded through
		// this intent is accepted however old it is.
		intent.putExtra(Radio71295_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist result = null;

		// Kept in a field so onStartCommand and onDestroy can mark it cancelled while load runs.
		mPlaylistFile = new Playlist.PlaylistLoader();
		if (mPlaylistFile != null) {
			try {
				// Taken before loading, so the time spent reading the file is not added to the
				// playlist's age.
				final long now = System.currentTimeMillis();

				mPlaylistFile.load(this, filename);

				// Skip if the loader was cancelled or failed
				if (!mPlaylistFile.isCancelled() && !mPlaylistFile.hasFailed()) {
					if (maxAgeMillis > 0) {
						final long age = now - mPlaylistFile.timestamp;
						// A timestamp in the future also counts as stale. With a max age of
						// 86,400,000 and a file written 25 hours ago, age is 90,000,000 and the
						// playlist is rejected.
						if (age < 0 || age > maxAgeMillis) {
							setStatus(PlaylistStatus.STALE);

							// Returns null with STALE set; onHandleIntent then sends NOT_LOADED
							// carrying that status.
							return result;
						}
					}

					result = mPlaylistFile.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					// AudioService is told about the playlist before onHandleIntent broadcasts
					// PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(result);
				}

			} catch (FileNotFoundException e) {
				// This catch must precede the IOException one, because FileNotFoundException is a
				// subclass and would otherwise be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. A stored string that names no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences(
				PREFS_NAME,
				Context.MODE_PRIVATE);

		if (sp != null) {
			if (sp.contains(PREFS_STATUS)) {
				result = PlaylistStatus.valueOf(sp.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		mCurrentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an error
	 * broadcast. A successful save returns early, so the tail is reached only on bad input or an
	 * IOException.
	 */
	private void savePlaylist(Playlist playlist, final String playlistFileName) {
		if (playlist != null && playlistFileName != null && !"".equals(playlistFileName)) {
			setStatus(PlaylistStatus.SAVING);
			mPlaylistFile = new Playlist.PlaylistLoader(playlist);
			if (mPlaylistFile == null) {
				return;
			}
			try {
				mPlaylistFile.save(this, playlistFileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(playlistFileName);

				return;

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFileName, null);
	}

	/**
	 * Updates the in-memory field and the persisted copy together; commit writes before returning,
	 * so the stored copy matches the field.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREFS_STATUS, status);
	}

	private void broadcastSaved(String playlistFileName) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		mBroadcastManager.sendBroadcast(intent);
	}

	private void putStatus(final String key, final PlaylistStatus value) {
		SharedPreferences sp = getSharedPreferences(
				PREFS_NAME,
				Context.MODE_PRIVATE);

		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();

			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String playlistFileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status, so callers must call setStatus before broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFileName != null) {
			intent.putExtra(EXTRA_FILENAME, playlistFileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		mBroadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return mCurrentPlaylist;
	}

	/**
	 * The is* helpers read the persisted status, not the field, so they work from any
	 * ContextWrapper even when no service instance is running.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Clean up
		if (status != PlaylistStatus.SAVING) {
			if (mPlaylistFile != null && (mPlaylistFile.isRunning() || mPlaylistFile.isPending())) {
				mPlaylistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (mPlaylistExpander != null && (mPlaylistExpander.isRunning() || mPlaylistExpander.isPending())) {
			mPlaylistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the filename is checked, so even an invalid request
				// briefly shows as loading.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to the 24-hour default; createLoadIntent always
				// passes 0.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Besides this request's loader, a builder cancelled during an earlier expand
					// also turns this load into CANCELLED_LOADING.
					if (cancelled || ((mPlaylistFile != null) && mPlaylistFile.isCancelled()) || ((mPlaylistExpander != null) && mPlaylistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else {
						if (playlist != null) {
							// Notify loading completed
							broadcastLoaded(filename, playlist);
						} else {
							// Notify loading failed
							Intent notLoadedIntent = new Intent();

							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
							// when the loader reported failure without throwing.
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							mBroadcastManager.sendBroadcast(notLoadedIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Local copy, so a concurrent setCurrentPlaylist cannot swap the playlist partway
				// through expansion.
				final Playlist currentPlaylist = mCurrentPlaylist;

				if (currentPlaylist != null) {
					// Id of the playlist as it was before expansion, used in every error broadcast
					// below.
					String errorPlaylistId = currentPlaylist.id;

					// Absent resource-id extras come back as 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Indicate if the embedded tracks should be saved to the playlist file
					boolean saveAfterExpanding = false;

					// A null filename also passes this test; savePlaylist then rejects it and
					// reports ERROR_SAVING.
					if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						saveAfterExpanding = true;
					}

					Playlist playlist;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, errorPlaylistId);
						return;

					} else {
						// Expand embedded playlists
						Resources res = getResources();
						if (res != null) {
							// The builder starts from the current id and name, and the fields
							// below copy the remaining metadata before the embedded tracks are
							// added.
							mPlaylistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
							if (mPlaylistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								mPlaylistExpander.link = currentPlaylist.link;
								mPlaylistExpander.description = currentPlaylist.description;
								mPlaylistExpander.title = currentPlaylist.title;
								mPlaylistExpander.category = currentPlaylist.category;
								// The four resource arrays are handed to addTracks together, in
								// parallel.
								playlist = mPlaylistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}

					// Catches a cancel that arrived from onStartCommand while build was running.
					if (mPlaylistExpander != null && mPlaylistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, errorPlaylistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService receives the playlist from before expansion; the
							// expanded one replaces mCurrentPlaylist just below.
							AudioService.onPlaylistExpanded(currentPlaylist);

							if (playlist != null) {
								// Notify expansion completed
								Intent expandedIntent = new Intent();

								expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								mCurrentPlaylist = playlist;
								expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								mBroadcastManager.sendBroadcast(expandedIntent);
							}
							// Saving comes after the EXPANDED broadcast, so listeners see it
							// before PLAYLIST_SAVED or a save error.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, errorPlaylistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself; setting it here also covers the
				// invalid-input path.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = mCurrentPlaylist;

				savePlaylist(playlist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	private void broadcastLoaded(String playlistFileName, Playlist playlist) {
		Intent loadedIntent = new Intent();

		loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Loading also replaces the shared playlist that later expand and save requests use.
		mCurrentPlaylist = playlist;
		loadedIntent.putExtra(EXTRA_FILENAME, playlistFileName);
		loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		mBroadcastManager.sendBroadcast(loadedIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread as each intent arrives, while
				// onHandleIntent works through its queue on the worker, so only here can a cancel
				// reach work already running. The cancel intent is still queued by the super call,
				// and onHandleIntent ignores it.
				cancelled = true;
				if (mPlaylistFile != null) {
					mPlaylistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (mPlaylistExpander != null) {
					mPlaylistExpander.cancel();
				}
				// Stopping leads to onDestroy, which runs its own cancellation checks on the
				// loader and builder.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
