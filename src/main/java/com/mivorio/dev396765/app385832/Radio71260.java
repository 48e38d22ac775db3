package com.mivorio.dev396765.app385832;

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
 * Listens for clicks on the control buttons and for TrackListAdapter's row tap and context-menu
 * callbacks, so the adapter created in refreshAdapter reports back to onTrackClick and
 * onCreateTrackContextMenu.
 */
public class Radio71260 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {
    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the
     * receivers; the lifecycle runs onCreate first, so it is set before either of them runs.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * True when the playlist comes from the manager service rather than straight from resources.
     * It is restored from the Bundle, and it decides whether onStop saves the playlist and whether
     * onRestart reloads or rebuilds it.
     */
    private boolean playlistExpandable;
    /**
     * Cleared in onCreate. When it is true, whichever of refreshAdapter and onServiceConnected
     * first sees both a playlist and a service starts track 0 and clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over a retained instance for a configuration change, and cleared
     * again in onPause.
     */
    private boolean resumedFromRetain;
    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable is its only
     * query here.
     */
    private static MivorioActivity.ParentChecker licenseChecker = new MivorioActivity.ParentChecker();
    /**
     * Found lazily by setTimeText. It is also the view that progressRunnable is posted on and the
     * view that blinkHelper hides and shows while paused.
     */
    private TextView currentTimeView;
    /**
     * Found lazily only by resetProgress and set back to null in onStop, so until resetProgress
     * runs again the progress code takes its text-only paths.
     */
    private SeekBar seekBar;

    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop; a null field means that receiver is not registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Holds the running info lookup so that the progress dialog's cancel listener and onDestroy
     * can cancel it; showTrackInfo clears it once a result arrives.
     */
    private TrackInfoTask trackInfoTask;
    /**
     * Cancelled and cleared in onStop, so a running cache pass stops before the next visible
     * period starts.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoTask trackInfoHandle;

    /**
     * Returning false tells the base activity not to apply its own window colour handling to this
     * screen.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * -1 means the theme id has not been read yet; onCreate fills it from AppUtils once. Both
     * share paths use it to look up the app name for the fallback text.
     */
    int themeId = -1;
    /**
     * Created with the activity, so the runnables it runs execute on the main thread;
     * showTrackInfo and the error paths of onPrepareDialog post through it to change dialogs from
     * task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Records the display rotation seen in onCreate, or stays -1 when no default display is
     * returned.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is consumed,
     * and reset to -1, by onServiceConnected or refreshAdapter, whichever first has both a
     * playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * Inflated fresh each time the info dialog is created. onPrepareDialog fills its rows and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Called by the base activity to install this screen's layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * False marks this as a list screen rather than a detail screen for the base activity's
     * navigation.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Parent activity class names are read from a resource array, so the list can change without
     * code edits.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The base activity asks this to decide whether the parent can be reached; the shared static
     * checker answers for the given key.
     */
    @Override
    protected boolean isParentReachable() {
        return licenseChecker.isReachable(this, "material");
    }

    /**
     * The type and title labels below tag every analytics event that the base activity records for
     * this screen.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio71260_activity_title);
    }

    /**
     * Starts as STREAM and is replaced in every onStart with the player type stored in
     * PodcastPreferences.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * Builds the controls, list and restored state, then picks the playlist source. The
     * saved-state restore has to come before the playlist choice, because showingTrackInfo and
     * restoringTrackInfo decide the cache age given to startPlaylistLoad.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio71260_activity_title);
        // The radio control bar is inflated into the music_controls stub here rather than being
        // part of the main layout.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if ( controlsStub != null ) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id it has in radio_controls instead of taking
            // an id from the stub.
            controlsStub.setInflatedId(View.NO_ID);
            // If inflation gives no view, the stub is hidden so it takes no space.
            if ( controlsStub.inflate() == null ) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if no earlier path has found it; the same lazy lookup is
        // used in updatePlayPauseButtons.
        if ( playButton == null ) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if ( playButton != null ) {
            playButton.setOnClickListener(this);
        }
        if ( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if ( pauseButton != null ) {
            pauseButton.setOnClickListener(this);
        }
        if ( stopButton == null ) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if ( stopButton != null ) {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip a full relayout when items change, which matters
        // because broadcasts call notifyDataSetChanged often.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if ( themeId == -1 ) {
            themeId = AppUtils.getThemeId(this);
        }
        // Becomes true when the saved state shows the info dialog open or a lookup in progress;
        // either case makes the load below accept no cached playlist age.
        boolean restoringTrackInfo;
        if ( savedInstanceState != null ) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // lastBadHtml is restored so isHtmlChanged gives the same answers as before the
            // restart.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A lookup that was running at save time is kept here so that onPrepareDialog can
            // start it again when the progress dialog is recreated.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if ( pendingTrackItem != null ) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // The scroll offset is applied in onPrepareDialog once the restored info dialog has a
            // description.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Rewrites the status line from the saved text so the title is visible before the
            // service reconnects.
            if ( statusText != null ) {
                setTrackTitle(statusText);
            }
            // A spinner request made before the menu existed is kept so that onCreateOptionsMenu
            // can show it.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if ( intent != null ) {
            // The extra is read only on a fresh start. Example: launched with AutoPlayTrack 2
            // gives 2, but after a rotation savedInstanceState is non-null and the value is -1, so
            // the same intent does not restart playback.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is idle, this activity decides the source; when it is already loading
        // or expanding, no new request is sent and only the flags and spinner are set up.
        if ( !Radio71260_PlaylistManager.isLoadingOrExpanding(this) ) {
            // Whether the playlist must go through the manager is decided from the track type and
            // file arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio71260_track_types, R.array.Radio71260_track_files);
            if ( playlistExpandable ) {
                // needRefreshAction keeps the refresh item in the options menu for manager-driven
                // playlists.
                needRefreshAction = true;
                // Accept a cached playlist up to a day old unless track info is being restored
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Builds the playlist synchronously from the four string arrays, with the shuffle
                // mode taken from saved preferences and repeat turned off, and shows it at once;
                // no manager broadcast follows in this path.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio71260/radio_playlist_8";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Radio71260_track_files,
                        R.array.Radio71260_track_titles,
                        R.array.Radio71260_track_descriptions,
                        R.array.Radio71260_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = currentPlaybackMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // Records which activity class owns the playlist.
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // After a restart these flags were already restored from the Bundle, so they are
            // recomputed only on a fresh start.
            if ( savedInstanceState == null ) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio71260_track_types,
                        R.array.Radio71260_track_files);
            }
            // If the manager is still expanding, the spinner is requested; showRefreshSpinner
            // defers it through startProgressWhenReady until the menu exists.
            if ( Radio71260_PlaylistManager.isExpanding(this) ) {
                showRefreshSpinner();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if ( defaultDisplay != null ) {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyToolbarTheme use the theme's primary colour until onToolbarSwatchReady
        // provides a real one.
        applyToolbarTheme(-1);
    }

    /**
     * Handles the manager's LOADED, NOT_LOADED, EXPANDED, SAVED and ERROR broadcasts; only
     * registered between onStart and onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app385832.Radio71260.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Update the service's playlist if it has none or the same one
                boolean updateService = false;
                if ( audioService != null ) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ( servicePlaylist == null || servicePlaylist.isSameAs(playlist) ) {
                        updateService = true;
                    }
                }

                // Repeat is forced off and shuffle taken from preferences, so whatever modes were
                // stored in the loaded file are replaced.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentPlaybackMode();
                // The manager leaves its result in a static slot; a null result leaves the current
                // playlist and UI untouched.
                Playlist newPlaylist = Radio71260_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current track position over into the new object and
                    // hands it to the service before the list is redrawn.
                    mergeWithServicePlaylist(playlist);
                    refreshAdapter();
                    // Writes the loaded playlist straight back through the manager.
                    savePlaylist();
                    if ( updateService ) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Restores title, time and button state, and resumes the paused blink when the
                    // service is paused on this playlist.
                    updatePlaybackUi();
                    if ( audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused ) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev396765.app385832.Radio71260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that it loaded nothing, the playlist is rebuilt from
                // resources through expandPlaylist.
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app385832.Radio71260.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Update the service's playlist if it has none or the same one
                boolean updateService = false;
                if ( audioService != null ) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ( servicePlaylist == null || servicePlaylist.isSameAs(playlist) ) {
                        updateService = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentPlaybackMode();
                Playlist newPlaylist = Radio71260_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeWithServicePlaylist(playlist);
                    refreshAdapter();
                    if ( updateService ) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when no playlist came back, so a failed expansion
                // does not leave it running.
                hideRefreshSpinner();
            } else if ("com.mivorio.dev396765.app385832.Radio71260.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev396765.app385832.Radio71260.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name; valueOf throws IllegalArgumentException for
                // a name that is not in PlaylistStatus.
                final String statusName = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
                if ( statusName != null ) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch ( status ) {
                        // Only an expansion error stops the spinner; other errors leave the UI as
                        // it is.
                        case ERROR_EXPANDING: {
                            hideRefreshSpinner();
                            break;
                        }
                        default: {
                            break;
                        }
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

    /**
     * Turns AudioService broadcasts into control updates. Every action is ignored while the
     * service's playlist is not this activity's one, so a different screen's playback cannot
     * change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( !isPlayingThisPlaylist() ) {
                return;
            }
            if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name and is turned back into the enum with valueOf.
                switch ( AudioService.PlaybackState.valueOf(stateName) ) {
                    // Preparing resets the progress display to 0:00 and shows the pause button
                    // before any audio has started.
                    case Preparing: {
                        if ( audioService != null ) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if ( seekBar != null ) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    // On stop the title is blanked, unless it already shows the no_track text, so
                    // a stale station name does not stay on screen.
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ( statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // updatePlaybackUi restarts the once-a-second progress poll for the playing
                    // track.
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // The elapsed time blinks while paused, until Preparing, Playing or Stopped
                    // stops it.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every state change redraws the rows so the adapter can show the new state on the
                // current track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The service pushes the position in SEEK_POSITION; the seek bar is moved only when
            // one has been found, and the time text is updated either way.
            if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
                if ( seekBar != null ) {
                    int pos = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                    return;
                }
                int pos = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(pos));
                return;
            }
            // A null or empty text becomes the no_track string. A real text is replaced by an
            // empty one while the service is stopped and the title shows a station. Example:
            // stopped, title "Station A", new text "X" leads to an empty title.
            if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
                if ( text != null && text.length() != 0 ) {
                    if ( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // Only ERROR reaches the body, which shows the service's message in the title line;
            // TRACK_CHANGED changes nothing here.
            if ( !"com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action) ) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
                if ( errorMessage != null ) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Set from the binder in onServiceConnected and set back to null in onDestroy; the code checks
     * it for null before use.
     */
    private AudioService audioService;
    private boolean cacheBound;
    /**
     * Set by cacheConnection. While it is null, the cache context actions fall back to starting
     * AudioCacheService with an intent instead.
     */
    private AudioCacheService audioCacheService;
    // Blinks the elapsed time while playback is paused
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if ( currentTimeView != null ) {
                if ( trackInfoToggle ) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                trackInfoToggle = !trackInfoToggle;
            }
        }
    });
    /**
     * Both are set up in onCreate; scroll save and restore go through layoutManager.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when a spinner was asked for before the refresh menu item existed; onCreateOptionsMenu
     * shows it and clears the flag.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item at all.
     */
    private boolean needRefreshAction;
    /**
     * Null when the menu has not been built or has no refresh item; the spinner helpers check it
     * first.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while the info dialog is meant to be visible. It is saved in the Bundle and cleared by
     * the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by applyTrackInfo, read by onPrepareDialog and saved in the
     * Bundle so a recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoDescription;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    /**
     * Item whose details are being fetched; non-null only while the progress dialog and its task
     * are active.
     */
    AudioItem pendingTrackItem;

    /**
     * Uri that isHtmlChanged treats as unchanged; each completed lookup clears it. It is volatile,
     * so a write on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;

    /**
     * Mirrors the title text so it can be saved in the Bundle and compared with no_track.
     */
    private String statusText;
    /**
     * Polls the service for the position and posts itself again one second later while the service
     * is still playing, so the loop ends by itself after a pause or stop. A position of -1 shows
     * 0:00. The seek bar is used as the posting view when present, otherwise currentTimeView.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    private Playlist playlist;

    /**
     * requestCode picks the sound type (1 ringtone, 2 notification, 3 alarm) and position the
     * playlist row. Both are stored so that the permission callbacks can finish the job. When
     * storage permission is already granted, the sound is set at once and the pending pair is
     * cleared.
     */
    private void checkAndSetSound(int requestCode, int position) {
        pendingPermissionType = requestCode;
        pendingSoundType = position;

        if (ContextCompat.checkSelfPermission(Radio71260.this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio71260.this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // The pending request code is reused as the permission request code,
                            // so onRequestPermissionsResult receives the same 1, 2 or 3.
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Request the permission
                                ActivityCompat.requestPermissions(Radio71260.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                // Any answer other than OK drops the pending pair, so a later
                                // permission result cannot act on a stale row.
                                pendingPermissionType = -1;
                                pendingSoundType = -1;
                                break;
                            }
                        }
                    }
                };
                // Dismissing the dialog with back also drops the pending pair.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingSoundType = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // No explanation needed, request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                case 1: {
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingPermissionType = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * Asks the manager to load the stored playlist file; maxAgeMilliSecs limits how old a stored
     * copy may be, and 0 was passed by onCreate when track info was being restored. The answers
     * arrive as broadcasts handled by PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71260.PlaylistManager.action.LOAD", null, Radio71260.this, Radio71260_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71260_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Called from a lookup listener. It clears the task and pending item first, then posts the
     * dialog work to the main-thread handler. Removing ALERT_DIALOG makes the next info request
     * build a new progress dialog, whose onPrepareDialog starts a new lookup.
     */
    private void showTrackInfo(final AudioItem ai, final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Clear this dialog so it can be rebuilt
                    removeDialog(ALERT_DIALOG);

                    applyTrackInfo(ai, streamInfo);
                    // A new result always opens at the top of the description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    // The analytics label depends on whether the uri differs from lastBadHtml.
                    Analytics.trackEvent("Radio", "Show Track Info", isHtmlChanged(ai.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to the activity's playlist and to the service's copy, then stores
     * it under PLAYLIST_MODE, which currentPlaybackMode reads before anything else. commit writes
     * synchronously, so the value is stored before the toast shows.
     */
    private void setPlaybackMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if ( audioService != null ) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sends the repeat mode to the service, sets it on the activity's playlist and stores it under
     * REPEAT_MODE in the same preferences file.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if ( audioService != null ) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Fills the trackInfo fields that the info dialog shows. With no stream data only the item
     * title is used and the stream section stays empty. Otherwise the song title is appended after
     * a blank line, for example "Station" and "Tune" give "Station", an empty line, then "Tune",
     * and the stream section lists status, listeners, peak, maximum and bitrate, one per line.
     * Artist, album and year are emptied so onPrepareDialog hides those rows.
     */
    private void applyTrackInfo(AudioItem item, StreamInfo streamInfo) {
        if (streamInfo == null || streamInfo == StreamInfo.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            final String LINE_SEPARATOR = System.getProperty("line.separator");
            if (streamInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + LINE_SEPARATOR + LINE_SEPARATOR + streamInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // A status value of 0 selects the offline text; any other value selects online.
            String status = getString(streamInfo.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online);
            String currentListeners = getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
            String peakListeners = getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
            String maxListeners = getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate, streamInfo.bitrate);
            trackInfoShoutcast = status + LINE_SEPARATOR +
                    currentListeners + LINE_SEPARATOR +
                    peakListeners + LINE_SEPARATOR +
                    maxListeners + LINE_SEPARATOR +
                    bitrate;
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers dismissal by back or outside touch.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener onClickListener,
                                   final DialogInterface.OnCancelListener onCancelListener) {
        Dialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();
        dialog.show();
    }

    /**
     * On connect, the service instance is taken from the binder's serviceRef and checked for null
     * before use. The UI is refreshed first, then the playlists are reconciled, and only then is
     * any pending autoplay started, so playTrackAt sees the final playlist.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if ( audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused ) {
                startBlinking();
            }
            // If a playlist is ready, but the audio service startup hasn't been processed yet, do that now
            if ( playlist != null && audioService != null ) {
                // Give the service our playlist, or adopt its copy if it is the same one
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one receives this activity's playlist. A
                // service already holding the same playlist keeps its copy and the activity adopts
                // it, so the current index and state come from the service.
                if (servicePlaylist == null || servicePlaylist.size() == 0 ) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if ( playlist.isSameAs(servicePlaylist) ) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    // Show the service's copy of the playlist
                    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit AutoPlayTrack index takes priority over autoPlayPending; both are
                // cleared so the autoplay happens once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }

                if ( autoPlayPending ) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service is told which data file is current and asked to merge in and
     * delete this screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Radio71260_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            trackInfoHandle = null;
        }
    };

    /**
     * Does nothing unless the service is playing this playlist. The title is rewritten only when
     * trackTitleView is null, which playTrackAt and onStop arrange. The progress poll is removed
     * before it is posted, so repeated calls keep one one-second loop instead of stacking several.
     */
    private void updatePlaybackUi() {
        if ( audioService != null && isPlayingThisPlaylist() ) {
            if ( audioService.hasTrack() ) {
                if ( trackTitleView == null ) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
            }
            if ( audioService.hasTrack() ) {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Forcing the view visible after stopping keeps the time from being left hidden halfway
     * through a blink.
     */
    private void stopBlinking() {
        if ( blinkHelper != null && currentTimeView != null ) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if ( blinkHelper != null ) {
            blinkHelper.start();
        }
    }

    /**
     * Finds the seek bar lazily, then shows position 0 and 0:00.
     */
    private void resetProgress() {
        if ( seekBar == null ) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if ( seekBar != null ) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * The playlist is put into the manager's static slot before the SAVE intent is sent, so it is
     * already there when the service handles the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71260.PlaylistManager.action.SAVE", null, Radio71260.this, Radio71260_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71260_playlist.json");
        Radio71260_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A background pass that brings the cache service's records in line with the files on disk and
     * the player state. It returns true when any record changed, and onPostExecute then redraws
     * the list. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio71260 activity;

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean retval = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // wifiConnected holds NetworkState.isStorageReadable(); when it is false no file
                // check runs, so each downloaded record is treated as missing. canDownload comes
                // from NetworkState.isConnected().
                boolean wifiConnected = NetworkState.isStorageReadable();
                boolean canDownload = NetworkState.isConnected();
                AudioItem currentItem = null;
                if (activity.audioService != null) {
                    // When the service is on another playlist, AudioItem.empty() is compared
                    // instead of the service's item. The playback-state writes below require both
                    // isCurrentPlaylist and isCurrentTrack.
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (isCurrentPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int nCount = activity.playlist.size();
                    for (int i = 0; i < nCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);

                            // A record flagged as downloaded whose file is missing or unreadable
                            // loses the flag.
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    boolean validDownload = false;
                                    if (wifiConnected && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filename = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(filename);
                                        if (file.exists()) {
                                            validDownload = true;
                                        }
                                    }
                                    if (!validDownload) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        retval = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean validDownload = false;
                                    if (wifiConnected && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filename = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(filename);
                                        if (file.exists()) {
                                            validDownload = true;
                                        }
                                    }
                                    if (validDownload) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    retval = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when the network is
                                // connected, and never for live streams or items that cannot be
                                // downloaded.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrentTrack) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        retval = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the service's own state.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    retval = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    retval = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the file checks run and no playback states
                    // are written.
                    int nCount = activity.playlist.size();
                    for (int i = 0; i < nCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    boolean validDownload = false;
                                    if (wifiConnected && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filename = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(filename);
                                        if (file.exists()) {
                                            validDownload = true;
                                        }
                                    }
                                    if (!validDownload) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        retval = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean validDownload = false;
                                    if (wifiConnected && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filename = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(filename);
                                        if (file.exists()) {
                                            validDownload = true;
                                        }
                                    }
                                    if (validDownload) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    retval = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return retval;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled pass, or one that changed nothing, does not redraw the list.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * These flags gate the same actions in both onCreateTrackContextMenu and
     * onContextItemSelected; with the values here only track info and share are offered.
     */
    private boolean alarmMenuEnabled = false;
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionVisible = true;
    /**
     * TRACK_INFO_DIALOG is the details sheet and ALERT_DIALOG the progress dialog shown while a
     * lookup runs.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int ALERT_DIALOG = 3;
    /**
     * Setting this to null is also a signal: updatePlaybackUi rewrites the title only while it is
     * null.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Visibility phase for the blink runnable.
     */
    private boolean trackInfoToggle = false;
    /**
     * -1 in either field means no sound action is waiting for a permission.
     */
    private int pendingPermissionType = -1;
    private int pendingSoundType = -1;
    /**
     * bindRequested stops onStart from binding twice before the connection arrives, and together
     * with serviceBound it tells onStop whether unbindService is needed.
     */
    private boolean bindRequested = false;
    private boolean serviceBound = false;
    /**
     * Private mode is used for both preference files this activity opens.
     */
    private final static int PREF_MODE_DEFAULT = Context.MODE_PRIVATE;

    /**
     * The group id picks the action, and the item id carries the list position, as set in
     * onCreateTrackContextMenu. Groups 1 to 3 reuse their numbers as request codes in checkAndSetSound
     * and onRequestPermissionsResult, so all three places must stay in step. An item id of -1 goes
     * to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int listItem = item.getItemId();
        if ( listItem == -1 ) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1: { // Set as Ringtone
                if ( !ringtoneMenuEnabled ) {
                    break;
                }
                // Without write-settings access the settings screen comes first; onActivityResult
                // then continues with checkAndSetSound.
                if ( canWriteSettings() ) {
                    checkAndSetSound(1, listItem);
                } else {
                    requestWriteSettingsPermission(1, listItem);
                }
                break;
            }
            case 2: { // Set as Notification Sound
                if ( !notificationMenuEnabled ) {
                    break;
                }
                if ( canWriteSettings() ) {
                    checkAndSetSound(2, listItem);
                } else {
                    requestWriteSettingsPermission(2, listItem);
                }
                break;
            }
            case 3: { // Set As Alarm Sound
                if ( !alarmMenuEnabled ) {
                    break;
                }
                if ( canWriteSettings() ) {
                    checkAndSetSound(3, listItem);
                } else {
                    requestWriteSettingsPermission(3, listItem);
                }
                break;
            }
            case 4: { // Share
                if ( !shareMenuEnabled ) {
                    break;
                }
                // Builds the share text from the row's item and falls back to the app-name text
                // when that is empty.
                String sharedText = null;
                if ( playlist != null ) {
                    AudioItem ai = playlist.getItem(listItem);
                    if ( ai != null ) {
                        sharedText = buildNowPlayingText(ai);
                        if ( sharedText.length() == 0 ) {
                            sharedText = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                        }

                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);

                        if ( shareIntent != null ) {
                            startActivity(shareIntent);
                        }
                    } else {
                        Toast.makeText(Radio71260.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Radio71260.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Builds a PLAY intent for the service with the row index, player type, playlist id
            // and manager prefix, plus a pending LOAD intent, and wraps it in a PendingIntent that
            // the cache service fires after downloading with autoplay on. Each PendingIntent gets
            // its own RequestCodes.next() value, so the system does not merge the two.
            case 11: { // Play and Cache (Start audio service - it will do this)
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem(listItem);
                    if ( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() ) {
                        int requestCode = RequestCodes.next();
                        Playlist sendPlay = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY", null, Radio71260.this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", listItem);
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                        if ( sendPlay != null ) {
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", sendPlay.id);
                        }
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX", Radio71260_PlaylistManager.getActionPrefix());
                        if ( title != null && !title.isEmpty() ) {
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", title);
                        }
                        Intent sendLoad = Radio71260_PlaylistManager.createLoadIntent(Radio71260.this, "Radio71260_playlist.json");
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Radio71260.this, RequestCodes.next(), sendLoad, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(Radio71260.this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // With no bound cache service, the same request is sent as a DOWNLOAD
                            // intent carrying the uri, autoplay true and the pending play intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio",
                                    "Play",
                                    "Radio71260");
                        } else {
                            Toast.makeText(Radio71260.this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Stores the item and shows the progress dialog; onPrepareDialog for ALERT_DIALOG
            // starts the lookup.
            case 6: { // Track info
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem(listItem);
                    if ( audioItem != null ) {
                        pendingTrackItem = audioItem;
                        showDialog(ALERT_DIALOG);
                    }
                }
                break;
            }
            // Only queues the download, with autoplay off, and lets the cache service's queue
            // decide when it runs.
            case 12: { // Cache (Add to cache queue - this lets the queue logic work)
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem(listItem);
                    if ( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() ) {
                        if ( audioCacheService != null ) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD",
                                                            null,
                                                            Radio71260.this.getApplicationContext(),
                                                            AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            // Cancels the download for this row's uri; it needs the bound cache service.
            case 13: { // Update from cache
                if ( playlist != null && audioCacheService != null ) {
                    AudioItem audioItem = playlist.getItem(listItem);
                    if ( audioItem != null ) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: { // Play
                playTrackAt(listItem);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio",
                        "Play",
                        "Radio71260");
                break;
            }
            // Pause and stop act only when this row is the current track of the playlist the
            // service is playing.
            case 16: { // Pause
                if (audioService != null && playlist != null ) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean isCurrentPlaylist = playlist.isSameAs(servicePlaylist);
                    boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(listItem);
                    if ( isCurrentPlaylist && isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio71260.this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }
            case 17: { // Stop
                if (audioService != null && playlist != null ) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean isCurrentPlaylist = playlist.isSameAs(servicePlaylist);
                    boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(listItem);
                    if ( isCurrentPlaylist && isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio71260.this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }
            // When the row is the service's current track, playback is stopped before its cached
            // progress is reset to 0. Any other row just has its progress reset. wasPlaying is
            // true whenever a reset happened, which triggers the redraw.
            case 18: { // Delete from cache
                if (audioService != null && playlist != null ) {
                    boolean wasPlaying = false;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean isCurrentPlaylist = playlist.isSameAs(servicePlaylist);
                    boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(listItem);
                    if ( isCurrentPlaylist && isCurrentTrack ) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if ( audioCacheService != null ) {
                            audioCacheService.setProgress(playlist.getUri(listItem), 0);
                        }
                        wasPlaying = true;
                    } else if ( audioCacheService != null ) {
                        audioCacheService.setProgress(playlist.getUri(listItem), 0);
                        wasPlaying = true;
                    }
                    if ( wasPlaying ) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached file directly through the cache service, or with a DELETE intent
            // when it is not bound.
            case 19: { // Uncache
                if ( playlist != null ){
                    AudioItem audioItem = playlist.getItem(listItem);
                    if ( audioItem != null ) {
                        if ( audioCacheService != null ) {
                            audioCacheService.deleteFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE",
                                    null,
                                    Radio71260.this.getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            // Any group not handled above goes to the superclass.
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * A named preferences file for the playback modes, separate from the activity-private file
     * that getPreferences uses for the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", PREF_MODE_DEFAULT);
    }

    /**
     * Saved preference first, then the activity's playlist, then the service, then SEQUENTIAL.
     * Example: a stored "SHUFFLE" gives SHUFFLE whatever the playlist holds. valueOf throws for a
     * stored name that is not a ShuffleMode.
     */
    private Playlist.ShuffleMode currentPlaybackMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode retval = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if ( retval == null ) {
            if (playlist != null) {
                retval = playlist.shuffleMode;
            } else if (audioService != null) {
                retval = audioService.getShuffleMode();
            } else {
                retval = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return retval;
    }

    /**
     * Keeps or removes the share and refresh items from the current flags. The refresh item is
     * kept in refreshMenuItem so the spinner helpers can expand it, and a spinner requested before
     * the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // Inflate the menu items for use in the action bar
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        MenuItem item = null;
        if ( shareOptionVisible ) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if ( needRefreshAction ) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if ( startProgressWhenReady ) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Expands the refresh item's action view as the spinner. Before the menu exists, the request
     * is remembered in startProgressWhenReady instead.
     */
    private void showRefreshSpinner() {
        if ( refreshMenuItem != null ) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears a deferred request too, so a menu built later does not show a spinner that is no
     * longer wanted.
     */
    private void hideRefreshSpinner() {
        if ( refreshMenuItem != null ) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Loads the content ad again into the same container when the base activity signals a delayed
     * load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The position of default in the switch does not matter; Java matches the two case labels
     * first.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch ( id ) {
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
            // The view is inflated fresh each time and kept in trackInfoView for onPrepareDialog
            // and onSaveInstanceState. OK and cancel clear showingTrackInfo, so a later restart
            // does not reopen the dialog.
            case TRACK_INFO_DIALOG: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            // An indeterminate progress dialog for the lookup. Cancelling it cancels the task and
            // removes the dialog, so the next request builds a new one and onPrepareDialog starts
            // a new lookup.
            case ALERT_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(ALERT_DIALOG);
                        }
                    }
                });
                break;
            }
        }
        return dialog;
    }

    /**
     * For the info dialog it fills every section from the trackInfo fields; for the progress
     * dialog it starts the lookup that ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch ( id ) {
            case TRACK_INFO_DIALOG: {
                // The rows are filled only while the dialog is meant to show and its view exists.
                if ( showingTrackInfo && trackInfoView != null ) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String displayTitle;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            displayTitle = trackInfoTitle;
                        } else {
                            displayTitle = getString(R.string.track_has_no_title);
                        }
                        textView.setText(displayTitle);
                    }

                    // Each optional section follows the same rule: heading, divider and text are
                    // shown together when the field has text and hidden together when it is null
                    // or empty.
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // The scroll is posted so that it runs after the new text has been
                            // laid out; otherwise a restored offset could exceed the current
                            // content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // Picks the lookup by item type: live streams use ShoutcastInfoTask, assets use
            // AssetInfoTask with a file descriptor, and other items use StreamInfoTask. Each
            // listener clears lastBadHtml and passes the result to showTrackInfo.
            case ALERT_DIALOG: {
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream whose uri equals lastBadHtml skips the network lookup and
                        // shows its details with empty stream data straight away.
                        if (isHtmlChanged(item.uri)) {
                            pendingTrackItem = item;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(StreamInfo streamInfo) {
                                    lastBadHtml = null;
                                    showTrackInfo(item, streamInfo);
                                }
                            };
                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo streamInfo) {
                                lastBadHtml = null;
                                showTrackInfo(item, streamInfo);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String uri = item.uri;
                                // A non-empty playlist folder is put in front of the asset path.
                                // Example: folder "radio" and uri "a.mp3" open "radio/a.mp3".
                                String dataFolder = playlist != null ? playlist.folder : null;
                                if (dataFolder != null && !"".equals(dataFolder)) {
                                    uri = dataFolder + "/" + uri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(uri);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ie) {
                                // If the asset cannot be opened, the task and pending item are
                                // cleared and the dialog removal and toast are posted to the
                                // handler rather than run inside dialog preparation.
                                ie.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(ALERT_DIALOG);
                                            Toast.makeText(Radio71260.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask mediaTask = new StreamInfoTask(listener);
                            trackInfoTask = mediaTask;
                            mediaTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, the dialog is removed from a posted runnable and an
                    // error event is logged.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(ALERT_DIALOG);
                                Toast.makeText(Radio71260.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    Analytics.trackEvent("Radio",
                            "Show Track Info",
                            "Error (AudioItem null)");
                }
                break;
            }
        }
    }

    /**
     * Keeps statusText in step with the view so the saved title and the no_track comparisons match
     * what is shown.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if ( trackTitleView == null ) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if ( trackTitleView != null ) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Finds the time view lazily, so it works before and after onStop releases other view
     * references.
     */
    private void setTimeText(String text) {
        if ( currentTimeView == null ) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if ( currentTimeView != null ) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Example: title "T" with album "A", artist "R" and year "Y" gives "T (A, R, Y)". Without an
     * album it gives "T (R, Y)". With an empty title the URI is used alone. A non-empty result is
     * then put into the listening_to format.
     */
    private String buildNowPlayingText(AudioItem ai) {
        String sharedText = "";
        if ( ai != null ) {
            String title = ai.title;
            String description = ai.uri;
            if ( title != null && title.length() > 0 ) {
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;
                String album = ai.album;
                String artist = ai.artist;
                String year = ai.year;
                if ( album != null && album.length() > 0 ) {
                    hasAlbum = true;
                }
                if ( artist != null && artist.length() > 0 ) {
                    hasArtist = true;
                }
                if ( year != null && year.length() > 0 ) {
                    hasYear = true;
                }
                if ( hasAlbum || hasArtist || hasYear ) {
                    title += " (";
                    if ( hasAlbum ) {
                        title += album;
                        if ( hasArtist ) {
                            title += ", " + artist;
                        }
                        if ( hasYear ) {
                            title += ", " + year;
                        }
                    } else if ( hasArtist ) {
                        title += artist;
                        if ( hasYear ) {
                            title += ", " + year;
                        }
                    } else if ( hasYear ) {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items also get their uri after the title.
                if ( ai.isRemote() ) {
                    if ( title.length() > 0 ) {
                        title += " ";
                    }
                    title += ai.uri;
                }

                sharedText = title;
            } else {
                // With no title, the uri alone is used when it is non-empty.
                if ( description != null && description.length() > 0 ) {
                    sharedText = ai.uri;
                }
            }
        }
        if ( sharedText.length() > 0 ) {
            sharedText = getString(R.string.listening_to, sharedText);
        }
        return sharedText;
    }

    /**
     * Checks that external storage is mounted, that a playlist exists and that the position is
     * valid, then refuses live streams and refuses ringtones on devices without telephony. Only
     * then is SetRingtoneService started with the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAsSound(int position, int type) {
        if ( isExternalStorageMounted() ) {
            if (playlist != null) {
                AudioItem item = null;
                if ( playlist.isValidIndex(position) ) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if ( item.type.isLiveStream() ) {
                        Toast.makeText(Radio71260.this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if ( !hasTelephony() && type == RingtoneManager.TYPE_RINGTONE ) {
                        Toast.makeText(Radio71260.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneService = new Intent(Radio71260.this, SetRingtoneService.class);
                        ringtoneService.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneService.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneService.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneService);
                    }
                } else {
                    Toast.makeText(Radio71260.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio71260.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio71260.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The playing flag counts only when the service is playing this playlist; exactly one of the
     * play and pause buttons is then visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingThisPlaylist();

        if ( playButton == null ) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if ( playButton != null ) {
            if ( playing ) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if ( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if ( pauseButton != null ) {
            if ( playing ) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the index on the playlist, takes the item through the adapter, and when both the item
     * and the service exist, gives the service the playlist and a PLAY intent with the index.
     * trackTitleView is cleared so the next updatePlaybackUi rewrites the title. The same intent
     * is used to bind when no binding exists yet.
     */
    private void playTrackAt(int position) {
        if ( playlist != null ) {
            playlist.setCurrentIndex(position);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", position);
            startService(playIntent);
            trackTitleView = null;
            if ( !serviceBound ) {
                bindRequested = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int nameResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                nameResId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                nameResId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                nameResId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }
        return getString(nameResId);
    }

    /**
     * Lower-cases the type label and appends "_event", giving "radio_event".
     */
    private static String getEventName() {
        String retval = "Radio".toLowerCase() + "_event";
        return retval;
    }

    /**
     * One Toast is reused, so repeated taps replace its text instead of queueing several toasts.
     */
    private void showToast(String message) {
        if ( message != null && message.length() > 0 ) {
            if ( toast == null ) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if ( toast != null ) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * Puts an empty playlist with this screen's name and modes into the manager's static slot,
     * then sends EXPAND with the four resource array ids and the file name. SAVE_AFTER_EXPANDING
     * asks the manager to store the result. The spinner runs until EXPANDED or ERROR_EXPANDING
     * arrives.
     */
    private void expandPlaylist() {
        {
            Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71260.PlaylistManager.action.EXPAND",
                    null, getApplicationContext(), Radio71260_PlaylistManager.class);
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.name = "Radio71260/radio_playlist_8";
            builder.source = Playlist.PlaylistSource.AUTOMATIC;
            builder.shuffleMode = currentPlaybackMode();
            builder.repeatMode = Playlist.RepeatMode.OFF;
            builder.ownerClassName = this.getClass().getName();
            Radio71260_PlaylistManager.setCurrentPlaylist(builder.build());
            intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", R.array.Radio71260_track_files);
            intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio71260_track_titles);
            intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio71260_track_descriptions);
            intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio71260_track_types);
            intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71260_playlist.json");
            intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshSpinner();
        }
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then restores the
     * scroll position. If a service is connected, it also runs any pending autoplay.
     */
    private void refreshAdapter() {
        if ( recyclerView == null ) {
            return;
        }
        if ( recyclerView.getAdapter() == null ) {
            recyclerView.setAdapter(new TrackListAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio71260));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if ( adapter != null ) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        // If audio service is ready to play, start playback if that was the reason for launch
        if ( playlist != null && audioService != null ) {
            if ( autoPlayTrack >= 0 ) {
                boolean isSoundChange = true;
                Playlist loadingPlaylist = playlist;
                Playlist servicePlaylist = audioService.getPlaylist();
                // isSoundChange is true when the service already holds this same playlist.
                isSoundChange = loadingPlaylist.isSameAs(servicePlaylist);
                // Example: autoPlayTrack 2 with the service stopped plays track 2. If the service
                // is paused on this same playlist, nothing plays, but autoPlayTrack is still
                // cleared so it never fires later.
                if ( audioService.isStopped() ) { // Nothing playing yet
                    playTrackAt(autoPlayTrack);
                } else if ( audioService.isPaused() ) { // Paused on another playlist: start this one
                    if ( !isSoundChange ) {
                        playTrackAt(autoPlayTrack);
                    }
                }
                autoPlayTrack = -1;
            } else if ( autoPlayPending ) {
                boolean isSoundChange = true;
                Playlist loadingPlaylist = playlist;
                Playlist servicePlaylist = audioService.getPlaylist();
                isSoundChange = loadingPlaylist.isSameAs(servicePlaylist);
                if ( audioService.isStopped() ) { // Nothing playing yet
                    playTrackAt(0);
                } else if ( audioService.isPaused() ) { // Paused on another playlist: start this one
                    if ( !isSoundChange ) {
                        playTrackAt(0);
                    }
                }
            } else {
                // Neither autoplay request is pending, so autoPlayPending is left as it is.
                return;
            }
            autoPlayPending = false;
        }
    }

    // Keeps the service's current track when a loaded playlist replaces its copy
    private void mergeWithServicePlaylist(Playlist playlist) {
        // Playlist.prepare() runs before the comparison. If the service's playlist does not match
        // the field, it must at least be the same playlist, or the method returns without handing
        // anything to the service. The service's current index is kept while its item is the
        // service's current item; otherwise that item is looked up in the new list, first as an
        // item and then by uri. Example: index 4 no longer holds the current item, which is found
        // at 2, so index 2 is set.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null ) {
                Playlist.prepare();
                if ( !servicePlaylist.matches(this.playlist) ) {
                    if ( !servicePlaylist.isSameAs(playlist) ) {
                        return;
                    }
                    int position = servicePlaylist.getCurrentIndex();
                    if ( position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem()) ) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if ( currentItem != null ) {
                            position = playlist.indexOf(currentItem);
                            if ( position == -1 ) {
                                position = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    if ( playlist.isValidIndex(position) ) {
                        playlist.setCurrentIndex(position);
                    }
                }
                // The playback state is copied so that the rows can show whether the current track
                // is playing.
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reads the index saved by saveScrollPosition from the activity-private preferences, 0 when
     * none is stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(PREF_MODE_DEFAULT);
        if ( prefs != null ) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * True only when a service is connected, a playlist exists and isSameAs matches the two.
     */
    private boolean isPlayingThisPlaylist() {
        boolean retval = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
        return retval;
    }

    /**
     * Before API 23 (M) there is no runtime check for writing system settings, so it counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Play sends the playlist's current index, or 0 without a playlist. Pause and stop need only a
     * connected service. Previous and next go to the service when it plays this playlist;
     * otherwise they only move the local index and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if ( v == null ) {
            return;
        }

        switch ( v.getId() ) {
            case R.id.play: {
                if ( audioService != null ) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio",
                            "Play",
                            "Radio71260");
                }
                break;
            }

            case R.id.pause: {
                if ( audioService != null ) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }

            case R.id.stop: {
                if ( audioService != null ) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            case R.id.prev: {
                if ( isPlayingThisPlaylist() ) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if ( playlist != null ) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio71260.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }

            case R.id.next: {
                if ( isPlayingThisPlaylist() ) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if ( playlist != null ) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio71260.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }

            case R.id.indicator_shuffle: {
                // A tap on the shuffle indicator toggles shuffle play mode.
                if ( currentPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
                    setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }

            case R.id.indicator_repeat: {
                // A tap on the repeat indicator advances the repeat mode.
                Playlist.RepeatMode currentMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.RepeatMode repeatMode;
                switch ( currentMode ) {
                    case OFF: {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Negative positions are ignored; any other tap plays that row and logs a Play event.
     */
    @Override
    public void onTrackClick(int position) {
        if ( position < 0 ) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio",
                "Play",
                "Radio71260");
    }

    /**
     * Every entry uses the row position as its item id and the action number as its group, which
     * is how onContextItemSelected decodes them. The ringtone entry also needs a device with
     * telephony.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if ( item != null ) {
                menu.setHeaderTitle(item.title);
                menu.add(6, // Group
                        position, // Id
                        0, // Order
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Storage counts as usable only in the MEDIA_MOUNTED state; a read-only mount fails this
     * check.
     */
    private boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * A device that returns no TelephonyManager is treated as having telephony; otherwise any
     * phone type other than NONE counts.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return true;
        }
        boolean retval = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return retval;
    }

    /**
     * True for a non-null uri that differs from lastBadHtml. Example: with lastBadHtml null, every
     * non-null uri gives true.
     */
    private boolean isHtmlChanged(String uri) {
        boolean retval = uri != null && !uri.equals(lastBadHtml);
        return retval;
    }

    /**
     * Stores the pending action, then offers to open the system write-settings screen for the
     * package named in the URI, using request code 50, which onActivityResult checks for.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingPermissionType = requestCode;
        pendingSoundType = position;

        DialogInterface.OnClickListener goToSettingsListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Request the permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.mivorio.dev396765.app385832");
                        intent.setData(uri);
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingPermissionType = -1;
                        pendingSoundType = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingSoundType = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), goToSettingsListener, cancelListener);
    }

    /**
     * On returning from the settings screen the permission is checked again; if granted and an
     * action is pending, it continues with checkAndSetSound, otherwise the pending pair is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ( requestCode == 50 ) {
            if ( canWriteSettings() ) {
                if ( pendingPermissionType != -1 && pendingSoundType != -1 ) {
                    checkAndSetSound(pendingPermissionType, pendingSoundType);
                }
            } else {
                pendingPermissionType = -1;
                pendingSoundType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Request codes 1 to 3 come from checkAndSetSound. A granted result sets the stored row as
     * that sound type, and the pending pair is cleared afterwards whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                        setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                        setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionType = -1;
        pendingSoundType = -1;
    }

    /**
     * For manager-driven playlists, an EXPANDED status triggers a new expansion and a SAVED status
     * triggers a load that accepts a stored copy up to one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if ( playlistExpandable ) {
            AdManager.refresh();
            PlaylistStatus status = Radio71260_PlaylistManager.readStatus(this);
            if ( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
                return;
            }
            if ( status == PlaylistStatus.SAVED ) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Stores the list position every time the screen leaves the foreground, and clears
     * resumedFromRetain.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        resumedFromRetain = false;
    }

    /**
     * Saves the first fully visible row, 0 when none is fully visible, along with the playlist's
     * playback state name and current index.
     */
    private void saveScrollPosition() {
        if ( layoutManager != null ) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( listIndex == -1 ) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(PREF_MODE_DEFAULT);
            if ( prefs != null ) {
                SharedPreferences.Editor ed = prefs.edit();
                if ( ed != null ) {
                    ed.putInt("listIndex", listIndex);
                    if ( playlist != null ) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        resumedFromRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The dialog's scroll offset is read from the live
     * view so a recreated info dialog opens at the same place.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if ( pendingTrackItem != null ) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ( showingTrackInfo && trackInfoView != null ) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if ( scrollView != null ) {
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A swatch of -1 leaves the control bar colour unchanged; the text colour is still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int foregroundColor) {
        if ( swatchColor != -1 ) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if ( musicControls != null ) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(foregroundColor);
    }

    private int toolbarColor;
    private int foregroundColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    /**
     * A colour of -1 means use the toolbar theme's primary colour; if the theme attribute is
     * missing, the previous foregroundColor stays. The accent follows the foreground unless the
     * theme provides a secondary colour. The play, pause and stop icons and both text views are
     * then tinted.
     */
    private void applyToolbarTheme(int textColor) {
        if ( textColor == -1 ) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if ( themeId != 0 ) {
                int themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));

                textColor = themeColor;
                foregroundColor = textColor;
            }
        } else {
            foregroundColor = textColor;
        }
        accentColor = foregroundColor;

        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if ( themeId != 0 ) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), foregroundColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if ( textView != null ) {
            textView.setTextColor(foregroundColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if ( textView != null ) {
            textView.setTextColor(foregroundColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The three repeat items act only when a playlist exists. The shuffle items are applied
     * without marking the event handled, so the base class also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;

        switch (item.getItemId()) {
            case R.id.repeat_mode_all: {
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(Radio71260.this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                isHandled = true;
                break;
            }
            // With a track loaded in the service, the share text is its now-playing text, unless
            // that is the no_track string, followed by the uri for remote items. Otherwise the
            // playlist's current item is described. The app-name text is the fallback.
            case R.id.share: {
                String sharedText = "";
                if ( audioService != null && audioService.hasTrack() ) {
                    String title = audioService.getNowPlayingText();
                    if ( title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)) ) {
                        sharedText = getString(R.string.listening_to, title);
                    }
                    AudioItem ai = audioService.getCurrentItem();
                    if ( ai != null && ai.isRemote() ) {
                        if ( sharedText.length() > 0 ) {
                            sharedText = sharedText + " ";
                        }
                        sharedText = sharedText + ai.uri;
                    }
                } else {
                    if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
                        sharedText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if ( sharedText.length() == 0 ) {
                    sharedText = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", sharedText);

                startActivity(shareIntent);
                isHandled = true;
                break;
            }

            case R.id.stop: {
                if ( audioService != null ) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                isHandled = true;
                break;
            }

            // Saves the scroll position first, so refreshAdapter can return to it once the
            // expanded playlist arrives.
            case R.id.refresh: {
                saveScrollPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio",
                        "Refresh",
                        "Radio71260");
                Analytics.trackEvent("Radio",
                        "Refresh",
                        null);
                isHandled = true;
                break;
            }
        }
        return isHandled || super.onOptionsItemSelected(item);
    }

    /**
     * Binds to the audio service with a START intent unless a binding exists or has been
     * requested, registers the three local receivers, and refreshes the controls from whatever
     * service is already known.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        if ( !serviceBound && !bindRequested ) {
            bindRequested = true;
            Intent playIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
            bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if ( audioReceiver == null ) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if ( audioReceiver != null ) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if ( ringtoneReceiver == null ) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null ) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if ( playlistReceiver == null ) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev396765.app385832.Radio71260.PlaylistManager.broadcast.PLAYLIST_LOADED");
            ringtoneFilter.addAction("com.mivorio.dev396765.app385832.Radio71260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            ringtoneFilter.addAction("com.mivorio.dev396765.app385832.Radio71260.PlaylistManager.broadcast.PLAYLIST_SAVED");
            ringtoneFilter.addAction("com.mivorio.dev396765.app385832.Radio71260.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            ringtoneFilter.addAction("com.mivorio.dev396765.app385832.Radio71260.PlaylistManager.broadcast.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if ( playlistReceiver != null ) {
                broadcastManager.registerReceiver(playlistReceiver, ringtoneFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves a manager-driven playlist unless the manager is busy, cancels the cache pass, unbinds,
     * unregisters the receivers and stops the blink and progress loops. The title and seek bar
     * references are dropped, so they are looked up again on the next start.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio71260_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if ( cacheSyncTask != null ) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if ( serviceBound || bindRequested ) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if ( audioReceiver != null ) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if ( ringtoneReceiver != null ) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if ( playlistReceiver != null ) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if ( blinkHelper != null ) {
            blinkHelper.stop();
        }
        if ( currentTimeView != null ) {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    /**
     * Cancels any running lookup so its listener cannot show a dialog after the activity is gone.
     */
    @Override
    public void onDestroy() {
        if ( trackInfoTask != null ) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ( "com.mivorio.dev396765.app385832.SetRingtoneService.ERROR".equals(action) ) {
            }
        }
    }
}
