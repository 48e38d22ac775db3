/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome as a local broadcast, and stores a status string in private
 * SharedPreferences. onHandleIntent picks the work by intent action. Loading reads a file and
 * checks its age, expanding builds a new playlist from four resource string arrays on top of the
 * static currentPlaylist, and saving writes a playlist to a path. setStatus updates both the
 * volatile field and the preferences, so the static readStatus/isLoading helpers can query
 * progress from other components. Cancel intents are caught in onStartCommand on the main thread,
 * which flags the running loader or builder while the worker is still busy.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio71282_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names share this prefix, but extras use their own prefix at 30, which
	 * lacks the "Radio71282." segment.
	 */
	public static final String INTENT_ACTION_PREFIX = "com.mivorio.dev396765.app385832.Radio71282.";
	public static final String INTENT_ACTION_LOAD = INTENT_ACTION_PREFIX
			+ "PlaylistManager.action.LOAD";
	public static final String INTENT_ACTION_EXPAND = INTENT_ACTION_PREFIX
			+ "PlaylistManager.action.EXPAND";
	public static final String INTENT_ACTION_SAVE = INTENT_ACTION_PREFIX
			+ "PlaylistManager.action.SAVE";
	public static final String INTENT_ACTION_CANCEL = INTENT_ACTION_PREFIX
			+ "PlaylistManager.action.CANCEL";
	public static final String INTENT_EXTRA_PREFIX = "com.mivorio.dev396765.app385832."
			+ "PlaylistManager.extra.";
	public static final String INTENT_EXTRA_FILENAME = INTENT_EXTRA_PREFIX
			+ "FILENAME";
	public static final String INTENT_EXTRA_MAX_AGE_MILLISECS = INTENT_EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";
	public static final String INTENT_EXTRA_PLAYLIST_ID = INTENT_EXTRA_PREFIX
			+ "PLAYLIST_ID";
	public static final String INTENT_EXTRA_FILES_RES_ID = INTENT_EXTRA_PREFIX
			+ "FILES_RES_ID";
	public static final String INTENT_EXTRA_TITLES_RES_ID = INTENT_EXTRA_PREFIX
			+ "TITLES_RES_ID";
	public static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = INTENT_EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	public static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = INTENT_EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";
	public static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = INTENT_EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";
	public static final String INTENT_EXTRA_STATUS = INTENT_EXTRA_PREFIX
			+ "STATUS";
	public static final String INTENT_BROADCAST_PREFIX = INTENT_ACTION_PREFIX
			+ "PlaylistManager.broadcast.";
	public static final String INTENT_BROADCAST_PLAYLIST_LOADED = INTENT_BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";
	public static final String INTENT_BROADCAST_PLAYLIST_EXPANDED = INTENT_BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";
	public static final String INTENT_BROADCAST_PLAYLIST_SAVED = INTENT_BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";
	public static final String INTENT_BROADCAST_PLAYLIST_NOT_LOADED = INTENT_BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";
	public static final String INTENT_BROADCAST_ERROR = INTENT_BROADCAST_PREFIX
			+ "ERROR";

	/**
	 * Static so it outlives each service instance; load and expand replace it on success, and save
	 * and expand read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while the worker
	 * thread assigns them.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set only in onStartCommand and never cleared by this class, so once true it stays true for
	 * this instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Mirrors the last value written by setStatus; error and not-loaded broadcasts report its
	 * name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private static final String PREFERENCES_SUFFIX = "Radio71282.PlaylistManager";

	private static final String PREFERENCES_KEY_PREFIX = "com.mivorio.dev396765.app385832.";

	/**
	 * Returns the preferences file name plus a trailing dot, while readStatus and writeStatus open
	 * the name without that dot.
	 */
	public static String getPreferencePrefix() {
		return PREFERENCES_KEY_PREFIX + PREFERENCES_SUFFIX + ".";
	}

	private static final String PREFERENCES_KEY_STATUS = "STATUS";

	/**
	 * Sets max age 0, which makes loadPlaylist skip the age check; an intent built without this
	 * extra gets the 24-hour default instead.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(INTENT_ACTION_LOAD, null, context,
				Radio71282_PlaylistManager.class);
		intent.putExtra(INTENT_EXTRA_FILENAME, filename);
		intent.putExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Radio71282_PlaylistManager() {
		super("Radio71282_PlaylistManager");
	}

	/**
	 * Synchronous method
	 * 
	 * @param filename
	 *            file to load
	 * @param maxAgeMillis
	 *            maximum age of file (in milliseconds)
	 * @return Playlist made from file
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		// A new loader per call, kept in the field so onDestroy and onStartCommand can mark it
		// cancelled mid-load.
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistLoader != null) { // should always be true
			try {
				// Taken before load, so time spent reading does not add to the file's age.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				boolean success = false;
				// A cancelled load counts as failure even if hasFailed is false; status is left as
				// LOADING, and onHandleIntent then reports the cancellation.
				if (!playlistLoader.isCancelled()) {
					success = !playlistLoader.hasFailed();
				}
				if (success) {
					// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms old, the
					// result is STALE and null is returned; a negative age (timestamp ahead of
					// now) is also stale unless maxAge is 0 or less.
					final long ageOfFile = now - playlistLoader.timestamp;
					if ((maxAgeMillis <= 0)
							|| ((ageOfFile >= 0) && (ageOfFile <= maxAgeMillis))) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before returning; the loaded broadcast is sent
						// later by onHandleIntent.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads from preferences rather than the field, so it works from any component; no stored key
	 * yields UNKNOWN, and valueOf expects one of the enum names that setStatus writes.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPref = context.getSharedPreferences(
				PREFERENCES_KEY_PREFIX + PREFERENCES_SUFFIX, Context.MODE_PRIVATE);
		if ((sharedPref != null)
				&& sharedPref.contains(PREFERENCES_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(sharedPref.getString(
					PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty path skips saving and goes straight to ERROR_SAVING plus
	 * an error broadcast carrying that path, which may be null.
	 */
	private void savePlaylist(final Playlist playlist, final String path) {
		boolean success = false;
		if (((playlist != null)) && (path != null) && !"".equals(path)) {
			setStatus(PlaylistStatus.SAVING);
			// The wrapping loader becomes the field, so onDestroy sees it; status is SAVING here,
			// and that is what makes onDestroy leave it alone.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, path);
					// Reached only if save returned without an IOException.
					success = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(path);
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(path, null);
		}
	}

	/**
	 * commit runs synchronously on the worker, so readStatus callers see the new value once this
	 * returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		writeStatus(PREFERENCES_KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(INTENT_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(INTENT_EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void writeStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences sharedPref = this.getSharedPreferences(
				PREFERENCES_KEY_PREFIX + PREFERENCES_SUFFIX, Context.MODE_PRIVATE);
		if (sharedPref != null) {
			final SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Always carries the current status name so receivers can tell which failure occurred;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(Radio71282_PlaylistManager.INTENT_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Radio71282_PlaylistManager.INTENT_EXTRA_STATUS,
				status.name());
		if (filename != null) {
			intent.putExtra(Radio71282_PlaylistManager.INTENT_EXTRA_FILENAME,
					filename);
		}
		if (playlistId != null) {
			intent.putExtra(
					Radio71282_PlaylistManager.INTENT_EXTRA_PLAYLIST_ID,
					playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = Radio71282_PlaylistManager
				.readStatus(context);
		// Also true while EXPANDING.
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = Radio71282_PlaylistManager
				.readStatus(context);
		// Also true while EXPANDING, as an expand may be followed by a save.
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper relies on this being set before onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING, the loader is not marked cancelled; the expander is cancelled
		// regardless of status.
		if (status != PlaylistStatus.SAVING) {
			// Stop loading
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		// Stop expanding
		if ((playlistExpander != null)
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		Playlist expandedPlaylist;
		String filename;
		if (intent != null) {
			final String action = intent.getAction();
			if (INTENT_ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				// With no extra, the default is 24*60*60*1000 = 86,400,000 ms.
				final long maxAge = intent.getLongExtra(
						INTENT_EXTRA_MAX_AGE_MILLISECS,
						24 * 60 * 60 * 1000L);
				if ((filename != null) && !"".equals(filename)) {
					expandedPlaylist = loadPlaylist(filename, maxAge);
					// Any of three sources counts; playlistExpander may still hold a builder from
					// an earlier expand on this instance.
					if ((cancelled)
							|| ((playlistLoader != null) && playlistLoader
									.isCancelled())
							|| ((playlistExpander != null) && playlistExpander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (expandedPlaylist != null) { // success
						if (expandedPlaylist != null) {
							final Intent doneIntent = new Intent();
							doneIntent
									.setAction(INTENT_BROADCAST_PLAYLIST_LOADED);
							doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before the broadcast so receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = expandedPlaylist;
							doneIntent.putExtra(INTENT_EXTRA_FILENAME,
									filename);
							doneIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(doneIntent);
						}
					} else {
						// Covers STALE, NOT_FOUND and ERROR_LOADING, plus a plain load failure,
						// where status is still LOADING.
						final Intent doneIntent = new Intent();
						doneIntent
								.setAction(INTENT_BROADCAST_PLAYLIST_NOT_LOADED);
						doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
						doneIntent.putExtra(INTENT_EXTRA_STATUS,
								status.name());
						doneIntent.putExtra(
								Radio71282_PlaylistManager.INTENT_EXTRA_FILENAME,
								filename);
						broadcastManager.sendBroadcast(doneIntent);
					}
				} else {
					// A null or empty filename is reported as ERROR_LOADING without touching the
					// loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (INTENT_ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works from a snapshot; a null current playlist ends in ERROR_EXPANDING with no
				// ids at 383.
				final Playlist playlist = currentPlaylist;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					final Resources resources = getResources();
					// All four array ids should be supplied, because a missing one defaults to 0,
					// which names no resource.
					final int filesResId = intent
							.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							INTENT_EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int track_typesResId = intent.getIntExtra(
							INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
					expandedPlaylist = null;
					filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
					// Needs the flag and a filename that is not "", but a null filename passes
					// this test and then fails in savePlaylist with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived earlier stops the work before any arrays are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistBuilder(
									playlist.id, playlist.title);
							if (playlistExpander != null) {
								final String[] files = resources
										.getStringArray(filesResId);
								final String[] titles = resources
										.getStringArray(titlesResId);
								final String[] descriptions = resources
										.getStringArray(descriptionsResId);
								final String[] track_types = resources
										.getStringArray(track_typesResId);
								// Tracks come from the arrays; id, title, artist, album, artwork
								// and description are copied from the snapshot.
								playlistExpander.artist = playlist.artist;
								playlistExpander.album = playlist.album;
								playlistExpander.artwork = playlist.artwork;
								playlistExpander.description = playlist.description;
								expandedPlaylist = playlistExpander.addTracks(files, titles,
										descriptions, track_types).build();
							}
						}
					}
					// Checked after building, so a cancel during addTracks/build discards the
					// result.
					if ((playlistExpander != null) && playlistExpander
							.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the pre-expansion snapshot, while currentPlaylist
						// is replaced by the built playlist below.
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							final Intent doneIntent = new Intent();
							doneIntent
									.setAction(INTENT_BROADCAST_PLAYLIST_EXPANDED);
							doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							doneIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(doneIntent);
						}
						// Status then moves from EXPANDED to SAVING and on to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (INTENT_ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				// A null current playlist gives ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (INTENT_ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so a cancel reaches the running task; the
	 * cancel intent still goes to super and is queued, but onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (INTENT_ACTION_CANCEL.equals(action)) {
				// Mark playlist manager as cancelled
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
