/*
 * Shows a radio station list in a RecyclerView and controls its playback through a bound
 * AudioService, with AudioCacheService handling downloads and cached progress. The playlist is
 * either built at once from resource arrays or loaded and expanded by the
 * Radio71285_PlaylistManager service, whose results arrive as local broadcasts in
 * PlaylistManagerReceiver. The activity then reconciles its own Playlist with the service's
 * through isSameAs. Playback state reaches the screen through AudioServiceReceiver, the one-second
 * progressUpdater and the blinker, which are started only when the service is playing this
 * activity's list. Per-track context actions set sounds after settings and storage permission
 * checks, share text, manage downloads and fetch track info through async tasks that feed dialogs
 * 2 and 3. onStart binds and registers the receivers, and onStop saves, unbinds and unregisters
 * them.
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

public class Radio71285 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable passes it this activity and the
     * string "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Background color last received in onToolbarSwatchReady and applied to the music_controls
     * layout; it is only updated when the swatch color is not -1.
     */
    private int controlsBackgroundColor;
    /**
     * Last text passed to setStatusText. It is kept even when the title view is missing, so
     * onSaveInstanceState can store it and the Stopped and NOW_PLAYING_TEXT_CHANGED handlers can
     * compare it with the no_track string.
     */
    private String statusText;
    /**
     * Playback service obtained from the binder in playerConnection. It is null until the
     * connection arrives and again after onDestroy, which is why uses test it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Cache service from cacheConnection. When it is null, the download and delete menu actions
     * start AudioCacheService with an explicit intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheStateTask cacheStateTask;
    /**
     * Root view of the track info dialog (id 2), inflated in onCreateDialog. onPrepareDialog fills
     * it and onSaveInstanceState reads its scroll offset, so both skip that work while it is null.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. It is reset to 0 whenever fresh info is shown,
     * saved under TrackInfoScrollY, and reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These trackInfo strings are the texts shown in the info dialog, and each is saved and
     * restored through the instance bundle. onPrepareDialog hides the artist, album, year,
     * shoutcast or description section when its text is null or empty. An empty title shows
     * track_has_no_title instead.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a fetch is under way. It is saved as
     * GettingTrackInfo, and onCreate treats a restored value like a visible info dialog when
     * choosing the playlist load age.
     */
    AudioItem trackInfoItem;
    /**
     * Running info task, kept so the progress dialog's cancel listener and onDestroy can cancel it
     * with interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Live-stream URL whose last metadata request produced StreamInfo.empty(). isNewMetadataUrl
     * compares against it so that URL is not fetched again. Only the single latest failure is
     * remembered. Declared volatile so that a write made on one thread is seen by reads on
     * another.
     */
    volatile String lastBad7HtmlUrl;
    /**
     * True when the resource arrays describe an expandable playlist. It selects the
     * PlaylistManager load path in onCreate, makes onStop save the playlist and makes onRestart
     * reload or re-expand it. It survives recreation through the bundle.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, the first track is started once both the playlist and the service are present, by
     * updateAdapter or onServiceConnected, and the flag is then cleared. onCreate resets it to
     * false.
     */
    private boolean autoPlayPending;
    /**
     * Set while the activity hands over a non-configuration instance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the refresh menu item existed, and
     * onCreateOptionsMenu replays it. Because it is saved in the bundle, a recreation during
     * expansion keeps the spinner request.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps the refresh item. It is set for expandable playlists. When it
     * is false, the item is removed and refreshMenuItem stays null.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be visible; it is cleared by the dialog's OK button
     * and by cancel. It is saved so that onPrepareDialog refills the dialog content after
     * recreation.
     */
    boolean showingTrackInfo;
    /**
     * Playlist owned by this activity. The service may hold the same list or another one, and
     * isPlayingPlaylist decides through isSameAs whether the controls should reflect the service.
     */
    private Playlist playlist;
    private TrackInfoTask cacheStatusListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet resolved. onCreate fills it from AppUtils.getThemeId, and the share actions
     * pass it to AppUtils.getAppName.
     */
    int themeId = -1;
    /**
     * Permission request waiting on a dialog, the system permission prompt or the write-settings
     * screen; both values are -1 when nothing is pending. The type (1, 2 or 3) doubles as the
     * permission request code, and the track index is the playlist position.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for the control icons and texts. applyControlColors replaces it before the controls are
     * tinted and derives secondaryColor from it.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is true only between onServiceConnected and either disconnect or onStop.
     * bindRequested is set when bindService is called, before the connection arrives. Together
     * they stop onStart and playTrack from binding twice, and they tell onStop whether
     * unbindService is needed.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches for the track context menu. The ringtone, notification and alarm entries
     * start disabled, so onCreateTrackContextMenu and onContextItemSelected skip them unless these
     * are set true. Share starts enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When true, the options menu pins the share item as an always-visible action; otherwise the
     * item is removed.
     */
    private boolean shareActionEnabled = true;
    /**
     * Visibility the blinker applies on its next tick: true makes the time visible and false hides
     * it. Each tick flips the value.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts onto the thread that built the activity. Task
     * callbacks use it to change dialogs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; it stays -1 if the display was unavailable.
     */
    private int rotation = -1;
    /**
     * Track index to start automatically. It comes from the launch intent's AutoPlayTrack extra on
     * a fresh creation only. -1 means none, and the value is cleared once used.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Unwraps the service from the binder. The result of serviceRef.get() is checked
            // before use below, and serviceBound is set even when that result is null.
            Radio71285.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Radio71285.this.serviceBound = true;
            // Refreshes title, time and buttons first. updatePlaybackState does nothing unless the
            // service is already on this activity's playlist.
            Radio71285.this.updatePlaybackState();
            if (Radio71285.this.audioService != null && Radio71285.this.isPlayingPlaylist()
                    && Radio71285.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio71285.this.startBlinking();
            }

            // Reconciles the two playlists. If the service already has a non-empty list equal to
            // ours (isSameAs), the activity adopts the service's instance so both share current
            // index and state, and the adapter switches to it. A different non-empty list is left
            // alone, since the service may be playing something else. An empty or missing service
            // list is replaced with ours.
            if (Radio71285.this.playlist != null && Radio71285.this.audioService != null) {
                Playlist newPlaylist = Radio71285.this.audioService.getPlaylist();
                if (newPlaylist != null && newPlaylist.size() != 0) {
                    if (Radio71285.this.playlist.isSameAs(newPlaylist)) {
                        Radio71285.this.playlist = newPlaylist;
                        // Player type 3 is the value this activity sends in every playlist
                        // hand-off and PLAYER_TYPE extra.
                        Radio71285.this.audioService.playerType = 3;
                        Radio71285.this.audioService.setAutoStart(false);
                        TrackListAdapter adapter = (TrackListAdapter) Radio71285.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                } else {
                    Radio71285.this.audioService.setPlaylist(Radio71285.this.playlist);
                    Radio71285.this.audioService.playerType = 3;
                    Radio71285.this.audioService.setAutoStart(false);
                }

                // A track requested through the launch intent wins over the generic autoplay flag.
                // The return skips the track-0 path, and both flags are cleared so the start
                // happens only once.
                if (Radio71285.this.autoPlayTrack >= 0) {
                    Radio71285.this.playTrack(Radio71285.this.autoPlayTrack);
                    Radio71285.this.autoPlayTrack = -1;
                    Radio71285.this.autoPlayPending = false;
                    return;
                }
                if (Radio71285.this.autoPlayPending) {
                    Radio71285.this.playTrack(0);
                    Radio71285.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last value, so later calls still
            // reach that object until onDestroy clears it.
            Radio71285.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Radio71285.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Radio71285.this.cacheBound = true;
            // Points the cache service at audio_cache.dat and hands it this activity's own cache
            // file name through requestMergeAndDelete.
            Radio71285.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Radio71285.this.audioCacheService.requestMergeAndDelete("Radio71285_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio71285.this.cacheBound = false;
            Radio71285.this.cacheStatusListener = null;
        }
    };
    // Toggles the visibility of the elapsed time while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio71285.this.currentTimeView != null) {
                TextView view;
                int visibility;
                // blinkVisible names the state to apply now and is then flipped, so successive
                // ticks alternate between VISIBLE and INVISIBLE.
                if (Radio71285.this.blinkVisible) {
                    view = Radio71285.this.currentTimeView;
                    visibility = View.VISIBLE;
                } else {
                    view = Radio71285.this.currentTimeView;
                    visibility = View.INVISIBLE;
                }
                view.setVisibility(visibility);
                Radio71285.this.blinkVisible = !Radio71285.this.blinkVisible;
            }
        }
    });
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Each run updates the displayed position and reposts itself one second later only
            // while the service reports playing, so pausing or stopping ends the loop without
            // explicit removal. A position of -1 means the service has none, and the time shows
            // 0:00.
            if (Radio71285.this.audioService != null) {
                if (Radio71285.this.seekBar != null) {
                    int position = Radio71285.this.audioService.getPosition();
                    if (position != -1) {
                        Radio71285.this.seekBar.setProgress(position);
                        Radio71285.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio71285.this.seekBar.setProgress(position);
                        Radio71285.this.setTimeText("0:00");
                    }

                    if (Radio71285.this.audioService.isPlaying()) {
                        Radio71285.this.seekBar.postDelayed(Radio71285.this.progressUpdater, 1000L);
                    }
                    // Layouts with a seek bar end here. The code below serves layouts without
                    // R.id.seekbar and reposts on the time view instead.
                    return;
                }
                int position = Radio71285.this.audioService.getPosition();
                if (position != -1) {
                    Radio71285.this.setTimeText(TimeFormatter.format(position));
                } else {
                    Radio71285.this.setTimeText("0:00");
                }

                if (Radio71285.this.audioService.isPlaying()) {
                    Radio71285.this.currentTimeView.postDelayed(Radio71285.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for one item. For example, title "Song", artist "A", no album, year
     * "1999" gives "Song (A, 1999)". Named items also get their URL appended after a space. An
     * empty title falls back to the URL, and a null item gives an empty track text. A non-empty
     * result is wrapped in the listening_to string; otherwise "" is returned.
     */
    private String describeTrack(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                trackTitle = name;
                // The parenthesised part joins whichever of artist, album and year are present
                // with ", ", in that order. For example, with only album "B" and year "2001", the
                // title "Song" becomes "Song (B, 2001)". The part is left out entirely when all
                // three are empty.
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle = trackTitle + " (";
                    if (hasArtist) {
                        trackTitle = trackTitle + artist;
                        if (hasAlbum) {
                            trackTitle = trackTitle + ", " + album;
                        }
                        if (hasYear) {
                            trackTitle = trackTitle + ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackTitle = trackTitle + album;
                        if (hasYear) {
                            trackTitle = trackTitle + ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle = trackTitle + year;
                    }
                    trackTitle = trackTitle + ")";
                }

                // Only remote items get their URI appended; other items end with the closing
                // parenthesis or the bare title.
                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle = trackTitle + " ";
                    }

                    trackTitle = trackTitle + item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackTitle = item.uri;
                }
            }
        }

        // listening_to is a format string that takes the built text as its argument. An empty
        // result stays "", so callers can substitute the app name.
        return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
    }

    private void setSoundWithPermission(int permissionType, int trackIndex) {
        // Both pending fields are stored before any prompt, so the asynchronous paths (the
        // rationale dialog, onRequestPermissionsResult and onActivityResult) can resume the same
        // request.
        this.pendingPermissionType = permissionType;
        this.pendingTrackIndex = trackIndex;
        // Without storage permission the method stops here, and the request continues later. When
        // the system says a rationale is due, the explanation dialog comes first. Otherwise the
        // prompt is requested directly with permissionType as the request code, which
        // onRequestPermissionsResult switches on.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // -1 is DialogInterface.BUTTON_POSITIVE. Both buttons share this
                            // listener, so the negative button (-2) reaches default and drops the
                            // pending request.
                            case -1:
                                ActivityCompat.requestPermissions(Radio71285.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Radio71285.this.pendingPermissionType);
                                return;
                            default:
                                Radio71285.this.pendingPermissionType = -1;
                                Radio71285.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio71285.this.pendingPermissionType = -1;
                        Radio71285.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    permissionType);
            return;
        }
        // Maps permission types to the sound types that setSound and getSoundTypeName accept: 1
        // stays 1 (ringtone), 2 stays 2 (notification) and 3 becomes 4 (alarm). Passing 3 straight
        // through would make getSoundTypeName throw.
        switch (permissionType) {
            case 1:
                setSound(trackIndex, 1);
                break;
            case 2:
                setSound(trackIndex, 2);
                break;
            case 3:
                setSound(trackIndex, 4);
                break;
            default:
                break;
        }
        // The request is finished here whether or not the type was recognised.
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks Radio71285_PlaylistManager to load the playlist from its JSON file. The result
        // comes back asynchronously as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
        // PlaylistManagerReceiver. maxAgeMillis is passed on unchanged, and callers pass either
        // one day or 0.
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71285.PlaylistManager.action.LOAD", null, this,
                Radio71285_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71285_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void showTrackInfo(final AudioItem item, final StreamInfo metadata) {
        // Clears the fetch markers before posting, so a state save made in between no longer
        // records a fetch in progress. The dialog changes are posted to handler because the task
        // listener that calls this may run off the handler's thread. The progress dialog (3) is
        // removed before the info dialog (2) is shown.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio71285.this.removeDialog(3);
                    Radio71285.this.setTrackInfo(item, metadata);
                    Radio71285.this.trackInfoScrollY = 0;
                    Radio71285.this.showingTrackInfo = true;
                    Radio71285.this.showDialog(2);
                    // For a failed live-stream fetch the listener has already stored the URL in
                    // lastBad7HtmlUrl, so isNewMetadataUrl returns false here and the event is
                    // labelled Invalid 7.html.
                    Analytics.trackEvent("Radio", "Show Track Info",
                            Radio71285.this.isNewMetadataUrl(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The mode is written to the activity's playlist, to the service's playlist (which may be
        // a different object) and to PLAYLIST_MODE in the audio preferences, where getShuffleMode
        // reads it first. commit writes synchronously. Menu callers pass a null message and get no
        // toast.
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

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Makes the same three-way update as setShuffleMode, but the service is told through
        // setRepeatMode and the value is stored under REPEAT_MODE. PlaylistManagerReceiver sets
        // repeat mode to OFF on each loaded or expanded playlist regardless of this stored value.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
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

    private void setTrackInfo(AudioItem item, StreamInfo metadata) {
        String shoutcastText;
        // Real stream metadata is anything other than the StreamInfo.empty() instance, compared by
        // identity. With it, the title gets the current song after a blank line: "Station" and
        // "Tune" give "Station\n\nTune". Without it, only the item title is used and the shoutcast
        // section stays empty. Artist, album and year are always cleared here, so their sections
        // are hidden.
        if (metadata != null && metadata != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            // The shoutcast section lists status, current and unique listeners, peak, maximum and
            // bitrate on five lines. A status of 0 reads metadata_status_offline, and any other
            // value reads online.
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share listener, which tells them apart by its which argument.
        // cancelListener covers dismissal by back press or by touching outside, so every way out
        // of the dialog can clear the pending request.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only when the service is playing and the playlist is this activity's; in
        // every other case play is shown. The buttons are looked up lazily in case they were not
        // found earlier.
        boolean showPause = playing && isPlayingPlaylist();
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

    private boolean fileExists(String path) {
        // The cache stores bare file names, and getFilePath resolves one to a path before the
        // existence check. The result is false when the cache service is not bound or the name is
        // null or empty.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    private boolean isNewMetadataUrl(String url) {
        // True for any non-null URL other than the latest failed one. Because only one failure is
        // remembered, two failing URLs used alternately are each fetched every time.
        return url != null && !url.equals(lastBad7HtmlUrl);
    }

    private void requestWriteSettings(int permissionType, int trackIndex) {
        // Records the request, then explains why the system write-settings screen is needed. OK
        // opens that screen for this package with request code 50, and onActivityResult picks up
        // from there. Negative or cancel clears the request.
        this.pendingPermissionType = permissionType;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -1:
                        {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
                            Radio71285.this.startActivityForResult(intent, 50);
                            return;
                        }
                    default:
                        Radio71285.this.pendingPermissionType = -1;
                        Radio71285.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio71285.this.pendingPermissionType = -1;
                Radio71285.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the given playlist to the service, keeping the service's current track selected.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. When the service has no playlist
        // yet, the new one is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called before the comparisons below.
                Playlist.prepare();
                // If the service's list matches the activity's, only the playback state is copied.
                // Otherwise the hand-over goes ahead only when the service's list is the same as
                // the new one. For an unrelated list the method returns, and the service keeps it.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Picks the index to select in the new list. It is the service's current index
                    // if that still points at the item the service reports as current; otherwise
                    // it is that item's position in the new list, found first by object and then
                    // by URI. -1 (no current item, or not found) fails isValidIndex, so the new
                    // list keeps its own index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                // Copies the service state, so the new list reports the same playing, paused or
                // stopped state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created lazily and reused, so a new message replaces the text of the
            // one on screen instead of queuing another.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyControlColors(int color) {
        // -1 means no explicit color: the toolbar theme's primary color is used, and if the theme
        // attribute resolves to 0 the previous primaryColor stays. Any other value is taken as is.
        // secondaryColor is then derived from the theme and defaults to primaryColor. The views
        // below are tinted with primaryColor.
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setSound(int trackIndex, int soundType) {
        // The checks run in order, and each failure ends with its own long toast: storage must be
        // mounted, a playlist must exist, the index must yield an item, the item must not be a
        // live stream, and a ringtone (type 1) needs a phone radio. Only then is
        // SetRingtoneService started with the item, the playlist folder and the sound type (1, 2
        // or 4).
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    if (!hasTelephony() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG)
                .show();
    }

    private void setTimeText(String text) {
        // Looked up on first use; calls made while the layout lacks the view are ignored.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void playTrack(int index) {
        // The index is selected in the activity's playlist first, even when nothing else happens.
        // Playback starts only when the adapter has an item at that index and the service exists.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            // Playback is started through startService with the service's play action and the
            // index, not by a direct call. trackTitleView is cleared because updatePlaybackState
            // writes the now-playing text only when that field is null.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            // If the service is known but not bound, the same intent is used to bind.
            // updatePlaybackState then runs from onServiceConnected instead of here.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackState();
        }
    }

    private void setStatusText(String text) {
        // statusText is kept even when the title view cannot be found, so it can still be saved
        // and compared.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private String getSoundTypeName(int soundType) {
        int nameResId;
        // Accepts only the sound types 1 (ringtone), 2 (notification sound) and 4 (alarm sound).
        // Any other value, including permission type 3, throws IllegalArgumentException.
        if (soundType != 4) {
            switch (soundType) {
                case 1:
                    nameResId = R.string.ringtone;
                    break;
                case 2:
                    nameResId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
            }
        } else {
            nameResId = R.string.alarm_sound;
        }
        return getString(nameResId);
    }

    private static String getAnalyticsCategory() {
        return "Radio".toLowerCase() + "_event";
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71285.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio71285_PlaylistManager.class);
        // Builds only the playlist's metadata (name, automatic source, stored shuffle mode, repeat
        // off, and an id set to this class name) and registers it as the manager's current
        // playlist. The manager then expands it from the four resource arrays and saves the result
        // to the JSON file. The spinner started here is stopped by PLAYLIST_EXPANDED, or by an
        // ERROR whose status is ERROR_EXPANDING.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio71285/radio_playlist_33";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio71285_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio71285_track_files);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio71285_track_titles);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio71285_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio71285_track_types);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71285_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        // Creates the adapter on first use and otherwise swaps its playlist, then restores the
        // saved scroll position.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio71285));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Autoplay happens only once both playlist and service exist. The start condition reads
        // isStopped() || (isPaused() && !samePlaylist), meaning a stopped service or one paused on
        // another list. A service that is playing, or paused on this list, is not interrupted, but
        // the request is still consumed.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no autoplay request nothing more is done, and autoPlayPending stays false.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Named preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from the
        // activity-private file used for the list position.
        return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        // The order of precedence is the stored PLAYLIST_MODE name, then the activity's playlist,
        // then the service, then SEQUENTIAL. A stored string that is not a ShuffleMode constant
        // makes valueOf throw IllegalArgumentException.
        String storedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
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

    private void restoreListPosition() {
        // Scrolls to the index saved by saveListPosition in the activity-private preferences; the
        // default is 0 when none was saved.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Stores the first fully visible row, or 0 when no row is fully visible (-1), plus the
            // playlist's playback state name and current index. commit writes before onPause
            // returns.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void stopBlinking() {
        // Stopping leaves the time visible, so a blink cycle never ends with the time hidden.
        // Nothing happens until the time view has been found.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPlayingPlaylist() {
        // This is the test used throughout. The service must exist, the activity must have a
        // playlist, and the service must hold the same list. Playback broadcasts and the
        // play/pause state are ignored when it is false.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) the write-settings permission needs no runtime grant, so true is
        // returned.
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

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE, as on a
        // device without a phone radio, returns false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    // Shows the refresh progress now, or once the refresh action exists.
    private void startRefreshProgress() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenActionReady = pending;
    }

    private void stopRefreshProgress() {
        // Also drops any pending request, so a later menu creation does not restart the spinner.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void updatePlaybackState() {
        // Does nothing unless the service is playing this activity's list. The now-playing text is
        // written only when trackTitleView is null, which playTrack and onStop arrange. A position
        // of -1 shows 0:00.
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setStatusText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing first keeps at most one updater queued, so repeated calls do not
                    // multiply the one-second ticks.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71285.PlaylistManager.action.SAVE", null, this,
                Radio71285_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71285_playlist.json");
        // The manager saves whichever playlist is registered as current, so the activity's list is
        // registered first.
        Radio71285_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
        // ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsCategory();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio71285");
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
        // share), and its item id is the row position, which onContextItemSelected reads back to
        // find the track. A position without an item gets only a generic header and no info entry.
        // The ringtone entry also needs telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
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
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio71285_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 comes from requestWriteSettings. The pending request resumes only if the
        // permission is now granted and both pending values are still set; otherwise it is
        // dropped. The super call runs for every request code.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the activity's playlist to the service and starts it at the current
            // index, or at 0 without a playlist. Play, pause and stop do nothing until the service
            // is connected.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsCategory();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio71285");
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                // Prev and next drive the service only when it is playing this list. Otherwise
                // they move the selection in the activity's playlist and redraw the rows, or show
                // error_no_playlist.
                if (id == R.id.prev) {
                    if (isPlayingPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlayingPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    // Toggles between SEQUENTIAL and SHUFFLE, based on the mode getShuffleMode
                    // resolves.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist counts
                    // as OFF, so the first tap gives ONE_TRACK.
                    Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Item id -1 and unknown groups go to super. Every other branch returns true, even when it
        // ends up doing nothing.
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                // Groups 1 to 3 act only when the matching enabled flag is set. They need
                // WRITE_SETTINGS first, which requestWriteSettings asks for and resumes through
                // onActivityResult, and then storage permission in setSoundWithPermission.
                switch (groupId) {
                    case 1:
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(1, itemId);
                                break;
                            }
                            requestWriteSettings(1, itemId);
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(2, itemId);
                                break;
                            }
                            requestWriteSettings(2, itemId);
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(3, itemId);
                                break;
                            }
                            requestWriteSettings(3, itemId);
                        }
                        break;
                    case 4:
                        if (shareEnabled) {
                            Intent intent = null;
                            if (this.playlist != null) {
                                AudioItem selected = this.playlist.getItem(itemId);
                                if (selected != null) {
                                    // The share text comes from describeTrack. An item without a
                                    // title or URI falls back to listening_to with the app name.
                                    String description = describeTrack(selected);
                                    String shareText = description.length() == 0
                                            ? getString(R.string.listening_to, AppUtils.getAppName(this, this.themeId))
                                            : description;
                                    // An implicit SEND intent with plain text; the system resolves
                                    // which app receives it.
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;
                    case 11:
                        if (this.playlist != null) {
                            AudioItem selected = this.playlist.getItem(itemId);
                            // Download-then-play applies only to downloadable items that are not
                            // live streams.
                            if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                // Separate request codes keep the two PendingIntents distinct,
                                // since PendingIntents with equal intents and request codes are
                                // treated as the same one.
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = this.playlist;
                                String title = selected.title;
                                // The cache service fires this intent after the download to start
                                // playback at this index. It carries the playlist id, the
                                // manager's action prefix, an optional title, and a PendingIntent
                                // that reloads the playlist from its JSON file.
                                Intent playIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio71285_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", title);
                                }
                                Intent loadIntent = Radio71285_PlaylistManager.createLoadIntent(this,
                                        "Radio71285_playlist.json");
                                playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (service != null) {
                                    // With the cache service bound, the download is requested
                                    // directly. Otherwise a DOWNLOAD intent with AUTOPLAY true and
                                    // the play PendingIntent starts the service.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(selected.uri, false, true, service);
                                    } else {
                                        Intent downloadIntent = new Intent(
                                                "com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI",
                                                selected.uri);
                                        downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT",
                                                service);
                                        startService(downloadIntent);
                                    }
                                    getAnalyticsCategory();
                                    getActivityTitleForAnalytics();
                                    Analytics.trackEvent("Radio", "Play", "Radio71285");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    case 12:
                        if (this.playlist != null) {
                            AudioItem selected = this.playlist.getItem(itemId);
                            if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                // Download only. When going through an intent, AUTOPLAY is set to
                                // false.
                                if (audioCacheService == null) {
                                    Intent downloadIntent = new Intent(
                                            "com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI",
                                            selected.uri);
                                    downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                    break;
                                }
                                audioCacheService.downloadFile(selected.uri);
                            }
                        }
                        break;
                    case 13:
                        // Cancelling needs the bound cache service; without it nothing happens.
                        if (this.playlist != null && audioCacheService != null) {
                            AudioItem selected = this.playlist.getItem(itemId);
                            if (selected != null) {
                                audioCacheService.cancelDownload(selected.uri);
                            }
                        }
                        break;
                    case 14:
                    case 15:
                        // Groups 14 and 15 both play the track at the row position, as a tap on
                        // the row does.
                        playTrack(itemId);
                        getAnalyticsCategory();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio71285");
                        break;
                    case 16:
                        // Pause and stop act only on the row that is current in the service's
                        // list, and only when that list is this one.
                        if (audioService != null && this.playlist != null
                                && this.playlist.isSameAs(audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                        break;
                    case 17:
                        if (audioService != null && this.playlist != null
                                && this.playlist.isSameAs(audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                        break;
                    case 18:
                        // Resets the stored playback progress of the track to 0. If the track is
                        // the one current in the service, playback is stopped first and the rows
                        // are redrawn even when the cache service is not bound. Any other track
                        // needs the cache service.
                        if (audioService != null && this.playlist != null) {
                            boolean changed = false;
                            if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                audioService.stopPlayback();
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                                }
                                changed = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    case 19:
                        if (this.playlist != null) {
                            AudioItem selected = this.playlist.getItem(itemId);
                            if (selected != null) {
                                if (audioCacheService == null) {
                                    Intent deleteIntent = new Intent(
                                            "com.mivorio.dev396765.app385832.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI",
                                            selected.uri);
                                    startService(deleteIntent);
                                    break;
                                }
                                // Deletes the cached file for the item's URI, either directly or
                                // through a DELETE intent when the cache service is not bound.
                                audioCacheService.deleteFile(selected.uri);
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (this.playlist != null) {
                // Group 6 remembers the item and shows the progress dialog; onPrepareDialog(3)
                // then starts the fetch for trackInfoItem.
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    trackInfoItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio71285_activity_title);
        // Inflates the radio controls into the music_controls stub. NO_ID leaves the inflated
        // root's own id untouched. If inflation yields nothing, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play, pause and stop clicks are routed to onClick.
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
        // setHasFixedSize tells RecyclerView that content changes do not alter its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeId == -1) {
            themeId = AppUtils.getThemeId(this);
        }
        boolean restoringTrackInfo;
        // Restores the state saved in onSaveInstanceState. restoringTrackInfo becomes true when
        // the info dialog was showing or a fetch was under way.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBad7HtmlUrl = bundle.getString("LastBad7Html");
            trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh creation, so recreation after rotation
            // does not start the track again.
            autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded from its saved file, with a
        // one-day max age normally or 0 while track info is being restored. A plain playlist is
        // built synchronously from the four resource arrays and shown at once. When the manager is
        // busy, its later broadcast supplies the list; the flags are recomputed only on a fresh
        // start, and the spinner is shown during expansion.
        if (!Radio71285_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio71285_track_types,
                    R.array.Radio71285_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio71285/radio_playlist_33";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio71285_track_files,
                        R.array.Radio71285_track_titles,
                        R.array.Radio71285_track_descriptions,
                        R.array.Radio71285_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                updateAdapter();
            }
        } else {
            if (bundle == null) {
                // Both flags get the same value, so a refresh action is offered exactly for
                // expandable playlists.
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio71285_track_types,
                        R.array.Radio71285_track_files);
            }
            if (Radio71285_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
        // -1 requests the toolbar theme's primary color.
        applyControlColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Info dialog. Its content is filled in onPrepareDialog each time it is shown.
            // Dismissing it either way clears showingTrackInfo so it is not restored.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        Radio71285.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        Radio71285.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            // Indeterminate progress shown while the info task runs. Cancelling stops the task and
            // removes the dialog, so the next showDialog(3) builds a fresh one.
            case 3:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface di) {
                            if (Radio71285.this.trackInfoTask != null) {
                                Radio71285.this.trackInfoTask.cancel(true);
                                Radio71285.this.trackInfoTask = null;
                                Radio71285.this.trackInfoItem = null;
                                Radio71285.this.removeDialog(3);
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
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is pinned to the toolbar with its icon, or removed when
        // shareActionEnabled is false.
        if (shareActionEnabled) {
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
        // The refresh item is kept only for expandable playlists. A spinner request made before
        // the menu existed is replayed now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshProgress();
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
        // Cancels the info fetch and drops the service reference, so later callbacks see null and
        // skip their service work.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll position before expanding, so updateAdapter can restore it when
                // PLAYLIST_EXPANDED arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsCategory();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio71285");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                {
                    // Prefers the service's now-playing text, unless it is the no_track
                    // placeholder, plus the URI of a remote current item; the service text is used
                    // whether or not the service is on this list. Without a service track,
                    // describeTrack of the playlist's current item is used. An empty result falls
                    // back to listening_to with the app name.
                    String text = "";
                    if (audioService != null && audioService.hasTrack()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isRemote()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + currentItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = describeTrack(playlist.getCurrentItem());
                    }
                    String shareText = text.length() == 0
                            ? getString(R.string.listening_to, AppUtils.getAppName(this, themeId)) : text;
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", shareText);
                    startActivity(intent);
                    handled = true;
                    break;
                }
            // handled stays false, so super.onOptionsItemSelected also sees the shuffle items.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // The menu stop item shares R.id.stop with the stop button and likewise sends the stop
            // action.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here keeps the list position across both finishing and recreation.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the info dialog from the trackInfo fields. For artist, album, year, shoutcast and
        // description, the heading, divider and text are shown only when the text is non-empty,
        // and all three are hidden otherwise.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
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
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                        // The saved offset is applied by a posted scrollTo, so it runs after the
                        // new text has been laid out. This restore happens only when a description
                        // is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio71285.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == 3) {
            // Starts the fetch for trackInfoItem. Live streams query stream metadata, unless their
            // URL is the latest failure, in which case empty info is shown at once. Other items
            // read tags from an asset or from the remote URI. Each path that has an item ends by
            // removing dialog 3 and showing dialog 2.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewMetadataUrl(item.uri)) {
                        trackInfoItem = item;
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo metadata) {
                                // An empty result marks the URL as failed, so the next request for
                                // it skips the network.
                                if (metadata == StreamInfo.empty()) {
                                    Radio71285.this.lastBad7HtmlUrl = item.uri;
                                }
                                Radio71285.this.showTrackInfo(item, metadata);
                            }
                        });
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                trackInfoItem = item;
                // Shared by the asset and remote tasks. The title falls back to the item's own
                // when the tag title is empty, the description always comes from the item, and the
                // shoutcast section is cleared.
                TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(StreamInfo info) {
                        Radio71285.this.trackInfoTask = null;
                        Radio71285.this.trackInfoItem = null;
                        Radio71285.this.trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : item.title;
                        Radio71285.this.trackInfoAlbum = info.album;
                        Radio71285.this.trackInfoArtist = info.artist;
                        Radio71285.this.trackInfoYear = info.year;
                        Radio71285.this.trackInfoShoutcast = "";
                        Radio71285.this.trackInfoDescription = item.description;
                        if (Radio71285.this.handler != null) {
                            Radio71285.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio71285.this.removeDialog(3);
                                    Radio71285.this.trackInfoScrollY = 0;
                                    Radio71285.this.showingTrackInfo = true;
                                    Radio71285.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Assets are opened relative to the playlist folder when it is set and non-empty;
                // for example, folder "audio" and uri "a.mp3" give "audio/a.mp3".
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio71285.this.removeDialog(3);
                                    Radio71285.this.setTrackInfo(item, null);
                                    Radio71285.this.trackInfoScrollY = 0;
                                    Radio71285.this.showingTrackInfo = true;
                                    Radio71285.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask remoteTask = new StreamInfoTask(callback);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // With no item to query, the progress dialog is removed and an error toast is shown.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio71285.this.removeDialog(3);
                        Toast.makeText(Radio71285.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                });
            }
            Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // requestCode is the permission type passed to requestPermissions (1 ringtone, 2
        // notification, 3 alarm), mapped to sound types 1, 2 and 4. An empty grantResults, which
        // happens when the request is interrupted, counts as denied. The pending values are
        // cleared after every result.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart. An EXPANDED status triggers a new
        // expansion and a SAVED status a reload with a one-day max age; other statuses leave the
        // list as it is.
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus state = Radio71285_PlaylistManager.getStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (state == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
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
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // These keys match those read in onCreate. GettingTrackInfo is written only while a fetch
        // is under way, so its presence tells onCreate to treat track info as in progress.
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBad7HtmlUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog's scroll view while it is showing.
        // Otherwise the key is not written, and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds once per start: bindRequested blocks a second bind while the first connection is
        // pending. The START action carries player type 3.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when absent, through LocalBroadcastManager,
        // so it receives broadcasts sent inside this process only. onStop unregisters and nulls
        // them, letting the next onStart register fresh ones.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.Radio71285.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71285.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71285.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71285.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Brings the controls up to date when the service is already connected.
        updatePlaybackState();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves the playlist unless the manager is already saving or expanding it.
        if (playlistIsExpandable && !Radio71285_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }
        // unbindService is also called when a bind was requested but the connection has not
        // arrived yet, since that bind is still registered.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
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
        stopBlinking();
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // The cached title and seek bar views are dropped so they are looked up again. A null
        // trackTitleView also makes the next updatePlaybackState rewrite the now-playing text.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no background color, which leaves the controls' background unchanged. The text
        // color is always passed on, where -1 again selects the theme color.
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyControlColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.mivorio.dev396765.app385832.Radio71285.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean updateService = true;
            if (loaded) {
                // updateService is computed before the activity's playlist is replaced, so it
                // compares the service's list with the old one. It becomes false when there is no
                // service or the service holds a different non-null list. Only a service with no
                // list, or with the same list, receives the new one.
                if (Radio71285.this.audioService == null
                        || Radio71285.this.audioService.getPlaylist() != null
                        && !Radio71285.this.audioService.getPlaylist().isSameAs(Radio71285.this.playlist)) {
                    updateService = false;
                }
                // Loaded lists always get repeat OFF and the stored shuffle mode. The list is then
                // synced with the service, shown, saved back to its file and reflected in the
                // controls; paused playback of this list resumes blinking.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio71285.this.getShuffleMode();
                Playlist loadedPlaylist = Radio71285_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio71285.this.playlist = loadedPlaylist;
                    Radio71285.this.playlist.repeatMode = repeatMode;
                    Radio71285.this.playlist.shuffleMode = shuffleMode;
                    Radio71285.this.syncPlaylistWithService(Radio71285.this.playlist);
                    Radio71285.this.updateAdapter();
                    Radio71285.this.savePlaylist();
                    if (updateService) {
                        Radio71285.this.audioService.setPlaylist(Radio71285.this.playlist);
                        Radio71285.this.audioService.playerType = 3;
                    }
                    Radio71285.this.updatePlaybackState();
                    if (Radio71285.this.audioService != null && Radio71285.this.isPlayingPlaylist()
                            && Radio71285.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio71285.this.startBlinking();
                    }
                }
                return;
            }
            // No saved playlist could be loaded, so one is built by expansion from resources.
            if ("com.mivorio.dev396765.app385832.Radio71285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                Radio71285.this.expandPlaylist();
                return;
            }
            // Makes the same hand-over as for a loaded list, without the save and blink steps. The
            // spinner is stopped even when the manager has no playlist.
            if ("com.mivorio.dev396765.app385832.Radio71285.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio71285.this.audioService == null
                        || Radio71285.this.audioService.getPlaylist() != null
                        && !Radio71285.this.audioService.getPlaylist().isSameAs(Radio71285.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio71285.this.getShuffleMode();
                Playlist expandedPlaylist = Radio71285_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Radio71285.this.playlist = expandedPlaylist;
                    Radio71285.this.playlist.repeatMode = repeatMode;
                    Radio71285.this.playlist.shuffleMode = shuffleMode;
                    Radio71285.this.syncPlaylistWithService(Radio71285.this.playlist);
                    Radio71285.this.updateAdapter();
                    if (updateService) {
                        Radio71285.this.audioService.setPlaylist(Radio71285.this.playlist);
                        Radio71285.this.audioService.playerType = 3;
                    }
                }
                Radio71285.this.stopRefreshProgress();
                return;
            }
            // Only the ERROR broadcast reaches the status handling; PLAYLIST_SAVED needs nothing
            // here.
            if (!"com.mivorio.dev396765.app385832.Radio71285.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev396765.app385832.Radio71285.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // STATUS must be the exact name of a PlaylistStatus constant, because valueOf
                    // throws IllegalArgumentException for any other string. Only ERROR_EXPANDING
                    // needs handling, to end the refresh spinner started by expandPlaylist.
                    PlaylistStatus state = PlaylistStatus.valueOf(status);
                    switch (state) {
                        case ERROR_EXPANDING:
                            Radio71285.this.stopRefreshProgress();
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
            // Every broadcast is ignored while the service is not playing this activity's list,
            // including while it is not connected.
            if (!Radio71285.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
                // STATE must be the name of a PlaybackState constant. valueOf throws on any other
                // value, and on null.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the now-playing text, shows pause and resets the position to
                    // 0:00 before playback starts.
                    case Preparing:
                        if (Radio71285.this.audioService != null) {
                            Radio71285.this.setStatusText(Radio71285.this.audioService.getNowPlayingText());
                        }
                        Radio71285.this.updatePlayPauseButtons(true);
                        Radio71285.this.stopBlinking();
                        if (Radio71285.this.seekBar != null) {
                            Radio71285.this.seekBar.setProgress(0);
                        }
                        Radio71285.this.setTimeText("0:00");
                        break;
                    case Stopped:
                        Radio71285.this.resetProgress();
                        Radio71285.this.updatePlayPauseButtons(false);
                        Radio71285.this.stopBlinking();
                        // Stopped clears the status text unless it already reads no_track.
                        if (Radio71285.this.statusText != null
                                && !Radio71285.this.statusText.equals(Radio71285.this.getString(R.string.no_track))) {
                            Radio71285.this.setStatusText("");
                        }
                        break;
                    case Playing:
                        // Playing reschedules the position updater through updatePlaybackState.
                        Radio71285.this.updatePlaybackState();
                        Radio71285.this.updatePlayPauseButtons(true);
                        Radio71285.this.stopBlinking();
                        break;
                    case Paused:
                        Radio71285.this.updatePlayPauseButtons(false);
                        Radio71285.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change, so per-track state shown by the
                // adapter stays current.
                RecyclerView.Adapter adapter = Radio71285.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio71285.this.seekBar != null) {
                    // SEEK_POSITION defaults to 0. It is shown on the seek bar when present and
                    // also as formatted time.
                    int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    Radio71285.this.seekBar.setProgress(position);
                    Radio71285.this.setTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                Radio71285.this.setTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. A real text that arrives while the
                // service is stopped and the status is not no_track is blanked instead, which
                // keeps the stopped screen empty.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Radio71285.this.audioService != null
                            && Radio71285.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Radio71285.this.statusText != null
                            && !Radio71285.this.statusText.equals(Radio71285.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Radio71285.this.getString(R.string.no_track);
                }
                Radio71285.this.setStatusText(nowPlaying);
                return;
            }
            if (!"com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio71285.this.setStatusText(errorMessage);
                }
            }
        }
    }

    // Reconciles cache entries with the files on disk and the current playback state.
    final class CacheStateTask extends AsyncTask {
        /**
         * Owning activity. It must be set before execute, because doInBackground reads its fields
         * off the main thread.
         */
        Radio71285 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // Nothing is checked unless both a playlist and a cache service exist; the result is
            // then false.
            if (playlist != null && activity.audioCacheService != null) {
                boolean storageReadable = NetworkState.isStorageReadable();
                boolean downloadAllowed = NetworkState.isConnected();
                if (activity.audioService != null) {
                    // isCurrentItem below is used only together with isCurrentPlaylist, so the
                    // item it is compared against matters only when the service is on this list.
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // Fixes disagreement between the downloaded flag and the file. A
                                // flagged entry whose file is gone or unreadable loses the flag.
                                // An unflagged entry in state DOWNLOADED gains the flag if the
                                // file exists, or is reset to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(storageReadable && activity.fileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && activity.fileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // When online, QUEUED entries for downloadable non-live items
                                // start downloading. Otherwise, PLAYING or STREAMING entries that
                                // are not the service's current track are set to STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused. In any other state it is skipped.
                            if (isCurrentPlaylist && isCurrentItem) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the downloaded flags are reconciled, by the
                    // same rules as above. continue skips entries that already agree, so changed
                    // is set only for actual corrections.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (storageReadable && activity.fileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && activity.fileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Runs on the main thread. The rows are redrawn only when a correction was made and
            // the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
