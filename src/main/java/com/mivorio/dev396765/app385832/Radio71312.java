/*
 * Drives a list-and-controls screen for a fixed set of audio tracks. The playlist is either built
 * straight from resource arrays or loaded, expanded and saved through Radio71312_PlaylistManager.
 * The screen binds to AudioService and forwards button, list and context-menu actions to it as
 * intents or direct calls. Local broadcasts from the player, the playlist manager and the ringtone
 * service update the title, time, seek bar and list. currentPlaylist and audioService are shared
 * by every handler and are null until loading or binding completes. onStart binds and registers
 * the receivers, and onStop saves the playlist, unbinds and unregisters them in the reverse
 * direction.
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

import com.mivorio.dev396765.app385832.AudioService.PlaybackState;
import com.mivorio.dev396765.app385832.CacheItem.CacheState;
import com.mivorio.dev396765.app385832.Playlist.RepeatMode;
import com.mivorio.dev396765.app385832.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control buttons and as the adapter's track-click and
 * context-menu listener, so list rows call back into playTrack, onCreateTrackContextMenu and
 * onContextItemSelected here.
 */
public class Radio71312 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable passes
     * it this activity and the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    private static boolean isFirstRun = true;
    private boolean retainedInstance = false;

    /**
     * Set in onCreate from Playlist.isExpandable over the track type and file arrays. When true,
     * the playlist comes from the manager service (load, expand, save) instead of being built
     * directly. It also decides whether onRestart reloads and onStop saves, and it survives
     * rotation through the saved state.
     */
    private boolean playlistExpandable = false;
    /**
     * When true, the next service connection or track list refresh starts track 0 and then clears
     * the flag; onCreate resets it to false.
     */
    private boolean pendingStartPlayback = false;

    private TrackInfoTask serviceTrackTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    private boolean alarmAllowed = false;
    /**
     * True from the moment bindService is called until onStop unbinds. It stops onStart from
     * binding twice, and it lets onStop unbind even if onServiceConnected has not arrived yet.
     */
    private boolean bindRequested = false;
    /**
     * Taken from the binder's serviceRef; null before the connection and again after onDestroy, so
     * each use below checks it first.
     */
    private AudioService audioService;
    private  AudioCacheService audioCacheService;
    private  CacheSyncTask cacheTask;
    private boolean cacheBound;
    private ImageButton pauseButton;
    private ImageButton playButton;

    /**
     * Together with pendingRingtoneType, remembers the requested sound kind (1 ringtone, 2
     * notification, 3 alarm) and the list position across the permission dialog and the system
     * settings screen; -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    private Playlist currentPlaylist;
    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private SeekBar seekBar;
    private Toast toast = null;
    private ImageButton stopButton;
    private int toolbarColor = -536870913;
    private int toolbarSwatchColor;
    private int toolbarAccentColor = -536870913;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private View trackInfoView;

    /**
     * -1 until onCreate reads the real id from AppUtils; the share handlers use it to look up the
     * app name for the fallback text.
     */
    int themeId = -1;
    private boolean notificationAllowed = false;
    private boolean ringtoneAllowed = false;
    private boolean serviceBound = false;
    private boolean shareAllowed = true;
    private boolean shareInActionBar = true;
    /**
     * Flipped on every blink tick; it holds the visibility that the next tick will apply.
     */
    private boolean timeBlinkOn = false;

    /**
     * Created with the activity, so it posts to the thread that built the activity; the track info
     * code uses it to change dialogs from task callbacks.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1 means
     * none. It is consumed once, by whichever of onServiceConnected or refreshTrackList is first
     * able to play it.
     */
    private int autoPlayTrack = -1;

    /**
     * Copy of the last text put in the title view; it survives rotation and is compared with the
     * no_track string to decide whether a stop clears the title.
     */
    private String statusText;
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh animation was requested before the refresh menu item existed;
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean refreshAnimating;
    /**
     * Keeps the refresh menu item in the options menu; it is set only for playlists that can be
     * expanded.
     */
    private boolean needsRefresh;
    /**
     * Set while the track info dialog (id 2) is open and cleared by its OK button or cancel; it is
     * saved so the dialog contents come back after rotation.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the dialog's scroll view, captured in onSaveInstanceState and applied again
     * after the dialog is laid out.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up. It is saved as a
     * parcelable, so a recreated activity knows that a lookup was in progress.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with an item's uri by isNewHtml; when they are equal, the live-stream lookup is
     * skipped and empty stream info is shown at once.
     */
    volatile String lastBadHtml;

    /**
     * Connection to AudioService; on connect it reconciles this screen's playlist with the one the
     * service already holds, then runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            // The binder carries a reference to the service; get() can yield null, which is why
            // the code below checks audioService again.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            serviceBound = true;
            // The UI refreshes first from the service's current state, before any playlist is
            // exchanged.
            updatePlaybackUi();
            // If the service is paused on an equivalent playlist, the time display starts blinking
            // right away to show the pause.
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == PlaybackState.Paused) {
                startTimeBlink();
            }
            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three outcomes: the service holds a non-empty playlist equivalent to ours, so we
                // adopt the service's instance and its current index and state; the service holds
                // none or an empty one, so ours is handed to it; or it holds a different non-empty
                // playlist, which is left untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (currentPlaylist.isSameAs(servicePlaylist)) {
                        currentPlaylist = servicePlaylist;
                        // 3 is the same player type value this activity writes every time it hands
                        // a playlist to the service.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // An explicit auto-play index wins over pendingStartPlayback; both are cleared
                // here so the track does not start again on a later reconnect.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingStartPlayback = false;
                    return;
                }
                if (pendingStartPlayback) {
                    playTrack(0);
                    pendingStartPlayback = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service: once bound, it points the service at the shared cache file
     * and asks it to merge in and delete this screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Radio71312_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The stored track task is dropped together with the cache connection.
            serviceTrackTask = null;
        }
    };

    /**
     * Starts from timeBlinkOn false, so the first tick hides the time, the second shows it, and so
     * on; stopTimeBlink forces it visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (timeBlinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Polls the service once a second while it is playing and writes the position to the seek bar,
     * if one exists, and to the time text. The chain stops on its own once isPlaying turns false,
     * and updatePlaybackUi restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position, so the text falls back to "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio71312.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Branch without a seek bar: setTimeText has just looked up timeCurrentView, and
                // that view carries the next delayed post.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(Radio71312.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text from the title with artist, album and year in brackets. For example,
     * title "Song", artist "A" and year "1999" give "Song (A, 1999)", and album "B" alone gives
     * "Song (B)". A public url is appended after a space. Without a title the uri alone is used,
     * and a null item gives an empty description. A non-empty result is wrapped in the
     * listening_to string; an empty description gives an empty string.
     */
    private String describeTrack(AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // For remote items a space separates the text from the uri, e.g. "Song (A)
                // http-uri"; a local item keeps only the title text.
                description = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Stores the pending request, then checks the storage permission. Without it, the request
     * shows a rationale dialog or asks directly, and the answer comes back through
     * onRequestPermissionsResult with the same code (1 to 3). With it, the code is mapped to a
     * RingtoneManager type, setSound runs at once and the pending values are cleared.
     */
    private void setSoundWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The same listener serves OK and Cancel; only the positive button
                                // asks for the permission, and any other button drops the pending
                                // request.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    ActivityCompat.requestPermissions(Radio71312.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                } else {
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
                return;
            }
            // No rationale needed, so the system dialog is requested directly; the pending values
            // stay set for onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // The codes match the context menu group ids: 1 ringtone, 2 notification sound, 3 alarm
        // sound.
        switch (requestCode) {
        case 1:
            setSound(position, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            setSound(position, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            setSound(position, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Asks the manager service to load the saved playlist JSON, with maxAge passed through as the
     * file age limit in milliseconds. The result arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71312.PlaylistManager.action.LOAD", null, this,
                Radio71312_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71312_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called from the task listeners. It clears the task and pending item first, so
     * onSaveInstanceState no longer saves a lookup. The dialog swap runs through the handler: the
     * progress dialog (3) is removed, the fields are filled, the scroll is reset and the info
     * dialog (2) is shown.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(audioItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label records whether the uri differed from lastBadHtml.
                    Analytics.trackEvent("Radio", "Show Track Info", isNewHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Applies the mode to both this screen's playlist and the service's playlist, then persists it
     * under PLAYLIST_MODE, which is where getPlaylistMode reads it first. The options menu passes
     * a null message, so it gets no toast.
     */
    private void setPlaylistMode(ShuffleMode shuffleMode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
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
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates the service and the local playlist and persists REPEAT_MODE; the playlist builders
     * and load handlers in this class set RepeatMode.OFF instead of reading this key.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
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
     * Fills the fields that onPrepareDialog shows in dialog 2. Artist, album and year are always
     * cleared here, so those sections stay hidden; the description comes from the item.
     */
    private void setTrackInfo(AudioItem audioItem, StreamInfo info) {
        String shoutcastText;
        // The empty check compares by reference with StreamInfo.empty(). With real info, a title
        // "X" and song "Y" become "X", a blank line, then "Y".
        if (info != null && info != StreamInfo.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? audioItem.title + newline + newline + info.getSongTitle() : audioItem.title;
            // Builds five lines: online when status is non-zero and offline otherwise, current and
            // unique listeners, peak, maximum, and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Positive and negative buttons share one click listener, which tells them apart by the which
     * argument; dismissing by back or outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when playing is true and the service holds an equivalent
     * playlist; play and pause are always shown in opposite states.
     */
    private void updatePlaybackButtons(boolean playing) {
        boolean showPause = playing && isPlaylistPlaying();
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
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False when the cache service is not bound or the name is empty; otherwise it checks whether
     * the path the cache service gives for that name exists on disk.
     */
    private boolean isCachedFileValid(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * A null uri counts as not new, so a live stream with no uri gets empty info at once.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Stores the pending request, then offers to open the system write-settings screen for this
     * package with request code 50. onActivityResult checks the permission again on return and
     * resumes setSoundWithPermission.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
                            startActivityForResult(intent, 50);
                        } else {
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Hands playlist to the service, first moving its current index to the track the service is
     * playing. Index alignment runs only when the service's list does not match currentPlaylist
     * but is the same as the new one; if it is not the same, the method returns without handing
     * anything over.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.matches(currentPlaylist)) {
                    if (!serviceList.isSameAs(playlist)) {
                        return;
                    }
                    // The service list's own index is trusted when its item equals the service's
                    // current item. Otherwise the service's current item is searched in the new
                    // playlist, first by item and then by uri. For example, a track found at
                    // position 2 becomes index 2, and -1 leaves the index alone.
                    int trackIndex = serviceList.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            trackIndex = playlist.indexOf(serviceTrack);
                            if (trackIndex == -1) {
                                trackIndex = playlist.indexOfUri(serviceTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(trackIndex)) {
                        playlist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist also takes the service's playback state, so the list rows show
                // it.
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * One Toast is reused, so quick messages replace each other instead of queueing.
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
     * A value of -1 means the color comes from the toolbar_theme attribute's primary color; if
     * that attribute resolves to 0, toolbarColor keeps its previous value. The accent starts equal
     * to the main color and is replaced by the theme's secondary color when a theme exists. The
     * play, pause and stop icons and the title and time texts are then tinted with the main color.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                toolbarColor = color;
            }
        } else {
            toolbarColor = color;
        }
        toolbarAccentColor = toolbarColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            toolbarAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), toolbarColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order: external storage mounted, a playlist exists, the position is valid, the
     * item is not a live stream, and a ringtone is only allowed on a device with telephony. Each
     * failure shows a long toast. On success SetRingtoneService gets the item, the playlist folder
     * and the RingtoneManager type.
     */
    private void setSound(int position, int type) {
        if (isExternalStorageMounted()) {
            if (currentPlaylist != null) {
                AudioItem audioItem;
                if (currentPlaylist.isValidIndex(position)) {
                    audioItem = currentPlaylist.getItem(position);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                    intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * The view is looked up lazily and cached; onStop does not clear this cache, unlike the title
     * view.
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
     * The playlist index is set even when the service is not available. The play intent is sent
     * only when the adapter has an item at that position and audioService is non-null.
     */
    private void playTrack(int position) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(position);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Dropping the cached title view makes updatePlaybackUi fetch the now-playing text
            // again, since it only sets the title when this view is null.
            trackTitleView = null;
            // When not bound yet, the play intent is also used to bind; onServiceConnected then
            // updates the UI, so the method returns here.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps only the three RingtoneManager types used by setSound and throws for anything else; the
     * name fills the error messages.
     */
    private String getSoundTypeName(int type) {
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

    /**
     * Yields "radio_event", lowercased with the default locale.
     */
    private static String eventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Places a fresh, itemless playlist built with the same id and modes in the manager's static
     * slot, then asks the service to expand it from the resource arrays and save afterwards.
     * Completion arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and both stop the
     * animation started here.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71312.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio71312_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Radio71312/radio_playlist_59";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = RepeatMode.OFF;
        playlistBuilder.ownerClassName = getClass().getName();
        Radio71312_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio71312_track_files);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio71312_track_titles);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio71312_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio71312_track_types);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71312_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and swaps the playlist in afterwards, then scrolls to
     * the saved row. Auto-play runs only when both a playlist and the service exist; otherwise
     * autoPlayTrack and pendingStartPlayback stay set for onServiceConnected.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_radio71312));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        restoreListPosition();
        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                // Reads as stopped OR (paused AND on a different playlist). For example, if the
                // service is paused on this same playlist, nothing starts, but autoPlayTrack is
                // still cleared.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!pendingStartPlayback) {
                    return;
                }
                boolean samePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            pendingStartPlayback = false;
        }
    }

    /**
     * A named preferences file, separate from the per-activity getPreferences file that holds the
     * list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A stored mode name wins; valueOf throws IllegalArgumentException for a name that is not a
     * ShuffleMode. Without a stored value, the order is this playlist's mode, then the service's
     * mode, then SEQUENTIAL.
     */
    private ShuffleMode getPlaylistMode() {
        String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        ShuffleMode shuffleMode = storedMode != null ? ShuffleMode.valueOf(storedMode) : null;
        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Defaults to row 0 when nothing has been saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Saves the first completely visible row, or 0 when none is fully visible (-1). playerState
     * and currentTrack are also written, though this class does not read them back.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Forces the time visible after stopping, so a blink caught in its hidden phase does not leave
     * it hidden.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True whenever the service holds an equivalent playlist, whatever its playback state; the
     * receivers and UI updates depend on this test.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android M there is no per-app write-settings permission, so the check counts as
     * passed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
     * means no telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view as a progress indicator; with no menu item yet, the
     * request is recorded in refreshAnimating and onCreateOptionsMenu replays it.
     */
    private void startRefreshAnimation() {
        boolean animationPending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            animationPending = false;
        } else {
            animationPending = true;
        }
        refreshAnimating = animationPending;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    private void startTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Does nothing unless the service holds an equivalent playlist. Removing the progressUpdater
     * callback before posting it again keeps a single one-second chain running.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlaybackButtons(audioService.isPlaying());
        }
    }

    /**
     * The manager service reads the playlist from its static slot, so setCurrentPlaylist must run
     * before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71312.PlaylistManager.action.SAVE", null, this,
                Radio71312_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71312_playlist.json");
        Radio71312_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Negative positions are ignored, so no out-of-range index reaches the playlist.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio71312");
    }

    /**
     * Play resends the current index (0 when there is no playlist). Previous and next go through
     * the service when it plays this playlist; otherwise they only move the local index and redraw
     * the list.
     */
    @Override
    public void onClick(View view) {
        int id;

        if (view != null) {
            id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 3;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0;

                    playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio71312");
                }
            } else if (id == R.id.pause) { // Pauses current audio item
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) { // Stops current audio item
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(previousIntent);
                } else if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (currentPlaylist != null) {
                    currentPlaylist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                ShuffleMode newShuffle;

                // Toggles between the two modes based on the stored or current mode.
                if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
                    newShuffle = ShuffleMode.SHUFFLE;
                    setPlaylistMode(newShuffle, getString(R.string.audio_shuffle_is_on));
                } else {
                    newShuffle = ShuffleMode.SEQUENTIAL;
                    setPlaylistMode(newShuffle, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF, starting from the local playlist's
                // mode; with no playlist it starts from OFF, so the first tap selects ONE_TRACK.
                RepeatMode newRepeat = currentPlaylist != null ? currentPlaylist.repeatMode : RepeatMode.OFF;

                switch(newRepeat) {
                case OFF:
                    newRepeat = RepeatMode.ONE_TRACK;
                    setRepeatMode(newRepeat, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    newRepeat = RepeatMode.ALL_TRACKS;
                    setRepeatMode(newRepeat, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    newRepeat = RepeatMode.OFF;
                    setRepeatMode(newRepeat, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateTrackContextMenu stores the row position as the item id and the action as the
        // group id; -1 is not a row and goes to the base class.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        switch(item.getGroupId()) {
        case 1: // Create ringtone
            // Permission chain: without write-settings access the system screen is requested
            // first; otherwise the storage permission check follows.
            if (ringtoneAllowed) {
                if (canWriteSettings()) {
                    setSoundWithPermission(1, itemId);
                } else {
                    requestWriteSettingsPermission(1, itemId);
                }
            }
            break;

        case 2: // Create notification sound
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    setSoundWithPermission(2, itemId);
                } else {
                    requestWriteSettingsPermission(2, itemId);
                }
            }
            break;

        case 3: // Create alarm sound
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    setSoundWithPermission(3, itemId);
                } else {
                    requestWriteSettingsPermission(3, itemId);
                }
            }
            break;

        case 4: // Share
            if (shareAllowed) {
                String titleString;
                AudioItem audioItem;
                Intent shareIntent;

                shareIntent = null;
                audioItem = null;
                if (this.currentPlaylist != null) {
                    audioItem = currentPlaylist.getItem(itemId);
                    if (audioItem != null) {
                        titleString = describeTrack(audioItem);
                        // describeTrack returns an empty string when the item has neither title
                        // nor uri, so the text falls back to the listening_to string with the app
                        // name.
                        if (titleString.length() == 0) {
                            titleString = getString(R.string.listening_to, AppUtils.getAppName(this, this.themeId));
                        }

                        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, titleString);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;

        case 6: // Track info
            AudioItem audioItem = currentPlaylist != null ? currentPlaylist.getItem(itemId) : null;
            if (audioItem != null) {
                // The item is stored before showDialog(3), because onPrepareDialog for that dialog
                // reads pendingTrackItem to start the lookup.
                pendingTrackItem = audioItem;
                showDialog(3);
            }
            break;

        case 11: // Download and play
            if (currentPlaylist != null) {
                audioItem = currentPlaylist.getItem(itemId);

                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    PendingIntent pendingIntent = null;
                    int trackIndex = itemId;
                    Intent playIntent;
                    Intent downloadIntent;
                    // A fresh request code per PendingIntent keeps separate downloads from sharing
                    // one PendingIntent, since intents that differ only in extras count as equal.
                    int requestCode = RequestCodes.next();

                    Playlist playlist = currentPlaylist;
                    String titleString = audioItem.title;

                    // The play intent carries the playlist id, the manager prefix and a
                    // PendingIntent for loading the saved playlist, so the service can play the
                    // track after the download finishes.
                    playIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                    if (playlist != null) {
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", playlist.id);
                    }
                    playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio71312_PlaylistManager.getPrefix());
                    if (titleString != null && !titleString.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", titleString);
                    }

                    Intent loadIntent = Radio71312_PlaylistManager.createLoadIntent(this, "Radio71312_playlist.json");
                    PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(),
                            loadIntent, 0);
                    playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                    pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (pendingIntent != null) {
                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // with autoplay and the same PendingIntent starts the service.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                        } else {
                            downloadIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", pendingIntent);

                            startService(downloadIntent);
                        }

                        eventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio71312");
                    } else {
                        Toast.makeText(this,
                            R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        case 12: // Download to cache
            if (currentPlaylist != null) {
                audioItem = currentPlaylist.getItem(itemId);

                // Only downloadable items that are not live streams are queued; other choices are
                // ignored silently.
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    Intent downloadIntent;

                    if (audioCacheService == null) {
                        downloadIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);

                        startService(downloadIntent);
                    } else {
                        audioCacheService.downloadFile(audioItem.uri);
                    }
                }
            }
            break;

        case 13: // Remove from cache
            if (currentPlaylist != null) {
                // Cancelling needs the bound cache service; when it is not bound, nothing happens.
                if (audioCacheService != null) {
                    audioItem = currentPlaylist.getItem(itemId);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            break;

        case 14: // Play Radio
        case 15: // Play Audio
            playTrack(itemId);

            eventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio71312");
            break;

        // Pause acts only when the row is the current track of the playlist the service holds;
        // other rows are ignored.
        case 16: // Pause (in playlist)
            if (audioService != null && currentPlaylist != null) {
                if (currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            break;

        case 17: // Stop (in playlist)
            if (audioService != null && currentPlaylist != null) {
                if (currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            break;

        case 18: // Stop and reset cache state
            if (audioService != null && currentPlaylist != null) {
                boolean needUpdate = false;

                // Stopping the current track also resets its saved progress to 0; for any other
                // row, only the progress is reset, and only when the cache service is bound.
                if (currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    audioService.stopPlayback();

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(currentPlaylist.getUri(itemId), 0);
                    }
                    needUpdate = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(currentPlaylist.getUri(itemId), 0);
                    needUpdate = true;
                }

                // The list is redrawn only when something changed.
                if (needUpdate) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        case 19: // Delete from cache
            if (currentPlaylist != null) {
                audioItem = currentPlaylist.getItem(itemId);

                if (audioItem != null) {
                    Intent deleteIntent;

                    // Without a bound cache service, deletion goes through a DELETE intent instead
                    // of a direct call.
                    if (audioCacheService == null) {
                        deleteIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);

                        startService(deleteIntent);
                    } else {
                        audioCacheService.deleteFile(audioItem.uri);
                    }
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        AudioItem audioItem;

        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            audioItem = currentPlaylist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio71312_activity_title);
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
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used when opening the write-settings screen; if the permission is now
        // granted, the stored request resumes, otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls, restores saved dialog and refresh state, then picks the playlist
        // source; binding is left to onStart.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio71312_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            // The controls layout is put into the stub; NO_ID lets the inflated root keep its own
            // id.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppUtils.getThemeId(this);
        }

        boolean needTrackInfo;
        // needTrackInfo is true when the info dialog was showing or a lookup was in progress; it
        // shortens the playlist age limit below.
        if (savedInstanceState != null) {
            needTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = needTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                needTrackInfo = true;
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

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            needTrackInfo = false;
        }

        Intent data = getIntent();
        if (data != null) {
            // Read only on a fresh start, so a rotation does not start the track again.
            this.autoPlayTrack = savedInstanceState == null ? data.getIntExtra("AutoPlayTrack", -1) : -1;
            data.getBooleanExtra("fromNotification", false);
        }

        this.pendingStartPlayback = false;
        // If the manager is idle, an expandable playlist is loaded from its file with a one-day
        // age limit (86,400,000 ms), or 0 when track info is involved. A non-expandable one is
        // built directly from the resource arrays and shown.
        if (!Radio71312_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio71312_track_types, R.array.Radio71312_track_files);
            if (this.playlistExpandable) {
                needsRefresh = true;
                loadPlaylist(!showingTrackInfo && !needTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Radio71312/radio_playlist_59";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this,
                        R.array.Radio71312_track_files, R.array.Radio71312_track_titles,
                        R.array.Radio71312_track_descriptions, R.array.Radio71312_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                currentPlaylist = resourceBuilder.build();
                refreshTrackList();
            }
        } else {
            // The manager is busy, so its broadcast will deliver the playlist; on a fresh start
            // the expandable flag is computed again, and an expansion in progress resumes the
            // refresh animation.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio71312_track_types, R.array.Radio71312_track_files);
                needsRefresh = playlistExpandable;
            }
            if (Radio71312_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the color from the theme.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 3 is the indeterminate progress dialog shown while track info loads; cancelling it
     * cancels the task and removes the dialog, so it is built again next time. Dialog 2 is the
     * track info view, kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        case 3:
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
                        removeDialog(3);
                    }
                }
            });
            break;

        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
            dialog = dialogBuilder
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

        default:
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareInActionBar) {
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

        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int itemId = item.getItemId();
        switch (itemId) {
        // Prefers the service's now-playing text, unless it is empty or the no_track string, plus
        // the uri for remote items. Without a service track it describes the playlist's current
        // item, and the final fallback is the app name.
        case R.id.share:
            String mediaDetails = "";

            if (audioService != null && audioService.hasTrack()) {
                String trackName = audioService.getNowPlayingText();
                if (trackName != null && trackName.length() > 0 &&
                        !trackName.equals(getString(R.string.no_track))) {
                    mediaDetails = getString(R.string.listening_to, trackName);
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (mediaDetails.length() > 0) {
                        mediaDetails = mediaDetails + " ";
                    }
                    mediaDetails = mediaDetails + audioItem.uri;
                }
            } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                mediaDetails = describeTrack(currentPlaylist.getCurrentItem());
            }
            if (mediaDetails.length() == 0) {
                mediaDetails = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
            }

            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, mediaDetails);

            startActivity(shareIntent);
            handled = true;
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;

            break;

        // The shuffle entries leave handled false, so the base class also sees these items.
        case R.id.shuffle_mode_on:
            setPlaylistMode(ShuffleMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
            break;

        // Repeat changes apply only when a playlist exists; otherwise the base class handles the
        // item.
        case R.id.repeat_mode_off:
            if (currentPlaylist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (currentPlaylist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (currentPlaylist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.refresh:
            // The list position is saved before expanding, because refreshTrackList restores it
            // when the expanded playlist arrives.
            saveListPosition();
            refreshPlaylist();

            eventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Refresh", "Radio71312");
            Analytics.trackEvent("Radio", "Refresh", null);

            handled = true;
            break;

        default:
            handled = false;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the scroll row and playback state whenever the screen leaves the foreground.
        saveListPosition();
        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        View section, line;
        ScrollView scrollView;

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;

                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String titleText = trackInfoTitle;
                    if (titleText == null || titleText.length() == 0) {
                        titleText = getString(R.string.track_has_no_title);
                    }
                    textView.setText(titleText);
                }

                section = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (section != null) {
                        section.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (section != null) {
                        section.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                section = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (section != null) {
                        section.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (section != null) {
                        section.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                section = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (section != null) {
                        section.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (section != null) {
                        section.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                section = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (section != null) {
                        section.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (section != null) {
                        section.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                section = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (section != null) {
                        section.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

                    }
                } else {
                    if (section != null) {
                        section.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = pendingTrackItem;

            if (audioItem != null) {
                boolean isStream = audioItem.type.isLiveStream();
                boolean isAssetFile = false;
                TrackInfoTask.Listener listener = null;

                // Live streams use the stream metadata task unless the uri matches lastBadHtml; in
                // that case empty info is shown at once.
                if (isStream) {
                    if (isNewHtml(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo info) {
                                showTrackInfo(audioItem, info);
                            }
                        };

                        ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                        this.trackInfoTask = task;
                        task.execute(audioItem.uri);
                    } else {
                        StreamInfo info = StreamInfo.empty();
                        showTrackInfo(audioItem, info);
                    }
                } else {
                    pendingTrackItem = audioItem;
                    listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(StreamInfo info) {
                            showTrackInfo(audioItem, info);
                        }
                    };

                    // Asset items open a descriptor inside the playlist folder; other items fetch
                    // info from their uri.
                    if (isAssetFile = audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;

                        try {
                            String item = audioItem.uri;
                            String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                // For example, folder "audio" and uri "a.mp3" open "audio/a.mp3".
                                item = folder + "/" + item;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(item);

                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;

                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        String title = audioItem.title;
                                        String message = getString(R.string.metadata_status_offline);

                                        if (title != null && title.length() != 0) {
                                            message = title + "\n\n" + message;
                                        }
                                        Toast.makeText(Radio71312.this, message, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(audioItem.uri);
                    }
                }
            } else {
                // With no pending item, the progress dialog is removed and an error toast is
                // shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Radio71312.this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }

                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from setSoundWithPermission; an empty grant array counts as denied.
        // The pending request is cleared afterwards for every code.
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists refresh here: an EXPANDED status triggers another expansion,
        // and a SAVED status reloads the file with a one-day age limit.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio71312_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        // Marks that the activity is being kept across a configuration change; onPause resets it.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here match the reads in onCreate; the scroll offset is captured only
        // while the info dialog is visible.
        super.onSaveInstanceState(outState);

        View scrollView;

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            scrollView = trackInfoView.findViewById(R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        Intent playerIntent;

        IntentFilter filter;

        this.playerType = PodcastPreferences.getPlayerType(this);

        // Binds only once per start cycle; onServiceConnected sets serviceBound and onStop clears
        // both flags.
        if (!this.serviceBound) {
            if (!this.bindRequested) {
                this.bindRequested = true;

                playerIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, this, AudioService.class);
                playerIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Each receiver is created and registered with LocalBroadcastManager only when it is null;
        // onStop unregisters it and sets it back to null, so a start-stop cycle registers each one
        // once.
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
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

        if (setRingtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev396765.app385832.Radio71312.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71312.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71312.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71312.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71312.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Shows the current state right away if the service was already connected.
        this.updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio71312_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds when a bind was requested even if the connection never arrived, then resets both
        // flags so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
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

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        stopTimeBlink();
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        // Dropping the cached views makes the next update look them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int parentSwatchColor) {
        LinearLayout controls;

        // -1 means no swatch color; the controls background is tinted only for a real color, and
        // the icons always take the parent color.
        if (swatchColor != -1) {
            this.toolbarSwatchColor = swatchColor;

            controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarColors(parentSwatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
                String stateAction = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);

                // valueOf throws IllegalArgumentException or NullPointerException if the state
                // extra is not a PlaybackState name.
                switch (PlaybackState.valueOf(stateAction)) {
                // Preparing: the new title is shown, pause appears, and the progress resets to
                // zero.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlaybackButtons(true);
                    stopTimeBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;

                case Playing:
                    updatePlaybackUi();
                    updatePlaybackButtons(true);
                    stopTimeBlink();
                    break;

                // Paused: play appears and the time starts blinking.
                case Paused:
                    updatePlaybackButtons(false);
                    startTimeBlink();
                    break;

                case Stopped:
                    resetProgress();

                    updatePlaybackButtons(false);
                    stopTimeBlink();
                    // On stop the title is cleared unless it already shows no_track.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                default:
                    break;
                }

                // Every state change redraws the list so the rows show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
                int position;

                if (seekBar != null) {
                    position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
                String errorString = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
                if (errorString != null) {
                    setTrackTitle(errorString);
                }
            }
        } // onReceive()
    } // AudioServiceReceiver class

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev396765.app385832.Radio71312.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist is replaced: it stays true when the service
                // exists and holds either no playlist or one equivalent to the old playlist.
                boolean isPlaying = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(currentPlaylist))) {
                    isPlaying = false;
                }
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlaylistMode();
                // The manager publishes the loaded playlist through its static slot; repeat is
                // reset to OFF and shuffle comes from the saved preference.
                Playlist playlist = Radio71312_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncServicePlaylist(currentPlaylist);

                    refreshTrackList();
                    // The freshly loaded playlist is saved straight away.
                    savePlaylist();

                    if (isPlaying) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getState() == PlaybackState.Paused) {
                            startTimeBlink();
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app385832.Radio71312.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing was loaded, so the playlist is expanded from the resource arrays
                // instead.
                refreshPlaylist();
            } else if ("com.mivorio.dev396765.app385832.Radio71312.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(currentPlaylist))) {
                    isPlaying = false;
                }
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlaylistMode();
                Playlist playlist = Radio71312_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncServicePlaylist(currentPlaylist);

                    refreshTrackList();

                    if (isPlaying) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }
                }

                // Stops the animation even when the manager had no playlist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev396765.app385832.Radio71312.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value;

                value = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // valueOf throws IllegalArgumentException if the status is not a
                    // PlaylistStatus name; only ERROR_EXPANDING has an effect.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(value);

                    switch(playlistStatus) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;

                    default:
                        break;
                    }
                }
            }
        } // onReceive()
    } // PlaylistManagerReceiver class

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
     * Reconciles the cache records of every playlist item with the files on disk and with the
     * service's playback state, off the main thread. owner must be set before execute, since each
     * step reads through it. The Boolean result says whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Radio71312 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean updated = (Boolean) result;

            // The list is redrawn only for a task that was not cancelled and that changed
            // something.
            if (!this.isCancelled()) {
                if (updated) {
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
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (owner.currentPlaylist != null && owner.audioCacheService != null) {
                // network holds NetworkState.isStorageReadable and gates the file-existence
                // checks; streaming holds isConnected and gates starting queued downloads.
                boolean network = NetworkState.isStorageReadable();
                boolean streaming = NetworkState.isConnected();

                if (owner.audioService != null) {
                    boolean isPlaying = owner.currentPlaylist.isSameAs(owner.audioService.getPlaylist());
                    // When the service is on another playlist, current is AudioItem.empty(), and
                    // the isSameAs comparison below is made against it.
                    AudioItem current = isPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int count = owner.currentPlaylist.size();
                    // The loop checks isCancelled before each item, so a cancel in onStop ends it
                    // early.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem audioItem = owner.currentPlaylist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String uri = audioItem.uri;
                        boolean isCurrent = audioItem.isSameAs(current);

                        if (owner.audioCacheService.isDownloaded(uri)) {
                            CacheItem item = owner.audioCacheService.getCacheItem(uri);

                            // A downloaded flag with no valid file is cleared. A DOWNLOADED state
                            // without the flag either gets the flag, when the file exists, or is
                            // reset to NONE.
                            if (item.downloaded) {
                                if (!(network && owner.isCachedFileValid(item.fileName))) {
                                    owner.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (item.state == CacheState.DOWNLOADED) {
                                if (network && owner.isCachedFileValid(item.fileName)) {
                                    owner.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    owner.audioCacheService.setStatus(uri, CacheState.NONE);
                                }
                                changed = true;
                            }

                            // Start downloading queued files
                            CacheState state = item.state;
                            // Queued items start downloading only while connected and only when
                            // they are downloadable and not live streams.
                            if (streaming && state == CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    owner.audioCacheService.downloadFile(audioItem.uri);
                                }
                            } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                // An item marked as playing that is not playing is reset to stopped
                                if (!isPlaying || !isCurrent) {
                                    owner.audioCacheService.setStatus(uri, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current track's state is copied from the service: STREAMING or
                        // PLAYING while it plays, PAUSED when paused; any other state leaves it
                        // unchanged.
                        if (isPlaying && isCurrent) {
                            CacheState status = null;

                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    status = CacheState.STREAMING;
                                } else {
                                    status = CacheState.PLAYING;
                                }
                            } else if (owner.audioService.isPaused()) {
                                status = CacheState.PAUSED;
                            }

                            if (status != null) {
                                owner.audioCacheService.setStatus(uri, status);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service, only the downloaded flags are checked against the
                    // files, using the same rules as above.
                    int count = owner.currentPlaylist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem audioItem = owner.currentPlaylist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String uri = audioItem.uri;
                        if (owner.audioCacheService.isDownloaded(uri)) {
                            CacheItem item = owner.audioCacheService.getCacheItem(uri);

                            if (item.downloaded) {
                                if (network && owner.isCachedFileValid(item.fileName)) {
                                    continue;
                                }
                                owner.audioCacheService.setDownloaded(uri, false);
                            } else {
                                if (item.state != CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (network && owner.isCachedFileValid(item.fileName)) {
                                    owner.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    owner.audioCacheService.setStatus(uri, CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else {
                if (owner.currentPlaylist != null) {
                    AudioCacheService cacheService = owner.audioCacheService;
                }
            }

            return Boolean.valueOf(changed);
        }
    }
}
