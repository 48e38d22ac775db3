/*
 * Runs playlist load, expand and save requests one at a time on a background worker. Each request
 * is an Intent whose action picks the job and whose extras carry a file name, a maximum age or
 * string-array resource ids. Progress is kept in a status field that is also written to shared
 * preferences, so static helpers such as getStatus can read it from any context without the
 * service. Results go out as local broadcasts carrying the file name, playlist id or status name.
 * The last loaded or expanded playlist is kept in a static field that expand and save read, and a
 * cancel intent is caught in onStartCommand so it can stop a running loader or builder.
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

public class Radio71316_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.mivorio.dev396765.app385832.Radio71316.PlaylistManager.";

	private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	// extras use a prefix without the "Radio71316." part
	private static final String EXTRA_PREFIX = "com.mivorio.dev396765.app385832.PlaylistManager.";

	protected static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	protected static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	protected static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	protected static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	protected static final String BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	protected static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	protected static final String BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	protected static final String BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";

    protected static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    protected static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    protected static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    protected static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    protected static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    private static final String PREFS_NAME = "com.mivorio.dev396765.app385832.Radio71316.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

    /**
     * Static so it outlives each service instance, which IntentService stops once its queue is
     * empty; expand and save act on whatever it holds when they run, and setLastPlaylist lets
     * other code replace it.
     */
    private static Playlist lastPlaylist;

	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The current job's loader and builder are held here so that onStartCommand and onDestroy, on
	 * the main thread, can cancel them mid-run.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;

	/**
	 * Set only by a cancel intent and never cleared, so later load and expand requests handled by
	 * this instance report cancellation.
	 */
	private volatile boolean cancelRequested;

	private LocalBroadcastManager broadcastManager;

	public Radio71316_PlaylistManager() {
		super("Radio71316_PlaylistManager");
	}

	static void setLastPlaylist(Playlist lastPlaylist) {
		Radio71316_PlaylistManager.lastPlaylist = lastPlaylist;
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	/**
	 * Every status change goes through here, which keeps the preference copy read by getStatus in
	 * step with the field.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatusPref(PREF_STATUS, status);
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the persisted status, so it reflects the last job even after the service is gone; with
	 * no stored value it returns UNKNOWN, and valueOf throws if the stored string is not a
	 * PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		else
			status = PlaylistStatus.UNKNOWN;
		return status;
	}

    public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so the file is accepted
     * however old it is; without this extra, onHandleIntent would use one day.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio71316_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);		
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; in any other state a running or pending loader is
		// marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) 
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (builder != null)
			if (builder.isRunning() || builder.isPending())
				builder.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null or empty file name skips loading and is reported as ERROR_LOADING.
				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAge);
	                // Cancellation is checked first, so a cancelled job reports CANCELLED_LOADING
	                // even if a playlist came back.
	                if (cancelRequested || loader != null && loader.isCancelled() || builder != null && builder.isCancelled()) {
	                    setStatus(PlaylistStatus.CANCELLED_LOADING);
	                    broadcastError(fileName, null);
	                } else if (playlist != null) {
	            		if (playlist != null) {
	            			Intent bintent = new Intent();
	            			bintent.setAction(BROADCAST_PLAYLIST_LOADED);
	            			bintent.addCategory(Intent.CATEGORY_DEFAULT);
	            			// Stored before the broadcast is sent, so receivers that call
	            			// getLastPlaylist see the new playlist.
	            			lastPlaylist = playlist;
	            			bintent.putExtra(EXTRA_FILENAME, fileName);
	            			bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(bintent);
	            		}                    
	                } else {
	                    Intent bintent = new Intent();
	                    bintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                    bintent.addCategory(Intent.CATEGORY_DEFAULT);
	                    // This is the status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
	                    // or still LOADING when the loader failed.
	                    bintent.putExtra(EXTRA_STATUS, status.name());
	                    bintent.putExtra(EXTRA_FILENAME, fileName);
	                    broadcastManager.sendBroadcast(bintent);
	                }                				
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Reads the static field once, so the whole expansion works on one playlist even
				// if lastPlaylist is replaced meanwhile.
				Playlist currentPlaylist = lastPlaylist;
				String playlistId = null;
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion needs the flag and a file name that is not empty; a
					// null name passes this test, but savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveNow = !"".equals(saveFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The builder starts from the current playlist's id and name and
							// copies its info, source, category and options, so only the tracks
							// come from the resource arrays.
							builder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
							if (builder != null) {
								String[] files = res.getStringArray(filesResId); 
								String[] titles = res.getStringArray(titlesResId);
								String[] descs = res.getStringArray(descsResId);
								String[] types = res.getStringArray(typesResId);
								builder.info = currentPlaylist.info;
								builder.source = currentPlaylist.source;
								builder.category = currentPlaylist.category;
								builder.options = currentPlaylist.options;
                                // The four arrays are passed in the order files, titles,
                                // descriptions, types.
                                playlist = builder.addTracks(files, titles, descs, types).build();
							}
						}
					}
					// A builder cancelled from the main thread takes precedence over a playlist
					// that was built.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the playlist as it was before expansion;
						// lastPlaylist is only replaced below.
						AudioService.onPlaylistExpanded(currentPlaylist);
						if (playlist != null) {
							Intent bintent = new Intent();
							bintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bintent.addCategory(Intent.CATEGORY_DEFAULT);
							lastPlaylist = playlist;
	            			bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	            			broadcastManager.sendBroadcast(bintent);							
						}
						// Saving runs on this same worker thread, so its SAVING and then SAVED or
						// ERROR_SAVING status replaces EXPANDED before the job ends.
						if (saveNow)
							savePlaylist(playlist, saveFileName);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Nothing has been loaded yet, so there is no playlist id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist was last loaded or expanded; with none, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(lastPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is done in onStartCommand; the queued cancel intent only reaches
				// this point afterwards.
				;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
	                cancelRequested = true;
	                if (loader != null)
	                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	                if (builder != null)
	                	builder.cancel();
	                // Asks the service to stop, which leads to onDestroy cancelling a loader or
	                // builder that is still running.
	                stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

    /**
     * Returns the playlist only if the file loaded, was not cancelled and is fresh enough; every
     * other outcome returns null and leaves its reason in status.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader loader = this.loader;
        if (loader != null) {
            try {
                // The time is taken before load, so the time spent reading does not count toward
                // the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (loader.isCancelled() || loader.hasFailed()) {
                	; // cancelled or failed: nothing to read
                } else {
                    // Example: with maxAge 86400000 (one day) and a file stamped 90000000 ms
                    // before now, delta exceeds maxAge and the file is stale; a maxAge of 0 or
                    // below accepts any timestamp.
                    long delta = now - loader.timestamp;
                    boolean fresh = !(maxAgeMillis > 0 && (delta < 0 || delta > maxAgeMillis)); // a file dated in the future counts as stale too
                    if (!fresh) {
    						setStatus(PlaylistStatus.STALE);
                        return null; // too old to be used
                    }
                    playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException x) {
                playlist = null;
					setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                playlist = null;
					setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

	/**
	 * Writes the playlist through a loader wrapped around it; a null playlist, a null or empty
	 * name and an IOException all end in ERROR_SAVING and an error broadcast, while success
	 * returns early after SAVED.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field lets onDestroy see the save, and onDestroy skips
			// cancelling while status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
				try {
					loader.save(this, fileName);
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

	private void broadcastSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);		
	}

	/**
	 * The status name is read from the field at send time, so callers set the status before
	 * calling this.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			intent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so a getStatus call made right after sees the new value.
	 */
	private void putStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
}
