/*
 * Runs playlist jobs one intent at a time on a background worker: LOAD reads a playlist file and
 * rejects it if it is too old, EXPAND rebuilds the current playlist with tracks taken from
 * string-array resources, SAVE writes the current playlist to a file, and CANCEL stops any loader
 * or builder that is still running. Each step records a status both in a volatile field and in
 * private SharedPreferences, so the static checks can read it without a service instance. Results
 * go out as local broadcasts. The static currentPlaylist is shared with other callers: LOAD and
 * EXPAND replace it, and EXPAND and SAVE read it.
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

public class Radio71342_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance; other code reads and writes it through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * These four fields are volatile because onStartCommand and onDestroy run on the main thread,
     * while onHandleIntent runs on the IntentService worker thread.
     */
    private volatile Playlist.PlaylistBuilder builder;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Held in memory so the broadcasts can report it; setStatus also persists every change, which
     * is what getStatus reads.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio71342_PlaylistManager() {
		super("Radio71342_PlaylistManager");
	}

    /**
     * Returns an Intent that can be used to load a playlist.
     */
    static Intent createLoadIntent(Context context, String playlistAsset) {
        Intent intent = new Intent(
                "com.mivorio.dev396765.app385832.Radio71342.PlaylistManager.action.LOAD",
                null,
                context,
                Radio71342_PlaylistManager.class
        );
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", playlistAsset);
        // A max age of 0 turns off the staleness check in loadPlaylist. A LOAD intent that has no
        // such extra falls back to one day instead.
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when the load was cancelled, failed, was stale, or
     * threw. Only the stale and exception paths change the status; a cancelled or failed load
     * leaves it at LOADING.
     */
    private Playlist loadPlaylist(String playlistAsset, long timeoutMillis) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus newStatus = null;
            try {
                // Captured before the load starts, so the age is measured from the moment of the
                // request.
                long startTime = System.currentTimeMillis();
                loader.load(this, playlistAsset);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long lastModified = loader.timestamp;
                    long age = startTime - lastModified;
                    // For example, with the one-day default of 86,400,000 ms, a file stamped two
                    // days earlier gives an age of 172,800,000, so it is STALE. A timestamp in the
                    // future gives a negative age and is also treated as stale.
                    if (timeoutMillis > 0 && (age < 0 || age > timeoutMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // AudioService is notified here, before returning; onHandleIntent then stores
                    // the playlist as currentPlaylist.
                    Playlist playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                } else {
                    return null;
                }
            } catch (FileNotFoundException fileNotFoundException) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioException) {
                ioException.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(newStatus);
            return null;
        } else {
            return null;
        }
    }

    /**
     * Returns the current status of the PlaylistManager.
     *
     * @param context the application Context.
     * @return a PlaylistStatus.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Reads the status that putStatus stored, so any ContextWrapper can query it. If the key
        // has never been written, UNKNOWN is returned.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev396765.app385832.Radio71342.PlaylistManager", MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Covers the action and broadcast names only; the extra keys use a prefix without the
     * Radio71342 segment.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev396765.app385832.Radio71342.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name fails at once with ERROR_SAVING, and the error
     * broadcast carries whatever file name was given, which may be null.
     */
    private void savePlaylist(Playlist playlist, String playlistAsset) {
        if (playlist == null || playlistAsset == null || "".equals(playlistAsset)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistAsset, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;
        try {
            loader.save(this, playlistAsset);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(playlistAsset);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistAsset, null);
        }
    }

    /**
     * The field must be set before broadcastError or any status extra is built, because those read
     * the field rather than an argument.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev396765.app385832.Radio71342.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev396765.app385832.Radio71342.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a getStatus call made right after this sees the
                // new value.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is always present. The FILENAME and PLAYLIST_ID extras are added only when
     * they are non-null, so receivers must handle either one being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev396765.app385832.Radio71342.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Checks whether the PlaylistManager is currently expanding an existing playlist.
     *
     * @param context the application Context.
     * @return true if the PlaylistManager is currently expanding a playlist, false otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks whether the PlaylistManager is currently loading a playlist or expanding an existing
     * playlist.
     *
     * @param context the application Context.
     * @return true if the PlaylistManager is currently loading or expanding a playlist, false
     *         otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks whether the PlaylistManager is currently saving a playlist or expanding an existing
     * playlist.
     *
     * @param context the application Context.
     * @return true if the PlaylistManager is currently saving or expanding a playlist, false
     *         otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast depends on this manager; onCreate runs before any intent is delivered,
        // so it is set before first use.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still pending or running is cancelled only when no save is in progress,
        // so a SAVING loader is left to finish writing.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Load a playlist.
            if ("com.mivorio.dev396765.app385832.Radio71342.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME");
                final long timeoutMillis = intent.getLongExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, timeoutMillis);
                    // Cancellation is checked after the load whatever its result. The cancelled
                    // flag stays set for the life of this instance, and a builder left over from
                    // an earlier EXPAND also counts.
                    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev396765.app385832.Radio71342.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast is sent, so receivers that call
                        // getCurrentPlaylist get the new playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev396765.app385832.Radio71342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // This holds the status set by loadPlaylist: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the loader failed without throwing.
                        broadcast.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    return;
                } else {
                    // Reached when the FILENAME extra is missing or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            }
            // Expand the playlist. Takes a playlist and returns a new, expanded playlist.
            else if ("com.mivorio.dev396765.app385832.Radio71342.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works only on the static currentPlaylist; if it is null, control falls
                // through to the ERROR_EXPANDING broadcast below, which carries no playlist id.
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                Playlist expandedPlaylist = null;
                boolean save = false;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // All four resource ids default to 0, and getStringArray throws
                    // Resources.NotFoundException for an id that has no array, so callers must
                    // supply all four.
                    int filesResId = intent.getIntExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descResId = intent.getIntExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME");
                    // A missing FILENAME is null, which is not equal to "", so save can be true;
                    // savePlaylist then reports ERROR_SAVING instead of writing.
                    if (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        save = true;
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (builder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descResId);
                                String[] types = resources.getStringArray(typesResId);
                                Playlist.PlaylistBuilder playlistBuilder = builder;
                                // The new builder starts from the id and name only, so the folder,
                                // category, artwork and options are copied over so the expanded
                                // playlist keeps them.
                                playlistBuilder.folder = playlist.folder;
                                playlistBuilder.category = playlist.category;
                                playlistBuilder.artwork = playlist.artwork;
                                playlistBuilder.options = playlist.options;
                                expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    final String listId = playlistId;
                    // Catches a CANCEL that arrived while the tracks were being built; the
                    // onStartCommand path calls builder.cancel on the main thread.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, listId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev396765.app385832.Radio71342.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, and the optional save below writes
                            // this expanded playlist, not the original.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                }
                // Reached only when there was no current playlist to expand.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Save the playlist that managed to load (or was created).
            else if ("com.mivorio.dev396765.app385832.Radio71342.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again on success, or ERROR_SAVING when currentPlaylist
                // or the file name is missing.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME"));
                return;
            }
            // Cancel an action.
            else if ("com.mivorio.dev396765.app385832.Radio71342.PlaylistManager.action.CANCEL".equals(action)) return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while
        // another intent is still being handled. The CANCEL intent is still passed to super, and
        // onHandleIntent ignores it.
        if (intent != null && "com.mivorio.dev396765.app385832.Radio71342.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            // stopSelf with no start id stops the service even when other intents are queued;
            // onDestroy then runs its own cancellation.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
