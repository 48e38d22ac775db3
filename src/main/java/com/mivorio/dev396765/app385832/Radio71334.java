/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService.
 * Playback is driven by sending action intents to the service, and service broadcasts keep the
 * play/pause buttons, title and time text in step. The playlist is built directly from resource
 * arrays, or, when Playlist.isExpandable says so, loaded or expanded by
 * Radio71334_PlaylistManager, whose local broadcasts replace the shared playlist field. onStart
 * binds the service and registers the receivers, and onStop saves the playlist, unbinds and
 * unregisters them. Track info goes through dialog 3, which runs a fetch task in onPrepareDialog,
 * and then dialog 2; the track-info fields are saved in the instance state so the dialog survives
 * recreation.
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
 * Acts as the click listener for the control buttons and as the TrackListAdapter listener for row
 * taps and row context menus. The adapter built in refreshPlaylistAdapter gets this activity for
 * both listener roles, so every list event comes back to the methods below.
 */
public class Radio71334 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener,
        TrackListAdapter.ContextMenuListener {

    /**
     * Set only in audioConnection.onServiceConnected from the binder's serviceRef and cleared in
     * onDestroy. The bind finishes asynchronously after onStart, so every use checks for null
     * first. onServiceDisconnected and onStop leave the reference in place.
     */
    private AudioService audioService = null;
    private static boolean firstLaunch = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * queries it with this activity and the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart tests both so it doesn't issue a second bind while one is pending, and
     * onStop unbinds when either is set. retainingConfig turns true in
     * onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean serviceBound, serviceBinding, retainingConfig;
    /**
     * The list that is shown and played. The playlist-manager receiver replaces it, and
     * onServiceConnected may swap in the service's own instance when isSameAs matches, so both
     * sides then share one current index.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioServiceReceiver audioReceiver;
    /**
     * True while dialog 2 shows track info. It is saved and restored with the instance state, and
     * the dialog's OK and cancel handlers reset it.
     */
    boolean showingTrackInfo;
    /**
     * Text shown by dialog 2. showTrackInfo or the non-live task listener fills these fields, and
     * onPrepareDialog reads them. An empty or null field hides that field's heading, line and text
     * row.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing so
     * onSaveInstanceState can store it. The Stopped and now-playing handlers compare it with the
     * no_track string.
     */
    private String statusText;
    /**
     * -1 means not resolved yet; onCreate fills it from AppUtils.getThemeId, and the share
     * fallbacks pass it to AppUtils.getAppName.
     */
    int themeId = -1;
    /**
     * needsRefresh decides whether onCreateOptionsMenu keeps the refresh item. progressWhenReady
     * records a showRefreshAction call made before that item existed, so the menu can expand the
     * item once it is inflated.
     */
    private boolean needsRefresh;
    private boolean progressWhenReady;
    private MenuItem refreshMenuItem;
    private TrackInfoTask trackInfoLoader;
    private PlayerType playlistMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * The starting color stays in place when applyToolbarColors finds no toolbar_theme attribute
     * and gets -1. Otherwise it is replaced by the themed primary color or by the swatch accent.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    private int primaryColor;
    /**
     * Views cached after the first findViewById. onStop clears trackTitleView and seekBar so the
     * next lookup and title refresh happen again.
     */
    private ImageButton playButton, pauseButton, stopButton;
    private TextView timeCurrentView, trackTitleView;
    private SeekBar seekBar;
    private boolean timeVisible = false;
    // Blinks the current time while playback is paused
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the time text: it is made visible when timeVisible was true and
            // invisible otherwise, then the flag is toggled so the next tick does the opposite.
            if (timeCurrentView != null) {
                if (timeVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * Created on the thread that builds the activity. Task listeners post dialog changes through
     * it, so removeDialog and showDialog run on that thread and not on the task's thread.
     */
    private final Handler handler = new Handler();
    /**
     * pendingRequestType holds the context-menu action (1 ringtone, 2 notification sound, 3 alarm
     * sound) and pendingRequestTrack holds the list position. Both wait across the permission
     * dialogs and the write-settings screen, and -1 in either means nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;
    private int lastRotation = -1;
    /**
     * autoPlayTrack holds the "AutoPlayTrack" intent extra; -1 means none. It is played and reset
     * either in onServiceConnected or in refreshPlaylistAdapter, whichever runs with both a
     * playlist and a service.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    private boolean playlistExpandable;
    /**
     * These flags start false, so the ringtone, notification and alarm entries are not added to
     * the context menu, and their handlers in onContextItemSelected do nothing. Sharing starts
     * true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    View trackInfoView;
    int trackInfoScrollY;
    /**
     * The item whose info dialog 3 is fetching. It is saved as a Parcelable so a pending fetch
     * survives recreation, and it is cleared when the fetch ends or is cancelled.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Volatile because it is compared by isNewTrackInfo. A live-stream URI equal to this value
     * skips the network fetch and shows basic info instead. It is only restored from and saved to
     * the instance state.
     */
    volatile String lastBadHtml;
    private LocalBroadcastManager broadcastManager;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and cleared in onStop; nothing shown here starts it.
     */
    private SyncCacheTask syncTask;

    @Override
    public String[] getParentClassNamesArray() {
        // The class names come from a string-array resource, so the list of parents can change
        // without a code change.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // Inflates audio_main. onCreate then looks up the music_controls stub, the recycler and
        // the buttons in that layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio71334_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first, so the base class sets the content view before any
        // findViewById call below.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio71334_activity_title);
        // The controls stub is filled with radio_controls. NO_ID keeps the root's own layout id
        // instead of copying the stub's id, and the stub is hidden if inflation returns nothing.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if it is not cached. A click listener is attached when the
        // button exists, so onClick receives play, pause and stop.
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
        // setHasFixedSize tells RecyclerView that adapter changes do not resize the list itself,
        // which lets it skip a full relayout on item updates.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeId == -1) {
            themeId = AppUtils.getThemeId(this);
        }
        // True when the track-info dialog was showing or a fetch was pending in the saved state.
        // It makes loadPlaylist use a maximum age of 0 instead of one day.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A restored status is written straight to the title view, so the bar shows the last
            // title before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra is honored only on a fresh creation. With a saved state it
            // becomes -1, so rotating the screen does not restart the track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // There are three paths. When the manager is idle and the list is expandable, the saved
        // file is loaded. When the manager is idle and the list is not expandable, the playlist is
        // built in place from the four resource arrays. When the manager is busy, the flags are
        // recomputed on a fresh start only, and refresh progress is shown if it is expanding.
        if (!Radio71334_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio71334_track_types,
                    R.array.Radio71334_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // Example: a fresh start with no dialog asks for a maximum age of
                // DateUtils.DAY_IN_MILLIS (86,400,000 ms). A restored info dialog asks for 0.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // The name, source, shuffle, repeat and owner set here are the same as in
                // loadPlaylistFromResources, so both paths describe the list the same way.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio71334/radio_playlist_77";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
                        R.array.Radio71334_track_files,
                        R.array.Radio71334_track_titles,
                        R.array.Radio71334_track_descriptions,
                        R.array.Radio71334_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // getPlaylistMode prefers the saved PLAYLIST_MODE preference. The playlist is
                // still null at this point, so it falls back to the service's mode and then to
                // SEQUENTIAL.
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                // The adapter is created here. Autoplay does not happen yet, because audioService
                // is still null until the bind completes.
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio71334_track_types,
                        R.array.Radio71334_track_files);
            }
            if (Radio71334_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // The hardware volume keys now adjust the music stream while this activity is in front,
        // not the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display rotation is stored in lastRotation.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // Passing -1 makes applyToolbarColors use the toolbar theme's primary color until
        // onToolbarSwatchReady supplies an accent.
        applyToolbarColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is enabled, the share item is always shown as an action with its icon;
        // otherwise it is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only when the list can be refreshed. Keeping a reference lets
        // showRefreshAction expand it, and a request made before the menu existed is honored here.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes the inflater and menu on to the base class's three-argument overload with true,
        // and returns its result.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // result marks items handled here. Unhandled items, and the shuffle items, which leave
        // result false, fall through to super.onOptionsItemSelected after any local action.
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(Radio71334.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // The repeat items count as handled only when a playlist exists. Without one they
            // reach the superclass and nothing is set.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            // Refresh saves the scroll position, restarts expansion through the playlist manager,
            // which shows progress on the refresh item, and logs two analytics events.
            case R.id.refresh:
                saveListState();
                loadPlaylistFromResources();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio71334");
                Analytics.trackEvent("Radio", "Refresh", null);
                result = true;
                break;
            // Sends the service's stop action to its own class. Without a bound service the item
            // is still reported as handled.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
            // The share text is chosen in order: the service's now-playing text unless it equals
            // no_track, plus the URI when the current item is remote; then the current playlist
            // item through buildListeningToText; then the app name. Example: now-playing "Jazz FM"
            // on a remote item gives listening_to("Jazz FM") followed by a space and the item URI.
            case R.id.share:    // Share current track
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildListeningToText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(Radio71334.this, themeId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                result = true;
                break;
        }
        if (result) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved each time the activity leaves the foreground.
        // refreshPlaylistAdapter restores it through restoreListScroll.
        saveListState();
        retainingConfig = false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        int group = item.getGroupId();

        // Item ids carry the list position and group ids carry the action; onCreateTrackContextMenu
        // adds them that way. An id of -1 has no position and goes to the superclass.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (group) {
            // Groups 1 to 3 follow the same path. Nothing happens unless the matching flag allows
            // it. If the app can write system settings, the storage-permission step runs;
            // otherwise the write-settings screen is offered first and onActivityResult continues
            // the chain.
            case 1: // Ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        saveAudioWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2: // Notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        saveAudioWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3: // Alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        saveAudioWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            // Share builds a text/plain intent for the long-pressed item and falls back to the app
            // name when buildListeningToText returns an empty string. A missing playlist or item
            // shows an error toast instead.
            case 4: // Share
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String messageText = buildListeningToText(audioItem);
                            if (messageText.length() == 0) {
                                messageText = getString(R.string.listening_to, AppUtils.getAppName(Radio71334.this, themeId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                        } else {
                            Toast.makeText(Radio71334.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Radio71334.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Downloads the item to the cache and asks for playback when the download is done.
            // This applies only to downloadable, non-live items. The play request travels as a
            // PendingIntent for AudioService that carries the position, player type, playlist id,
            // manager prefix and title.
            case 11: // Background cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own RequestCodes.next() code. With flags
                            // 0, a second getService call with an equal intent and the same code
                            // would return the first PendingIntent, so separate codes keep the
                            // load and play requests apart.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String itemTitle = audioItem.title;
                            Intent launchIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY",
                                    null, this, AudioService.class);
                            launchIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", position);
                            launchIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                launchIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            launchIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio71334_PlaylistManager.getPackagePrefix());
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                launchIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", itemTitle);
                            }
                            // The load intent tells the playlist manager which JSON file to read.
                            // It travels inside the play intent, wrapped as a PendingIntent.
                            Intent loadIntent = Radio71334_PlaylistManager.createLoadIntent(Radio71334.this, "Radio71334_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            launchIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, launchIntent, 0);

                            if (playPendingIntent != null) {
                                // A bound cache service is called directly. Otherwise
                                // AudioCacheService is started with the DOWNLOAD action, the
                                // source URI, autoplay on and the play PendingIntent.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent serviceIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(serviceIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio71334");
                            } else {
                                Toast.makeText(Radio71334.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            // Queues a download of a downloadable, non-live item without autoplay. A bound cache
            // service is called directly; otherwise the service is started with AUTOPLAY false.
            case 12: // Queue background download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                            Intent serviceIntent = null;
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);
                            } else {
                                serviceIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
                            }
                            if (serviceIntent != null) {
                                startService(serviceIntent);
                            }
                        }
                    }
                }
                break;
            // Cancelling works only through a bound cache service; with no binding this case does
            // nothing.
            case 13: // Cancel background download
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both start the long-pressed position and log a play event.
            case 14:
            case 15: // Play
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio71334");
                break;
            // Pause and stop act only when this list is the one the service plays and the position
            // is its current index, so a long-press on another row cannot pause the playing track.
            case 16: // Pause
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case 17: // Stop
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            // If the row is the service's current track, playback stops and the row's cached
            // progress is reset to 0. Other rows reset progress only when the cache service is
            // bound. The list is redrawn only when something changed.
            case 18: // Delete
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file for the item, either directly or by starting
            // AudioCacheService with the DELETE action and the item URI.
            case 19:    // Delete cache file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(audioItem.uri);
                        } else {
                            Intent fileCacheIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            fileCacheIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                            startService(fileCacheIntent);
                        }
                    }
                }
                break;
            // Stores the item and opens progress dialog 3. Its onPrepareDialog starts the fetch
            // that later replaces it with dialog 2.
            case 6: // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            default:
                // Unknown groups go to the superclass and return its result. Every handled group
                // returns true, even when its guards skipped the action.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int accent) {
        // -1 means the swatch had no primary color; then the controls background keeps its current
        // color and only the accent is applied.
        if (primary != -1) {
            primaryColor = primary;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(primaryColor);
            }
        }
        applyToolbarColors(accent);
    }

    /**
     * Applies the accent color to the play, pause and stop icons and to the title and time text.
     * With -1 it uses the primary color of the theme named by the toolbar_theme attribute. If that
     * attribute does not resolve, accentColor keeps its earlier value.
     */
    private void applyToolbarColors(int foreColor) {
        if (foreColor == -1) {
            int toolbarStyle = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarStyle != 0) {
                foreColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarStyle));
                accentColor = foreColor;
            }
        } else {
            accentColor = foreColor;
        }

        // tintColor starts as the accent and is replaced by the themed secondary color when the
        // toolbar theme resolves; the icons and text below use accentColor.
        tintColor = accentColor;
        int toolbarStyle = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarStyle != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarStyle), accentColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            // SRC_IN keeps each icon's alpha shape and replaces its pixels with the accent color.
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(accentColor);
        }
        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves what onCreate reads back: the pending fetch item, lastBadHtml, the dialog text and
        // flags, the refresh-menu flags and the status text.
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows. onCreate reads it
        // with a default of 0, so a closed dialog reopens at the top.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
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
        // Only expandable lists react to a restart. An EXPANDED status triggers a fresh expansion
        // from resources, a SAVED status reloads the file with a one-day maximum age, and any
        // other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio71334_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadPlaylistFromResources();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is read on every start, so a change made elsewhere takes
        // effect when the activity returns.
        playlistMode = PodcastPreferences.getPlayerType(this);

        // The bind uses the START action with player type 3. serviceBinding is set first so a
        // second onStart does not bind again before onServiceConnected runs.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if it is not already present. onStop unregisters them
        // and sets them to null, so the register and unregister calls stay paired across
        // start/stop cycles.
        if (audioReceiver == null) {
            IntentFilter intf = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
            intf.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intf.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
            intf.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
            intf.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
            intf.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intf);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intf = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
            intf.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
            intf.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intf);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intf = new IntentFilter("com.mivorio.dev396765.app385832.Radio71334.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intf.addAction("com.mivorio.dev396765.app385832.Radio71334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intf.addAction("com.mivorio.dev396765.app385832.Radio71334.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intf.addAction("com.mivorio.dev396765.app385832.Radio71334.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intf.addAction("com.mivorio.dev396765.app385832.Radio71334.PlaylistManager.broadcast.ERROR");
            intf.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intf);
            }
        }
        // audioService keeps its last value across onStop, so this refresh can draw from the
        // previous connection before the new bind completes.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is written back on stop unless the manager is already saving.
        if (playlistExpandable && ! Radio71334_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // A completed bind, or one still in progress, is undone.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // progressUpdater can be posted on either the time view or the seek bar, so it is removed
        // from both to end the one-second loop.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Clearing the cached title view makes the next updatePlaybackUi fetch the now-playing
        // text again, because that method sets the title only while trackTitleView is null.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh action. The expansion broadcast may arrive after the receivers are
        // gone, and this keeps the item from staying expanded.
        hideRefreshAction();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Cancelling the fetch stops its listener from posting dialog changes to an activity that
        // is being destroyed, and stopping the blink timer ends its callbacks.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        if (blinkHelper != null) {
            blinkHelper.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and dialog 3 is the fetch progress. Both are managed dialogs,
        // so creation happens once and onPrepareDialog refreshes their contents on each show.
        Dialog dialog = null;
        LayoutInflater inflater = null;

        switch (id) {
            case 2: // Track Info
                inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach its rows and scroll view. OK and cancel both clear showingTrackInfo so the
                // dialog is not restored later.
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
            case 3: // Getting Track Info
                // An indeterminate progress dialog. Cancelling it cancels a running fetch, drops
                // the pending item and removes the dialog so it is rebuilt next time; with no task
                // running, cancelling only dismisses it.
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Fills the rows only while showingTrackInfo is true. A missing title shows
                // track_has_no_title, and each optional field shows its heading, line and text
                // together or hides all three.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable, after the
                            // new description has been laid out. This happens only when a
                            // description exists, because without one there is nothing to scroll.
                            final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroller != null) {
                                scroller.post(new Runnable() {
                                    public void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: { // Get track info
                // Chooses how to fetch info for the pending item. Live streams use
                // ShoutcastInfoTask unless their URI equals lastBadHtml. Assets use AssetInfoTask
                // on the asset file descriptor, and other items use StreamInfoTask on the URI.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewTrackInfo(item.uri)) {
                            pendingTrackItem = item;
                            TrackInfoTask.Listener taskReady = new TrackInfoTask.Listener() {
                                public void processInfo(StreamInfo info) {
                                }

                                public void processError(int error) {
                                    showTrackInfo(item, null);
                                }

                                @Override
                                public void onTrackInfo(StreamInfo info) {
                                    // StreamInfo.empty() is compared by identity. An empty result
                                    // goes to processError, which shows the basic info dialog with
                                    // null info.
                                    if (info == StreamInfo.empty())
                                        processError(-1);
                                    else
                                        showTrackInfo(item, info);
                                }
                            };
                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(taskReady);
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                        } else {
                            // A URI equal to lastBadHtml skips the fetch and shows the dialog at
                            // once with empty info, which gives only the title and description.
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoTask.Listener taskReady = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo info) {
                                if (info == StreamInfo.empty())
                                    processError(-1);
                                else
                                    processComplete(0, info.artist, info.album, info.title, info.year);
                            }

                            public void processInfo(int durationMillis, String artist, String album,
                                                    String title, String year) {
                            }

                            // A failure clears the task and item and removes the progress dialog
                            // on the handler thread, without showing any info.
                            public void processError(int error) {
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }

                            // Example: with title null and artist "X", the dialog shows the item's
                            // own title, artist "X", and album and year as empty, which hides
                            // those rows. trackInfoShoutcast is set to "" so that row is hidden
                            // too.
                            public void processComplete(int durationMillis, String artist, String album,
                                                        String title, String year) {
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    final String trackTitle = title != null && title.length() > 0
                                            ? title : item.title;
                                    final String finalArtist = artist;
                                    final String finalAlbum = album;
                                    final String finalYear = year;

                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoTitle = trackTitle;
                                            trackInfoArtist = finalArtist != null ? finalArtist : "";
                                            trackInfoAlbum = finalAlbum != null ? finalAlbum : "";
                                            trackInfoYear = finalYear != null ? finalYear : "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };

                        // Asset paths are relative to the playlist folder when it is set. Example:
                        // folder "music" and URI "a.mp3" open "music/a.mp3"; an empty or null
                        // folder uses the URI as it is.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(taskReady);
                            trackInfoTask = assetTask;
                            try {
                                String filename = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                assetTask.execute(getAssets().openFd(filename));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(taskReady);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item the progress dialog is removed straight away and the
                    // case is logged.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
            default:
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the ringtone, notification and alarm types passed as request
        // codes by saveAudioWithPermission. On a grant the stored position is applied with the
        // matching RingtoneManager type.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted
                    setRingtoneOrSound(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted
                    setRingtoneOrSound(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted
                    setRingtoneOrSound(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared for every result, granted or not and including codes
        // passed to the superclass, so a later dialog can't reuse a stale position.
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsPermission uses for the write-settings
        // screen. Its result code is ignored; canWriteSettings is checked again instead.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestTrack != -1) {
                    // With settings access granted, the flow continues to the storage-permission
                    // step for the stored action and position.
                    saveAudioWithPermission(pendingRequestType, pendingRequestTrack);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int buttonId = v.getId();
            // Play hands this playlist to the service and starts the playlist's current index, or
            // 0 with no playlist, as player type 3.
            if (buttonId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio71334");
                }
            } else if (buttonId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (buttonId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (buttonId == R.id.prev) {
                // When the service plays this list, prev and next go to the service. Otherwise
                // only the local index moves and the list is redrawn, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                } else {
                    Toast.makeText(Radio71334.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (buttonId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                } else {
                    Toast.makeText(Radio71334.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (buttonId == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // for the new mode.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (buttonId == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no
                // playlist it starts from OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio71334");
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Builds the long-press menu for a valid row. The group id carries the action and the item
        // id carries the position, which is the encoding onContextItemSelected decodes. The
        // ringtone entry also requires a phone radio.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isPhoneAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private final ServiceConnection audioConnection = new ServiceConnection() {
        // On connect the service reference is taken from the binder, the bar is updated, and a
        // paused track starts the time blink. The two playlists are then reconciled and any
        // pending autoplay runs.
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startTimeBlink();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, gets this playlist without autostart. A
                // service already playing the same list gives this activity its instance, and the
                // adapter is pointed at it so both share the current index.
                if (activePlaylist == null || activePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(activePlaylist)) {
                    playlist = activePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(activePlaylist);
                    }
                }

                // Autoplay waits for the connection. An explicit track index wins over
                // autoPlayPending, which plays position 0, and both are cleared once used.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the bound flag is cleared; the audioService reference is kept and still passes null
        // checks.
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        // On connect the cache service is pointed at "audio_cache.dat" and asked to merge and
        // delete "Radio71334_cache.dat".
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestMergeAndDelete("Radio71334_cache.dat");
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * The action and position are stored first, because the permission callbacks only receive the
     * request code. Without the storage permission, either a rationale dialog runs or the request
     * is made directly, with the action number as request code. With the permission, the sound is
     * set now and the pending state is cleared.
     */
    private void saveAudioWithPermission(int requestType, int position) {
        pendingRequestType = requestType;
        pendingRequestTrack = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestType is used as the request code, so
                                        // onRequestPermissionsResult maps it back to the ringtone,
                                        // notification or alarm type.
                                        ActivityCompat.requestPermissions(Radio71334.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Any choice but OK, including dismissal through the
                                        // cancel listener below, drops the pending request.
                                        pendingRequestType = -1;
                                        pendingRequestTrack = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                            }
                        });

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);

                // callback method is onRequestPermissionsResult(int, String[], int[])

            }
        } else {

            // Here, we already have permission to write.

            switch (requestType) {
                case 1: // Ringtone
                    setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2: // Notification sound
                    setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3: // Alarm sound
                    setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingRequestTrack = -1;
        }
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists only from API 23 (M), so older versions report true
        // without a check.
        boolean canWrite = true;    // Assume we can write
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Sets the playlist's current index first, then looks up the row through the adapter. A
     * missing adapter, item or service leaves only the index changed. Otherwise the play action is
     * sent with the position; an unbound service is also bound with the same intent, and a bound
     * one refreshes the bar at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", position);
                startService(playIntent);
                // The title view cache is cleared so the next updatePlaybackUi writes the new
                // track's now-playing text.
                trackTitleView = null;      // Clear the cached view
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Registers an empty automatic playlist with the manager and starts its EXPAND action with the
     * four resource-array ids, the JSON file name and a save-after-expanding flag. Refresh
     * progress then stays on until the EXPANDED or ERROR broadcast arrives.
     */
    private void loadPlaylistFromResources() {
        Intent playlistIntent = new Intent("com.mivorio.dev396765.app385832.Radio71334.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio71334_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Radio71334.this);
        builder.name = "Radio71334/radio_playlist_77";

        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Playlist autoPlaylist = builder.build();
        // The manager's static current playlist is set before the service starts, so the expansion
        // works on this new list.
        Radio71334_PlaylistManager.setCurrentPlaylist(autoPlaylist);
        playlistIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", R.array.Radio71334_track_files);
        playlistIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio71334_track_titles);
        playlistIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio71334_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio71334_track_types);
        playlistIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71334_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(playlistIntent);
        showRefreshAction();
    }

    /**
     * Asks the manager to load the JSON file with the given maximum age. The answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expansion from resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent playlistIntent = new Intent("com.mivorio.dev396765.app385832.Radio71334.PlaylistManager.action.LOAD",
                null, this, Radio71334_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71334_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistIntent);
    }

    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev396765.app385832.Radio71334.PlaylistManager.action.SAVE",
                null, this, Radio71334_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71334_playlist.json");
        // The playlist is handed to the manager's static slot before the SAVE intent is started,
        // because the save writes whatever list is there.
        Radio71334_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once with this activity as both listeners; later calls only swap
        // its playlist. The saved list position is reapplied each time.
        if (recyclerView.getAdapter() == null) {
            TrackListAdapter adapter = new TrackListAdapter(Radio71334.this,
                    Radio71334.this, Radio71334.this, playlist,
                    R.layout.audio_list_row_radio71334);
            recyclerView.setAdapter(adapter);
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();

        if (playlist != null && audioService != null) {
            boolean playlistChanged;
            // An autoplay index plays when the service is stopped, or when it is paused and
            // isSameAs reports its list different from this one. Example: with autoPlayTrack 4 and
            // the service paused on another list, track 4 plays. The index is cleared either way.
            if (autoPlayTrack >= 0) {
                playlistChanged = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistChanged)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                playlistChanged = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistChanged)) {
                    playTrack(0);
                }
            } else {
                // With no autoplay request nothing further happens. A missing service leaves the
                // request for onServiceConnected.
                return;
            }
            autoPlayPending = false;
        }
    }

    // Brings the position, title and play/pause buttons in line with the service
    private void updatePlaybackUi() {
        // The bar is updated only when the service plays this list. A position of -1 shows "0:00".
        // The title is written only while the cached view is null, and the buttons follow
        // isPlaying.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int maxPosition = audioService.getPosition();
                String finalText = maxPosition != -1 ? TimeFormatter.format(maxPosition) : "0:00";
                setCurrentTimeText(finalText);
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Any pending update is removed before one is posted, so only one
                        // one-second progress loop runs at a time.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // Used as a guard throughout: a null service, a null playlist or a different list all mean
        // this activity does not reflect the service's playback.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void startTimeBlink() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    private void stopTimeBlink() {
        // Stopping also makes the time text visible again, so a blink cannot leave it hidden.
        // Nothing is stopped while the view has not been looked up.
        if (blinkHelper != null && timeCurrentView != null) {
            blinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when the service is playing this list; in every other case
        // the play button shows in its place.
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so the saved state still holds the
        // latest title.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Reads the service position once a second. It updates the seek bar when it is cached and the
     * time text in either case, and it posts itself again while the service is playing. A position
     * of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int maxPosition = audioService.getPosition();
                    String currentText;
                    if (maxPosition != -1) {
                        seekBar.setProgress(maxPosition);
                        currentText = TimeFormatter.format(maxPosition);
                        setCurrentTimeText(currentText);
                    } else {
                        seekBar.setProgress(maxPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int maxPosition = audioService.getPosition();
                    String currentText;
                    if (maxPosition != -1) {
                        currentText = TimeFormatter.format(maxPosition);
                        setCurrentTimeText(currentText);
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Maps a RingtoneManager type to its display string for toasts. Any type other than the three
     * shown throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String saveTypeName = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                saveTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                saveTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                saveTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return saveTypeName;
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index with an item, not a
     * live stream, and a phone radio for ringtones. Each failure shows its own toast. On success
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtoneOrSound(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Radio71334.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Radio71334.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent = new Intent(Radio71334.this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(Radio71334.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio71334.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio71334.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean isPhoneAvailable() {
        // Defaults to true when no TelephonyManager is available. Otherwise any phone type other
        // than PHONE_TYPE_NONE counts as a phone.
        boolean result = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            result = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    private void saveListState() {
        if (layoutManager != null) {
            // Saves the first completely visible row, using 0 when none is. It also saves the
            // playback state name and current index, and commit writes them synchronously to the
            // activity's own preferences.
            int firstCompleteVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompleteVisible == RecyclerView.NO_POSITION) {
                firstCompleteVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompleteVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is a row position and not a pixel offset, so scrollToPosition brings that
            // row into view.
            int scrollY = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollY);
            }
        }
    }

    private void showRefreshAction() {
        // With the refresh item inflated, it is expanded now and progressWhenReady is cleared.
        // Without it, the flag stays set so onCreateOptionsMenu can expand the item later.
        boolean shouldSetProgress = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            shouldSetProgress = true;
        }
        progressWhenReady = shouldSetProgress;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The saved PLAYLIST_MODE name wins, and valueOf throws if the stored name matches no
        // constant. Without a saved mode the current playlist's mode is used, then the service's,
        // then SEQUENTIAL.
        String savedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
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

    private static boolean isExternalStorageMounted() {
        boolean mounted = false;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            mounted = true;
        }
        return mounted;
    }

    private void showToast(String status) {
        if (status != null && status.length() > 0) {
            // One Toast is reused, so a rapid series of messages replaces the shown text instead
            // of queuing several toasts. Null or empty text shows nothing.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(status);
                toast.show();
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained for a configuration change; onPause resets the
        // flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private SharedPreferences getPlayerPreferences() {
        // A named preferences file for the shuffle and repeat modes, separate from the
        // activity-private file used by saveListState.
        return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to both this playlist and the service's playlist, because they can be
     * different instances, then stores the mode name and shows the optional toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist aPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (aPlaylist != null) {
            aPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Repeat goes through the service's setter and the local playlist field, then is stored as
     * REPEAT_MODE. A null or empty toast text shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPlayerPreferences();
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

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        // The same click listener serves both buttons, so callers switch on which to tell OK from
        // Cancel.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private void requestWriteSettingsPermission(int requestType, final int position) {
        pendingRequestType = requestType;
        pendingRequestTrack = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:

                                // Opens the system write-settings screen for this package.
                                // onActivityResult picks up request 50 and rechecks the
                                // permission.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
                                startActivityForResult(intent, 50);

                                // pendingRequestType is unhandled until result of 50 returns
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        });
    }

    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // The task and pending item are cleared at once. The dialog work is posted to the handler
        // because task listeners may call this off the handler's thread.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    // Good info puts the song title under the station title, separated by two line
                    // separators. Example: item "Station" with song "Tune" gives "Station", a
                    // blank line, then "Tune". A status of 0 reads offline and any other status
                    // reads online.
                    if (info != null && info != StreamInfo.empty()) {   // Good Shoutcast data
                        String eol = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + eol + eol + info.getSongTitle() : item.title;

                        StringBuilder builder = new StringBuilder();
                        int statusId = info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        builder.append(getString(statusId))
                                .append(eol)
                                .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
                                .append(eol)
                                .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                                .append(eol)
                                .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                                .append(eol)
                                .append(getString(R.string.metadata_bitrate, info.bitrate));
                        trackInfoShoutcast = builder.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blank on this path, so the dialog hides
                    // those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    Analytics.trackEvent("Radio", "Show Track Info", isNewTrackInfo(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    private boolean isNewTrackInfo(String bestTitle) {
        // True for any non-null URI that differs from lastBadHtml; while lastBadHtml is null,
        // every non-null URI counts as new.
        return bestTitle != null && !bestTitle.equals(lastBadHtml);
    }

    private boolean isCachedFileExisting(String fileName) {
        // True only when the cache service is bound, the name is non-empty and the path it maps to
        // exists on disk.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    // Hands the loaded playlist to the audio service, keeping its current track if it plays the same list
    private void adjustPlaylistOnAudioService(Playlist newPlaylist) {
        // When the service already has a list that does not match the current playlist and is not
        // isSameAs the new one, the method returns without handing anything over. When it is the
        // same list, the new list gets the index of the track the service is playing.
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.prepare();
                if (!activePlaylist.matches(playlist)) {
                    if (!activePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = activePlaylist.getCurrentIndex();
                    // The service list's own index is kept when its item is the one playing.
                    // Otherwise the playing item is searched in the new list, first as an item and
                    // then by URI, and -1 is left when nothing is found.
                    if (index == -1 || !AudioItem.areSame(activePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state before setPlaylist replaces the
                // old one.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Example: title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)". A remote
     * item appends a space and its URI, and an item with no title uses its URI alone. The result
     * is empty for a null item or one with neither title nor URI.
     */
    private String buildListeningToText(AudioItem item) {
        String messageText = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String itemAlbum = item.album;
                String itemArtist = item.artist;
                String itemYear = item.year;
                boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                boolean hasYear = itemYear != null && itemYear.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    messageText = itemTitle + " (";
                    if (hasAlbum) {
                        messageText += itemAlbum;
                        if (hasArtist) {
                            messageText += ", " + itemArtist;
                        }
                        if (hasYear) {
                            messageText += ", " + itemYear;
                        }
                    } else if (hasArtist) {
                        messageText += itemArtist;
                        if (hasYear) {
                            messageText += ", " + itemYear;
                        }
                    } else if (hasYear) {
                        messageText += itemYear;
                    }
                    messageText += ")";
                } else {
                    messageText = itemTitle;
                }
                if (item.isRemote()) {
                    if (messageText.length() > 0) {
                        messageText += " ";
                    }
                    messageText += item.uri;
                }
            } else {
                String itemFileName = item.uri;
                if (itemFileName != null && itemFileName.length() > 0) {
                    messageText = item.uri;
                }
            }
        }
        // A non-empty result is wrapped in the listening_to string.
        if (messageText.length() > 0) {
            messageText = getString(R.string.listening_to, messageText);
        }
        return messageText;
    }

    private static String getAnalyticsEventName() {
        // Always returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service plays this list, so another list's
            // state can't change this bar.
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a null or unknown state name, so the service must send
                    // one of the PlaybackState names.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the now-playing title and the pause button, and resets
                        // the time and seek bar to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopTimeBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            // Playing goes through updatePlaybackUi, which restarts the one-second
                            // progress loop.
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopTimeBlink();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startTimeBlink();
                            break;
                        // Stopped looks up the seek bar if needed, zeroes it and the time, shows
                        // the play button and stops the blink.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopTimeBlink();
                            // Reset to no track
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the list so the rows can show the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
                    // The broadcast position moves the seek bar when it exists and always updates
                    // the time text.
                    if (seekBar == null) {
                        int duration = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                        String durationString = TimeFormatter.format(duration);
                        setCurrentTimeText(durationString);
                    } else {
                        int progress = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        String durationString = TimeFormatter.format(progress);
                        setCurrentTimeText(durationString);
                    }
                } else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. A text that arrives while the service is
                    // stopped and the title is not no_track is replaced by an empty title.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Ignore this event and reset to no track
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a broadcast without a message changes
                    // nothing.
                    String message = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev396765.app385832.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev396765.app385832.Radio71334.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced. It is true when the service has no
                // list or plays the list being replaced, and then the service also gets the new
                // instance below.
                boolean playlistChanged = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode mode = getPlaylistMode();
                Playlist loadedPlaylist = Radio71334_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // A loaded list always gets repeat OFF and the saved shuffle mode. It is
                    // handed to the service, shown in the adapter and written back to the file.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    adjustPlaylistOnAudioService(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();
                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // The bar is redrawn, and a paused track on this list starts blinking the time
                    // again.
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startTimeBlink();
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app385832.Radio71334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded is built again from resources through the
                // manager.
                loadPlaylistFromResources();
            } else if ("com.mivorio.dev396765.app385832.Radio71334.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED without the extra save. The refresh action is
                // collapsed even when the manager returned no list.
                boolean playlistChanged = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode mode = getPlaylistMode();
                Playlist loadedPlaylist = Radio71334_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    adjustPlaylistOnAudioService(playlist);
                    refreshPlaylistAdapter();
                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if (!"com.mivorio.dev396765.app385832.Radio71334.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev396765.app385832.Radio71334.PlaylistManager.broadcast.ERROR".equals(action)) {
                // For ERROR broadcasts, only an ERROR_EXPANDING status collapses the refresh
                // action. valueOf throws for a status name that matches no PlaylistStatus
                // constant.
                String status = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus statusValue = PlaylistStatus.valueOf(status);
                    switch (statusValue) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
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
        }         // onReceive
    }         // AudioCacheServiceReceiver

    /**
     * Reconciles the cache service's records with the files on disk and with the service's
     * playback, on a background thread. The activity field must be set before execute, because
     * doInBackground reads it without a null check.
     */
    final class SyncCacheTask extends AsyncTask<Object, Void, Boolean> {

        Radio71334 activity;

        @Override
        protected Boolean doInBackground(Object[] params) {
            boolean updated = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // The storage-readable flag decides whether file existence is checked, and the
                // connected flag decides whether queued downloads start.
                boolean weAreOnline = NetworkState.isStorageReadable();
                boolean weAreOnWifi = NetworkState.isConnected();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When this list isn't the service's, AudioItem.empty() is the item compared
                    // against; the playback-status step below also requires isCurrentPlaylist.
                    AudioItem currentTrack = isCurrentPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && ! isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);
                            if (activity.cacheService.isDownloaded(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                // A record flagged as downloaded whose file is missing, or can't
                                // be checked because storage isn't readable, loses the flag. A
                                // DOWNLOADED state without the flag gains it when the file exists
                                // and otherwise resets to NONE.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (weAreOnline) {
                                        fileExists = activity.isCachedFileExisting(cacheItem.fileName);
                                    }
                                    if (! fileExists) {
                                        activity.cacheService.setDownloaded(fromUri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (weAreOnline) {
                                        fileExists = activity.isCachedFileExisting(cacheItem.fileName);
                                    }
                                    if (fileExists) {
                                        activity.cacheService.setDownloaded(fromUri, true);
                                    } else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloadable, non-live items start downloading while
                                // connected. A PLAYING or STREAMING record for a track that isn't
                                // current is set to STOPPED.
                                if (weAreOnWifi && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current track's record copies the service: STREAMING or PLAYING
                            // while it plays, depending on isStreaming, and PAUSED while it is
                            // paused.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file reconciliation runs; playback states are
                    // left as they are.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && ! isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.cacheService.isDownloaded(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (weAreOnline) {
                                        fileExists = activity.isCachedFileExisting(cacheItem.fileName);
                                    }
                                    if (! fileExists) {
                                        activity.cacheService.setDownloaded(fromUri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (weAreOnline) {
                                        fileExists = activity.isCachedFileExisting(cacheItem.fileName);
                                    }
                                    if (fileExists) {
                                        activity.cacheService.setDownloaded(fromUri, true);
                                    } else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if ((activity.playlist != null) && (activity.cacheService == null)) {
                    updated = false;
                }
            }
            // true means at least one record changed, so onPostExecute should redraw the list.
            return updated;
        }         // doInBackground

        @Override
        protected void onPostExecute(Boolean updated) {
            // The list is redrawn only when the task was not cancelled and something changed.
            if (! isCancelled()) {
                if (updated) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }         // onPostExecute

        @Override
        protected void onCancelled() {

        }         // onCancelled
    }         // SyncCacheTask
}         // Radio71334
