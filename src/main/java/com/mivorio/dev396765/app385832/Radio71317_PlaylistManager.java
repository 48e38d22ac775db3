/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. The latest loaded or expanded playlist is
 * kept in a static field. Expand and save act on whatever an earlier load or setSharedPlaylist
 * left there, and they report an error when it is null. Every status change is written to private
 * SharedPreferences, so the static isLoading, isSaving and isExpanding helpers can answer without
 * a service instance. Cancel requests are caught in onStartCommand on the main thread, which flags
 * the running loader or builder while the worker is still busy with another intent.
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
 * Radio71317_PlaylistManager service.
 * This service manages loading, expanding and saving playlists.
 */
public class Radio71317_PlaylistManager extends IntentService
{
    // The current playlist is kept here for client activities to fetch on demand;
    // the broadcasts only carry its id.
    private static Playlist sharedPlaylist;
    /**
     * Prefix for every action and broadcast name below, also returned by getPrefix.
     */
    private static final String AC = "com.mivorio.dev396765.app385832.Radio71317.PlaylistManager.";

    public static final String ACTION_CANCEL =
            AC + "action.CANCEL";
    public static final String ACTION_EXPAND =
            AC + "action.EXPAND";
    public static final String ACTION_LOAD =
            AC + "action.LOAD";
    public static final String ACTION_SAVE =
            AC + "action.SAVE";

    /**
     * These broadcasts go only through LocalBroadcastManager, so only receivers registered with it
     * in this process get them.
     */
    public static final String BA = AC + "broadcast.";
    public static final String BROADCAST_ERROR =
            BA + "ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            BA + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED =
            BA + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BA + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            BA + "PLAYLIST_SAVED";

    /**
     * Extras use a different prefix from actions and broadcasts, so callers must use these
     * constants rather than build names from getPrefix.
     */
    public static final String XA = "com.mivorio.dev396765.app385832.PlaylistManager.extra.";
    public static final String EXTRA_DESCRIPTIONS_RES_ID  =
            XA + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME             =
            XA + "FILENAME";
    public static final String EXTRA_FILES_RES_ID         =
            XA + "FILES_RES_ID";
    /**
     * A long value. Zero or negative turns the staleness check off, and an absent extra means one
     * day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS    =
            XA + "MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID          =
            XA + "PLAYLIST_ID";
    /**
     * Ignored when EXTRA_FILENAME is the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            XA + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS               =
            XA + "STATUS";
    public static final String EXTRA_TITLES_RES_ID        =
            XA + "TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID   =
            XA + "TRACK_TYPES_RES_ID";
    /**
     * The stored value is the name() of a PlaylistStatus constant, which readStatus turns back
     * with valueOf.
     */
    static final String STATUS_PREFS_NAME = "com.mivorio.dev396765.app385832.Radio71317.PlaylistManager";
    static final String STATUS_SHARED_PREFS_KEY  = "STATUS";

    /**
     * Volatile because onStartCommand on the main thread cancels these objects while the worker
     * thread creates and uses them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    private LocalBroadcastManager broadcaster;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread and read by the worker. It is never cleared, so after one cancel
     * every later load or expand in the same instance ends as cancelled.
     */
    private volatile boolean cancelled;

    public Radio71317_PlaylistManager()
    {
        super("Radio71317_PlaylistManager");
    }
    /**
     * Creates playlist loading intent.
     * @param context           the context for the intent
     * @param filename          the file to load from
     * @return intent
     */
    static Intent createLoadIntent(final Context context,
                                   final String filename)
    {
        // Explicit intent, so only this service receives it.
        final Intent intent = new Intent(ACTION_LOAD, null,
                context, Radio71317_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the age check, so a file of any age is accepted, unlike the one-day
        // default used when this extra is missing.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    /**
     * Loads a playlist from a file.
     * @param filename          the file to load
     * @param maxAgeMillisecs   the maximum age in milliseconds
     * @return loaded playlist
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillisecs)
    {
        // A null return means nothing was loaded, and the status field says why.
        Playlist playlist=null;
        loader = new Playlist.PlaylistLoader();
        if (null != loader) // it probably won't be null
        try
        {
            final long start = System.currentTimeMillis();
            loader.load(this, filename);

            // Returns null without touching status, so the caller's LOADING stays unless the
            // caller detects the cancellation itself.
            if (loader.isCancelled() || loader.hasFailed())
                return playlist;
            // Example: with maxAge 86,400,000 and a file timestamp two days before start, age is
            // 172,800,000, so the result is STALE. A timestamp later than start gives a negative
            // age and is also stale.
            final long age = start - loader.timestamp;
            if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
            {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            // AudioService is told about the playlist before onHandleIntent shares and broadcasts
            // it.
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException e)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }
    /**
     * Reads its last status from shared prefs.
     * @param context the context for shared prefs
     * @return status
     */
    static PlaylistStatus readStatus(final ContextWrapper context)
    {
        // UNKNOWN is returned when nothing has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences =
                context.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored string is not a constant name.
        // setStatus only ever writes name().
        if (null != preferences && preferences.contains(STATUS_SHARED_PREFS_KEY))
            status = PlaylistStatus.valueOf(preferences.getString(STATUS_SHARED_PREFS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Sets the reference to the current shared playlist.
     * @param playlist the playlist to share
     */
    static void setSharedPlaylist(final Playlist playlist)
    {
        // Static, so it outlives a service instance. onHandleIntent replaces it after each
        // successful load or expand.
        sharedPlaylist = playlist;
    }
    /**
     * Saves a playlist.
     * @param playlist  the playlist to save
     * @param filename  the name of the file to save to
     */
    private void savePlaylist(final Playlist playlist,
                              final String filename)
    {
        // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            // Wraps the playlist in a loader to use its save, and keeps it in the field so a
            // cancel request can reach it.
            loader = new Playlist.PlaylistLoader(playlist);

            if (null == loader)
                return;
            try
            {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // Reached both for invalid arguments and after an IOException. The error broadcast carries
        // the filename only when it is non-null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    /**
     * Keeps the in-memory field and the persisted copy in step. broadcastError reads the field, so
     * this must run first.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        saveStatus(STATUS_SHARED_PREFS_KEY, status);
    }
    private void broadcastSaved(final String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }
    /**
     * Saves its last status to shared prefs.
     * @param key       the shared prefs key
     * @param status    the status to save
     */
    private void saveStatus(final String key, final PlaylistStatus status)
    {
        final SharedPreferences preferences =
                getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (null != preferences)
        {
            final SharedPreferences.Editor editor = preferences.edit();
            if (null != editor)
            {
                editor.putString(key, status.name());
                // commit writes synchronously, so static readers see the new status as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses whatever status was last set, which is how receivers learn the failure reason.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (null != playlistId)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Gets the reference to the shared playlist.
     * @return shared playlist
     */
    static Playlist getSharedPlaylist()
    {
        return sharedPlaylist;
    }
    /**
     * Gets whether or not it is expanding.
     * @param context the context for shared prefs
     * @return true, if it is expanding, false if not
     */
    static boolean isExpanding(final ContextWrapper context)
    {
        // Reads the persisted status, so it reflects the last status written by any instance.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    /**
     * Gets whether or not it is loading.
     * @param context the context for shared prefs
     * @return true, if it is loading, false otherwise.
     */
    static boolean isLoading(final ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and also as saving in isSaving.
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }
    /**
     * Gets whether or not it is saving.
     * @param context the context for shared prefs
     * @return true, if it is saving or expanding, false otherwise
     */
    static boolean isSaving(final ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Get the LocalBroadcastManager instance to send broadcasts to activities.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy()
    {
        // Loader cancellation is skipped while status is SAVING, so a save in progress is not
        // flagged. The builder check below does not depend on this condition.
        if (status != PlaylistStatus.SAVING)
        if (null != loader && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (null != builder && (builder.isPending() || builder.isRunning()))
            builder.cancel();
        super.onDestroy();
    }
    /**
     * Manages playlist operations.
     * @param intent current intent
     */
    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (null != intent)
        {
            Playlist playlist;
            String filename;
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default is 24 × 60 × 60 × 1000 = 86,400,000 ms.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60 * 60 * 1000); // default = 1 day
                if (null != filename && !"".equals(filename))
                {
                    playlist = loadPlaylist(filename, maxAge);
                    // Three cancellation sources are checked. The builder may be left over from an
                    // earlier expand in this instance, and a cancelled one also marks this load as
                    // cancelled.
                    if (!cancelled
                    && (null == loader  || !loader.isCancelled())
                    && (null == builder || !builder.isCancelled()))
                    {
                        if (null != playlist)
                        {
                            if (null != playlist)
                            {
                                final Intent playlistLoadedIntent = new Intent();
                                playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Shared before the broadcast, so receivers calling
                                // getSharedPlaylist on receipt get the new playlist.
                                setSharedPlaylist(playlist);
                                playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                                playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(playlistLoadedIntent);
                            }
                        }
                        else
                        {
                            final Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Status gives the reason: NOT_FOUND, STALE, ERROR_LOADING, or still
                            // LOADING when the loader failed without being cancelled.
                            playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(playlistNotLoadedIntent);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    // A missing or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a playlist already shared by a previous load or by
                // setSharedPlaylist.
                playlist = sharedPlaylist;
                final Playlist original = playlist;
                final String originalId = (null == playlist) ? null : playlist.id;
                if (null != playlist)
                {
                    // Ids default to 0. getStringArray throws Resources.NotFoundException for an
                    // invalid id, and nothing here catches it.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename with the flag set still reaches savePlaylist, which then
                    // reports ERROR_SAVING.
                    final boolean save = "".equals(saveFilename)
                            ? false
                            : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Cleared so that only a successfully built result counts as expanded.
                    playlist = null;
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    }
                    else if (null != original)
                    {
                        final Resources resources = getResources();
                        if (null != resources)
                        {
                            builder = new Playlist.PlaylistBuilder(
                                    original.id, original.name);
                            if (null != builder)
                            {
                                final String[] files = resources.getStringArray(filesId);
                                final String[] titles = resources.getStringArray(titlesId);
                                final String[] descriptions = resources.getStringArray(descriptionsId);
                                final String[] types = resources.getStringArray(typesId);
                                // Only these metadata fields are copied from the original, and the
                                // tracks come solely from the resource arrays.
                                builder.author = original.author;
                                builder.album = original.album;
                                builder.artwork = original.artwork;
                                builder.genre = original.genre;

                                playlist = builder.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // The builder may have been cancelled from the main thread during addTracks or
                    // build.
                    if (null != builder && builder.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalId);
                    }
                    else if (null != playlist)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the original playlist, while the shared reference
                        // and the broadcast id switch to the expanded one.
                        AudioService.onPlaylistExpanded(original);
                        if (null != playlist)
                        {
                            final Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setSharedPlaylist(playlist);
                            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(playlistExpandedIntent);
                        }
                        // Saving runs after the EXPANDED broadcast, so the final status becomes
                        // SAVED or ERROR_SAVING.
                        if (save)
                            savePlaylist(playlist, saveFilename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again only when its arguments are valid.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(sharedPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // nothing to do here
            }
        }
    }
    /**
     * Handles cancel requests.
     * @param intent    intent
     * @param flags     flags
     * @param startId   start id
     * @return result of super.onStartCommand()
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so cancellation takes effect while
        // the worker is busy. The same intent is still queued and later ignored by onHandleIntent.
        if (null != intent && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (null != loader)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (null != builder)
                builder.cancel();
            // Stopping leads to onDestroy, which repeats the cancellation checks.
            stopSelf();
        }
        // super queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    public static String getPrefix()
    {
        return AC;
    }
}
