/*
 * An Android screen that lists radio tracks from a playlist and controls their playback through a
 * bound AudioService. In onStart the screen binds the service and registers local broadcast
 * receivers. When the connection arrives, the playlist is either swapped for the service's
 * matching copy or handed to the service, and a requested track may then auto-play. The playlist
 * is built directly from resource arrays, or loaded, saved and expanded through
 * Radio71274_PlaylistManager, whose broadcasts replace the playlist field. Context-menu group ids
 * pick the action: track info, sound setting, sharing or cache work. Sound setting goes through
 * permission dialogs that keep pendingRequestCode and pendingTrackIndex between callbacks.
 */
package com.mivorio.dev396765.app385832;

import android.Manifest;
import android.annotation.TargetApi;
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
 * The screen listens to its own control buttons, and it is also the track-click and context-menu
 * listener that updateTrackList passes to TrackListAdapter. Clicks and menu choices from the list
 * therefore come back into this class.
 */
public class Radio71274 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {
    /**
     * Holds the last non -1 primary color from onToolbarSwatchReady and is used as the background
     * color of the music controls bar.
     */
    private int toolbarColor;

    private static boolean initialized = true;

    /**
     * Set to true when the system asks to retain a non-configuration instance and set back to
     * false in onPause.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private boolean retainingInstance;

    /**
     * Shows the playlist through a TrackListAdapter that updateTrackList creates or re-targets.
     * Several methods cast its adapter to TrackListAdapter or call notifyDataSetChanged on it
     * after playlist or playback changes.
     */
    protected RecyclerView recyclerView;

    /**
     * Used both to lay out the list and, in saveScrollPosition and restoreScrollPosition, to read
     * and set the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Shared by every instance; isParentReachable asks it whether the "material" parent can be
     * reached from this activity.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();

    /**
     * When false, onCreateOptionsMenu removes the refresh item. It is set to true only for
     * expandable playlists, and its value survives recreation through the "NeedRefreshAction" key.
     */
    private boolean needRefreshAction;

    /**
     * The refresh menu item whose action view is expanded as a progress indicator. It is null
     * before the menu is built, or when the refresh item has been removed, and
     * startRefreshAnimation then defers the animation.
     */
    private MenuItem refreshItem;

    /**
     * True when the track resource arrays describe a playlist that must be expanded by
     * Radio71274_PlaylistManager. Such a playlist is loaded from and saved to
     * "Radio71274_playlist.json" and checked again in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Records that a refresh animation was requested while refreshItem was still null, so
     * onCreateOptionsMenu can start it once the item exists. It is saved across recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * When true and no autoPlayTrack is set, the first track (index 0) plays once the service and
     * the list are both ready. The flag is cleared after that attempt.
     */
    private boolean autoPlayFirst;

    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra on a fresh start. -1
     * means nothing to auto-play; the value is reset to -1 after it is used, so the track is
     * played once.
     */
    private int autoPlayTrack;

    /**
     * Toggles the current-time text while playback of this playlist is paused. It is started on
     * pause and stopped on play, prepare, stop and onStop.
     */
    private BlinkTimer blinker;

    /**
     * Created when the activity is constructed, so posted runnables run on the UI thread. The
     * track-info callbacks use it to touch dialogs from task threads.
     */
    private final Handler handler = new Handler();

    /**
     * A self-reposting runnable that pushes the service position into the seek bar and time text
     * once per second while audio plays.
     */
    private Runnable progressUpdater;

    /**
     * Root view of the track-info dialog, inflated in onCreateDialog(2). onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;

    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoTask infoTask;

    /**
     * Vertical scroll offset of the track-info dialog. It is saved in onSaveInstanceState from the
     * live ScrollView and reapplied after layout in onPrepareDialog; a new lookup resets it to 0.
     */
    int trackInfoScrollY;

    /**
     * True while the track-info dialog is meant to be visible. Its OK button and cancel set it to
     * false, so a recreated activity only re-shows the dialog when it was open.
     */
    boolean showingTrackInfo;

    /**
     * This and the next four fields hold the text shown in the track-info dialog. applyStreamInfo
     * or the tag lookup fills them, onSaveInstanceState persists them, and onPrepareDialog hides
     * any section whose value is null or empty.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Uri of the last live stream whose info lookup came back empty, so a repeat request for the
     * same uri skips the network lookup. It is volatile because the listener that writes it may
     * run off the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * The item whose information is being fetched while the progress dialog (id 3) is up. It is
     * saved as a parcelable so a recreated activity can resume the lookup, and it is cleared when
     * the lookup ends or is cancelled.
     */
    AudioItem trackInfoItem;

    /**
     * The running info lookup. Cancelling the progress dialog cancels it with interruption, and
     * every completion path sets it back to null.
     */
    TrackInfoTask trackInfoTask;

    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. playTrackAt uses it to
     * decide between binding again and just refreshing the UI.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private boolean serviceBound;

    /**
     * Marks that bindService was called and not yet undone. It prevents a second bind in onStart
     * and makes onStop unbind even when the connection never arrived.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private boolean bindRequested;

    /**
     * These four flags gate both the context-menu entries and their handlers. The constructor
     * leaves only sharing enabled, so the ringtone, notification and alarm entries stay off unless
     * a flag is changed.
     */
    private boolean ringtoneAllowed;

    private boolean notificationAllowed;

    private boolean alarmAllowed;

    private boolean shareAllowed;

    /**
     * A single Toast reused by showToast, so that quick repeated mode changes replace the message
     * instead of queueing several toasts.
     */
    private Toast toast;

    /**
     * Receives the AudioService binder. Its callback reconciles the playlist and runs any pending
     * auto-play; see the constructor.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private ServiceConnection audioConnection;

    /**
     * Null until the service connects. Every playback control checks it, and without it taps on
     * play, pause and stop do nothing.
     */
    private AudioService audioService;

    /**
     * Each receiver field is created and registered in onStart only when null, and unregistered
     * and nulled in onStop, so one registration exists per start.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private LocalBroadcastManager broadcastManager;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The control widgets live in the radio_controls layout inflated in onCreate. Setters look
     * them up lazily whenever a field is still null.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    private SeekBar seekBar;

    /**
     * Set to null in onStop and playTrackAt as a signal: updatePlaybackUi only re-reads the
     * now-playing title from the service while this field is null.
     */
    private TextView trackTitleView;

    private TextView currentTimeView;

    private boolean showShareAction;

    /**
     * -1 until onCreate resolves the app theme; it is used to pick the app name for share text.
     */
    int themeId;

    /**
     * The last text passed to setTrackTitle. It is kept even when the view is missing and is saved
     * as "StatusText" so the title can be restored after recreation.
     */
    private String statusText;

    private boolean blinkState;

    /**
     * Starting colors for the controls; applyThemeColors replaces them from the toolbar theme or
     * from a toolbar swatch.
     */
    private int primaryColor;

    private int secondaryColor;

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track index waiting for a permission
     * decision; -1 means nothing is pending. Both survive the permission dialogs and the system
     * settings screen, and every terminal path resets them to -1.
     */
    private int pendingRequestCode;

    private int pendingTrackIndex;

    /**
     * Receives the AudioCacheService binder and sets up its cache file on connection.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private ServiceConnection cacheConnection;

    private AudioCacheService audioCacheService;

    /**
     * Background pass that reconciles cache records with playback. It is cancelled and dropped in
     * onStop.
     */
    private CacheSyncTask cacheTask;

    @SuppressWarnings("FieldCanBeLocal")
    private boolean cacheServiceBound;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType;

    /**
     * The list shown on screen. It may be replaced by the service's matching copy in
     * onServiceConnected, or by the manager's playlist when PLAYLIST_LOADED or PLAYLIST_EXPANDED
     * arrives.
     */
    private Playlist playlist;

    /**
     * Display rotation captured at the end of onCreate; -1 means it could not be read.
     */
    private int lastRotation;

    /**
     * Sets defaults and builds the service connections and runnables before any view exists. The
     * runnables therefore check every view for null before using it.
     */
    public Radio71274() {
        themeId = -1;

        pendingRequestCode = -1;
        pendingTrackIndex = -1;

        playerType = PlayerType.STREAM;

        toast = null;
        primaryColor = 0xdfffffff;
        secondaryColor = 0xdfffffff;

        serviceBound = false;
        bindRequested = false;

        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;
        shareAllowed = true;

        showShareAction = true;

        blinkState = false;

        lastRotation = -1;
        autoPlayTrack = -1;

        //
        // To support AudioService.
        //

        audioConnection = new ServiceConnection() {

            // Runs on connection. It first refreshes the controls, then reconciles the screen's
            // playlist with the service's, and finally starts any pending auto-play. Auto-play has
            // to wait until now because playTrackAt needs a live audioService.
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // We've bound to AudioService, cast the IBinder and get AudioService instance
                ServiceBinder binder = (ServiceBinder)iBinder;

                // The service comes from a reference held by the binder, and the result can be
                // null, so every following step tests audioService first.
                audioService = (AudioService)binder.serviceRef.get();
                serviceBound = true;

                // Set the UI to the current state.
                updatePlaybackUi();

                // If the service is already paused on this playlist when the screen reconnects,
                // the time starts blinking straight away instead of waiting for the next state
                // broadcast.
                if (audioService != null) {
                    if (isPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }

                // If the service holds a non-empty playlist that isSameAs ours, the screen adopts
                // the service's copy so its current index and state are kept. If the service holds
                // no playlist or an empty one, the screen hands its own over. A different
                // non-empty list in the service is left alone.
                if (playlist != null) {
                    if (audioService != null) {
                        Playlist oldPlaylist = audioService.getPlaylist();

                        if (oldPlaylist != null && oldPlaylist.size() != 0) {
                            if (playlist.isSameAs(oldPlaylist)) {
                                // The service already holds this playlist, so use its copy.
                                playlist = oldPlaylist;
                                // Player type 3 is the same value this screen puts in every
                                // PLAYER_TYPE extra. Auto-start is switched off so that handing
                                // over the playlist does not begin playback by itself.
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);

                                TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();

                                if (adapter != null) {
                                    adapter.setPlaylist(oldPlaylist);
                                }
                            }
                        } else {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                        }

                        // An explicit track index wins over autoPlayFirst, and both flags are
                        // cleared so the request runs once. For example, a launch with
                        // AutoPlayTrack=2 plays row 2 and then resets autoPlayTrack to -1.
                        if (autoPlayTrack >= 0) {
                            playTrackAt(autoPlayTrack);

                            autoPlayTrack = -1;
                            autoPlayFirst = false;
                        } else if (autoPlayFirst) {
                            playTrackAt(0);

                            autoPlayFirst = false;
                        }
                    }
                }
            }

            // Only the bound flag is cleared; audioService keeps its last reference.
            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                serviceBound = false;
            }
        };

        //
        // To support AudioCacheService.
        //

        cacheConnection = new ServiceConnection() {
            // When the cache service connects, it is pointed at "audio_cache.dat" and asked to
            // merge and delete the screen's own "Radio71274_cache.dat" file.
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                ServiceBinder binder = (ServiceBinder)iBinder;

                audioCacheService = (AudioCacheService)binder.serviceRef.get();
                cacheServiceBound = true;

                audioCacheService.setCurrentFile("audio_cache.dat");

                audioCacheService.requestMergeAndDelete("Radio71274_cache.dat");
            }

            // Marks the cache service as gone and drops infoTask.
            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                cacheServiceBound = false;
                infoTask = null;
            }
        };

        // Blinks the current time while playback is paused.
        blinker = new BlinkTimer(new Runnable() {
            // Each tick flips the time text's visibility. Because blinkState starts false, the
            // first tick hides the text and the next one shows it again. Ticks are skipped until
            // the time view has been found.
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);

                    blinkState = !blinkState;
                }
            }
        });

        // The position -1 from the service means no position is known: "0:00" is shown and the raw
        // -1 still goes to the seek bar. The runnable reposts itself after 1000 ms only while
        // isPlaying holds, so the loop ends by itself on pause or stop. It posts to the seek bar
        // when there is one, otherwise to the time view.
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                // Pushing current position to the seekBar.
                if (audioService != null) {
                    if (seekBar != null) {
                        int currentPosition = audioService.getPosition();

                        if (currentPosition != -1) {
                            seekBar.setProgress(currentPosition);
                            setCurrentTimeText(TimeFormatter.format(currentPosition));
                        } else {
                            seekBar.setProgress(currentPosition);
                            setCurrentTimeText("0:00");
                        }

                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    } else {
                        int currentPosition = audioService.getPosition();

                        if (currentPosition != -1) {
                            setCurrentTimeText(TimeFormatter.format(currentPosition));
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
    }

    /**
     * Dispatches the control buttons and the shuffle and repeat indicators by view id; a null view
     * is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                // Play gives the service this playlist and starts it with the current index, or 0
                // when there is no playlist, so playback begins at the highlighted row. Because
                // startService is used, playback continues after the screen unbinds.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    intent.putExtra(
                            "com.mivorio.dev396765.app385832.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);

                    intent.putExtra(
                            "com.mivorio.dev396765.app385832.extra.PLAYER_TYPE",
                            3);

                    startService(intent);

                    // Log the play event.
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio71274");
                }
            } else if (id == R.id.pause) {
                // Pause and stop are sent as service actions only while bound; otherwise the tap
                // is ignored.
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
                // When the service is playing this playlist, the service moves to the previous
                // track. Otherwise only the local current index moves and the list redraws so the
                // highlight follows. With no playlist, a toast explains why nothing happened.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);

                    toast.show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(intent);
                } else if (playlist != null) {
                    // Same three cases as previous. The local advance uses MANUAL mode, so the
                    // repeat settings that apply to automatic advances do not decide the step.
                    playlist.next(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);

                    toast.show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on getPlaylistMode, which reads the
                // saved preference first. Any mode other than SEQUENTIAL therefore switches to
                // SEQUENTIAL.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;

                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
                } else {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist the
                // current mode counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));

                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));

                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));

                        break;
                    }

                    default: break;
                }
            }
        }
    }

    /**
     * A negative position, such as -1 for a row that is no longer bound, is ignored; any other
     * position plays that row.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position >= 0) {
            // Play item when selected.
            playTrackAt(position);

            // Log the play event.
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio71274");
        }
    }

    /**
     * Each entry stores the track position as its item id and the action as its group id;
     * onContextItemSelected decodes both. Nothing is added for an invalid index. The ringtone
     * entry also requires a device with phone hardware.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            // Menu group ids: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share.
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasPhoneHardware()) {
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

    /**
     * The item id carries the row position, so -1 goes straight to super. Every handled group
     * returns true even when its permission flag, playlist or service check stops it from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int id = item.getItemId();

        if (id != -1) {
            switch (item.getGroupId()) {
                // Keeps the chosen item and shows the progress dialog; onPrepareDialog(3) reads
                // trackInfoItem and starts the lookup.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);

                        if (audioItem != null) {
                            trackInfoItem = audioItem;

                            showDialog(3);
                        }
                    }

                    return true;
                }

                // Groups 1 to 3 set a ringtone, notification or alarm sound. Without
                // write-settings access (API 23 and later) the user is first asked to grant it;
                // otherwise the storage permission check in setAsSoundWithPermission runs.
                case 1: {
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(1, id);
                        } else {
                            requestSettingsAccess(1, id);
                        }
                    }

                    return true;
                }

                case 2: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(2, id);
                        } else {
                            requestSettingsAccess(2, id);
                        }
                    }

                    return true;
                }

                case 3: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(3, id);
                        } else {
                            requestSettingsAccess(3, id);
                        }
                    }

                    return true;
                }

                // Share text comes from formatNowPlaying. When that returns "" (the item has
                // neither a title nor a uri), the listening_to text with the app name is used. A
                // missing item or playlist shows the matching error toast instead of sending
                // anything.
                case 4: {
                    if (shareAllowed) {
                        Intent intent = null;
                        int errorMessage = 0;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);

                            if (audioItem != null) {
                                String placeName = formatNowPlaying(audioItem);

                                if (placeName.length() == 0) {
                                    placeName = getString(
                                            R.string.listening_to,
                                            AppUtils.getAppName(Radio71274.this, themeId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, placeName);
                            } else {
                                errorMessage = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            errorMessage = R.string.error_no_playlist;
                        }

                        if (intent != null) {
                            startActivity(intent);
                        } else {
                            Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);

                            toast.show();
                        }
                    }

                    return true;
                }

                // Downloads a file track and plays it when the download finishes. The play intent
                // carries the track index, player type 3, playlist id, manager prefix, optional
                // title and a pending load intent for "Radio71274_playlist.json", so the cache
                // service can fire playback later.
                case 11: {
                    // Download and play when ready.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;

                            Intent playIntent = new Intent(
                                    "com.mivorio.dev396765.app385832.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);

                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);

                            if (currentPlaylist != null) {
                                playIntent.putExtra(
                                        "com.mivorio.dev396765.app385832.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }

                            playIntent.putExtra(
                                    "com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio71274_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", title);
                            }

                            // Two separate RequestCodes.next() values are used because
                            // PendingIntents are matched on request code and intent, not on
                            // extras. With a shared code, one pending intent could replace the
                            // other.
                            Intent loadIntent = Radio71274_PlaylistManager.createLoadIntent(
                                    this,
                                    "Radio71274_playlist.json");

                            playIntent.putExtra(
                                    "com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            // With the cache service bound, the download is queued directly with
                            // the autoplay pending intent. Otherwise the same request is sent as a
                            // DOWNLOAD intent with AUTOPLAY set to true, which starts the service.
                            if (playPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent serviceIntent = new Intent(
                                            "com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);

                                    serviceIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra(
                                            "com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);

                                    startService(serviceIntent);
                                }

                                // Log the play event.
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio71274");
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    return true;
                }

                // Download without autoplay. Non-downloadable items and live streams are skipped,
                // the same as in group 11.
                case 12: {
                    // Download only.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent serviceIntent = new Intent(
                                        "com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                serviceIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);

                                startService(serviceIntent);
                            } else {
                                audioCacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }

                    return true;
                }

                // Cancelling needs a bound cache service; without one the choice does nothing.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    return true;
                }

                case 14:
                case 15: {
                    playTrackAt(id);

                    // Log the play event.
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio71274");

                    return true;
                }

                // Pause only acts when the service holds this playlist and the chosen row is its
                // current track. Otherwise the pause would stop whatever else is playing.
                case 16: {
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                        startService(intent);
                    }

                    return true;
                }

                // Stop uses the same guard as pause, so only the current track of this playlist
                // can be stopped from its row.
                case 17: {
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        startService(intent);
                    }

                    return true;
                }

                // Resets the saved play progress of the row to 0. If that row is the service's
                // current track, playback stops first. The list redraws only when progress was
                // actually reset, which needs either that current-track case or a bound cache
                // service.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean changed = false;

                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(id), 0);
                            }

                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(id), 0);

                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    return true;
                }

                // Deletes the cached copy of the track, either through the bound service or
                // through a DELETE intent that starts the service.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);

                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent serviceIntent = new Intent(
                                        "com.mivorio.dev396765.app385832.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                serviceIntent.putExtra(
                                        "com.mivorio.dev396765.app385832.extra.FROM_URI",
                                        audioItem.uri);

                                startService(serviceIntent);
                            } else {
                                audioCacheService.deleteFile(audioItem.uri);
                            }
                        }
                    }

                    return true;
                }

                default: {
                    return super.onContextItemSelected(item);
                }
            }
        }

        return super.onContextItemSelected(item);
    }

    /**
     * The control layout must be inflated before the buttons are looked up, and the state must be
     * restored before the playlist source is chosen, because the restored flags change how the
     * playlist is loaded.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio71274_activity_title);

        // The stub is replaced by radio_controls. With NO_ID as the inflated id, the inflated root
        // keeps the id from its own layout instead of taking the stub's id.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();

            if (inflated == null) {
                // If can't inflate, just hide.

                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that adapter changes do not alter the list's own
        // size, so it can skip re-measuring itself.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppUtils.getThemeId(this);
        }

        boolean recovering;

        // recovering becomes true when the dialog was showing or a lookup was in progress before
        // recreation. It decides the playlist maximum age passed below.
        if (savedInstanceState != null) {
            showingTrackInfo = recovering = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null) {
                recovering = true;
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
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            recovering = false;
        }

        Intent intent = getIntent();

        if (intent != null) {
            // AutoPlayTrack is read only on a fresh start, so a rotation or other recreation does
            // not start the same track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // When the manager is not already loading, an expandable playlist is loaded from file. The
        // maximum age is 0 while recovering track info, and DateUtils.DAY_IN_MILLIS (86,400,000
        // ms) otherwise.
        if (!Radio71274_PlaylistManager.isBusyLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio71274_track_types,
                    R.array.Radio71274_track_files);

            if (playlistExpandable) {
                long maxAgeMillis = 0;

                if (!(recovering || showingTrackInfo)) {
                    // One day.
                    maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                }

                needRefreshAction = true;

                loadPlaylistFromFile(maxAgeMillis);
            } else {
                // A playlist that needs no expansion is built directly from the four parallel
                // resource arrays, with the saved shuffle mode and repeat OFF. updateTrackList
                // then creates the adapter.
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);

                builder.name = "Radio71274/radio_playlist_22";

                builder = builder.fromResources(
                        this,
                        R.array.Radio71274_track_files,
                        R.array.Radio71274_track_titles,
                        R.array.Radio71274_track_descriptions,
                        R.array.Radio71274_track_types);

                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();

                updateTrackList();
            }
        } else {
            // While the manager is busy, the expandable flag is recomputed only on a fresh start;
            // a recreated screen keeps its restored value. A running expansion restarts the
            // refresh animation, which waits for the menu if needed.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio71274_track_types,
                        R.array.Radio71274_track_files);

                needRefreshAction = playlistExpandable;
            }

            if (Radio71274_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd(Radio71274.this, layout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the color from the toolbar theme rather than from a
        // swatch.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 shows progress during a lookup. The dialog system
     * creates each once and then reuses it, so the content is filled in onPrepareDialog on every
     * show.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // Track info dialog.
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            // Cancelling the progress dialog cancels the running lookup, clears the pending item
            // so it is not saved, and removes the managed dialog so it is not restored later. All
            // of this happens only when a task is running.
            case 3: {
                // Progress while getting track info.
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);

                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;
            }

            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * The share item is pinned to the action bar with its own icon, or removed. The refresh item
     * is kept only when needRefreshAction is set, and an animation requested before the menu
     * existed is started now that refreshItem is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            @SuppressWarnings("ConstantConditions")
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * When ads load late, the content ad is loaded again into the same layout.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd(Radio71274.this, layout);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio71274_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from requestSettingsAccess. The permission is checked again with
     * canWriteSettings instead of using resultCode. On success the pending request continues;
     * otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                // Returning from the write settings screen.

                boolean gotPermission = canWriteSettings();

                if (gotPermission) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    // Permission not granted, cancel setting pending ringtone.

                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * isHandled decides whether super also sees the item. The shuffle cases leave it false, so the
     * item is passed on to super after the mode changes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast toast =  Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);

                toast.show();

                isHandled = true;

                break;
            }

            case R.id.refresh: {
                // The scroll position is saved before the expansion replaces the playlist, so
                // updateTrackList can restore the same row afterwards.
                saveScrollPosition();

                refreshPlaylistFromResources();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio71274");
                Analytics.trackEvent("Radio", "Refresh", null);

                isHandled = true;

                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    isHandled = true;
                }

                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    isHandled = true;
                }

                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    isHandled = true;
                }

                break;
            }

            // The share text prefers the service's now-playing text, unless it is empty or equals
            // the no_track string. A remote current item adds its uri after a space, giving for
            // example listening_to("Song") + " " + uri. Without a service track the local current
            // item is used, and the app name is the last fallback.
            case R.id.share: {
                String nowPlaying = "";

                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();

                    if (text != null && text.length() > 0 &&
                            !text.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, text);
                    }

                    AudioItem playingItem = audioService.getCurrentItem();

                    if (playingItem != null && playingItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }

                        nowPlaying += playingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = formatNowPlaying(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);

                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(sendIntent);

                isHandled = true;

                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }

                isHandled = true;

                break;
            }
        }

        return isHandled || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the list position, playback state and current track each time the screen leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveScrollPosition();

        retainingInstance = false;
    }

    /**
     * For dialog 2, each of the five sections shows its heading, rule and value together only when
     * the value is non-empty. For dialog 3, a lookup is started whose result depends on the item
     * type.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistValueView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (artistValueView != null) {
                        artistValueView.setText(trackInfoArtist);
                        artistValueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (artistValueView != null) {
                        artistValueView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumValueView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (albumValueView != null) {
                        albumValueView.setText(trackInfoAlbum);
                        albumValueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (albumValueView != null) {
                        albumValueView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearValueView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (yearValueView != null) {
                        yearValueView.setText(trackInfoYear);
                        yearValueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (yearValueView != null) {
                        yearValueView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoShoutcast);
                        descriptionView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // Restore scroll position.

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        // Scrolling is posted so that it runs after the dialog has been laid out;
                        // before layout the content has no height, and the restored offset could
                        // not be reached.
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
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = trackInfoItem;

            if (item != null) {
                // A live stream is looked up only when its uri differs from the last one that
                // failed. A repeat of that uri shows the dialog at once with empty info.
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastBad(item.uri)) {
                        trackInfoItem = item;

                        TrackInfoTask.Listener listener =
                                new TrackInfoTask.Listener() {

                                    @Override
                                    public void onTrackInfo(StreamInfo info) {
                                        // A lookup that failed gives the empty StreamInfo: the bad
                                        // uri is remembered across recreation through the
                                        // "LastBad7Html" key in onSaveInstanceState.
                                        if (info == StreamInfo.empty()) {
                                            lastBadHtml = item.uri;
                                        }

                                        showTrackInfo(item, info);
                                    }
                                };

                        ShoutcastInfoTask streamInfoTask = new ShoutcastInfoTask(listener);

                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] {item.uri});
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    // Local and remote files are read for tags. An empty result only closes the
                    // progress dialog. A real result copies title, artist, album and year, clears
                    // the stream section, takes the description from the item and opens dialog 2
                    // from the UI thread.
                    trackInfoItem = item;

                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(final StreamInfo info) {
                            // A file whose tags cannot be read gives the empty StreamInfo.
                            if (info == StreamInfo.empty()) {
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                                return;
                            }

                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);

                                        trackInfoTitle = info.title;
                                        trackInfoArtist = info.artist;
                                        trackInfoAlbum = info.album;
                                        trackInfoYear = info.year;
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

                    // Assets are opened through AssetManager with the playlist folder as prefix;
                    // for example folder "music" and uri "a.mp3" open "music/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);

                        trackInfoTask = assetTask;

                        try {
                            String assetFileName = item.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;

                            if (assetFolder != null && !"".equals(assetFolder)) {
                                // There's a subfolder.

                                assetFileName = assetFolder + "/" + assetFileName;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(assetFileName);

                            assetTask.execute(new AssetFileDescriptor[] {afd});
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        // Any non-asset, non-live item goes to the remote stream-info task, using
                        // its uri.
                        StreamInfoTask remoteTask = new StreamInfoTask(listener);

                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] {item.uri});
                    }
                }
            } else {
                // Without an item there is nothing to look up, so the progress dialog is closed
                // and the missing item is logged.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }

                Analytics.trackEvent(
                        "Radio",
                        "Show Track Info",
                        "Error (AudioItem null)");
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the sound types that setAsSoundWithPermission passes to the
     * permission request. An empty grantResults array means the request was cancelled. Pending
     * values are cleared after every outcome, including unknown codes.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are checked again on return. An EXPANDED status starts a new
     * expansion from the resources; a SAVED status reloads the file if it is at most a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio71274_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylistFromResources();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here must match the reads in onCreate. The scroll offset is read from the
     * open dialog at save time, and the lookup item is written only when one is in progress.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent unless it is bound or a bind is already pending;
     * BIND_AUTO_CREATE creates the service if needed. The three receivers are registered only when
     * their fields are null. updatePlaybackUi changes nothing until audioService is set.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent(
                    "com.mivorio.dev396765.app385832.audio.action.START",
                    null,
                    this,
                    AudioService.class);

            intent.putExtra(
                    "com.mivorio.dev396765.app385832.extra.PLAYER_TYPE",
                    3);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter(
                    "com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");

            statusIntentFilter.addAction(
                    "com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
            statusIntentFilter.addAction(
                    "com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
            statusIntentFilter.addAction(
                    "com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
            statusIntentFilter.addAction(
                    "com.mivorio.dev396765.app385832.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                        audioServiceReceiver,
                        statusIntentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter(
                    "com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");

            statusIntentFilter.addAction(
                    "com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(
                        setRingtoneReceiver,
                        statusIntentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter(
                    "com.mivorio.dev396765.app385832.Radio71274.PlaylistManager.broadcast.PLAYLIST_LOADED");

            statusIntentFilter.addAction(
                    "com.mivorio.dev396765.app385832.Radio71274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            statusIntentFilter.addAction(
                    "com.mivorio.dev396765.app385832.Radio71274.PlaylistManager.broadcast.PLAYLIST_SAVED");
            statusIntentFilter.addAction(
                    "com.mivorio.dev396765.app385832.Radio71274.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            statusIntentFilter.addAction(
                    "com.mivorio.dev396765.app385832.Radio71274.PlaylistManager.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(
                        playlistManagerReceiver,
                        statusIntentFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving,
     * cancels the cache pass, unbinds, unregisters all receivers, stops blinking with the time
     * left visible, and removes queued progress updates from both views.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio71274_PlaylistManager.isBusySaving(this)) {
            savePlaylistToFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);

            cacheTask = null;
        }

        // Unbinding is skipped if no bind was ever requested, because unbindService on a
        // connection that is not bound throws.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);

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

        if (blinker != null) {
            blinker.stop();
        }

        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressUpdater);
        }

        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Dropping the title view makes the next updatePlaybackUi re-read the now-playing text.
        // The seek bar is looked up again when the Stopped state arrives.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A swatch color of -1 leaves the bar background unchanged. The toolbar color is still passed
     * on, and applyThemeColors treats -1 as a request to read the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int newPrimaryColor, int newToolbarColor) {
        if (newPrimaryColor != -1) {
            toolbarColor = newPrimaryColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(newToolbarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * With -1 the primary color comes from the toolbar theme attribute, and if that attribute is
     * missing (0) the previous primary color stays. The result tints the play, pause and stop
     * icons and colors the title and time text.
     */
    private void applyThemeColors(int newToolbarColor) {
        if (newToolbarColor == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (theme != 0) {
                newToolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));

                primaryColor = newToolbarColor;
            }
        } else {
            primaryColor = newToolbarColor;
        }

        secondaryColor = primaryColor;

        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
        }

        ImageView view;

        view = (ImageView)findViewById(R.id.play);

        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.pause);

        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView)findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        view = (ImageView)findViewById(R.id.stop);

        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Settings.System.canWrite exists from API 23. Earlier versions grant settings writes at
     * install time, so true is returned.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, a non-live track and,
     * for the ringtone type only, phone hardware. Only then does it hand the item, folder and type
     * to SetRingtoneService; each failed check shows its own toast.
     */
    private void setAsRingtone(int index, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem item = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;

                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasPhoneHardware() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra(
                                    "com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM",
                                    item);

                            intent.putExtra(
                                    "com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);

                            intent.putExtra(
                                    "com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);

                            startService(intent);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast toast = Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG);

                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG);

                toast.show();
            }
        } else {
            // Can't copy the file if there is no mounted external storage!

            Toast.makeText(
                    Radio71274.this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The pending values are stored first because the permission callbacks need them. Without
     * storage permission the method asks for it and returns without clearing them, using the sound
     * type (1 to 3) as the request code so onRequestPermissionsResult can map it back. With
     * permission it sets the sound right away and clears the pending values.
     */
    private void setAsSoundWithPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            boolean showRequestReason =
                    ActivityCompat.shouldShowRequestPermissionRationale(
                            this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (showRequestReason) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both dialog buttons share this listener; only the positive
                                // button requests the permission, and any other outcome drops the
                                // pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Radio71274.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);

                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

            return;
        }

        switch (requestCode) {
            case 1: {
                setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);

                break;
            }

            case 2: {
                setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);

                break;
            }

            case 3: {
                setAsRingtone(index, RingtoneManager.TYPE_ALARM);

                break;
            }

            default: break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, then stores its name
     * under PLAYLIST_MODE with a synchronous commit. Menu callers pass a null message, so they
     * change the mode silently.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
        }

        SharedPreferences preferences = getAppPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());

                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service is updated through its own setter and the local playlist directly, and the name
     * is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getAppPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());

                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The toast is created once with empty text and then reused with new text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Private preferences shared by the shuffle and repeat settings under a fixed file name.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(
                "com.mivorio.dev396765.app385832.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins, then the local playlist, then the service, and finally
     * SEQUENTIAL. valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
     * constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAppPreferences();
        String savedMode = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;

        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Gives "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The same click listener serves OK and Cancel, and it tells them apart by the which argument;
     * back or outside-touch goes to cancelListener.
     */
    private void showPermissionDialog(
            String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener);

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * OK opens the system write-settings screen for this package with request code 50, which
     * onActivityResult handles. Cancel, dismiss or any other button drops the pending request.
     */
    private void requestSettingsAccess(int requestCode, int index) {
        // Android 6 (Marshmallow) requires special handling for app to write to Settings.

        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        String message = getString(R.string.write_settings_permission_request);

        showPermissionDialog(
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;

                                break;
                            }

                            case DialogInterface.BUTTON_POSITIVE: {
                                // Launch the "manage write settings" screen for the user to
                                // enable.

                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));

                                startActivityForResult(intent, 50);

                                break;
                            }

                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Title "Song" with artist "A" and year "1999" gives "Song (A, 1999)". A shareable link
     * appends a space and the uri. With no title the uri alone is used. A non-empty result is
     * wrapped in the listening_to string; an empty one is returned as "".
     */
    private String formatNowPlaying(AudioItem item) {
        String format = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                boolean hasArtist = (item.artist != null && item.artist.length() > 0);
                boolean hasAlbum = (item.album != null && item.album.length() > 0);
                boolean hasYear = (item.year != null && item.year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    String text = title + " (";

                    if (hasArtist) {
                        text += item.artist;

                        if (hasAlbum) {
                            text += ", " + item.album;
                        }

                        if (hasYear) {
                            text += ", " + item.year;
                        }
                    } else if (hasAlbum) {
                        text += item.album;

                        if (hasYear) {
                            text += ", " + item.year;
                        }
                    } else if (hasYear) {
                        text += item.year;
                    }

                    title = text + ")";
                }

                if (item.isRemote()) {
                    format = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    format = title;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                format = item.uri;
            }
        }

        return format.length() > 0 ? getString(R.string.listening_to, format) : "";
    }

    /**
     * The text is kept in statusText even when the view cannot be found, so it is still saved and
     * restored with the activity state.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Pause shows only when the player is playing and the service holds this playlist. While
     * another list is playing, the play button stays visible here.
     */
    private void updatePlayPauseButtons(boolean isPlayerPlaying) {
        boolean showPause = isPlayerPlaying && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the service holds a playlist that isSameAs this one, whether or not audio is
     * currently playing.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The file is resolved through the cache service's path, so the check needs a bound cache
     * service and a non-empty name.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * The intent only names the file, so the playlist itself is handed to the manager through its
     * static current-playlist slot before the service starts.
     */
    private void savePlaylistToFile() {
        Intent intent  = new Intent(
                "com.mivorio.dev396765.app385832.Radio71274.PlaylistManager.action.SAVE",
                null,
                this,
                Radio71274_PlaylistManager.class);

        intent.putExtra(
                "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME",
                "Radio71274_playlist.json");

        Radio71274_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
     * PlaylistManagerReceiver handles.
     */
    private void loadPlaylistFromFile(long maxAge) {
        Intent intent  = new Intent(
                "com.mivorio.dev396765.app385832.Radio71274.PlaylistManager.action.LOAD",
                null,
                this,
                Radio71274_PlaylistManager.class);

        intent.putExtra(
                "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME",
                "Radio71274_playlist.json");

        intent.putExtra(
                "com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);

        startService(intent);
    }

    /**
     * The adapter is created on the first call and re-targeted after that. Auto-play then runs
     * only when the service is stopped, or paused on a different list; because && binds before ||,
     * stopped is enough. If the service is paused on this list, the request is dropped without
     * playing.
     */
    private void updateTrackList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new TrackListAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_radio71274));
        } else {
            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst) {
                    return;
                }

                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }

            autoPlayFirst = false;
        }
    }

    /**
     * A named, empty playlist with the saved shuffle mode is staged in the manager. The intent
     * carries the four resource array ids and the file name, and asks for a save after expansion.
     * The result arrives as PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING, and both stop the
     * animation started here.
     */
    private void refreshPlaylistFromResources() {
        Intent intent = new Intent(
                "com.mivorio.dev396765.app385832.Radio71274.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio71274_PlaylistManager.class);

        Playlist.PlaylistBuilder builder =
                new Playlist.PlaylistBuilder(this);

        builder.name = "Radio71274/radio_playlist_22";

        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Radio71274_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra(
                "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio71274_track_files);

        intent.putExtra(
                "com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio71274_track_titles);

        intent.putExtra(
                "com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio71274_track_descriptions);

        intent.putExtra(
                "com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio71274_track_types);

        intent.putExtra(
                "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME",
                "Radio71274_playlist.json");

        intent.putExtra(
                "com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * The local index moves even when nothing can play, and the item is read from the adapter at
     * the same index. The play intent is sent only with both an item and a service. If the
     * connection has dropped, the screen binds again and the connection callback refreshes the UI.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra(
                    "com.mivorio.dev396765.app385832.extra.TRACK_INDEX",
                    index);

            startService(intent);

            // Update the UI to the currently playing item.
            trackTitleView = null;

            // If service is not bound, wait for it to be bound in audioConnection.
            if (!serviceBound) {
                bindRequested = true;

                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * A null uri never counts as different, so it also gets the empty-info path.
     */
    private boolean isDifferentFromLastBad(String uri) {
        return (uri != null) && !uri.equals(lastBadHtml);
    }

    /**
     * The lookup state is cleared at once so a save does not resume it. The dialog changes are
     * posted to the UI thread, where the progress dialog is replaced by the info dialog scrolled
     * to the top.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            // Can be called from a task thread, so post to the UI thread.

            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    applyStreamInfo(item, info);

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);

                    Analytics.trackEvent(
                            "Radio",
                            "Show Track Info",
                            isDifferentFromLastBad(item.uri) ?
                                    "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * A real stream result appends its song title after two line breaks; for example "Station" and
     * "Tune" give "Station", a blank line, then "Tune". It also builds five stat lines, with
     * status 0 shown as offline. Empty or null info keeps only the item title. Tag fields are
     * blanked, and the description comes from the item.
     */
    private void applyStreamInfo(AudioItem item, StreamInfo info) {
        String text;

        if (info != null && info != StreamInfo.empty()) {
            String breakString = System.getProperty("line.separator");

            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + breakString + breakString + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            text = getString(
                    info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    breakString + getString(
                    R.string.metadata_current_listeners,
                    info.currentListeners,
                    info.uniqueListeners) +
                    breakString + getString(
                    R.string.metadata_peak_listeners,
                    info.peakListeners) +
                    breakString + getString(
                    R.string.metadata_max_listeners,
                    info.maxListeners) +
                    breakString + getString(
                    R.string.metadata_bitrate,
                    info.bitrate);
        } else {
            trackInfoTitle = item.title;
            text = "";
        }

        trackInfoShoutcast = text;

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Points the service at the new playlist, keeping the current track if it is the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. If the service's list neither matches
        // the current playlist nor isSameAs the new one, the method returns early. Otherwise the
        // service's current track is found again in the new list, first by item and then by uri,
        // and its playback state is carried over.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null) {
                Playlist.prepare();

                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int currentIndex = oldPlaylist.getCurrentIndex();

                    // The old index is kept only while it still points at the service's current
                    // item; otherwise the index is searched for, and -1 results are not applied.
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);

                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * With the menu built, the refresh action view is expanded now; otherwise
     * startProgressWhenReady asks onCreateOptionsMenu to expand it later.
     */
    private void startRefreshAnimation() {
        boolean doUpdateLater = (refreshItem == null);

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }

        startProgressWhenReady = doUpdateLater;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Only alarm, notification and ringtone types have names; any other value throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM: {
                nameId = R.string.alarm_sound;

                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                nameId = R.string.notification_sound;

                break;
            }

            case RingtoneManager.TYPE_RINGTONE: {
                nameId = R.string.ringtone;

                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return getString(nameId);
    }

    /**
     * A missing TelephonyManager is treated as having phone hardware; only PHONE_TYPE_NONE counts
     * as none.
     */
    private boolean hasPhoneHardware() {
        TelephonyManager phone = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return (phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, so 0 is stored
     * instead. The playback state and current index are stored next to it.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (scrollPosition == -1) {
                scrollPosition = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", scrollPosition);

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
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null) {
            int scrollPosition = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }
    }

    /**
     * Acts only when the service holds this playlist. The title is re-read only when the title
     * view was reset, so texts from broadcasts are not overwritten. A position of -1 shows "0:00".
     * Before a new progress loop is queued, any queued one is removed, so repeated calls never
     * leave two loops running.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlaylistPlaying()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int offset = audioService.getPosition();

                    if (offset != -1) {
                        setCurrentTimeText(TimeFormatter.format(offset));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            currentTimeView.removeCallbacks(progressUpdater);
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setCurrentTimeText("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Inner classes for receiving broadcast intents. The broadcast filters are defined when
     * registering the receiver in {@link #onStart}.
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

    /**
     * The LOADED and EXPANDED cases decide whether the service follows the new list before the
     * playlist field is replaced. In both, repeat is reset to OFF and the saved shuffle mode is
     * applied. NOT_LOADED starts an expansion; ERROR reads a PlaylistStatus name from the extras.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev396765.app385832.Radio71274.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service gets the new playlist only if it held none, or held the list being
                // replaced.
                boolean updatePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist builtPlaylist = Radio71274_PlaylistManager.getCurrentPlaylist();

                if (builtPlaylist != null) {
                    playlist = builtPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateTrackList();
                    // A loaded playlist is written back to the same file straight away; the
                    // expanded case skips this because its intent already requested a save after
                    // expansion.
                    savePlaylistToFile();

                    if (updatePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null) {
                        if (isPlaylistPlaying()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app385832.Radio71274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                refreshPlaylistFromResources();
            } else if ("com.mivorio.dev396765.app385832.Radio71274.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updatePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist builtPlaylist = Radio71274_PlaylistManager.getCurrentPlaylist();

                if (builtPlaylist != null) {
                    playlist = builtPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateTrackList();

                    if (updatePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The refresh animation ends after an expansion whether or not a playlist was
                // produced.
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev396765.app385832.Radio71274.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev396765.app385832.Radio71274.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();

                            break;
                        }

                        default: break;
                    }
                }
            }
        }
    }

    //
    // To support AudioCacheService.
    //

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Keeps the controls in step with service broadcasts, but only while the service holds this
     * playlist. STATE_CHANGED also redraws the list so the row states follow.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                // Broadcasts for other playlists are ignored.

                return;
            }

            if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState stateType = AudioService.PlaybackState.valueOf(state);

                switch (stateType) {
                    // Preparing shows the pause button at once, stops any blinking, and resets the
                    // seek bar and time to zero.
                    case Preparing: {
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
                    }

                    // Stopped resets progress and shows play. The title is cleared unless it
                    // already shows the no_track text.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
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

                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }

                        break;
                    }

                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();

                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }

                    // Paused starts the blinking time text that Playing, Preparing and Stopped
                    // turn off.
                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }

                        break;
                    }

                    default: break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int playbackPosition = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(playbackPosition);

                    setCurrentTimeText(TimeFormatter.format(playbackPosition));
                } else {
                    int playbackPosition = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);

                    setCurrentTimeText(TimeFormatter.format(playbackPosition));
                }
            } else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track string. A text arriving while the service is
                // stopped is blanked unless the current title is the no_track string.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }
                }

                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)) {
                // No-op.
            } else if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Walks every playlist row off the UI thread. It brings cache records in line with the files
     * on storage and with the service's playback, and returns whether anything changed;
     * onPostExecute then redraws the list. It reads the screen's fields through owner.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio71274 owner;

        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist currentList = owner.playlist;
            boolean doRedraw = false;

            if (currentList != null && owner.audioCacheService != null) {
                boolean storageReady = NetworkState.isStorageReadable();
                boolean downloadAllowed = NetworkState.isConnected();

                if (owner.audioService != null) {
                    boolean gotCurrentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service plays another list, the current track is compared with
                    // AudioItem.empty() instead, so no row counts as current.
                    AudioItem trackItem = gotCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int length = owner.playlist.size();

                    for (int i = 0; i < length && !isCancelled(); i++) {
                        AudioItem playlistItem = owner.playlist.getItem(i);

                        if (playlistItem != null) {
                            String fromUri = playlistItem.uri;
                            boolean matchedCurrent = playlistItem.isSameAs(trackItem);

                            if (owner.audioCacheService.isDownloaded(fromUri)) {
                                CacheItem item = owner.audioCacheService.getCacheItem(fromUri);

                                // A record marked downloaded whose file is missing, or on storage
                                // that cannot be read, loses the mark. A record in state
                                // DOWNLOADED without the mark gains it when the file exists, and
                                // otherwise falls back to NONE.
                                if (item.downloaded) {
                                    if (!(storageReady && owner.cacheFileExists(item.fileName))) {
                                        owner.audioCacheService.setDownloaded(fromUri, false);

                                        doRedraw = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && owner.cacheFileExists(item.fileName)) {
                                        owner.audioCacheService.setDownloaded(fromUri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    doRedraw = true;
                                }

                                CacheItem.CacheState cacheState = item.state;

                                // A queued download starts only with a network connection and for
                                // downloadable, non-live items. A row still marked PLAYING or
                                // STREAMING that is not the service's current track is set to
                                // STOPPED.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        owner.audioCacheService.downloadFile(playlistItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!gotCurrentPlaylist || !matchedCurrent)) {
                                    owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);

                                    doRedraw = true;
                                }
                            }

                            // Update the state of the current item.

                            if (gotCurrentPlaylist && matchedCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }

                                    doRedraw = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);

                                    doRedraw = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; rows whose record already agrees
                    // with storage are skipped with continue and do not cause a redraw.
                    int length = owner.playlist.size();

                    for (int i = 0; i < length && !isCancelled(); i++) {
                        AudioItem playlistItem = owner.playlist.getItem(i);

                        if (playlistItem != null) {
                            String fromUri = playlistItem.uri;

                            if (owner.audioCacheService.isDownloaded(fromUri)) {
                                CacheItem item = owner.audioCacheService.getCacheItem(fromUri);

                                if (item.downloaded) {
                                    if (storageReady && owner.cacheFileExists(item.fileName)) {
                                        continue;
                                    }

                                    owner.audioCacheService.setDownloaded(fromUri, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (storageReady && owner.cacheFileExists(item.fileName)) {
                                        owner.audioCacheService.setDownloaded(fromUri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }

                                doRedraw = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }

            return doRedraw;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The result is the redraw flag from doInBackground; a cancelled pass or a missing list
         * skips the redraw.
         */
        @Override
        protected final void onPostExecute(Object object) {
            Boolean needRedraw = (Boolean)object;

            if (!isCancelled() && needRedraw && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
