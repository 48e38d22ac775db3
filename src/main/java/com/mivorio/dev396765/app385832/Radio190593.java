/*
 * Shows a list of radio tracks and drives their playback through a bound audio service. A
 * playlist-manager service does the loading, expanding and saving, and a cache service handles
 * downloads when one is connected. The playlist is either built from resource arrays or loaded or
 * expanded by the playlist manager. Its broadcasts swap in the new playlist, reconcile it with the
 * one the audio service already plays, and refresh the list adapter. Playback commands go to the
 * service as intents, and its local broadcasts update the title, time label, seek bar, play/pause
 * buttons and a time label that blinks while paused. The service binding and all three receivers
 * are set up in onStart and removed in onStop, so these updates only arrive while the activity is
 * started. Context-menu actions set a track as a system sound after permission steps, share a
 * description, fetch track info into a dialog, or manage cached downloads.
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
 * Acts as the click listener for its own play, pause and stop buttons and as the track list's
 * click and context-menu listener, so the adapter built in refreshPlaylistAdapter calls back into
 * onTrackClick and onCreateTrackContextMenu with a list position.
 */
public class Radio190593 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {
    private static boolean firstRun = true;

    /**
     * Decides whether the parent activity can be reached from here.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Snapshot of what the track-info dialog (id 2) shows. showTrackInfo and the callbacks started
     * in onPrepareDialog fill these fields, and onPrepareDialog shows only the non-empty ones.
     * onSaveInstanceState and onCreate carry them across recreation so the dialog can be rebuilt
     * with the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoShoutcast;
    String trackInfoYear;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched behind the progress dialog (id 3). It is saved under
     * GettingTrackInfo so that onCreate treats a fetch as under way. It is set back to null when
     * the fetch finishes, fails or is cancelled, and in onDestroy.
     */
    AudioItem pendingAudioItem;
    /**
     * The running fetch for pendingAudioItem; the progress dialog's cancel listener and onDestroy
     * cancel it through this reference and then drop it.
     */
    TrackInfoTask trackInfoTask;

    /* Request codes for setting a track as ringtone, notification sound or alarm sound */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;

    /**
     * Taken once in onCreate; every receiver registered in onStart goes through it, and onStop
     * unregisters them through it again.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Uri that isNewBadHtml compares against: a live stream whose uri equals it skips the
     * status-page fetch and shows empty stream info. It is saved and restored under LastBad7Html.
     */
    volatile String lastBadHtml;
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * -1 means not yet resolved; onCreate fills it from AppUtils, and the share actions pass it to
     * AppUtils.getAppName for the fallback text.
     */
    int themeId = -1;

    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Request code and list position of a sound that waits on a permission step, with -1 in both
     * meaning nothing is pending. They live in fields so that onActivityResult and
     * onRequestPermissionsResult, which run after a dialog or another screen, still know which
     * track to set and as what.
     */
    private int pendingPermRequest = -1;
    private int pendingPermType = -1;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType preferredPlayerType = PlayerType.STREAM;
    /**
     * True while the track-info dialog is meant to be up. Its OK button and cancel listener clear
     * it. It is saved across recreation, and onCreate uses it to choose a zero max age for the
     * playlist load.
     */
    boolean showingTrackInfo;
    private Toast toast = null;

    /**
     * Scroll offset of the track-info dialog's scroll view. onSaveInstanceState captures it while
     * the dialog shows, and onPrepareDialog reapplies it in a posted scrollTo once the view has
     * been laid out.
     */
    int trackInfoScrollY;
    private View trackInfoView;

    /**
     * Colours for the control tint and text. applyToolbarColor overwrites both from the theme or
     * the swatch before any view uses them.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private MenuItem refreshMenuItem;
    /**
     * refreshInProgress records that refresh progress was asked for before the refresh menu item
     * existed, and onCreateOptionsMenu replays it. refreshNeeded decides whether the menu keeps
     * the refresh item at all. Both are saved across recreation.
     */
    private boolean refreshInProgress;
    private boolean refreshNeeded;
    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested turns true as soon
     * as bindService is called. Checking both in onStart and playTrack keeps the activity from
     * binding twice, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    /**
     * Looked up lazily. Setting it to null is a signal: updateNowPlayingUi only copies the
     * service's now-playing text into the title when this is null, so playTrack and onStop null it
     * to force a fresh title.
     */
    private TextView trackTitleView;
    /**
     * Last text put in the title view, saved as StatusText. The Stopped and now-playing handlers
     * compare it with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private boolean allowRingtone = false;
    private boolean allowNotificationSound = false;
    private boolean allowAlarmSound = false;
    private boolean allowShare = true;
    private boolean shareInMenu = true;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Flips on every blink tick. Starting from false, the first tick hides the time label and the
     * next one shows it again.
     */
    private boolean labelToggle = false;
    /**
     * Whether the resource arrays describe a playlist the manager must expand. It gates the loads
     * in onCreate and onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Cancelled and dropped in onStop.
     */
    private PlaylistCacheTask cacheTask;
    private TrackInfoTask serviceTask;
    /**
     * Created with the activity; the track-info callbacks post their dialog changes through it
     * instead of touching dialogs from the thread that delivers the result.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Asks for track 0 to start once both the playlist and the service are present.
     * onServiceConnected and refreshPlaylistAdapter consume it; onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Track to play once the playlist and the service are ready, or -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Called when an item is in the list is clicked.
     *
     * @param position Index of item that was clicked.
     */
    @Override
    public final void onTrackClick(int position) {
        // The adapter can report a negative position for a row it cannot resolve; such clicks do
        // nothing.
        if (position < 0) {
            return;
        }
        // playTrack starts the service and binds if needed; the analytics calls that follow run
        // only after the play request has been sent.
        playTrack(position);
        buildAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio190593");
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int pos) {
        // The playlist is read into a local once so the null and index checks and getItem all work
        // on the same object, even if a broadcast replaces the field meanwhile. An invalid
        // position leaves the menu empty.
        Playlist currentPlaylist = this.playlist;
        if (currentPlaylist == null || !currentPlaylist.isValidIndex(pos)) {
            return;
        }

        AudioItem item = currentPlaylist.getItem(pos);
        // Each entry uses the list position as its item id and the action as its group id (6 info,
        // 1 ringtone, 2 notification, 3 alarm, 4 share); onContextItemSelected decodes both. A
        // null item still gets the sound and share entries but no info entry.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs both the allowRingtone flag and a device that hasTelephony
        // reports as a phone; the other entries depend on their flag alone.
        if (allowRingtone && hasTelephony()) {
            menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
        }
        if (allowNotificationSound) {
            menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
        }
        if (allowAlarmSound) {
            menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (allowShare) {
            menu.add(4, pos, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Connects the activity to the audio service. It takes the service from the binder, syncs the
     * UI, and decides whose playlist wins: the activity's when the service has none, the service's
     * own object when both are the same playlist. After that it runs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder, or the cast throws ClassCastException;
            // serviceRef.get() can still yield null, which the later checks allow.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            isRadio();
            updateNowPlayingUi();

            // The service may already be paused on this playlist when the activity reconnects, so
            // the blinking time label is restarted here as well as on the Paused broadcast.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            Playlist currentPlaylist = playlist;
            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is replaced by the activity's. Autostart is
                // set from isDebugMode, which returns false, so handing over a playlist never
                // starts playback by itself.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(isDebugMode());
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(isDebugMode());
                    isDebugMode();

                    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }
                isDebugMode();

                // A track index from the launching intent wins over the generic auto-play flag.
                // Both are cleared after one use, so a reconnection does not replay. Example:
                // AutoPlayTrack 4 plays track 4; without it, autoPlayPending plays track 0.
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

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference, and the null checks
            // around it do not catch a lost connection.
            serviceBound = false;
        }
    };

    /**
     * On connect, points the cache service at the shared cache file and asks it to merge in and
     * delete this screen's own cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // setCurrentFile is called before requestMergeAndDelete, so the merge targets
            // audio_cache.dat.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Radio190593_cache.dat");
            isDebugMode();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag and drops serviceTask; audioCacheService keeps its reference.
            cacheBound = false;
            serviceTask = null;
            isDebugMode();
        }
    };

    /**
     * Blinks the time label while playback is paused: the Paused broadcast and onServiceConnected
     * start it, while Playing, Stopped, Preparing and onStop stop it and force the label visible
     * again.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            /**
             * Toggle the visibility of the time label
             * to make it blink.
             */
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(labelToggle ? View.VISIBLE : View.INVISIBLE);
                labelToggle = !labelToggle;
            }
        }
    });

    /**
     * Polls the service position once a second and writes it to the seek bar (when one was found)
     * and the time label. It reposts itself only while the service reports playing, so the chain
     * ends by itself on pause or stop. Callers remove pending copies before reposting.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none to give; the label then reads
                    // 0:00 instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // The next tick is posted on the same view that is being updated, which lets
                    // onStop cancel it with removeCallbacks on that view.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Without a seek bar only the text label is updated, and the follow-up tick is
                    // posted on the time label instead.
                    isRadio();
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the text that is shared for a track.
     *
     * @param track Track to describe, may be null.
     * @return "Listening to" text with title, artist, album, year and, if shown, the uri, or ""
     *         when the track gives nothing to describe
     */
    private String describeTrack(AudioItem track) {
        // Starts empty and stays empty for a null track, or for one with neither title nor uri,
        // which makes the method return "".
        String trackDescription = "";
        boolean hasArtist = false;
        boolean hasAlbum = false;
        boolean hasYear = false;
        String trackName;
        String artistName;
        String albumName;
        String yearTag;

        if (track != null) {
            trackName = track.title;
            if (trackName != null && trackName.length() > 0) {
                artistName = track.artist;
                albumName = track.album;
                yearTag = track.year;

                if (artistName != null && artistName.length() > 0) hasArtist = true;
                if (albumName != null && albumName.length() > 0) hasAlbum = true;
                if (yearTag != null && yearTag.length() > 0) hasYear = true;

                trackDescription = trackName;
                // Builds the bracket only from non-empty parts, joining them with ", ". Example:
                // title Song, artist A, no album, year 1999 gives Song (A, 1999); album only gives
                // Song (B); none of the three leaves just Song with no brackets.
                if (hasArtist || hasAlbum || hasYear) {
                    trackDescription += " (";
                    if (hasArtist) {
                        trackDescription += artistName;
                        if (hasAlbum) trackDescription += ", " + albumName;
                        if (hasYear) trackDescription += ", " + yearTag;
                    } else {
                        if (hasAlbum) {
                            trackDescription += albumName;
                            if (hasYear) trackDescription += ", " + yearTag;
                        } else {
                            if (hasYear) trackDescription += yearTag;
                        }
                    }
                    trackDescription += ")";
                }
                // For remote tracks the uri follows after one space, so a shared text lets the
                // listener open the stream.
                if (track.isRemote()) {
                    if (trackDescription.length() > 0) trackDescription += " ";
                    trackDescription += track.uri;
                }

            } else {
                // With no title the uri alone describes the track, and a remote check is not
                // needed since the uri is already the whole text.
                String trackUri = track.uri;
                if (trackUri != null && trackUri.length() > 0) trackDescription = track.uri;
            }
        }

        // Any non-empty result is wrapped in the listening_to string resource, which is formatted
        // with it as its argument.
        return trackDescription.length() > 0 ? getString(R.string.listening_to, trackDescription) : "";
    }

    /**
     * Second permission step for setting a sound. permResult is one of the three REQUEST_SET
     * codes, and type carries the list position passed from onContextItemSelected. Both are stored
     * first so the system permission callback can finish the job. If storage writing is already
     * granted, the sound is set at once and the pending state is cleared.
     */
    private void requestStoragePermissionAndSet(int permResult, final int type) {
        pendingPermRequest = permResult;
        pendingPermType = type;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, a confirm dialog explains the request
            // first; OK asks for the permission with the stored request code, and any other
            // outcome drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio190593.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel, back or any other button discards the pending
                                        // request so a later permission result does nothing.
                                        pendingPermRequest = -1;
                                        pendingPermType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermRequest = -1;
                                pendingPermType = -1;
                            }
                        });
            } else {
                // Without a rationale the system dialog is shown directly;
                // onRequestPermissionsResult then reads pendingPermType to know which track to
                // set.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permResult);
            }
        } else {
            // Maps each request code to the matching RingtoneManager type; any other code does
            // nothing here, but the pending fields are still cleared.
            switch (permResult) {
                case REQUEST_SET_RINGTONE:
                    trySetAsSound(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    trySetAsSound(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    trySetAsSound(type, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermRequest = -1;
            pendingPermType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. maxAgeMillis is passed
     * through as MAX_AGE_MILLISECS, for example 86,400,000 for one day, or 0 from onCreate. The
     * result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio190593.PlaylistManager.action.LOAD", null, this, Radio190593_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio190593_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Finishes a live-stream info fetch. It drops the task and pending item at once, then on the
     * handler closes the progress dialog, fills the track-info fields and opens dialog 2. A null
     * or empty StreamInfo shows only the item's title and description.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingAudioItem = null;
        // The listener may be called off the main thread, so all dialog and field work is posted
        // to the activity's handler.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio190593.this.removeDialog(3);

                    String streamInfo = "";
                    // The identity check against StreamInfo.empty() treats the shared empty
                    // instance like no info at all: the stream section stays blank.
                    if (info == null || info == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        streamInfo = "";
                    } else {
                        String lineDelimiter = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        // A song title reported by the stream is added under the station title
                        // after one blank line, for example Station, an empty line, then Artist -
                        // Song.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle += lineDelimiter + lineDelimiter + info.getSongTitle();
                        }

                        // Builds five lines: status (online when status is not 0), current and
                        // unique listeners, peak, max and bitrate, each filled through a formatted
                        // string resource.
                        streamInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineDelimiter +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineDelimiter +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineDelimiter +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineDelimiter +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = streamInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Dialog 2's onPrepareDialog only fills its views while showingTrackInfo is
                    // true, so the flag must be set before showDialog.
                    showingTrackInfo = true;
                    Radio190593.this.showDialog(2);

                    // The analytics label depends only on whether isNewBadHtml accepts the track's
                    // uri.
                    if (Radio190593.this.isNewBadHtml(item.uri)) {
                        Analytics.trackEvent("Radio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Radio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to the activity's playlist and to the service's, which may be the
     * same object, then persists it under PLAYLIST_MODE. resolvePlaylistMode reads that key first,
     * so later playlists pick it up. A null or empty displayString skips the toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String displayString) {
        Playlist currentPlaylist = this.playlist;
        if (currentPlaylist != null) currentPlaylist.shuffleMode = playlistMode;
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) servicePlaylist.shuffleMode = playlistMode;

        // commit writes synchronously, so a resolvePlaylistMode call right after (for example the
        // next shuffle click) already sees the new value.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if (displayString != null && displayString.length() > 0) {
            showToast(displayString);
        }
    }

    /**
     * Sends the repeat mode to the service through setRepeatMode and sets it on the local
     * playlist, then saves it under REPEAT_MODE. The playlist-manager receiver still resets repeat
     * to OFF whenever a playlist is loaded or expanded.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String displayString) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (displayString != null && displayString.length() > 0) {
            showToast(displayString);
        }
    }

    /**
     * Shows an OK/Cancel dialog with one listener for both buttons, so the listener must check
     * which. Back or an outside touch goes to onCancelListener instead.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause: pause only while isPlaying is true and the service
     * plays this screen's playlist, play otherwise. Both buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playingThisPlaylist = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null uri other than lastBadHtml; a null uri counts as already known, so it
     * is never fetched.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Needs a connected cache service and a non-empty file name, then checks that the file exists
     * at the path the cache service builds for that name.
     */
    private boolean isFileCached(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * First permission step, shown when the app may not change system settings. It stores the
     * request and position, then offers the system screen that grants that right. The screen is
     * opened with request code 50, which onActivityResult handles by moving on to the storage
     * step.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int type) {
        pendingPermRequest = requestCode;
        pendingPermType = type;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The package: uri opens the settings page for this package, not
                                // the general list of apps.
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
                                Radio190593.this.startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermRequest = -1;
                                pendingPermType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermRequest = -1;
                        pendingPermType = -1;

                    }
                });
    }

    /**
     * Keeps the service's playlist in step with a freshly loaded one.
     */
    private void reconcilePlaylists(Playlist newPlaylist) {
        // Only runs with both a service and a new playlist. A service without a playlist skips
        // reconciliation and simply receives the new one at the end.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist still matches the old one, only its playback state
                // is copied over. When it matches neither the old nor the new one, the method
                // returns without touching the service, leaving another screen's playlist in
                // place.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is reused only when it is set and points at the item the
                    // service is actually playing. Otherwise that item is searched in the new
                    // playlist, first as an item, then by uri. Example: the current item moved
                    // from position 2 to 5 after expanding, so indexOf finds 5.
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
                    // An index of -1 or one past the new playlist's end leaves the new playlist's
                    // own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service's state lets the adapter show the playing track's state
                // before any broadcast arrives.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached when the service had no playlist or when reconciliation went through; the
            // early return above is the only path that skips it.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * One Toast is created and then reused, so a new message replaces the text of the toast
     * already made instead of building another; empty or null text shows nothing.
     */
    private void showToast(String displayString) {
        if (displayString != null && displayString.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(displayString);
                toast.show();
            }
        }
    }

    /**
     * Returns a constant true; the calls elsewhere ignore the result.
     */
    private static boolean isRadio() {
        return true;
    }

    /**
     * Returns a constant false.
     */
    private static boolean isPodcast() {
        return false;
    }

    /**
     * Returns a constant true.
     */
    private static boolean showsNowPlayingText() {
        return true;
    }

    /**
     * Returns a constant false, which onServiceConnected passes to setAutoStart.
     */
    private static boolean isDebugMode() {
        return false;
    }

    private int toolbarColor;

    /**
     * Tints the play, pause and stop icons and colours the title and time text with primaryColor.
     * A defaultColor of -1 means take it from the toolbar theme, keeping the previous value when
     * no such theme is set; any other value is used directly.
     */
    private void applyToolbarColor(int defaultColor) {
        if (defaultColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                defaultColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                primaryColor = defaultColor;
            }
        } else {
            primaryColor = defaultColor;
        }
        // secondaryColor starts equal to primaryColor and is replaced only when a toolbar theme
        // exists; the views below use primaryColor alone.
        secondaryColor = primaryColor;

        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
        }

        // Each view is looked up again here instead of using the cached fields, so the tint
        // applies even before the lazy lookups have run.
        ImageView playButton = (ImageView) this.findViewById(R.id.play);
        if (playButton != null) playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = (ImageView) this.findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null) trackTitle.setTextColor(primaryColor);

        TextView timeCurrent = (TextView) this.findViewById(R.id.time_current);
        if (timeCurrent != null) timeCurrent.setTextColor(primaryColor);

        ImageView stopButton = (ImageView) this.findViewById(R.id.stop);
        if (stopButton != null) stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, trackIndex points at
     * an item, and the item is not a live stream. Each failure shows its own long toast. Only then
     * does it hand the item, its folder and the sound type to SetRingtoneService.
     */
    private void trySetAsSound(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    // Live streams are refused with a message naming the sound type, which
                    // getSoundTypeName builds from the same type.
                    if (!item.type.isLiveStream()) {
                        boolean useDefaultBehavior = true;
                        // On a device without telephony, only the ringtone type is refused;
                        // notification and alarm sounds go through.
                        if (!hasTelephony()) {
                            /**
                             * No phone, so no ringtone
                             */
                            if (type == RingtoneManager.TYPE_RINGTONE) {
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                                useDefaultBehavior = false;
                            }
                        }
                        if (useDefaultBehavior) {
                            // The item travels as an extra, so AudioItem must be parcelable or
                            // serializable; the folder lets the service find asset-based tracks.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the label up lazily and silently skips the update when the layout has no time view.
     */
    private void setTimeText(String displayText) {
        if (timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) timeCurrentView.setText(displayText);
    }

    /**
     * Moves the playlist to index, hands the playlist to the service with autostart off, and sends
     * the service's play action with that track index. The item is taken from the adapter, so a
     * position outside the adapter leaves the service untouched but still moves the playlist's
     * index.
     */
    private void playTrack(int index) {
        if (playlist != null) playlist.setCurrentIndex(index);

        // recyclerView must already be set, which onCreate does before any playback path can run.
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent indexIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            indexIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", index);
            startService(indexIntent);
            trackTitleView = null; // forces the title to be taken from the service again

            // If the service is not bound yet, the same play intent is used to bind, and
            // onServiceConnected refreshes the UI. Otherwise the UI is refreshed here at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(indexIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else updateNowPlayingUi();
        }
    }

    /**
     * Keeps statusText in step with what the title view shows, even if the view has not been found
     * yet, so a later save still has the text.
     */
    private void setTitleText(String newTitleText) {
        statusText = newTitleText;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(newTitleText);
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, so callers must pass one of the three constants.
     */
    private String getSoundTypeName(int typeIndex) {
        int stringId = 0;
        switch (typeIndex) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + typeIndex);
        }
        return getString(stringId);
    }

    /**
     * Lowercases the type and appends a suffix: Radio gives radio_event. The callers ignore the
     * result.
     */
    private static String buildAnalyticsEvent() {
        String activityType = "Radio";
        return activityType.toLowerCase() + "_event";
    }

    /**
     * Background pass that brings the cache service's per-uri records in line with the files and
     * the player. It clears or restores downloaded flags, resets stale states, starts queued
     * downloads, and records the playing item's state. owner must be assigned before execute, and
     * the task stops between items once cancelled.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Radio190593 owner;

        /**
         * Refreshes the list only when the pass reports a change and was not cancelled; a null
         * result would fail when it is unboxed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean isUpdated = (Boolean) result;
            if (!isCancelled() && isUpdated && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Returns whether any cache record changed. Nothing is done without both a playlist and a
         * cache service. Without the audio service only the downloaded flags are reconciled;
         * queued downloads and player states are left alone.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean isUpdated = false;

            if (owner.playlist != null && owner.audioCacheService != null) {
                // wifiConnected comes from NetworkState.isStorageReadable and mobileAllowed from
                // isConnected; the checks below use only these local names.
                boolean wifiConnected = NetworkState.isStorageReadable();
                boolean mobileAllowed = NetworkState.isConnected();

                if (owner.audioService != null) {
                    // Only when the service plays this playlist is its current item compared;
                    // otherwise AudioItem.empty() stands in, so no item counts as the playing one.
                    boolean isPlaying = owner.playlist.isSameAs(owner.audioService.getPlaylist());

                    AudioItem playingItem = isPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int maxCount = owner.playlist.size();
                    for (int i = 0; i < maxCount && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) continue;

                        String uri = item.uri;
                        boolean isPlayingItem = item.isSameAs(playingItem);

                        // Only uris the cache service already knows are reconciled. A record
                        // flagged downloaded loses that flag when wifiConnected is false or the
                        // file is missing.
                        if (owner.audioCacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                            if (cacheItem.downloaded) {
                                // The flag is cleared even if the file exists whenever
                                // wifiConnected is false, so the next pass with it true sets it
                                // back through the DOWNLOADED branch.
                                if (!wifiConnected || !owner.isFileCached(cacheItem.fileName)) {
                                    /** Mark as not downloaded if the file is missing */
                                    owner.audioCacheService.setDownloaded(uri, false);
                                    isUpdated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (wifiConnected && owner.isFileCached(cacheItem.fileName)) {
                                    /** Mark as downloaded if the file is present */
                                    owner.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    /** Reset the state if it says downloaded but no file is found */
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                // Both outcomes of a DOWNLOADED state count as a change, even when
                                // the flag is only being confirmed.
                                isUpdated = true;
                            }

                            // The state is read from the record fetched before the updates above,
                            // so a reset made in this iteration is not seen here.
                            CacheItem.CacheState state = cacheItem.state;
                            if (mobileAllowed && state == CacheItem.CacheState.QUEUED) {
                                /** Download queued files that can be cached */
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    owner.audioCacheService.downloadFile(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlaying || !isPlayingItem)) {
                                /* Item isn't playing but its state says playing or streaming, so set it to stopped */
                                owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                isUpdated = true;
                            }
                        }

                        /** Store the player state of the playing item */
                        if (isPlaying && isPlayingItem) {
                            // The playing item's record gets STREAMING or PLAYING while the
                            // service plays, or PAUSED while paused; other player states leave it
                            // as it is.
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                isUpdated = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                isUpdated = true;
                            }
                        }
                    }
                } else {
                    // Without a service there is no playing item, so only the downloaded flag and
                    // the DOWNLOADED state are reconciled.
                    int maxCount = owner.playlist.size();
                    for (int i = 0; i < maxCount && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) continue;

                        String uri = item.uri;

                        if (owner.audioCacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                            if (cacheItem.downloaded) {
                                if (!wifiConnected || !owner.isFileCached(cacheItem.fileName)) {
                                    /** Mark as not downloaded if the file is missing */
                                    owner.audioCacheService.setDownloaded(uri, false);
                                    isUpdated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (wifiConnected && owner.isFileCached(cacheItem.fileName)) {
                                    /** Mark as downloaded if the file is present */
                                    owner.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    /** Reset the state if it says downloaded but no file is found */
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                isUpdated = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }

            // Autoboxed to Boolean for onPostExecute.
            return isUpdated;
        }
    }

    /**
     * True only for the MEDIA_MOUNTED state; read-only or removed storage both count as not
     * mounted.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Expands the refresh action view if the menu item exists. If it does not exist yet,
     * refreshInProgress stays true so onCreateOptionsMenu can call this again once the item has
     * been created.
     */
    private void showRefreshProgress() {
        boolean inProgress = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            inProgress = false;
        }
        refreshInProgress = inProgress;
    }

    /**
     * Collapses the action view when present and always clears the pending flag, so an old request
     * is not replayed by the next menu build.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshInProgress = false;
    }

    /**
     * Update the title, time and play/pause buttons
     * and restart the progress updates while playing.
     */
    private void updateNowPlayingUi() {
        // Does nothing unless the service plays this screen's playlist, so another screen's
        // playback never shows up here.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is only replaced when its view reference is null, which playTrack and
                // onStop arrange. Otherwise broadcasts keep it current.
                if (trackTitleView == null) setTitleText(audioService.getNowPlayingText());

                int pos = audioService.getPosition();
                String timeString = pos != -1 ? TimeFormatter.format(pos) : "0:00";
                setTimeText(timeString);

                // Removing before posting keeps a single pending progress tick. Without it, each
                // call would add another chain that updates the label once a second.
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            // Runs for both branches, so the buttons reflect the service even when it has no
            // track.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * True when both exist and the service's playlist isSameAs the activity's; a null service
     * playlist counts as different.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSameAs(servicePlaylist)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shared preferences file for the shuffle and repeat modes; the list position goes to the
     * activity's own preferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Before Android M writing settings needs no runtime approval, so the check always passes
     * there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = android.provider.Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save
     * the result after expanding. It creates an empty playlist with this screen's name, the
     * resolved shuffle mode and repeat OFF. The reply comes as PLAYLIST_EXPANDED or ERROR, and the
     * refresh progress shows meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio190593.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio190593_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio190593/radio_playlist_102";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = resolvePlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();

        // The new playlist is stored as the manager's current one before the intent is sent.
        Radio190593_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", R.array.Radio190593_track_files);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio190593_track_titles);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio190593_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio190593_track_types);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio190593_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll position. Once both playlist and service exist, it starts any pending
     * auto-play, but only if the service is stopped, or paused on another playlist.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio190593));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Runs after the adapter swap so the saved position refers to the new rows.
        restoreListScroll();

        // Example: launched with AutoPlayTrack 3 while the service plays another playlist, so
        // track 3 does not start; while it is stopped, track 3 plays. Either way the request is
        // dropped. The generic flag is cleared only when a playlist and a service both exist.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean serviceBusy = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceBusy)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) return;
                boolean serviceBusy = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceBusy)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * The saved PLAYLIST_MODE wins. Without it, the mode comes from the current playlist, then
     * from the service, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode resolvePlaylistMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Scrolls to the index saved by saveListState, or to the top when none was saved; nothing
     * happens before the layout manager exists.
     */
    private void restoreListScroll() {
        int firstVisibleItem = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            firstVisibleItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's state name and current index. It does nothing before the layout manager exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstCompleteItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompleteItem == -1) firstCompleteItem = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompleteItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Treats a missing TelephonyManager as a phone, so only a device that reports PHONE_TYPE_NONE
     * counts as having no telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the current playlist in the manager and asks it to write the playlist file; the
     * PLAYLIST_SAVED broadcast that follows is ignored.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio190593.PlaylistManager.action.SAVE", null, this, Radio190593_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio190593_playlist.json");
        Radio190593_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Receives the set-ringtone service's result broadcasts; the handler compares the action with
     * the two expected ones and takes no further action.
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
     * Receive notifications from PlaylistManager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles load, expand, save and error broadcasts from the playlist manager; the new
         * playlist itself is read from Radio190593_PlaylistManager.getCurrentPlaylist, not from
         * the intent.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app385832.Radio190593.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist currentPlaylist;

                // Computed before the playlist field is replaced. The service takes the new
                // playlist only if it had none or was playing the old one. Example: the service is
                // on another screen's playlist, so updateService is false and that playback keeps
                // its own list. A null service also gives false.
                boolean updateService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

                // Repeat is always reset to OFF on load, while shuffle keeps the mode
                // resolvePlaylistMode finds.
                Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode oldShuffleMode = resolvePlaylistMode();

                currentPlaylist = Radio190593_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    // Reconciling first carries the playing index and state into the new object
                    // before the adapter and the service see it.
                    reconcilePlaylists(playlist);

                    refreshPlaylistAdapter();
                    // The loaded playlist, with its reconciled index and modes, is written
                    // straight back to the file.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isPodcast();
                    isRadio();
                    updateNowPlayingUi();

                    // A paused service would otherwise show a steady label after the load, so the
                    // blink is restarted here.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                    isDebugMode();
                }
            } else if ("com.mivorio.dev396765.app385832.Radio190593.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be used, so the playlist is built afresh from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app385832.Radio190593.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same rule as for a loaded playlist: only a service that had no playlist or
                // played the old one receives the expanded one.
                boolean updateService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode oldShuffleMode = resolvePlaylistMode();

                Playlist currentPlaylist = Radio190593_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    reconcilePlaylists(playlist);

                    refreshPlaylistAdapter();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isDebugMode();
                }
                // Runs even when the manager had no playlist to give, so the spinner never stays
                // up.
                hideRefreshProgress();
            } else if ("com.mivorio.dev396765.app385832.Radio190593.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev396765.app385832.Radio190593.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant. Only
                    // ERROR_EXPANDING ends the refresh progress.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives the cache service's broadcasts without acting on them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isDebugMode();
        }
    }

    /**
     * Keeps the player controls in step with the audio service's local broadcasts while the
     * activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another screen's playlist are dropped before the action is read.
            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
                // valueOf throws for a null or unknown state string, so the service must always
                // send the STATE extra.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                switch (playbackState) {
                    case Playing:
                        isPodcast();
                        isRadio();
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        // Playing and Preparing both stop the blink and force the time label
                        // visible, since a tick may have left it hidden.
                        if (blinkTask != null && timeCurrentView != null) {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Only the buttons change; the time label keeps its last value and blinks.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) blinkTask.start();
                        break;
                    // The seek bar is looked up lazily and reset, and the time reads 0:00.
                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTask != null && timeCurrentView != null) {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked on stop unless it already shows the no_track text,
                        // which is then kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    // Takes the new track's text from the service at once instead of waiting for
                    // the now-playing broadcast.
                    case Preparing:
                        if (audioService != null) setTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkTask != null && timeCurrentView != null) {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows, since each row shows the state of its
                // track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
                // The position comes from the SEEK_POSITION extra and defaults to 0 when it is
                // missing.
                int position;
                if (seekBar != null) {
                    position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    isRadio();
                    position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                String displayText = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string. A non-empty text is
                // blanked while the service is stopped and the title holds real text, which
                // matches the Stopped handler.
                if (displayText != null && displayText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        displayText = "";
                    }
                } else {
                    displayText = getString(R.string.no_track);
                }
                setTitleText(displayText);
            } else if ("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
                // Only a non-null message replaces the title.
                String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio190593_activity_title);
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
     * The parent screens come from the activity_000_classes string array.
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
        // Delegates to the shared parentChecker with the material key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code of the write settings screen
        if (requestCode == 50) {
            // Returning from the settings screen: if writing is now allowed and a request is
            // pending, it moves on to the storage step with the stored code and position.
            // Otherwise the pending request is dropped.
            if (canWriteSettings()) {
                if (pendingPermRequest != -1 && pendingPermType != -1) {
                    requestStoragePermissionAndSet(pendingPermRequest, pendingPermType);
                }
            } else {
                pendingPermRequest = -1;
                pendingPermType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int buttonsSwatchColor) {
        // -1 means no toolbar swatch was found; the controls background then stays as it is.
        if (toolbarSwatchColor != -1) {
            toolbarColor = toolbarSwatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        // A buttonsSwatchColor of -1 makes applyToolbarColor fall back to the theme colour.
        applyToolbarColor(buttonsSwatchColor);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // A null view is ignored before getId could be called on it.
        if (v == null) return;

        int id = v.getId();
        // Play always hands the activity's playlist to the service, taking it over from any other
        // screen, and plays the current index, or 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent indexIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                indexIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                indexIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                startService(indexIntent);
                buildAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio190593");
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
            // Previous and next go through the service only when it plays this playlist. Otherwise
            // the local index moves and the list is redrawn, so the highlight follows even though
            // nothing plays.
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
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
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The current mode comes from resolvePlaylistMode, so the stored preference decides
            // which way the toggle goes.
            Playlist.ShuffleMode mode = resolvePlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each click advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a
            // playlist the cycle starts from OFF.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the list position set when the menu was built, and -1 marks entries
        // that are not track entries, which the base class handles.
        int pos = item.getItemId();
        if (pos == -1) return super.onContextItemSelected(item);

        Intent intent;
        // The group id selects the action: 1 to 3 set sounds, 4 shares, 6 shows info, 11 and 12
        // download, 13 cancels, 14 and 15 play, 16 pauses, 17 stops, 18 resets progress, 19
        // deletes. Any other group goes to the base class.
        switch (item.getGroupId()) {
            case 1:
                // The allow flag is checked again here because a menu item can still be chosen
                // after a flag changed. Write-settings comes first, and storage permission follows
                // in requestStoragePermissionAndSet.
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(REQUEST_SET_RINGTONE, pos);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, pos);
                    }
                }
                break;
            case 2:
                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(REQUEST_SET_NOTIFICATION, pos);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, pos);
                    }
                }
                break;
            case 3:
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(REQUEST_SET_ALARM, pos);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM, pos);
                    }
                }
                break;
            case 4:
                if (allowShare) {
                    // intent stays null on every failure path, so the chooser only opens when a
                    // track was found.
                    intent = null;
                    Playlist currentPlaylist = this.playlist;
                    if (currentPlaylist != null) {
                        AudioItem track = currentPlaylist.getItem(pos);
                        if (track != null) {
                            String trackDescription = describeTrack(track);
                            // A track without title or uri still shares a text that names the app.
                            if (trackDescription.length() == 0) {
                                trackDescription = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                            }
                            String text = trackDescription;
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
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
            // The progress dialog's onPrepareDialog starts the fetch for pendingAudioItem, so the
            // item must be set before showDialog.
            case 6:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(pos);
                    if (track != null) {
                        pendingAudioItem = track;
                        showDialog(3);
                    }
                }
                break;
            // Downloads the track and plays it when done. Only tracks that are downloadable and
            // not live streams qualify. A PendingIntent that plays this position through the audio
            // service is passed to the cache service, together with the playlist id, the manager's
            // action prefix and a pending load of the playlist file.
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(pos);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Each PendingIntent takes its own code from RequestCodes.next();
                        // PendingIntents with equal intents and request codes would be treated as
                        // the same one.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;

                        String trackTitle = track.title;
                        Intent contentIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY", null, this, AudioService.class);
                        contentIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", pos);
                        contentIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            contentIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        contentIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX", Radio190593_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            contentIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Radio190593_PlaylistManager.createLoadIntent(this, "Radio190593_playlist.json");
                        // The nested load intent lets the player reload this playlist first when
                        // it no longer holds it.
                        contentIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, contentIntent, 0);

                        if (playIntent != null) {
                            // With a connected cache service the download is requested directly;
                            // otherwise a DOWNLOAD intent with AUTOPLAY true starts the service
                            // and carries the play intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true, playIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
                            buildAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio190593");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download without auto-play, through the connected cache service or through a
            // DOWNLOAD intent when none is connected.
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(pos);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadFile(track.uri);
                        }
                    }
                }
                break;
            // Cancelling needs a connected cache service; without one nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(pos);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            // Both groups play the chosen position, the same way a row click does.
            case 14:
            case 15:
                playTrack(pos);
                buildAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio190593");
                break;
            // Pauses only when the service plays this playlist and the chosen row is its current
            // track; on any other row the item does nothing.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Resets the saved progress of the track to 0. When it is the current track in the
            // service, playback is stopped first. Without a cache service only that stop happens,
            // and the list is redrawn only if a reset happened.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null) audioCacheService.setProgress(playlist.getUri(pos), 0);
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(pos), 0);
                        updated = true;
                    }

                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the cached file through the connected service, or through a DELETE intent
            // when none is connected.
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(pos);
                    if (track != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", track.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteFile(track.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every group handled above reports the item as consumed, even when its checks did
        // nothing.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Taken before any receiver is registered in onStart.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio190593_activity_title);

        // Inflates the radio controls into the stub. NO_ID keeps the stub's own id,
        // music_controls, on the inflated layout, which onToolbarSwatchReady looks up later.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View radioControls = stub.inflate();
            if (radioControls == null) stub.setVisibility(View.GONE);
        }

        // Listeners are attached once here; the lazy lookups elsewhere reuse the cached buttons.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        /**
         * This improve performance if changes in content do
         * not change the layout size of the RecyclerView
         */
        recyclerView.setHasFixedSize(true);

        /**
         * Use a linear layout manager
         */
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; a later recreation starts again at -1 and resolves it anew.
        if (themeId == -1) {
            themeId = AppUtils.getThemeId(this);
        }

        boolean savedTrackInfo = false;
        // Restores the dialog, title and refresh state from the keys written by
        // onSaveInstanceState. A non-null GettingTrackInfo counts as dialog activity for the load
        // age below.
        if (savedInstanceState != null) {
            savedTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = savedTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null) savedTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Setting the restored title here keeps the text in the view and in statusText the
            // same.
            if (statusText != null) setTitleText(statusText);

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Takes AutoPlayTrack only on a fresh start, so recreation does not restart playback;
            // fromNotification is read but not used.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is already loading, no second load is started. Otherwise an expandable
        // playlist is loaded from its file, and a plain one is built from the resource arrays on
        // the spot.
        if (!Radio190593_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio190593_track_types, R.array.Radio190593_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAge = 0;
                // A fresh start accepts a saved file up to one day old (24 * 60 * 60 * 1000 =
                // 86,400,000 ms). With track info showing or being fetched, the age passed is 0.
                if (!showingTrackInfo && !savedTrackInfo) maxAge = 24 * 60 * 60 * 1000;
                startPlaylistLoad(maxAge);
            } else {
                // Without expansion the playlist comes straight from the four resource arrays,
                // with the resolved shuffle mode and repeat OFF, and the adapter is set up at
                // once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio190593/radio_playlist_102";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio190593_track_files, R.array.Radio190593_track_titles, R.array.Radio190593_track_descriptions, R.array.Radio190593_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = resolvePlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start while loading, the expandable flag and the refresh action are
            // worked out again; a restored instance already has them from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio190593_track_types, R.array.Radio190593_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio190593_PlaylistManager.isExpanding(this)) showRefreshProgress();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // The default display is taken from the window manager; a null display leaves
        // displayRotation at -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor for the theme colour until a swatch arrives.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 holds the track info and dialog 3 is the spinner shown while it is fetched;
        // onPrepareDialog fills the first and starts the fetch for the second.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the fetch and removes the dialog. It does so only
                // while a task exists, so a fetch that already reported leaves nothing to undo.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingAudioItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With shareInMenu the share item is always shown in the toolbar with its icon; otherwise
        // it is removed from the menu.
        if (shareInMenu) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for an expandable playlist. A progress request made before
        // the menu existed is replayed here, which also clears refreshInProgress.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) showRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean superReturnVal = super.onCreateOptionsMenu(inflater, menu, true);
        return superReturnVal;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels a running info fetch and drops the service reference so no callback uses a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only items that set handled skip the base class.
        boolean handled = false;
        switch (item.getItemId()) {
            // The list position is saved before expanding, so restoreListScroll can return to it
            // after the new playlist arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                buildAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio190593");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            case R.id.share:
                // Prefers the service's now-playing text, skipping the no_track text, and adds the
                // uri for remote tracks. Without a service track, the playlist's current item is
                // described. Any empty result falls back to naming the app.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem track = playlist.getCurrentItem();
                    shareText = describeTrack(track);
                }
                // Ensures the share sheet never opens with empty text.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            // The shuffle items pass no message, so no toast appears.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Sends stop to the service; the item counts as handled even without a service.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position on every pause, which onCreate's later restoreListScroll uses.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Only fills the view when the dialog is meant to show and the view came from
                // onCreateDialog. Each section below is shown only when its text is non-empty,
                // with its heading and divider hidden together otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    /**
                     * Set the title
                     */
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    /**
                     * Set the artist
                     */
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // An empty artist hides the heading, divider and text together, so no empty
                    // section is left.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }

                    /**
                     * Set the album
                     */
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }

                    /**
                     * Set the year
                     */
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }

                    /**
                     * Set the shoutcast info
                     */
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }

                    /**
                     * Set the description
                     */
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The restored offset is applied in a post, after the text has been
                            // laid out; an immediate scrollTo would be clamped to the empty
                            // height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }

                break;

            case 3:
                // Starts the info fetch for the waiting item. A live stream reads its status page
                // unless its uri matches lastBadHtml. An asset goes through AssetInfoTask and any
                // other track through StreamInfoTask. A missing item just closes the spinner.
                final AudioItem track = pendingAudioItem;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        /**
                         * Live stream: read the stream's status page.
                         */
                        if (isNewBadHtml(track.uri)) {
                            // The task is stored before execute, so the cancel listener can stop
                            // it from the start.
                            pendingAudioItem = track;
                            final TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                                @Override
                                public final void onTrackInfo(StreamInfo streamInfo) {
                                    showTrackInfo(track, streamInfo);
                                }
                            };
                            ShoutcastInfoTask streamTask = new ShoutcastInfoTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(track.uri);
                        } else {
                            // A known uri shows its track info at once, with only its title and
                            // description.
                            showTrackInfo(track, StreamInfo.empty());
                        }
                    } else {
                        pendingAudioItem = track;
                        // Shared by the asset and stream tasks. Success shows the item's own tags;
                        // failure or empty info only closes the spinner.
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo info) {
                                // The shared empty instance counts as a failed read, so no dialog
                                // opens with blank tags.
                                if (info == StreamInfo.empty()) {
                                    onError(null);
                                    return;
                                }
                                trackInfoTask = null;
                                pendingAudioItem = null;

                                // The result may come from a worker thread, so removing the
                                // spinner and showing dialog 2 are posted to the handler.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);

                                            trackInfoTitle = track.title;
                                            trackInfoArtist = track.artist;
                                            trackInfoAlbum = track.album;
                                            trackInfoYear = track.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = track.description;
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            Radio190593.this.showDialog(2);
                                        }
                                    });
                                }
                            }

                            // Drops the task and item before removing the spinner, so the cancel
                            // listener has nothing left to cancel.
                            public void onError(final String errorMessage) {
                                trackInfoTask = null;
                                pendingAudioItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        };

                        // Asset paths are taken relative to the playlist folder; openFd can throw
                        // IOException for a missing or compressed asset.
                        if (track.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String fileName = track.uri;
                                String basePath = playlist != null ? playlist.folder : null;
                                // Example: folder radio and uri a.mp3 give radio/a.mp3. A null or
                                // empty folder leaves the uri unchanged.
                                if (basePath != null && !"".equals(basePath)) fileName = basePath + "/" + fileName;
                                AssetFileDescriptor fd = getAssets().openFd(fileName);
                                assetTask.execute(fd);
                            } catch (IOException e) {
                                // On failure the fetch state is cleared and the spinner removed,
                                // the same way onError does it.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingAudioItem = null;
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
                            // Remote or file tracks read their tags from the uri in the
                            // background.
                            StreamInfoTask tagTask = new StreamInfoTask(callback);
                            trackInfoTask = tagTask;
                            tagTask.execute(track.uri);
                        }
                    }
                } else {
                    // A recreated spinner with no pending item closes at once, and the case is
                    // logged to analytics.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each request code sets its own sound type for the stored position, and only when the
        // first permission was granted. Unknown codes go to the base class.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    trySetAsSound(pendingPermType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    trySetAsSound(pendingPermType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    trySetAsSound(pendingPermType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, so a later grant cannot set a stale
        // track.
        pendingPermRequest = -1;
        pendingPermType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Coming back to an expandable playlist refreshes the ad and follows the manager's last
        // status. EXPANDED expands again, and SAVED reloads the file at up to one day old (60 * 60
        // * 24 * 1000 = 86,400,000 ms).
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio190593_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Any other status leaves the playlist as it is.
                startPlaylistLoad(60 * 60 * 24 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Sets the flag before delegating; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);

        // The pending item is written only when present, so a missing key in onCreate means no
        // fetch was running.
        if (pendingAudioItem != null) {
            outstate.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        outstate.putString("LastBad7Html", lastBadHtml);
        outstate.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read only while the dialog is up; otherwise the last stored value
        // is saved with the other fields.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outstate.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outstate.putString("TrackInfoTitle", trackInfoTitle);
        outstate.putString("TrackInfoAlbum", trackInfoAlbum);
        outstate.putString("TrackInfoArtist", trackInfoArtist);
        outstate.putString("TrackInfoYear", trackInfoYear);
        outstate.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outstate.putString("TrackInfoDescription", trackInfoDescription);

        // These flags let onCreate and onCreateOptionsMenu restore the refresh action and its
        // progress.
        outstate.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outstate.putBoolean("NeedRefreshAction", refreshNeeded);
        outstate.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outstate.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read on every start, so a changed preference applies without recreation.
        preferredPlayerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action; the guard keeps a second bind from being requested while
        // one is pending or active.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, which onStop
        // restores, so each is registered at most once per start.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            AudioServiceReceiver receiver = new AudioServiceReceiver();
            audioServiceReceiver = receiver;
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(receiver, intentFilter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            SetRingtoneReceiver receiver = new SetRingtoneReceiver();
            setRingtoneReceiver = receiver;
            if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(receiver, intentFilter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app385832.Radio190593.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio190593.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio190593.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio190593.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio190593.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            PlaylistManagerReceiver receiver = new PlaylistManagerReceiver();
            playlistManagerReceiver = receiver;
            if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(receiver, intentFilter);
        }

        // Refreshes the controls at once when the service was already connected; otherwise
        // onServiceConnected does it.
        updateNowPlayingUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves the expandable playlist unless the manager is already saving or expanding it.
        if (playlistExpandable && !Radio190593_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds whether or not the connection has completed, then clears both flags so onStart
        // binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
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

        // The blink and the progress updates restart when the service connects again.
        if (blinkTask != null) {
            blinkTask.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Nulling the title and seek bar forces fresh lookups. With the title null, the next
        // updateNowPlayingUi copies the service's text again.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh view and clears the pending flag when the activity stops.
        hideRefreshProgress();
    }

    @Override
    protected void setContentView() {
        // Every screen of this kind shares the audio_main layout; the radio controls are put into
        // its stub in onCreate.
        setContentView(R.layout.audio_main);
    }
}
