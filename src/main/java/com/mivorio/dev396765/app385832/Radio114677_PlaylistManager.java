/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading from a file,
 * expanding the current playlist with tracks from string-array resources, and saving it. The last
 * loaded, expanded or set playlist lives in a static field shared by every instance, so expand and
 * save work on whatever a previous load or setPlaylist left there. Each step writes its status to
 * memory and to SharedPreferences, which lets the static helpers report progress to other
 * components. Results go out as local broadcasts. Cancellation bypasses the queue: onStartCommand
 * flags it on the main thread while a job runs.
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

public class Radio114677_PlaylistManager extends IntentService {
	// ================================================================================
	// Constants
	// ================================================================================

	private static final String PACKAGE_NAME = "com.mivorio.dev396765.app385832.Radio114677";

	/**
	 * The intent action selects the branch taken in onHandleIntent; ACTION_CANCEL is acted on in
	 * onStartCommand instead.
	 */
	private static final String ACTION_LOAD = PACKAGE_NAME
			+ ".PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = PACKAGE_NAME
			+ ".PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = PACKAGE_NAME
			+ ".PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = PACKAGE_NAME
			+ ".PlaylistManager.action.CANCEL";

	/**
	 * Sent through LocalBroadcastManager, so only receivers in this process get them.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME
			+ ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME
			+ ".PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME
			+ ".PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME
			+ ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_ERROR = PACKAGE_NAME
			+ ".PlaylistManager.broadcast.ERROR";

	/**
	 * The extra keys use this prefix, which lacks the Radio114677 segment that the actions carry,
	 * so receivers must read them with these exact constants.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev396765.app385832.PlaylistManager.extra";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ ".FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ ".TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ ".DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ ".TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ ".PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ ".MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ ".SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";

	private static final String PREFIX = PACKAGE_NAME + ".PlaylistManager.";

	/**
	 * Preferences file in which setStatus stores the status name under the key STATUS.
	 */
	private static final String PREFERENCES_NAME = PACKAGE_NAME + ".PlaylistManager";

	private static final String STATUS = "STATUS";

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, which still fits in an int before widening. It is the
	 * default max age when a load intent carries no EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long ONE_DAY = 1000 * 60 * 60 * 24;

	// ================================================================================
	// Fields
	// ================================================================================

	private static Playlist lastPlaylist;

	/**
	 * Volatile because onStartCommand sets it on the main thread and onHandleIntent reads it on
	 * the worker thread. Nothing resets it, so once set it stays set for the life of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast send its
	 * name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on every load and every save, so cancel and onDestroy only reach the most recent
	 * loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;

	// ================================================================================
	// Static methods
	// ================================================================================

	static Intent load(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio114677_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
		// maxAge > 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Reads the persisted value, so it returns whatever setStatus last wrote, even after the
	 * service has stopped. valueOf round-trips the name() that saveStatus stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(
				PREFERENCES_NAME, MODE_PRIVATE);
		if (null != prefs) {
			if (prefs.contains(Radio114677_PlaylistManager.STATUS)) {
				return PlaylistStatus.valueOf(prefs.getString(
						Radio114677_PlaylistManager.STATUS,
						defaultStatus.name()));
			}
		}

		return defaultStatus;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	/**
	 * Sets the playlist that a later expand or save intent will work on.
	 */
	static void setPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	public Radio114677_PlaylistManager() {
		super("Radio114677_PlaylistManager");
	}

	// ====================================================================================================
	// Service lifecycle methods
	// ====================================================================================================

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any broadcast; onCreate runs before any intent reaches
		// onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// The loader is left alone while saving. Otherwise a pending or running load is marked
		// cancelled before the service goes away.
		if (status != PlaylistStatus.SAVING && null != loader
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (null != expander
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Stored first, so isLoading reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day when the extra is missing; intents built by load() always
				// put 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);

				// A null or empty filename ends the job with ERROR_LOADING; a null filename is
				// then left out of the error broadcast.
				if (null == filename || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAge);

				// A result is published only if no cancel arrived and neither the loader nor the
				// expander is cancelled. Otherwise it is reported as CANCELLED_LOADING.
				if (!cancelled
						&& (null == loader || !loader.isCancelled())
						&& (null == expander || !expander.isCancelled())) {

					// A null playlist is reported with the current status: STALE, NOT_FOUND or
					// ERROR_LOADING. If the loader failed without throwing, loadPlaylist leaves
					// the status at LOADING.
					if (null != playlist) {
						// Broadcast playlist loaded
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						if (null != playlist) {
							// Stored before broadcasting so that receivers calling getPlaylist see
							// the new playlist.
							lastPlaylist = playlist;
							broadcastIntent
									.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Broadcast playlist not loaded
						final Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS,
								status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
						return;
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// A local snapshot, so a setPlaylist call during the expansion does not change
				// which playlist is expanded.
				final Playlist currentPlaylist = lastPlaylist;
				Playlist playlist = null;
				String playlistId = null;

				if (null != currentPlaylist) {
					playlistId = currentPlaylist.id;

					// Each id defaults to 0 and is passed straight to getStringArray, which throws
					// Resources.NotFoundException for an id that names no string-array. Nothing
					// here catches it, so the sender must supply all four ids.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					// Only an empty string blocks saving here. With a null filename and the flag
					// set, savePlaylist is still called and ends in ERROR_SAVING.
					final boolean savePlaylist = !"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else {
						if (null != currentPlaylist) {
							final Resources resources = getResources();
							if (null != resources) {
								// The builder takes id and name from the current playlist, and the
								// next lines copy link, description, category and info. Only the
								// tracks come from the resource arrays.
								expander = new Playlist.PlaylistBuilder(
										currentPlaylist.id, currentPlaylist.name);

								if (null != expander) {
									final String[] files = resources
											.getStringArray(filesResId);
									final String[] titles = resources
											.getStringArray(titlesResId);
									final String[] descriptions = resources
											.getStringArray(descriptionsResId);
									final String[] trackTypes = resources
											.getStringArray(trackTypesResId);

									expander.link = currentPlaylist.link;
									expander.description = currentPlaylist.description;
									expander.category = currentPlaylist.category;
									expander.info = currentPlaylist.info;

									playlist = expander
											.addTracks(files, titles,
													descriptions, trackTypes)
											.build();
								}
							}
						}
					}

					// A cancel that reached the builder during addTracks or build wins over a
					// built playlist, which is then discarded.
					if (null != expander && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (null != playlist) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(currentPlaylist);
						
						if (null != playlist) {
							// Broadcast playlist expansion
							final Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaced before the broadcast, so getPlaylist returns the expanded
							// playlist to receivers.
							lastPlaylist = playlist;

							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Saving runs on this same worker thread, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (savePlaylist) {
							savePlaylist(playlist, filename);
						}
							
						return;
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				} else {
					// Reached when no load or setPlaylist has provided a playlist yet.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves the shared static playlist, not one carried by the intent.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// onHandleIntent would only see this intent after the running job finishes. Handling
			// it here sets the flag, cancels the live loader and builder, and asks the service to
			// stop while the job is still running.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (null != loader) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		// The cancel intent is still queued by the superclass, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	// ====================================================================================================
	// Private methods
	// ====================================================================================================

	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;

		// Kept in the field so that a cancel arriving during load() can mark it cancelled.
		loader = new Playlist.PlaylistLoader();

		if (null == loader) {
			return null;
		}

		try {
			// Age is measured from just before loading. For example, with maxAge 86,400,000 and a
			// loader timestamp 25 hours old, age is 90,000,000 and the playlist is STALE. A
			// timestamp in the future gives a negative age, which also counts as stale.
			long timestamp = System.currentTimeMillis();

			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.hasFailed()) {
				long age = timestamp - loader.timestamp;

				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				// FRESH and the AudioService notice happen only on this path.
				playlist = loader.getPlaylist(this);

				setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return null;
		}

		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist or a null or empty filename skips the write and ends with ERROR_SAVING.
		if (null != playlist && null != filename && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field with a loader wrapping the playlist to save. While the status is
			// SAVING, onDestroy leaves it running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (null == loader) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Writes memory and preferences together, so the broadcasts and readStatus agree.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(STATUS, newStatus);
	}

	private void saveStatus(final String field, final PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
				PREFERENCES_NAME, MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(field, status.name());
				// commit writes synchronously, so the new status is in preferences before
				// setStatus returns.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(final String filename) {
		// Broadcast playlist saved
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which failure occurred, since every error uses the same
		// action.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (null != filename) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	// ====================================================================================================
	// Static methods
	// ====================================================================================================

	static Playlist getPlaylist() {
		return lastPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Counts expanding as loading too.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Also reports true while expanding.
	 */
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
