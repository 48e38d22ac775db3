/*
 * Shows a scrollable list of radio tracks and streams with play, pause and stop controls, and
 * drives playback through a bound AudioService. onStart binds the service and registers local
 * broadcast receivers, onServiceConnected reconciles the activity's Playlist with the service's
 * copy, and the receivers then push state, position and now-playing text changes into the buttons,
 * time label and title. The playlist is either built at once from resource arrays or loaded and
 * expanded by Radio82458_PlaylistManager, which hands the result back through a static current
 * playlist plus PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcasts. Track context menus offer sound
 * assignment behind a write-settings then storage permission chain, sharing, cache downloads, and
 * a track info dialog filled by a background task. onStop saves the playlist, unbinds the service
 * and unregisters the receivers, so the receivers are registered only between onStart and onStop.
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
 * The activity is itself the click listener for the play, pause and stop buttons and the adapter's
 * tap and context-menu listener, so those callbacks land in onClick, onTrackClick,
 * onCreateTrackContextMenu and onContextItemSelected below.
 */
public class Radio82458 extends MivorioActivity implements View.OnClickListener
        , TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {
    /**
     * Background color of the controls bar, taken from the toolbar swatch in onToolbarSwatchReady
     * when that swatch is not -1.
     */
    private int controlsBackgroundColor;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; it stays set after
     * onServiceDisconnected, so the code checks it for null rather than checking serviceBound
     * before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it, and its loops check isCancelled
     * between items.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text of the track info alert (dialog 2); showTrackInfo fills
     * them, onPrepareDialog reads them, and onSaveInstanceState and onCreate carry them across
     * recreation so the dialog can be rebuilt after rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched behind the progress dialog (dialog 3); a non-null value
     * found in saved state tells onCreate that a fetch was in progress.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch; cancelled by the progress dialog's cancel listener and by onDestroy,
     * and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose fetched StreamInfo had status 0; isNewBadHtml compares
     * against it so that stream is not fetched again, and it is saved under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist resources have to be expanded by Radio82458_PlaylistManager; it gates
     * saving in onStop and reloading in onRestart and is kept in saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the service and the playlist are ready;
     * onServiceConnected and refreshPlaylistView reset it after use.
     */
    private boolean pendingPlaylistLoad;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item from the options menu; null until onCreateOptionsMenu runs, and kept null when
     * the refresh item is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction runs before the menu exists, so onCreateOptionsMenu can expand
     * the refresh action later; it is also kept in saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info alert is meant to be visible; cleared by the alert's OK button or
     * cancel, and read by onPrepareDialog and onSaveInstanceState.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist; onServiceConnected may swap it for the service's own object so both
     * share one current index and playback state.
     */
    private Playlist playlist;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private TrackInfoTask loadTask;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet resolved; onCreate fills it from AppUtils.getThemeId.
     */
    int themeId = -1;
    /**
     * Pending sound assignment: type 1, 2 or 3 (ringtone, notification, alarm, matching the
     * context menu groups) and the track index, both -1 when nothing is pending. They outlive the
     * permission dialogs and the settings screen so the request can be resumed from
     * onActivityResult or onRequestPermissionsResult.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    private PlayerType playerMode = PlayerType.STREAM;
    private Toast toast;
    /**
     * Current toolbar tint; applyToolbarColors overwrites it when a custom color is given or the
     * toolbar theme yields one.
     */
    private int toolbarColor = -536870913;
    private int toolbarTextColor = -536870913;
    /**
     * Last text passed to setTrackTitle; saved across recreation and compared with the no_track
     * string to decide whether the title should be blanked.
     */
    private String statusText;
    /**
     * bindRequested marks a bindService call whose connection may not have arrived yet, so onStart
     * does not bind a second time; onStop unbinds when either flag is set.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * These flags gate the ringtone, notification, alarm and share entries both when the track
     * context menu is built and when a selected entry is handled.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed = true;
    /**
     * When true, onCreateOptionsMenu pins the share item as an action; otherwise that item is
     * removed from the menu.
     */
    private boolean shareAsAction = true;
    /**
     * Flipped by blinkTimer on each tick to flash the time label while playback is paused.
     */
    private boolean titleBlinkState;
    /**
     * Handler bound to the thread that creates the activity; showTrackInfo and onPrepareDialog
     * post their dialog changes through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when there is none; consumed
     * once by onServiceConnected or refreshPlaylistView.
     */
    private int autoPlayTrack = -1;

    /**
     * Shared across instances; isParentReachable asks it whether the parent named material can be
     * reached.
     */
    private static MivorioActivity.ParentChecker materialChecker =
            new MivorioActivity.ParentChecker();
    private static boolean autoRefresh = true;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder; the checks below allow for
            // serviceRef.get() returning null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackState();
            // If this playlist is already paused in the service when the activity reconnects, the
            // time label starts blinking at once instead of waiting for the next Paused broadcast.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // When the service holds a non-empty playlist that isSameAs ours, our field adopts the
            // service's object and the adapter is pointed at it; when the service has none or an
            // empty one, ours is handed to the service; a different non-empty playlist in the
            // service is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopt the service's copy when it holds the same playlist
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // A pending autoPlayTrack wins over pendingPlaylistLoad; both are cleared and the
                // method returns so track 0 is not also played. Example: launched with
                // AutoPlayTrack 5, track 5 plays and pendingPlaylistLoad is dropped.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlaylistLoad = false;
                    return;
                }
                if (pendingPlaylistLoad) {
                    playTrack(0);
                    pendingPlaylistLoad = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Points the cache service at the shared cache file and asks it to merge in and delete
            // the activity-specific file named on the next line.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestMergeAndDelete("Radio82458_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            loadTask = null;
        }
    };

    /**
     * Builds share text for an item as title (album, artist, year), listing only the non-empty
     * parts with comma separators, then a space and the uri for remote items; with no title the
     * uri alone is used, and a null item gives empty text. Example: title Jazz, no album, artist
     * Ann, year 1999 gives Jazz (Ann, 1999), which is then wrapped in the listening_to string.
     */
    private String describeItem(AudioItem ai) {
        String result = "";
        if (ai != null) {
            final String title = ai.title;
            if (title != null && title.length() > 0) {
                final String album = ai.album;
                final String artist = ai.artist;
                final String year = ai.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses appear only when at least one of album, artist or year is
                // present, so a bare title stays bare.
                if (hasAlbum || hasArtist || hasYear) {
                    result = title;
                    result += " (";
                    if (hasAlbum) {
                        result += album;
                        if (hasArtist) {
                            result += ", ";
                            result += artist;
                        }
                        if (hasYear) {
                            result += ", ";
                            result += year;
                        }
                    } else {
                        if (hasArtist) {
                            result += artist;
                            if (hasYear) {
                                result += ", ";
                                result += year;
                            }
                        } else if (hasYear) {
                            result += year;
                        }
                    }
                    result += ")";
                } else {
                    result = title;
                }
                // For remote items the uri follows the text; the title-less branch below uses the
                // uri itself and does not append it a second time.
                if (ai.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += ai.uri;
                }
            } else {
                // Without a title only the uri is used; a null item gives empty text.
                final String location = ai.uri;
                if (location != null && location.length() > 0) {
                    result = ai.uri;
                }
            }
        }
        // Empty text is returned unformatted so callers can detect it and fall back to the app
        // name.
        String listeningToText = result.length() > 0 ? getString(R.string.listening_to, result) : "";
        return listeningToText;
    }

    /**
     * Starts or resumes a sound assignment. The type and track are stored first because the
     * rationale dialog and the permission request finish asynchronously and their callbacks read
     * them back. With storage permission already granted, the type is mapped to a sound type and
     * setTrackAsSound runs right away.
     */
    private void setAudioAsSound(int type, int selectedItem) {
        pendingPermissionType = type;
        pendingPermissionTrack = selectedItem;

        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

        // Check if the permission is already available.
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                DialogInterface.OnClickListener positiveListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending type (1 to 3), which
                                        // onRequestPermissionsResult switches on to choose the
                                        // sound type.
                                        ActivityCompat.requestPermissions(
                                                Radio82458.this, new String[]{
                                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE}
                                                , pendingPermissionType);
                                        // Continue in onRequestPermissionsResult
                                        break;
                                    // showPermissionDialog gives this same listener to both
                                    // buttons, so the negative button arrives here through its
                                    // which value and drops the pending request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        };

                // When a rationale is due, the permission is requested only after the user presses
                // OK; Cancel, back or an outside tap clears the pending state instead.
                showPermissionDialog(getString(R.string.file_save_permission_request)
                        , positiveListener, cancelListener);
            } else {
                // Request the permission. The result will be received in onRequestPermissionResult().
                ActivityCompat.requestPermissions(this
                        , new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}
                        , type);
            }
        } else {
            // Permission is already available
            int audioType = 0;
            // Type 3 maps to sound type 4, the alarm value getSoundTypeName accepts; types other
            // than 1 to 3 assign nothing but still clear the pending state.
            switch (type) {
                case 1:
                    audioType = 1;  // RingtoneManager.TYPE_RINGTONE;
                    setTrackAsSound(selectedItem, audioType);
                    break;
                case 2:
                    audioType = 2;  // RingtoneManager.TYPE_NOTIFICATION;
                    setTrackAsSound(selectedItem, audioType);
                    break;
                case 3:
                    audioType = 4;  // RingtoneManager.TYPE_ALARM;
                    setTrackAsSound(selectedItem, audioType);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Receives the audio service's local broadcasts while the activity is started; each broadcast
     * is dropped unless the service is playing this activity's playlist, so events for another
     * playlist leave this screen unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra(
                        "com.mivorio.dev396765.app385832.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlaybackState constant, since
                // Enum.valueOf throws on a null or unknown name.
                final AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // On Stopped the seek bar and time reset to zero, play replaces pause,
                    // blinking stops with the label left visible, and the title is blanked unless
                    // it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayControls(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the service's now-playing text early and resets progress to
                    // 0:00 before position updates begin.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        // updatePlaybackState starts the one-second progressUpdater loop when the
                        // service reports playing.
                        updatePlaybackState();
                        updatePlayControls(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused keeps the last time on screen but flashes it through blinkTimer, and
                    // play replaces pause.
                    case Paused:
                        updatePlayControls(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after a state change so their play, pause or stop indicators
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The SEEK_POSITION value is fed both to the seek bar and to
                    // TimeFormatter.format; without a seek bar only the label moves.
                    final int seekPos =
                            intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    final int seekPos =
                            intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
                final String errorMessage =
                        intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            } else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track string; non-empty text is blanked while the
                // service is stopped and the title is not already no_track, matching the Stopped
                // case. Example: stopped with a station name showing, a new name arrives and the
                // title becomes empty.
                String newText = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    newText = "";
                }
                setTrackTitle(newText);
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
     * Receives results from Radio82458_PlaylistManager. The playlist itself comes from the
     * manager's static current playlist rather than from the intent, so the broadcast signals
     * which step finished.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app385832.Radio82458.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the field is replaced: the service counts as playing our
                // playlist when it has none yet or its playlist isSameAs the old one.
                boolean playlistIsCurrent =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(playlist));
                // Repeat is reset to OFF and shuffle is taken from the saved preference, replacing
                // whatever modes the loaded playlist carried.
                Playlist.RepeatMode persistedRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode persistedShuffleMode = getShuffleMode();
                Playlist p = Radio82458_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = persistedRepeatMode;
                    playlist.shuffleMode = persistedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    // Writes the adopted playlist back through the manager, carrying the modes
                    // just applied.
                    savePlaylist();

                    // If the engine is playing from a prior version of this
                    // new playlist, replace with the current version.
                    if (playlistIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // After the swap the controls and blink state are recomputed, as
                    // onServiceConnected does, because isPlayingThisPlaylist may now give a
                    // different answer.
                    updatePlaybackState();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        final AudioService.PlaybackState playbackState =
                                audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app385832.Radio82458.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the playlist is rebuilt from the resource arrays
                // by expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app385832.Radio82458.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED but without a save, since expandPlaylist asks
                // the manager to save after expanding; the refresh action is collapsed whether or
                // not a playlist came back.
                boolean playlistIsCurrent =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode persistedRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode persistedShuffleMode = getShuffleMode();
                Playlist p = Radio82458_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = persistedRepeatMode;
                    playlist.shuffleMode = persistedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    // If the engine is playing from a prior version of this
                    // new playlist, replace with the current version.
                    if (playlistIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev396765.app385832.Radio82458.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev396765.app385832.Radio82458.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                // collapses the refresh action, other errors leave it as it is.
                String playlistStatusStr =
                        intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
                if (playlistStatusStr != null) {
                    PlaylistStatus playlistStatus =
                            PlaylistStatus.valueOf(playlistStatusStr);
                    switch (playlistStatus) {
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

    // Hands the given playlist to the service, keeping the current track position in sync
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers assign the field first, so playlist and newPlaylist are the same object
        // here. When the service's playlist fails matches() but isSameAs the new one, the current
        // index is carried over: the service's index is kept if its item is still the service's
        // current item, otherwise the current item is looked up in the new list by item and then
        // by uri. Example: the service sits at index 4, but its current item is now at index 6 in
        // the new list, so index 6 is set.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // A service holding some other playlist keeps it; the new one is not
                        // handed over.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index)
                            , audioService.getCurrentItem())) {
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
                // The new list takes the service's playback state so its rows and saveListPosition
                // reflect it.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service had no playlist, which then simply receives the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Called from a fetch task's listener or an error path. The task fields are cleared at once,
     * and the dialog work is posted to the handler, which removes progress dialog 3, fills the
     * trackInfo fields and opens the track info alert, dialog 2.
     */
    private void showTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            final AudioItem item = audioItem;
            final StreamInfo info = streamInfo;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String itemDescription = item.description;
                    String shoutcastText;
                    // The StreamInfo is compared by reference with StreamInfo.empty(); that value,
                    // or null, yields just the item title and no listener section.
                    if (info != null && info != StreamInfo.empty()) {
                        final String separator = System.getProperty("line.separator");
                        // With a song title, the dialog title is the item title, a blank line,
                        // then the song. Example: item Jazz FM and song Blue give Jazz FM, two
                        // line separators, then Blue.
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator
                                + separator + info.getSongTitle() : item.title;
                        // A non-zero status selects the online text; the following lines report
                        // current and unique listeners, peak, maximum and bitrate.
                        String onlineStatus = getString(info.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        shoutcastText = onlineStatus + separator;
                        shoutcastText += getString(R.string.metadata_current_listeners
                                , info.currentListeners, info.uniqueListeners) + separator;
                        shoutcastText += getString(R.string.metadata_peak_listeners, info.peakListeners) + separator;
                        shoutcastText += getString(R.string.metadata_max_listeners, info.maxListeners) + separator;
                        shoutcastText += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are set empty here, so onPrepareDialog hides those
                    // sections; the scroll position starts again at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = itemDescription;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    Analytics.trackEvent("Radio"
                            , "Show Track Info"
                            , isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Both buttons share positiveListener, which tells them apart by its which argument; back or
     * an outside tap goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener positiveListener
            , DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(Radio82458.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Pause is shown only when the caller asks for it and the service is playing this playlist;
     * otherwise play is shown. Each button is looked up again when its field is null and skipped
     * if the layout lacks it.
     */
    private void updatePlayControls(boolean showPauseOption) {
        boolean applyPause;
        if (showPauseOption) {
            applyPause = isPlayingThisPlaylist();
        } else {
            applyPause = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (applyPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (applyPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null uri that differs from the last stream reported with status 0; a null uri
     * returns false.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Applies the mode to both the activity's and the service's playlist objects, which may be
     * separate, and saves its name under PLAYLIST_MODE in the preferences file that getShuffleMode
     * reads.
     */
    private void setShuffleMode(
            Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor ed = preferences.edit();
            if (ed != null) {
                ed.putString(Radio82458.PLAYLIST_MODE
                        , shuffleMode.name());
                ed.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The service is told through setRepeatMode rather than a field write, and the mode name is
     * saved under REPEAT_MODE.
     */
    private void setRepeatMode(
            Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor ed = preferences.edit();
            if (ed != null) {
                ed.putString(Radio82458.REPEAT_MODE
                        , repeatMode.name());
                ed.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Used when the system does not yet allow this app to modify settings. OK opens the system
     * write-settings screen for this package; the answer comes back to onActivityResult under
     * REQUEST_CODE_WRITE_SETTINGS, which checks again and resumes the stored request.
     */
    private void requestWriteSettingsPermission(final int type, final int selectedItem) {
        pendingPermissionType = type;
        pendingPermissionTrack = selectedItem;

        // Show an explanation to the user *asynchronously* -- don't block
        // this thread waiting for the user's response! After the user
        // sees the explanation, try again to request the permission.
        DialogInterface.OnClickListener positiveListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                // Continue from onActivityResult
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };
        showPermissionDialog(getString(R.string.write_settings_permission_request)
                , positiveListener, cancelListener);
    }

    /**
     * Reuses one Toast so a fast series of messages replaces the text instead of queuing several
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
     * A baseColor of -1 means no custom color: the toolbar theme's primary color is used, and when
     * the theme attribute is absent toolbarColor keeps its previous value. toolbarTextColor is
     * then derived from the theme's secondary color for that base, and the play, pause and stop
     * icons and the title and time text are tinted with toolbarColor.
     */
    private void applyToolbarColors(int baseColor) {
        if (baseColor == -1) {
            int toolbarThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                baseColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.getThemedContext(this, toolbarThemeAttr));
                toolbarColor = baseColor;
            }
        } else {
            // A valid custom color has been applied
            toolbarColor = baseColor;
        }
        toolbarTextColor = toolbarColor;
        int toolbarThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            toolbarTextColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, toolbarThemeAttr), toolbarColor);
        }
        ImageView toolbarPlayView = (ImageView) findViewById(R.id.play);
        if (toolbarPlayView != null) {
            toolbarPlayView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView toolbarPauseView = (ImageView) findViewById(R.id.pause);
        if (toolbarPauseView != null) {
            toolbarPauseView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView toolbarTitleView = (TextView) findViewById(R.id.track_title);
        if (toolbarTitleView != null) {
            toolbarTitleView.setTextColor(toolbarColor);
        }
        TextView toolbarTimeView = (TextView) findViewById(R.id.time_current);
        if (toolbarTimeView != null) {
            toolbarTimeView.setTextColor(toolbarColor);
        }
        ImageView toolbarStopView = (ImageView) findViewById(R.id.stop);
        if (toolbarStopView != null) {
            toolbarStopView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: storage mounted, a playlist, a valid index, not a live stream, and for
     * ringtones a telephony radio; the first failure shows a long toast. On success
     * SetRingtoneService receives the item, the playlist folder and the sound type, and reports
     * back through the broadcasts registered in onStart.
     */
    private void setTrackAsSound(int itemNum, int soundType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(itemNum)) {
                    audioItem = playlist.getItem(itemNum);
                }
                if (audioItem != null) {
                    // Building this message calls getSoundTypeName, which throws for sound types
                    // other than 1, 2 and 4.
                    if (audioItem.type.isLiveStream()) {
                        final String caption = getString(R.string.unable_to_set_live_stream
                                , getSoundTypeName(soundType));
                        Toast toast = Toast.makeText(Radio82458.this,
                                caption, Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }

                    // Ringtones (type 1) need a phone radio; notification and alarm sounds do not.
                    if (!hasRadio() && (soundType == 1)) {
                        final String caption = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast toast = Toast.makeText(Radio82458.this,
                                caption, Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }

                    Intent intent = new Intent(Radio82458.this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                } else {
                    final int messageId = R.string.error_could_not_get_selected_item;
                    Toast toast = Toast.makeText(Radio82458.this, messageId, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                final int messageId = R.string.error_no_playlist;
                Toast toast = Toast.makeText(this, messageId, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            final String caption = getString(R.string.unable_to_set_no_external_storage
                    , getSoundTypeName(soundType));
            Toast toast = Toast.makeText(Radio82458.this, caption, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * The label is looked up when its field is null, and the text is dropped if the layout lacks
     * the view.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Moves the playlist cursor, hands the playlist to the service and sends the play action with
     * TRACK_INDEX. recyclerView must be set; the item comes from the adapter at the same index,
     * and without an item or a service nothing is sent although the cursor has already moved.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem audioItem = null;
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction()
                    , null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", index);

            startService(intent);

            // Clearing the cached title view makes updatePlaybackState, which sets the title only
            // while that view is null, fetch the new now-playing text.
            trackTitleView = null;

            // Bind to the audioService (if we're not bound already) and restart the UI update
            if (!serviceBound) {
                // When not yet bound, the same play intent is used to bind, and onServiceConnected
                // refreshes the UI once the connection arrives.
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updatePlaybackState();
        }
    }

    /**
     * statusText records the text for onSaveInstanceState and for the no_track comparisons in
     * AudioServiceReceiver.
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
     * Maps a sound type to its caption; 1, 2 and 4 are valid and any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int captionId = 0;
        switch (soundType) {
            case 1:
                captionId = R.string.ringtone;
                break;
            case 2:
                captionId = R.string.notification_sound;
                break;
            case 4:
                captionId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(captionId);
    }

    /**
     * Lower-cases the type name and appends _event, giving radio_event.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    ///// Begin private classes /////
    final class CacheSyncTask extends AsyncTask {
        /**
         * Reconciles the cache service's record for each playlist item with the files on disk and
         * with what the audio service is playing, off the main thread. It reads the owner's fields
         * directly, and onPostExecute redraws the list when a record was changed.
         */
        Radio82458 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean changed = false;
            if (owner.playlist != null && owner.cacheService != null) {
                // File existence is checked only when isOnline is true, so with isOnline false
                // downloaded records are treated as missing; queued items start downloading only
                // when isWiFi is true.
                boolean isOnline = NetworkState.isStorageReadable();
                boolean isWiFi = NetworkState.isConnected();

                if (owner.audioService != null) {
                    boolean playingThisPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // With another playlist playing, current-item checks compare against
                    // AudioItem.empty(), and playingThisPlaylist being false already skips the
                    // status updates below.
                    AudioItem audioItem = playingThisPlaylist ?
                            owner.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = owner.playlist.size();
                    // The loop stops early once onStop cancels the task.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isCurrentItem = item.isSameAs(audioItem);

                            if (owner.cacheService.isDownloaded(itemUri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(itemUri);
                                // The record says downloaded but the file is gone, so the flag is
                                // cleared.
                                if (cacheItem.downloaded) {
                                    boolean cachedFileExists =
                                            isOnline && owner.cachedFileExists(cacheItem.fileName);
                                    if (!cachedFileExists) {
                                        owner.cacheService.setDownloaded(itemUri, false);
                                        changed = true;
                                    }
                                } else {
                                    // The flag is cleared but the state still says DOWNLOADED: the
                                    // flag is restored when the file exists, otherwise the state
                                    // is reset to NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cachedFileExists =
                                                isOnline && owner.cachedFileExists(cacheItem.fileName);
                                        if (cachedFileExists) {
                                            owner.cacheService.setDownloaded(itemUri, true);
                                        } else {
                                            owner.cacheService.setStatus(itemUri
                                                    , CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued, downloadable, non-live items start downloading here when
                                // isWiFi is true.
                                if (isWiFi && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.downloadFile(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING record left on an item that is not
                                    // the service's current item becomes STOPPED.
                                    if (!playingThisPlaylist || !isCurrentItem) {
                                        owner.cacheService.setStatus(itemUri
                                                , CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; this runs even for items without
                            // a downloaded record.
                            if (playingThisPlaylist && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(itemUri
                                                , CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setStatus(itemUri
                                                , CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(itemUri
                                            , CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the cached-file state is checked
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (owner.cacheService.isDownloaded(itemUri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(itemUri);
                                if (cacheItem.downloaded) {
                                    boolean cachedFileExists =
                                            isOnline && owner.cachedFileExists(cacheItem.fileName);
                                    if (!cachedFileExists) {
                                        owner.cacheService.setDownloaded(itemUri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cachedFileExists =
                                                isOnline && owner.cachedFileExists(cacheItem.fileName);
                                        if (cachedFileExists) {
                                            owner.cacheService.setDownloaded(itemUri, true);
                                        } else {
                                            owner.cacheService.setStatus(itemUri
                                                    , CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object changed) {
            // The Boolean from doInBackground decides the redraw; a cancelled task changes nothing
            // on screen.
            if (!isCancelled() && ((Boolean) changed).booleanValue()) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
    ///// End private classes /////

    ///// Private functions /////
    private boolean cachedFileExists(String fileName) {
        // False without a cache service or with an empty name; otherwise checks the path the cache
        // service builds for that name.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Preferences file shared by setShuffleMode, setRepeatMode and getShuffleMode; it is separate
     * from getPreferences, which holds the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved name must match a ShuffleMode constant, since valueOf throws otherwise. Without a
     * saved value the mode falls back to the playlist's, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String savedMode = getAudioPreferences().getString(Radio82458.PLAYLIST_MODE, null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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

    // Restore the listview position
    private void restoreListPosition() {
        // Reads the index from this activity's own preferences, defaulting to 0 on a first run.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt(LISTINDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    // Save the listview position
    private void saveListPosition() {
        // Saves the first fully visible row; NO_POSITION, as with an empty list, is stored as 0.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor ed = preferences.edit();
                if (ed != null) {
                    ed.putInt(LISTINDEX, listIndex);
                    // Save the playlist's playback state and track
                    if (playlist != null) {
                        // Stored beside the list index under PLAYER_STATE and CURRENT_TRACK; the
                        // current index may be -1 when no track is selected.
                        ed.putString(Radio82458.PLAYER_STATE, playlist.playbackState.name());
                        ed.putInt(Radio82458.CURRENT_TRACK
                                , playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * False until bound and a playlist exists; otherwise the playlists are compared with isSameAs.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            result = playlist.isSameAs(audioService.getPlaylist());
        }
        return result;
    }

    /**
     * Settings.System.canWrite exists from Android M; earlier versions are treated as allowed.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A phone type other than NONE means telephony; without a TelephonyManager the device is
     * assumed to have a radio.
     */
    private boolean hasRadio() {
        boolean xfmCapable = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            xfmCapable = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return xfmCapable;
    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only media is rejected.
     */
    private static boolean isStorageMounted() {
        boolean result = false;
        String state = Environment.getExternalStorageState();
        result = Environment.MEDIA_MOUNTED.equals(state);
        return result;
    }

    /**
     * Expands the refresh item's action view; if the menu has not been created yet,
     * startProgressWhenReady keeps the request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean success = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            success = true;
        }
        startProgressWhenReady = !success;
    }

    /**
     * Collapses the action view and drops any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Runs only while the service plays this playlist. The title is set only when the cached title
     * view is null, as after onStop or playTrack cleared it, and a position of -1 shows 0:00.
     */
    private void updatePlaybackState() {
        if (audioService != null && isPlayingThisPlaylist()) {
            boolean hasTrack = audioService.hasTrack();
            if (hasTrack) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String positionText = position != -1 ? TimeFormatter.format(position) : "0:00";
                setTimeText(positionText);
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Removing first keeps a single pending progressUpdater, so repeated calls
                        // do not speed up the one-second ticks.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            // Pause is offered while the service reports playing.
            updatePlayControls(audioService.isPlaying());
        }
    }
    ///// End private functions /////

    ///// Private objects /////
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time label between visible and invisible; the Paused state
            // starts the timer and the other playback states and onStop stop it.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(
                        titleBlinkState ? View.VISIBLE : View.INVISIBLE);
                titleBlinkState = !titleBlinkState;
            }
        }
    });

    /**
     * Refreshes the seek bar and time label from the service and reposts itself one second later
     * while the service plays, on the seek bar if there is one, otherwise on the time label;
     * reposting ends once playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    ///// End private objects /////

    private void expandPlaylist() {
        // Starts a fresh expansion: a playlist shell with name, source, modes and id is set as the
        // manager's current playlist, then the EXPAND intent passes the resource array ids for
        // files, titles, descriptions and types plus the save file name. The answer arrives as
        // PLAYLIST_EXPANDED or an ERROR broadcast, and the refresh action stays expanded until
        // then.
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio82458.PlaylistManager.action.EXPAND"
                , null, getApplicationContext(), Radio82458_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Radio82458/radio_playlist_91";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        // The id is this class's name, the same id onCreate gives the non-expandable playlist.
        playlistBuilder.id = this.getClass().getName();
        Radio82458_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID"
                , R.array.Radio82458_track_files);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID"
                , R.array.Radio82458_track_titles);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID"
                , R.array.Radio82458_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID"
                , R.array.Radio82458_track_types);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME"
                , "Radio82458_playlist.json");
        // Asks the manager to save after expanding, which is why PLAYLIST_EXPANDED does not call
        // savePlaylist.
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING"
                , true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Points the list at the current playlist, creating the adapter on first use, and restores the
     * saved scroll position. It may then start autoPlayTrack, or track 0 for pendingPlaylistLoad,
     * but only when the service is stopped or paused on another playlist, so running playback is
     * not interrupted.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter =
                recyclerView.getAdapter();
        if (adapter == null) {
            TrackListAdapter trackAdapter =
                    new TrackListAdapter(this, this, this
                            , playlist, R.layout.audio_list_row_radio82458);
            recyclerView.setAdapter(trackAdapter);
        } else {
            TrackListAdapter trackAdapter = (TrackListAdapter) adapter;
            if (trackAdapter != null) {
                trackAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null) {
            if (audioService != null) {
                // If stopped (or playing a *different* playlist), start
                // playing at the specified (or current) track
                if (autoPlayTrack >= 0) {
                    boolean isCurrent =
                            playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !isCurrent)) {
                        playTrack(autoPlayTrack);
                    }
                    // autoPlayTrack is consumed even when playback was not started; without a
                    // service it is kept for onServiceConnected.
                    autoPlayTrack = -1;
                } else if (pendingPlaylistLoad) {
                    boolean isCurrent =
                            playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !isCurrent)) {
                        playTrack(0);
                    }
                } else {
                    // Nothing is pending, so pendingPlaylistLoad needs no reset.
                    return;
                }
                pendingPlaylistLoad = false;
            }
        }
    }

    /**
     * Keys in this activity's own preferences for the list index, playback state and current
     * track, and in the audio preferences file for the shuffle and repeat modes.
     */
    final static String LISTINDEX = "listIndex";
    final static String PLAYER_STATE = "playerState";
    final static String CURRENT_TRACK = "currentTrack";
    final static String PLAYLIST_MODE = "PLAYLIST_MODE";
    final static String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Request code for the system write-settings screen; it lies outside 1 to 3, the codes used
     * for the storage permission request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    ///// Begin public overrides /////

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio82458_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isParentReachable() {
        return materialChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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

    /**
     * The settings screen returns no grant result, so resultCode is not used and the permission is
     * checked again. When granted, setAudioAsSound runs with the stored type and track and goes on
     * to the storage permission; when refused, the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, final int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                        setAudioAsSound(pendingPermissionType, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the playlist to the service and starts it at the playlist's current
            // index, or at 0 without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction()
                            , null, this, audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play"
                            , "Radio82458");
                }
            } else { if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction()
                            , null, this
                            , audioService.getClass()));
                }
            } else { if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction()
                            , null, this
                            , audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // Prev and Next go to the service when it plays this playlist; otherwise only the
                // playlist cursor moves and the rows are redrawn, without starting playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction()
                            , null, this
                            , audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist
                                , Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else {
            if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction()
                            , null, this
                            , audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist
                                , Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else {
                if (id == R.id.indicator_shuffle) {
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved mode and
                    // confirms with a toast.
                    Playlist.ShuffleMode shuffle = getShuffleMode();
                    if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE
                                , getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL
                                , getString(R.string.audio_shuffle_is_off));
                    }
                } else {
                    if (id == R.id.indicator_repeat) {
                        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a
                        // playlist the mode counts as OFF, so the first tap selects ONE_TRACK.
                        Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                        switch (repeat) {
                            case ALL_TRACKS: {
                                setRepeatMode(Playlist.RepeatMode.OFF
                                        , getString(R.string.repeat_is_off));
                                break;
                            }
                            case OFF: {
                                setRepeatMode(Playlist.RepeatMode.ONE_TRACK
                                        , getString(R.string.repeating_current_song));
                                break;
                            }
                            case ONE_TRACK: {
                                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS
                                        , getString(R.string.repeating_all_songs));
                                break;
                            }
                        }
                    }
                }
            } }  } }
        }
    }

    /**
     * The menu group id picks the action and the item id carries the track index, as set by
     * menu.add in onCreateTrackContextMenu. An item id of -1 or an unknown group goes to the
     * superclass; handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int selectedItem = item.getItemId();
        if (selectedItem != -1) {
            boolean isCurrent;
            switch (item.getGroupId()) {
                case 1:
                    // Ringtone
                    if (ringtoneAllowed) {
                        // Groups 1 to 3 first need the write-settings permission, and
                        // setAudioAsSound then handles the storage permission; the group number
                        // travels on as the pending type.
                        if (canWriteSettings()) {
                            setAudioAsSound(1, selectedItem);
                        } else {
                            requestWriteSettingsPermission(1, selectedItem);
                        }
                    }
                    break;
                case 2:
                    // Notification
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setAudioAsSound(2, selectedItem);
                        } else {
                            requestWriteSettingsPermission(2, selectedItem);
                        }
                    }
                    break;
                case 3:
                    // Alarm
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setAudioAsSound(3, selectedItem);
                        } else {
                            requestWriteSettingsPermission(3, selectedItem);
                        }
                    }
                    break;
                case 4: {
                    // Share uses describeItem and falls back to the listening_to text with the app
                    // name when the item yields nothing.
                    if (shareAllowed) {
                        // Get the current track name; if none, get the activity title
                        Intent sendIntent = null;
                        int captionResId;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(selectedItem);
                            if (audioItem != null) {
                                String itemDescription = describeItem(audioItem);
                                if (itemDescription.length() == 0) {
                                    itemDescription = getString(R.string.listening_to
                                            , AppUtils.getAppName(this, themeId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, itemDescription);
                            } else {
                                captionResId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, captionResId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            captionResId = R.string.error_no_playlist;
                            Toast.makeText(this, captionResId, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }
                case 6:
                    // Track Info
                    if (playlist != null) {
                        // Storing the item and opening progress dialog 3 starts the fetch, since
                        // onPrepareDialog for dialog 3 launches the info task.
                        AudioItem audioItem = playlist.getItem(selectedItem);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // Start Download
                    if (playlist != null) {
                        AudioItem info =
                                playlist.getItem(selectedItem);
                        if (info != null && info.isDownloadable()
                                && !info.type.isLiveStream()) {
                            // Download with autoplay: a PLAY intent for this track, wrapped in a
                            // PendingIntent, is given to the cache service to send when the file
                            // is ready, and it carries a second PendingIntent for loading the
                            // playlist file.
                            final int resIdOnFail = R.string.error_unable_to_start_audio_service;
                            // Fresh request codes keep this PendingIntent distinct from earlier
                            // ones for other tracks, because intents differing only in extras
                            // match and PendingIntent.getService with flags 0 would return the
                            // existing one.
                            int downloadRequestCode = RequestCodes.next();
                            Playlist cachePlaylist = this.playlist;
                            final String title = info.title;
                            Intent playbackIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY"
                                    , null, this, AudioService.class);
                            playbackIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX"
                                    , selectedItem);
                            playbackIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE"
                                    , 3);
                            if (cachePlaylist != null) {
                                playbackIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID"
                                        , cachePlaylist.id);
                            }
                            playbackIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX"
                                    , Radio82458_PlaylistManager.getPrefix());
                            if (title != null && title.isEmpty() == false) {
                                playbackIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", title);
                            }
                            Intent playlistIntent =
                                    Radio82458_PlaylistManager.createLoadIntent(this
                                            , "Radio82458_playlist.json");
                            PendingIntent po =
                                    PendingIntent.getService(this, RequestCodes.next()
                                            , playlistIntent, 0);
                            playbackIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT"
                                    , po);
                            PendingIntent pi = PendingIntent.getService(this, downloadRequestCode
                                    , playbackIntent, 0);
                            if (pi != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with the autoplay extras starts it.
                                if (cacheService != null) {
                                    cacheService.download(info.uri, false
                                            , true, pi);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD"
                                            , null, getApplicationContext()
                                            , AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI"
                                            , info.uri);
                                    intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", pi);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio82458");
                            } else {
                                Toast toast = Toast.makeText(Radio82458.this, resIdOnFail, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    }
                    break;
                case 12:
                    // Queue Download
                    if (playlist != null) {
                        AudioItem info =
                                playlist.getItem(selectedItem);
                        if (info != null && info.isDownloadable()
                                && !info.type.isLiveStream()) {
                            // Queued download uses the same bound-or-intent choice, with autoplay
                            // off.
                            if (cacheService != null) {
                                cacheService.downloadFile(info.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD"
                                        , null, getApplicationContext()
                                        , AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", info.uri);
                                intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel Download
                    if (playlist != null && cacheService != null) {
                        // Cancelling works only through a bound cache service; without one the
                        // selection does nothing.
                        AudioItem info =
                                playlist.getItem(selectedItem);
                        if (info != null) {
                            cacheService.cancelDownload(info.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Folder Play
                    playTrack(selectedItem);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio82458");
                    break;
                case 16:
                    // Pause
                    if (audioService != null && playlist != null) {
                        // Pause and Stop act only when the selected row is the current track of
                        // the playlist the service is playing.
                        isCurrent = playlist.isSameAs(audioService.getPlaylist());
                        boolean isCurrentTrack = playlist.isCurrentIndex(selectedItem);
                        if (isCurrent && isCurrentTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getPauseAction()
                                    , null, this
                                    , audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    // Stop
                    if (audioService != null && playlist != null) {
                        isCurrent = playlist.isSameAs(audioService.getPlaylist());
                        boolean isCurrentTrack = playlist.isCurrentIndex(selectedItem);
                        if (isCurrent && isCurrentTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getStopAction()
                                    , null, this
                                    , audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    // Folder Clear Cache
                    if (audioService != null && playlist != null) {
                        // For the current track playback is stopped first; with a bound cache
                        // service the saved progress for the track's uri is reset to 0, and the
                        // rows are redrawn when the request was handled.
                        isCurrent = playlist.isSameAs(audioService.getPlaylist());
                        boolean isCurrentTrack = playlist.isCurrentIndex(selectedItem);
                        boolean requestHandled = false;
                        if (isCurrent && isCurrentTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            requestHandled = true;
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(selectedItem), 0);
                            }
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(selectedItem), 0);
                                requestHandled = true;
                            }
                        }
                        if (requestHandled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Clear Cache
                    if (playlist != null) {
                        AudioItem info =
                                playlist.getItem(selectedItem);
                        if (info != null) {
                            // Deletes the cached file directly when bound, otherwise through a
                            // DELETE intent to the cache service.
                            if (cacheService != null) {
                                cacheService.deleteFile(info.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE"
                                        , null, getApplicationContext()
                                        , AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", info.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the controls, restores saved dialog and menu state, then obtains a playlist: when the
     * manager is not already loading, an expandable playlist is loaded through the manager and a
     * fixed one is built from the resource arrays at once; when it is loading, the activity waits
     * for its broadcast and shows the refresh action if it is expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio82458_activity_title);

        // Add music controls layout
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub before the buttons are looked up;
        // setInflatedId(NO_ID) lets the inflated view keep the id from its own layout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // The layout must contain R.id.recycler, since this view is dereferenced here and later in
        // playTrack and the receivers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppUtils.getThemeId(this);
        }

        ///// Setup view based on saved state /////
        boolean needRestoreShowingTrackInfo = false;
        // Saved state restores the dialog text, the bad-stream uri, the title and the refresh-menu
        // flags under the same keys onSaveInstanceState writes.
        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                needRestoreShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is read only on a fresh start, so recreation after rotation does not
            // play the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingPlaylistLoad = false;
        if (!Radio82458_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio82458_track_types
                            , R.array.Radio82458_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A maximum age of 0 is passed while track info is shown or being fetched, one day
                // otherwise.
                long maxAgeMilliseconds = showingTrackInfo || needRestoreShowingTrackInfo
                        ? 0
                        : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeMilliseconds);
            } else {  // Can't refresh playlist
                // Built straight from the four resource arrays with the same name, source, modes
                // and id that expandPlaylist uses, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio82458/radio_playlist_91";
                Playlist.PlaylistBuilder playlistBuilder =
                        builder.fromResources(this, R.array.Radio82458_track_files, R.array.Radio82458_track_titles,
                                R.array.Radio82458_track_descriptions, R.array.Radio82458_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.id = getClass().getName();
                playlist = playlistBuilder.build();

                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, the expandable flag is computed only on a fresh start;
            // after recreation the saved value stands.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Radio82458_track_types
                                , R.array.Radio82458_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio82458_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks for the theme color; onToolbarSwatchReady later applies the swatch color.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 is the track info alert whose text onPrepareDialog fills; dialog 3 is the
     * indeterminate progress dialog shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case 2:
                LayoutInflater infoInflater = LayoutInflater.from(this);
                trackInfoView =
                        infoInflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this);
                // Both OK and cancel clear showingTrackInfo, so the alert is not restored after
                // recreation.
                result =
                        builder.setTitle(R.string.track_info_dialog_title)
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
            case 3:
                ProgressDialog progressDialog =
                        new ProgressDialog(this);
                result = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next showDialog(3) builds and prepares it again; with no task running the
                // listener does nothing.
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
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // With shareAsAction the share item is pinned to the action bar with its icon; otherwise
        // it is removed.
        if (shareAsAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                int options = MenuItem.SHOW_AS_ACTION_ALWAYS;
                menuItem.setShowAsAction(options);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set, and a refresh request made
        // before the menu existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The fetch is cancelled and the service reference dropped; unbinding happens earlier, in
        // onStop.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int id = item.getItemId();
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch (id) {
            // Go to current track shows the no_current_track toast and nothing else.
            case R.id.goto_current_track:
                String message = getString(R.string.no_current_track);
                Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                toast.show();
                handled = true;
                break;
            case R.id.share:
                String header = "";
                String itemDescription = "";
                // Share prefers the service's now-playing text, followed by the uri for a remote
                // current item; without a service track it describes the playlist's current item,
                // and with no text at all it uses the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null
                            && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        header = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (header.length() > 0) {
                                header += " ";
                            }
                            header += audioItem.uri;
                        }
                    }
                } else {
                    // Get the current track name; if none, get the activity title
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = this.playlist.getCurrentItem();
                        header = describeItem(audioItem);
                    }
                }
                itemDescription = header;
                if (itemDescription.length() == 0) {
                    itemDescription = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, itemDescription);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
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
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before expansion so refreshPlaylistView can restore
                // it when the new list arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh"
                        , "Radio82458");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction()
                            , null, this
                            , audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(shuffleMode, null);
                // These leave handled false, so the item is also passed to
                // super.onOptionsItemSelected.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position and playback state are saved on each pause, so they are written before
        // the activity stops.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);


        switch (id) {
            case 2:
                // The alert keeps its previous text unless showingTrackInfo is set and its view
                // exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView titleTextView =
                    (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeadingView =
                    (View) trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView =
                    (View) trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView =
                    (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are hidden together when its value is
                // empty and shown with the value otherwise; the same pattern repeats for album,
                // year, listener info and description.
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                } else {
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
                }
                View albumHeadingView =
                    (View) trackInfoView.findViewById(R.id.album_heading);
                View albumLineView =
                    (View) trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView =
                    (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                } else {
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
                }
                View yearHeadingView =
                    (View) trackInfoView.findViewById(R.id.year_heading);
                View yearLineView =
                    (View) trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView =
                    (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                } else {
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
                }
                View shoutcastHeadingView =
                    (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView =
                    (View) trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView =
                    (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                } else {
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
                }
                View headingView =
                    (View) trackInfoView.findViewById(R.id.description_heading);
                View lineView =
                    (View) trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView =
                    (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the text is laid out;
                            // trackInfoScrollY comes from saved state or is 0.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                break;
            case 3:
                // Preparing dialog 3 starts the fetch for trackInfoItem. Live streams use
                // ShoutcastInfoTask unless the uri equals lastBadHtml, in which case empty info is
                // shown at once; assets use AssetInfoTask on a descriptor from the asset manager;
                // other items use StreamInfoTask.
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (isNewBadHtml(audioItem.uri)) {
                            TrackInfoTask.Listener callback =
                                    new TrackInfoTask.Listener() {
                                        public void onTrackInfo(final StreamInfo streamInfo) {
                                            showTrackInfo(audioItem, streamInfo);
                                            // A status of 0 records the uri, so the next info
                                            // request for that stream skips the fetch.
                                            if (streamInfo != null && streamInfo.status == 0) {
                                                lastBadHtml = audioItem.uri;
                                            }
                                        }
                                    };
                            trackInfoItem = audioItem;
                            ShoutcastInfoTask streamTask =
                                    new ShoutcastInfoTask(callback);
                            trackInfoTask = streamTask;
                            // The uri is the task's single argument; its result comes back through
                            // the listener above.
                            streamTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    } else {
                        trackInfoItem = audioItem;
                        TrackInfoTask.Listener callback =
                                new TrackInfoTask.Listener() {
                                    public void onTrackInfo(StreamInfo streamInfo) {
                                        showTrackInfo(audioItem, streamInfo);
                                    }
                                };
                        if (audioItem.isAsset()) {  // Asset
                            AssetInfoTask assetTask =
                                    new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String filename = audioItem.uri;
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                    // Prepend audioFolder for assets
                                    filename = playlist.folder + "/" + filename;
                                }
                                // An asset that cannot be opened falls back to the alert with
                                // empty info, after the progress dialog is removed.
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfo(audioItem, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask task =
                                    new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // Without an item there is nothing to fetch, so the progress dialog is
                    // removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    Analytics.trackEvent("Radio"
                            , "Show Track Info"
                            , "Error (AudioItem null)");
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from setAudioAsSound and map to sound types 1, 2 and 4; a denial
     * assigns nothing, and the pending request is cleared in every case, including codes handed to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode
            , String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack, 1); // RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack, 2); // RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack, 4);  // RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists refresh on return: an EXPANDED status asks for a new
        // expansion, a SAVED status reloads the file with a one-day maximum age, and other
        // statuses leave the list as it is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio82458_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMilliseconds = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeMilliseconds);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Writes the keys onCreate reads back; the dialog scroll offset is read live from its
        // scroll view only while track info is showing, otherwise it is omitted and onCreate reads
        // 0.
        super.onSaveInstanceState(savedInstanceState);
        if (this.trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // bindRequested blocks a second bind before onServiceConnected runs, and onStop resets
        // both flags.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.START"
                    , null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered with LocalBroadcastManager, so only broadcasts sent through it
        // in this process arrive.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev396765.app385832.Radio82458.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.mivorio.dev396765.app385832.Radio82458.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.mivorio.dev396765.app385832.Radio82458.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.mivorio.dev396765.app385832.Radio82458.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio82458.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Uses whatever audioService reference remains from an earlier binding; onServiceConnected
        // refreshes again once the new binding arrives.
        updatePlaybackState();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is busy, so the save does not overlap a running
        // load or expansion.
        if (playlistExpandable) {
            if (!Radio82458_PlaylistManager.isBusy(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds whenever a bind was requested, even if the connection never arrived.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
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

        // The cached title and seek bar views are dropped so they are looked up again, and a null
        // title view lets updatePlaybackState set the title on the next start.
        trackTitleView = null;
        seekBar = null;
        // Blinking and progress ticks on the time label stop, and the label is left visible.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        hideRefreshAction();
    }

    ///// End public overrides /////

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int autoToolbarColor) {
        // A swatch of -1 leaves the controls background unchanged; the auto toolbar color,
        // possibly -1, goes to applyToolbarColors, where -1 means the theme color.
        if (toolbarSwatchColor != -1) {
            controlsBackgroundColor = toolbarSwatchColor;
            LinearLayout controlsBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsBar != null) {
                controlsBar.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyToolbarColors(autoToolbarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    ///// Begin TrackListAdapter.TrackClickListener overrides /////
    @Override
    public void onTrackClick(int index) {
        // A negative index plays nothing and records no analytics event.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play"
                , "Radio82458");
    }
    ///// End TrackListAdapter.TrackClickListener overrides /////

    ///// Begin TrackListAdapter.ContextMenuListener overrides /////
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // The track index is used as the menu item id so onContextItemSelected can find the track;
        // the track info entry needs a non-null item, and the ringtone entry also needs a phone
        // radio, matching the check in setTrackAsSound.
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem audioItem = playlist.getItem(index);

                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed && hasRadio()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }
    ///// End TrackListAdapter.ContextMenuListener overrides /////

    private void savePlaylist() {
        // The playlist travels through the manager's static current playlist, set just before the
        // SAVE intent starts the service; the intent carries only the file name.
        Intent svcIntent = new Intent("com.mivorio.dev396765.app385832.Radio82458.PlaylistManager.action.SAVE"
                , null, this, Radio82458_PlaylistManager.class);
        svcIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME"
                , "Radio82458_playlist.json");
        Radio82458_PlaylistManager.setCurrentPlaylist(playlist);
        startService(svcIntent);
    }

    /**
     * Asks the manager to load the saved file with the given maximum age; the answer is
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio82458.PlaylistManager.action.LOAD"
                , null, this, Radio82458_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME"
                , "Radio82458_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }
}
