/*
 * Runs a radio station screen that lists tracks, drives a bound audio playback service and mirrors
 * its state in a small control bar. The playlist is either built at once from resource arrays or
 * loaded and expanded by a playlist manager service, whose local broadcasts replace the activity's
 * playlist and keep the service's copy in step. Control taps and menu choices go to the audio
 * service as intents, and its state, position and now-playing broadcasts update the title, elapsed
 * time, play/pause buttons and a blinking time while paused. A long-press menu per track offers
 * track info, fetched by background tasks behind managed dialogs, plus sharing, downloads and
 * setting a ringtone, notification or alarm sound after write-settings and storage permission
 * steps. onStart binds the service and registers receivers, onStop undoes both and saves the
 * playlist, and instance state carries the track info dialog across recreation.
 */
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

/**
 * Implements the control bar click handler and the two adapter callbacks, so the track list
 * reports row taps to onTrackClick and long-presses to onCreateTrackContextMenu, both with the row
 * position that onContextItemSelected later reads back as the item id.
 */
@SuppressWarnings("Convert2Diamond")
public class Radio71289 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {
    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. The progress dialog
     * stays up while a task fetches metadata and is then removed and replaced by the track info
     * dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * These request types double as permission request codes: checkPermissionThenSet passes them
     * to requestPermissions and onRequestPermissionsResult switches on the same values to choose
     * the RingtoneManager type.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen; it differs from 1 to 3 so
     * onActivityResult can tell this return apart from the permission request types.
     */
    private static final int REQUEST_ACTION_WRITE_SETTINGS = 50;

    private static boolean firstRun = true;
    /**
     * Held statically so every instance shares one helper; isParentReachable is its only caller
     * here.
     */
    private static ParentChecker activityHelper = new ParentChecker();

    /**
     * Last swatch colour from onToolbarSwatchReady, applied as the control bar background.
     */
    private int swatchColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is absent; it is saved in
     * instance state and compared with the no_track placeholder to decide whether a stopped player
     * should blank the title.
     */
    private String statusText;

    /**
     * Service instance taken from the binder on connect; every use checks for null because it
     * stays null until the connection callback runs and is cleared in onDestroy.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Local broadcast manager obtained first in onCreate, because onStart and onStop register and
     * unregister all three receivers through it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Background reconciliation task; onStop cancels it and drops the reference.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog, filled in onPrepareDialog
     * and read for its scroll offset in onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Track info dialog contents, written by setTrackInfo and saved in instance state so
     * onPrepareDialog can refill the dialog after recreation; the scroll offset restores the
     * description position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched. It is non-null only while the progress dialog is active,
     * and it is parcelled into saved state so the fetch restarts when the dialog is re-prepared
     * after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info task; the progress dialog's cancel listener and onDestroy cancel it through
     * this reference.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Uri that isNewHtml compares against; a live stream whose uri equals it gets no network
     * fetch, only playlist data. Saved and restored with instance state.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist comes from the playlist manager service rather than fixed resources;
     * it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to start the first track once both playlist and service are ready; the connection
     * callback and refreshList consume it and reset it to false.
     */
    private boolean playFirstOnLoad;
    private boolean configRetained;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation requested before the options menu existed; onCreateOptionsMenu
     * starts it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item is kept; it is set for expandable playlists and saved across
     * recreation.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is on screen; its OK and cancel handlers clear it, and it
     * is saved so a recreated activity knows the dialog was open.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private TrackInfoTask serviceTask;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means the theme id has not been looked up yet; onCreate fills it, and the share text
     * fallback passes it to AppUtils.getAppName.
     */
    int themeId = -1;
    /**
     * Together with pendingTrackIndex, remembers which sound to set on which track while the user
     * is sent to a permission prompt or the settings screen; -1 in either means nothing is
     * pending.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast so a quick run of mode changes replaces the visible message
     * instead of queueing several.
     */
    private Toast toast = null;
    /**
     * Start values are overwritten by applyToolbarColor, which onCreate calls with -1 and
     * onToolbarSwatchReady calls with the swatch appearance.
     */
    private int toolbarColor = 0xDFFFFFFF;
    private int toolbarTextColor = 0xDFFFFFFF;

    /**
     * bindRequested is set when bindService is called and serviceBound once the callback arrives;
     * onStop unbinds when either is set, so a bind still in flight is also released, and onStart
     * binds only when both are false.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Context menu switches: ringtone, notification and alarm entries are hidden while these stay
     * false, and onContextItemSelected checks the same flags before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * Phase of the blink cycle: the next tick shows the time view when true and hides it when
     * false.
     */
    private boolean timeVisible = false;

    /**
     * Created with the no-argument constructor during activity construction, so it posts to the
     * main thread's looper; the track info code uses it to defer dialog work out of the current
     * callback.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * Track to play once the service and playlist are ready, read from the launching intent on
     * fresh creation only; -1 means none, and each consumer resets it so it plays once.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * On connect, takes the service from the binder, refreshes the now-playing display, then
     * reconciles playlists: if the service already holds a non-empty playlist that isSameAs ours,
     * the activity adopts the service's instance; if the service holds none or an empty one, ours
     * is handed over. Finally a pending auto-play track or first-track request is started.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            showsElapsedTime();
            updateNowPlaying();

            // Blinking is not kept across binds, so a service found paused on this playlist
            // restarts the blinking time here.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's object means local and service code share one current
                    // index and playback state, and the adapter is switched too so row indicators
                    // follow the service.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(isCachingEnabled());
                        isCachingEnabled();

                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // With no usable playlist in the service, ours is handed over so a later play
                    // tap or track tap works without further setup.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    // isCachingEnabled always returns false, so the service's auto-start is
                    // switched off here and in the branch above.
                    audioService.setAutoStart(isCachingEnabled());
                }
                isCachingEnabled();

                // Auto-play takes priority: the return skips the first-track request, and both are
                // cleared so playback starts once. Example: launched with AutoPlayTrack 2, this
                // calls playTrack(2) and resets the index to -1.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    playFirstOnLoad = false;
                    return;
                }
                if (playFirstOnLoad) {
                    playTrack(0);
                    playFirstOnLoad = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the service reference stays in place until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, stores the cache service and tells it which file is current and which file to
     * merge and delete; on disconnect the flag and serviceTask are cleared.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Radio71289_cache.dat");
            isCachingEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            serviceTask = null;
            isCachingEnabled();
        }
    };

    /**
     * Each tick flips the time view between visible and invisible. startBlinking runs it while
     * paused, and stopBlinking stops it and forces the view visible again so it is never left
     * hidden mid-cycle.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Once-a-second display loop: reads the service position, shows it formatted or 0:00 when the
     * service reports -1, and reposts itself only while the service is playing, so it ends by
     * itself on pause or stop. The seek bar branch is used when one was found; otherwise only the
     * time text is updated.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) return;
            if (seekBar != null) {
                int position = audioService.getPosition();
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
                return;
            }
            showsElapsedTime();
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
    };

    // Fixed display and caching switches for this screen.
    private static boolean showsSeekBar() {
        return false;
    }

    /**
     * Fixed true; callers elsewhere call it without using the result.
     */
    private static boolean showsElapsedTime() {
        return true;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    /**
     * Fixed false, so every setAutoStart call that passes this value switches auto-start off.
     */
    private static boolean isCachingEnabled() {
        return false;
    }

    /**
     * Fixed OFF; both playlist manager broadcast handlers apply this to every loaded or expanded
     * playlist, whatever REPEAT_MODE was saved by setRepeatMode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio71289_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static helper with a fixed style key to tell the base class whether
     * a parent screen can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Supplies the base class with the class name list from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        // The base class calls this to set the layout; audio_main must contain the recycler, the
        // control bar stub and the ad layout used in onCreate.
        setContentView(R.layout.audio_main);
    }

    /**
     * Overridden without calling super, so the superclass's handling of the user-leave hint never
     * runs for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order below matters: the broadcast manager is needed by onStart, and the control
        // stub has to be inflated before play, pause and stop can be found by id.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio71289_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of overriding
            // it.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not cached yet; updatePlayPauseButtons repeats the same
        // lazy lookup, so either path can find them first.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        // No null check here, so the layout must provide this recycler; refreshList and the
        // receivers use it unguarded.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppUtils.getThemeId(this);
        }

        // Marks that a track-info fetch was running before recreation; it later forces the saved
        // playlist to load with no age limit so the restarted fetch has the same items.
        boolean restored = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restored = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last status text back into the title view immediately, before the service
            // connects.
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Auto-play is read only when there is no saved state, so a rotation or other
            // recreation does not restart the track.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnLoad = false;

        // When the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist, so only the flags are restored and the spinner is shown if it
        // is expanding.
        if (! Radio71289_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio71289_track_types, R.array.Radio71289_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Show the saved playlist first; skip the age limit when restoring track info.
                long maxAgeMillis = ((showingTrackInfo || restored) ? 0 : 1000 * 60 * 60 * 24); // 24 hours or zero
                // 1000 * 60 * 60 * 24 is 86,400,000 ms, which still fits in an int before it
                // widens to the long parameter.
                loadPlaylist(maxAgeMillis);
            } else {
                // Not a dynamic playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The fixed name, AUTOMATIC source, saved shuffle mode, OFF repeat and owner class
                // match what refreshPlaylist sets, so a resource-built playlist and an expanded
                // one carry the same identity fields.
                builder.name = "Radio71289/radio_playlist_37";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                                R.array.Radio71289_track_files,
                                R.array.Radio71289_track_titles,
                                R.array.Radio71289_track_descriptions,
                                R.array.Radio71289_track_types);
                // The settings go on the builder returned by fromResources, which is the one that
                // builds the playlist.
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = this.getClass().getName();
                playlist = resourceBuilder.build();
                // No async load is involved here, so the adapter is created right away from the
                // resource playlist.
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // The chained assignment sets both flags only on a fresh start; after recreation
                // the saved values from the bundle are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio71289_track_types, R.array.Radio71289_track_files);
            }
            if (Radio71289_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarColor to take the colour from the toolbar theme instead of a
        // swatch.
        applyToolbarColor(-1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings return is handled here; permission is checked again with
        // canWriteSettings rather than trusting resultCode, and on success the stored request goes
        // on to the storage permission step.
        switch (requestCode) {
            case REQUEST_ACTION_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                        checkPermissionThenSet(pendingRequestType, pendingTrackIndex);
                    }
                } else {
                    // Write access still denied, so the pending sound request is dropped.
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        // Called for every request code so the base class can still handle its own results.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Play hands the current playlist to the service and starts it with the play action, the
        // current index and the player type; pause and stop send only the action. All three are
        // ignored until the service is connected.
        if (v == null) return;

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Uses the playlist's current index, or 0 when there is no playlist.
                startIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                startService(startIntent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio71289");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist it moves the track itself; otherwise only the
            // local cursor moves and the rows are redrawn so the highlight follows.
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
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
            // The toggle reads the saved or derived mode from getPlaylistMode, not the playlist
            // field, so it follows the last value written to preferences.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles: Off -> One -> All -> Off
            switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, final int position) {
        // Group ids encode the action and the item id encodes the row position, which
        // onContextItemSelected decodes. Example: a long press on row 3 with sharing on adds a
        // group 4 entry with id 3.
        if (playlist == null || !playlist.isValidIndex(position)) return;

        AudioItem item = playlist.getItem(position);

        // The track info entry is offered only for a real item; otherwise only the generic title
        // is shown.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone needs both the flag and telephony; notification and alarm need only their
        // flags. With the field defaults only track info and share are added.
        if (ringtoneEnabled && hasPhone()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Moves the local cursor first, so a playlist shared with the service already has the index,
     * then takes the item from the adapter and returns if the row has no item. The service gets
     * the playlist, auto-start off, and a play intent with the index; if not yet bound, the same
     * intent is used to bind and the connection callback refreshes the display.
     */
    private void playTrack(int position) {
        if (playlist != null) playlist.setCurrentIndex(position);

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(position) : null);
        if (item == null) return;

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes updateNowPlaying, which writes the title only
            // when this view is null, show the new track's text.
            trackTitleView = null;
            if (! serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    @Override
    public void onTrackClick(int index) {
        // Negative positions, such as a row without a valid adapter position, are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        // The first two calls have no effect here because their results are not used.
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio71289");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position; -1 means the item did not come from the track menu
        // and is passed to the base class.
        int position = item.getItemId();

        if (position == -1) return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    // Write access to system settings, granted on a separate screen from API 23,
                    // is checked before the storage permission, which checkPermissionThenSet
                    // handles next.
                    if (canWriteSettings()) {
                        checkPermissionThenSet(REQUEST_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionThenSet(REQUEST_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionThenSet(REQUEST_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM_SOUND, position);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    // Shares the chosen row's now-playing text as plain text; when that text is
                    // empty, a generic message with the app name is used instead.
                    String shareText = "";
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            shareText = getNowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                            }
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            startActivity(intent);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 6: // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Stores the item and shows the progress dialog; onPrepareDialog then
                        // starts the fetch for this item.
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 11: // Download, then play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only downloadable, non-live items can be cached. The play intent names the
                    // track, player type, playlist id, manager prefix and title, so the download
                    // can start playback once it finishes.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Distinct request codes keep these PendingIntents apart from others with
                        // the same action and component, since the system ignores extras when it
                        // matches PendingIntents.
                        int playRequestCode = RequestCodes.next();
                        Playlist audioItemPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                        if (audioItemPlaylist != null) playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", audioItemPlaylist.id);
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX", Radio71289_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", title);

                        Intent loadIntent = Radio71289_PlaylistManager.createLoadIntent(this, "Radio71289_playlist.json");
                        // The play intent carries a second PendingIntent that sends the playlist
                        // load request for the saved JSON file.
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                        if (pendingPlayIntent != null) {
                            // A bound cache service is called directly; otherwise the same
                            // download is sent to it as a start command with autoplay on.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingPlayIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(intent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio71289");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Plain download with autoplay off, either through the bound cache service
                        // or as a start command.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it the selection does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15: // Play
                playTrack(position);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio71289");
                break;
            case 16: // Pause
                // Pause and stop apply only when the row is the service's current track in this
                // same playlist; otherwise the selection does nothing but still returns true.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17: // Stop
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // Reset stops playback when the row is the service's current track, then zeroes the
            // saved progress through the cache service. modified limits the redraw to cases where
            // something changed; if the row is current but no cache service is bound, playback
            // stops and the progress stays as it was.
            case 18: { // Reset
                boolean modified = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        modified = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        modified = true;
                    }
                    if (modified) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: // Delete downloaded file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            // Delete goes through the bound cache service or, when none is bound,
                            // as a start command carrying the item's uri.
                            audioCacheService.deleteFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                // Unknown groups go to the base class; every handled group falls through to return
                // true.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and reused until removeDialog. Both close paths
        // of the info dialog clear showingTrackInfo so it is not re-shown after a later
        // recreation.
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Inflated with no parent because the dialog supplies its own container.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface di, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        // Cancelling the progress dialog stops the fetch, forgets the item and
                        // removes the managed dialog, so the next request builds a new one; when
                        // no task is running, none of this happens.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced into the toolbar with a fixed icon when enabled; otherwise it
        // is removed from the menu.
        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is captured so startRefreshAnimation can expand it, and a start
        // requested before the menu existed runs now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle and repeat choices are collected and applied once after the switch. The shuffle
        // cases leave handled false, so those items also reach super after the mode changes.
        boolean handled = false;

        Playlist.ShuffleMode newShuffleMode = null;
        Playlist.RepeatMode newRepeatMode = null;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Always shows the no-current-track message, whatever is playing.
                String message = getString(R.string.no_current_track);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                // The list position is saved before the refresh so restoreListPosition in
                // refreshList can return to it once the expanded playlist arrives.
                saveListPosition();
                refreshPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio71289");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            case R.id.shuffle_mode_on:
                newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.OFF;
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    handled = true;
                }
                break;
            case R.id.share: {
                String shareText = "";
                // Prefers the service's live now-playing text, skipping the no_track placeholder,
                // and appends the uri for remote items; otherwise it falls back to the local
                // current item. Example: text "Tune" on a remote item gives the listening_to
                // message for "Tune" followed by a space and the uri.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && (playlist.getCurrentIndex() != -1)) {
                    shareText = getNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
        }

        if (newShuffleMode != null) {
            setPlaylistMode(newShuffleMode, null);
        }

        if (newRepeatMode != null) {
            setRepeatMode(newRepeatMode, null);
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts and the parentheses when all
     * three are empty; remote items get the uri appended, and an item with no title uses its uri
     * alone. Example: title "Morning", artist "Band", album "Live", no year gives "Morning (Band,
     * Live)". Returns "" for a null item or when nothing is left.
     */
    private String getNowPlayingText(AudioItem item) {
        String itemDescription = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    itemDescription = item.uri;
                }
            } else {
                String authorFront = item.artist;
                String authorMiddle = item.album;
                String authorBack = item.year;
                boolean hasFront = authorFront != null && authorFront.length() > 0;
                boolean hasMiddle = authorMiddle != null && authorMiddle.length() > 0;
                boolean hasBack = authorBack != null && authorBack.length() > 0;
                String authors = "";
                if (hasFront || hasMiddle || hasBack) {
                    authors = " (";
                    if (hasFront) {
                        authors += authorFront;
                        if (hasMiddle) authors += ", " + authorMiddle;
                        if (hasBack) authors += ", " + authorBack;
                    } else if (hasMiddle) {
                        authors += authorMiddle;
                        if (hasBack) authors += ", " + authorBack;
                    } else if (hasBack) {
                        authors += authorBack;
                    }
                    authors += ")";
                }
                String description = title + authors;
                if (item.isRemote()) {
                    itemDescription = (description.length() > 0 ? description + " " : description) + item.uri;
                } else {
                    itemDescription = description;
                }
            }
        }
        return itemDescription.length() > 0 ? getString(R.string.listening_to, itemDescription) : "";
    }

    private void checkPermissionThenSet(final int requestType, final int trackIndex) {
        // Stores the request first so the permission callbacks and dialog handlers know what to
        // set. Without storage permission it shows an explanation when the system suggests one or
        // asks straight away; with permission it sets the sound now and clears the pending
        // request.
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation before asking again
                String explainer = getString(R.string.file_save_permission_request);
                showConfirmDialog(explainer, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the pending field as the request code, which matches
                                // requestType unless another request changed it while the dialog
                                // was open.
                                ActivityCompat.requestPermissions(Radio71289.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            // Permission has already been granted
            switch (requestType) {
                case REQUEST_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The request code equals the request type, so each case maps straight to a RingtoneManager
     * type for the stored track. Pending state is cleared for every code, including ones passed to
     * super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the request, explains why, and on OK opens the system's per-app write-settings
     * screen; the return arrives in onActivityResult with REQUEST_ACTION_WRITE_SETTINGS. Declining
     * or cancelling drops the pending request.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        String explainer = getString(R.string.write_settings_permission_request);
        showConfirmDialog(explainer, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
                        startActivityForResult(writeSettingsIntent, REQUEST_ACTION_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Before API 23 this access is granted at install time, and Settings.System.canWrite
        // exists only from API 23.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        return Settings.System.canWrite(this);
    }

    /**
     * Checks storage, playlist, index, live-stream status and, for ringtones, telephony, showing a
     * toast at the first failure; on success it sends the item, playlist folder and type to
     * SetRingtoneService, whose replies are broadcast to the receiver registered in onStart.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        // Requires WRITE_EXTERNAL_STORAGE
        if (! isExternalStorageMounted()) {
            String attempted = getRingtoneTypeName(ringtoneType);
            String error = getString(R.string.unable_to_set_no_external_storage, attempted);
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item;

        if (playlist != null) {
            // An invalid index leaves item null, which leads to the could-not-get-item toast
            // below.
            item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        if (item != null) {
            if (item.type.isLiveStream()) {
                String attempted = getRingtoneTypeName(ringtoneType);
                String error = getString(R.string.unable_to_set_live_stream, attempted);
                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                return;
            }

            // A ringtone cannot be set on a device without phone support.
            if (! hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A null telephony manager counts as having a phone; only PHONE_TYPE_NONE returns false.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps the three RingtoneManager types to display names for error messages and throws for any
     * other value; the callers here pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resid;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resid = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resid = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resid = R.string.alarm_sound;
                break;
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return getString(resid);
    }

    /**
     * Applies the mode to the service and the local playlist, then saves it under REPEAT_MODE with
     * commit, which writes synchronously; the toast appears only for non-empty text, so menu
     * choices, which pass null, change modes silently.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Updates both the local and the service playlist, which may be one object after adoption,
     * then saves PLAYLIST_MODE so getPlaylistMode returns it next time.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Creates the shared Toast once and afterwards only replaces its text, so a new message takes
     * over the one already showing.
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
     * A saved preference wins; valueOf throws if the stored text is not a ShuffleMode name.
     * Without one, the local playlist's mode, then the service's, then SEQUENTIAL is used.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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

    /**
     * Hands the manager a freshly built playlist carrying the name, source, modes and owner class,
     * then asks it to expand from the resource arrays and save the result to the JSON file; the
     * outcome arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, and the spinner
     * runs until then.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71289.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio71289_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio71289/radio_playlist_37";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        // The playlist goes through a static setter before startService because the intent carries
        // only resource ids and the filename.
        Radio71289_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", R.array.Radio71289_track_files);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio71289_track_titles);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio71289_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio71289_track_types);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71289_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist, then restores the
     * saved scroll. A pending auto-play or first-track request runs only when the service is
     * stopped or paused on another playlist, so current playback is never interrupted; the
     * auto-play index is cleared either way.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            TrackListAdapter adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio71289);
            recyclerView.setAdapter(adapter);
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean isPlayingThisPlaylist = playlist.isSameAs(currentPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (playFirstOnLoad) {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean isPlayingThisPlaylist = playlist.isSameAs(currentPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(0);
                }
            }
            playFirstOnLoad = false;
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every showing of a managed dialog. For track info, each section hides its
        // heading, rule and text together when the field is empty.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty title falls back to the no-title string instead of hiding the row.
                    String title = (trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    titleTextView.setText(title);
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
                    if (artistLineView != null) artistLineView.setVisibility(View.GONE);
                    if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
                    if (albumLineView != null) albumLineView.setVisibility(View.GONE);
                    if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
                    if (yearLineView != null) yearLineView.setVisibility(View.GONE);
                    if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
                    if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll is posted because the new text is not laid out yet; scrolling
                        // after layout lets the saved offset, or 0 for a fresh dialog, apply to
                        // the measured content.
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
                    if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
                    if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Starts the fetch for the pending item. Live streams use a ShoutcastInfoTask unless
            // the uri equals lastBadHtml, assets use an AssetInfoTask on a descriptor opened from
            // the assets, and other items use a StreamInfoTask; every path ends in showTrackInfo.
            final AudioItem item = pendingTrackInfoItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    String html = item.uri;
                    boolean newHtml = isNewHtml(html);

                    if (newHtml) {
                        pendingTrackInfoItem = item;

                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo output) {
                                showTrackInfo(item, output);
                            }
                        };

                        ShoutcastInfoTask streamTask = new ShoutcastInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{html});
                    } else {
                        // A uri already matching lastBadHtml skips the network and shows only the
                        // playlist's own data.
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;

                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(StreamInfo output) {
                            showTrackInfo(item, output);
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String assetPath = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets sit under the playlist folder when it is set. Example: folder
                            // "audio" and uri "a.mp3" open "audio/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + item.uri;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(assetPath);
                            assetTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            // Fall back to the minimal information from the playlist
                            if (handler != null) handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(item, StreamInfo.empty());
                                }
                            });
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item to fetch, the progress dialog is removed once this preparation
                // finishes and the error is recorded.
                if (handler != null) handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible (-1), plus the playback
     * state and current track, to this activity's private preferences; only listIndex is read back
     * here.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == -1) first = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int first = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                // Defaults to row 0 when nothing was saved.
                layoutManager.scrollToPosition(first);
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file, unlike getPreferences, which keys the list position to this
        // activity alone; shuffle and repeat modes are kept here.
        return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is being kept for a configuration change; onPause clears it again.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The item is stored only while a fetch is pending, and its presence is what makes
        // onCreate load the saved playlist without an age limit.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // nothing is written and restore falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reread on every start so a changed player preference takes effect.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when not bound and no bind is pending. BIND_AUTO_CREATE creates the service
        // if needed, and binding does not deliver this action to the service as a start command.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters and nulls
        // all three, so every start registers a fresh set.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app385832.Radio71289.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio71289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio71289.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio71289.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio71289.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Refreshes the display from the service reference if one is already held; the connection
        // callback calls this again once binding completes.
        updateNowPlaying();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int appearance) {
        // -1 means no swatch, so the control bar background is left unchanged, while the
        // appearance is still applied.
        if (swatch != -1) {
            swatchColor = swatch;

            LinearLayout playerControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (playerControlsLayout != null) {
                playerControlsLayout.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarColor(appearance);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves an expandable playlist unless the manager is saving or expanding at the moment, so
        // two writes to the same file are not started together.
        if (playlistExpandable && ! Radio71289_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds whether binding finished or is only pending, matching the checks in onStart.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Stops the blinking and the progress loop so no runnable keeps touching views while
        // stopped.
        stopBlinking();
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // Dropping the cached views makes later updates look them up again; a null title view also
        // lets updateNowPlaying rewrite the title after restart.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private boolean isCachedFileOnDisk(String filePath) {
        // True only when the cache service is bound, the name is non-empty and the file at the
        // path the service resolves exists.
        return audioCacheService != null && filePath != null && filePath.length() > 0 && new File(audioCacheService.getFilePath(filePath)).exists();
    }

    /**
     * Called with a newly loaded playlist. If the service's playlist no longer matches the
     * activity's but is the same playlist as the new one, the new copy's cursor is moved to the
     * track the service is actually on; if it is a different playlist, the method returns and
     * leaves the service alone. Otherwise the new copy gets the service state and replaces the
     * service's playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keep the service on the track it is currently playing
                    int newIndex = currentPlaylist.getCurrentIndex();
                    // The service playlist's index is kept when it still points at the playing
                    // item; otherwise the playing item is searched for in the new list, first as
                    // an item and then by uri. Example: the track at index 4 of the old copy sits
                    // at 6 in the new one, so the cursor becomes 6.
                    if (newIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem active = audioService.getCurrentItem();
                        if (active != null) {
                            newIndex = newPlaylist.indexOf(active);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(active.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // -1 or any other invalid result leaves the new playlist's cursor as it was.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void updateNowPlaying() {
        // Acts only when the service is playing this playlist. The title is written only while the
        // title view is uncached, the time shows the position or 0:00, and the one-second loop is
        // restarted with removeCallbacks first so two loops never run together.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void resetProgress() {
        // Looks up the seek bar lazily, then zeroes it and the time text.
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is on this playlist, so another screen's
            // playback never changes this control bar.
            if (! isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant, otherwise valueOf throws.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                switch (playbackState) {
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopping blanks the title unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing: {
                        showsSeekBar();
                        showsElapsedTime();
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so per-track state indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    showsElapsedTime();
                    int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the placeholder; when the service is stopped and the title
                // is not already the placeholder, the title is blanked, matching the Stopped case
                // above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
                if (title != null) {
                    setTrackTitle(title);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev396765.app385832.Radio71289.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: the service is updated only if it
                // has no playlist or holds the one this screen is replacing.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The manager hands results over through a static getter rather than the intent;
                // the fixed repeat mode and saved shuffle mode are applied before the service sync
                // and list redraw.
                Playlist loadedPlaylist = Radio71289_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    showsSeekBar();
                    showsElapsedTime();
                    updateNowPlaying();

                    // Resumes the blinking time if the service is paused on the new playlist, as
                    // the connection callback does.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCachingEnabled();
                }
            } else if ("com.mivorio.dev396765.app385832.Radio71289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt by expanding from resources.
                refreshPlaylist();
            } else if ("com.mivorio.dev396765.app385832.Radio71289.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, but the result is not saved again here, and the refresh
                // spinner stops.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio71289_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCachingEnabled();
                }

                stopRefreshAnimation();
            } else if ("com.mivorio.dev396765.app385832.Radio71289.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to update
            } else if ("com.mivorio.dev396765.app385832.Radio71289.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");

                if (statusCode == null) {
                    return;
                }

                // The status must name a PlaylistStatus constant or valueOf throws; only an
                // expansion error stops the spinner, and other statuses change nothing.
                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusCode);

                switch (playlistStatus) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev396765.app385832.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Reconciles the cache state of every playlist item with the files on disk and the player.
    final class PlaylistCacheTask extends AsyncTask {

        /**
         * The activity whose playlist and services are read; it must be set before execute because
         * doInBackground dereferences it unguarded.
         */
        Radio71289 radio;

        @Override
        protected final Object doInBackground(Object[] arg) {
            Playlist currentPlaylist = radio.playlist;
            boolean changed = false;
            if (currentPlaylist != null && radio.audioCacheService != null) {
                boolean isConnected = NetworkState.isStorageReadable();
                boolean wifiAvailable = NetworkState.isConnected();
                if (radio.audioService != null) {
                    boolean isListeningToThisPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    AudioItem currentAudioItem = (isListeningToThisPlaylist) ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int size = radio.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && ! isCancelled(); i++) {
                        AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isListeningToThisTrack = audioItem.isSameAs(currentAudioItem);
                            if (radio.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(url);

                                if (cacheItem.downloaded) {
                                    if (!(isConnected && radio.isCachedFileOnDisk(cacheItem.fileName))) {
                                        radio.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isConnected && radio.isCachedFileOnDisk(cacheItem.fileName)) {
                                        radio.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        radio.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                if (wifiAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        radio.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isListeningToThisPlaylist || !isListeningToThisTrack)) {
                                    radio.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            if (isListeningToThisPlaylist && isListeningToThisTrack) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!radio.audioService.isPaused()) {
                                        // A current track that is neither playing nor paused is
                                        // skipped without marking a change.
                                        continue;
                                    }
                                    radio.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    int size = radio.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && ! isCancelled(); i++) {
                        AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (radio.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    // Without a service only the flag and the disk are reconciled;
                                    // items already in agreement are skipped without marking a
                                    // change.
                                    if (isConnected && radio.isCachedFileOnDisk(cacheItem.fileName)) {
                                        continue;
                                    }
                                    radio.audioCacheService.setDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isConnected && radio.isCachedFileOnDisk(cacheItem.fileName)) {
                                        radio.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        radio.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService cacheService = radio.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object arg) {
            // Redraws the list only when the task finished, reported a change and the recycler
            // still exists.
            Boolean result = (Boolean) arg;
            if (! isCancelled() && result && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Expands the refresh item's action view; if the menu does not exist yet, the request is
     * deferred through startProgressWhenReady.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // The menu is not ready yet; start once it is created
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even when the item is absent, so a deferred start cannot fire after the refresh
        // has already ended.
        startProgressWhenReady = false;
    }

    /**
     * Hands the current playlist over through the static setter, then asks the manager to write it
     * to the JSON file; it replies with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        final Intent toSave = new Intent("com.mivorio.dev396765.app385832.Radio71289.PlaylistManager.action.SAVE", null, this, Radio71289_PlaylistManager.class);
        toSave.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71289_playlist.json");
        Radio71289_PlaylistManager.setCurrentPlaylist(playlist);
        startService(toSave);
    }

    /**
     * The manager replies PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the age limit is 0 or 86,400,000
     * ms depending on the caller.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent toLoad = new Intent("com.mivorio.dev396765.app385832.Radio71289.PlaylistManager.action.LOAD", null, this, Radio71289_PlaylistManager.class);
        toLoad.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71289_playlist.json");
        toLoad.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(toLoad);
    }

    private static String getAnalyticsEvent() {
        // Lowercases the fixed category to build the event name.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Clears the task state at once, even when called from a task listener, and posts the UI work
     * to the main thread: remove the progress dialog, fill the fields, reset the scroll, mark the
     * dialog showing and show it, so onPrepareDialog fills the views.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                setTrackInfo(item, info);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                // The analytics label depends only on whether the uri differs from lastBadHtml.
                Analytics.trackEvent("Radio", "Show Track Info", (isNewHtml(item.uri)) ? "Valid 7.html" : "Invalid 7.html");
            }
        });
    }

    /**
     * With stream info other than the StreamInfo.empty() result, compared by reference, the title
     * gets the song title after a blank line, and the status block lists online state, listeners
     * and bitrate one per line. Example: title "Station" and song "Tune" give "Station", two
     * separators, then "Tune". Artist, album and year are always blanked, so those rows are
     * hidden.
     */
    private void setTrackInfo(AudioItem item, StreamInfo shoutcastInfo) {
        String shoutcast;
        if (shoutcastInfo != null && shoutcastInfo != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = (shoutcastInfo.getSongTitle().length() > 0) ? (item.title + separator + separator + shoutcastInfo.getSongTitle()) : item.title;
            // Any non-zero status counts as online.
            shoutcast = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                    + getString(R.string.metadata_current_listeners,
                    Integer.valueOf(shoutcastInfo.currentListeners),
                    Integer.valueOf(shoutcastInfo.uniqueListeners)) + separator
                    + getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(shoutcastInfo.peakListeners)) + separator
                    + getString(R.string.metadata_max_listeners,
                    Integer.valueOf(shoutcastInfo.maxListeners)) + separator
                    + getString(R.string.metadata_bitrate,
                    Integer.valueOf(shoutcastInfo.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean isNewHtml(String url) {
        // A null uri returns false, so it is treated like a known bad uri and gets no fetch.
        return (url != null && !url.equals(lastBadHtml));
    }

    private void applyToolbarColor(int appearance) {

        // -1 takes the primary colour of the toolbar theme when that attribute is set and
        // otherwise keeps the previous colour; any other value is used as the colour directly. The
        // play, pause and stop icons and the title and time text are all tinted with this one
        // colour.
        if (appearance == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                appearance = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                toolbarColor = appearance;
            }
        } else {
            toolbarColor = appearance;
        }
        toolbarTextColor = toolbarColor;

        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // The secondary colour is derived from the themed context and the chosen toolbar
            // colour.
            toolbarTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), toolbarColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(toolbarColor);
        }

        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(toolbarColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setCurrentTimeText(String text) {
        // Looks the view up lazily and does nothing when the layout has no time view.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when no title view is found, so the text is still saved and
        // restored.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private boolean isPlayingThisPlaylist() {
        // False until the service is connected and a playlist exists; isSameAs decides playlist
        // identity.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public void onDestroy() {
        // Stops any running metadata fetch so its listener does not try to show a dialog for a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        // Drops the service reference; the binding itself was released in onStop.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause lets a later reload or refresh scroll back to the same row.
        saveListPosition();
        configRetained = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For an expandable playlist coming back from stopped, an EXPANDED status re-runs the
        // expansion and a SAVED status reloads the file with a 24-hour limit; other statuses
        // change nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio71289_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same layout used in onCreate.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument, while back or
     * an outside tap goes to the cancel listener.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                        .setMessage(text)
                        .setPositiveButton(android.R.string.ok, buttonListener)
                        .setNegativeButton(android.R.string.cancel, buttonListener)
                        .setOnCancelListener(cancelListener)
                        .create()
                        .show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play or pause is visible; pause appears only while the service is playing
        // this playlist. Example: with the service playing another screen's playlist, play stays
        // visible.
        boolean ok = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (ok) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (ok) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
}
