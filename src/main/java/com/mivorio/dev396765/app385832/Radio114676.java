/*
 * Shows a list of radio tracks and controls their playback through a bound AudioService, and the
 * service's local broadcasts keep the controls, title and time display in step. The playlist is
 * either built at once from resource arrays or, when the resources mark it as expandable, loaded,
 * expanded and saved by Radio114676_PlaylistManager, whose broadcasts replace the local playlist
 * and hand it to the playback service. onStart binds the service and registers the receivers, and
 * onStop unbinds and unregisters them. The service connection callback then pushes this playlist
 * to the service or adopts the service's copy, and runs any pending autoplay. Each track's context
 * menu can start an info loader, set a sound through SetRingtoneService after permission checks,
 * share, or act on AudioCacheService downloads.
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
 * Acts as the click listener for the playback buttons and as the track click and context-menu
 * listener for TrackListAdapter. Most of its state lives in fields that outlast single callbacks,
 * and the track-info and title fields also go through the saved-state bundle.
 */
public class Radio114676 extends MivorioActivity
        implements
        View.OnClickListener,
        TrackListAdapter.TrackClickListener,
        TrackListAdapter.ContextMenuListener {

    /**
     * Category passed to every Analytics.trackEvent call here; getActivityTypeForAnalytics also
     * returns it.
     */
    private static final String ANALYTICS_CATEGORY = "Radio";

    // Global context
    protected final static String activityType = "material";
    /**
     * Static, so every instance shares one checker; isParentReachable asks it about activityType.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private int toolbarColor;
    private static boolean firstRun = true;

    protected static final String TAG = "Radio114676";
    /**
     * File name given to the playlist manager for load, save and expand. It is also used to build
     * the load intent nested inside the download-and-play request.
     */
    protected static final String PLAYLIST_FILE = "Radio114676_playlist.json";

    // Dialogs
    protected static final int TRACK_INFO_DIALOG = 2;
    /**
     * Preparing this dialog is what starts the info loader for pendingItem, so pendingItem must be
     * set before showDialog(TRACK_INFO_BUSY_DIALOG) is called.
     */
    protected final static int TRACK_INFO_BUSY_DIALOG = 3;

    // Request codes
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Playlist
    private Playlist playlist;
    /**
     * -1 means not yet resolved; onCreate fills it from AppUtils, and the share texts use it to
     * look up the app name.
     */
    int themeId = -1;

    // Cache status sync
    private CacheSyncTask cacheTask;

    // Track info
    private View trackInfoView;
    /**
     * True while the info dialog should be on screen. The dialog's OK button and cancel clear it,
     * the bundle saves it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog's text. onSaveInstanceState reads it from the live
     * view, and onPrepareDialog applies it again once the description has been set.
     */
    int trackInfoScrollY;
    /**
     * Content of the info dialog, set by the loader callbacks just before showDialog. These fields
     * are saved and restored so a recreated dialog shows the same text; a null or empty value
     * hides that row.
     */
    String trackInfoDescription,
            trackInfoTitle,
            trackInfoArtist, trackInfoAlbum, trackInfoYear,
            trackInfoShoutcast;

    // Pending actions
    private int pendingRingtoneType = -1;
    /**
     * With pendingRingtoneType, keeps a set-sound request alive across the permission dialog and
     * the system settings screen. -1 means no request, and every outcome resets both fields to -1.
     */
    private int pendingItemIndex = -1;
    /**
     * Track whose info is being fetched. The bundle saves it, and onCreate treats a restored value
     * as an info fetch that was still running.
     */
    AudioItem pendingItem;
    /**
     * Loader now running for the busy dialog. Cancelling the busy dialog cancels it, and so does
     * onDestroy.
     */
    TrackInfoTask pendingLoader;
    /**
     * Stream URL compared by isNewHtml; the live-stream info loader runs only for a URL different
     * from this one. It is kept in the bundle under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * onStart overwrites this default with the player type stored in PodcastPreferences.
     */
    private PlayerType streamType = PlayerType.STREAM;

    //utility
    private Toast toast = null;
    /**
     * Tint for the control icons and text. applyThemeColor replaces this start value with the
     * toolbar theme color or the swatch color, and derives secondaryColor from it.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * True only between onServiceConnected and a disconnect or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so neither onStart nor playTrack binds a second time
     * before the connection arrives. onStop unbinds when either flag is set.
     */
    private boolean bindRequested = false;

    //services
    private AudioService audioService;
    /**
     * Runs once the audio service binding completes. It records the service, brings the UI up to
     * date, settles whose playlist the service uses and performs any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds the service in serviceRef, and the result may be null, which is why
            // every later use checks audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // onStop stops the blinker, so a service that is still paused on this playlist must
            // restart the blinking time display here.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                AudioService.PlaybackState playbackState = audioService.getState();

                if (playbackState == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }

            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // If the service has no tracks it receives this playlist. If it already holds the
                // same playlist, the activity adopts the service's instance so the current index
                // and state match what is playing. If it holds a different playlist, it is left
                // alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Playlist is same, so update its content
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    // The adapter must be pointed at the adopted instance, or the rows would keep
                    // showing the replaced playlist object.
                    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track index from the launching intent wins over autoplayFirst. Both
                // are cleared once used, so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoplayFirst = false;
                } else if (autoplayFirst) {
                    playTrack(0);
                    autoplayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Tracks the audio cache service binding. On connect it sets the current cache file and asks
     * the service to merge in the file named for this activity and delete it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Radio114676_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;

            // The cache is gone, so the cached info task reference is dropped along with it.
            infoTask = null;
        }
    };

    //receivers
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private TextView currentTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Each tick flips currentTimeView between visible and invisible, which makes the time blink
     * while paused. Whoever stops the blinker then sets the view VISIBLE, because the last tick
     * may have left it hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so it posts onto that thread's looper. Loader
     * callbacks post through it so removeDialog, showDialog and the field updates run there.
     */
    private final Handler handler = new Handler();

    // Feature control
    private boolean canSetRingtone = false;
    /**
     * Together with canSetRingtone, these flags decide which sound and share entries
     * onCreateTrackContextMenu adds and which of them onContextItemSelected acts on. With the
     * values set here, only sharing is enabled.
     */
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    /**
     * Decides whether onCreateOptionsMenu keeps the share action (pinned to the toolbar) or
     * removes it.
     */
    private boolean showShareOption = true;

    private int lastRotation = -1;

    /**
     * onCreate forces this to false; refreshPlaylistView and the service connection would
     * otherwise start track 0.
     */
    private boolean autoplayFirst;
    /**
     * Set when a non-configuration instance is retained, and cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * Last text given to setTrackTitle. It is saved in the bundle, and the stop handling compares
     * it with the no_track string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * Chooses between the playlist-manager path and building the list directly. It also decides
     * whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;

    /**
     * Refreshes the position display about once a second. It posts itself again only while the
     * service reports isPlaying, so the chain ends by itself when playback stops or pauses.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 from getPosition means there is no position, so the text shows 0:00
                    // rather than a formatted -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // No seek bar, just update the time
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };


    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is read only
     * when there is no saved state, so a rotation does not trigger playback again.
     */
    private int autoPlayTrack = -1;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Setup toolbar
        setToolbarTitle(R.string.Radio114676_activity_title);

        ViewStub viewStub;
        // Inflates the radio controls into the music_controls stub before any button lookup, since
        // play, pause and stop live in that layout.
        viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id the inflated root already has instead of replacing it with one
            // taken from the stub.
            viewStub.setInflatedId(View.NO_ID);
            View stub = viewStub.inflate();
            if (stub == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already cached and is null-checked, so a controls
        // layout that lacks one still works.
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

        // Unlike the buttons, the list is not null-checked: R.id.recycler must exist in
        // audio_main.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance and kept for building the app name in share messages.
        if (themeId == -1) {
            themeId = AppUtils.getThemeId(this);
        }

        // Restore saved state
        boolean isLoading = false;
        // Restores what onSaveInstanceState wrote; the keys must match exactly. A restored
        // pendingItem means an info fetch was running, which changes the load age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                isLoading = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Puts the restored title straight back on screen instead of waiting for the next
            // broadcast from the service.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restores whether a refresh animation was requested before the menu existed and
            // whether the refresh action is shown, so the menu comes back in the same state.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // Autoplay comes only from a fresh launch; after recreation it is -1.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        autoplayFirst = false;

        // When the manager is idle, either ask it to load the saved expandable playlist or build a
        // fixed playlist straight from resources. If it is already busy, its broadcasts will
        // deliver the playlist later.
        if (!Radio114676_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio114676_track_types,
                    R.array.Radio114676_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // The usual max age is one day, 24 * 60 * 60 * 1000 = 86,400,000 ms. A max age of
                // 0 is passed instead when the info dialog is showing or an info fetch was
                // running.
                loadPlaylist(showingTrackInfo || isLoading ? 0 : 24 * 60 * 60 * 1000); // 1 day
            } else {
                // A playlist that cannot expand is built at once from four parallel resource
                // arrays (files, titles, descriptions, types), so the list is filled without a
                // round trip to the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio114676/radio_playlist_115";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Radio114676_track_files,
                        R.array.Radio114676_track_titles,
                        R.array.Radio114676_track_descriptions,
                        R.array.Radio114676_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // getPlaylistOrder runs before playlist is assigned, so without a saved preference
                // it falls back to the service's order or SEQUENTIAL.
                resourceBuilder.shuffleMode = getPlaylistOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = Radio114676.this.getClass().getName();
                Playlist csvPlaylist = resourceBuilder.build();

                playlist = csvPlaylist;

                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes the expandable and refresh flags; after recreation the
            // values restored from the bundle are kept.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio114676_track_types,
                        R.array.Radio114676_track_files);
            }

            // An expansion already in progress gets its refresh animation; the animation stops
            // when the manager broadcasts PLAYLIST_EXPANDED or an expansion error.
            if (Radio114676_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load advertisement
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation in lastRotation.
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no explicit color, so applyThemeColor takes the color from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Runs the same content-ad load into the same container as onCreate, for the superclass's
     * delayed-load path.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load advertising
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Runs every time one of the dialogs is shown. For the info dialog it copies the trackInfo
     * fields into the views. For the busy dialog it starts the loader that fits pendingItem, so
     * each show fetches again.
     */
    @Override
    protected void onPrepareDialog(int id,
                                   Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                // trackInfoView exists only after onCreateDialog has inflated it, and the flag
                // stops a dialog that was already dismissed from being filled.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    View heading, line;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A missing or empty title falls back to the track_has_no_title string, so
                        // the title row is never blank.
                        String title = trackInfoTitle;
                        if (title == null || title.length() <= 0) {
                            title = getString(R.string.track_has_no_title);
                        }

                        textView.setText(title);
                    }

                    // Artist
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    // Each optional field (artist, album, year, stream statistics, description)
                    // shows its heading, divider line and text only if the value is non-empty;
                    // otherwise all three are GONE so the dialog shrinks.
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout has measured the
                                // new description. Scrolling at once would be clamped to the
                                // height of the old content.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }

                                });
                            }

                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // The braces scope the final item captured by the listener classes below.
            case TRACK_INFO_BUSY_DIALOG: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams take their own route and break out early, so the file and asset
                    // loaders further down only ever see non-live items.
                    if (item.type.isLiveStream()) {
                        // Only a URL that differs from lastBadHtml starts the stream info loader.
                        // For the URL equal to lastBadHtml the dialog opens at once with empty
                        // stream info.
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            TrackInfoTask.Listener streamInfoListener = new TrackInfoTask.Listener() {

                                public void onTrackInfo(final StreamInfo info) {
                                    showTrackInfo(item, info);
                                }

                            };

                            // The listener hands the result to showTrackInfo, which does its own
                            // posting to the handler, so the callback thread does not matter here.
                            ShoutcastInfoTask loader = new ShoutcastInfoTask(streamInfoListener);

                            pendingLoader = loader;
                            loader.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                        break;
                    }

                    // For files, the callback posts to the handler, clears the pending state and
                    // closes the busy dialog before deciding what to show.
                    pendingItem = item;
                    TrackInfoTask.Listener onTrackInfo = new TrackInfoTask.Listener() {

                        public void onTrackInfo(final StreamInfo info) {
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        pendingLoader = null;
                                        pendingItem = null;
                                        removeDialog(TRACK_INFO_BUSY_DIALOG);

                                        // StreamInfo.empty() is compared by identity, so only that
                                        // exact object counts as "no information". A missing title
                                        // falls back to the item's title, and missing artist,
                                        // album or year become "", which hides those rows.
                                        if (info != null && info != StreamInfo.empty()) {
                                            trackInfoTitle = info.title != null
                                                    ? info.title
                                                    : item.title;
                                            trackInfoArtist = info.artist != null
                                                    ? info.artist
                                                    : "";
                                            trackInfoAlbum = info.album != null
                                                    ? info.album
                                                    : "";
                                            trackInfoYear = info.year != null
                                                    ? info.year
                                                    : "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(TRACK_INFO_DIALOG);
                                        } else {
                                            Toast.makeText(Radio114676.this, R.string.error_unable_to_get_track_information, Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                });
                            }
                        }

                    };

                    // Assets are read from the APK through a file descriptor instead of by URL.
                    // The playlist folder, if set, is put in front, for example folder "radio" and
                    // uri "a.mp3" give "radio/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask loader = new AssetInfoTask(onTrackInfo);

                        pendingLoader = loader;
                        try {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(url);

                            loader.execute(afd);
                        } catch (IOException e) {
                            // If opening the asset fails, the pending state is cleared at once and
                            // the dialog removal and error toast are posted, the same end as a
                            // failed load.
                            e.printStackTrace();

                            pendingLoader = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(TRACK_INFO_BUSY_DIALOG);

                                        Toast.makeText(Radio114676.this, R.string.error_unable_to_get_track_information, Toast.LENGTH_SHORT).show();
                                    }

                                });
                            }
                        }
                    } else {
                        // Any other non-live item is handed to StreamInfoTask by its uri.
                        StreamInfoTask loader = new StreamInfoTask(onTrackInfo);

                        pendingLoader = loader;
                        loader.execute(item.uri);
                    }
                } else {
                    // With no item there is nothing to load, so the busy dialog is removed right
                    // away through the handler and the failure is recorded in analytics.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(TRACK_INFO_BUSY_DIALOG);

                                Toast.makeText(Radio114676.this, R.string.error_no_track_to_show_information, Toast.LENGTH_SHORT).show();
                            }

                        });
                    }

                    Analytics.trackEvent(ANALYTICS_CATEGORY,
                            "Show Track Info",
                            "Error (AudioItem null)");
                }
                break;
            }

        }
    }

    /**
     * Creates each dialog once; later showings go through onPrepareDialog. removeDialog on the
     * busy dialog forces it to be created again next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG:
                // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
                // its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // Both OK and cancel clear showingTrackInfo, so a later recreation does not bring
                // back a dialog the user closed.
                dialog =
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        showingTrackInfo = false;
                                    }

                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }

                                })
                                .create();

                break;

            case TRACK_INFO_BUSY_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling while a loader runs stops it and forgets the pending item, so a late
                // result cannot open the info dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (pendingLoader != null) {
                            pendingLoader.cancel(true);
                            pendingLoader = null;
                            pendingItem = null;
                            removeDialog(TRACK_INFO_BUSY_DIALOG);
                        }
                    }

                });
                break;

            // Any other id is handled by the superclass.
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Share is pinned to the toolbar with a share icon or removed entirely. Refresh is kept only
     * when needRefresh is set, and the item is stored so the refresh animation can expand it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareOption) {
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

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            // A refresh animation requested before the menu existed (see startRefreshAnimation) is
            // started now that the item is available.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass's three-argument version gets the inflater and menu for its own handling.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called after options menu item has been selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Cases that set handled return true here. The shuffle cases leave it false, so after
        // changing the order the item also goes to the superclass.
        boolean handled = false;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffle;

        switch (itemId) {
            // This screen only answers with a toast that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Playback is stopped by sending the service its stop action through startService, not
            // by a direct call.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;

            case R.id.shuffle_mode_off:
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistOrder(shuffle, null);
                break;

            case R.id.shuffle_mode_on:
                shuffle = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistOrder(shuffle, null);
                break;

            // The three repeat choices act only when a playlist exists; otherwise the item falls
            // through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);

                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);

                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);

                    handled = true;
                }
                break;

            case R.id.share:
                // Share text, in order of preference: the service's now-playing text (unless it is
                // no_track) with the item's uri after a space for remote items; then the
                // playlist's current item through describeItem; then a generic listening_to
                // message naming the app.
                String description = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && // has a title and
                            !nowPlaying.equals(getString(R.string.no_track)) // not "No track"
                            ) {
                        description = getString(R.string.listening_to, nowPlaying);
                    }

                    // Only remote items add their uri, so local assets are shared by title alone.
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null && nowPlayingItem.isRemote()) {
                        if (description.length() > 0) {
                            description = description + " ";
                        }

                        description = description + nowPlayingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Get current item, even if not playing
                    description = describeItem(playlist.getCurrentItem());
                }

                // describeItem and the now-playing branch both return "" when they find nothing,
                // which lands here.
                if (description.length() == 0) {
                    // If unable to get information about current item, then output generic share message
                    description = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                }

                // Sent as a plain ACTION_SEND with no chooser, so the system picks how to show the
                // targets.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, description);

                startActivity(shareIntent);

                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first, so the list returns to the same row when the
                // expanded playlist replaces it.
                saveScrollPosition();

                reloadPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                // Two refresh events are recorded, one labelled with TAG and one with no label.
                Analytics.trackEvent(
                        ANALYTICS_CATEGORY,
                        "Refresh",
                        TAG);

                Analytics.trackEvent(ANALYTICS_CATEGORY,
                        "Refresh",
                        null);

                handled = true;
                break;

        }

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds an event name from a fixed string: "Radio" becomes "radio_event".
     */
    private static String getAnalyticsEvent() {
        String activityType = "Radio";

        return activityType.toLowerCase() + "_event";
    }

    /**
     * Used by the playlist receiver so every playlist adopted from the manager starts with repeat
     * off.
     */
    private static Playlist.RepeatMode RepeatModeOff() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Reads the saved shuffle order under PLAYLIST_MODE. Without a saved value it uses the local
     * playlist's order, then the service's, then SEQUENTIAL. A stored name that is not a
     * ShuffleMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffled = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (shuffled == null) {
            if (playlist != null) {
                shuffled = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffled = audioService.getShuffleMode();
            } else {
                shuffled = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffled;
    }

    /**
     * setRingtoneFor stops early with a toast when this returns false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Makes trackIndex current, then, if the adapter has an item there and the service is known,
     * hands the playlist to the service and sends a play action with TRACK_INDEX. Without a
     * service only the local index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            // Start and bind the service
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The service reads the track to play from this extra, not from the playlist's current
            // index.
            intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // Clearing the cached view makes setTrackTitle and updatePlaybackUi look the title
            // view up again and write the new title.
            titleView = null;

            // startService above keeps the service running; binding is only needed if the
            // connection was lost, and otherwise the UI refreshes at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Turns service broadcasts into changes to the controls, title and time. Every broadcast is
     * ignored unless the service is playing this screen's playlist, so playback of another list
     * leaves this screen alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * React to broadcast messages from AudioService
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);

                // The state arrives as an enum name; a missing or unknown name makes valueOf
                // throw.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateName);
                switch (playerState) {
                    // Preparing shows the pause button, stops any blinking and resets the position
                    // to zero while the new track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // updatePlaybackUi also restarts the once-a-second progress updates.
                    case Playing:
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Pause shows the play button and blinks the time display until the next state
                    // change.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Stopped:
                        // onStop clears seekBar, so it is looked up again before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A status message left from playback is blanked, but no_track is kept as
                        // it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                }

                // Every state change redraws the rows, so the per-track indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates go to the seek bar when there is one and always to the time
                // text, formatted by TimeFormatter.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);

                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text that arrives after the service has
                // stopped, while a status is shown, is blanked instead, so stale text does not
                // come back after a stop.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && // audioService exists and
                        audioService.getState() == AudioService.PlaybackState.Stopped && // has stopped playing and
                        statusText != null && !statusText.equals(getString(R.string.no_track))) { // we have set a status
                    text = "";
                }

                setTrackTitle(text);
            } else if ("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
                // Errors replace the title line; a missing message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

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
     * Adopts playlists the manager has loaded or expanded, falls back to expanding when loading
     * fails, and ends the refresh animation when expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // pushPlaylistToService is worked out before playlist is replaced, because it must
            // compare the service's list with the playlist this screen showed until now.
            if ("com.mivorio.dev396765.app385832.Radio114676.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Use a local variable to determine whether to push the new playlist to the service playlist
                boolean pushPlaylistToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // An adopted playlist gets repeat off and the shuffle order from preferences,
                // whatever the manager stored.
                Playlist.RepeatMode repeatMode = RepeatModeOff();
                Playlist.ShuffleMode shuffle = getPlaylistOrder();
                // The manager hands over its result through a static holder; if that holder is
                // null the broadcast changes nothing.
                Playlist ple = Radio114676_PlaylistManager.getCurrentPlaylist();

                if (ple != null) {
                    playlist = ple;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffle;

                    // Synchronize loaded playlist with service
                    syncServicePlaylist(playlist);

                    // The view is refreshed after syncing, so the adapter shows the current index
                    // restored from the service.
                    refreshPlaylistView();

                    // savePlaylist writes the adopted list back to PLAYLIST_FILE and updates the
                    // static holder.
                    savePlaylist();

                    // Even after syncServicePlaylist, the service gets this instance once more if
                    // it had no list or had the same one as before.
                    if (pushPlaylistToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // A service that is paused on this playlist gets the blinking time display
                    // back.
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            AudioService.PlaybackState playbackState = audioService.getState();
                            if (playbackState == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app385832.Radio114676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Without a saved playlist the list is expanded again from the resource arrays.
                reloadPlaylist();
            } else if ("com.mivorio.dev396765.app385832.Radio114676.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Use local variable to determine whether to push the expanded playlist to the service playlist
                boolean pushPlaylistToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Same adoption as PLAYLIST_LOADED but without saving, since reloadPlaylist asks
                // the manager to save after expanding.
                Playlist.RepeatMode repeatMode = RepeatModeOff();
                Playlist.ShuffleMode shuffle = getPlaylistOrder();
                Playlist ple = Radio114676_PlaylistManager.getCurrentPlaylist();

                if (ple != null) {
                    playlist = ple;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffle;

                    // Synchronize loaded playlist with service
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (pushPlaylistToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The animation stops even when no playlist came back, so the spinner cannot stay
                // stuck.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev396765.app385832.Radio114676.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev396765.app385832.Radio114676.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local statusText hides the field of the same name; it holds the manager's
                // status name.
                String statusText = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    // Only ERROR_EXPANDING has a handler, which stops the animation; an unknown
                    // name makes valueOf throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.trackEvent(
                ANALYTICS_CATEGORY,
                "Play",
                TAG);
    }

    /**
     * Each entry uses the row position as its item id and an action number as its group id;
     * onContextItemSelected decodes both. Without a playlist or a valid index the menu stays
     * empty.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // The info entry (group 6) appears only when the row has an item; otherwise
                    // the header falls back to a generic title.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs telephony, which hasPhoneService checks.
                if (canSetRingtone && hasPhoneService()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (canSetNotification) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (canSetAlarm) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (canShare) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context items carry the playlist index in their item id, so -1 cannot be one of this
        // screen's entries and goes to the superclass.
        int itemId = item.getItemId(); // item id is used as playlist item index

        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Track info
            case 6:
                // pendingItem is set before the busy dialog is shown because preparing that dialog
                // is what starts the loader.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(TRACK_INFO_BUSY_DIALOG);
                    }
                }

                break;

            // Ringtone
            case 1:
                if (canSetRingtone) {
                    // Without permission to write system settings, the user is sent to the
                    // settings screen first, and onActivityResult takes the request up again.
                    if (canWriteSettings()) {
                        applyAudioAsSound(1, itemId);
                    } else {
                        requestWriteSettingsAccess(1, itemId);
                    }
                }
                break;

            // Notification sound
            case 2:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        applyAudioAsSound(2, itemId);
                    } else {
                        requestWriteSettingsAccess(2, itemId);
                    }
                }
                break;

            // Alarm sound
            case 3:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        applyAudioAsSound(3, itemId);
                    } else {
                        requestWriteSettingsAccess(3, itemId);
                    }
                }
                break;

            // Share
            case 4:
                if (canShare) {
                    Intent sendIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                            String description = describeItem(audioItem);
                            // describeItem returns "" for an item with neither title nor uri, so a
                            // generic message is shared instead.
                            if (description.length() == 0) {
                                // If unable to get information about current item, then output generic share message
                                description = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            // Play track
            case 14:
            // Groups 14 and 15 both play the selected index.
            case 15:
                playTrack(itemId);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(ANALYTICS_CATEGORY, "Play", TAG);
                break;

            // Pause playback
            case 16:
                // Pause and stop act only on the row the service is playing from this same
                // playlist; any other row is ignored.
                boolean canPause = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                if (canPause) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Stop playback
            case 17:
                boolean canStop = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                if (canStop) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Reset playback
            case 18:
                // For the current track, playback is stopped and the saved progress reset to 0.
                // For any other track only the cached progress is reset, and only when the cache
                // service is bound. The list is redrawn only if something was reset.
                if (audioService != null && playlist != null) {
                    boolean canReset = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);

                    boolean reset = false;
                    if (canReset) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }

                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);

                        reset = true;
                    }

                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Download and play
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        // Only items that can be downloaded and are not live streams are
                        // downloaded; anything else is ignored.
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(), so the play and load intents built here do not
                            // replace one another or those from earlier requests.
                            int playRequestCode = RequestCodes.next();
                            Playlist pendingDownloadPlaylist = playlist;
                            String pendingDownloadItemTitle = audioItem.title;
                            // The play request is fully described by extras (track index, player
                            // type 3, playlist id, manager action prefix, title), so the service
                            // can run it when the download finishes even if this screen is gone.
                            Intent playIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY", null, this, AudioService.class);

                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                            if (pendingDownloadPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", pendingDownloadPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX", Radio114676_PlaylistManager.getActionPrefix());
                            if (pendingDownloadItemTitle != null && !pendingDownloadItemTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", pendingDownloadItemTitle);
                            }

                            // A nested PendingIntent lets the service have the manager load
                            // PLAYLIST_FILE before the track plays.
                            Intent loadIntent = Radio114676_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILE);
                            int requestCode = RequestCodes.next();
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, requestCode, loadIntent, 0);
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            PendingIntent pendingDownload = PendingIntent.getService(this, playRequestCode, playIntent, 0);

                            if (pendingDownload != null) {
                                // A bound cache service is called directly; otherwise the same
                                // download with autoplay is requested by starting the cache
                                // service with extras.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pendingDownload);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", pendingDownload);

                                    startService(downloadIntent);
                                }

                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent(ANALYTICS_CATEGORY, "Play", TAG);
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            // Download to cache
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        // Same checks as download and play, but the file is only cached and
                        // nothing starts playing.
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            Intent intent;

                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }
                }
                break;

            // Delete from cache
            case 19:
                // Deleting works bound or unbound, by direct call or by starting the cache service
                // with a DELETE action.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                        } else {
                            Intent playIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);

                            startService(playIntent);
                        }
                    }
                }
                break;

            // Cancel pending download
            case 13:
                // Cancelling needs a bound cache service; unbound, the entry does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group ends here so the menu reports the selection as consumed.
        return true;
    }

    /**
     * Play pushes the playlist and starts it at its current index. Pause and stop go to the
     * service. Prev and next go to the service when it plays this playlist and otherwise only move
     * the local index. The indicators toggle shuffle and cycle repeat.
     */
    @Override
    public void onClick(View button) {
        if (button == null) {
            return;
        }

        int id = button.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist the service is asked for track 0.
                int playingTrackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", playingTrackIndex);
                intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);

                startService(intent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(
                        ANALYTICS_CATEGORY,
                        "Play",
                        TAG);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // With nothing playing from this list, prev and next only move the highlighted
                // index; redrawing the rows shows the change.
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The current order comes from getPlaylistOrder, so a saved preference decides which
            // way the toggle flips.
            if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a toast.
            // Without a playlist the cycle starts from OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatModeOff();

            switch (repeatMode) {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
            }
        }
    }

    /**
     * PLAYLIST_MODE and REPEAT_MODE are both kept in this private preferences file.
     */
    private SharedPreferences getAudioPreferences() {
        String name = "com.mivorio.dev396765.app385832.AudioActivity";
        return getSharedPreferences(name, MODE_PRIVATE);
    }

    /**
     * The mode is set on both the local playlist and the service's one, since they may be
     * different objects. It is stored with commit, which writes at once, and the toast is shown
     * only for a non-empty message.
     */
    private void setPlaylistOrder(Playlist.ShuffleMode shuffleMode, String message) {
        // Local list
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        // Service list
        Playlist listPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (listPlaylist != null) {
            listPlaylist.shuffleMode = shuffleMode;
        }

        // Save the setting to preferences
        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                String modeName = shuffleMode.name();

                editor.putString("PLAYLIST_MODE", modeName);
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Service and local list
        if (audioService != null) {
            // The service gets the mode through its setter, while the local playlist field is set
            // directly; both are then saved under REPEAT_MODE.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Save the setting to preferences
        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                String modeName = repeatMode.name();

                editor.putString("REPEAT_MODE", modeName);
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updatePlayPauseButtons(boolean fPlaying) {
        // Show the pause button while playing the current playlist, otherwise the play button
        boolean play;
        // Pause is shown only when the caller reports playing and the service is on this playlist;
        // with another playlist playing, the play button stays visible.
        play = fPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (play) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (play) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * One Toast is created and reused, so quick repeated messages replace each other instead of
     * queueing up.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Records the request, then makes sure external storage can be written. If a rationale should
     * be shown, a confirm dialog comes first. The permission request code is the sound type (1
     * ringtone, 2 notification, 3 alarm), so onRequestPermissionsResult can map it back. If
     * permission is already granted, the sound is set right away.
     */
    private void applyAudioAsSound(final int ringtoneType,
                                   final int itemId) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = itemId;

        final String permissionWrite = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permissionWrite) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionWrite)) {
                DialogInterface.OnClickListener onOk = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog attaches this listener to both buttons, so the switch
                        // tells OK from Cancel; anything but OK drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored type is the request code, not the ringtoneType
                                // parameter, so it must still hold the value set above.
                                ActivityCompat.requestPermissions(
                                        Radio114676.this,
                                        new String[]{permissionWrite},
                                        pendingRingtoneType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;

                        }
                    }
                };

                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }

                };

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        onOk,
                        onCancel);
            } else {
                // When no rationale is needed, the system permission prompt is shown directly.
                ActivityCompat.requestPermissions(Radio114676.this,
                        new String[]{permissionWrite},
                        ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case 1:
                    setRingtoneFor(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFor(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFor(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // After setting the sound directly nothing is pending, so both fields go back to -1.
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
            return;
        }
    }

    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener onOk,
                                   final DialogInterface.OnCancelListener onCancel) {
        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(this);
        builder.setMessage(message);

        // One listener handles both buttons; back or touching outside goes to the cancel listener.
        builder.setPositiveButton(android.R.string.ok, onOk)
                .setNegativeButton(android.R.string.cancel, onOk)
                .setOnCancelListener(onCancel);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Asks the user to allow this app to change system settings. OK opens the system screen for
     * this package, and its result comes back to onActivityResult under REQUEST_WRITE_SETTINGS.
     * Any other answer drops the pending request.
     */
    private void requestWriteSettingsAccess(final int ringtoneType,
                                            final int itemId) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = itemId;

        final String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;

                }
            }

        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }

        };
        showConfirmDialog(message, handler, onCancel);
    }

    /**
     * Only API 23 and later ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        // Before Marshmallow no special permission is needed to change settings
        return true;
    }

    /**
     * The time view is looked up lazily and cached, and a layout without it is ignored.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * With -1 the color comes from the toolbar theme. If that theme attribute is missing (resId
     * 0), the field keeps its earlier value. The secondary color is derived from the primary one.
     * The play, pause and stop icons are tinted with SRC_IN, and the title and time text are
     * colored.
     */
    private void applyThemeColor(int primaryColor) {
        if (primaryColor == -1) {
            // No color given, so take it from the toolbar theme
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (resId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
                this.primaryColor = primaryColor;
            }
        } else {
            this.primaryColor = primaryColor;
        }

        this.secondaryColor = this.primaryColor;
        {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (resId != 0) {
                this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), this.primaryColor);
            }
        }

        ImageView icon;

        icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text;

        text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(this.primaryColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(this.primaryColor);
        }

        icon = (ImageView) findViewById(R.id.stop);
        if (icon != null) {
            icon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, index valid, not a live stream,
     * and telephony present when a ringtone is asked for. It then starts SetRingtoneService with
     * the item, the playlist folder and the RingtoneManager type. Each failed check shows its own
     * toast.
     */
    private void setRingtoneFor(int listIndex,
                                int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(listIndex) ? playlist.getItem(listIndex) : null;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);

                setRingtoneIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", item);
                setRingtoneIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                setRingtoneIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", type);

                startService(setRingtoneIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for the toasts; any other type throws
     * IllegalArgumentException.
     */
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // If there is no TelephonyManager, phone service is assumed; only PHONE_TYPE_NONE counts
        // as none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // True unless the url is the one whose stream info last failed
    private boolean isNewHtml(String url) {
        // Returns false for a null URL as well as for lastBadHtml.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * The pending state is cleared at once on the calling thread, and the dialog work is posted to
     * the handler. With info, the title gets the song title after two line breaks, for example
     * "Station" and "Song" give "Station", an empty line, then "Song". The statistics block has
     * five lines: online or offline (status != 0 means online), current and unique listeners,
     * peak, maximum and bitrate.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        pendingLoader = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(TRACK_INFO_BUSY_DIALOG);

                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        String title = item.title;
                        String desc = streamInfo.getSongTitle();
                        if (desc.length() > 0) {
                            title = title + newLine + newLine + desc;
                        }

                        trackInfoTitle = title;
                        trackInfoShoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // Artist, album and year are cleared so those rows stay hidden; only the
                    // description comes from the item.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    String eventAction = "Show Track Info";
                    // The analytics label records whether the item's URL differs from lastBadHtml.
                    String eventLabel = isNewHtml(item.uri)
                            ? "Valid 7.html"
                            : "Invalid 7.html";

                    Analytics.trackEvent(ANALYTICS_CATEGORY, eventAction, eventLabel);
                }

            });
        }
    }

    /**
     * Dropped when the cache service disconnects.
     */
    private AudioCache infoTask;
    /**
     * Set when a refresh animation is requested before the menu item exists; onCreateOptionsMenu
     * starts it later, and the bundle keeps it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh menu item is kept; set for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * Refresh menu item from the last onCreateOptionsMenu, or null when the item was removed.
     */
    private MenuItem refreshItem;

    // Utility
    private String describeItem(AudioItem item) {
        // Builds "title (artist, album, year)" from the parts present, for example title "Song",
        // artist "A" and year "1999" give "Song (A, 1999)". Remote items add a space and their
        // uri, and an item without a title uses its uri alone. The result is wrapped in
        // listening_to, and "" comes back when nothing is known so callers can fall back.
        String summary = "";
        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    summary = title + " (";

                    if (hasArtist) {
                        summary = summary + artist;

                        if (hasAlbum) {
                            summary = summary + ", " + album;
                        }

                        if (hasYear) {
                            summary = summary + ", " + year;
                        }
                    } else if (hasAlbum) {
                        summary = summary + album;

                        if (hasYear) {
                            summary = summary + ", " + year;
                        }
                    } else if (hasYear) {
                        summary = summary + year;
                    }

                    summary = summary + ")";
                } else {
                    summary = title;
                }

                if (item.isRemote()) {
                    if (summary.length() > 0) {
                        summary = summary + " ";
                    }

                    summary = summary + item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    summary = item.uri;
                }
            }
        }

        return summary.length() > 0 ? getString(R.string.listening_to, summary) : "";
    }

    /**
     * Most playback UI changes depend on this test: the service exists and holds the same playlist
     * as this screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio114676.PlaylistManager.action.SAVE", null, this, Radio114676_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // The static holder is set before the service starts, so the manager saves this exact
        // playlist object.
        Radio114676_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the given playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service already has a list, its current track is carried into the new one if
        // possible. Either way the new list is then given to the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // playlist already holds newPlaylist when the receiver calls this, so this tests
                // whether the service's content differs from it.
                if (!servicePlaylist.matches(playlist)) {
                    // A different playlist identity makes this return without touching the
                    // service, so playback of another list goes on.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Possibly expanded
                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();

                    // If service playlist index is invalid, or not same as what it's currently pointing to
                    // then try to restore it
                    if (servicePlaylistIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem())) {
                        // The service's index is out of date, so its current item is looked up in
                        // the new list, first by equality and then by uri. For example, the item
                        // found at index 5 becomes the new list's current index.
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            servicePlaylistIndex = newPlaylist.indexOf(item);
                            if (servicePlaylistIndex == -1) {
                                servicePlaylistIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            servicePlaylistIndex = -1;
                        }
                    }

                    // An invalid result leaves the new list's own current index as it was.
                    if (newPlaylist.isValidIndex(servicePlaylistIndex)) {
                        newPlaylist.setCurrentIndex(servicePlaylistIndex);
                    }
                }

                // The service's playback state is copied into the new list so the rows show play
                // or pause correctly.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True only with a bound cache service, a non-empty name, and a file at the path the cache
     * service gives for it.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Reconciles the cache service's records with the files on disk and with what the playback
     * service is doing. The result is true when any record changed, and onPostExecute then redraws
     * the list. The loop checks isCancelled so onStop can cut it short.
     */
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            Radio114676 owner = Radio114676.this;
            boolean result = false;

            if (owner.playlist != null && // there is a playlist to process and
                    owner.audioCacheService != null) { // there is a cache service
                // The flag used below to invalidate downloads comes from
                // NetworkState.isStorageReadable().
                boolean onWifi = NetworkState.isStorageReadable();
                boolean online = NetworkState.isConnected();

                if (owner.audioService != null) {
                    // The current item is looked up only when the service plays this playlist;
                    // otherwise AudioItem.empty() is used so no row counts as current.
                    boolean isSamePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentItem = isSamePlaylist
                            ? owner.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (owner.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);

                                // A downloaded record whose file is missing, or found while the
                                // readable flag is false, loses its downloaded flag.
                                if (cacheItem.downloaded) {
                                    if (!onWifi || !owner.cachedFileExists(cacheItem.fileName)) {
                                        // Reset download status
                                        owner.audioCacheService.setDownloaded(url, false);

                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A record in DOWNLOADED state without the flag either falls
                                    // back to NONE (file missing) or gets its flag set (file
                                    // present).
                                    if (!onWifi || !owner.cachedFileExists(cacheItem.fileName)) {
                                        // Reset download status
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    } else {
                                        owner.audioCacheService.setDownloaded(url, true);
                                    }

                                    result = true;
                                }

                                // If item is queued for download, then perform download again
                                CacheItem.CacheState state = cacheItem.state;

                                // Queued downloads are started again only while online and only
                                // for downloadable non-live items.
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING record that is not the service's
                                    // current item is marked STOPPED.
                                    if (!isSamePlaylist || !isCurrentItem) {
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isSamePlaylist && isCurrentItem) {
                                // Update the cache status from the playback service
                                CacheItem.CacheState status = CacheItem.CacheState.NONE;

                                if (owner.audioService.isPlaying()) {
                                    status = owner.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                } else if (owner.audioService.isPaused()) {
                                    status = CacheItem.CacheState.PAUSED;
                                } else {
                                    // If the service neither plays nor pauses, the current item's
                                    // record is left as it is.
                                    continue;
                                }

                                owner.audioCacheService.setStatus(url, status);

                                result = true;
                            }
                        }
                    }
                } else {
                    // No playback service, so only validate downloaded items
                    int count = owner.playlist.size();
                    // Without a playback service only the downloaded and file checks run.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;

                            if (owner.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);

                                if (cacheItem.downloaded) {
                                    if (!onWifi || !owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setDownloaded(url, false);

                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (!onWifi || !owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    } else {
                                        owner.audioCacheService.setDownloaded(url, true);
                                    }

                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            Radio114676 owner = Radio114676.this;
            // doInBackground always returns a Boolean, so this cast holds; a cancelled task never
            // redraws.
            Boolean refresh = (Boolean) result;

            if (!isCancelled()) {
                if (refresh) {
                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Returns false for this screen to the superclass's window-color hook.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Connects to the audio service and registers the broadcast receivers.
     */
    @Override
    public void onStart() {
        super.onStart();

        final Context context = this;

        // The player type is read again from preferences on each start.
        streamType = PodcastPreferences.getPlayerType(context);

        // Binds once per start, with player type 3 in the bind intent. The connection callback
        // then does the playlist handoff and any autoplay.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent serviceIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null; onStop unregisters it and
        // nulls the field, so each start registers once.
        if (audioServiceReceiver == null) {
            // Create a receiver that listens to feedback from the audio service
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");

            audioServiceFilter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");

            // CATEGORY_DEFAULT is added to each filter, so a broadcast must carry that category,
            // or none at all, to match.
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        // Create a receiver that listens to feedback from SetRingtoneService
        if (ringtoneReceiver == null) {
            // SetRingtoneService reports success or failure on these two actions.
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");

            ringtoneFilter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");

            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            // Covers every outcome the playlist manager broadcasts: loaded, not loaded, saved,
            // expanded and error.
            IntentFilter plmFilter = new IntentFilter("com.mivorio.dev396765.app385832.Radio114676.PlaylistManager.broadcast.PLAYLIST_LOADED");

            plmFilter.addAction("com.mivorio.dev396765.app385832.Radio114676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plmFilter.addAction("com.mivorio.dev396765.app385832.Radio114676.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plmFilter.addAction("com.mivorio.dev396765.app385832.Radio114676.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plmFilter.addAction("com.mivorio.dev396765.app385832.Radio114676.PlaylistManager.broadcast.ERROR");

            plmFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, plmFilter);
            }
        }

        // Brings the title, time and buttons up to date with state already known, before any
        // broadcast arrives.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        // Saves an expandable playlist unless the manager is already busy, cancels the cache sync,
        // unbinds the service, unregisters all three receivers, and stops timers and the refresh
        // animation.
        super.onStop();

        if (playlistExpandable) {
            if (!Radio114676_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still in flight is undone as well, which keeps onStart's single bind per start
        // valid.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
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

        // The blink and the progress updates restart when the service connects again.
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // These cached views are cleared so the next use looks them up again.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * The swatch color, when not -1, paints the music controls background, and the content color
     * tints the controls. A content color of -1 makes applyThemeColor use the theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(int statusColor,
                                        int contentColor) {
        if (statusColor != -1) {
            this.toolbarColor = statusColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(contentColor);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The in-flight item is saved so onCreate can tell a fetch was running.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise no offset
        // is written and onCreate uses 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists react. EXPANDED reloads by expanding again; SAVED reloads the
        // file with a one-day (86,400,000 ms) max age; any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio114676_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                reloadPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000); // 1 day
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position is saved every time the screen leaves the foreground.
        saveScrollPosition();

        // Cleared here; onRetainCustomNonConfigurationInstance sets it again during a
        // configuration change.
        retainingConfig = false;
    }

    /**
     * Stores the first fully visible row, or 0 when none is (RecyclerView.NO_POSITION), in this
     * activity's own preferences. With a playlist it also stores the playback state name and
     * current index.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            // Save the current scroll position
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreScrollPosition() {
        // Restore the current scroll position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Only the row index is read back; the stored playback state and track are not used
            // here.
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled before super.onDestroy, so no result arrives for a destroyed
        // activity.
        if (pendingLoader != null) {
            pendingLoader.cancel(true);
            pendingLoader = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * If the refresh item exists its action view is expanded now. Otherwise startProgressWhenReady
     * is left set, and onCreateOptionsMenu starts the animation once the item appears.
     */
    private void startRefreshAnimation() {
        boolean showAnimation = false;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);

            showAnimation = false;
        } else {
            showAnimation = true;
        }

        // Start the animation once the menu item is available
        startProgressWhenReady = showAnimation;
    }

    /**
     * Also clears any animation still waiting, so a later menu build does not start it.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * The adapter is created on first use, with this activity as context and both listeners, and
     * afterwards only gets the new playlist. After the scroll is restored, pending autoplay runs
     * only while the service is known.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio114676));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // && binds tighter than ||, so autoplay happens when the service is stopped, or
                // when it is paused on a different playlist. A service paused on this playlist
                // keeps its track.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }

                // The autoplay index is used up whether or not playback started.
                autoPlayTrack = -1;
            } else if (autoplayFirst) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            } else {
                return;
            }

            autoplayFirst = false;
        }
    }

    /**
     * Does nothing unless the service is on this playlist. Otherwise it refreshes the title (only
     * if no title view is cached), the time and the play or pause buttons.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                // Ensure title is correctly set
                if (titleView == null) {
                    // A cached titleView means a title was already written, so the title is set
                    // only after the cache has been cleared.
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // And set time
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Removing before posting keeps a single update chain running when this is
                        // called several times.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }

            // updatePlayPauseButtons checks the current playlist again, so this only passes on
            // isPlaying.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * statusText is stored even if the view cannot be found, so it still goes into saved state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Asks the manager to load PLAYLIST_FILE if it is younger than maxAgeMillis; the result
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio114676.PlaylistManager.action.LOAD", null, this, Radio114676_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void reloadPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio114676.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio114676_PlaylistManager.class);
        // The holder receives a playlist carrying only name, order, repeat off and owner; the
        // manager fills it from the resource ids passed as extras.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio114676/radio_playlist_115";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = Radio114676.this.getClass().getName();

        Radio114676_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio114676_track_files);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio114676_track_titles);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio114676_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio114676_track_types);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILE);
        // The manager saves after expanding, which is why the EXPANDED handler does not save
        // again.
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        // The animation runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
        startRefreshAnimation();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Returning from the settings screen with access granted resumes the recorded
                // request, which next goes through the storage permission check in
                // applyAudioAsSound.
                if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    applyAudioAsSound(pendingRingtoneType, pendingItemIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Left empty, so the superclass's user-leave-hint handling does not run for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Parent activity class names come from the activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * parentChecker decides with this instance and the static activityType.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, activityType);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Request codes 1, 2 and 3 come from applyAudioAsSound and match the sound types. A result
     * counts as granted only when the first entry is granted, so an empty result array means
     * denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted;
        switch (requestCode) {
            case 1:
                granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

                if (granted) {
                    setRingtoneFor(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

                if (granted) {
                    setRingtoneFor(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

                if (granted) {
                    setRingtoneFor(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Every outcome, including codes handled by the superclass, clears the pending sound
        // request.
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_CATEGORY;
    }

    /**
     * Analytics titles use the same string resource as the toolbar title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio114676_activity_title);
    }
}
