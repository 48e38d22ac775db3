/*
 * Loads, expands and saves playlists on an IntentService worker thread, one intent at a time, for
 * the LOAD, EXPAND and SAVE actions, and reports each outcome as a local broadcast. Every step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, so other
 * components can poll it through the static getStatus, isLoading, isExpanding and isSaving
 * helpers. The playlist last loaded or expanded is held in a static field: EXPAND builds from it
 * and SAVE writes it, so a LOAD or setCurrentPlaylist must come first. CANCEL is acted on in
 * onStartCommand on the main thread by raising a flag and cancelling the active loader and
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

public class Radio71290_PlaylistManager extends IntentService {
    /**
     * Read by sendError and by the PLAYLIST_NOT_LOADED broadcast; volatile because onStartCommand
     * and onDestroy read it on the main thread while onHandleIntent writes it on the worker
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on every load and save; onStartCommand and onDestroy cancel it by setting its state
     * directly.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Only ever set to true, so after a CANCEL any later LOAD or EXPAND handled by the same
     * instance reports cancellation; SAVE does not check it.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives each service instance; assigned after a successful load or expand and
     * by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Reads the same preferences file that saveStatus writes and returns UNKNOWN when no status
     * has been stored yet; valueOf throws IllegalArgumentException if the stored text is not a
     * constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(
                "com.mivorio.dev396765.app385832.Radio71290.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    /**
     * EXPANDING counts here as well as in isLoading, so both report true while a playlist is being
     * expanded.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING) );
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev396765.app385832.Radio71290.PlaylistManager.";
    }

    public Radio71290_PlaylistManager() {
        super("Radio71290_PlaylistManager");
    }

    // For Activities that want to start loading a Playlist
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71290.PlaylistManager.action.LOAD", null,
                context, Radio71290_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 switches off the staleness check in loadPlaylist, which only tests age
        // when it is above 0; without this extra onHandleIntent would use its one-day default.
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);

        return intent;
    }

    // For internal use when loading a Playlist from within onHandleIntent()
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading so the age is measured from the start of the
                // request.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // On cancel or failure null is returned without a new status, so the LOADING
                // status set by onHandleIntent stays in place.
                if ((playlistLoader.isCancelled()) || (playlistLoader.hasFailed()))
                    return result;

                // Example with the one-day default of 86,400,000 ms: data stamped 90,000,000 ms
                // ago is stale and null is returned; a timestamp in the future gives a negative
                // age and is also treated as stale.
                long ageMillis = now - playlistLoader.timestamp;
                if (maxAgeMillis > 0) {
                    // Is it too old?
                    if ((ageMillis < 0) || (ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return result;
                    }
                }

                // FRESH is set and AudioService notified before the playlist goes back to
                // onHandleIntent, which then broadcasts it.
                result = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
            }
            catch (FileNotFoundException e) {
                // Cached file not available
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                // Reached only for IOExceptions other than FileNotFoundException, which the
                // earlier catch takes because it is a subclass.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Lets callers supply the playlist that later EXPAND and SAVE intents work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * On success the status goes SAVING then SAVED and PLAYLIST_SAVED is broadcast; a null
     * playlist, a null or empty filename, or an IOException ends in ERROR_SAVING plus an ERROR
     * broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;

        try {
            if ((playlist == null) || (filename == null) || ("".equals(filename))) {
                error = true;
            } else {
                // While the status is SAVING, onDestroy leaves the loader alone, so a save under
                // way is not marked cancelled.
                setStatus(PlaylistStatus.SAVING);
                playlistLoader = new Playlist.PlaylistLoader(playlist);
                if (playlistLoader == null)
                    return;

                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(filename);
            }
        } catch (IOException e) {
            e.printStackTrace();
            error = true;
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so a getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process get it.
     */
    private void sendPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev396765.app385832.Radio71290.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(
                "com.mivorio.dev396765.app385832.Radio71290.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status in the broadcast tells receivers which operation failed and why; filename and
     * playlist id are added only when non-null.
     */
    private void sendError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev396765.app385832.Radio71290.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcastIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcastIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set here because onCreate runs before any onHandleIntent call, and every send path
        // relies on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Runs once the queue is empty or stopSelf is called; cancels the loader and expander only if
     * they are still pending or running.
     */
    @Override
    public void onDestroy() {
        // Cancel any new PlaylistLoader that has started loading
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if ((playlistLoader.isPending()) || (playlistLoader.isRunning()))
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Cancel the PlaylistExpander if it's running
        if (playlistExpander != null) {
            if ((playlistExpander.isPending()) || (playlistExpander.isRunning()))
                playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist.PlaylistBuilder playlistBuilder = null;
        String filename;
        String playlistId;

        if (intent == null)
            return;

        final String action = intent.getAction();
        if ("com.mivorio.dev396765.app385832.Radio71290.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME");
            // Default when the extra is absent: 1 × 24 × 60 × 60 × 1000 = 86,400,000 ms, one day,
            // which fits in an int.
            final long maxAgeMillis = intent.getLongExtra(
                    "com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", 1 * 24 * 60 * 60 * 1000);

            Playlist playlist = null;
            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendError(filename, null);
            } else {
                playlist = loadPlaylist(filename, maxAgeMillis);
                // Results are broadcast only if neither the CANCEL flag nor the loader or expander
                // reports a cancel; otherwise the status becomes CANCELLED_LOADING.
                if ((!cancelled) &&
                        ((playlistLoader == null) || (!playlistLoader.isCancelled())) &&
                        ((playlistExpander == null) || (!playlistExpander.isCancelled()))) {
                    // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND,
                    // ERROR_LOADING, or still LOADING if the loader failed or was cancelled.
                    if (playlist == null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev396765.app385832.Radio71290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev396765.app385832.Radio71290.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before the broadcast so a receiver calling
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendError(filename, null);
                }
            }
        } else if ("com.mivorio.dev396765.app385832.Radio71290.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendError(null, null);
                return;
            }

            playlistId = playlist.id;

            boolean error = false;
            Playlist expandedPlaylist = null;

            // Each of the four ids is passed to getStringArray below, so each must name a
            // string-array resource.
            int filesResId = intent.getIntExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId =
                    intent.getIntExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId =
                    intent.getIntExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            filename = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME");
            boolean saveAfterExpanding = intent.getBooleanExtra(
                    "com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            // Only an empty filename turns saving off; a null filename with saving requested
            // reaches savePlaylist and ends in ERROR_SAVING.
            if ("".equals(filename))
                saveAfterExpanding = false;

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendError(null, playlist.id);
                return;
            } else if (playlist == null) {
                error = true;
            } else {
                Resources res = getResources();
                if (res == null)
                    error = true;
                else {
                    // The expanded playlist keeps the original id, title, description, album,
                    // artist and artwork, and its tracks come from the four resource arrays.
                    playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                    if (playlistExpander == null)
                        error = true;
                    else {
                        String[] trackFileNames = res.getStringArray(filesResId);
                        String[] trackTitles = res.getStringArray(titlesResId);
                        String[] trackDescriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);

                        playlistBuilder = playlistExpander;
                        playlistBuilder.description = playlist.description;
                        playlistBuilder.album = playlist.album;
                        playlistBuilder.artist = playlist.artist;
                        playlistBuilder.artwork = playlist.artwork;
                        expandedPlaylist = playlistBuilder.addTracks(trackFileNames,
                                trackTitles, trackDescriptions, trackTypes).build();
                        if (expandedPlaylist == null)
                            error = true;
                    }
                }
            }

            // A cancel seen after the build wins over any error and skips the EXPANDED status and
            // broadcast.
            if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendError(null, playlistId);
                return;
            }

            if (error) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendError(null, playlistId);
            } else {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService gets the playlist as it was before expansion; currentPlaylist is
                // replaced by the expanded one only afterwards.
                AudioService.onPlaylistExpanded(playlist);
                if (expandedPlaylist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev396765.app385832.Radio71290.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                // Optionally save the expanded playlist to a file
                if (saveAfterExpanding)
                    savePlaylist(expandedPlaylist, filename);
            }
        } else if ("com.mivorio.dev396765.app385832.Radio71290.PlaylistManager.action.SAVE".equals(action)) {
            // Writes whatever currentPlaylist holds; a null one ends in ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            filename = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, filename);
        } else if ("com.mivorio.dev396765.app385832.Radio71290.PlaylistManager.action.CANCEL".equals(action)) {
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
     * earlier intent is still being handled; the intent is still passed on to the queue, where its
     * branch does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ("com.mivorio.dev396765.app385832.Radio71290.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
