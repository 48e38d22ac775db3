/*
 * Activity screen for a fixed list of radio stations: it builds or obtains a playlist, shows it in
 * a RecyclerView and drives an AudioService through direct calls on the bound instance and through
 * start-service intents. onStart binds the audio service and registers three local broadcast
 * receivers, and onStop reverses all of that, so audioService stays null until the connection
 * callback fires and nearly every control checks for it first. When the station resources need
 * expanding, the playlist comes from Radio71342_PlaylistManager: load, expand and save requests go
 * out as service intents, and results return as PLAYLIST_* broadcasts that replace the playlist
 * field and re-sync the service. Playback broadcasts update the play/pause buttons, title, time
 * label and blinking paused display, while the track context menu starts info lookups, downloads,
 * sharing and ringtone setting behind runtime permission checks.
 */
package com.mivorio.dev396765.app385832;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio71342 extends MivorioActivity
        implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener
{
    private static boolean initialized = true;
    /**
     * One checker shared by every instance of this activity; isParentReachable asks it whether the
     * "material" parent screen can be reached, so the result does not depend on which instance
     * asks.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    //region Member variables
    int themeId = -1;
    /**
     * Background color last reported by onToolbarSwatchReady, also painted onto the music controls
     * layout so the controls match the toolbar.
     */
    private int toolbarColor;

    /**
     * Obtained in onCreate; onStart and onStop register and unregister every receiver through it,
     * which relies on onCreate having run first, as the activity lifecycle guarantees.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Null means not registered. onStart creates and registers a receiver only while this is null,
     * and onStop unregisters it and sets it back to null, so registrations and unregistrations
     * stay paired across repeated start/stop cycles.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Cancelled and cleared in onStop so a background cache sync cannot outlive the visible
     * activity.
     */
    private Radio71342.CacheSyncTask cacheSyncTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Request code of a sound action waiting for a permission answer, or -1 when none is waiting.
     * It travels through the permission dialog, requestPermissions and onActivityResult, and is
     * reset to -1 after every outcome.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index of the track waiting to become a ringtone, notification or alarm sound;
     * paired with pendingRequestCode and reset with it, -1 meaning nothing pending.
     */
    private int pendingSoundType = -1;

    /**
     * The activity's own station list. Controls compare it with the service's playlist via
     * isSameAs to decide whether a button acts on live playback or only on this list.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoTask cacheTask;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the previous one
     * instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Tint for the player buttons, title and time text; applyThemeColors replaces this starting
     * value, and onCreate calls it with -1 to take the theme's primary color.
     */
    private int primaryColor = -536870913;
    /**
     * Derived from primaryColor in applyThemeColors.
     */
    private int secondaryColor = -536870913;

    /**
     * Last text passed to setTrackTitle. It is saved with the instance state and restored in
     * onCreate, and the Stopped and now-playing handlers compare it with R.string.no_track to
     * decide whether to blank the title.
     */
    private String statusText;
    /**
     * Looked up lazily by setTrackTitle. onStop and playTrack set it to null, and updatePlaybackUi
     * treats null as the cue to refresh the title from the service.
     */
    private TextView trackTitleView;
    /**
     * Found lazily in the Stopped handler and dropped in onStop; when it is null the progress code
     * updates only the time text.
     */
    private SeekBar seekBar;
    /**
     * Found lazily by setTimeText. The progress runnable is posted on this view while no seek bar
     * is known, and the blink timer toggles its visibility.
     */
    private TextView timeCurrentView;
    /**
     * Set by onServiceConnected and cleared in onDestroy; null until the bind completes, so each
     * use is guarded.
     */
    private AudioService audioService;
    /**
     * When null, cache actions in the context menu fall back to start-service intents aimed at
     * AudioCacheService instead of direct calls.
     */
    private AudioCacheService cacheService;
    /**
     * True once onServiceConnected has run; cleared on disconnect and in onStop.
     */
    private boolean serviceBound = false;
    /**
     * True from the moment a bind is requested; onStop unbinds when either this or serviceBound is
     * set, covering a bind that has not connected yet.
     */
    private boolean serviceStarting = false;
    private boolean cacheBound;

    /**
     * These three flags gate both the context menu entries and their handlers in
     * onContextItemSelected; the ringtone entry also needs phone service.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    /**
     * Gates the share entry in the track context menu and its handler.
     */
    private boolean shareEnabled = true;
    /**
     * When true, onCreateOptionsMenu forces the share item into the toolbar with an icon; when
     * false it removes the share item.
     */
    private boolean shareInToolbar = true;

    /**
     * Visibility the next blink tick applies to the time label; each tick applies it and then
     * flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Created during construction on the main thread, so runnables posted from lookup callbacks
     * run on the UI thread where dialogs may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded at creation.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1. It is consumed once, by
     * whichever of onServiceConnected or refreshPlaylistView gets to it with both a playlist and a
     * service available.
     */
    private int autoPlayTrack = -1;
    /**
     * Requests playback of track 0 when no explicit index is waiting; onCreate starts it false.
     */
    private boolean autoPlayPending;
    /**
     * True when the station resources must be expanded by the playlist manager. It decides between
     * load/expand and building from resources in onCreate, and whether onStop saves and onRestart
     * reloads.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Station list view; refreshPlaylistView installs its adapter, and several methods cast that
     * adapter to TrackListAdapter.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, or null before the menu exists or when refresh is unavailable; the
     * refresh animation methods defer through startAnimationOnReady while it is null.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that a refresh animation was requested before the menu item existed;
     * onCreateOptionsMenu starts it then. Saved with the instance state.
     */
    private boolean startAnimationOnReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
     * expandable.
     */
    private boolean refreshAvailable;

    /**
     * True while the track info dialog is open; cleared by its OK button or cancel. A restored
     * true value makes onCreate load the cached playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Inflated once in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, saved across recreation; showStreamInfo resets it to 0
     * for fresh info.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the info dialog. An empty or null value hides that row's heading, line and
     * text in onPrepareDialog; fillTrackInfo always sets artist, album and year to empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It must be set before
     * showDialog(TRACK_INFO_PENDING_DIALOG) because onPrepareDialog reads it, and it is cleared
     * when the result is shown or the lookup is cancelled. Saved with the instance state.
     */
    AudioItem pendingItem;
    /**
     * Running info lookup, kept so the pending dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose info lookup failed; isNewBadHtml compares against it so
     * that stream is not queried again. Volatile so a write from a lookup callback is visible to
     * other threads.
     */
    volatile String lastBadHtml;

    //View controls
    private ImageButton playButton;
    /**
     * Looked up lazily by onCreate and updatePlayPauseButtons.
     */
    private ImageButton pauseButton;
    private ImageButton stopButton;
    //endregion

    //region Constants
    static final String ANALYTICS_CATEGORY = "Radio"; //$NON-NLS-1$
    /**
     * Label sent with play and refresh analytics events.
     */
    private static final String ANALYTICS_LABEL = "Radio71342"; //$NON-NLS-1$
    private static final String ANALYTICS_ACTION_PLAY = "Play"; //$NON-NLS-1$
    private static final String ANALYTICS_ACTION_REFRESH = "Refresh"; //$NON-NLS-1$
    private static final String ANALYTICS_ACTION_SHOW_TRACK_INFO = "Show Track Info"; //$NON-NLS-1$
    private static final String ANALYTICS_LABEL_VALID_7_HTML = "Valid 7.html"; //$NON-NLS-1$
    private static final String ANALYTICS_LABEL_INVALID_7_HTML = "Invalid 7.html"; //$NON-NLS-1$
    private static final String ANALYTICS_LABEL_ERROR_NULL_ITEM = "Error (AudioItem null)"; //$NON-NLS-1$

    /**
     * Shared preferences file for shuffle and repeat modes. List position and playback state use
     * getPreferences instead, which is this activity's own file.
     */
    private static final String PREFS_NAME = "com.mivorio.dev396765.app385832.AudioActivity"; //$NON-NLS-1$
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE"; //$NON-NLS-1$
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE"; //$NON-NLS-1$
    private static final String LIST_POSITION_KEY = "listIndex"; //$NON-NLS-1$
    private static final String PLAYBACK_STATE_KEY = "playerState"; //$NON-NLS-1$
    private static final String CURRENT_TRACK_KEY = "currentTrack"; //$NON-NLS-1$

    /**
     * On connection the cache service is pointed at this file and asked to merge and delete the
     * older file below.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat"; //$NON-NLS-1$
    private static final String PREVIOUS_CACHE_FILENAME = "Radio71342_cache.dat"; //$NON-NLS-1$
    private static final String PLAYLIST_FILENAME = "Radio71342_playlist.json"; //$NON-NLS-1$
    /**
     * Max age of the cached playlist file: 24 h x 60 min x 60 s x 1000 ms = 86400000 ms.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    // Player type used for all requests to the audio service
    private static final int STREAM_PLAYER = 3;

    /**
     * Actions and extras exchanged with Radio71342_PlaylistManager. PlaylistManagerReceiver reacts
     * only to broadcasts whose action equals one of the PLAYLIST_BROADCAST_* strings.
     */
    private static final String PLAYLIST_ACTION_LOAD = "com.mivorio.dev396765.app385832.Radio71342.PlaylistManager.action.LOAD"; //$NON-NLS-1$
    private static final String PLAYLIST_ACTION_EXPAND = "com.mivorio.dev396765.app385832.Radio71342.PlaylistManager.action.EXPAND"; //$NON-NLS-1$
    private static final String PLAYLIST_ACTION_SAVE = "com.mivorio.dev396765.app385832.Radio71342.PlaylistManager.action.SAVE"; //$NON-NLS-1$
    private static final String PLAYLIST_EXTRA_FILENAME = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME"; //$NON-NLS-1$
    private static final String PLAYLIST_EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$
    private static final String PLAYLIST_EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID"; //$NON-NLS-1$
    private static final String PLAYLIST_EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID"; //$NON-NLS-1$
    private static final String PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
    private static final String PLAYLIST_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
    private static final String PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$
    private static final String PLAYLIST_EXTRA_STATUS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS"; //$NON-NLS-1$
    private static final String PLAYLIST_BROADCAST_LOADED = "com.mivorio.dev396765.app385832.Radio71342.PlaylistManager.broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$
    private static final String PLAYLIST_BROADCAST_NOT_LOADED = "com.mivorio.dev396765.app385832.Radio71342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
    private static final String PLAYLIST_BROADCAST_SAVED = "com.mivorio.dev396765.app385832.Radio71342.PlaylistManager.broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$
    private static final String PLAYLIST_BROADCAST_EXPANDED = "com.mivorio.dev396765.app385832.Radio71342.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$
    private static final String PLAYLIST_BROADCAST_ERROR = "com.mivorio.dev396765.app385832.Radio71342.PlaylistManager.broadcast.ERROR"; //$NON-NLS-1$

    /**
     * Action and extra keys used in intents to the audio service and in the broadcasts
     * AudioServiceReceiver filters on.
     */
    private static final String AUDIO_ACTION_START = "com.mivorio.dev396765.app385832.audio.action.START"; //$NON-NLS-1$
    private static final String AUDIO_ACTION_PLAY = "com.mivorio.dev396765.app385832.audio.action.PLAY"; //$NON-NLS-1$
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev396765.app385832.extra.TRACK_INDEX"; //$NON-NLS-1$
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev396765.app385832.extra.PLAYER_TYPE"; //$NON-NLS-1$
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app385832.extra.PLAYLIST_ID"; //$NON-NLS-1$
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX"; //$NON-NLS-1$
    private static final String EXTRA_TITLE = "com.mivorio.dev396765.app385832.extra.TITLE"; //$NON-NLS-1$
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT"; //$NON-NLS-1$
    private static final String EXTRA_STATE = "com.mivorio.dev396765.app385832.extra.STATE"; //$NON-NLS-1$
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev396765.app385832.extra.SEEK_POSITION"; //$NON-NLS-1$
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT"; //$NON-NLS-1$
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE"; //$NON-NLS-1$
    private static final String AUDIO_BROADCAST_STATE_CHANGED = "com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED"; //$NON-NLS-1$
    private static final String AUDIO_BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED"; //$NON-NLS-1$
    private static final String AUDIO_BROADCAST_POSITION_CHANGED = "com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED"; //$NON-NLS-1$
    private static final String AUDIO_BROADCAST_TRACK_CHANGED = "com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED"; //$NON-NLS-1$
    private static final String AUDIO_BROADCAST_ERROR = "com.mivorio.dev396765.app385832.broadcast.ERROR"; //$NON-NLS-1$

    /**
     * Actions and extras for start-service requests to AudioCacheService, used when no bound cache
     * service is available.
     */
    private static final String CACHE_ACTION_DOWNLOAD = "com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD"; //$NON-NLS-1$
    private static final String CACHE_ACTION_DELETE = "com.mivorio.dev396765.app385832.AudioCache.action.DELETE"; //$NON-NLS-1$
    private static final String EXTRA_FROM_URI = "com.mivorio.dev396765.app385832.extra.FROM_URI"; //$NON-NLS-1$
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev396765.app385832.extra.AUTOPLAY"; //$NON-NLS-1$
    private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT"; //$NON-NLS-1$

    /**
     * Extras sent to SetRingtoneService and the broadcasts it answers with.
     */
    private static final String RINGTONE_EXTRA_AUDIO_ITEM = "com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM"; //$NON-NLS-1$
    private static final String RINGTONE_EXTRA_AUDIO_FOLDER = "com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER"; //$NON-NLS-1$
    private static final String RINGTONE_EXTRA_RINGTONE_TYPE = "com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE"; //$NON-NLS-1$
    private static final String RINGTONE_BROADCAST_SET = "com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET"; //$NON-NLS-1$
    private static final String RINGTONE_BROADCAST_ERROR = "com.mivorio.dev396765.app385832.SetRingtoneService.ERROR"; //$NON-NLS-1$

    /**
     * Ids passed to showDialog; onCreateDialog builds each dialog once and onPrepareDialog
     * refreshes it on every showing.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PENDING_DIALOG = 3;

    // Instance state
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo"; //$NON-NLS-1$
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html"; //$NON-NLS-1$
    private static final String STATE_PENDING_ITEM = "GettingTrackInfo"; //$NON-NLS-1$
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle"; //$NON-NLS-1$
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum"; //$NON-NLS-1$
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist"; //$NON-NLS-1$
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear"; //$NON-NLS-1$
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast"; //$NON-NLS-1$
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription"; //$NON-NLS-1$
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY"; //$NON-NLS-1$
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady"; //$NON-NLS-1$
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction"; //$NON-NLS-1$
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable"; //$NON-NLS-1$
    private static final String STATE_STATUS_TEXT = "StatusText"; //$NON-NLS-1$

    // Context menu groups
    private static final int CM_RINGTONE = 1;
    /**
     * Context menu group ids. onCreateTrackContextMenu adds items with one of these as group and
     * the track index as item id; onContextItemSelected dispatches on the group and reads the
     * index back from the item id.
     */
    private static final int CM_NOTIFICATION = 2;
    private static final int CM_ALARM = 3;
    private static final int CM_SHARE = 4;
    private static final int CM_TRACK_INFO = 6;
    private static final int CM_PLAY_EXTERNALLY = 11;
    private static final int CM_DOWNLOAD = 12;
    private static final int CM_CACHE_OFF = 13;
    private static final int CM_PLAY_AUDIO = 14;
    private static final int CM_PLAY_VIDEO = 15;
    private static final int CM_CONTROL_ON = 16;
    private static final int CM_CONTROL_OFF = 17;
    private static final int CM_RESET_POSITION = 18;
    private static final int CM_DELETE_CACHED = 19;

    /**
     * Extra read from the launch intent in onCreate.
     */
    private static final String FROM_NOTIFICATION_MARKER = "fromNotification"; //$NON-NLS-1$

    /**
     * Request codes 1 to 3 go to requestPermissions and map back to a RingtoneManager sound type;
     * 50 marks the return from the system write-settings screen in onActivityResult.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;
    //endregion

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        // Blink tick: toggles the time label between visible and invisible so a paused position
        // flashes. The timer is started when the service reports Paused on this playlist and
        // stopped on every other state and in onStop.
        @Override
        public void run()
        {
            // The label may not have been looked up yet, in which case the tick does nothing.
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Bridges the bind started in onStart or playTrack: on connection it adopts or hands over the
     * playlist and runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        //region IServiceConnection implementation
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder only carries a reference to the service object; the cast assumes the
            // bound service is an AudioService.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            // Refreshes buttons, title and time before reconciling playlists, using whatever
            // playlist the service already has.
            updatePlaybackUi();
            // Restarts blinking when the service is paused on this activity's playlist, since the
            // Paused broadcast may have been sent while unbound.
            if ((audioService != null) && (isPlaylistActive()) && (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                if (blinkTimer != null) blinkTimer.start();
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist currentPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given this activity's list
                // without auto-starting, so binding never begins playback by itself.
                if ((currentPlaylist == null) || (currentPlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = STREAM_PLAYER;
                    audioService.setAutoStart(false);
                }
                else
                {
                    // Same list already in the service: adopt the service's instance so current
                    // index and playback state are shared, and point the adapter at it. A
                    // different list in the service is left untouched.
                    if (playlist.isSameAs(currentPlaylist))
                    {
                        // Copy current position etc.
                        playlist = currentPlaylist;
                        audioService.playerType = STREAM_PLAYER;
                        audioService.setAutoStart(false);
                        TrackListAdapter adapter = (TrackListAdapter)playlistView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(currentPlaylist);
                    }
                }

                // An explicit index from the launch intent wins over the generic pending flag;
                // both are cleared so auto-play fires at most once.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }
        //endregion

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; the audioService reference is kept until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        //region IServiceConnection implementation
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Same binder pattern as the audio connection, assuming the bound service is an
            // AudioCacheService.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            // Select the current cache file first, then fold the older file's entries into it and
            // delete that file.
            cacheService.setCurrentFile(AUDIO_CACHE_FILENAME);
            cacheService.requestMergeAndDelete(PREVIOUS_CACHE_FILENAME);
        }
        //endregion

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // The cache task is dropped together with the connection.
            cacheBound = false;
            cacheTask = null;
        }
    };

    /**
     * Polls the service once per second while it is playing. It reposts itself only after a
     * reading taken while isPlaying is true, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        //region Runnable implementation
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the label then shows "0:00".
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00"); //$NON-NLS-1$
                    }

                    // Reposted on the seek bar here but on the time label when no seek bar is
                    // known.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(Radio71342.this.progressUpdater, 1000);
                }
                else
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setTimeText("0:00"); //$NON-NLS-1$
                    }

                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(Radio71342.this.progressUpdater, 1000);
                }
            }
        }
        //endregion
    };

    //region Private methods
    private String describeTrack(final AudioItem curItem)
    {
        // Builds the share text for a track and wraps it in R.string.listening_to. With a title,
        // whichever of album, artist and year are set go in brackets: title "Song", album "",
        // artist "Band", year "1999" gives "Song (Band, 1999)". When all three are empty, the
        // title alone is used. Web links get their URI appended after a space, and an item without
        // a title uses its URI alone. A null item gives an empty description, and an empty
        // description is returned as empty text.
        String description = ""; //$NON-NLS-1$

        // A null item skips everything, leaving the description empty.
        if (curItem != null)
        {
            String songTitle = curItem.title;
            if ((songTitle != null) && (songTitle.length() > 0))
            {
                // Got a valid song title
                String album = curItem.album;
                String artist = curItem.artist;
                String year = curItem.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear)
                {
                    description = songTitle + " ("; //$NON-NLS-1$
                    if (hasAlbum)
                    {
                        description += album;
                        if (hasArtist)
                            description += ", " + artist; //$NON-NLS-1$
                        if (hasYear)
                            description += ", " + year; //$NON-NLS-1$
                    }
                    else if (hasArtist)
                    {
                        description += artist;
                        if (hasYear)
                            description += ", " + year; //$NON-NLS-1$
                    }
                    else if (hasYear)
                    {
                        description += year;
                    }
                    description += ")"; //$NON-NLS-1$
                }
                else
                {
                    description = songTitle;
                }

                if (curItem.isRemote())
                {
                    if (description.length() > 0)
                        description += " "; //$NON-NLS-1$
                    description += curItem.uri;
                }
            }
            else
            {
                String url = curItem.uri;
                if ((url != null) && (url.length() > 0))
                    description = curItem.uri;
            }
        }

        return (description.length() > 0) ? getString(R.string.listening_to, description) : ""; //$NON-NLS-1$
    }

    /**
     * Stores the request, then follows one of three paths: permission granted applies the sound at
     * once; a rationale needed shows an explanation and requests only on OK; otherwise requests
     * directly. A request ends in onRequestPermissionsResult, which reads the stored
     * pendingSoundType. Example: requestCode 1 and index 4 with permission granted calls
     * setAsSound(4, TYPE_RINGTONE).
     */
    private void setSoundWithPermission(int requestCode, int soundType)
    {
        pendingRequestCode = requestCode;
        pendingSoundType = soundType;

        // Writing the sound file needs external storage write permission at runtime.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain asynchronously; the permission is requested once the user accepts
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the field rather than a captured argument, so it is
                                        // the code stored at the start of this call.
                                        ActivityCompat.requestPermissions(Radio71342.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Radio71342.this.pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining or dismissing the explanation drops the
                                        // pending request so a later grant cannot apply a stale
                                        // index.
                                        Radio71342.this.pendingRequestCode = -1;
                                        Radio71342.this.pendingSoundType = -1;
                                        break;
                                    default:
                                        Radio71342.this.pendingRequestCode = -1;
                                        Radio71342.this.pendingSoundType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(final DialogInterface dialog)
                            {
                                Radio71342.this.pendingRequestCode = -1;
                                Radio71342.this.pendingSoundType = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // Permission has already been granted
            switch (requestCode)
            {
                // Request code selects the RingtoneManager sound type for the same playlist index.
                case REQUEST_RINGTONE:
                    setAsSound(soundType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    setAsSound(soundType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    setAsSound(soundType, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Handled synchronously, so nothing remains pending.
            pendingRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file if it is no older than
     * maxAgeMillisecs. onCreate passes 0 when restoring an open or pending info dialog. The answer
     * arrives as a LOADED broadcast, or NOT_LOADED, which makes the receiver expand from
     * resources.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        Intent intent = new Intent(PLAYLIST_ACTION_LOAD, null, this, Radio71342_PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(PLAYLIST_EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Clears lookup state right away, then on the handler's thread swaps the pending dialog for
     * the info dialog. The analytics label is VALID when this URI differs from lastBadHtml; the
     * stream error path sets lastBadHtml to the URI first, so a failed lookup reports INVALID.
     */
    private void showStreamInfo(final AudioItem item, final StreamInfo info)
    {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(TRACK_INFO_PENDING_DIALOG);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    Analytics.trackEvent(ANALYTICS_CATEGORY, ANALYTICS_ACTION_SHOW_TRACK_INFO,
                            isNewBadHtml(item.uri) ? ANALYTICS_LABEL_VALID_7_HTML : ANALYTICS_LABEL_INVALID_7_HTML);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from the item and optional stream info. With info, title "Station"
     * and song "Tune" give "Station", two line breaks, then "Tune"; a status other than 0 reads
     * online. Without info only the item title and description are used.
     */
    private void fillTrackInfo(final AudioItem item, final StreamInfo info)
    {
        String shoutcast;
        // StreamInfo.empty() is compared by reference as the no-result marker.
        if ((info != null) && (info != StreamInfo.empty()))
        {
            String newLine = System.getProperty("line.separator"); //$NON-NLS-1$
            trackInfoTitle = (info.getSongTitle().length() > 0) ?
                    item.title + newLine + newLine + info.getSongTitle() : item.title;
            shoutcast = getString((info.status != 0) ?
                    R.string.metadata_status_online : R.string.metadata_status_offline)
                    + newLine + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + newLine + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + newLine + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + newLine + getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = ""; //$NON-NLS-1$
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = ""; //$NON-NLS-1$
        trackInfoAlbum = ""; //$NON-NLS-1$
        trackInfoYear = ""; //$NON-NLS-1$
        trackInfoDescription = item.description;
    }

    /**
     * The same listener handles both buttons; it tells them apart by the which argument, and back
     * or outside taps go to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Inflates the menu, then trims it: share is forced into the toolbar or removed, and refresh
     * is kept only when refreshAvailable is set.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // If there's a share option and it's supposed to be in the action bar, ensure it's displayable
        if (shareInToolbar)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshAvailable)
        {
            // The refresh item becomes available only here; an animation requested earlier through
            // startAnimationOnReady starts now.
            refreshItem = menu.findItem(R.id.refresh);
            if (startAnimationOnReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Returns true when handled here; shuffle cases act and still report unhandled, and repeat
     * cases without a playlist also fall through, so the superclass sees those items too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        boolean handled = true;
        switch (item.getItemId())
        {
            // Custom menu entries
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Repeat changes need a playlist; without one the selection is passed to the
            // superclass.
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.refresh:
                // Remembers the scroll position, then asks the manager to rebuild the playlist
                // from resources, which also starts the refresh animation.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(ANALYTICS_CATEGORY, ANALYTICS_ACTION_REFRESH, ANALYTICS_LABEL);
                Analytics.trackEvent(ANALYTICS_CATEGORY, ANALYTICS_ACTION_REFRESH, null);
                break;
            case R.id.goto_current_track:
                // Let the user know that there's currently no track
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Share text comes from the service's now-playing text when it has a track, else from
            // the playlist's current item via describeTrack, else the app name; the app name uses
            // themeId.
            case R.id.share:
                String trackDescription = ""; //$NON-NLS-1$

                // If there's an audio item playing...
                if ((audioService != null) && (audioService.hasTrack()))
                {
                    // Use the song title for a description of the current audio item
                    String songTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not real track text and is not shared.
                    if ((songTitle != null) && (songTitle.length() > 0) && !songTitle.equals(getString(R.string.no_track)))
                        trackDescription = getString(R.string.listening_to, songTitle);

                    AudioItem curItem = audioService.getCurrentItem();
                    // Web streams get their URI appended so the recipient can open the station.
                    if ((curItem != null) && (curItem.isRemote()))
                    {
                        if (trackDescription.length() > 0)
                            trackDescription += " "; //$NON-NLS-1$
                        trackDescription += curItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    // Describe the current audio item in the playlist
                    AudioItem curItem = playlist.getCurrentItem();
                    trackDescription = describeTrack(curItem);
                }

                if (trackDescription.length() == 0)
                    trackDescription = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain"); //$NON-NLS-1$
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackDescription);
                startActivity(sendIntent);
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    // Stopping goes through the service's stop action as a start-service intent
                    // rather than a direct call.
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Runs on every showDialog, so both dialogs are refreshed from fields set just before showing.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // For dialogs where we must update an existing dialog's information...
        switch (id)
        {
            case TRACK_INFO_DIALOG:
                // Five sections follow one rule: non-empty text shows the heading, divider and
                // text; empty or null hides all three with GONE so no blank space is left.
                if (showingTrackInfo && (trackInfoView != null))
                {
                    TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (title != null)
                    {
                        // An untitled track gets the track_has_no_title string instead of an empty
                        // line.
                        title.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTV = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistTV != null)
                        {
                            artistTV.setText(trackInfoArtist);
                            artistTV.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistTV != null) artistTV.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTV = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumTV != null)
                        {
                            albumTV.setText(trackInfoAlbum);
                            albumTV.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumTV != null) albumTV.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTV = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearTV != null)
                        {
                            yearTV.setText(trackInfoYear);
                            yearTV.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearTV != null) yearTV.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTV = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastTV != null)
                        {
                            shoutcastTV.setText(trackInfoShoutcast);
                            shoutcastTV.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastTV != null) shoutcastTV.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionTV = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionTV != null)
                        {
                            descriptionTV.setText(trackInfoDescription);
                            descriptionTV.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the scroll runs after layout; scrolling before the
                                // description is measured would have no effect.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionTV != null) descriptionTV.setVisibility(View.GONE);
                    }
                }

                break;
            // Starts the info lookup for pendingItem. Live streams use ShoutcastInfoTask unless
            // that URI already failed; assets use AssetInfoTask with a file descriptor; everything
            // else uses StreamInfoTask. Each result reaches showStreamInfo through a listener.
            case TRACK_INFO_PENDING_DIALOG:
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // Streams that previously returned a bad status page are not queried again
                        if (isNewBadHtml(item.uri))
                        {
                            // The lookup runs in the background, so the item stays pending until a
                            // listener callback clears it.
                            pendingItem = item;
                            final TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener()
                            {
                                public void onStreamInfoLoading(String uri)
                                {
                                }

                                @Override
                                public void onTrackInfo(StreamInfo streamInfo)
                                {
                                    // An empty result is how the task reports a failed lookup.
                                    if (streamInfo == StreamInfo.empty())
                                    {
                                        // Routed through the error path so the failing URI is
                                        // recorded.
                                        onStreamInfoLoadError(item.uri, null);
                                        return;
                                    }
                                    showStreamInfo(item, streamInfo);
                                }

                                public void onStreamInfoLoadError(String uri, final String errorMessage)
                                {
                                    // Recording the URI makes isNewBadHtml false for it, so the
                                    // next request shows empty info at once instead of querying
                                    // again.
                                    lastBadHtml = uri;
                                    showStreamInfo(item, StreamInfo.empty());
                                }
                            };
                            ShoutcastInfoTask streamTask = new ShoutcastInfoTask(streamListener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                        else
                        {
                            // Known bad stream: show the dialog immediately with empty info.
                            showStreamInfo(item, StreamInfo.empty());
                        }
                        // Leaves the switch so the non-stream path below is skipped.
                        break;
                    }

                    pendingItem = item;
                    final TrackInfoTask.Listener loadListener = new TrackInfoTask.Listener()
                    {
                        public void onStreamInfoLoading(String uri)
                        {
                        }

                        @Override
                        public void onTrackInfo(StreamInfo streamInfo)
                        {
                            showStreamInfo(item, streamInfo);
                        }

                        public void onStreamInfoLoadError(String uri, final String errorMessage)
                        {
                            showStreamInfo(item, StreamInfo.empty());
                        }
                    };

                    if (item.isAsset())
                    {
                        final AssetInfoTask assetTask = new AssetInfoTask(loadListener);
                        trackInfoTask = assetTask;

                        try
                        {
                            String uri = item.uri;

                            // Load asset relative to the playlist folder location (if any)
                            String location = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder: folder "radio" and
                            // uri "a.mp3" open "radio/a.mp3"; no folder opens the uri as is.
                            if ((location != null) && !"".equals(location))
                                uri = location + "/" + uri;

                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e)
                        {
                            // Opening the asset failed: lookup state is cleared, and on the
                            // handler's thread the pending dialog is removed and the title and
                            // error description are stored in the fields.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                final AudioItem curItem = item;
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(Radio71342.TRACK_INFO_PENDING_DIALOG);
                                        trackInfoTitle = curItem.title;
                                        trackInfoDescription = getString(R.string.audio_track_info_error_failed_to_load);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        StreamInfoTask task = new StreamInfoTask(loadListener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
                else
                {
                    // No pending item to look up: close the progress dialog, tell the user, and
                    // record the null-item analytics label.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(Radio71342.TRACK_INFO_PENDING_DIALOG);
                                showToast(getString(R.string.audio_track_info_error_failed_to_load));
                            }
                        });
                    }
                    Analytics.trackEvent(ANALYTICS_CATEGORY, ANALYTICS_ACTION_SHOW_TRACK_INFO,
                            ANALYTICS_LABEL_ERROR_NULL_ITEM);
                }

                break;
        }
    }

    /**
     * Ignores null or empty text. The single Toast is created on first use and then only has its
     * text replaced.
     */
    private void showToast(String text)
    {
        if ((text != null) && (text.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); //$NON-NLS-1$
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // We're always on the same track, so the state buttons should be swapped
        boolean showPause = playing && isPlaylistActive();

        // Exactly one of play and pause is visible: pause only when playing and the service's
        // playlist is this activity's list.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    /**
     * Applies the mode to this list and to the service's list, even when they differ, then stores
     * its enum name under PLAYLIST_MODE_KEY, where getPlaylistMode looks first. A toast shows only
     * for non-empty text, so menu calls passing null stay silent.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String toastText)
    {
        // Set the playlist's shuffle mode
        if (playlist != null)
            playlist.shuffleMode = mode;

        // Change shuffle mode in service's playlist (if it's playing something)
        Playlist svcPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (svcPlaylist != null)
            svcPlaylist.shuffleMode = mode;

        // Store the new shuffle mode in preferences for future use
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString(PLAYLIST_MODE_KEY, mode.name());
                // commit writes synchronously, so getPlaylistMode sees the new value right away.
                ed.commit();
            }
        }

        // Display a toast
        if ((toastText != null) && (toastText.length() > 0))
            showToast(toastText);
    }

    /**
     * Applies the repeat mode through the service's setter and to this list, then persists its
     * enum name under REPEAT_MODE_KEY; the toast follows the same rule as setShuffleMode.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastText)
    {
        // Set the playlist's repeat mode
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        // Store the new repeat mode in preferences for future use
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString(REPEAT_MODE_KEY, mode.name());
                ed.commit();
            }
        }

        // Display a toast
        if ((toastText != null) && (toastText.length() > 0))
            showToast(toastText);
    }

    /**
     * True only for a non-null string different from lastBadHtml. With lastBadHtml "u1": "u2"
     * gives true, "u1" gives false, null gives false.
     */
    private boolean isNewBadHtml(final String html)
    {
        boolean isNew = false;
        if (html != null)
            isNew = !html.equals(lastBadHtml);
        return isNew;
    }

    /**
     * Stores the pending request and explains why write-settings access is needed. OK opens the
     * system screen for this app with REQUEST_WRITE_SETTINGS, and onActivityResult resumes from
     * there; declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int type)
    {
        pendingRequestCode = requestCode;
        pendingSoundType = type;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI selects this app's entry on the write-settings
                                // screen.
                                intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832")); //$NON-NLS-1$
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio71342.this.pendingRequestCode = -1;
                                Radio71342.this.pendingSoundType = -1;
                                break;
                            default:
                                Radio71342.this.pendingRequestCode = -1;
                                Radio71342.this.pendingSoundType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(final DialogInterface dialog)
                    {
                        Radio71342.this.pendingRequestCode = -1;
                        Radio71342.this.pendingSoundType = -1;
                    }
                });
    }

    /**
     * Checks in order: external storage mounted, playlist present, index valid, not a live stream,
     * and phone service for the ringtone type; each failure shows a toast and stops. Otherwise
     * SetRingtoneService receives the item, playlist folder and sound type, and answers with
     * RINGTONE_BROADCAST_SET or ERROR.
     */
    private void setAsSound(int playlistItemPosition, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem itemToSet = playlist.isValidIndex(playlistItemPosition) ? playlist.getItem(playlistItemPosition) : null;
                if (itemToSet != null)
                {
                    if (itemToSet.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A device without phone service cannot take a ringtone; notification and
                    // alarm sounds are still allowed.
                    if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra(RINGTONE_EXTRA_AUDIO_ITEM, itemToSet);
                    intent.putExtra(RINGTONE_EXTRA_AUDIO_FOLDER, playlist.folder);
                    intent.putExtra(RINGTONE_EXTRA_RINGTONE_TYPE, ringtoneType);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Hands newPlaylist to the service, first carrying over the current track when the service
     * holds an equivalent list. A service list that neither matches the playlist field nor is the
     * same as newPlaylist is left alone and this returns early. With no service playlist the new
     * list is handed over directly.
     */
    private void syncServicePlaylist(final Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null)
            {
                // Called before matches and isSameAs compare the lists.
                Playlist.prepare();
                if (!svcPlaylist.matches(playlist))
                {
                    if (!svcPlaylist.isSameAs(newPlaylist))
                        return;

                    // Carry the service's current track over to the new playlist
                    int trackIndex = svcPlaylist.getCurrentIndex();
                    // The service's index is trusted only when it points at the item the service
                    // is actually on. Example: index 4 holds a different item after a reorder, so
                    // the current item is searched in the new list by identity, then by URI, say
                    // found at 2.
                    if ((trackIndex == -1) || !AudioItem.areSame(svcPlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOfUri(audioItem.uri);
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }

                    // An index not found (-1) leaves the new list's current index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }
                // The new list takes over the service's playback state so the UI and saved state
                // agree with playback.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = STREAM_PLAYER;
        }
    }
    //endregion

    //region Protected methods
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * bgColor -1 means no toolbar color, so only the foreground tint is applied; applyThemeColors
     * treats an fgColor of -1 as the theme default.
     */
    @Override
    protected void onToolbarSwatchReady(final int bgColor, final int fgColor)
    {
        boolean changeToolbar = bgColor != -1;
        if (changeToolbar)
        {
            toolbarColor = bgColor;
            // Set the controls background color
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(toolbarColor);
        }

        // Set the color for custom controls
        applyThemeColors(fgColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names of the screens this activity may return to, read from resources.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material"); //$NON-NLS-1$
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return ANALYTICS_CATEGORY;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio71342_activity_title);
    }

    /**
     * Return from the write-settings screen: with access granted, a stored request is resumed
     * through setSoundWithPermission, which checks storage permission next; without it, the
     * request is dropped.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS:
                boolean canWriteSettings = canWriteSettings();
                if (canWriteSettings)
                {
                    if ((pendingRequestCode != -1) && (pendingSoundType != -1))
                        setSoundWithPermission(pendingRequestCode, pendingSoundType);
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingSoundType = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Player controls. Play always hands this playlist to the service before sending the play
     * action. Prev and next drive the service only while it holds this list; otherwise they move
     * this list's cursor and redraw the rows without playing anything.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = STREAM_PLAYER;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays from the playlist's current index, or 0 when no playlist exists.
                intent.putExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra(EXTRA_PLAYER_TYPE, STREAM_PLAYER);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(ANALYTICS_CATEGORY, ANALYTICS_ACTION_PLAY, ANALYTICS_LABEL);
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev)
        {
            if (isPlaylistActive())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlaylistActive())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggle based on the stored mode first, so the preference and the indicator stay
            // consistent.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; without a playlist the
            // cycle starts from OFF.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds the screen: inflates the controls, sets up the list, restores saved fields, reads the
     * launch auto-play index, then obtains the playlist. When the manager is idle, an expandable
     * playlist is loaded from the cached file and other playlists are built from resources at
     * once; when it is busy, the result is left to its broadcast.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio71342_activity_title);

        // The stub is replaced by radio_controls; NO_ID keeps the ids defined inside that layout,
        // which the lookups for play, pause and stop rely on.
        ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
        // Inflate the layout for this screen
        if (controlStub != null)
        {
            controlStub.setLayoutResource(R.layout.radio_controls);
            controlStub.setInflatedId(View.NO_ID);
            View inflatedView = controlStub.inflate();
            if (inflatedView == null)
                controlStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // Fixed size lets the RecyclerView skip relayout when only item contents change.
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // themeId, used for the app name in share text, is resolved once.
        if (themeId == -1)
            themeId = AppUtils.getThemeId(this);

        boolean ignoreExpiration = false;
        if (savedInstanceState != null)
        {
            // Restore value of members from saved state
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            // An open dialog or a lookup in progress means the user was in the middle of
            // something, so the cached playlist is accepted regardless of age.
            ignoreExpiration = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            pendingItem = (AudioItem)savedInstanceState.getParcelable(STATE_PENDING_ITEM);
            if (pendingItem != null)
                ignoreExpiration = true;
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // Puts the last title text back before the services report anything.
            if (statusText != null)
                setTrackTitle(statusText);
            startAnimationOnReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            refreshAvailable = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        // Restore pending auto-play track index
        Intent intent = getIntent();
        if (intent != null)
        {
            final String TRACK_KEY = "AutoPlayTrack"; //$NON-NLS-1$
            // Auto-play applies only to a fresh launch; a recreated activity, for example after
            // rotation, gets -1 and does not restart playback.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(TRACK_KEY, -1) : -1;
            intent.getBooleanExtra(FROM_NOTIFICATION_MARKER, false);
        }
        autoPlayPending = false;

        if (!Radio71342_PlaylistManager.isLoadingOrExpanding(this))
        {
            // The resource arrays decide whether the stations need expanding by the manager.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio71342_track_types,
                    R.array.Radio71342_track_files);
            if (playlistExpandable)
            {
                // Expandable playlists load asynchronously with a max age of 0 when
                // ignoreExpiration is set and 86400000 ms otherwise.
                refreshAvailable = true;

                // Load a cached playlist if it's new enough
                loadPlaylist((showingTrackInfo || ignoreExpiration) ? 0 : PLAYLIST_MAX_AGE_MILLISECS);
            }
            else
            {
                // Non-expandable: the playlist is built synchronously from the resource arrays,
                // with the stored shuffle mode and repeat OFF, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio71342/radio_playlist_85"; //$NON-NLS-1$
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio71342_track_files,
                        R.array.Radio71342_track_titles,
                        R.array.Radio71342_track_descriptions,
                        R.array.Radio71342_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                // Update the playlist view
                refreshPlaylistView();
            }
        }
        else
        {
            // The manager is already loading or expanding, so only the expandable flag is computed
            // on a fresh launch; a recreated activity keeps the restored flags.
            if (savedInstanceState == null)
            {
                // This is a check for offline expanding
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio71342_track_types,
                        R.array.Radio71342_track_files);
                refreshAvailable = playlistExpandable;
            }

            // A running expansion needs the refresh animation again; before the menu exists this
            // only sets startAnimationOnReady.
            if (Radio71342_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        final int STREAM_TYPE = AudioManager.STREAM_MUSIC;
        setVolumeControlStream(STREAM_TYPE);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Ensure initialization
        this.applyThemeColors(-1);
    }

    /**
     * Builds each dialog once per id; later showings reuse it through onPrepareDialog until
     * removeDialog forces a rebuild.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case TRACK_INFO_PENDING_DIALOG:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog aborts the lookup and removes the dialog so it is
                // rebuilt next time.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(final DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_INFO_PENDING_DIALOG);
                        }
                    }
                });
                break;
            case TRACK_INFO_DIALOG:
                // Inflated without a parent because the dialog becomes its container; the
                // reference is kept for onPrepareDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder aBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                aBuilder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which)
                            {
                                // Closing clears the flag so a saved state does not reopen the
                                // dialog.
                                Radio71342.this.showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(final DialogInterface dialog)
                            {
                                Radio71342.this.showingTrackInfo = false;
                            }
                        });
                dialog = aBuilder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Item id carries the track index and -1 is passed to the superclass. Each case either acts
     * directly on a bound service or sets intent, which is started once after the switch; the
     * handled cases return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        Intent intent = null;
        switch (item.getGroupId())
        {
            case CM_PLAY_AUDIO:
            case CM_PLAY_VIDEO:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(ANALYTICS_CATEGORY, ANALYTICS_ACTION_PLAY, ANALYTICS_LABEL);
                break;
            // Downloads the track, then plays it through a PendingIntent fired once the download
            // is done. Streams and items that cannot be downloaded are skipped.
            case CM_PLAY_EXTERNALLY:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Separate request codes for the play and load PendingIntents keep the
                        // system from treating them as the same PendingIntent.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        // Intent that plays the item once it has been downloaded
                        Intent playIntent = new Intent(AUDIO_ACTION_PLAY, null, this, AudioService.class);
                        // The play intent carries everything the service needs to find the
                        // playlist later: index, player type, playlist id, manager prefix,
                        // optional title, and a PendingIntent that reloads the saved playlist
                        // file.
                        playIntent.putExtra(EXTRA_TRACK_INDEX, index);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, STREAM_PLAYER);
                        if (currentPlaylist != null)
                            playIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                        playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Radio71342_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty())
                            playIntent.putExtra(EXTRA_TITLE, title);
                        Intent loadIntent = Radio71342_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null)
                        {
                            // A bound cache service gets a direct call; otherwise a DOWNLOAD
                            // intent with autoplay extras starts the cache service.
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent(CACHE_ACTION_DOWNLOAD,
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
                                downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent(ANALYTICS_CATEGORY, ANALYTICS_ACTION_PLAY, ANALYTICS_LABEL);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CM_SHARE:
                // Share text for the selected row comes from describeTrack, falling back to the
                // app name; errors show a toast instead.
                if (shareEnabled)
                {
                    Intent shareIntent = null;
                    int errorStringId = 0;
                    if (playlist != null)
                    {
                        final AudioItem curItem = playlist.getItem(index);
                        if (curItem != null)
                        {
                            String trackDescription = describeTrack(curItem);
                            if (trackDescription.length() == 0)
                                trackDescription = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));

                            shareIntent = new Intent();
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain"); //$NON-NLS-1$
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackDescription);
                        }
                        else
                        {
                            errorStringId = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else
                    {
                        errorStringId = R.string.error_no_playlist;
                    }

                    if (errorStringId != 0)
                        Toast.makeText(this, errorStringId, Toast.LENGTH_LONG).show();
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            case CM_RINGTONE:
                if (ringtoneEnabled)
                {
                    // From Android M on, changing system sounds needs write-settings access first,
                    // then storage permission via setSoundWithPermission.
                    if (canWriteSettings())
                        setSoundWithPermission(REQUEST_RINGTONE, index);
                    else
                        requestWriteSettingsPermission(REQUEST_RINGTONE, index);
                }
                break;
            case CM_NOTIFICATION:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(REQUEST_NOTIFICATION, index);
                    else
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION, index);
                }
                break;
            case CM_ALARM:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(REQUEST_ALARM, index);
                    else
                        requestWriteSettingsPermission(REQUEST_ALARM, index);
                }
                break;
            case CM_CACHE_OFF:
                if ((playlist != null) && (cacheService != null))
                {
                    AudioItem cacheItem = playlist.getItem(index);
                    if (cacheItem != null)
                        cacheService.cancelDownload(cacheItem.uri);
                }
                break;
            // Resets the saved playback position of a track. When it is the service's current item
            // on this playlist, playback stops first; otherwise the reset needs a bound cache
            // service. Rows are redrawn only if something changed.
            case CM_RESET_POSITION:
                if ((audioService != null) && (playlist != null))
                {
                    boolean playlistChanged = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        // Stop the track first if it's the one being played
                        audioService.playerType = STREAM_PLAYER;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(index), 0);
                        playlistChanged = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        playlistChanged = true;
                    }

                    if (playlistChanged)
                    {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Acts only on the current item of a playlist shared with the service, sending a pause
            // action; CM_CONTROL_OFF below sends a stop action.
            case CM_CONTROL_ON:
                if ((audioService != null) && (playlist != null))
                {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    boolean gotPlaylist = playlist.isSameAs(svcPlaylist);
                    boolean changeSource = gotPlaylist && playlist.isCurrentIndex(index);
                    if (changeSource)
                    {
                        audioService.playerType = STREAM_PLAYER;
                        audioService.setAutoStart(false);

                        intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                    }
                }
                break;
            case CM_CONTROL_OFF:
                if ((audioService != null) && (playlist != null))
                {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    boolean gotPlaylist = playlist.isSameAs(svcPlaylist);
                    boolean changeSource = gotPlaylist && playlist.isCurrentIndex(index);
                    if (changeSource)
                    {
                        audioService.playerType = STREAM_PLAYER;
                        audioService.setAutoStart(false);

                        intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                    }
                }
                break;
            case CM_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem downloadItem = playlist.getItem(index);
                    // Live streams and items that cannot be downloaded are never cached.
                    if ((downloadItem != null) && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream())
                    {
                        if (cacheService == null)
                        {
                            intent = new Intent(CACHE_ACTION_DOWNLOAD,
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, downloadItem.uri);
                            intent.putExtra(EXTRA_AUTOPLAY, false);
                        }
                        else
                        {
                            cacheService.downloadFile(downloadItem.uri);
                        }
                    }
                }
                break;
            case CM_DELETE_CACHED:
                if (playlist != null)
                {
                    AudioItem deleteItem = playlist.getItem(index);
                    if (deleteItem != null)
                    {
                        if (cacheService == null)
                        {
                            intent = new Intent(CACHE_ACTION_DELETE,
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, deleteItem.uri);
                        }
                        else
                        {
                            cacheService.deleteFile(deleteItem.uri);
                        }
                    }
                }
                break;
            case CM_TRACK_INFO:
                if (playlist != null)
                {
                    AudioItem infoItem = playlist.getItem(index);
                    if (infoItem != null)
                    {
                        // pendingItem must be set before showDialog because onPrepareDialog starts
                        // the lookup from it.
                        pendingItem = infoItem;
                        showDialog(TRACK_INFO_PENDING_DIALOG);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        if (intent != null)
            startService(intent);

        return true;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // A lookup still running would post into a destroyed activity, so it is cancelled first.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saving in onPause keeps the scroll position even if the process is killed later.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code selects the sound type; pendingSoundType holds the playlist index. Any
     * result, including denial or an unknown code, clears the pending request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_RINGTONE:
                // An empty result array means the request was interrupted and is treated as not
                // granted.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Coming back to a stopped expandable screen: EXPANDED rebuilds from resources again and
        // SAVED reloads the file with the normal age limit; other statuses change nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio71342_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated with retained state; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog texts, the pending lookup item, the last failed stream and the refresh
     * flags so onCreate can rebuild the same screen.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Save the currently pending item
        if (pendingItem != null)
            outState.putParcelable(STATE_PENDING_ITEM, pendingItem);

        // Save the last bad stream status page
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);

        // Save the state of the track info dialog
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // Scroll offset is read from the live view only while the dialog is open; otherwise the
        // last stored value is kept in the field.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollViewer = trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewer != null)
            {
                trackInfoScrollY = scrollViewer.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startAnimationOnReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, refreshAvailable);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Grab preferred player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind audio service if not already bound
        if (!serviceBound && !serviceStarting)
        {
            // Marked before binding so a second onStart, or playTrack, does not bind again while
            // the first bind is pending.
            serviceStarting = true;

            // Initiate audio service bind
            Intent audioIntent = new Intent(AUDIO_ACTION_START, null, this, AudioService.class);
            // BIND_AUTO_CREATE creates the service if it is not running; the connection callback
            // then hands over the playlist.
            audioIntent.putExtra(EXTRA_PLAYER_TYPE, STREAM_PLAYER);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Receive broadcast messages related to interface elements in the audio player
        if (audioReceiver == null)
        {
            // Each receiver is created and registered only when its field is null, matching the
            // unregister in onStop.
            IntentFilter intentFilter = new IntentFilter(AUDIO_BROADCAST_STATE_CHANGED);
            intentFilter.addAction(AUDIO_BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            intentFilter.addAction(AUDIO_BROADCAST_POSITION_CHANGED);
            intentFilter.addAction(AUDIO_BROADCAST_TRACK_CHANGED);
            intentFilter.addAction(AUDIO_BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        // Receive broadcast messages related to ringtone management
        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(RINGTONE_BROADCAST_SET);
            intentFilter.addAction(RINGTONE_BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        // Receive broadcast messages related to the playlist manager
        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(PLAYLIST_BROADCAST_LOADED);
            intentFilter.addAction(PLAYLIST_BROADCAST_NOT_LOADED);
            intentFilter.addAction(PLAYLIST_BROADCAST_SAVED);
            intentFilter.addAction(PLAYLIST_BROADCAST_EXPANDED);
            intentFilter.addAction(PLAYLIST_BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // Update the view
        updatePlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Save changes to a playlist we've loaded/expanded
        if (playlistExpandable)
        {
            // Writes the current list back to the file unless the manager is already saving or
            // expanding it.
            if (!Radio71342_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        // Cancel cache syncing
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind audio service if it's bound
        if (serviceBound || serviceStarting)
        {
            // Unbinds even when only a bind request is pending, since the connection is registered
            // as soon as bindService is called.
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        // Stop listening for audio service messages
        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Stop listening for ringtone service messages
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Stop listening for playlist manager messages
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // View references are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.removeCallbacks(progressUpdater);
            // Leaves the time label visible rather than frozen mid-blink.
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }
    //endregion

    private void applyThemeColors(final int color)
    {
        // Chooses the tint: -1 takes the primary color of the theme named by the toolbar_theme
        // attribute, while any other value is used as given. If that attribute resolves to 0,
        // primaryColor keeps its earlier value. The secondary color is derived from the primary,
        // then play, pause, stop, title and time views are tinted.
        if (color == -1)
        {
            // Get theme default color
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0)
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
        }
        else
        {
            this.primaryColor = color;
        }
        this.secondaryColor = this.primaryColor;

        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0)
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), this.primaryColor);

        ImageView playIV = (ImageView)findViewById(R.id.play);
        if (playIV != null)
            playIV.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseIV = (ImageView)findViewById(R.id.pause);
        if (pauseIV != null)
            pauseIV.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        TextView trackIV = (TextView)findViewById(R.id.track_title);
        if (trackIV != null)
            trackIV.setTextColor(this.primaryColor);

        TextView currentIV = (TextView)findViewById(R.id.time_current);
        if (currentIV != null)
            currentIV.setTextColor(this.primaryColor);

        ImageView stopIV = (ImageView)findViewById(R.id.stop);
        if (stopIV != null)
            stopIV.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Maps the three RingtoneManager types to display names for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(final int ringtoneType)
    {
        String name = null;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return name;
    }

    //region Broadcast Receivers
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
        }
    }
    //endregion

    //region Audio Caching AsyncTask
    final class CacheSyncTask extends AsyncTask
    {
        //region Member variables
        Radio71342 owner;
        //endregion

        //region Framework method overrides
        @Override
        protected Object doInBackground(final Object[] objects)
        {
            // Background sync of cache flags with the files on disk and with the service's
            // playback, one playlist item at a time, stopping early when cancelled. It needs both
            // the playlist and the cache service and returns whether any flag changed, so
            // onPostExecute knows whether to redraw.
            boolean changedCacheFlags = false;
            if ((owner.playlist != null) && (owner.cacheService != null))
            {
                // Storage readability decides whether cached files count as present; connectivity
                // decides whether queued downloads may start.
                boolean allowCaching = NetworkState.isStorageReadable();
                boolean allowDownloading = NetworkState.isConnected();

                if (owner.audioService != null)
                {
                    boolean playlistActive = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service holds another playlist, the empty item matches nothing, so
                    // no row is treated as playing.
                    AudioItem serviceAudioItem = playlistActive ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    // Sync the playing item/playlist from the service (restored instance)
                    int playlistCount = owner.playlist.size();
                    for (int i = 0; i < playlistCount && !isCancelled(); ++i)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null)
                        {
                            final String uri = item.uri;
                            boolean playlistItem = item.isSameAs(serviceAudioItem);
                            if (owner.cacheService.isDownloaded(uri))
                            {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    // File cache item must be fully loaded
                                    boolean failed = !allowCaching || (owner.cacheService == null) ||
                                            (cacheItem.fileName == null) || (cacheItem.fileName.length() <= 0);
                                    // A file counts as present only with storage readable, a
                                    // non-empty file name and the file existing; otherwise the
                                    // downloaded flag is cleared.
                                    if (!failed)
                                    {
                                        String filePath = owner.cacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(filePath);
                                        failed = !file.exists();
                                    }
                                    if (failed)
                                    {
                                        owner.cacheService.setDownloaded(uri, false);
                                        changedCacheFlags = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // State DOWNLOADED without the flag: the flag is set when the
                                    // file exists, otherwise the state falls back to NONE; either
                                    // way a change is reported.
                                    boolean success = allowCaching && (owner.cacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0);
                                    if (success)
                                    {
                                        String filePath = owner.cacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(filePath);
                                        success = file.exists();
                                    }
                                    if (success)
                                    {
                                        owner.cacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changedCacheFlags = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading once online, except streams and
                                // items that cannot be downloaded.
                                if (allowDownloading && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        owner.cacheService.downloadFile(item.uri);
                                }
                                else
                                {
                                    // A PLAYING or STREAMING mark on an item the service is not on
                                    // becomes STOPPED.
                                    if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                            (cacheState == CacheItem.CacheState.STREAMING))
                                    {
                                        if (!playlistActive || !playlistItem)
                                        {
                                            owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            changedCacheFlags = true;
                                        }
                                    }
                                }
                            }

                            // Update cache playing state to reflect playlist item
                            if (playlistActive && playlistItem)
                            {
                                // The service's current item is marked STREAMING or PLAYING while
                                // playing, or PAUSED when paused.
                                if (owner.audioService.isPlaying())
                                {
                                    owner.cacheService.setStatus(uri, owner.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changedCacheFlags = true;
                                }
                                else if (owner.audioService.isPaused())
                                {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changedCacheFlags = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Sync playlist from previous capture files
                    int playlistCount = owner.playlist.size();
                    // Without a service only the file checks run; playback marks are left as they
                    // are.
                    for (int i = 0; i < playlistCount && !isCancelled(); ++i)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null)
                        {
                            final String uri = item.uri;
                            if (owner.cacheService.isDownloaded(uri))
                            {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    // File cache item must be fully loaded
                                    boolean success = allowCaching && (owner.cacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0);
                                    if (success)
                                    {
                                        String filePath = owner.cacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(filePath);
                                        success = file.exists();
                                    }
                                    if (!success)
                                    {
                                        owner.cacheService.setDownloaded(uri, false);
                                        changedCacheFlags = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean success = allowCaching && (owner.cacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0);
                                    if (success)
                                    {
                                        String filePath = owner.cacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(filePath);
                                        success = file.exists();
                                    }
                                    if (success)
                                    {
                                        owner.cacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changedCacheFlags = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null)
            {
                AudioCacheService service = owner.cacheService;
            }
            return changedCacheFlags;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // doInBackground always returns a Boolean, so the cast holds; rows are redrawn only
            // for an uncancelled run that changed flags.
            final boolean changedCacheFlags = (Boolean)result;
            if (!isCancelled() && changedCacheFlags && (owner.playlistView != null))
            {
                final RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled()
        {
        }
        //endregion
    }
    //endregion

    //region Service Broadcast Receivers
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        //region BroadcastReceiver implementation
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            // Broadcasts are ignored unless the service is on this activity's playlist, so another
            // screen's playback cannot change these controls.
            final String action = intent.getAction();
            if (!isPlaylistActive())
                return;

            if (AUDIO_BROADCAST_STATE_CHANGED.equals(action))
            {
                final String stateString = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // The state travels as the enum name in EXTRA_STATE.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state)
                {
                    // Stopped: seek and time go back to zero, play shows, blinking stops, and the
                    // title is blanked unless it already shows the no_track placeholder.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00"); //$NON-NLS-1$
                        updatePlayPauseButtons(false);

                        if ((blinkTimer != null) && (timeCurrentView != null))
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle(""); //$NON-NLS-1$
                        break;
                    // Preparing: shows the service's title text and the pause button early, with
                    // the position reset to zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);

                        if ((blinkTimer != null) && (timeCurrentView != null))
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00"); //$NON-NLS-1$
                        break;
                    // Paused: play shows and the time starts blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    // Playing: refreshes the title and time and restarts the progress polling
                    // through updatePlaybackUi.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        if ((blinkTimer != null) && (timeCurrentView != null))
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the current track's indicator
                // follows playback.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if (AUDIO_BROADCAST_POSITION_CHANGED.equals(action))
            {
                if (seekBar != null)
                {
                    // The position comes with the broadcast, so the time updates even when
                    // progress polling is not running.
                    int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(position);
                    String timeText = TimeFormatter.format(position);
                    setTimeText(timeText);
                }
                else
                {
                    int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    String timeText = TimeFormatter.format(position);
                    setTimeText(timeText);
                }
            }
            else if (AUDIO_BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action))
            {
                String stringExtra = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                // Empty text becomes the no_track placeholder; while stopped, real text is blanked
                // unless the title already shows the placeholder.
                if ((stringExtra == null) || (stringExtra.length() == 0))
                    stringExtra = getString(R.string.no_track);
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                    stringExtra = ""; //$NON-NLS-1$
                setTrackTitle(stringExtra);
            }
            else if (AUDIO_BROADCAST_TRACK_CHANGED.equals(action))
            {
            }
            else if (AUDIO_BROADCAST_ERROR.equals(action))
            {
                // Error text replaces the title line.
                String stringExtra = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (stringExtra != null)
                    setTrackTitle(stringExtra);
            }
        }
        //endregion
    }

    /**
     * Listens for the ringtone service's success and error broadcasts; both branches currently
     * take no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        //region BroadcastReceiver implementation
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if (RINGTONE_BROADCAST_SET.equals(action))
            {
            }
            else if (RINGTONE_BROADCAST_ERROR.equals(action))
            {
            }
        }
        //endregion
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED replace the playlist with the
     * manager's, reset repeat to OFF, take the stored shuffle mode, re-sync the service and
     * redraw; LOADED also saves and refreshes the controls. NOT_LOADED triggers an expansion, and
     * an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        //region BroadcastReceiver implementation
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if (PLAYLIST_BROADCAST_LOADED.equals(action))
            {
                // Evaluated before the playlist field is replaced, so it tests whether the service
                // has no list or holds the old one.
                boolean currentPlaylistActive = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist newPlaylist = Radio71342_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    // Update the play service if it's already playing the current playlist
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The loaded list is written straight back to the file.
                    savePlaylist();

                    // If the service is playing the current playlist, inform it of shuffle/repeat changes
                    if (currentPlaylistActive)
                    {
                        // The service was on the old list or had none, so it is given the new
                        // instance to pick up the mode changes.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = STREAM_PLAYER;
                    }
                    updatePlaybackUi();

                    // Blinking resumes if the service is already paused on this list.
                    if ((audioService != null) && (isPlaylistActive()) &&
                            (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }
            else if (PLAYLIST_BROADCAST_NOT_LOADED.equals(action))
            {
                // No usable cached file: rebuild from the resource arrays.
                expandPlaylist();
            }
            else if (PLAYLIST_BROADCAST_EXPANDED.equals(action))
            {
                boolean currentPlaylistActive = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist newPlaylist = Radio71342_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    // Update the play service if it's already playing the current playlist
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    // If the service is playing the current playlist, inform it of shuffle/repeat changes
                    if (currentPlaylistActive)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = STREAM_PLAYER;
                    }
                }
                // The animation stops even if the manager returned no playlist.
                stopRefreshAnimation();
            }
            else if (PLAYLIST_BROADCAST_SAVED.equals(action))
            {
            }
            else if (PLAYLIST_BROADCAST_ERROR.equals(action))
            {
                final String statusStr = intent.getStringExtra(PLAYLIST_EXTRA_STATUS);
                if (statusStr != null)
                {
                    // The status travels as the enum name; only an expansion error has a visible
                    // effect.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        //endregion
    }
    //endregion

    private void expandPlaylist()
    {
        // Seeds the manager with an empty playlist carrying this screen's name, modes and owner,
        // then sends the resource array ids to fill it and asks for a save afterwards. The refresh
        // animation runs until EXPANDED or an expansion error arrives.
        Intent expandIntent = new Intent(PLAYLIST_ACTION_EXPAND, null,
                getApplicationContext(), Radio71342_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio71342/radio_playlist_85"; //$NON-NLS-1$
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio71342_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra(PLAYLIST_EXTRA_FILES_RES_ID, R.array.Radio71342_track_files);
        expandIntent.putExtra(PLAYLIST_EXTRA_TITLES_RES_ID, R.array.Radio71342_track_titles);
        expandIntent.putExtra(PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID, R.array.Radio71342_track_descriptions);
        expandIntent.putExtra(PLAYLIST_EXTRA_TRACK_TYPES_RES_ID, R.array.Radio71342_track_types);
        expandIntent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
        expandIntent.putExtra(PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, otherwise points it at the current playlist, then restores
     * the scroll position. With a service bound, pending auto-play starts only when the service is
     * stopped or paused on another list, so playback in progress is never interrupted.
     */
    private void refreshPlaylistView()
    {
        if (playlistView == null)
            return;

        if (playlistView.getAdapter() == null)
        {
            final TrackListAdapter adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio71342);
            playlistView.setAdapter(adapter);
        }
        else
        {
            TrackListAdapter adapter = (TrackListAdapter)playlistView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean playlistActive = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistActive))
                    playTrack(autoPlayTrack);
                // The explicit index is consumed even when playback was not started.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean playlistActive = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistActive))
                    playTrack(0);
            }
            else
            {
                // Nothing to auto-play, so autoPlayPending is left untouched.
                return;
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getAudioPrefs()
    {
        return getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        // The stored mode, else the playlist's, else the service's, else SEQUENTIAL.
        String savedMode = getAudioPrefs().getString(PLAYLIST_MODE_KEY, null);
        // The stored value is an enum name written by setShuffleMode, for example "SHUFFLE".
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Scrolls to the index saved by saveListPosition, defaulting to the top (0).
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt(LIST_POSITION_KEY, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible, and with a playlist
     * also the playback state name and current index. Example: rows 3 to 9 fully visible with the
     * list paused on track 5 store 3, "Paused" and 5.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(LIST_POSITION_KEY, listIndex);
                    if (playlist != null)
                    {
                        AudioService.PlaybackState state = playlist.playbackState;
                        String playbackState = state.name();
                        editor.putString(PLAYBACK_STATE_KEY, playbackState);
                        int currentIndex = playlist.getCurrentIndex();
                        editor.putInt(CURRENT_TRACK_KEY, currentIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlaylistActive()
    {
        // The activity's list counts as active only when the service holds the same list.
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Before Android M, write-settings access is granted at install; from M on,
        // Settings.System.canWrite reports it.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
    }

    private boolean hasPhoneService()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Without a TelephonyManager the device is assumed to have phone service; PHONE_TYPE_NONE
        // marks a device without one.
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view as the busy indicator; before the menu exists it sets
     * startAnimationOnReady so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startAnimationOnReady = false;
        }
        else
        {
            startAnimationOnReady = true;
        }
    }

    /**
     * Also clears startAnimationOnReady so a later menu creation does not start the animation.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        startAnimationOnReady = false;
    }

    /**
     * Runs only while the service holds this playlist. It refreshes the title when no title view
     * is known, shows the position or "0:00", restarts the progress loop while playing, and sets
     * the play/pause buttons.
     */
    private void updatePlaybackUi()
    {
        if ((audioService != null) && (isPlaylistActive()))
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                String timeString = (position != -1) ? TimeFormatter.format(position) : "0:00"; //$NON-NLS-1$
                setTimeText(timeString);
                if (audioService.isPlaying())
                {
                    if (timeCurrentView != null)
                    {
                        // Removing first keeps repeated calls from running two progress loops at
                        // once.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else
            {
                setTimeText("0:00"); //$NON-NLS-1$
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The intent carries only the file name; the playlist itself reaches the manager through
     * setCurrentPlaylist just before the start.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent(PLAYLIST_ACTION_SAVE, null,
                this, Radio71342_PlaylistManager.class);
        saveIntent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
        Radio71342_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public void onTrackClick(final int index)
    {
        // Negative indices from the adapter are ignored.
        if (index < 0)
            return;

        // Start playing the selected track
        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent(Radio71342.ANALYTICS_CATEGORY, ANALYTICS_ACTION_PLAY,
                ANALYTICS_LABEL);
    }

    /**
     * Adds one item per enabled action, each with the action's group id and the row index as item
     * id; an invalid index adds nothing.
     */
    @Override
    public void onCreateTrackContextMenu(final ContextMenu contextMenu, final int index)
    {
        if ((playlist == null) || !playlist.isValidIndex(index))
            return;

        AudioItem item = playlist.getItem(index);
        if (item != null)
        {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(CM_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also requires phone service, matching the check in setAsSound.
        if (ringtoneEnabled && hasPhoneService())
        {
            contextMenu.add(CM_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled)
        {
            contextMenu.add(CM_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled)
        {
            contextMenu.add(CM_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled)
        {
            contextMenu.add(CM_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    private static String getEventName()
    {
        // With category "Radio" this gives "radio_event".
        String eventName = ANALYTICS_CATEGORY.toLowerCase() + "_event"; //$NON-NLS-1$
        return eventName;
    }

    private void setTimeText(String timeText)
    {
        // Looks the label up once and skips the text when the view is absent.
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(timeText);
    }

    /**
     * Makes index the playlist's current track, fetches the item through the adapter and, with
     * both an item and a service, hands the list to the service and sends the play action. An
     * unbound service is bound again with the same intent; a bound one refreshes the UI at once.
     */
    private void playTrack(int index)
    {
        // Change the active playlist index
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // Get the selected audio item (if any)
        TrackListAdapter adapter = (TrackListAdapter)playlistView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
        if ((item != null) && (audioService != null))
        {
            // Hand the current playlist to the service and force the stream player
            audioService.setPlaylist(playlist);
            audioService.playerType = STREAM_PLAYER;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(intent);

            // Cleared so updatePlaybackUi fetches the title for the new track.
            this.trackTitleView = null;
            if (!serviceBound)
            {
                serviceStarting = true;
                // Rebinding lets onServiceConnected restore the UI once the service connects.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    private void setTrackTitle(final String text)
    {
        // Stored even when the view is missing, so the text survives onSaveInstanceState.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }
}
