/*
 * Shows a radio playlist in a RecyclerView and drives its playback through a bound AudioService,
 * with play, pause and stop buttons, context-menu actions per track and an options menu. The
 * playlist is built from resource arrays, or loaded, expanded and saved as a JSON file by the
 * Radio190592_PlaylistManager service, whose results come back as local broadcasts. onStart binds
 * the audio service and registers the broadcast receivers, and onStop unbinds and unregisters
 * them, so every UI update from the service happens between those two calls. The playlist and
 * audioService fields are shared by all paths, and isPlaylistPlaying decides whether service
 * events belong to this screen.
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
import android.graphics.Color;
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
 * Handles clicks on the playback buttons, clicks on track rows and the per-row context menu
 * through the listener interfaces implemented here. The track-info dialogs, sound-setting requests
 * and cache actions all start from these callbacks.
 */
public class Radio190592 extends MivorioActivity implements View.OnClickListener,
        TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {
    /**
     * Dialog id for the finished track-info dialog; showDialog with it goes through onCreateDialog
     * and onPrepareDialog, which fill it from the trackInfo* fields.
     */
    public static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog id for the indeterminate progress dialog; its onPrepareDialog branch is what actually
     * starts the task that fetches the track info.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static boolean defaultEnabled = true;
    /**
     * One checker shared by every instance of this activity; isParentReachable delegates to it.
     */
    private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();
    /**
     * -1 means the theme has not been looked up yet; onCreate fills it, and the share actions pass
     * it to AppUtils.getAppName for the fallback text.
     */
    int themeId = -1;
    private LocalBroadcastManager localBroadcastManager;
    private MenuItem refreshMenuItem;
    private boolean needRefreshAction;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private boolean serviceBound;
    private Playlist playlist;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private TrackInfoTask cacheLoadTask;
    private CacheSyncTask cacheSyncTask;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private boolean refreshSpinning;
    /**
     * Holds the sound type (1 ringtone, 2 notification, 3 alarm) while a permission dialog or the
     * system settings screen is open, so the request can be resumed afterwards; -1 means nothing
     * is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position that goes with pendingRequestCode; both are reset to -1 together after
     * every outcome, granted or not.
     */
    private int pendingTrackIndex = -1;
    /**
     * Replaced in onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * True when the playlist resources need expanding by the playlist manager; it decides whether
     * the refresh action is shown, whether onRestart reloads and whether onStop saves the
     * playlist.
     */
    private boolean playlistExpandable;
    private Toast toast = null;
    /**
     * Overwritten by applyToolbarColors, which onCreate calls before the controls are tinted.
     */
    private int toolbarColor = -536870913;
    private int toolbarTintColor = -536870913;
    private int toolbarSwatchColor;
    /**
     * Set false in onCreate and cleared after any automatic play, so the first track is never
     * started more than once per request.
     */
    private boolean autoPlayFirst;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved in the instance state and compared against the no_track string.
     */
    private String statusText;

    /**
     * True from the moment bindService is called until onStop unbinds, so onStart never binds
     * twice and onStop unbinds even if onServiceConnected has not run yet.
     */
    private boolean serviceBindingRequested = false;
    /**
     * The ringtone, notification and alarm entries are only added to the context menu when their
     * flag is true; with these defaults only track info and share are offered.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean handleShareIcon = true;
    /**
     * Toggled on each blinker tick to alternate the elapsed-time view between visible and
     * invisible.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the main thread; used to change
     * dialogs from track-info task callbacks.
     */
    private final Handler handler = new Handler();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Compared with a track uri by isNotLastBadHtml; when equal, no stream-info request is made
     * for that track. Saved and restored with the instance state.
     */
    volatile String lastBadTrackHtml;               // for 7.html

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Receives the AudioService instance once binding completes, then reconciles the activity's
     * playlist with the one the service already holds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder carries a reference to the service; the following checks allow for it
            // having yielded null.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // force the issue since we may have reconnected to an existing service
            updatePlaybackUi();
            // A paused track of this playlist shows a blinking elapsed time, as the Paused
            // broadcast would have done.
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or absent service playlist is replaced by ours without starting
                // playback, since auto-start is turned off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    // When the service already holds the same playlist, the activity adopts the
                    // service's instance so the current index and playback state are shared, and
                    // the adapter is pointed at it too.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // An AutoPlayTrack extra from the launching intent waits here until the service is
                // available; it is cleared after use so a later reconnect does not replay it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService instance and points it at its cache file, asking it to merge
     * this screen's own cache file into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Radio190592_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The cache-load task reference is dropped with the connection, since it relies on the
            // service.
            cacheLoadTask = null;
        }
    };

    TrackInfoTask trackInfoTask;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    private View trackInfoView;
    int trackInfoScrollY;
    boolean showingTrackInfo;

    /**
     * Refreshes the elapsed time, and the seek bar when present, from the service position, then
     * reschedules itself one second later only while the service is playing, so pausing or
     * stopping ends the chain without an explicit cancel. A position of -1 means none is known and
     * is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setElapsedText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setElapsedText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The seek bar is used as the posting host when it exists; otherwise the
                        // elapsed-time view is.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setElapsedText(TimeFormatter.format(position));
                    } else {
                        setElapsedText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Each tick flips the elapsed-time view's visibility, making it blink while a track is paused;
     * stopBlinking stops the timer and forces the view visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Track index to play automatically, read from the AutoPlayTrack extra only on a fresh launch;
     * -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge as the
     * allowed age in milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio190592.PlaylistManager.action.LOAD", null,
                this, Radio190592_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio190592_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Dispatches on the view id. Play hands the playlist to the service and sends its play action
     * with the current index; pause and stop only send the matching action. Previous and next move
     * the service when it plays this playlist, otherwise they only move the local playlist's
     * cursor. The shuffle indicator toggles, and the repeat indicator cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent service;
                    service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist the index sent is 0.
                    service.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    service.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                    startService(service);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Radio190592");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(service);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(service);
                }
            } else if (id == R.id.prev) {
                // Only when the service is playing this playlist does the service move; otherwise
                // the local cursor moves and the list is redrawn so the highlighted row follows
                // it.
                if (isPlaylistPlaying()) {
                    Intent service = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(service);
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
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent service = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(service);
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
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Reads the saved mode first, so the toggle follows what was last stored even if
                // the playlist object differs.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist counts as OFF, so the first click asks for ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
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
    }


    /**
     * Brings the title, elapsed time and play/pause buttons in line with the service, but only
     * when the service holds this playlist. The title is fetched only when trackTitleView is null,
     * which is the case after playTrack or onStop cleared it.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // A position of -1 means the service has none, shown as 0:00.
                setElapsedText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing any pending run first keeps a single progress chain, so repeated
                    // calls do not multiply the once-per-second updates.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setElapsedText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Maps a RingtoneManager type to its display label for error messages; any other value throws
     * IllegalArgumentException, and the callers here only pass the alarm, ringtone and
     * notification types.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
        }
        return getString(resId);
    }

    /**
     * Checks, in this order, that external storage is mounted, that a playlist exists, that the
     * position holds an item, that the item is not a live stream and that a ringtone is only set
     * on a device with phone hardware. Each failed check shows its own toast; when all pass,
     * SetRingtoneService is started with the item, the playlist folder and the sound type.
     */
    private void setTrackAsSound(int position, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An invalid position yields a null item and the could-not-get-item toast instead
                // of an exception.
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {               // we need a local file
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneHardware() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent service = new Intent(this, SetRingtoneService.class);
                        service.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", item);
                        service.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        service.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(service);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up lazily because onStop and playTrack clear cached views; if the layout
     * has no such view the call does nothing.
     */
    private void setElapsedText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // Stored before the view lookup so the text survives even when the title view is not in
        // the layout.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Sets the playlist cursor first so the service plays the chosen item, then sends the play
     * action with the position. Nothing is sent when the adapter has no item at that position or
     * the service is not connected yet.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                // Turning auto-start off leaves the start to the play intent below.
                audioService.setAutoStart(false);

                // invoking onStartCommand will play the track
                Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                service.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", position);
                startService(service);

                // Clearing the cached title view makes updatePlaybackUi fetch the new track's
                // title.
                trackTitleView = null;
                // When not yet bound, the play intent doubles as the binding intent and
                // onServiceConnected updates the UI later; otherwise the UI is refreshed now.
                if (!serviceBound) {
                    serviceBindingRequested = true;
                    bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // force the issue since we may have reconnected to an existing service
                    updatePlaybackUi();
                }
            }
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            this.playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Radio190592");
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtones are offered only when the device reports phone hardware, matching the
            // check in setTrackAsSound.
            if (ringtoneMenuEnabled && hasPhoneHardware()) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                // The ringtone, notification and alarm cases share one flow: on Android M and
                // later the system write-settings permission is asked first, and
                // setRingtoneWithPermission then checks storage permission. The group number is
                // reused as the request code.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
                break;

            case 6:
                if (playlist != null) {
                    // The item is remembered and the progress dialog shown; the fetch itself
                    // starts in onPrepareDialog.
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case 4:
                if (shareMenuEnabled) {
                    int errorResId = 0;
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            // An empty share text falls back to the listening_to string with the
                            // app name.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            errorResId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorResId = R.string.error_no_playlist;
                    }
                    if (errorResId != 0) {
                        Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    // Stop, pause and progress reset act on playback only when the chosen row is
                    // the service's current track of this same playlist; otherwise stop and pause
                    // do nothing.
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(service);
                    }
                }
                break;

            case 18:
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        // Besides stopping, the saved playback progress for the track is reset to
                        // 0 and the list redrawn so the row shows the change.
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 16:
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(service);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Radio190592");
                break;

            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Only downloadable items that are not live streams are queued. Without a
                    // connected cache service the request goes out as a DOWNLOAD intent with
                    // AUTOPLAY false.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent service = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            service.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                            service.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
                            startService(service);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the connected cache service; without it the selection does
                // nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Without a connected cache service the deletion is sent as a DELETE
                        // intent instead.
                        if (audioCacheService == null) {
                            Intent service = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            service.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                            startService(service);
                        } else {
                            audioCacheService.deleteFile(audioItem.uri);
                        }
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Downloads the track and plays it when done. A PLAY intent for AudioService
                    // is built with the track index, playlist id, manager prefix, title and a
                    // PendingIntent that reloads the saved playlist, then wrapped in a
                    // PendingIntent handed to the cache service as the action to fire after the
                    // download.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from RequestCodes.next(),
                        // so PendingIntents for different tracks stay distinct instead of being
                        // treated as the same one.
                        int progressRequestCode = RequestCodes.next();
                        PendingIntent progressIntent;

                        Playlist thisPlaylist = playlist;
                        String thisTitle = audioItem.title;

                        Intent startIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY", null, this, AudioService.class);
                        startIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", index);
                        startIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                        if (thisPlaylist != null) {
                            startIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", thisPlaylist.id);
                        }

                        startIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX", Radio190592_PlaylistManager.getActionPrefix());
                        if (thisTitle != null && !thisTitle.isEmpty()) {
                            startIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", thisTitle);
                        }
                        Intent loadPlaylistIntent = Radio190592_PlaylistManager.createLoadIntent(this, "Radio190592_playlist.json");
                        startIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

                        progressIntent = PendingIntent.getService(this, progressRequestCode, startIntent, 0);

                        // A null PendingIntent means playback cannot be scheduled, so a toast is
                        // shown and nothing is downloaded.
                        if (progressIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, progressIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", progressIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Radio190592");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Remembers the request, then explains why the write-settings permission is needed. OK opens
     * the system screen for this package with request code 50, and onActivityResult resumes the
     * request from the pending fields; cancel or dismiss clears them.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        String text = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(text, listener, cancelListener);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * without a button goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Applies the repeat mode to the service and the local playlist, then stores its name under
     * REPEAT_MODE; commit writes synchronously. Menu choices pass a null toast so no message is
     * shown.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * The local and service playlists may be separate objects, so both get the new shuffle mode
     * before it is stored under PLAYLIST_MODE.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * One Toast is reused, so quick repeated clicks replace the text on screen instead of queuing
     * toasts.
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
     * This preferences file holds the repeat and shuffle modes.
     */
    private SharedPreferences getActivityPrefs() {
        return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored mode wins; without one it falls back to the local playlist, then the service,
     * then SEQUENTIAL. A stored string that is not a ShuffleMode name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String savedMode = getActivityPrefs().getString("PLAYLIST_MODE", null);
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
     * Always OFF, so loaded or expanded playlists start without repeat whatever REPEAT_MODE holds.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    // request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound
    private void setRingtoneWithPermission(int requestCode, int index) {
        // The pending fields are set before any permission check so the dialog listener and
        // onRequestPermissionsResult can resume the request.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = index;
        // Without storage permission, either a rationale dialog is shown first or the permission
        // is requested directly; the sound code is the request code so onRequestPermissionsResult
        // can map the answer back. The method returns early in both cases.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String text = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio190592.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(text, listener, cancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // With permission already granted the sound is set now, and the pending fields are
        // cleared.
        switch (requestCode) {
            case 1:
                setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio190592_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated layout keeps its own root id instead of taking the
            // stub's.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            // A null inflated view hides the stub so no empty space is left.
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the list skip relayout of the RecyclerView itself when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppUtils.getThemeId(Radio190592.this);
        }

        if (savedInstanceState != null) {
            // These values restore the track-info dialog text, scroll position, title, spinner and
            // refresh-action state after a configuration change.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadTrackHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // A restored instance ignores the extra, so a rotation does not replay the track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        if (!Radio190592_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(Radio190592.this, R.array.Radio190592_track_types, R.array.Radio190592_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A maximum age of 0 is passed while track info is shown or being fetched.
                loadPlaylist(showingTrackInfo || trackInfoItem != null ? 0L : DateUtils.DAY_IN_MILLIS);       // every 24 hours
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio190592/radio_playlist_101";
                // Title, description and type come from parallel resource arrays indexed like the
                // track files array.
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Radio190592_track_files, R.array.Radio190592_track_titles, R.array.Radio190592_track_descriptions, R.array.Radio190592_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();

                updatePlaylistView();
            }
        } else {

            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(Radio190592.this, R.array.Radio190592_track_types, R.array.Radio190592_track_files);
                // Only a fresh launch recomputes this; a restored instance keeps the saved value.
                needRefreshAction = playlistExpandable;
            }
            if (Radio190592_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();              // since we don't start a new load, need to restore spinner instead
            }

        }

        // Volume keys then adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // White asks applyToolbarColors to take the color from the toolbar theme.
        applyToolbarColors(Color.WHITE);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            // Ads are refreshed only on this path.
            AdManager.refresh();

            PlaylistStatus status = Radio190592_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadPlaylistFromResources();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the saved
     * scroll position. A pending auto-play starts only when the service is stopped, or paused on
     * another playlist, so it never interrupts playback the user started.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            TrackListAdapter adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio190592);
            recyclerView.setAdapter(adapter);
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is cleared even when playback was not started, so it is
                // tried once.
                autoPlayTrack = -1;
            } else {
                // Without a pending track or a first-track request there is nothing more to do.
                if (!autoPlayFirst) {
                    return;
                }
                boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * The intent carries only the file name, so the playlist object is handed to the manager
     * through setCurrentPlaylist before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio190592.PlaylistManager.action.SAVE", null, this, Radio190592_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio190592_playlist.json");
        Radio190592_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Activity.getPreferences keeps a file for this activity only; with no saved index the list
     * scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, plus the playback state name and current track when a
     * playlist exists. NO_POSITION, returned when no row is fully visible, is stored as 0.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Saving the list position here keeps it for the next updatePlaylistView.
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadTrackHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the open dialog's scroll view, so onPrepareDialog can
        // restore it after recreation.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio190592_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBindingRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindingRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The progress updates restart when the service connects again.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindingRequested) {
            serviceBindingRequested = true;
            Intent service = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
            bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.Radio190592.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio190592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio190592.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio190592.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio190592.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Builds a playlist with only a name and settings, hands it to the manager and asks it to
     * expand the resource arrays into it and save the result to the JSON file. The spinner runs
     * until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it.
     */
    private void loadPlaylistFromResources() {
        Intent service = new Intent("com.mivorio.dev396765.app385832.Radio190592.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio190592_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.name = "Radio190592/radio_playlist_101";

        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Radio190592_PlaylistManager.setCurrentPlaylist(builder.build());

        service.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", R.array.Radio190592_track_files);
        service.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio190592_track_titles);
        service.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio190592_track_descriptions);
        service.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio190592_track_types);
        service.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio190592_playlist.json");
        service.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(service);
        startRefreshSpinner();
    }

    /**
     * Returns "radio_event": "Radio" lowercased, an underscore, then "event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_" + "event";
    }

    /**
     * Hands newPlaylist to the service while keeping its current track. When the service's
     * playlist does not match the activity's but is the same list as newPlaylist, the service's
     * index is reused if it still points at the playing item; otherwise the playing item is
     * searched in newPlaylist, first as an item and then by uri. For example, service index 3
     * holding a different item than the one playing leads to a search; no match leaves the index
     * unchanged.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // A service playlist unrelated to newPlaylist keeps its own index;
                        // newPlaylist is still handed to the service below.
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes over the service's playback state so rows show the right
                // status.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * The view must exist so it can be left visible once blinking ends.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setElapsedText("0:00");
    }

    /**
     * False for a null or empty name or without a connected cache service; otherwise checks the
     * file at the cache service's path.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Updates the controls from local broadcasts of the audio service. Every broadcast is ignored
     * unless the service is playing this screen's playlist, so playback from another list leaves
     * this screen alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
                // The state travels as an enum constant name; a name that is not a PlaybackState
                // makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows the new title and the pause button and resets progress to
                    // zero before playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setElapsedText("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped track clears the title, unless the no_track text is what is
                        // currently shown.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlaybackUi();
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

                // Every state change redraws the list so each row shows the current playback
                // status.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setElapsedText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    setElapsedText(TimeFormatter.format(position));
                }

            } else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. When the service is stopped and a real title is on
                // screen, the new text is replaced by an empty string, so a stopped player shows
                // no stale title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if (!"com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title line; TRACK_CHANGED falls through without any
                // change.
                String text = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED take the playlist the manager
     * holds, apply this screen's repeat and shuffle modes, sync it with the service and redraw;
     * NOT_LOADED falls back to expanding from the resources; an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev396765.app385832.Radio190592.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap, against the old playlist, to know whether the service
                // was on this screen's list.
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist storedPlaylist = Radio190592_PlaylistManager.getCurrentPlaylist();
                if (storedPlaylist != null) {
                    playlist = storedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    // The loaded playlist is saved back through the manager after syncing.
                    savePlaylist();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    // A paused track of this list blinks, as after a rebind.
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.mivorio.dev396765.app385832.Radio190592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                loadPlaylistFromResources();
            } else if ("com.mivorio.dev396765.app385832.Radio190592.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist storedPlaylist = Radio190592_PlaylistManager.getCurrentPlaylist();
                if (storedPlaylist != null) {
                    playlist = storedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    // No save here, since the expansion request asks the manager to save after
                    // expanding.
                    updatePlaylistView();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshSpinner();

            } else if (!"com.mivorio.dev396765.app385832.Radio190592.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev396765.app385832.Radio190592.PlaylistManager.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
                if (text != null) {
                    // The status travels as a PlaylistStatus name; an unknown name makes valueOf
                    // throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(text);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!"com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev396765.app385832.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that reconciles the cache service's records with the files present and the
     * current playback. With a connected audio service it also starts queued downloads when
     * online, marks rows no longer playing as STOPPED and labels the current track STREAMING,
     * PLAYING or PAUSED. It returns whether anything changed, and onPostExecute redraws the list
     * only then.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Radio190592 radio;

        @Override
        protected final Object doInBackground(Object... params) {

            Playlist currentPlaylist = radio.playlist;
            boolean changed = false;

            if (currentPlaylist != null && radio.audioCacheService != null) {
                // Holds NetworkState.isStorageReadable(); a record is treated as downloaded only
                // when this is true and its file exists.
                boolean wifiState = NetworkState.isStorageReadable();
                boolean onlineState = NetworkState.isConnected();

                if (radio.audioService != null) {
                    boolean playlistSame = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in for its current
                    // item, so no row of this list counts as current.
                    AudioItem serviceCurrent = playlistSame ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = radio.playlist.size();
                    // The loop checks isCancelled() on each item so cancelling from onStop ends
                    // the pass early.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(serviceCurrent);
                            if (radio.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);

                                // A record flagged downloaded whose file is gone, or whose storage
                                // is unreadable, loses the flag. A record in state DOWNLOADED but
                                // not flagged gets the flag when the file exists, and is reset to
                                // NONE otherwise.
                                if (cacheItem.downloaded) {
                                    if (!(wifiState && radio.cachedFileExists(cacheItem.fileName))) {
                                        radio.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiState && radio.cachedFileExists(cacheItem.fileName)) {
                                        radio.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued items start downloading only when online and only if they
                                // are downloadable, non-live tracks.
                                if (onlineState && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playlistSame || !isCurrent)) {
                                    radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service changes
                            // nothing.
                            if (playlistSame && isCurrent) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded-file checks run; the continue
                    // statements skip records that are already consistent, so changed is set only
                    // when a record was rewritten.
                    int playlistSize = radio.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (radio.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (wifiState && radio.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    radio.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifiState && radio.cachedFileExists(cacheItem.fileName)) {
                                        radio.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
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
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast is exact.
            Boolean boolResult = (Boolean) result;
            if (!isCancelled() && boolResult && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

    /**
     * Expands the refresh item's action view while a load runs. Before onCreateOptionsMenu has run
     * there is no item, so refreshSpinning records the request and onCreateOptionsMenu starts the
     * spinner then.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            // onCreateOptionsMenu may run later, so remember to start the spinner then
            refreshSpinning = true;
        }
    }

    /**
     * Also clears any deferred request, so a menu created later does not start a spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio190592_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // The result depends on the shared checker and this activity.
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * White means no explicit color: the primary color of the toolbar theme is taken instead, and
     * toolbarColor stays unchanged when there is no such theme. Any other value is used directly.
     * The tint color is derived from the theme and toolbarColor, and the play, pause and stop
     * icons and both text views are tinted with toolbarColor.
     */
    private void applyToolbarColors(int newColor) {
        if (newColor == Color.WHITE) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                newColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                toolbarColor = newColor;
            }
        } else {
            toolbarColor = newColor;
        }

        toolbarTintColor = toolbarColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarTintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), toolbarColor);
        }

        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
        icon = (ImageView) findViewById(R.id.stop);
        if (icon != null) {
            icon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor) {
        // A white swatch leaves the controls background unchanged; any other primary color becomes
        // the background of the controls bar.
        if (primaryColor != Color.WHITE) {
            toolbarSwatchColor = primaryColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        // The dark color tints the icons and text; a white dark color falls back to the theme
        // color inside applyToolbarColors.
        applyToolbarColors(primaryDarkColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (handleShareIcon) {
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
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                this.startRefreshSpinner();         // sets refreshSpinning to false
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        AudioItem audioItem;
        Intent service = null;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.repeat_mode_off:
                // Repeat choices need a playlist and otherwise fall through to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.refresh:
                // The list position is saved before the expansion replaces the playlist, so
                // updatePlaylistView can scroll back to it.
                saveListPosition();
                loadPlaylistFromResources();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(getActivityTypeForAnalytics(), "Refresh", "Radio190592");
                Analytics.trackEvent(getActivityTypeForAnalytics(), "Refresh", null);
                result = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(service);
                }
                result = true;
                break;

            case R.id.share:
                // With a track in the service the text is listening_to plus the title, then a
                // remote uri after a space; for example, title "News" and a remote uri give the
                // listening_to text for "News" followed by " " and the uri. Without a track the
                // playlist's current item is described instead, and the app name is the last
                // fallback.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // A title equal to the no_track text is not shared.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = this.buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(Radio190592.this, themeId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                result = true;
                break;

            default:
                break;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * The title is followed by whichever of artist, album and year are present, in parentheses and
     * separated by commas. For example, title "Song", artist "A" and album "B" give "Song (A, B)".
     * A shareable item's uri is appended after a space. Without a title, the uri is used instead.
     * A non-empty result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String audioArtist = audioItem.artist;
                String audioAlbum = audioItem.album;
                String audioYear = audioItem.year;
                boolean hasArtist = audioArtist != null && audioArtist.length() > 0;
                boolean hasAlbum = audioAlbum != null && audioAlbum.length() > 0;
                boolean hasYear = audioYear != null && audioYear.length() > 0;
                // With only a year present the result is "Song (1999)"; with album "B" and year
                // "1999" but no artist it is "Song (B, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + audioArtist;
                        if (hasAlbum) {
                            title = title + ", " + audioAlbum;
                        }
                        if (hasYear) {
                            title = title + ", " + audioYear;
                        }
                    } else {
                        if (hasAlbum) {
                            title = title + audioAlbum;
                            if (hasYear) {
                                title = title + ", " + audioYear;
                            }
                        } else {
                            if (hasYear) {
                                title = title + audioYear;
                            }
                        }
                    }
                    title += ")";
                }
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                text = title;
            } else {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {          // title has fallen back to URI
                    text = audioItem.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Clears the pending task and item, then does the dialog work through the handler so it runs
     * on the main thread whatever thread delivers the task's result. The progress dialog is
     * removed before the info dialog is shown, and the scroll offset starts at the top.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The analytics label depends on whether the uri matches lastBadTrackHtml.
                    Analytics.trackEvent("Radio", "Show Track Info", isNotLastBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Fills the fields that onPrepareDialog shows. For stream info other than the
     * StreamInfo.empty() instance, the title becomes the item title, a blank line and the song
     * title when one exists, and the details list the online status, current and unique listeners,
     * peak listeners, maximum listeners and bitrate on separate lines. Artist, album and year are
     * always emptied, so those sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String details;
        if (info != null && info != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
            // The status line reads online for any non-zero status and offline for 0.
            details = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            details = "";
        }
        trackInfoShoutcast = details;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Shows the heading, divider line and text of one section when the value is non-empty;
     * otherwise hides all three so no empty heading remains.
     */
    private void showSection(int headingId, int lineId, int textId, String value) {
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        if (value != null && value.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(value);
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
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                // The description is handled outside showSection because it also restores the
                // saved scroll offset.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            // restore the scroll position once the layout is done
                            scroller.post(new Runnable() {
                                @Override
                                public final void run() {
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams use the stream-status task, except when the uri equals
                // lastBadTrackHtml, in which case the dialog is shown at once with empty info.
                if (item.type.isLiveStream()) {
                    if (isNotLastBadHtml(item.uri)) {
                        trackInfoItem = item;
                        ShoutcastInfoTask streamTask = new ShoutcastInfoTask(new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo info) {
                                showTrackInfo(item, info);
                            }
                        });
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                trackInfoItem = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(StreamInfo info) {
                        showTrackInfo(item, info);
                    }
                };
                // Bundled assets are read through an AssetFileDescriptor; other tracks go to
                // StreamInfoTask with their uri.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // A folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty
                        // folder leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            });
                        }
                    }
                    return;
                }
                StreamInfoTask fileTask = new StreamInfoTask(listener);
                trackInfoTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                return;
            }
            // Without an item there is nothing to fetch, so the progress dialog is removed through
            // the handler and the failure is recorded.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
            Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from requestWriteSettings. When the permission is now granted and
        // a request is pending, it resumes through setRingtoneWithPermission; otherwise the
        // pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        // Before Android M the permission did not exist, so true is returned.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * True when the service holds this same playlist, whether or not audio is sounding.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The playing flag is forced false when the service is on another list. Exactly one of play or
     * pause is visible: pause while playing, play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null uri returns false, so no stream request is made for it.
     */
    private boolean isNotLastBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadTrackHtml);
    }

    /**
     * A missing TelephonyManager is treated as phone hardware present; only PHONE_TYPE_NONE counts
     * as no phone.
     */
    private boolean hasPhoneHardware() {
        TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only for the MEDIA_MOUNTED state; read-only media and other states count as not
     * mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
