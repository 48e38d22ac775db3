/*
 * Runs playlist jobs (load, expand, save) one intent at a time on the IntentService worker thread.
 * Each step's status goes to shared preferences, and each result goes out as a local broadcast. A
 * successful load or expand puts the playlist in the static currentPlaylist, which later expand
 * and save intents read. Cancel requests are handled on the main thread in onStartCommand by
 * setting volatile flags that the worker checks between steps. The static query methods read the
 * stored status, so other components can check progress without binding to the service.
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

import com.mivorio.dev396765.app385832.Playlist.PlaylistBuilder;
import com.mivorio.dev396765.app385832.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio190609_PlaylistManager extends IntentService {
	// Constants
	private static final String PREFS_NAME = "com.mivorio.dev396765.app385832.Radio190609.PlaylistManager";
	/**
	 * Preference key whose value is a PlaylistStatus name; setStatus writes it and readStatus
	 * parses it back with valueOf.
	 */
	private static final String PREF_STATUS = "STATUS";

	/**
	 * The action and broadcast names come from getPrefix(), a method, so they do not depend on the
	 * order in which static fields are initialised.
	 */
	private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

	// Extras use a prefix without the activity name
	private static final String EXTRA_PREFIX = "com.mivorio.dev396765.app385832.PlaylistManager.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS"; // optional, defaults to a day
	private static final String EXTRA_FILES_RESOURCE_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RESOURCE_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RESOURCE_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	/**
	 * Used when a load intent has no max-age extra; createLoadIntent always supplies one.
	 */
	private static final long DEFAULT_MAX_AGE_MSEC = DateUtils.DAY_IN_MILLIS;
	private static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

	// Local Vars
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
	 * broadcastError and the not-loaded broadcast send its current name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives this service instance between intents; load and expand
	 * replace it, and save reads it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Only ever set to true, in onStartCommand; a new service instance starts with it false.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile because the worker thread replaces these and onStartCommand or onDestroy cancels
	 * them on the main thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;

	public Radio190609_PlaylistManager() {
		super(Radio190609_PlaylistManager.class.getSimpleName());
	}

	// Builds an intent that makes the service load a playlist in the background
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Radio190609_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the staleness check
		return i;
	}

	// Load the requested playlist. Returns null if it is older than maxAgeMillisecs (when that is positive).
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Returns null on cancel, failure, staleness, a missing file or an I/O error. Only the
		// last three set a status here; on cancel or failure the status stays LOADING from
		// onHandleIntent.
		Playlist playlist = null;
		loader = new PlaylistLoader();

		if (loader != null) {
			try {
				// The time is taken before loading, so the age ignores how long the load takes.
				long timeStart = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) return playlist; // cancelled or failed, bail out

				// Determine if the playlist is "stale"
				long ageMillisecs = timeStart - loader.timestamp;
				if (maxAgeMillisecs > 0L && (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is notified before onHandleIntent stores the playlist in
				// currentPlaylist.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	// Read the saved status from prefs
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
			// name; saveStatus only ever writes name() values.
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefix() {
		return "com.mivorio.dev396765.app385832.Radio190609.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename, or no playlist, ends as ERROR_SAVING with an error broadcast,
		// and nothing is written.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// The new loader replaces the field, so a cancel arriving during the save reaches this
		// loader; onDestroy leaves it alone while the status is SAVING.
		loader = new PlaylistLoader(playlist);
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

		// Reached only when save threw IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// Save the status to prefs & update our local status var
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError reads status, so callers must call
		// setStatus before broadcasting an error.
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	// Save the status to the prefs
	private void saveStatus(String name, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(name, status.name());
				// commit() writes synchronously on the worker thread, so readStatus in other
				// components sees the new value as soon as this returns.
				prefsEditor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers which failure occurred, e.g. ERROR_LOADING versus
		// CANCELLED_LOADING.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These queries report the last status written, which stays in preferences after the service
	 * has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	// Lifecycle methods
	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast helper needs this, and onCreate runs before any intent is delivered.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Notify any running loader or expander we're destroyed
		if (status != PlaylistStatus.SAVING) { // i.e., not for saving
			// The loader is cancelled by setting its state directly, and only while it is running
			// or pending.
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Do we have an Intent passed to us?
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so queries see the load as
				// started even when it fails at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An absent extra means a one-day limit; an extra of 0 or less skips the age check
				// in loadPlaylist.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MSEC);
				if (filename == null || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// if cancelled, bail out & leave notification intact
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist; // before broadcasting
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					return;
				}

				// Playlist couldn't be loaded!
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever the last load or expand stored, so a load must have
				// succeeded first.
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist expanded = null;
				String playlistId = playlist.id;
				// Missing resource ids default to 0 and are passed unchanged to getStringArray.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test. If the flag is true, savePlaylist then rejects
				// the null and ends in ERROR_SAVING after EXPANDED has been broadcast.
				boolean saveAfterExpand = !"".equals(filename);
				if (saveAfterExpand) {
					saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				// Checked before any resources are read, so a cancel received while this intent
				// was queued skips the build.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					Resources resources = getResources();
					if (resources != null) {
						expander = new PlaylistBuilder(playlist.id, playlist.title);
						if (expander != null) {
							// Get the resources to expand the passed in current playlist
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// Copy basic attributes
							expander.description = playlist.description;
							expander.artwork = playlist.artwork;
							expander.author = playlist.author;
							expander.options = playlist.options;

                            expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// if cancelled, bail out & leave notification intact
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				// expanded is null here when getResources() returned null, which leads to
				// ERROR_EXPANDING below.
				if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);

					if (expanded != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expanded; // before broadcasting
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(broadcast);
					}

					// Optionally save the expanded playlist under the given filename
					if (saveAfterExpand) {
						// Saving moves the status from EXPANDED to SAVING, then to SAVED or
						// ERROR_SAVING, and sends its own broadcast.
						savePlaylist(expanded, filename);
					}
					return;
				}
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;

			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again on valid input, or ERROR_SAVING on invalid input.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
				return;

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	// Handles cancellation as soon as the intent arrives, before queued intents are processed
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Do we have an Intent passed to us?
		if (intent != null) {
			final String action = intent.getAction();

			// This runs on the main thread as soon as the intent arrives, so it reaches a job that
			// is already running instead of waiting behind it.
			if (ACTION_CANCEL.equals(action)) {
				// Cancel any running loader or expander
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf(); // Stop the service so we can be restarted later
			}
		}
		// The superclass call still queues this intent, including a cancel, which then reaches the
		// empty cancel branch in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
