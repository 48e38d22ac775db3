/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * reporting outcomes through local broadcasts and a PlaylistStatus persisted in private
 * SharedPreferences. onHandleIntent dispatches on the action, loadPlaylist and savePlaylist do the
 * file work through a PlaylistLoader, and the expand branch builds a playlist from resource string
 * arrays with a PlaylistBuilder. The static currentPlaylist carries a load or expand result into a
 * later expand or save, so those need an earlier load or setCurrentPlaylist. CANCEL is acted on in
 * onStartCommand, on the main thread, by flagging the running loader and builder.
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

public class Radio71285_PlaylistManager extends IntentService {
    /**
     * Every action string is this prefix plus "PlaylistManager."; getActionPrefix exposes that
     * longer prefix, which the broadcast actions also start with.
     */
    private static final String ACTION_BASE = "com.mivorio.dev396765.app385832.Radio71285.";
    private static final String ACTION_BROADCAST_BASE = ACTION_BASE + "PlaylistManager.broadcast.";
    private static final String PREFS_NAME = "com.mivorio.dev396765.app385832.Radio71285.PlaylistManager";

    /**
     * Volatile because the worker thread assigns loader and expander while onStartCommand and
     * onDestroy read them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the value last written to SharedPreferences by setStatus; the error and not-loaded
     * broadcasts report this field's name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and not cleared afterwards in this class.
     */
    private volatile boolean cancelled;
    /**
     * Static so a load or expand result outlives the intent and the service instance and is
     * reachable through the static getter and setter.
     */
    private static Playlist currentPlaylist;

    public Radio71285_PlaylistManager() {
        super("Radio71285_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_BASE + "PlaylistManager.action.LOAD", null, context, Radio71285_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);  // 0 disables the age check
        return intent;
    }

    /**
     * Returns the playlist only when the load neither failed nor was cancelled and passes the age
     * check; otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING, or unchanged
     * after a failure or cancellation that threw nothing.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Taking now before the load means time spent reading the file does not count
                // toward the playlist's age.
                final long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    // nothing more to do
                } else {
                    final long age = now - this.loader.timestamp;
                    // Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before now gives
                    // age above maxAge, so STALE and null; a timestamp after now gives a negative
                    // age, also STALE; maxAge 0 skips both tests.
                    if (maxAge > 0 && ((age < 0) || (age > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // checks for cancellation or broadcasts anything.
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
     * Reads the persisted status rather than the instance field, so any context can query it
     * without a handle on the running service; UNKNOWN when nothing was stored, and valueOf throws
     * IllegalArgumentException if the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_BASE + "PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and falls through to
     * ERROR_SAVING with an error broadcast; on success the early return keeps the error path from
     * running.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null &&
                filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes through here so the field and the persisted copy read by the static
     * queries stay in step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_BASE + "PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String field, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                //Set the values
                editor.putString(field, value.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which failure occurred; the filename
     * and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_BASE + "ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS", this.status.name());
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

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * IntentService runs queued intents one after another, so a CANCEL waiting in the queue could
     * not reach the work in progress; acting on it here, as it arrives, flags the loader and
     * builder at once before stopSelf asks the service to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && (ACTION_BASE + "PlaylistManager.action.CANCEL").equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING, so destroying the service does not
        // mark a save in progress as cancelled; running or pending loads and expansions are
        // cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ((ACTION_BASE + "PlaylistManager.action.LOAD")
                    .equals(action)) {
                // LOADING is persisted first so isLoadingOrExpanding reports true while the file
                // is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME");
                // The default, used when the extra is absent, is 1000*60*60*24 = 86,400,000 ms,
                // one day; createLoadIntent supplies 0 instead.
                final long maxAge = intent.getLongExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any of the three cancel signals turns the outcome into CANCELLED_LOADING
                    // with an error broadcast, even when a playlist was loaded.
                    if (!(this.cancelled
                            || ((this.loader != null) && this.loader.isCancelled()) || ((this.expander != null) && this.expander.isCancelled()))) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_BROADCAST_BASE + "PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only on a successful, uncancelled
                                // load, and before receivers are told.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", filename);
                                broadcastIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_BASE + "PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is the one loadPlaylist left: STALE, NOT_FOUND,
                            // ERROR_LOADING, or still LOADING if the loader reported failure
                            // without throwing.
                            broadcastIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS", this.status.name());
                            broadcastIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((ACTION_BASE + "PlaylistManager.action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works from the current playlist; without one it ends at
                // ERROR_EXPANDING with an error broadcast carrying neither filename nor id.
                final Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null) {
                    Playlist expandedPlaylist = null;
                    String playlistId = originalPlaylist.id;
                    // All four ids default to 0, which is never a valid resource id, so callers
                    // must supply each one or getStringArray throws Resources.NotFoundException.
                    int filesId = intent.getIntExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = intent.getIntExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesId = intent.getIntExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME");
                    // Saving after expansion needs the flag and a filename other than ""; for
                    // example flag true with a null filename passes this test, and savePlaylist
                    // then reports ERROR_SAVING.
                    final boolean expanded = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Resources resources;

                    // A cancel received before building starts returns here without creating a
                    // builder.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if ((originalPlaylist != null) && ((resources = getResources()) != null)) {
                        // The builder takes id and title from the original and artist, artwork,
                        // album and genre are copied below, so only the tracks come from
                        // resources.
                        this.expander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.title);
                        if (this.expander != null) {
                            // build Playlist from info in resources
                            String[] files = resources.getStringArray(filesId);
                            String[] titles = resources.getStringArray(titlesId);
                            String[] descriptions = resources.getStringArray(descriptionsId);
                            String[] trackTypes = resources.getStringArray(trackTypesId);
                            this.expander.artist = originalPlaylist.artist;
                            this.expander.artwork = originalPlaylist.artwork;
                            this.expander.album = originalPlaylist.album;
                            this.expander.genre = originalPlaylist.genre;
                            expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }


                    // A builder cancelled during addTracks or build takes precedence over a built
                    // result.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the original playlist, before currentPlaylist is
                        // replaced by the expanded one.
                        AudioService.onPlaylistExpanded(originalPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_BASE + "PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (expanded) {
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
            } else if ((ACTION_BASE + "PlaylistManager.action.SAVE").equals(action)) {
                // Saves whatever currentPlaylist holds; null leads to ERROR_SAVING inside
                // savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ((ACTION_BASE + "PlaylistManager.action.CANCEL")
                    .equals(action)) {

            }
        }
    }
}
