/*
 * Runs playlist loading, expansion, saving and cancelling on the IntentService worker thread, and
 * reports each outcome as a local broadcast. Every step stores a PlaylistStatus both in a volatile
 * field and in private SharedPreferences, so the static helpers can report progress without a
 * reference to the service. A load accepts a file only if its timestamp is recent enough. An
 * expansion builds a new playlist from four string-array resources plus the current playlist's
 * metadata, and can then save it. The result lives in a static field shared across service
 * instances, and cancel intents are caught in onStartCommand so they reach a job that is already
 * running.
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

public class Radio71280_PlaylistManager extends IntentService {

	/**
	 * Each action and broadcast name below is this prefix plus a suffix, and receivers must match
	 * the full string; the extras use their own literal prefix instead.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev396765.app385832.Radio71280.PlaylistManager"
				+ ".";
	}

	private static final String selfPrefix = getActionPrefix();
	private static final String ACTION_LOAD = selfPrefix + "action.LOAD";
	private static final String ACTION_EXPAND = selfPrefix + "action.EXPAND";
	private static final String ACTION_CANCEL = selfPrefix + "action.CANCEL";
	private static final String ACTION_SAVE = selfPrefix + "action.SAVE";
	private static final String BROADCAST_ERROR = selfPrefix
			+ "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = selfPrefix
			+ "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = selfPrefix
			+ "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = selfPrefix
			+ "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = selfPrefix
			+ "broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_FILENAME = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits in an int; it is used only when a
	 * load intent lacks the max-age extra.
	 */
	private static final long defaultMaxAgeMillisecs = 24 * 60 * 60 * 1000;

	/**
	 * This preferences file holds the last status under statsPrefStatus, which lets readStatus
	 * work from any context.
	 */
	private static final String statsPrefsName = "com.mivorio.dev396765.app385832.Radio71280.PlaylistManager";
	private static final String statsPrefStatus = "STATUS";

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Static and not volatile, so it outlives a single service instance; it is replaced only when
	 * a load or expansion succeeds, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Set on the main thread by a cancel intent and read on the worker thread; nothing clears it,
	 * so it stays true for the rest of this instance.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Radio71280_PlaylistManager() {
		super("Radio71280_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String file) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio71280_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, file);
		// A max age of 0 makes loadPlaylist accept a file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when nothing is stored; a stored name that is not a PlaylistStatus constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus statusRead = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(statsPrefsName,
				MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(statsPrefStatus)) {
				String status = prefs.getString(statsPrefStatus,
						PlaylistStatus.UNKNOWN.name());
				statusRead = PlaylistStatus.valueOf(status);
			}
		}
		return statusRead;
	}

	/**
	 * EXPANDING counts as loading here, and isSaving also counts it as saving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus savedStatus = readStatus(context);
		return ((savedStatus == PlaylistStatus.LOADING) || (savedStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus savedStatus = readStatus(context);
		return (savedStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus savedStatus = readStatus(context);
		return ((savedStatus == PlaylistStatus.SAVING) || (savedStatus == PlaylistStatus.EXPANDING));
	}

	/* Start and stop */

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save is in progress the loader is left unmarked, so destroying the service does
		// not flag that save as cancelled; the builder is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.isRunning() || playlistFile.isPending()) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/* Operations */

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// The one-day default applies only if the extra is absent; intents from
			// createLoadIntent always carry 0.
			final long maxAgeMillisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, defaultMaxAgeMillisecs);
			if ((fileName == null) || ("".equals(fileName))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
			} else {
				final Playlist playlistLoaded = loadPlaylist(fileName,
						maxAgeMillisecs);
				// Cancellation is checked before the result, so a playlist that finished loading
				// just before a cancel is dropped and reported as CANCELLED_LOADING; a cancelled
				// builder left over from an earlier expansion also counts.
				if (cancelled
						|| ((playlistFile != null) && (playlistFile.isCancelled()))
						|| ((expander != null) && (expander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else if (playlistLoaded != null) {
					if (playlistLoaded != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlistLoaded;
						loadedIntent.putExtra(EXTRA_FILENAME, fileName);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlistLoaded.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				} else {
					// Here the status is whatever loadPlaylist left: STALE, NOT_FOUND or
					// ERROR_LOADING, or still LOADING when the loader failed without throwing.
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Takes a local snapshot of the static field so the whole expansion works on one
			// playlist even if another thread replaces it.
			Playlist savedPlaylist = currentPlaylist;
			if (savedPlaylist != null) {
				final String playlistId = savedPlaylist.id;

				final Playlist result;

				// Each of the four ids must be supplied, because an id of 0 makes getStringArray
				// throw Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
						0);
				final int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag to be true and a filename other than ""; a null filename
				// passes this test, but savePlaylist then refuses it and broadcasts ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename))
						&& (intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false));

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, savedPlaylist.id);
					return;
				} else {
					if (savedPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The new builder keeps the original id and name, copies the author,
							// album, artwork and genre, and takes its tracks only from the
							// resource arrays.
							expander = new Playlist.PlaylistBuilder(
									savedPlaylist.id, savedPlaylist.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res
										.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descriptionsResId);
								String[] trackTypes = res
										.getStringArray(trackTypesResId);
								expander.author = savedPlaylist.author;
								expander.album = savedPlaylist.album;
								expander.artwork = savedPlaylist.artwork;
								expander.genre = savedPlaylist.genre;
								result = expander.addTracks(files, titles,
										descriptions, trackTypes).build();
							} else {
								result = null;
							}
						} else {
							result = null;
						}
					} else {
						result = null;
					}
				}

				// Checked again after building, because a cancel can arrive from onStartCommand
				// while addTracks or build is running.
				if ((expander != null) && (expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (result != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the playlist as it was before expansion, while the static
					// field below gets the expanded result.
					AudioService.onPlaylistExpanded(savedPlaylist);
					if (result != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = result;
						expandedIntent
								.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					if (saveAfterExpanding) {
						savePlaylist(result, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is current, so a load or expand must have succeeded earlier
			// in this process, or savePlaylist reports ERROR_SAVING.
			savePlaylist(currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	/**
	 * Runs on the main thread as soon as an intent arrives, while onHandleIntent waits in the
	 * queue, so a cancel can flag the running loader or builder; the cancel intent is still passed
	 * on to super and later does nothing in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return (super.onStartCommand(intent, flags, startId));
	}

	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist savedList = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The time is taken before load, so the load's own duration does not add to the
				// file's age.
				final long now = System.currentTimeMillis();
				playlistFile.load(this, fileName);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					final long age = now - playlistFile.timestamp;
					// For example, with a max age of 86,400,000 and a timestamp 90,000,000 ms old,
					// the age exceeds the limit, so the status is STALE and the method returns
					// null; a future timestamp gives a negative age, which is rejected unless the
					// max age is 0 or less.
					if ((maxAgeMillisecs <= 0)
							|| ((age >= 0) && (age <= maxAgeMillisecs))) {
						savedList = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(savedList);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return (savedList);
	}

	/**
	 * A valid save returns early after broadcasting SAVED; invalid arguments and IOException both
	 * fall through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist savePlaylist, String fileName) {
		if ((savePlaylist != null) && (fileName != null)
				&& (!"".equals(fileName))) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces playlistFile, so a later cancel or onDestroy acts on the save loader
			// rather than on an earlier load.
			playlistFile = new Playlist.PlaylistLoader(savePlaylist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(fileName);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/* Saving status */

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(statsPrefStatus, status);
	}

	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(statsPrefsName,
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/* Broadcasts */

	private void broadcastError(String fileName, String playlistId) {
		// The reason for the error is carried in EXTRA_STATUS; the filename and playlist id extras
		// are added only when they are non-null.
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			errorIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	private void broadcastSaved(String fileName) {
		Intent loadedIntent = new Intent();
		loadedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(loadedIntent);
	}

}
