/*
 * Runs a radio-style playlist screen: it builds or loads a Playlist, shows it in a RecyclerView,
 * and controls playback by sending intents to a bound AudioService. onStart binds the service and
 * registers three local broadcast receivers, and onStop undoes each of these steps. In between,
 * AudioServiceReceiver keeps the title, time text, seek bar and play/pause buttons in step with
 * the service, and PlaylistManagerReceiver swaps in playlists that Radio71313_PlaylistManager
 * loads or expands. The playlist field is shared by the list adapter, the service and the menus,
 * and many actions first check isPlayingThisPlaylist so they only steer the service when it holds
 * an equal list. Context menu entries fetch track info through managed dialogs, build share text,
 * or set a track as a ringtone, notification or alarm sound once the needed permissions are
 * granted.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

public class Radio71313 extends MivorioActivity implements View.OnClickListener,
                                                       TrackListAdapter.TrackClickListener,
                                                       TrackListAdapter.ContextMenuListener {

    /**
     * Ids for the managed dialogs opened with showDialog; onCreateDialog builds them and
     * onPrepareDialog fills or starts them, both switching on these values.
     */
    private static final int SHOW_TRACK_INFO_DIALOG = 2;
    private static final int GETTING_INFO_DIALOG    = 3;

    /**
     * Name of the SharedPreferences file holding PLAYLIST_MODE and REPEAT_MODE. The list index and
     * current track go to the activity's own getPreferences store instead.
     */
    private static final String PLAYER_PREFS_NAME = "com.mivorio.dev396765.app385832.AudioActivity";

    /**
     * Keys in the getPreferences store, written together by saveListPosition; only LIST_INDEX_KEY
     * is read back, by restoreListPosition.
     */
    private static final String LIST_INDEX_KEY        = "listIndex";
    private static final String CURRENT_TRACK_KEY     = "currentTrack";
    private static final String PLAYER_STATE_KEY      = "playerState";

    private static boolean firstLaunch = true;

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentNavigator = new MivorioActivity.ParentChecker();

    /**
     * -1 means not yet resolved; onCreate fills it from AppUtils, and the share fallback text
     * passes it to AppUtils.getAppName.
     */
    int themeId = -1;

    /**
     * Pending sound-setting request carried across the rationale dialog, the system permission
     * prompt and the write-settings screen; -1 in either field means nothing is pending. The type
     * uses this class's codes 1, 2 and 3, which are also used as permission request codes, not the
     * RingtoneManager constants.
     */
    private int ringtoneType      = -1;
    private int ringtoneTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created once and reused by showToast, so a new message replaces the text of the toast
     * already on screen instead of queueing another one.
     */
    private Toast toast            = null;
    /**
     * Both colors are overwritten by applyToolbarTheme; accentColor is the tint applied to the
     * control icons and texts.
     */
    private int   accentColor      = -536870913;
    private int   accentColorBlend = -536870913;
    private int   toolbarColor;

    /**
     * serviceBound turns true in onServiceConnected, and bindingPending marks a bindService call
     * not yet answered. onStart binds only when both are false and onStop unbinds when either is
     * true, so each bind is paired with one unbind.
     */
    private boolean serviceBound  = false;
    private boolean bindingPending = false;
    private boolean cacheBound;

    /**
     * With these initial values onCreateTrackContextMenu adds only the track info and share
     * entries, and onContextItemSelected returns early for the ringtone, notification and alarm
     * groups.
     */
    private boolean showRingtoneMenu     = false;
    private boolean showNotificationMenu = false;
    private boolean showAlarmMenu        = false;
    private boolean showShareMenu        = true;
    private boolean showShareAction      = true;

    /**
     * Visibility that the next blink tick applies; it flips after every tick, so the time text
     * alternates between shown and hidden.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed on the UI thread, so runnables posted to it (track
     * info results) run there and may touch views and dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Track index from the AutoPlayTrack intent extra; -1 means none. It is consumed once, by
     * onServiceConnected or by setupList, whichever runs with both a playlist and the service
     * available.
     */
    private int autoPlayTrack = -1;

    // Turns on and off the blinking audio time text view
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick toggles the time text; the timer starts when playback pauses, and each stop
        // call in this class is followed by making the view VISIBLE so it never stays hidden.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The list this screen shows. It is replaced when the playlist manager reports a load or
     * expansion, and onServiceConnected may replace it with the service's own Playlist object so
     * both work on one instance.
     */
    private Playlist playlist;

    private LocalBroadcastManager broadcastManager;

    private AudioServiceReceiver        audioServiceReceiver;
    private SetRingtoneReceiver set_ringtoneReceiver;
    private PlaylistManagerReceiver      playlist_manager_receiver;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; every use checks it for
     * null because actions can arrive before the connection completes.
     */
    private AudioService audioService;

    private AudioCacheService       audioCacheService;

    private TrackInfoTask cacheHelper;

    /**
     * Looked up lazily by setTimeText and setTrackTitle. onStop clears trackTitleView and seekBar
     * so a later lookup finds the views again.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle; saved as StatusText so it survives recreation, and
     * compared with no_track when playback stops.
     */
    private String   statusText;

    protected LinearLayoutManager layoutManager;

    // persistent state data get saved to the platform bundle in the onSaveInstanceState method
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the track info dialog; captured in onSaveInstanceState, re-applied when the
     * dialog is prepared, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;

    /**
     * Content view inflated in onCreateDialog for the info dialog; onPrepareDialog fills its
     * fields and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Restored from and saved to the state bundle. isNewBadHtml compares a live stream URI with it
     * to choose between fetching stream info and showing empty info.
     */
    volatile String lastBad7Html;

    /**
     * Track whose info is being fetched; non-null while a fetch is under way. It is saved as
     * GettingTrackInfo, and onCreate treats a restored value as a pending track info request.
     */
    AudioItem trackInfoItem;

    /**
     * The running info task, kept so cancelling the progress dialog or destroying the activity can
     * stop it.
     */
    TrackInfoTask trackInfoLoader;

    private SeekBar seekBar;

    /**
     * playlistExpandable is true when Playlist.isExpandable accepts the track type and file
     * arrays; the list then comes from Radio71313_PlaylistManager, and it also drives saving in
     * onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    private boolean retainingInstance;

    /**
     * refreshItem is the refresh menu item when the menu keeps it, else null; startProgress
     * expands its action view as the busy indicator. startProgressWhenReady remembers a
     * startProgress call made before the menu existed, and refreshNeeded decides whether the menu
     * keeps the refresh item.
     */
    private MenuItem refreshItem;
    private boolean  startProgressWhenReady;
    private boolean  refreshNeeded;


    protected RecyclerView recyclerView;


    /**
     * Connection to AudioService; onStart and playTrack bind with it and onStop unbinds it.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // audioService can still come out null here, so each use below checks it.
            ServiceBinder serviceBinder = (ServiceBinder)service;
            audioService = (AudioService) serviceBinder.serviceRef.get();

            serviceBound = true;
            // Redraw the title, time and buttons from the service before deciding about the
            // playlist.
            refreshPlayback();

            // A service that is paused on this playlist gets the blinking time display at once.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // If the service has no tracks it is handed this list without auto-starting. If it
            // already holds an equal list, this activity adopts the service's instance so the
            // adapter shows the service's current index and state. A service holding some other
            // list is left alone.
            if (playlist != null && audioService != null) {
                Playlist source_playlist = audioService.getPlaylist();
                if (source_playlist == null || source_playlist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else {
                    if (playlist.isSameAs(source_playlist)) {
                        // Update our playlist here and the adapter and then notify the adapter it is "dirty".
                        playlist = source_playlist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(source_playlist);
                        }
                    }
                }
                // Pending auto-play runs once the service exists; a specific track takes
                // precedence over autoPlayFirst, and both flags are cleared so a later reconnect
                // does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) { serviceBound = false; }
    };


    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev396765.app385832.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles results from Radio71313_PlaylistManager: a loaded or expanded playlist replaces the
     * field, a failed load triggers an expansion from resources, and an expansion error stops the
     * refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // server_mode decides whether the service is pointed at the new list. It turns false
            // when there is no service, or when the service holds a non-null list that differs
            // from the current one, so another playlist playing in the service is not replaced.
            boolean server_mode = true;
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app385832.Radio71313.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    server_mode = false;
                }
                // Loaded lists always start with repeat OFF and take the shuffle mode from
                // getShuffleMode.
                Playlist.RepeatMode repeat_mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle_mode = getShuffleMode();
                Playlist loadedPlaylist = Radio71313_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;
                    // Order matters: syncServicePlaylist copies the service's current track and
                    // state into the new list before setupList and the save see it.
                    syncServicePlaylist(playlist);
                    setupList();
                    // The loaded list is written back through the manager so the saved file
                    // reflects the current track and modes.
                    savePlaylistState();
                    if (server_mode) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlayback();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev396765.app385832.Radio71313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the saved list could not be loaded, rebuild it from the resource arrays;
                // the manager answers later with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }
            else if ("com.mivorio.dev396765.app385832.Radio71313.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    server_mode = false;
                }
                Playlist.RepeatMode repeat_mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle_mode = getShuffleMode();
                Playlist loadedPlaylist = Radio71313_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;
                    syncServicePlaylist(playlist);
                    // No save here: expandPlaylist already asked the manager to save after
                    // expanding.
                    setupList();
                    if (server_mode) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when no playlist came back, so the busy indicator is stopped after
                // every expansion result.
                stopProgress();
            }
            else if ("com.mivorio.dev396765.app385832.Radio71313.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev396765.app385832.Radio71313.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status_value = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
                if (status_value != null) {
                    // valueOf throws IllegalArgumentException when the STATUS extra is not the
                    // name of a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(status_value);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * When the cache service connects, its reference is stored and it is pointed at
     * audio_cache.dat before Radio71313_cache.dat is passed to requestMergeAndDelete.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();

            cacheBound = true;

            // Have the cache service load the cache file.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Radio71313_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHelper = null;
        }
    };


    /**
     * Records the text in statusText even when the view is missing, so the title is still saved
     * with the instance state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks up time_current on first use; while the layout lacks that view the call changes
     * nothing.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

///////////////////////////////////////////////////////////////////////////////////////////////////
//  Start of Android activity life cycle methods
///////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Order matters below: the toolbar and content exist after super.onCreate, the controls
        // stub must be inflated before the buttons are looked up, and the list must be set up
        // before any playlist is attached.
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio71313_activity_title);

        // This is how you add song controls to the main layout
        ViewStub audio_controls_stub = (ViewStub)findViewById(R.id.music_controls);
        // Inflates radio_controls into the stub; with an inflated id of View.NO_ID the inflated
        // root keeps the id from its own layout. If inflation yields nothing the stub is hidden.
        if (audio_controls_stub != null) {
            audio_controls_stub.setLayoutResource(R.layout.radio_controls);
            audio_controls_stub.setInflatedId(View.NO_ID);
            View inflated = audio_controls_stub.inflate();
            if (inflated == null) {
                audio_controls_stub.setVisibility(View.GONE);
            }
        }

        // The buttons share this activity as click listener; onClick tells them apart by view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Add a pause button for media players
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Add a stop button
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size, so
        // it can skip relayout of the parent.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; a value already set is kept.
        if (themeId == -1) {
            themeId = AppUtils.getThemeId(this);
        }

        // true while the track info dialog is shown or its data is still being fetched
        boolean trackInfoPending;

        // Extract persistent state data
        if (savedInstanceState != null) {
            // showingTrackInfo restores the result dialog, and a saved trackInfoItem means a fetch
            // was still running; either one sets trackInfoPending, which makes the playlist load
            // below use a maximum age of 0.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play extra is honored only on a fresh start, so recreating the activity
            // after rotation does not replay the track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // If the manager is idle, start the right kind of load now; if it is busy, its broadcast
        // will deliver the list later.
        if (!Radio71313_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio71313_track_types, R.array.Radio71313_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                boolean is_startup = (!showingTrackInfo && !trackInfoPending);
                // Worked example: a normal launch has is_startup true, so a saved playlist up to
                // DateUtils.DAY_IN_MILLIS (86,400,000 ms) old is accepted; when track info state
                // was restored, 0 is passed instead.
                long max_age_milliseconds = is_startup ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(max_age_milliseconds);
            }
            else {
                // The playlist is not expandable so just load the initial list
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist sets the same name, source, modes and id on its builder; keep the
                // two in step.
                builder.name = "Radio71313/radio_playlist_60";
                Playlist.PlaylistBuilder track_builder = builder.fromResources(this, R.array.Radio71313_track_files,
                    R.array.Radio71313_track_titles,
                    R.array.Radio71313_track_descriptions,
                    R.array.Radio71313_track_types);
                track_builder.source = Playlist.PlaylistSource.AUTOMATIC;
                track_builder.shuffleMode = getShuffleMode();
                track_builder.repeatMode = Playlist.RepeatMode.OFF;
                track_builder.id = getClass().getName();
                playlist = track_builder.build();
                setupList();
            }
        }
        else {
            // When recreated while the manager works, these flags were already restored from the
            // bundle, so they are computed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio71313_track_types, R.array.Radio71313_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Restores the busy indicator; if the menu is not built yet, startProgress defers it
            // to onCreateOptionsMenu.
            if (Radio71313_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout ad_layout = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd(this, ad_layout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take the color from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancels the info fetch so its callback cannot open dialogs on a destroyed activity, then
     * drops the service reference.
     */
    @Override
    public void onDestroy() {

        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        trackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }


    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Request code 50 is the one requestWriteSettingsPermission uses for the system write-settings
     * screen. resultCode is not consulted; the grant is read back with canWriteSettings. When
     * granted, the saved request continues with the storage permission step; otherwise it is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (ringtoneType != -1 && ringtoneTrackIndex != -1) {
                    setSoundWithPermission(ringtoneType, ringtoneTrackIndex);
                }
            }
            else {
                ringtoneType = -1;
                ringtoneTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 are the sound types setSoundWithPermission passes as permission
     * request codes, mapped back to RingtoneManager types here. The pending request is cleared
     * afterwards in every case, including denials and other codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(ringtoneTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(ringtoneTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(ringtoneTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        ringtoneType = -1;
        ringtoneTrackIndex = -1;
    }

    /**
     * For expandable playlists, the manager status decides what happens on return: EXPANDED starts
     * another expansion, SAVED reloads the saved file accepting up to one day of age, and any
     * other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio71313_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the activity is handing over a non-configuration instance; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here are the ones onCreate reads back.
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        // This field get restored in onCreate
        outState.putString("LastBad7Html", lastBad7Html);

        // get the data from the track info dialog (if it is displayed)
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is only captured while the info dialog's view exists; otherwise no
        // value is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onPause() {

        super.onPause();

        // Persists the list scroll position and current track each time the screen leaves the
        // foreground.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Refreshed on every start, so a setting changed on another screen applies on return.
        playerType = PodcastPreferences.getPlayerType(this);

        // bind to the audio service here
        if (!serviceBound && !bindingPending) {
            // Set before bindService so another onStart before the connection arrives does not
            // bind a second time.
            bindingPending = true;

            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // player type extra travel with the binding intent.
            Intent service_intent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, this, AudioService.class);
            service_intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
            bindService(service_intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and nulls the field, so registrations stay paired.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (set_ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            set_ringtoneReceiver = new SetRingtoneReceiver();
            if (set_ringtoneReceiver != null) {
                broadcastManager.registerReceiver(set_ringtoneReceiver, filter);
            }
        }

        if (playlist_manager_receiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.Radio71313.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71313.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71313.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71313.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlist_manager_receiver = new PlaylistManagerReceiver();
            if (playlist_manager_receiver != null) {
                broadcastManager.registerReceiver(playlist_manager_receiver, filter);
            }
        }

        // Redraws from the service state; it changes nothing until the service is connected and
        // holds this playlist.
        refreshPlayback();
    }

    @Override
    public void onStop() {

        super.onStop();

        // Saves only when the manager is not already saving or expanding, since an expansion
        // started here saves on its own afterwards.
        if (playlistExpandable && !Radio71313_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }


        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding covers both a live connection and a bind still pending.
        if (serviceBound || bindingPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingPending = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (set_ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(set_ringtoneReceiver);
            set_ringtoneReceiver = null;
        }

        if (playlist_manager_receiver != null) {
            broadcastManager.unregisterReceiver(playlist_manager_receiver);
            playlist_manager_receiver = null;
        }

        // Stops blinking and leaves the time text visible for the next start.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        if (currentTimeView != null) {
            // Stops the progress loop that was posted on the time view.
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // Drops cached views so they are looked up again; a null trackTitleView also makes the
        // next refreshPlayback rewrite the title.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh indicator; onCreate or a later expansion turns it on again.
        stopProgress();
    }

///////////////////////////////////////////////////////////////////////////////////////////////////
//  End of Android activity life cycle methods
///////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio71313_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Passes the string "material" to the shared checker.
     */
    @Override
    protected boolean isParentReachable() {
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    // This method is called when the button View is clicked
    @Override
    public void onClick(View view) {

        // Dispatches on the clicked view's id: play, pause and stop go to the service, prev and
        // next to the service or to the local list, and the two indicators cycle shuffle and
        // repeat.
        if (view == null) {
            return;
        }

        int id = view.getId();

        // Play hands the service this playlist, then starts playback at the playlist's current
        // index (0 when there is no playlist). Nothing happens until the service is connected.
        if (id == R.id.play) {
            if (audioService != null) {
                // Set the current playlist in the service
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent service_intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int track_index = 0;
                if (playlist != null) {
                    track_index = playlist.getCurrentIndex();
                }
                service_intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", track_index);
                service_intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                startService(service_intent);

                // log an analytics event
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio71313");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                // Pause and stop are sent as service actions built from the service's own action
                // names, whichever list it plays.
                Intent service_intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(service_intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent service_intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(service_intent);
            }
        }
        else if (id == R.id.prev) {
            // When the service plays this list, the action goes to the service; otherwise only the
            // local index moves and the list is redrawn, so the highlighted track changes without
            // playback.
            if (isPlayingThisPlaylist()) {
                Intent service_intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(service_intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent service_intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(service_intent);
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // get the current shuffle mode
            Playlist.ShuffleMode mode = getShuffleMode();
            // Toggles between SEQUENTIAL and SHUFFLE; any other stored mode switches to
            // SEQUENTIAL.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; for example a playlist at
            // ONE_TRACK moves to ALL_TRACKS and toasts repeating_all_songs. Without a playlist the
            // current mode counts as OFF.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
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
     * The playlist travels through the manager's static current playlist, not the intent, so it
     * must be set before startService; the intent only names the file Radio71313_playlist.json.
     */
    private void savePlaylistState() {
        // Request that the playlist manager save the playlist
        Intent save_playlist_intent = new Intent("com.mivorio.dev396765.app385832.Radio71313.PlaylistManager.action.SAVE", null, this, Radio71313_PlaylistManager.class);
        save_playlist_intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71313_playlist.json");
        Radio71313_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save_playlist_intent);
    }

    /**
     * Worked example: if no row is completely visible, findFirstCompletelyVisibleItemPosition
     * returns -1 and index 0 is saved. commit writes synchronously before onPause returns.
     */
    private void saveListPosition() {
        // save the current scroll position of the RecyclerView
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, index);
                    // Save the current state of the player here
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * False when either side is missing; otherwise delegates to Playlist.isSameAs against the
     * service's current list.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Before Android 6.0 (API 23) there is no runtime grant for writing system settings, so the
     * result is true there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Only a TelephonyManager reporting PHONE_TYPE_NONE marks a device as non-phone; when no
     * TelephonyManager is available the device is treated as a phone.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        //noinspection SimplifiableIfStatement
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // This method uses the action bar or tool bar for progress indication
    private void startProgress() {
        // If the menu is not built yet, the request is remembered and replayed by
        // onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred request, even when there is no menu item to collapse.
     */
    private void stopProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; max_age_millis
     * travels as the MAX_AGE_MILLISECS extra.
     */
    private void loadPlaylist(long max_age_millis) {
        Intent service_intent = new Intent("com.mivorio.dev396765.app385832.Radio71313.PlaylistManager.action.LOAD", null, this, Radio71313_PlaylistManager.class);
        service_intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71313_playlist.json");
        service_intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age_millis);
        startService(service_intent);
    }

    /**
     * Seeds the manager's static current playlist with an empty list carrying the name, id and
     * modes, then passes the resource array ids and asks for a save after expanding. The intent
     * uses the application context, and the busy indicator starts right away.
     */
    private void expandPlaylist() {
        Intent service_intent = new Intent("com.mivorio.dev396765.app385832.Radio71313.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio71313_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio71313/radio_playlist_60";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio71313_PlaylistManager.setCurrentPlaylist(builder.build());
        service_intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", R.array.Radio71313_track_files);
        service_intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio71313_track_titles);
        service_intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio71313_track_descriptions);
        service_intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio71313_track_types);
        service_intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71313_playlist.json");
        service_intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(service_intent);
        startProgress();
    }

    // Hands a newly loaded playlist to the audio service, keeping the service's current track and state
    private void syncServicePlaylist(Playlist new_playlist) {
        // Without a service or a new list nothing changes. When the service has no list, the new
        // one is simply handed over.
        if (audioService != null && new_playlist != null) {
            Playlist service_playlist = audioService.getPlaylist();
            if (service_playlist != null) {
                Playlist.prepare();
                // Both callers assign new_playlist to the playlist field first, so this compares
                // the service's list with the new one. When they match, the index step is skipped
                // and only the playback state is copied.
                if (!service_playlist.matches(playlist)) {
                    // A service list that is not the same playlist as the new one is left
                    // untouched, and the service is not re-pointed.
                    if (!service_playlist.isSameAs(new_playlist)) {
                        return;
                    }
                    // Worked example: the service list's index 3 holds item A but the service is
                    // playing B; B is then searched in the new list by item and then by URI, and
                    // if found at 5 the new list's index becomes 5. A -1 from both searches leaves
                    // the new list's index as it was.
                    int track_index = service_playlist.getCurrentIndex();
                    if (track_index == -1 || !AudioItem.areSame(service_playlist.getItem(track_index), audioService.getCurrentItem())) {
                        AudioItem current_item = audioService.getCurrentItem();
                        if (current_item != null) {
                            track_index = new_playlist.indexOf(current_item);
                            if (track_index == -1) {
                                track_index = new_playlist.indexOfUri(current_item.uri);
                            }
                        }
                        else {
                            track_index = -1;
                        }
                    }
                    if (new_playlist.isValidIndex(track_index)) {
                        new_playlist.setCurrentIndex(track_index);
                    }
                }
                // The service's state is copied whenever it has a list, so the adapter shows
                // playing or paused correctly.
                new_playlist.playbackState = audioService.getState();
            }
            // Reached unless the early return above fired.
            audioService.setPlaylist(new_playlist);
            audioService.playerType = 3;
        }
    }

    private void setupList() {

        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as track click and context menu
        // listener; later calls swap the playlist into the existing adapter and keep those
        // listeners.
        if (recyclerView.getAdapter() == null) {

            recyclerView.setAdapter(new TrackListAdapter(this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_radio71313));
        }
        else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the row saved by saveListPosition.
        restoreListPosition();

        // Auto-play starts a track only when the service is stopped, or when it is paused on a
        // different playlist, because && binds tighter than ||. A service paused on this playlist
        // is not restarted.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Make sure the audio service is playing the active playlist
                Playlist service_playlist = audioService.getPlaylist();
                boolean the_same = playlist.isSameAs(service_playlist);
                if (audioService.isStopped() || audioService.isPaused() && !the_same) {
                    playTrack(autoPlayTrack);
                }

                // autoPlayTrack is cleared even when nothing was played; autoPlayFirst is cleared
                // below only after one of the two auto-play branches ran.
                autoPlayTrack = -1;
            }
            else if (autoPlayFirst) {
                // Make sure the audio service is playing the active playlist
                Playlist service_playlist = audioService.getPlaylist();
                boolean the_same = playlist.isSameAs(service_playlist);
                if (audioService.isStopped() || audioService.isPaused() && !the_same) {
                    playTrack(0);
                }
            }
            else {
                return;
            }
            autoPlayFirst = false;
        }
    }

    private void refreshPlayback() {
        // If the audio service is playing our current playlist then adjust the UI to match the service
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is only written while no view is cached; callers clear trackTitleView
                // to force a rewrite from the service.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int current_time = audioService.getPosition();
                String time_string = "0:00";
                // -1 means the position is unknown, shown as 0:00.
                if (current_time != -1) {
                    time_string = TimeFormatter.format(current_time);
                }
                setTimeText(time_string);
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing before posting keeps a single update loop running once per second.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                String time_string = "0:00";
                setTimeText(time_string);
            }
            // Runs for both the track and no-track cases so the play and pause buttons always
            // match the service.
            updateControls(audioService.isPlaying());
        }
    }

    private void playTrack(int track_index) {

        if (playlist != null) {
            // The index is set before the adapter is asked for the item at the same position.
            playlist.setCurrentIndex(track_index);
        }

        // set the selected list item as current
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(track_index);
        }
        // Without an item or a connected service nothing is started; onServiceConnected performs
        // pending auto-play once the service exists.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            // This will start the audio service and load the selected track
            Intent service_intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            service_intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", track_index);
            startService(service_intent);

            // Clearing the cached title view makes the refreshPlayback call below rewrite the
            // title from the service.
            trackTitleView = null;

            // When the service is not bound yet, the same play intent is used to bind;
            // onServiceConnected then calls refreshPlayback.
            if (!serviceBound) {
                bindingPending = true;
                bindService(service_intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlayback();
        }
    }

    private void showTrackInfo(final AudioItem item, final StreamInfo info) {

        // Cleared first so a cancel or state save after this point treats the fetch as finished.
        trackInfoLoader = null;
        trackInfoItem = null;

        Runnable runnable = null;

        // The dialog work is posted to handler so it runs on the UI thread whichever thread calls
        // back.
        if (handler != null) {
            runnable = new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_INFO_DIALOG);

                    String track_info_shoutcast;
                    // StreamInfo.empty() is compared by identity and means no stream data; then
                    // only the item title is shown and the stream section stays empty.
                    if (info != null && info != StreamInfo.empty()) {
                        String line_separator = System.getProperty("line.separator");
                        // Worked example: item title "Station" and song title "Song" give
                        // "Station", an empty line, then "Song".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + line_separator + line_separator + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder result = new StringBuilder();
                        // A non-zero status is shown as online, zero as offline, followed by
                        // listener counts and bitrate, one per line.
                        result.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        result.append(line_separator);
                        result.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        result.append(line_separator);
                        result.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        result.append(line_separator);
                        result.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        result.append(line_separator);
                        result.append(getString(R.string.metadata_bitrate, info.bitrate));
                        track_info_shoutcast = result.toString();
                    }
                    else {
                        trackInfoTitle = item.title;
                        track_info_shoutcast = "";
                    }

                    trackInfoShoutcast = track_info_shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Set before showDialog so onPrepareDialog fills the dialog instead of
                    // returning early.
                    showingTrackInfo = true;
                    // launch the dialog that display the track information
                    showDialog(SHOW_TRACK_INFO_DIALOG);

                    String name = isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackEvent("Radio", "Show Track Info", name);
                }
            };
        }

        if (runnable != null) {
            handler.post(runnable);
        }
    }

    /**
     * True for any non-null URI other than lastBad7Html; a null URI gives false.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBad7Html);
    }

    /**
     * Requires a connected cache service and a non-empty name, then checks that the file exists at
     * the path the cache service reports.
     */
    private boolean hasCachedFile(String file_name) {
        return audioCacheService != null && file_name != null && file_name.length() > 0
                && new File(audioCacheService.getFilePath(file_name)).exists();
    }

    /**
     * Without a saved index the list scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }


    /**
     * Filled in onCreate and re-looked up by updateControls when still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Worked example: is_playing true while the service plays another list still shows play and
     * hides pause, since only this playlist's playback counts. The stop button is left as is.
     */
    private void updateControls(boolean is_playing) {
        boolean this_playlist_is_playing = false;
        if (is_playing) {
            this_playlist_is_playing = isPlayingThisPlaylist();
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (this_playlist_is_playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (this_playlist_is_playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Runs once per second while the service plays: each run shows the current position and
     * reposts itself on the seek bar if there is one, else on the time view, and stops reposting
     * once playback ends.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int current_time = audioService.getPosition();
                    if (current_time != -1) {
                        seekBar.setProgress(current_time);
                        String time_string = TimeFormatter.format(current_time);
                        setTimeText(time_string);
                    }
                    else {
                        seekBar.setProgress(current_time);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int current_time = audioService.getPosition();
                    if (current_time != -1) {
                        String time_string = TimeFormatter.format(current_time);
                        setTimeText(time_string);
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private String getNowPlayingText(AudioItem item) {
        // Builds text such as "Song (Album, Artist, 2001)". The parts present appear in album,
        // artist, year order, joined by ", ". With only a year it gives "Song (2001)". A public
        // URL is appended after a space. Without a title the URI alone is used. A non-empty
        // result is wrapped in listening_to; an empty one stays empty.
        String now_playing_text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean has_album_field = album != null && album.length() > 0;
                boolean has_artist_field = artist != null && artist.length() > 0;
                boolean has_year_field = year != null && year.length() > 0;
                if (has_album_field || has_artist_field || has_year_field) {
                    title += " (";
                    if (has_album_field) {
                        title += album;
                        if (has_artist_field) title += ", " + artist;
                        if (has_year_field) title += ", " + year;
                    }
                    else if (has_artist_field) {
                        title += artist;
                        if (has_year_field) title += ", " + year;
                    }
                    else if (has_year_field) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }
                now_playing_text = title;
            }
            else {
                String source = item.uri;
                if (source != null && source.length() > 0) {
                    now_playing_text = item.uri;
                }
            }
        }
        now_playing_text = now_playing_text.length() > 0 ? getString(R.string.listening_to, now_playing_text) : "";
        return now_playing_text;
    }

    /**
     * Both the activity's list and the service's list are updated, since they can be different
     * objects. The mode name is stored for getShuffleMode, and a null or empty msg (as the menu
     * items pass) shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist service_playlist = null;
        if (audioService != null) {
            service_playlist = audioService.getPlaylist();
        }
        if (service_playlist != null) {
            service_playlist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The service gets the mode through setRepeatMode and the local list directly; the name is
     * stored under REPEAT_MODE in the audio prefs.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Worked example: a notification request (2) without the storage grant and with no rationale
     * needed calls requestPermissions with code 2, and onRequestPermissionsResult then calls
     * setAudioAs with TYPE_NOTIFICATION. With the grant already present the sound is set at once
     * and the pending request cleared.
     */
    private void setSoundWithPermission(int ringtone_type, int track_index) {
        ringtoneType = ringtone_type;
        ringtoneTrackIndex = track_index;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the confirm dialog asks first; OK requests the permission,
            // Cancel, any other button or dismissing it drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio71313.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                ringtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        ringtoneType = -1;
                                        ringtoneTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                ringtoneType = -1;
                                ringtoneTrackIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{permission}, ringtone_type);
            }
        }
        else {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code does
            // nothing and only clears the pending request.
            switch (ringtone_type) {
                case 1:
                    setAudioAs(track_index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAudioAs(track_index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAudioAs(track_index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            ringtoneType = -1;
            ringtoneTrackIndex = -1;
        }
    }

    /**
     * menu_id receives the context menu item id, which is the track position. OK opens the system
     * write-settings screen for this package with request code 50, answered in onActivityResult;
     * Cancel, any other button or dismissing the dialog drops the pending request.
     */
    private void requestWriteSettingsPermission(int ringtone_type, int menu_id) {
        ringtoneType = ringtone_type;
        ringtoneTrackIndex = menu_id;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch(which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
                            Radio71313.this.startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            ringtoneType = -1;
                            ringtoneTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    ringtoneType = -1;
                    ringtoneTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Checks run in order: mounted external storage, a playlist, a valid index, not a live stream,
     * and a ringtone only on phone devices. Each failure shows a long toast; success hands the
     * item, playlist folder and sound type to SetRingtoneService.
     */
    private void setAudioAs(int track_index, int sound_type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(track_index)) {
                    item = playlist.getItem(track_index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(sound_type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneDevice() && sound_type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", sound_type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(sound_type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Codes 1, 2 and 4 are the values of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and
     * TYPE_ALARM; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int sound_type) {
        int name_id;
        switch (sound_type) {
            case 1:
                name_id = R.string.ringtone;
                break;
            case 2:
                name_id = R.string.notification_sound;
                break;
            case 4:
                name_id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(sound_type)));
        }
        return getString(name_id);
    }

    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences(PLAYER_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; back or
     * touching outside goes to the cancel listener.
     */
    @SuppressWarnings("SameParameterValue")
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener button_listener,
                                   DialogInterface.OnCancelListener cancel_listener) {

        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, button_listener)
            .setNegativeButton(android.R.string.cancel, button_listener)
            .setOnCancelListener(cancel_listener)
            .create()
            .show();
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast == null) return;
            toast.setText(msg);
            toast.show();
        }
    }

    /**
     * Precedence: the stored PLAYLIST_MODE, then the current playlist, then the service, then
     * SEQUENTIAL. A stored string that is not a ShuffleMode name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String storedMode = getAudioPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * With -1 the color comes from the toolbar theme's primary color when that theme attribute
     * resolves; otherwise accentColor keeps its previous value. SRC_IN keeps each icon's shape and
     * paints it fully in the accent color.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int toolbar_theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbar_theme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbar_theme));
                accentColor = color;
            }
        }
        else {
            accentColor = color;
        }
        // The blend starts as the accent and is replaced by the theme's secondary color when a
        // toolbar theme resolves.
        accentColorBlend = accentColor;
        int toolbar_theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbar_theme != 0) {
            accentColorBlend = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbar_theme), accentColor);
        }

        PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;

        ImageView play_view = (ImageView)findViewById(R.id.play);
        if (play_view != null) {
            play_view.setColorFilter(accentColor, mode);
        }

        ImageView pause_view = (ImageView)findViewById(R.id.pause);
        if (pause_view != null) {
            pause_view.setColorFilter(accentColor, mode);
        }

        TextView track_title = (TextView)findViewById(R.id.track_title);
        if (track_title != null) {
            track_title.setTextColor(accentColor);
        }

        TextView time_current = (TextView)findViewById(R.id.time_current);
        if (time_current != null) {
            time_current.setTextColor(accentColor);
        }

        ImageView stop_view = (ImageView)findViewById(R.id.stop);
        if (stop_view != null) {
            stop_view.setColorFilter(accentColor, mode);
        }
    }

    /**
     * A background of -1 leaves the controls background unchanged; an accent of -1 makes
     * applyToolbarTheme fall back to the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int background_color, int accent_color) {

        if (background_color != -1) {
            toolbarColor = background_color;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(accent_color);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }



///////////////////////////////////////////////////////////////////////////////////////////////////
//  Start of ActionBar or Options menu methods
///////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Share is forced into the action bar when showShareAction is set, else removed. The
        // refresh item stays only when refreshNeeded, and a deferred startProgress is replayed
        // once the item exists.
        MenuInflater menuInflater = this.getMenuInflater();

        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // implementation of share options in action bar when there is enough room
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        Playlist.ShuffleMode shuffle_mode = null;
        Playlist.RepeatMode  repeat_mode  = null;
        String share_text = "";
        switch (item.getItemId()) {

            case R.id.share:
                // check audio service state and the service playlist item and if valid then use the service to generate the string
                share_text = "";
                // Share text prefers the service's now-playing text unless it equals no_track,
                // adding the URI of a remote item; otherwise the playlist's current item is
                // described. Worked example: nothing playing and no current index falls back to
                // listening_to with the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String song_title = audioService.getNowPlayingText();
                    if (song_title != null && song_title.length() > 0
                            && !song_title.equals(getString(R.string.no_track))
                            ) {
                        share_text = getString(R.string.listening_to, song_title);
                    }

                    AudioItem current_item = audioService.getCurrentItem();

                    if (current_item != null) {
                        if (current_item.isRemote()) {
                            if (share_text.length() > 0) share_text += " ";
                            share_text += current_item.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    share_text = getNowPlayingText(playlist.getCurrentItem());
                }
                if (share_text.length() == 0) {
                    share_text = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                }
                Intent share_intent = new Intent(android.content.Intent.ACTION_SEND);
                share_intent.setType("text/plain");
                share_intent.putExtra(android.content.Intent.EXTRA_TEXT, share_text);

                startActivity(share_intent);

                handled = true;
                break;

            // Saves the scroll position before the list is rebuilt; expandPlaylist also starts the
            // busy indicator.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio71313");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent service_intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(service_intent);
                }
                handled = true;
                break;

            // The shuffle items leave handled false, so the selection is also passed to super.
            case R.id.shuffle_mode_off:
                shuffle_mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffle_mode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffle_mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffle_mode, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items act and count as handled only when a playlist exists.
                if (playlist != null) {
                    repeat_mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat_mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeat_mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat_mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeat_mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat_mode, null);
                    handled = true;
                }
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;


    // Methods below this point are from the implemented list adapter listener interfaces

    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {

        // Each entry uses the track position as its item id so onContextItemSelected can find the
        // track; group ids pick the action: 6 info, 1 ringtone (phones only), 2 notification, 3
        // alarm, 4 share.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (showRingtoneMenu) {
            if (isPhoneDevice()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (showNotificationMenu) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmMenu) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        // And here is the share menu
        if (showShareMenu) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // use the default handler for non-track list menu items
        if (item.getItemId() == -1) {
            return super.onContextItemSelected(item);
        }

        int itemId = item.getItemId();

        Intent service_intent = null;

        switch (item.getGroupId()) {

            // Stores the track and opens the progress dialog; onPrepareDialog starts the fetch
            // from trackInfoItem.
            case 6:
                if (playlist != null) {
                    AudioItem track_info = playlist.getItem(itemId);
                    if (track_info != null) {
                        trackInfoItem = track_info;
                        // launch the dialog that show the progress of our progress updating thread
                        showDialog(GETTING_INFO_DIALOG);
                    }
                }
                break;

            // The three sound groups re-check their flags, then either go straight to the storage
            // permission step or first ask for the write-settings grant.
            case 1: {
                if (!showRingtoneMenu) return true;
                if (canWriteSettings()) {
                    setSoundWithPermission(1, itemId);
                }
                else {
                    requestWriteSettingsPermission(1, itemId);
                }
                break;
            }
            case 2: {
                if (!showNotificationMenu) return true;
                if (canWriteSettings()) {
                    setSoundWithPermission(2, itemId);
                }
                else {
                    requestWriteSettingsPermission(2, itemId);
                }
                break;
            }
            case 3: {
                if (!showAlarmMenu) return true;
                if (canWriteSettings()) {
                    setSoundWithPermission(3, itemId);
                }
                else {
                    requestWriteSettingsPermission(3, itemId);
                }
                break;
            }
            // Builds share text for the chosen track, falling back to listening_to with the app
            // name when the track yields none.
            case 4: {
                if (!showShareMenu) return true;
                Intent share_intent = null;
                if (playlist != null) {
                    AudioItem shared_item = playlist.getItem(itemId);

                    if (shared_item != null) {
                        String share_info = getNowPlayingText(shared_item);
                        if (share_info.length() == 0) {
                            share_info = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                        }
                        share_intent = new Intent(android.content.Intent.ACTION_SEND);
                        share_intent.setType("text/plain");
                        share_intent.putExtra(android.content.Intent.EXTRA_TEXT, share_info);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (share_intent != null) {
                    startActivity(share_intent);
                }
                break;
            }
            // Download and play: the play intent for the track is wrapped in a PendingIntent that
            // is handed to the cache service to run after the download. Items that are not
            // downloadable, and live streams, are skipped.
            case 11: {
                if (playlist != null) {
                    AudioItem cache_item = playlist.getItem(itemId);
                    if (cache_item != null && cache_item.isDownloadable() && !cache_item.type.isLiveStream()) {
                        // download and play here
                        int play_request_code = RequestCodes.next();

                        Playlist playlist = this.playlist;
                        String title = cache_item.title;
                        Intent play_intent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY", null, this, AudioService.class);
                        play_intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", itemId);
                        play_intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                        //noinspection ConstantConditions
                        if (playlist != null) {
                            play_intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", playlist.id);
                        }
                        play_intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX", Radio71313_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            play_intent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", title);
                        }

                        // Build an intent that when processed loads the current audio playlist
                        Intent load_playlist_intent = Radio71313_PlaylistManager.createLoadIntent(this, "Radio71313_playlist.json");
                        play_intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), load_playlist_intent, 0));
                        PendingIntent play_request_intent = PendingIntent.getService(this, play_request_code, play_intent, 0);
                        if (play_request_intent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                        else {
                            // Without a connected cache service the download goes through a
                            // DOWNLOAD intent with AUTOPLAY set; otherwise the service is called
                            // directly.
                            if (audioCacheService == null) {
                                Intent download_intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                download_intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", cache_item.uri);
                                download_intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                                download_intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", play_request_intent);
                                startService(download_intent);
                            } else {
                                audioCacheService.download(cache_item.uri, false, true, play_request_intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio71313");
                        }
                    }
                }
                break;
            }
            // Download only; the intent built for a disconnected cache service is started after
            // the switch.
            case 12: {
                if (playlist != null) {
                    AudioItem cache_item = playlist.getItem(itemId);
                    if (cache_item != null && cache_item.isDownloadable() && !cache_item.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            service_intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            service_intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", cache_item.uri);
                            service_intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
                        } else {
                            audioCacheService.downloadFile(cache_item.uri);
                        }
                    }
                }
                break;
            }
            // Cancelling needs a connected cache service; otherwise nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem download_item = playlist.getItem(itemId);
                    if (download_item != null) {
                        audioCacheService.cancelDownload(download_item.uri);
                    }
                }
                break;
            case 14:
            case 15: {
                playTrack(itemId);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio71313");
                break;
            }
            // Pause and stop apply only to the current track of this playlist while the service
            // plays it; the intent is started after the switch.
            case 16:
                if (audioService != null && playlist != null && isPlayingThisPlaylist() && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    service_intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                }
                break;
            case 17:
                if (audioService != null && playlist != null && isPlayingThisPlaylist() && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    service_intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                }
                break;
            // Resets the stored progress to 0; for the current track of this playlist playback is
            // stopped first. The list is redrawn only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean need_adjust = false;
                    if (isPlayingThisPlaylist() && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        need_adjust = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        need_adjust = true;
                    }
                    if (need_adjust) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audio_item = playlist.getItem(itemId);
                    if (audio_item != null) {
                        if (audioCacheService == null) {
                            service_intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            service_intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audio_item.uri);
                        } else {
                            audioCacheService.deleteFile(audio_item.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Intents built by the branches above start here; branches that called a service directly
        // leave it null. Every handled group returns true.
        if (service_intent != null) startService(service_intent);
        return (true);
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions are ignored.
        if (position < 0) return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio71313");
    }

///////////////////////////////////////////////////////////////////////////////////////////////////
//  End of ActionBar or Options menu methods
///////////////////////////////////////////////////////////////////////////////////////////////////

///////////////////////////////////////////////////////////////////////////////////////////////////
//  Start of Dialog callback methods
///////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs each time a managed dialog is shown: the info dialog is filled from the trackInfo
        // fields, and the progress dialog starts the fetch.
        super.onPrepareDialog(id, dialog);
        if (id == SHOW_TRACK_INFO_DIALOG) {
            // Nothing is filled unless info is being shown and the content view exists.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (view != null) {
                String text;
                if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                    text = getString(R.string.track_has_no_title);
                }
                else {
                    text = trackInfoTitle;
                }
                view.setText(text);
            }

            // Each optional section has a heading, a separator and a text view, shown or hidden
            // together; for example the empty shoutcast text set for non-live tracks hides that
            // whole section.
            View line_view = trackInfoView.findViewById(R.id.artist_heading);
            View separator = trackInfoView.findViewById(R.id.artist_line);
            view = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                if (line_view != null) {
                    line_view.setVisibility(View.GONE);
                }
                if (separator != null) {
                    separator.setVisibility(View.GONE);
                }
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }
            else {
                if (line_view != null) {
                    line_view.setVisibility(View.VISIBLE);
                }
                if (separator != null) {
                    separator.setVisibility(View.VISIBLE);
                }
                if (view != null) {
                    view.setText(trackInfoArtist);
                    view.setVisibility(View.VISIBLE);
                }
            }

            line_view = trackInfoView.findViewById(R.id.album_heading);
            separator = trackInfoView.findViewById(R.id.album_line);
            view = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                if (line_view != null) {
                    line_view.setVisibility(View.GONE);
                }
                if (separator != null) {
                    separator.setVisibility(View.GONE);
                }
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }
            else {
                if (line_view != null) {
                    line_view.setVisibility(View.VISIBLE);
                }
                if (separator != null) {
                    separator.setVisibility(View.VISIBLE);
                }
                if (view != null) {
                    view.setText(trackInfoAlbum);
                    view.setVisibility(View.VISIBLE);
                }
            }

            line_view = trackInfoView.findViewById(R.id.year_heading);
            separator = trackInfoView.findViewById(R.id.year_line);
            view = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                if (line_view != null) {
                    line_view.setVisibility(View.GONE);
                }
                if (separator != null) {
                    separator.setVisibility(View.GONE);
                }
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }
            else {
                if (line_view != null) {
                    line_view.setVisibility(View.VISIBLE);
                }
                if (separator != null) {
                    separator.setVisibility(View.VISIBLE);
                }
                if (view != null) {
                    view.setText(trackInfoYear);
                    view.setVisibility(View.VISIBLE);
                }
            }

            line_view = trackInfoView.findViewById(R.id.shoutcast_heading);
            separator = trackInfoView.findViewById(R.id.shoutcast_line);
            view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                if (line_view != null) {
                    line_view.setVisibility(View.GONE);
                }
                if (separator != null) {
                    separator.setVisibility(View.GONE);
                }
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }
            else {
                if (line_view != null) {
                    line_view.setVisibility(View.VISIBLE);
                }
                if (separator != null) {
                    separator.setVisibility(View.VISIBLE);
                }
                if (view != null) {
                    view.setText(trackInfoShoutcast);
                    view.setVisibility(View.VISIBLE);
                }
            }

            line_view = trackInfoView.findViewById(R.id.description_heading);
            separator = trackInfoView.findViewById(R.id.description_line);
            view = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                if (line_view != null) {
                    line_view.setVisibility(View.GONE);
                }
                if (separator != null) {
                    separator.setVisibility(View.GONE);
                }
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }
            else {
                if (line_view != null) {
                    line_view.setVisibility(View.VISIBLE);
                }
                if (separator != null) {
                    separator.setVisibility(View.VISIBLE);
                }
                if (view != null) {
                    view.setText(trackInfoDescription);
                    view.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the dialog is laid out, since
                    // ScrollView.scrollTo clamps to the current content height. It is only
                    // restored when the description section is shown.
                    final ScrollView scroll_view = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scroll_view != null) {
                        scroll_view.post(new Runnable() {
                            @Override
                            public void run() {
                                scroll_view.scrollTo(0, Radio71313.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        }
        else if (id == GETTING_INFO_DIALOG) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams with a URI other than lastBad7Html fetch stream info with
                // ShoutcastInfoTask; a stream whose URI equals it shows empty info at once.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        ShoutcastInfoTask task = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo info) {
                                showTrackInfo(item, info);
                            }
                        });
                        // Kept so cancelling the progress dialog or onDestroy can stop the task.
                        trackInfoLoader = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                trackInfoItem = item;
                // Shared by the asset and stream fetches. The result is posted to the UI thread,
                // which swaps the progress dialog for the info dialog.
                TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(final StreamInfo info) {
                        trackInfoLoader = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(GETTING_INFO_DIALOG);
                                    // With empty info every field comes from the item. With real
                                    // info only title and description fall back to the item when
                                    // null; album, artist and year are taken from the info as they
                                    // are.
                                    StreamInfo source = info != StreamInfo.empty() ? info : null;
                                    trackInfoTitle = source != null && source.title != null ? source.title : item.title;
                                    trackInfoAlbum = source != null ? source.album : item.album;
                                    trackInfoArtist = source != null ? source.artist : item.artist;
                                    trackInfoYear = source != null ? source.year : item.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = source != null && source.description != null ? source.description : item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(SHOW_TRACK_INFO_DIALOG);
                                }
                            });
                        }
                    }
                };
                // Worked example: folder "radio" and URI "a.mp3" open the asset "radio/a.mp3";
                // without a folder the URI alone is used. If opening fails, the fetch state is
                // cleared and the progress dialog removed.
                if (item.isAsset()) {
                    AssetInfoTask asset_task = new AssetInfoTask(callback);
                    trackInfoLoader = asset_task;
                    try {
                        String title = item.uri;
                        String prefix = playlist != null ? playlist.folder : null;
                        String combined = title;
                        if (prefix != null && !"".equals(prefix)) {
                            combined = prefix + "/" + title;
                        }
                        asset_task.execute(new AssetFileDescriptor[]{getAssets().openFd(combined)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoLoader = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(GETTING_INFO_DIALOG);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask task = new StreamInfoTask(callback);
                trackInfoLoader = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // Reached when no track is pending, for instance after recreation without a saved
            // item; the progress dialog is removed and the case logged to analytics.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(GETTING_INFO_DIALOG);
                    }
                });
            }
            Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
    }


    @Override
    protected Dialog onCreateDialog(int id) {

        // Unknown ids fall through to super.onCreateDialog.
        Dialog dialog = null;

        switch (id) {

            case SHOW_TRACK_INFO_DIALOG: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing the info dialog by OK or cancel clears showingTrackInfo so it is
                        // not restored after recreation.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }

            case GETTING_INFO_DIALOG: {
                ProgressDialog progress = new ProgressDialog(this);

                dialog = progress;
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running fetch and removes the dialog, so the next
                        // showDialog creates and prepares a fresh one.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_INFO_DIALOG);
                        }
                    }
                });
                break;
            }
        }

        if (dialog == null) {
            return super.onCreateDialog(id);
        }
        else {
            return dialog;
        }
    }

///////////////////////////////////////////////////////////////////////////////////////////////////
//  End of Dialog callback methods
///////////////////////////////////////////////////////////////////////////////////////////////////


    // Brings the cache state of every playlist track in line with the cache files and the player state
    final class CacheSyncTask extends AsyncTask {

        /**
         * The activity whose playlist, services and list the task reads and updates.
         */
        Radio71313 radio;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {

            Playlist playlist = radio.playlist;
            boolean result = false;

            // Needs a playlist and a connected cache service; otherwise the result stays false.
            if (playlist != null && radio.audioCacheService != null) {

                // network_allowed gates whether cached files count as present; downloader_allowed
                // gates starting queued downloads.
                boolean network_allowed = NetworkState.isStorageReadable();
                boolean downloader_allowed = NetworkState.isConnected();

                // With a service, playback state is also synced; the current item is only taken
                // when the service plays this playlist, else AudioItem.empty() is used.
                if (radio.audioService != null) {
                    boolean currently_playing = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    AudioItem current_item = currently_playing ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int track_count = radio.playlist.size();
                    result = false;
                    // Each iteration checks isCancelled, so onStop's cancel ends the loop between
                    // tracks.
                    for (int i = 0; i < track_count && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean current_track = item.isSameAs(current_item);
                            if (radio.audioCacheService.isDownloaded(url)) {
                                CacheItem cache_item = radio.audioCacheService.getCacheItem(url);
                                // A track flagged downloaded whose file is missing, or not
                                // allowed, is unflagged; a track in DOWNLOADED state without the
                                // flag is flagged if its file exists, else reset to NONE.
                                if (cache_item.downloaded) {
                                    if (!(network_allowed && radio.hasCachedFile(cache_item.fileName))) {
                                        radio.audioCacheService.setDownloaded(url, false);
                                        result = true;
                                    }
                                }
                                else if (cache_item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (network_allowed && radio.hasCachedFile(cache_item.fileName)) {
                                        radio.audioCacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        radio.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState status = cache_item.state;
                                // Queued downloads start only when connected; a track marked
                                // PLAYING or STREAMING that is not the service's current track of
                                // this playlist becomes STOPPED.
                                if (downloader_allowed && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!currently_playing || !current_track)) {
                                    radio.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (currently_playing && current_track) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        radio.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                }
                                else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run: downloaded tracks with existing
                    // files are skipped, the rest are corrected as above.
                    int track_count = radio.playlist.size();
                    result = false;
                    for (int i = 0; i < track_count && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (radio.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (network_allowed && radio.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    radio.audioCacheService.setDownloaded(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (network_allowed && radio.hasCachedFile(cacheItem.fileName)) {
                                        radio.audioCacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        radio.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            else if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }

            // True when any cache entry changed, which makes onPostExecute redraw the list.
            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground returns a boxed boolean, so the cast does not yield null; the list is
            // only redrawn when the task was not cancelled and something changed.
            Boolean update_status = (Boolean)result;
            if (!isCancelled() && update_status && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Updates the controls from AudioService broadcasts; every broadcast is ignored while the
     * service is not playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {

                String value = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");

                intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant, or valueOf throws.
                AudioService.PlaybackState playback_state = AudioService.PlaybackState.valueOf(value);

                switch (playback_state) {

                    // Paused shows the play button and starts blinking the time.
                    case Paused:
                        updateControls(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    // Preparing takes the title from the service, shows pause, stops blinking and
                    // resets the seek bar and time to zero.
                    case Preparing:

                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Playing:
                        refreshPlayback();
                        updateControls(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Stopped resets the seek bar and time and clears the title, except when it
                    // already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControls(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    default:
                        break;
                }

                // Redrawn after every state change so the rows reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
            else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
                // The time text follows the reported position, and the seek bar too when it has
                // been looked up.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    String time_string = TimeFormatter.format(pos);
                    setTimeText(time_string);
                }
                else {
                    int pos = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    String time_string = TimeFormatter.format(pos);
                    setTimeText(time_string);
                }
            }
            else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Worked example: an empty text shows no_track; a non-empty text while the service
                // is stopped blanks the title unless it already reads no_track.
                String text = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        // Looks like we were stopped so clear the status text
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a missing message leaves it as is.
                String title = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
                if (title != null) {
                    setTrackTitle(title);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

}
