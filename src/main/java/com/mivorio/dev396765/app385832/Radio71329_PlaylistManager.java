/*
 * Loads a playlist file, builds an expanded copy of the last playlist from string-array resources,
 * and saves playlists, reporting each outcome through local broadcasts. As an IntentService it
 * handles intents on one worker thread, one at a time, while onStartCommand and onDestroy run on
 * the main thread and cancel work by flagging the volatile loader, expander and cancelled fields
 * that the worker checks after each step. Every status change after construction goes through
 * setStatus, which also writes it to SharedPreferences, so the static is/readStatus helpers can
 * report progress without a service instance. Expand and save both work on the static
 * lastPlaylist, so a successful load (or setLastPlaylist) must come first.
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

public class Radio71329_PlaylistManager extends IntentService
{
    /**
     * Actions handled by onHandleIntent; CANCEL is acted on in onStartCommand, before it reaches
     * the worker queue.
     */
    public final static String ACTION_CANCEL = "com.mivorio.dev396765.app385832.Radio71329.PlaylistManager.action.CANCEL";
    public final static String ACTION_EXPAND = "com.mivorio.dev396765.app385832.Radio71329.PlaylistManager.action.EXPAND";
    public final static String ACTION_LOAD = "com.mivorio.dev396765.app385832.Radio71329.PlaylistManager.action.LOAD";
	public final static String ACTION_SAVE = "com.mivorio.dev396765.app385832.Radio71329.PlaylistManager.action.SAVE";
    /**
     * Sent only through LocalBroadcastManager, so only receivers registered in this process get
     * them.
     */
    public final static String BROADCAST_ERROR = "com.mivorio.dev396765.app385832.Radio71329.PlaylistManager.broadcast.ERROR";
    public final static String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app385832.Radio71329.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev396765.app385832.Radio71329.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app385832.Radio71329.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev396765.app385832.Radio71329.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Extra keys lack the Radio71329 segment, so unlike the action and broadcast names they do not
     * start with PREFIX.
     */
    public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_FILENAME = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID";
    public final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public final static String EXTRA_STATUS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS";
    public final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private final static String PREFIX = "com.mivorio.dev396765.app385832.Radio71329.PlaylistManager.";
    /**
     * SharedPreferences file that holds the persisted status string under PREF_STATUS.
     */
    private final static String PREFS_NAME = "com.mivorio.dev396765.app385832.Radio71329.PlaylistManager";
    private final static String PREF_STATUS = "STATUS";
    /**
     * Static, so it outlives each service instance; set after a successful load or expand and read
     * by the EXPAND and SAVE actions.
     */
    private static Playlist lastPlaylist = null;

    /**
     * Set on the main thread by onStartCommand and read by the worker; nothing in this class
     * clears it again.
     */
    private volatile boolean cancelled;
    /**
     * Volatile so the main thread sees the builder or loader the worker is currently using and can
     * cancel it.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status;

    /**
     * A max age of 0 makes loadPlaylist accept a file of any age; without this extra
     * onHandleIntent falls back to one day.
     */
    static Intent createLoadIntent( final Context context, final String filename )
    {
        final Intent intent = new Intent( ACTION_LOAD, null, context, Radio71329_PlaylistManager.class );
        intent.putExtra( EXTRA_FILENAME, filename );
        intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
        return intent;
    }

    public static String getActionPrefix()
    {
        return PREFIX;
    }

    /**
     * Reads the persisted status rather than the field, so it reports the last value written by
     * any instance.
     */
    static boolean isExpanding( final ContextWrapper context )
    {
        return readStatus( context ) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding( final ContextWrapper context )
    {
        final PlaylistStatus status = readStatus( context );
        return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
    }

    static boolean isSavingOrExpanding( final ContextWrapper context )
    {
        final PlaylistStatus status = readStatus( context );
        return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
    }

    /**
     * Mode 0 is MODE_PRIVATE; only setStatus writes this key, always with an enum name, so valueOf
     * gets a valid constant.
     */
    static PlaylistStatus readStatus( final ContextWrapper context )
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences pref = context.getSharedPreferences( PREFS_NAME, 0 );
        if ( pref != null && pref.contains( PREF_STATUS ) )
            result = PlaylistStatus.valueOf( pref.getString( PREF_STATUS, PlaylistStatus.UNKNOWN.name() ) );

        return result;
    }

    /**
     * The name is used for the worker thread; the in-memory status starts at UNKNOWN while the
     * stored value is left as it was.
     */
    public Radio71329_PlaylistManager()
    {
        super( "Radio71329_PlaylistManager" );
        this.status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getLastPlaylist()
    {
        return lastPlaylist;
    }

    static void setLastPlaylist( final Playlist playlist )
    {
        lastPlaylist = playlist;
    }

    /**
     * Returns the playlist only when the loader finished without cancel or failure and the file is
     * fresh enough; otherwise null with status STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
     * when the loader was cancelled or failed without throwing.
     */
    private Playlist loadPlaylist( final String filename, final long maxAgeMillisecs )
    {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if ( loader != null )
        {
            try
            {
                // Taken before load so the time spent reading does not count toward the file's
                // age.
                final long now = System.currentTimeMillis();
                loader.load( this, filename );

                if ( !loader.isCancelled() && !loader.hasFailed() )
                {
                    // A non-positive max age accepts a playlist of any age
                    final long ageMillisecs = now - loader.timestamp;
                    // Example with max age 86,400,000 ms: a timestamp 25 hours old gives age
                    // 90,000,000, which is over the limit, so STALE; a timestamp in the future
                    // gives a negative age and is stale as well.
                    if ( maxAgeMillisecs > 0 && ( ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs ) )
                    {
                        setStatus( PlaylistStatus.STALE );
                    }
                    else
                    {
                        result = loader.getPlaylist( this );
                        setStatus( PlaylistStatus.FRESH );

                        // AudioService is told before onHandleIntent sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded( result );
                    }
                }
            }
            catch ( final FileNotFoundException ex )
            {
                setStatus( PlaylistStatus.NOT_FOUND );
            }
            catch ( final IOException ex )
            {
                ex.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }

        return result;
    }

    /**
     * A null playlist or null/empty filename skips straight to ERROR_SAVING; an IOException from
     * the loader ends the same way, while success sets SAVED and sends the saved broadcast.
     */
    private void savePlaylist( final Playlist playlist, final String filename )
    {
        boolean save = false;

        if ( playlist != null && filename != null && !"".equals( filename )  )
        {
            // SAVING is set before the new loader is stored, so onDestroy sees SAVING and leaves
            // this loader running.
            setStatus( PlaylistStatus.SAVING );

            loader = new Playlist.PlaylistLoader( playlist );
            if ( loader != null )
            {
                try
                {
                    loader.save( this, filename );
                    save = true;
					setStatus( PlaylistStatus.SAVED );
					
					sendSavedBroadcast( filename );
                }
                catch ( final IOException ex )
                {
                    ex.printStackTrace();
                }
            }
            else
            {
                return;
            }
        }

        if ( !save )
        {
            setStatus( PlaylistStatus.ERROR_SAVING );
            sendErrorBroadcast( filename, null );
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance( this );
    }

    @Override
    public void onDestroy()
    {
        // Don't cancel the loader if we're in the middle of saving a file
        // or if it isn't doing anything useful
        if ( status != PlaylistStatus.SAVING && loader != null &&
             ( loader.isPending() || loader.isRunning() ) )
        {
            // The loader is cancelled by setting its state directly, whereas the builder has a
            // cancel method.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ( expander != null && ( expander.isPending() || expander.isRunning() ) )
        {
            expander.cancel();
        }

        super.onDestroy();
    }
 
    /**
     * Runs on the worker thread; status is written at the start of each action so the static
     * helpers see progress during the work.
     */
    @Override
    protected void onHandleIntent( final Intent intent )
    {
        if ( intent != null )
        {
            final String action = intent.getAction();
            if ( ACTION_LOAD.equals( action ) )
            {
                setStatus( PlaylistStatus.LOADING );

                final String filename = intent.getStringExtra( EXTRA_FILENAME );
                // One day is the default when the extra is absent.
                final long maxAgeMillisecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS );
                Playlist playlist = null;
                if ( filename != null && !"".equals( filename )  )
                {
                    playlist = loadPlaylist( filename, maxAgeMillisecs );
                    // Any cancellation, whether the flag from onStartCommand or a cancelled loader
                    // or builder, turns the result into CANCELLED_LOADING even if a playlist was
                    // read.
                    if ( cancelled || ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() ) )
                    {
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        sendErrorBroadcast( filename, null );
                    }
                    else
                    {
                        if ( playlist != null )
                        {
                            if ( playlist != null )
                            {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction( BROADCAST_PLAYLIST_LOADED );
                                broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

                                // Stored before the broadcast, so receivers calling
                                // getLastPlaylist get this playlist.
                                lastPlaylist = playlist;
                                broadcastIntent.putExtra( EXTRA_FILENAME, filename );
                                broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );

                                broadcastManager.sendBroadcast( broadcastIntent );
                            }
                        }
                        else
                        {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
                            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

                            // The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                            // apart, or LOADING when the loader failed without throwing.
                            broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
                            broadcastIntent.putExtra( EXTRA_FILENAME, filename );

                            broadcastManager.sendBroadcast( broadcastIntent );
                        }
                    }
                }
                else
                {
                    // A missing or empty filename is reported as a load error without touching the
                    // loader.
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    sendErrorBroadcast( filename, null );
                }
            }
            else if ( ACTION_EXPAND.equals( action ) )
            {
                // Builds a new playlist with the last playlist's id, title, artist, artwork, album
                // and genre, plus tracks taken from four string-array resources.
                setStatus( PlaylistStatus.EXPANDING );

                String playlistId = null;
                Playlist playlist = lastPlaylist;
                if ( playlist != null )
                {
                    playlistId = playlist.id;
                    Playlist expandedPlaylist = null;

                    // Each id must name a string-array resource; a missing extra gives 0, for
                    // which Resources.getStringArray throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
                    final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
                    final int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
                    final int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );

                    final String filename = intent.getStringExtra( EXTRA_FILENAME );
                    // A null filename still passes the empty-string test; savePlaylist then
                    // reports ERROR_SAVING.
                    final boolean savePlaylist = !"".equals( filename ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );

                    // A cancel that arrived before this point skips the build entirely.
                    if ( cancelled )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        sendErrorBroadcast( null, playlist.id );
                        return;
                    }
                    else if ( playlist != null )
                    {
                        final Resources resources = getResources();
                        if ( resources != null )
                        {
                            // Stored in the field before building, so a cancel from the main
                            // thread can reach it during addTracks and build.
                            expander = new Playlist.PlaylistBuilder( playlist.id, playlist.title );
                            if ( expander != null )
                            {
                                final String [] files = resources.getStringArray( filesResId );
                                final String [] titles = resources.getStringArray( titlesResId );
                                final String [] descriptions = resources.getStringArray( descriptionsResId );
                                final String [] trackTypes = resources.getStringArray( trackTypesResId );

                                expander.artist = playlist.artist;
                                expander.artwork = playlist.artwork;
                                expander.album = playlist.album;
                                expander.genre = playlist.genre;

                                expandedPlaylist = expander.addTracks( files, titles, descriptions, trackTypes ).build();
                            }
                        }
                    }

                    // A cancel that lands during the build wins over any playlist it produced.
                    if ( expander != null && expander.isCancelled() )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        sendErrorBroadcast( null, playlist.id );
                    }
                    else
                    {
                        if ( expandedPlaylist != null )
                        {
                            // EXPANDED is written before the broadcast and before the optional
                            // save, which then moves status on to SAVING and SAVED or
                            // ERROR_SAVING.
                            setStatus( PlaylistStatus.EXPANDED );
                            AudioService.onPlaylistExpanded( playlist );

                            if ( expandedPlaylist != null )
                            {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
                                broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

                                // Later SAVE and EXPAND intents now work on the expanded playlist.
                                lastPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id );

                                broadcastManager.sendBroadcast( broadcastIntent );
                            }

                            if ( savePlaylist )
                            {
                                playlist = expandedPlaylist;
                                savePlaylist( playlist, filename );
                            }
                        }
                        else
                        {
                            // Reached when no expanded playlist was built, for example when
                            // getResources returned null.
                            setStatus( PlaylistStatus.ERROR_EXPANDING );
                            sendErrorBroadcast( null, playlistId );
                        }
                    }
                }
                else
                {
                    // With no last playlist the error broadcast carries only the status.
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    sendErrorBroadcast( null, null );
                }
            }
			else if ( ACTION_SAVE.equals( action ) )
			{
                // savePlaylist sets SAVING again itself when its inputs are valid; with a null
                // lastPlaylist it goes straight to ERROR_SAVING.
                setStatus( PlaylistStatus.SAVING );
                savePlaylist( lastPlaylist, intent.getStringExtra( EXTRA_FILENAME ) );
			}
            else if ( ACTION_CANCEL.equals( action ) )
            {
            }
        }
    }

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is busy; the cancel intent is still passed on, and onHandleIntent does nothing with
	 * it.
	 */
	@Override
	public int onStartCommand( final Intent intent, final int flags, final int startId )
	{
		if ( intent != null && ACTION_CANCEL.equals( intent.getAction() ) )
		{
			cancelled = true;
			if ( loader != null )
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if ( expander != null )
			{
				expander.cancel();
			}

			// stopSelf without a start id stops the service even while other intents are still
			// queued.
			stopSelf();
		}

		return super.onStartCommand( intent, flags, startId );
	}

    private void sendSavedBroadcast( final String filename )
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction( BROADCAST_PLAYLIST_SAVED );
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

        broadcastIntent.putExtra( Radio71329_PlaylistManager.EXTRA_FILENAME, filename );

        broadcastManager.sendBroadcast( broadcastIntent );
    }

    /**
     * Always carries the current status name so receivers can tell which operation failed;
     * filename and playlist id are added only when non-null.
     */
    private void sendErrorBroadcast( final String filename, final String playlistId )
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction( BROADCAST_ERROR );
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

        broadcastIntent.putExtra( Radio71329_PlaylistManager.EXTRA_STATUS, status.name() );
        if ( filename != null )
            broadcastIntent.putExtra( Radio71329_PlaylistManager.EXTRA_FILENAME, filename );
        if ( playlistId != null )
            broadcastIntent.putExtra( Radio71329_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId );

        broadcastManager.sendBroadcast( broadcastIntent );
    }

    /**
     * commit writes synchronously, so the new status is stored before the worker moves on and
     * readStatus sees it at once.
     */
    private void saveStatus( final String key, final PlaylistStatus status )
    {
        final SharedPreferences pref = getSharedPreferences( PREFS_NAME, 0 );
        if ( pref != null )
        {
            final SharedPreferences.Editor editor = pref.edit();
            if ( editor != null )
            {
                editor.putString( key, status.name() );
                editor.commit();
            }
        }
    }

    /**
     * Keeps the field and the stored value in step; onDestroy and the broadcasts read the field,
     * the static helpers read the stored value.
     */
    private void setStatus( PlaylistStatus status )
    {
        this.status = status;
        saveStatus( PREF_STATUS, status );
    }
}
