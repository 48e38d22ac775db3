/*
 * Runs playlist work as an IntentService. Load, expand and save intents are handled one at a time
 * on its worker thread, while a cancel intent acts at once in onStartCommand by setting flags that
 * thread reads. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, which the static query helpers read from other components. Results go out as
 * local broadcasts whose action is FILTERED_BROADCAST_PREFIX plus a suffix. Loads and expansions
 * replace the static current playlist, and expansion works on whatever playlist is current.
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

public class Radio71308_PlaylistManager extends IntentService {
	/**
	 * Shared start of the action strings below and of FILTERED_BROADCAST_PREFIX; receivers must
	 * build the same strings to match.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev396765.app385832.Radio71308.PlaylistManager.";
	}

    public static final String ACTION_LOAD =
    		getActionPrefix() +  "action.LOAD";
    private static final String ACTION_EXPAND =
    		getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE =
    		getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL =
    		getActionPrefix() + "action.CANCEL";
    
    static final String EXTRA_FILENAME =
    		"com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
    		"com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
    		"com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID";    
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
    		"com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
    		"com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Zero means no age limit, because loadPlaylist applies the staleness test only when the limit
	 * is positive.
	 */
	private static final long INFINITE_MAX_AGE_MILLISECS =
			0L;       
	/**
	 * Applies when a load intent carries no max-age extra: 86,400,000 ms, so a stored playlist
	 * more than a day old is reported STALE.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS =
			DateUtils.DAY_IN_MILLIS;
    
    private static final String PREF_NAME =
    		"com.mivorio.dev396765.app385832.Radio71308.PlaylistManager";

    private static final String PREF_KEY_STATUS = "STATUS";

    static final String FILTERED_BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
    static final String BROADCAST_PLAYLIST_LOADED =
    		"PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
    		"PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ERROR =
    		"ERROR";
    static final String BROADCAST_PLAYLIST_SAVED =
    		"PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "PLAYLIST_EXPANDED";

    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID";

    static final String EXTRA_STATUS =
    		"com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS";

    /**
     * Static, so it outlives service instances; the loaded and expanded broadcasts replace it, and
     * expand and save intents read it.
     */
    static private Playlist currentPlaylist;

    /**
     * Written on the worker thread and read in onDestroy and in the broadcasts; each change is
     * mirrored into preferences by setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Set from onStartCommand on the main thread while onHandleIntent may be running; nothing in
     * this class sets it back to false.
     */
    private volatile boolean cancelled;
    private volatile PlaylistLoader loader;
    private volatile PlaylistBuilder builder;
    
    private LocalBroadcastManager broadcastManager;

    public static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, 
                Radio71308_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, INFINITE_MAX_AGE_MILLISECS);
        return intent;
    }

    /**
     * Returns the playlist only when loading finished uncancelled and unfailed and passed the age
     * test; otherwise it returns null and leaves the outcome in status. Age runs from a clock
     * reading taken before loading back to loader.timestamp: with the default limit of 86,400,000
     * and a timestamp two days earlier, age is 172,800,000, which exceeds the limit, so status
     * becomes STALE. A timestamp later than now gives a negative age, which also counts as stale.
     * A failed loader leaves status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
    		try {
    	        long now = System.currentTimeMillis();
    	        loader.load(this, filename);
	            if (!loader.isCancelled() && !loader.hasFailed()) {
	            	long age = now - loader.timestamp;
		            if (maxAgeMilliseconds > 0
		            		&& (age < 0  || age > maxAgeMilliseconds)) {
		            	setStatus(PlaylistStatus.STALE);
		            } else {
			            playlist = loader.getPlaylist(this);
			            setStatus(PlaylistStatus.FRESH);
			            AudioService.onPlaylistLoaded(playlist);
		            }
	            }
	        } catch (FileNotFoundException e) {
	        	setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        return playlist;
    }

    /**
     * Reads the status last committed by any instance, so it works from activities and after the
     * service has stopped; with nothing stored it returns UNKNOWN. A stored string that is not a
     * constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context
        		.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(PREF_KEY_STATUS,
            		PlaylistStatus.UNKNOWN.name()));
            
        }
    	return status;
	}

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = this
        		.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
        	SharedPreferences.Editor editor = settings.edit();
        	if (editor != null) {
        		editor.putString(key, value.name());
                // commit writes synchronously, so readStatus elsewhere sees the value as soon as
                // setStatus returns.
                editor.commit();
        	}
        }
	}

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
	static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    public Radio71308_PlaylistManager() {
        super("Radio71308_PlaylistManager");
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
        	String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
        		cancelled = true;
        		if (loader != null) {
        			loader.state = PlaylistLoader.LoaderState.CANCELLED;
        		}
        		if (builder != null) {
        			builder.cancel();
        		}
        		stopSelf();
        	}
        }
    	return super.onStartCommand(intent, flags, startId);
    }

	@Override
    public void onDestroy() {
    	// A loader is marked cancelled only when no save is under way, which leaves the save
    	// path's loader untouched; a running or pending builder is cancelled in every case.
    	if (status != PlaylistStatus.SAVING
    			&& loader != null && (loader.isRunning() || loader.isPending())) {
    		loader.state = PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (builder != null && (builder.isRunning() || builder.isPending())) {
    		builder.cancel();
    	}
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
        	String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Without the extra the one-day default applies; createLoadIntent always supplies
            	// 0, so its loads are never stale.
            	long maxAgeMilliseconds = intent.getLongExtra(
            			EXTRA_MAX_AGE_MILLISECS,
            			DEFAULT_MAX_AGE_MILLISECS);
            	if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	} else {
            		Playlist playlist = loadPlaylist(filename,
            				maxAgeMilliseconds);
                	// Any cancellation signal outranks a result, so a playlist read just before a
                	// cancel is reported as CANCELLED_LOADING instead of loaded.
                	if (cancelled || (loader != null && loader.isCancelled())
                			|| (builder != null && builder.isCancelled())) {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                	} else if (playlist == null) {
            			// Status here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
            			// loader failed; the broadcast carries it.
            			broadcastPlaylistNotLoaded(filename);
            		} else {
            			if (playlist != null) {
	                        broadcastPlaylistLoaded(filename, playlist);
	                    }
            		}
            	}
	        } else if (ACTION_EXPAND.equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = Radio71308_PlaylistManager.currentPlaylist;
            	if (playlist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	} else {
	            	String playlistId = playlist.id;
	                // Each resource id defaults to 0 when missing, and getStringArray rejects 0
	                // with Resources.NotFoundException.
	                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                int descriptionsResId =
	                        intent.getIntExtra(
	                        		EXTRA_DESCRIPTIONS_RES_ID, 0);
	                int trackTypesResId =
	                		intent.getIntExtra(
	                        		EXTRA_TRACK_TYPES_RES_ID, 0);
	                String filename = intent.getStringExtra(EXTRA_FILENAME);
	                // A null filename passes this test, so with the flag set the later save runs
	                // and ends in ERROR_SAVING; an empty filename turns saving off.
	                boolean saveAfterExpanding = !"".equals(filename)
	                		&& intent.getBooleanExtra(
	                				EXTRA_SAVE_AFTER_EXPANDING, false);     
	                
	                Playlist expandedPlaylist = null;
	        		// Checked once before building; a cancel after this point is seen only through
	        		// builder.isCancelled below.
	        		if (cancelled) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlist.id);
	                	return;
	        		} else if (playlist != null) {
	        			Resources res = this.getResources();
	        			if (res != null) {
		                    // The builder keeps the source playlist's id and name, copies its
		                    // title, image URL, description and author, then takes tracks from
		                    // four parallel resource arrays.
		                    builder = new PlaylistBuilder(playlist.id,
		                            playlist.name);
		                    if (builder != null) {
		                        String[] files = res.getStringArray(filesResId);
		                        String[] titles =
		                				res.getStringArray(titlesResId);
		                        String[] descriptions =
		                				res.getStringArray(descriptionsResId);
		                        String[] trackTypes =
		                				res.getStringArray(trackTypesResId);
		                        builder.title = playlist.title;
		                        builder.imageUrl = playlist.imageUrl;
		                        builder.description = playlist.description;
		                        builder.author = playlist.author;
		                        expandedPlaylist = builder.addTracks(files, titles,
		                                descriptions, trackTypes).build();
		                    }
	        			}
	                }
	
	                // Cancellation wins over a built result; a null result without cancellation is
	                // reported as ERROR_EXPANDING.
	                if (builder != null && builder.isCancelled()) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlistId);
	                } else if (expandedPlaylist != null) {
	                    setStatus(PlaylistStatus.EXPANDED);
	                    AudioService.onPlaylistExpanded(playlist);
	                    if (expandedPlaylist != null) {
	                        broadcastPlaylistExpanded(expandedPlaylist);
	                    }
	                    // Saving comes after the expanded broadcast, which has already made the
	                    // expanded playlist current.
	                    if (saveAfterExpanding) {
	                    	savePlaylist(expandedPlaylist, filename);
	                    }
	                } else {
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(null, playlistId);
	                }
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// Saves whatever playlist is current now; with no current playlist or no filename
            	// the save reports ERROR_SAVING.
            	savePlaylist(currentPlaylist,
            			intent.getStringExtra(EXTRA_FILENAME));   
            }
        }
    }

	/**
	 * ready covers both bad input and an IOException from the write, so both end in a single
	 * ERROR_SAVING broadcast carrying the filename; success sets SAVED and broadcasts
	 * PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean ready = playlist != null && filename != null
				&& !"".equals(filename);
		if (ready) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					ready = false;
				}
			} else {
				return;
			}
		}
		if (!ready) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

    /**
     * Keeps the in-memory status and the stored copy in step; every status change in this class
     * goes through here.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
		putStatus(PREF_KEY_STATUS, value);
	}

	/**
	 * These checks read preferences, not the field, so they reflect the last status any instance
	 * committed.
	 */
	static boolean isExpanding(ContextWrapper context) {
    	 return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING
    			|| status == PlaylistStatus.EXPANDING;
    }

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	private void broadcastPlaylistSaved(String filename) {
    	Intent intent = new Intent();
    	intent.setAction(FILTERED_BROADCAST_PREFIX + BROADCAST_PLAYLIST_SAVED);
    	// With CATEGORY_DEFAULT on the intent, a receiver's IntentFilter must also list that
    	// category to match.
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FILENAME, filename);  
    	broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
    	Intent intent = new Intent();
    	intent.setAction(FILTERED_BROADCAST_PREFIX + BROADCAST_PLAYLIST_LOADED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// Set before sending, so receivers calling getCurrentPlaylist get this playlist.
    	currentPlaylist = playlist;
    	intent.putExtra(EXTRA_FILENAME, filename);  
    	intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    	broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
    	Intent intent = new Intent();
    	intent.setAction(FILTERED_BROADCAST_PREFIX
    			+ BROADCAST_PLAYLIST_NOT_LOADED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// The status name lets receivers tell a stale playlist from a missing or unreadable one.
    	intent.putExtra(EXTRA_STATUS, status.name());
    	intent.putExtra(EXTRA_FILENAME, filename);  
    	broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
    	Intent intent = new Intent();
    	intent.setAction(FILTERED_BROADCAST_PREFIX + BROADCAST_PLAYLIST_EXPANDED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	currentPlaylist = playlist;
    	intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    	broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Filename and playlist id are added only when non-null; the status name is always included,
	 * so receivers learn which step failed.
	 */
	private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
    	intent.setAction(FILTERED_BROADCAST_PREFIX + BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
    		intent.putExtra(EXTRA_FILENAME, filename);  
    	}
    	if (playlistId != null) {
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);  
    	}
    	broadcastManager.sendBroadcast(intent);
	}

}
