/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the action:
 * loading uses a Playlist.PlaylistLoader, expanding builds a new playlist from string-array
 * resources with a Playlist.PlaylistBuilder, and saving writes a playlist through a loader. A
 * successful load or expand is stored in a static current playlist, which later expand and save
 * requests read. Every setStatus call also writes the status to private SharedPreferences, where
 * the static helpers read it. A cancel action is caught in onStartCommand on the main thread, so
 * it can flag the loader or builder in use while earlier work is still queued.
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
 * An {@link IntentService} subclass for loading/saving a playlist
 */
public class Radio82460_PlaylistManager extends IntentService {
	/**
	 * Actions of the local broadcasts sent to receivers. Errors go out under ACTION_ERROR below,
	 * which always carries EXTRA_STATUS.
	 */
	private static final String BROADCAST_ACTION_LOADED = "com.mivorio.dev396765.app385832.Radio82460.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_NOT_LOADED = "com.mivorio.dev396765.app385832.Radio82460.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_SAVED = "com.mivorio.dev396765.app385832.Radio82460.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_EXPANDED = "com.mivorio.dev396765.app385832.Radio82460.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Request actions matched in onStartCommand and onHandleIntent.
	 */
	private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev396765.app385832.Radio82460.PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL_PLAYLIST_LOAD = "com.mivorio.dev396765.app385832.Radio82460.PlaylistManager.action.CANCEL";
	private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev396765.app385832.Radio82460.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev396765.app385832.Radio82460.PlaylistManager.action.EXPAND";
	private static final String ACTION_ERROR = "com.mivorio.dev396765.app385832.Radio82460.PlaylistManager.broadcast.ERROR";
    /**
     * EXTRA_STATUS holds a PlaylistStatus name. The *_RES_ID extras are string-array resource ids
     * read when expanding.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	  
	/**
	 * Returns the prefix shared by every action and broadcast constant above. The EXTRA_ keys use
	 * a different prefix and do not start with it.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev396765.app385832.Radio82460.PlaylistManager.";
	}
    
    /**
     * Set in onCreate before any intent is handled, because every broadcast method sends through
     * it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread when a cancel action arrives. onHandleIntent checks it after a load
     * and before an expand.
     */
    private volatile boolean cancelRequested;
    /**
     * Static, so it outlives a single service instance. It is set by broadcastPlaylistLoaded and
     * broadcastPlaylistExpanded and read by the expand and save paths.
     */
    private static Playlist currentPlaylist = null;

    private static final String STATUS_PREFIX = "STATUS";
    
    /**
     * The loader is replaced by each load and each save, and the builder by each expand. Volatile
     * so that cancelling on the main thread reaches the object the worker is using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;

    public Radio82460_PlaylistManager() {
        super("Radio82460_PlaylistManager");
    }

    // Builds a load request with a max age of 0, so the file is used however old it is
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio82460_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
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
        // A running or pending loader is marked cancelled unless a save is in progress.
        // savePlaylist also stores its loader here, and that loader is left alone.
        if (status != PlaylistStatus.SAVING
        && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // A running or pending builder is cancelled whatever the status is.
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect at once instead of waiting behind the current request. It sets the flag, marks
		// the loader and builder, and calls stopSelf.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL_PLAYLIST_LOAD.equals(action)) {
                cancelRequested = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.builder != null) {
                    this.builder.cancel();
                }
				stopSelf();
			}
		}
		// super queues every intent, including a cancel, for onHandleIntent. That method does
		// nothing for a cancel.
		return super.onStartCommand(intent, flags, startId);
	}
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the maximum age is 1000*60*60*24 = 86,400,000 ms.
                // createLoadIntent passes 0, which turns off the age check in loadPlaylist.
                final long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);
                
                // A null or empty filename sets ERROR_LOADING without trying to load. When the
                // filename is null, the error broadcast has no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // loadPlaylist returns null when the load is cancelled, fails, is stale or
                    // throws. The cancel test below runs first, so a cancellation is reported as
                    // CANCELLED_LOADING over whatever status loadPlaylist set.
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Check if the load operation was aborted
                    if (cancelRequested
                    || (this.loader != null && this.loader.isCancelled())
                    || (this.builder != null && this.builder.isCancelled()) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) 
                        broadcastPlaylistLoaded(filename, playlist);
                    else {
                        // Covers a null playlist that was not a cancellation. EXTRA_STATUS carries
                        // the status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or still
                        // LOADING when the loader reports failure without throwing.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                final Playlist inputPlaylist = 
                    Radio82460_PlaylistManager.getCurrentPlaylist();
                if (inputPlaylist != null) {
                    // Captured early so the error broadcasts below can name the playlist.
                    playlistId = inputPlaylist.id;
                    
                    // A missing resource-id extra defaults to 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving afterwards needs the flag and a filename that is not empty. A null
                    // filename passes this test and is then rejected in savePlaylist with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                        
                    Playlist outputPlaylist = null;
                    
                    // A cancel that arrived before building starts ends the request here, before
                    // any resources are read.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                        return;
                    } else if (inputPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            builder = new Playlist.PlaylistBuilder(
                                inputPlaylist.id,
                                inputPlaylist.name
                            );
                            
                            if (builder != null) {
                                // getStringArray throws Resources.NotFoundException for an id with
                                // no string array, such as the default 0. Nothing in this method
                                // catches it.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackType = res.getStringArray(trackTypesResId);

                                // The builder gets only the id and name at construction, so title,
                                // artwork, description and options are copied across here.
                                builder.title = inputPlaylist.title;
                                builder.artwork = inputPlaylist.artwork;
                                builder.description = inputPlaylist.description;
                                builder.options = inputPlaylist.options;
                                outputPlaylist = builder.addTracks(
                                    files, titles, descriptions, trackType)
                                .build();
                            }
                        }
                    }
                    // Check if the expand operation was aborted
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (outputPlaylist != null) {
                        // On success, AudioService is notified with the input playlist. The
                        // broadcast then makes the output the current playlist, and only after
                        // that is the output saved if that was asked for.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(inputPlaylist);
                        broadcastPlaylistExpanded(outputPlaylist);
                        
                        if (saveAfterExpanding) {
                            savePlaylist(outputPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, and playlistId is still
                    // null, so the error carries no id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Saves whatever is the current playlist. savePlaylist sets SAVING again, or sets
                // ERROR_SAVING if the playlist or filename is missing.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlistToSave = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL_PLAYLIST_LOAD.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * The current playlist is set before sending, so a receiver that calls getCurrentPlaylist sees
     * the new one.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        Radio82460_PlaylistManager.setCurrentPlaylist(playlist);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        Radio82460_PlaylistManager.setCurrentPlaylist(playlist);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * The status name is always attached. The filename and playlist id are added only when they
     * are not null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }
    
    /**
     * Keeps the in-memory and stored status in step. commit writes synchronously, which is
     * acceptable on the worker thread.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS_PREFIX, newStatus);
    }
    
    /**
     * Works from any ContextWrapper and returns UNKNOWN when no status has been stored. valueOf
     * throws for a string that is not a constant name, but saveStatus only ever writes names.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(
            "com.mivorio.dev396765.app385832.Radio82460.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(STATUS_PREFIX)) {
            status = PlaylistStatus.valueOf(
                prefs.getString(STATUS_PREFIX,
                                PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
            "com.mivorio.dev396765.app385832.Radio82460.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * True only while a load or an expand is recorded as running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Called from the broadcast methods on the worker thread.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
	/**
	 * Returns the playlist only when the load neither failed nor was cancelled and the file is
	 * young enough. For example, with maxAge 86,400,000 and a file written two hours ago, fileAge
	 * is 7,200,000, which is within the limit, so the status becomes FRESH. A timestamp in the
	 * future gives a negative fileAge, which is STALE unless maxAge is 0 or less.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge)
	{
	    final PlaylistStatus errStatus;
	    
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try
            {
                // The time is taken before loading, so the time the load itself takes does not add
                // to the file's age.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                Playlist result;
                // A cancelled or failed load returns null without changing the status.
                if (loader.isCancelled() || loader.hasFailed()) {
                    result = null;
                } else {
                    long lastModified = loader.timestamp;
                    long fileAge = currentTime - lastModified;
                    if (maxAge <= 0
                    || (fileAge >= 0 && fileAge <= maxAge)) {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the loaded playlist before the caller
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        result = null;
                    }
                }
                return result;
            } catch (FileNotFoundException e) {
                errStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                errStatus = PlaylistStatus.ERROR_LOADING;
            }
            // errStatus is assigned in both catch branches, which makes it definitely assigned
            // here.
            setStatus(errStatus);
        }
        return null;
    }

    /**
     * Wraps the playlist in a new loader for writing and stores it in the loader field. That is
     * why onDestroy checks for SAVING before cancelling the loader.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

}
