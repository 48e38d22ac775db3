/*
 * Runs a radio track list screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * drives playback through a bound AudioService, using direct calls and service intents. onStart
 * binds the service and registers local receivers for service, ringtone and playlist manager
 * broadcasts, and onStop saves state, unbinds and unregisters them. The activity and the service
 * share the Playlist object when both hold the same list, and isPlaylistActive gates most UI
 * updates. Context menu groups send each track to ringtone setting, sharing, cache downloads or a
 * track info flow. That flow opens a progress dialog, runs an async info task and then opens a
 * details dialog.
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

/**
 * Acts as its own click listener for the control buttons and as the adapter's callback for track
 * taps and context menus.
 */
public class Radio190601 extends MivorioActivity implements View.OnClickListener,
        TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {
    private static boolean firstRunPending = true;
    /**
     * One static checker is shared by all instances, and isParentReachable asks it about the
     * "material" parent.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set true when the framework asks for a non-configuration instance, and reset to false on
     * every onPause.
     */
    private boolean retainingInstance;
    /**
     * Records that a refresh spinner was asked for before the refresh menu item existed, so
     * onCreateOptionsMenu can start it later. It is kept in saved instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only when the
     * playlist can be expanded.
     */
    private boolean needRefreshAction;
    /**
     * Comes from Playlist.isExpandable over the track type and file arrays. True selects the load
     * and expand path through the playlist manager, and also enables saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistIsExpandable;
    private AudioService audioService;
    /**
     * True only between onServiceConnected and an unbind or disconnect. It guards against binding
     * a second time.
     */
    private boolean audioServiceBound = false;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoTask cacheListener;
    private CacheSyncTask cacheSyncTask;
    /**
     * Set as soon as bindService is called, so a second onStart before the connection arrives does
     * not bind again. onStop unbinds when either this or audioServiceBound is set.
     */
    private boolean bindPending = false;
    /**
     * Together with pendingItemId this holds a ringtone request (1 ringtone, 2 notification, 3
     * alarm) across the permission prompts. -1 means no request is waiting.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    /**
     * True while the track info dialog should be open. Both dismiss paths set it false, and it is
     * saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog. It is reset to 0 for a new dialog and restored after
     * recreation, so onPrepareDialog can scroll back.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by setTrackInfo, read by onPrepareDialog and carried
     * through the saved instance state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info fetch is running. A non-null value found on restore means a fetch was in
     * flight, and onCreate counts that as getting track info.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a stream URI by isNewBadHtml. Being volatile, a write on one thread is seen by
     * reads on any other.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    private Playlist playlist;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * These flags gate the context menu entries and handlers. With the values set here, the menu
     * offers only track info and share.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * A single reused Toast, created lazily by showToast.
     */
    private Toast toast = null;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Placeholder tints until applyToolbarTheme replaces them with theme colours.
     */
    private int accentColor = 0xdfffffff;
    private int toolbarColor = 0xdfffffff;
    private int swatchColor;
    private String statusText;
    /**
     * -1 until onCreate reads the theme id. The share fallbacks use it to get the app name.
     */
    int themeId = -1;
    /**
     * Asks the service connection or refreshList to play the first track once. Both clear it after
     * acting.
     */
    private boolean autoPlayOnConnect;
    /**
     * Track index taken from the launch intent, or -1 for none. It is consumed once, by whichever
     * runs first: the service connection or refreshList.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;
    private boolean blinkOn = false;
    /**
     * Bound to the thread that constructs the activity, the main thread. Info callbacks post
     * dialog work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_PROGRESS = 3;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final String INTENT_EXTRA_AUTO_PLAY_TRACK_INDEX =
            "AutoPlayTrack";
    private static final String INTENT_EXTRA_FROM_NOTIFICATION =
            "fromNotification";
    /**
     * These three keys go into the activity's private preferences through getPreferences. The two
     * mode keys below go into the named SHARED_PREFERENCES file.
     */
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * File name for the shuffle and repeat mode preferences read by getPlaylistMode.
     */
    private static final String SHARED_PREFERENCES =
            "com.mivorio.dev396765.app385832.AudioActivity";
    /**
     * Keys for onSaveInstanceState and onCreate. Each constant must be used on both sides, or that
     * value is lost on recreation.
     */
    private static final String SIS_LAST_BAD_HTML =
            "LastBad7Html";
    private static final String SIS_NEED_REFRESH_ACTION =
            "NeedRefreshAction";
    private static final String SIS_PLAYLIST_IS_EXPANDABLE =
            "PlaylistIsExpandable";
    private static final String SIS_SHOWING_TRACK_INFO =
            "ShowingTrackInfo";
    private static final String SIS_START_PROGRESS =
            "StartProgressWhenActionReady";
    private static final String SIS_STATUS_TEXT = "StatusText";
    private static final String SIS_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SIS_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SIS_TRACK_INFO_DESCRIPTION =
            "TrackInfoDescription";
    /**
     * Despite its value, this key stores the pendingItem parcelable itself.
     */
    private static final String SIS_TRACK_INFO_ITEM = "GettingTrackInfo";
    private static final String SIS_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SIS_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SIS_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SIS_TRACK_INFO_YEAR = "TrackInfoYear";

    /**
     * Links the activity to AudioService once bindService succeeds. On connect it reconciles
     * playlists, then runs any auto-play that is waiting.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object. The steps below check
            // audioService for null before use.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;
            // Runs before the playlist sync. It only updates the views when the service already
            // holds this activity's playlist.
            updateNowPlaying();
            // If the service is paused on this playlist, the elapsed time starts blinking right
            // away.
            if (audioService != null && isPlaylistActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }
            // When the service has no tracks, it is given this playlist with player type 3 and no
            // auto-start, so nothing plays until asked.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    // When the service already plays the same playlist, the activity adopts the
                    // service's instance and hands it to the adapter. Both then share one current
                    // index and playback state. For a different playlist the service keeps its
                    // own.
                    boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                    if (samePlaylist) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        TrackListAdapter adapter = (TrackListAdapter)
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // An explicit track index wins over auto-play of the first track. Both requests
                // are cleared and the method returns, so only one play is sent.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnConnect = false;
                    return;
                }
                if (autoPlayOnConnect) {
                    playTrack(0);
                    autoPlayOnConnect = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. The audioService reference stays until onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * On connect, the cache service is pointed at "audio_cache.dat" and asked to merge in and
     * delete this screen's own cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestMergeAndDelete("Radio190601_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    // Toggles the elapsed time text on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips visibility. blinkOn starts false, so the first tick hides the text
            // (INVISIBLE, blinkOn becomes true) and the second shows it again.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed time from the service position. It reposts itself every
     * 1000 ms only while the service is playing, so the chain ends on pause or stop.
     */
    private Runnable updateProgressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int msecs = audioService.getPosition();
                    // A position of -1 means the service has none; the time then reads "0:00". The
                    // seek bar branch passes that -1 straight to setProgress.
                    if (msecs != -1) {
                        seekBar.setProgress(msecs);
                        setTimeText(TimeFormatter.format(msecs));
                    } else {
                        seekBar.setProgress(msecs);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(updateProgressRunnable, 1000);
                    }
                } else {
                    int msecs = audioService.getPosition();
                    if (msecs != -1) {
                        setTimeText(TimeFormatter.format(msecs));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(updateProgressRunnable, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            swatchColor = bgColor;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio190601_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds "radio_event": "Radio" lowercased to "radio", plus "_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * True only when the service holds a playlist that isSameAs this one. Broadcast handling, the
     * play and pause buttons and the prev and next buttons all depend on it.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * On API 23 and above, writing system settings needs a per-app grant checked with
     * Settings.System.canWrite. Older releases grant it with the manifest, so the result is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * False for a null URI or one equal to lastBadHtml. A null lastBadHtml makes any non-null URI
     * count as new.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Needs a bound cache service and a non-empty name. It then checks that the path the service
     * maps the name to exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * The timer can stop while the text is hidden, so visibility is forced back on. When the time
     * view was never found, the timer is left running.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        // onStop clears seekBar, so it is looked up again here before being reset.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only while a fetch is pending. onCreate treats its presence as a fetch still in
        // progress.
        if (pendingItem != null) {
            outState.putParcelable(SIS_TRACK_INFO_ITEM, pendingItem);
        }
        outState.putString(SIS_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SIS_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. It is also kept
        // in the field so onPrepareDialog can restore it.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SIS_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(SIS_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SIS_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SIS_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SIS_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SIS_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SIS_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(SIS_START_PROGRESS, startProgressWhenReady);
        outState.putBoolean(SIS_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(SIS_PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
        outState.putString(SIS_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // All restoring happens in onCreate, which already has the bundle before the views are set
        // up.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean gettingTrackInfo;
        // Service and playlist broadcasts are local to the app process, so one
        // LocalBroadcastManager registers all three receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio190601_activity_title);
        // The control bar is a ViewStub filled with radio_controls. NO_ID keeps the inflated
        // root's own id instead of renaming it, and the stub is hidden if nothing is inflated.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View controls = musicControlsStub.inflate();
            if (controls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only when not cached yet, and each routes its clicks to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The adapter is attached later, by refreshList, once a playlist exists.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeId == -1) {
            themeId = AppUtils.getThemeId(this);
        }

        // On recreation the track info state is restored. gettingTrackInfo is true if the dialog
        // was open or a fetch was pending, and it later decides the playlist max age.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean(SIS_SHOWING_TRACK_INFO);
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString(SIS_LAST_BAD_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(SIS_TRACK_INFO_ITEM);
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(SIS_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SIS_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SIS_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SIS_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SIS_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SIS_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SIS_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(SIS_STATUS_TEXT);
            // The restored status line is written back to the title view at once, since no service
            // broadcast may come to set it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(SIS_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(SIS_NEED_REFRESH_ACTION);
            playlistIsExpandable = savedInstanceState.getBoolean(SIS_PLAYLIST_IS_EXPANDABLE);
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        // Auto-play is read only on a fresh start, so a rotation does not replay a track the
        // launch intent asked for.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(INTENT_EXTRA_AUTO_PLAY_TRACK_INDEX, -1);
            intent.getBooleanExtra(INTENT_EXTRA_FROM_NOTIFICATION, false);
        }
        autoPlayOnConnect = false;

        // Runs only when the playlist manager is not already busy, so a recreation during a load
        // does not start another one.
        if (!Radio190601_PlaylistManager.isLoadingOrExpanding(this)) {
            // activity is starting with no playlist ("cold boot")
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio190601_track_types,
                    R.array.Radio190601_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // On a plain launch the saved playlist may be up to DateUtils.DAY_IN_MILLIS old
                // (86,400,000 ms). While track info is shown or being fetched, 0 is passed
                // instead.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A list that cannot be expanded is built straight from the four resource arrays.
                // It uses the stored shuffle mode and repeat OFF, and is shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio190601/radio_playlist_1";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Radio190601_track_files,
                        R.array.Radio190601_track_titles,
                        R.array.Radio190601_track_descriptions,
                        R.array.Radio190601_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // The manager is still working from an earlier instance. The flags are derived only on
            // a fresh start, since a restore already supplied them, and the spinner resumes if an
            // expansion is running.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Radio190601_track_types, R.array.Radio190601_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Radio190601_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys on this screen control the music stream, not the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes the tint colour come from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        // Binds with the START action and player type 3. BIND_AUTO_CREATE creates the service if
        // it is not running, and the connection callback finishes the setup.
        if (!audioServiceBound && !bindPending) {
            bindPending = true;
            Intent serviceIntent = new Intent(
                    "com.mivorio.dev396765.app385832.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are nulled in onStop, so each start registers them once. The filters list
        // every action the matching onReceive tests for.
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
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.mivorio.dev396765.app385832.Radio190601.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                    "com.mivorio.dev396765.app385832.Radio190601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                    "com.mivorio.dev396765.app385832.Radio190601.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                    "com.mivorio.dev396765.app385832.Radio190601.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction(
                    "com.mivorio.dev396765.app385832.Radio190601.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // Refreshes controls from a service that is already bound. On a first start this does
        // nothing, since the connection callback comes later.
        updateNowPlaying();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When an expandable playlist returns from the background, the manager's status decides
        // what to do. EXPANDED starts a new expansion, and SAVED reloads with a one-day max age.
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio190601_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Syncs the control bar with the service, but only when it is playing this activity's
     * playlist.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasTrack()) {
                // The title is written only when the view reference was dropped, by onStop or
                // playTrack. Otherwise NOW_PLAYING broadcasts keep it current.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Any queued tick is removed before posting, so two update chains never
                        // run together and double the refresh rate.
                        currentTimeView.removeCallbacks(updateProgressRunnable);
                        currentTimeView.postDelayed(updateProgressRunnable, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and current track are saved on every pause, so refreshList can
        // restore them.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves only when the manager is not already saving or expanding, so two writes of the
        // same file never overlap.
        if (playlistIsExpandable && !Radio190601_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds also when a bind is only pending, since bindService was already called for this
        // connection. Both flags are cleared so onStart binds again.
        if (audioServiceBound || bindPending) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindPending = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(updateProgressRunnable);
        }
        // Dropping the cached views makes the next start look them up again, and makes
        // updateNowPlaying rewrite the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancels a running info fetch so its callback does not run after the activity is gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the track index and the group id selects the action, as added in
        // onCreateTrackContextMenu. An id of -1 goes straight to the superclass.
        int playId = menuItem.getItemId();
        if (playId != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    // Groups 1 to 3 need the write-settings grant first. Without it, the settings
                    // screen is requested, and onActivityResult resumes with the storage
                    // permission step.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, playId);
                        } else {
                            requestWriteSettingsPermission(1, playId);
                        }
                    }
                    break;

                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, playId);
                        } else {
                            requestWriteSettingsPermission(2, playId);
                        }
                    }
                    break;

                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, playId);
                        } else {
                            requestWriteSettingsPermission(3, playId);
                        }
                    }
                    break;

                case 4:
                    // Shares text built by describeTrack. An item with neither title nor URI gives
                    // an empty string and falls back to the listening_to text with the app name.
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(playId);
                            if (item != null) {
                                String intentText = describeTrack(item);
                                if (intentText.length() == 0) {
                                    intentText = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, intentText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6:
                    // Stores the item and opens the progress dialog. onPrepareDialog then starts
                    // the fetch for pendingItem.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(playId);
                        if (item != null) {
                            pendingItem = item;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(playId);
                        // Download-then-play is offered only for downloadable items that are not
                        // live streams.
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            PendingIntent playIntent;
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(). Otherwise an earlier PendingIntent with an
                            // equal intent and the same code could be reused.
                            int playRequestCode = RequestCodes.next();
                            Playlist playlistCopy = playlist;
                            String title = item.title;
                            Intent playCachedAudioIntent = new Intent(
                                    "com.mivorio.dev396765.app385832.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playCachedAudioIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX",
                                    playId);
                            playCachedAudioIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE",
                                    3);
                            if (playlistCopy != null) {
                                playCachedAudioIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID",
                                        playlistCopy.id);
                            }
                            playCachedAudioIntent.putExtra(
                                    "com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio190601_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playCachedAudioIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE",
                                        title);
                            }
                            // The service also receives a PendingIntent that reloads this screen's
                            // playlist file, so it can rebuild the list for the given playlist id.
                            Intent playlistIntent =
                                    Radio190601_PlaylistManager.createLoadIntent(this, "Radio190601_playlist.json");
                            playCachedAudioIntent.putExtra(
                                    "com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));
                            playIntent = PendingIntent.getService(this, playRequestCode,
                                    playCachedAudioIntent, 0);
                            if (playIntent != null) {
                                // A bound cache service is called directly. Otherwise it is
                                // started with a DOWNLOAD intent whose AUTOPLAY extra carries the
                                // play intent to fire when the download finishes.
                                if (cacheService != null) {
                                    cacheService.download(item.uri, false, true, playIntent);
                                } else {
                                    Intent cacheServiceIntent = new Intent(
                                            "com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheServiceIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI",
                                            item.uri);
                                    cacheServiceIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY",
                                            true);
                                    cacheServiceIntent.putExtra(
                                            "com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(cacheServiceIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio190601");
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(playId);
                        // Download only, without auto-play. It goes through the bound service if
                        // there is one, or a started one if not.
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            Intent cacheServiceIntent;
                            if (cacheService == null) {
                                cacheServiceIntent = new Intent(
                                        "com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI",
                                        item.uri);
                                cacheServiceIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY",
                                        false);
                                startService(cacheServiceIntent);
                            } else {
                                cacheService.downloadFile(item.uri);
                            }
                        }
                    }
                    break;

                case 13:
                    if (playlist != null) {
                        // A download can be cancelled only through a bound cache service. Without
                        // one, this entry does nothing.
                        if (cacheService != null) {
                            AudioItem item = playlist.getItem(playId);
                            if (item != null) {
                                cacheService.cancelDownload(item.uri);
                            }
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrack(playId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio190601");
                    break;

                case 16:
                    // Pause is sent only when the chosen track is the current track of the
                    // playlist the service holds. A track from another list is ignored.
                    if (audioService != null && playlist != null) {
                        boolean continuePlaying = (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(playId));
                        if (continuePlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent pauseIntent = new Intent(
                                    audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        boolean continuePlaying = (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(playId));
                        if (continuePlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent stopIntent = new Intent(
                                    audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                case 18:
                    // Resets saved progress to 0. For the playing track it stops playback first.
                    // For any other track it resets only when the cache service is bound, and the
                    // list is redrawn only after a change.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        boolean continuePlaying = (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(playId));
                        if (continuePlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(playId), 0);
                            }
                            changed = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(playId), 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(playId);
                        if (item != null) {
                            Intent cacheServiceIntent;
                            // Deletes the cached file through the bound service, or with a DELETE
                            // intent to a started service when not bound.
                            if (cacheService == null) {
                                cacheServiceIntent = new Intent(
                                        "com.mivorio.dev396765.app385832.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI",
                                        item.uri);
                                startService(cacheServiceIntent);
                            } else {
                                cacheService.deleteFile(item.uri);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(menuItem);
            }
            // Every group handled above returns true, even when its feature flag or a null check
            // skipped the action.
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog aborts the fetch and forgets the item. It also
                // removes the dialog, so a rotation does not show it again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            Radio190601.this.removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            case DIALOG_TRACK_INFO:
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both the OK button and cancel clear the flag, so saved state no
                                // longer marks the dialog open and onPrepareDialog stops refilling
                                // it.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or null title shows the track_has_no_title text instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Each optional section shows or hides its heading, divider and text together,
                    // so no empty heading is left. setTrackInfo sets artist, album and year to "",
                    // so those three sections stay hidden when it supplied the data.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumDivider = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearDivider = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    // This block is non-empty only when stream info was found, as setTrackInfo
                    // leaves it "" otherwise.
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout has measured the new
                            // description text. Scrolling earlier would be clamped to the old
                            // content height.
                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_PROGRESS:
                AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams are queried with ShoutcastInfoTask unless isNewBadHtml rejects
                    // the URI. In that case the dialog opens at once with StreamInfo.empty().
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoCallback progressCallback = new StreamInfoCallback(
                                    this, item);
                            ShoutcastInfoTask streamInfoTask
                                    = new ShoutcastInfoTask(progressCallback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        AssetInfoCallback infoCallback = new AssetInfoCallback(
                                this, item);
                        // Assets are opened from the playlist folder when it has one. For example,
                        // folder "radio" and uri "a.mp3" give "radio/a.mp3", and an empty folder
                        // gives "a.mp3".
                        if (item.isAsset()) {
                            // local asset
                            AssetInfoTask progressTask
                                    = new AssetInfoTask(infoCallback);
                            trackInfoTask = progressTask;
                            try {
                                String fromUri = item.uri;
                                String dirName = playlist != null ? playlist.folder : null;
                                String assetName = fromUri;
                                if (dirName != null && !"".equals(dirName)) {
                                    assetName = dirName + "/" + fromUri;
                                }
                                // AssetManager.openFd throws an IOException for a missing asset or
                                // one stored compressed, and that case goes to the fallback below.
                                progressTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // The failed fetch state is cleared first, and
                                // TrackInfoFallbackRunnable then runs later on the handler's
                                // thread.
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoFallbackRunnable(this, item));
                                }
                            }
                        } else {
                            // Non-asset, non-stream items are read from their URI by
                            // StreamInfoTask, using the same asset callback type.
                            StreamInfoTask streamInfoTask
                                    = new StreamInfoTask(infoCallback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // pending item is null
                    if (handler != null) {
                        handler.post(new NullItemRunnable(this));
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // When enabled, the share item always shows as a toolbar action with its share icon.
        // Otherwise it is removed from the menu.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed starts now, because refreshMenuItem is set.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean processed = false;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;

            case R.id.refresh:
                // The list position is saved before expanding, so refreshList can scroll back
                // after the PLAYLIST_EXPANDED broadcast.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio190601");
                Analytics.trackEvent("Radio", "Refresh", null);
                processed = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                processed = true;
                break;

            // The repeat items count as handled only when a playlist exists. Otherwise the
            // superclass also gets the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            // The shuffle cases do not set processed, so the result comes from the superclass
            // handler.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.share:
                StringBuilder shareBuilder = new StringBuilder();
                // Sharing prefers the service's now-playing text unless it equals the no_track
                // string, then adds the URI for remote items. For example, "Station A" from a
                // remote stream gives listening_to("Station A"), a space and the stream URI.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        String noTrackText = getString(R.string.no_track);
                        if (!title.equals(noTrackText)) {
                            shareBuilder.append(getString(R.string.listening_to, title));
                        }
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (shareBuilder.length() > 0) {
                            shareBuilder.append(" ");
                        }
                        shareBuilder.append(item.uri);
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareBuilder.append(describeTrack(playlist.getCurrentItem()));
                }
                String intentText = shareBuilder.toString();
                if (intentText.length() == 0) {
                    intentText = getString(R.string.listening_to,
                            AppUtils.getAppName(this, themeId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, intentText);
                startActivity(intent);
                processed = true;
                break;
        }
        return processed || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Sets the accent colour from the given colour, or from the toolbar theme's primary colour
     * when -1 is passed, and tints the controls with it. toolbarColor is derived from the theme's
     * secondary colour.
     */
    private void applyToolbarTheme(int iconColor) {
        // If no toolbar theme resolves, accentColor keeps its earlier value, which at first is the
        // 0xdfffffff placeholder.
        if (iconColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                iconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                accentColor = iconColor;
            }
        } else {
            accentColor = iconColor;
        }
        toolbarColor = accentColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Hands syncFrom to the service and aligns its current index with the track the service is
     * really playing. When the service holds an unrelated playlist, it is left alone.
     */
    private void syncServicePlaylist(Playlist syncFrom) {
        if (audioService != null && syncFrom != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // When the service list differs from the activity's list and is not even the same
                // playlist, the method returns without touching the service.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(syncFrom)) {
                        return;
                    }
                    // The service's own index is kept only if it points at the item the service is
                    // playing. Otherwise the track is looked up in syncFrom by item and then by
                    // URI. For example, a stale index 3 whose item now sits at 5 becomes 5.
                    int trackIndex = serviceList.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            trackIndex = syncFrom.indexOf(track);
                            if (trackIndex == -1) {
                                trackIndex = syncFrom.indexOfUri(track.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (syncFrom.isValidIndex(trackIndex)) {
                        syncFrom.setCurrentIndex(trackIndex);
                    }
                }
                // The service's playback state is copied into the new list, so rows and saved
                // state reflect what is playing.
                syncFrom.playbackState = audioService.getState();
            }
            audioService.setPlaylist(syncFrom);
            audioService.playerType = 3;
        }
    }

    private void setTrackInfo(AudioItem item, StreamInfo streamInfo) {
        String shoutcastInfo;
        // StreamInfo.empty() is compared by reference. Any other info object adds the song title
        // after a blank line, for example "Station", then an empty line, then "Tune", and builds a
        // five-line listener and bitrate block.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = streamInfo.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle()
                    : item.title;
            // A status of 0 shows offline and any other value shows online.
            shoutcastInfo = getString(streamInfo.status != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners,
                            streamInfo.currentListeners, streamInfo.uniqueListeners)
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners,
                            streamInfo.peakListeners)
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners,
                            streamInfo.maxListeners)
                    + lineSeparator
                    + getString(R.string.metadata_bitrate,
                            streamInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are always blanked, so the dialog shows only title, stream block
        // and description.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends a track-info fetch: like showTrackInfo, it clears the task and the pending item so a
     * rotation after this point does not restart it.
     */
    void finishRetrievingTrackInfo() {
        trackInfoTask = null;
        pendingItem = null;
    }

    /**
     * The info dialog opens scrolled to its top; onPrepareDialog fills it from the trackInfo fields.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the fetch state at once so a recreation does not fetch again. It then posts the
     * dialog work to the handler's thread, whatever thread calls it.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed first, so it is rebuilt fresh for the next
                    // fetch.
                    removeDialog(DIALOG_PROGRESS);
                    setTrackInfo(item, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // isNewBadHtml decides which of the two analytics labels is sent.
                    String analyticsLabel = isNewBadHtml(item.uri)
                            ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackEvent("Radio", "Show Track Info", analyticsLabel);
                }
            });
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService result actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlists that Radio190601_PlaylistManager loaded or expanded, and stops the refresh
     * spinner when expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app385832.Radio190601.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the old list. A service with a null playlist still counts as continuing.
                boolean continuePlaying = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    continuePlaying = false;
                }
                // A loaded playlist always starts with repeat OFF and the stored shuffle mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio190601_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // The loaded list is written back through the manager right after it is
                    // applied.
                    savePlaylist();
                    if (continuePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev396765.app385832.Radio190601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With no usable saved playlist, a fresh expansion from resources is started.
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app385832.Radio190601.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as a load, but no save here: expandPlaylist already asked the manager
                // to save after expanding. The spinner stops even if no playlist came back.
                boolean continuePlaying = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    continuePlaying = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio190601_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (continuePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev396765.app385832.Radio190601.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev396765.app385832.Radio190601.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusName = intent.getStringExtra(
                        "com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name outside PlaylistStatus.
                    // Only ERROR_EXPANDING changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about a playlist other than this screen's are ignored, so this list's
            // controls never show another list's playback.
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws NullPointerException when the STATE extra is missing, and
                // IllegalArgumentException for an unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // While preparing, the pause button shows, blinking stops and progress resets
                    // to "0:00".
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop, a real track title is cleared to "". A title that already
                        // equals no_track is left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // updateNowPlaying restarts the once-a-second progress ticker for the new
                        // playback.
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after every state change so their playback indicators match the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra reads as position 0.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
                String message;
                // An empty text shows no_track. A non-empty text arriving while the service is
                // stopped and a real title is shown blanks the title instead. For example, "Song"
                // after a stop with "Song" displayed gives "".
                if (text == null || text.length() == 0) {
                    message = getString(R.string.no_track);
                } else {
                    message = text;
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            message = "";
                        }
                    }
                }
                setTrackTitle(message);
            } else if ("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's per-track records with files on disk and with the service's
     * playback, on a worker thread. activity must be assigned before execute, because
     * doInBackground reads it first.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio190601 activity;

        @Override
        protected final Boolean doInBackground(Void... voids) {
            boolean changed = false;
            Playlist currentPlaylist = activity.playlist;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean storageReady = NetworkState.isStorageReadable();
                boolean online = NetworkState.isConnected();
                if (activity.audioService != null) {
                    // The current track is taken from the service only when it plays this
                    // playlist. Otherwise AudioItem.empty() stands in for the comparison.
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack = isCurrentPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String trackFilename = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);
                            // A track flagged downloaded whose file is gone, or whose storage
                            // cannot be read, loses the flag. A track in state DOWNLOADED without
                            // the flag gains it if the file exists, and drops to NONE if not.
                            if (activity.cacheService.isDownloaded(trackFilename)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(trackFilename);
                                if (cacheItem.downloaded) {
                                    if (!storageReady || !activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(trackFilename, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(trackFilename, true);
                                    } else {
                                        activity.cacheService.setStatus(trackFilename,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Uses the state on the cacheItem fetched above. A queued track
                                // starts downloading only while online, and only if it can be
                                // downloaded and is not a live stream.
                                CacheItem.CacheState status = cacheItem.state;
                                if (online && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING ||
                                            status == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrentTrack) {
                                        activity.cacheService.setStatus(trackFilename,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused. A stopped service changes
                            // nothing.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                    activity.cacheService.setStatus(trackFilename, newStatus);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(trackFilename,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the downloaded-flag reconciliation runs,
                    // since there is no playback state to copy.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String trackFilename = item.uri;
                            if (activity.cacheService.isDownloaded(trackFilename)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(trackFilename);
                                if (cacheItem.downloaded) {
                                    if (!storageReady || !activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(trackFilename, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(trackFilename, true);
                                    } else {
                                        activity.cacheService.setStatus(trackFilename,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // The list is redrawn only if the task was not cancelled and something changed.
            if (!isCancelled() && result) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // When the service plays this playlist, prev and next go to the service. Otherwise the
            // playlist's index moves locally and the rows are redrawn.
            if (viewId == R.id.prev) {
                if (isPlaylistActive()) {
                    Intent serviceIntent = new Intent(
                            audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistActive()) {
                    Intent serviceIntent = new Intent(
                            audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.play) {
                // Hands this playlist to the service before asking it to play the current index.
                // With no playlist, index 0 is sent.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(
                            audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio190601");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE from the stored mode, and shows a
                // confirmation toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles repeat mode from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without
                // a playlist the cycle starts from OFF.
                Playlist.RepeatMode repeatMode = playlist != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Sets the mode on both the activity's and the service's playlist objects, then persists it so
     * getPlaylistMode returns it after a restart.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                // commit writes the preference synchronously before returning.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sends the repeat mode to the service and this playlist, then stores its name under
     * PREF_REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so quick repeated toggles replace its text instead of queueing
            // several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "",
                        Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Second step of setting a ringtone. The request is remembered, external storage permission is
     * checked, and the ringtone is set at once if granted. Otherwise the request waits for
     * onRequestPermissionsResult.
     */
    private void setRingtoneWithPermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale is due, a confirmation dialog comes first. OK requests
            // the permission with the remembered code, and any other button or cancel clears the
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio190601.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 map to ringtone, notification sound and alarm sound types.
            // The pending request is cleared after use.
            switch (requestCode) {
                case 1:
                    setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code requestWriteSettingsPermission uses for the settings screen. If the grant
        // was given, the flow continues to the storage permission step; if not, the request is
        // dropped.
        if (requestCode == 50) { // Manage Write Settings
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingItemId);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void requestWriteSettingsPermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        // Opens the system write-settings page for this package after the user confirms. Declining
        // or cancelling clears the pending request.
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           int[] grantResults) {
        // Codes 1 to 3 match those passed to requestPermissions. An empty result array, which a
        // cancelled request can return, sets nothing. The pending request is cleared for every
        // code.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    private void showConfirmDialog(String message,
                                       DialogInterface.OnClickListener listener,
                                       DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Both buttons share one listener, which tells them apart by the button id,
        // BUTTON_POSITIVE or BUTTON_NEGATIVE.
        builder.setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener);
        builder.create().show();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int trackId) {
        // Entries are added only for a valid index. The group id picks the action in
        // onContextItemSelected, and the item id is the track index.
        if (playlist != null && playlist.isValidIndex(trackId)) {
            AudioItem item = playlist.getItem(trackId);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, trackId, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony hardware, as a ringtone has no use on a
            // device without a phone.
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, trackId, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                contextMenu.add(2, trackId, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                contextMenu.add(3, trackId, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, trackId, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onTrackClick(int trackId) {
        // Negative ids are ignored, so a tap without a valid adapter position starts nothing.
        if (trackId < 0) {
            return;
        }
        playTrack(trackId);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio190601");
    }

    /**
     * Builds "title (album, artist, year)" with absent parts dropped, adds the URL for web links,
     * and wraps a non-empty result in the listening_to string. Example: title "Song", artist "X",
     * year "1999" and no album give "Song (X, 1999)". With no title the URI is used.
     */
    private String describeTrack(AudioItem item) {
        String trackText = "";
        if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasYear = (year != null) && (year.length() > 0);
            trackText = item.title;
            // Commas go only between parts that are present. For example, album "A" and year
            // "1999" without an artist give "Song (A, 1999)".
            if (hasAlbum || hasArtist || hasYear) {
                trackText += " (";
                if (hasAlbum) {
                    trackText += album;
                    if (hasArtist) {
                        trackText += ", " + artist;
                    }
                    if (hasYear) {
                        trackText += ", " + year;
                    }
                } else if (hasArtist) {
                    trackText += artist;
                    if (hasYear) {
                        trackText += ", " + year;
                    }
                } else if (hasYear) {
                    trackText += year;
                }
                trackText += ")";
            }
            if (item.isRemote()) {
                if (trackText.length() > 0) {
                    trackText += " ";
                }
                trackText += item.uri;
            }
        } else if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
            trackText = item.uri;
        }
        if (trackText.length() > 0) {
            trackText = getString(R.string.listening_to, trackText);
        }
        return trackText;
    }

    /**
     * Seeds the manager with an empty playlist that carries the name, modes and owner, then asks
     * it to fill the list from the four resource arrays and save it. The result comes back as a
     * PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        Intent expanderIntent = new Intent(
                "com.mivorio.dev396765.app385832.Radio190601.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio190601_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio190601/radio_playlist_1";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Playlist pendingPlaylist = builder.build();
        Radio190601_PlaylistManager.setCurrentPlaylist(pendingPlaylist);
        expanderIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio190601_track_files);
        expanderIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio190601_track_titles);
        expanderIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio190601_track_descriptions);
        expanderIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio190601_track_types);
        expanderIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME",
                "Radio190601_playlist.json");
        expanderIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expanderIntent);
        startRefreshAnimation();
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and later only has its playlist swapped, which keeps the
        // RecyclerView state.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_radio190601));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so auto-play runs when the service is stopped, or when
                // it is paused on a different playlist. A paused service on this list is left
                // alone.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an explicit track, the first track plays only when auto-play on connect
                // was requested. The flag is already false when this returns.
                if (!autoPlayOnConnect) {
                    return;
                }
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrack(0);
                }
            }
            autoPlayOnConnect = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
    }

    /**
     * The stored mode name wins. If there is none, the mode comes from the playlist, then the
     * service, then SEQUENTIAL. valueOf throws for a stored name outside ShuffleMode.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        String modeName = getAudioPreferences().getString(PREF_PLAYLIST_MODE, null);
        if (modeName != null) {
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void restoreListPosition() {
        // getPreferences uses a file private to this activity class. A missing value scrolls to
        // position 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved. NO_POSITION, seen for example on an empty
            // list, is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        // The playlist's playback state name and current index are saved with the
                        // scroll position.
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the manager to load this screen's playlist file, passing maxAge in milliseconds. The
     * result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent loaderIntent = new Intent(
                "com.mivorio.dev396765.app385832.Radio190601.PlaylistManager.action.LOAD",
                null, this, Radio190601_PlaylistManager.class);
        loaderIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME",
                "Radio190601_playlist.json");
        loaderIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loaderIntent);
    }

    private void savePlaylist() {
        Intent saverIntent = new Intent(
                "com.mivorio.dev396765.app385832.Radio190601.PlaylistManager.action.SAVE",
                null, this, Radio190601_PlaylistManager.class);
        saverIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME",
                "Radio190601_playlist.json");
        // The playlist is handed to the manager through its static holder before the save intent
        // starts, so the service writes the current list.
        Radio190601_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saverIntent);
    }

    private void startRefreshAnimation() {
        // If the menu item does not exist yet, the request is remembered in startProgressWhenReady
        // and replayed by onCreateOptionsMenu.
        boolean postpone = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            postpone = false;
        }
        startProgressWhenReady = postpone;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private boolean hasTelephony() {
        // A device with no TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE rules
        // it out.
        boolean phoneOk = true;
        TelephonyManager tm = (TelephonyManager)
                getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            int type = tm.getPhoneType();
            phoneOk = (type != TelephonyManager.PHONE_TYPE_NONE);
        }
        return phoneOk;
    }

    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                // Callers pass only the three RingtoneManager types. Any other type throws
                // IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private static boolean isExternalStorageMounted() {
        boolean externalAvailable = Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
        return externalAvailable;
    }

    private void setRingtone(int itemId, int type) {
        // Checks run in order: external storage mounted, playlist present, index valid, not a live
        // stream, and telephony for the ringtone type. Each failure shows its own toast and stops.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemId)) {
                    item = playlist.getItem(itemId);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The receiver registered in onStart listens for SetRingtoneService's
                    // RINGTONE_SET and ERROR actions.
                    Intent ringtoneSetterIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneSetterIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM",
                            item);
                    ringtoneSetterIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    ringtoneSetterIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE",
                            type);
                    startService(ringtoneSetterIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void playTrack(int itemId) {
        if (playlist != null) {
            // The index is set before the service check, so without a service the selection still
            // moves.
            playlist.setCurrentIndex(itemId);
        }
        AudioItem item = null;
        // The item comes from the adapter, so nothing plays before refreshList has attached one.
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(itemId);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", itemId);
                startService(playIntent);
                // Dropping the title view makes updateNowPlaying, or the next lookup, fetch it
                // again and rewrite the title.
                trackTitleView = null;
                // If the service is not bound, it is bound with the play intent. The connection
                // callback then does the UI refresh that updateNowPlaying does here.
                if (!audioServiceBound) {
                    bindPending = true;
                    bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    private void setTimeText(String text) {
        // The view is looked up lazily, so calls made before the controls inflate are dropped
        // without error.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view is missing, so it is saved with the instance
        // state and reapplied in onCreate.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only while this activity's playlist is the one playing. For example,
        // playback of another list leaves the play button visible.
        boolean currentTrack = isPlaying && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(currentTrack ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(currentTrack ? View.VISIBLE : View.GONE);
        }
    }
}
