/*
 * Background service that loads, expands, saves and cancels a playlist on the IntentService worker
 * thread, driven by action intents, and reports each outcome as a local broadcast. Each step
 * records a PlaylistStatus both in a field and in private shared preferences, so other components
 * can query it through the static is... helpers without binding to the service. The loaded or
 * expanded playlist is held in a static field shared with the rest of the app. Cancel requests are
 * caught in onStartCommand on the calling thread, setting flags that the worker checks after
 * loading or building.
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

public class Radio71267_PlaylistManager extends IntentService
{
    /**
     * Action names select the branch in onHandleIntent; of these, only LOAD has a factory method
     * here.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev396765.app385832.Radio71267.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev396765.app385832.Radio71267.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev396765.app385832.Radio71267.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev396765.app385832.Radio71267.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent through the local broadcast manager; each carries CATEGORY_DEFAULT,
     * and ERROR and PLAYLIST_NOT_LOADED also carry the status name.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev396765.app385832.Radio71267.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app385832.Radio71267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev396765.app385832.Radio71267.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app385832.Radio71267.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev396765.app385832.Radio71267.PlaylistManager.broadcast.ERROR";

    /**
     * Intent extra keys; the resource id extras name string arrays read during expansion, and
     * MAX_AGE_MILLISECS defaults to one day when absent.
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
     * The status is stored under KEY_STATUS in the preferences file PREFERENCES_NAME; KEY_PREFIX
     * is exposed only through getKeyPrefix.
     */
    private static final String KEY_PREFIX = "com.mivorio.dev396765.app385832.Radio71267.PlaylistManager.";
    private static final String PREFERENCES_NAME = "com.mivorio.dev396765.app385832.Radio71267.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Volatile because onDestroy and onStartCommand run on the main thread while onHandleIntent
     * writes it on the worker thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Set in onCreate, so it is ready before any intent reaches onHandleIntent and its broadcast
     * methods.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The playlist manager's current loader.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The playlist builder.
     */
    private volatile Playlist.PlaylistBuilder builder;

    /**
     * The current playlist
     */
    private static Playlist currentPlaylist;

    /**
     * Used to cancel loading or expanding.
     */
    private volatile boolean cancelled;

    /**
     * Names the worker thread and starts in UNKNOWN; the stored preference is not written until
     * the first setStatus.
     */
    public Radio71267_PlaylistManager()
    {
        super("Radio71267_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns an intent to cause a playlist to be loaded.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // A max age of 0 turns off the staleness check in loadPlaylistFile, unlike the one-day
        // default used when the extra is missing.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio71267_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns true if the status indicates that the playlist is expanding.
     *
     * @param context Used to access the stored status.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        // Reads the persisted value, so the answer reflects the last status written by any
        // instance of the service, even one already destroyed.
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the status indicates that the playlist is loading or expanding.
     *
     * @param context Used to access the stored status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the status indicates that the playlist is saving or expanding.
     *
     * @param context Used to access the stored status.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the stored status name and converts it back with valueOf; when the key has never been
     * written, UNKNOWN is returned.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        // The status to return if we can't read the stored status.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(KEY_STATUS))
        {
            String value = preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(value);
        }

        return status;
    }

    public static String getKeyPrefix()
    {
        return KEY_PREFIX;
    }

    /**
     * The static playlist is also replaced by broadcastPlaylistLoaded and
     * broadcastPlaylistExpanded, so a value set here lasts until the next successful load or
     * expansion.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        Radio71267_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return Radio71267_PlaylistManager.currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While saving, the loader field holds the loader created by savePlaylistFile, so it is
        // not marked cancelled then.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null)
            {
                if (loader.isRunning() || loader.isPending())
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        // Any running or pending build is cancelled regardless of status.
        if (builder != null && (builder.isRunning() || builder.isPending()))
        {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Intents arrive one at a time on the worker thread, so a LOAD, EXPAND or SAVE never
        // overlaps another.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day; createLoadIntent always passes 0,
                // meaning no limit.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // An empty or missing filename ends the request with ERROR_LOADING and an error
                // broadcast carrying that status.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylistFile(filename, maxAgeMillisecs);

                // If something else decided not to complete the loading state (e.g.
                // an external force to stop the loading or expanding), then
                // cancel this process.
                //
                if (this.cancelled ||
                        ((loader != null) && loader.isCancelled()) ||
                        ((builder != null && builder.isCancelled())))
                {
                    // Cancellation wins over a result: even a playlist that loaded and set FRESH
                    // is reported as CANCELLED_LOADING.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null)
                {
                    // Let the listeners know the playlist is ready.
                    //
                    broadcastPlaylistLoaded(playlist, filename);
                }
                else
                {
                    // Reached when no playlist came back; the status then holds the reason set by
                    // loadPlaylistFile, such as STALE, NOT_FOUND or ERROR_LOADING, or still
                    // LOADING if the loader reported failure without throwing.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Expansion rebuilds the current playlist with tracks from four resource string
                // arrays, keeping its id, title, folder, link, info and source.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Read once into a local so the whole expansion works on one playlist even if the
                // static field is replaced meanwhile.
                Playlist currentPlaylist = Radio71267_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null)
                {
                    String playlistId = currentPlaylist.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving afterwards needs the flag and a filename other than the empty string;
                    // a null filename passes this check and is then rejected by savePlaylistFile
                    // with ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // The cancel flag is checked before any work; after the build, the builder's
                    // own cancelled state is checked as well.
                    if (this.cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else
                    {
                        if (currentPlaylist != null)
                        {
                            Resources resources = getResources();
                            if (resources != null)
                            {
                                // Kept in a field so onStartCommand and onDestroy can call cancel
                                // on it from the main thread.
                                builder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                                if (builder != null)
                                {
                                    String[] files = resources.getStringArray(filesId);
                                    String[] titles = resources.getStringArray(titlesId);
                                    String[] descriptions = resources.getStringArray(descriptionsId);
                                    String[] trackTypeStrings = resources.getStringArray(trackTypesId);

                                    builder.folder = currentPlaylist.folder;
                                    builder.link = currentPlaylist.link;
                                    builder.info = currentPlaylist.info;
                                    builder.source = currentPlaylist.source;
                                    playlist = builder.addTracks(files, titles, descriptions, trackTypeStrings).build();
                                }
                            }
                        }
                    }

                    // A cancelled builder overrides a built playlist, reporting
                    // CANCELLED_EXPANDING with the playlist id.
                    if (builder != null && builder.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null)
                    {
                        // Status is set before the broadcast, and a requested save runs only after
                        // listeners are told; the broadcast also puts the expanded playlist into
                        // the static field, which is what gets saved.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        broadcastPlaylistExpanded(playlist);
                        if (saveAfterExpanding)
                        {
                            savePlaylistFile(playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // With no current playlist there is nothing to expand; the error broadcast
                    // carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever playlist the static field holds at this moment.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylistFile(Radio71267_PlaylistManager.currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect at once instead of waiting behind the running task.
            if (ACTION_CANCEL.equals(intent.getAction()))
            {
                // Once set, this flag stays set for the life of this instance.
                this.cancelled = true;

                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (builder != null)
                {
                    builder.cancel();
                }

                // stopSelf ends the service, which leads to onDestroy and its own cancellation of
                // the loader and builder.
                stopSelf();
            }
        }

        // The cancel intent is still queued by IntentService and reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads the playlist from the specified file into memory.
     * <p/>
     * This will be executed in a worker thread of an IntentService.
     *
     * @param filename  The pathname of the file that has the playlist.
     * @param maxAgeMillisecs Specifies the maximum age of the playlist.  A
     * playlist older than the specified length of time is reported as stale
     * and not returned.  Zero or less means no limit.
     */
    private Playlist loadPlaylistFile(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;

        // Stored in the field before loading so a cancel request can mark it CANCELLED while load
        // runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before loading, so time spent reading the file does not add to
                // the playlist's age.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled())
                {
                    if (!loader.hasFailed())
                    {
                        // Example: with the one-day limit of 86,400,000 ms, a timestamp two days
                        // old gives a delta of 172,800,000 and is STALE; a timestamp later than
                        // now gives a negative delta and is STALE too, unless the limit is 0 or
                        // less.
                        long deltaTimeMillis = currentTimeMillis - loader.timestamp;
                        if (maxAgeMillisecs <= 0L || (deltaTimeMillis >= 0L && deltaTimeMillis <= maxAgeMillisecs))
                        {
                            // Only a fresh playlist is returned and handed to AudioService; a
                            // cancelled or failed load falls through, returns null and leaves the
                            // status unchanged.
                            playlist = loader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(playlist);
                        }
                        else
                        {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Saves the playlist into the specified file.
     * This will be executed in a worker thread of an IntentService.
     *
     * @param filename The pathname of the file into which the playlist will be saved.
     */
    private void savePlaylistFile(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
        // broadcast that includes the filename when it is not null.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);

            // Saving goes through a loader wrapping the playlist, stored in the same field used
            // for loading; onDestroy relies on the SAVING status to leave it alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    // SAVED is stored before the broadcast so receivers that query the status see
                    // the final value.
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

    /**
     * Keeps field and preference in step: the field feeds broadcast status extras, the preference
     * feeds the static queries.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename)
    {
        if (playlist != null)
        {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            // The playlist is published through the static field because the intent carries only
            // the filename and id; receivers fetch it with getCurrentPlaylist.
            Radio71267_PlaylistManager.currentPlaylist = playlist;

            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        if (playlist != null)
        {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            Radio71267_PlaylistManager.currentPlaylist = playlist;

            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(broadcast);
        }
    }

    /**
     * The status extra is the current field value, so callers set the failure status first;
     * filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
        {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null)
        {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously, so getStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }
}
