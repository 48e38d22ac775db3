/*
 * Shows a radio station list, plays it through a bound AudioService, and keeps the screen in step
 * with the service through local broadcasts. onCreate either builds the playlist straight from
 * resource arrays or asks the playlist manager service to load or expand it.
 * PlaylistManagerReceiver then installs the result in `playlist`, hands it to the audio service
 * and refreshes the adapter. onStart binds the audio service and registers the three receivers,
 * and onStop undoes both, so the service fields and the UI only track playback between those
 * calls. Buttons and the context menu send action intents to the services. Track info runs through
 * dialogs 2 and 3 with background fetch tasks. Setting a sound keeps the requested type and row in
 * `pendingPermissionType`/`pendingTrackIndex` while system permission screens are shown.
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

public class Radio71284 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {

    /**
     * Starting icon tint; applyToolbarColor overwrites it from the toolbar theme in onCreate and
     * again whenever onToolbarSwatchReady reports a color.
     */
    private int toolbarColor = -536870913; // The current color of the toolbar icons
    private int toolbarTextColor = -536870913; // The current color of the toolbar text
    /**
     * Set only by onToolbarSwatchReady when the swatch is not -1, and painted onto the music
     * controls background there.
     */
    private int toolbarSwatch; // The toolbar background color
    /**
     * onStart binds only when this and bindRequested are both false, and onStop unbinds when
     * either is true and then clears both, so the two flags must change together.
     */
    private boolean audioBound = false;  // True if the audio service was bound to
    /**
     * Also set by playTrack when it binds, so a second bind is not issued from onStart while the
     * first connection is still pending.
     */
    private boolean bindRequested = false;  // True if the audio service has been asked to start and bind to us
    private AudioService audioService;  // Our AudioService (null when not bound)
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean ringtoneEnabled = false; // True if the ringtone option should be displayed
    private boolean notificationEnabled = false; // True if the notification sound option should be displayed
    private boolean alarmEnabled = false; // True if the alarm sound option should be displayed
    private boolean shareItemEnabled = true; // True if the share option should be displayed in the context menu
    private boolean shareActionEnabled = true; // True if a share button should be displayed in the options menu
    /**
     * Set by cacheConnection on connect and cleared on disconnect; callers test audioCacheService
     * for null rather than this flag.
     */
    private boolean cacheBound;  // True if the cache service was bound to
    private AudioCacheService audioCacheService;  // Our AudioCacheService (null when not bound)
    /**
     * Cancelled and dropped in onStop so a reconciliation pass does not outlive the visible
     * screen.
     */
    private CacheSyncTask cacheSyncTask;  // Task for doing cache syncing
    /**
     * Saved in onSaveInstanceState and restored in onCreate; the receivers compare it with the
     * no_track string to decide whether a stopped player should blank the title.
     */
    private String statusText;  // The current audio status text. Mirrors trackTitleView.
    private View trackInfoView;  // Layout for the track info dialog, inflated from audio_track_info.xml.
    /**
     * Set by showTrackInfo and cleared by the dialog's OK or cancel; when restored as true,
     * onCreate loads the playlist with a maximum age of 0 instead of one day.
     */
    boolean showingTrackInfo;  // True if the track info dialog is being shown to the user.
    /**
     * Captured from the dialog's ScrollView when state is saved and re-applied by a posted
     * scrollTo in onPrepareDialog, after the view has been laid out.
     */
    int trackInfoScrollY;  // The ScrollView of the track info dialog's scroll position
    /**
     * -1 means not yet resolved; onCreate fills it from AppUtils, and share falls back to the app
     * name for this theme.
     */
    int themeId = -1;
    String trackInfoTitle;  // Text for the track title (if available)
    String trackInfoArtist;  // Text for the artist (if available)
    String trackInfoAlbum;  // Text for the album (if available)
    String trackInfoYear;  // Text for the year (if available)
    String trackInfoShoutcast;  // Text for the Shoutcast or Icecast data, if available
    String trackInfoDescription;  // Long text description (if available)
    /**
     * Written before showDialog(3) so that onPrepareDialog can start the fetch for it; cleared by
     * showTrackInfo, the progress dialog's cancel, a failed asset open and onDestroy. A saved
     * value makes onCreate skip the normal playlist load.
     */
    AudioItem pendingTrackItem;  // The track that is still being fetch-ed, if any.
    /**
     * The fetch in flight for dialog 3; the progress dialog's cancel listener and onDestroy cancel
     * it with interruption allowed.
     */
    TrackInfoTask trackInfoTask;  // The task that is in the process of fetching info for the track.
    /**
     * Compared with a stream URI by isNewBadHtml, which decides whether a live stream's statistics
     * are fetched; it is carried across recreation in the saved state.
     */
    volatile String lastBadHtml;  // The last 7.html response that was not valid
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private boolean startProgressWhenReady; // True if the refresh button showRefreshAction() was called
                                            // before it finished being added to the screen.
    private boolean needRefresh; // True if the refresh button should be created.
    /**
     * Set when the system asks for a retained instance and cleared again in onPause.
     */
    private boolean retainingInstance; // True if holding things so they can be retrieved by the system in onCreate()
    /**
     * Replaced by the playlist manager broadcasts and, in onServiceConnected, by the service's own
     * instance when both describe the same playlist, so both sides then move one shared cursor.
     */
    private Playlist playlist; // The current playlist
    /**
     * -1 means nothing pending; 1, 2 and 3 select ringtone, notification and alarm, and the same
     * number doubles as the storage-permission request code.
     */
    private int pendingPermissionType = -1;  // The type of permission that needs to be granted in order to set a ringtone
    /**
     * Playlist row the pending sound request applies to; -1 when nothing is pending. It is cleared
     * together with pendingPermissionType.
     */
    private int pendingTrackIndex = -1;  // The index of the item to be set as a ringtone if permissions are met
    private TrackInfoTask cacheJob;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * One Toast reused by showToast, so a new mode message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * Asks for track 0 to start once both the playlist and the service exist; onCreate resets it
     * to false, and refreshList and onServiceConnected clear it after acting.
     */
    private boolean pendingAutoPlay;
    /**
     * Filled from the "AutoPlayTrack" extra only on a fresh start, so recreation does not replay
     * it; whichever of refreshList or onServiceConnected first has both playlist and service
     * consumes it.
     */
    private int autoPlayTrackIndex = -1;
    private static boolean initialized = true;
    /**
     * True when the resource arrays describe a playlist that the manager service must expand; it
     * decides between async loading and building the list in place, and enables saving in onStop
     * and reloading in onRestart.
     */
    private boolean playlistExpandable;  // True if the playlist can be expanded when loading
    /**
     * Flipped on each blink tick, so the time label alternates between visible and invisible while
     * paused.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Built when the activity is constructed, so its looper is the main one; task callbacks post
     * dialog changes through it.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    // Format a text label for a given track
    private String formatTrackLabel(AudioItem audioItem) {
        // Builds "title (artist, album, year)", dropping any empty part; with title "Song", no
        // artist, album "Live" and year "1999" the result is "Song (Live, 1999)".
        String label = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean showArtist = (artist != null && artist.length() > 0);
                boolean showAlbum = (album != null && album.length() > 0);
                boolean showYear = (year != null && year.length() > 0);
                if (showArtist || showAlbum || showYear) {
                    title += " (";
                    if (showArtist) {
                        title += artist;
                        if (showAlbum) title += ", " + album;
                        if (showYear) title += ", " + year;
                    }
                    else {
                        if (showAlbum) {
                            title += album;
                            if (showYear) title += ", " + year;
                        }
                        else if (showYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                label = title;
                // Remote items also carry their URI after a space, so a shared label lets the
                // receiver open the stream.
                if (audioItem.isRemote()) {
                    if (label.length() > 0)
                        label += " ";
                    label += audioItem.uri;
                }
            }
            else {
                // With no title the URI stands alone; with neither title nor URI the label stays
                // empty.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0)
                    label = audioItem.uri;
            }
        }

        // Only a non-empty label is wrapped in the listening_to text; an empty result tells share
        // callers to substitute the app name.
        return label.length() > 0 ? getString(R.string.listening_to, label) : "";
    }

    // Set the ringtone if permission is granted, otherwise request it.
    private void setSoundWithPermission(int type, int trackNum) {
        // Stored first because the confirm dialog, the permission callback and onActivityResult
        // all read these fields rather than the arguments.
        pendingPermissionType = type;
        pendingTrackIndex = trackNum;

        // Setting a sound needs write access to external storage in addition to the write-settings
        // access checked by the caller.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // When the platform says an explanation is due, a confirm dialog is shown first; OK
            // requests the permission, and Cancel or dismissal clears the pending request.
            if (showRationale) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int buttonSelected) {
                        switch (buttonSelected) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request permission to write to external storage
                                ActivityCompat.requestPermissions(Radio71284.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionType);
                                break;
                            default:
                                // showConfirmDialog passes this listener to both buttons, so any
                                // button other than OK lands here and abandons the request.
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                // Nothing is started here; the outcome arrives in onRequestPermissionsResult with
                // pendingPermissionType as its request code.
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else {
                // Permission is not granted and should not be shown -- just request it
                // Request permission to write to external storage
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        }
        else {
            // Permission is already granted
            switch (type) {
                // Maps the request type to the RingtoneManager type; type 2, for example, starts a
                // notification-sound change for row trackNum.
                case 1:
                    startSetRingtone(trackNum, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(trackNum, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(trackNum, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Cleared because no permission callback will follow when the permission was already
            // held.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    // Load the playlist asynchronously
    private void loadPlaylist(long maxAgeMillis) {
        // Asks Radio71284_PlaylistManager to read the saved JSON playlist, passing maxAgeMillis
        // through; the answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED, or as
        // PLAYLIST_NOT_LOADED, which starts an expansion.
        Intent loadIntent = new Intent("com.mivorio.dev396765.app385832.Radio71284.PlaylistManager.action.LOAD", null,
                this, Radio71284_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71284_playlist.json");
        loadIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    // Show track information in a dialog
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Cleared before anything else, so the progress dialog's cancel listener and onDestroy no
        // longer see a fetch in flight.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            // Called from a fetch task's listener, so the dialog work is posted to the handler
            // created with the activity.
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);  // Track info progress dialog
                    // Null info and the shared StreamInfo.empty() value both mean no statistics;
                    // the dialog then shows only the item's title and description.
                    if (info != null && info != StreamInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        // When the stream reports a song, the dialog title becomes the station
                        // title, a blank line, then the song.
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
                        // Five lines joined by the platform line separator: online or offline
                        // (status not 0 means online), current and unique listeners, peak, maximum
                        // and bitrate.
                        String infoText =
                                getString(
                                        info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                        + newline + getString(
                                        R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                        + newline + getString(
                                        R.string.metadata_peak_listeners, info.peakListeners)
                                        + newline + getString(
                                        R.string.metadata_max_listeners, info.maxListeners)
                                        + newline + getString(
                                        R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = infoText;
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Streams carry no tag data here, so these are emptied and onPrepareDialog
                    // hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts at the top instead of at the previous item's scroll
                    // position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog creates dialog 2 once through onCreateDialog, and onPrepareDialog
                    // refills it from the fields above each time it is shown.
                    showDialog(2);  // Track info dialog
                    // The analytics label is chosen from isNewBadHtml on the item's URI.
                    boolean badHtml = isNewBadHtml(item.uri);
                    String status = badHtml ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackEvent("Radio", "Show Track Info", status);
                }
            });
        }
    }

    // Set the shuffle mode
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The screen's playlist and the service's playlist can be different objects, so both are
        // set.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist audioPlaylist;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        else {
            audioPlaylist = null;
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
        }
        // Persisted under PLAYLIST_MODE, which getShuffleMode reads before anything else; the enum
        // name is stored so that valueOf can read it back.
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Options-menu callers pass null, so only the shuffle indicator button produces a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Set the repeat mode
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service is told through its setter rather than by editing its playlist directly.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Persisted under REPEAT_MODE; the playlist receivers and the playlist builders in this
        // class set repeat to OFF rather than reading this value.
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons, so listeners tell them apart by BUTTON_POSITIVE; the
        // cancel listener covers Back and outside taps, which fire no button.
        android.support.v7.app.AlertDialog alert = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        alert.show();
    }

    private void updatePlayPauseButtons(boolean showPause) {
        // Pause is offered only while the service holds this screen's playlist, so playback of
        // another screen's list shows Play here; exactly one of the two buttons is visible.
        showPause = showPause && isPlaylistActive();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    // Handle a click on the play button
    @Override
    public void onClick(final View view) {
        // Clicks arrive from the play, pause and stop buttons wired in onCreate; the other ids are
        // handled here as well.
        if (view == null) { return; }

        int id = view.getId();

        // Play hands the current playlist to the service and starts at its current index, or 0
        // when no playlist exists; nothing happens while the service is unbound.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                // Create the intent to tell the AudioService to start playing the current position
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio71284");
            }
        }
        else if (id == R.id.pause) {
            // Pause and stop need a bound service; the service class and action strings come from
            // the instance itself.
            if (audioService != null) {
                // Create the intent to tell the AudioService to pause
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                // Create the intent to tell the AudioService to stop
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // When the service holds this playlist, the service moves; otherwise only the local
            // cursor moves and the list is redrawn to show the new current row.
            if (isPlaylistActive()) {
                // Create the intent to tell the AudioService to move to the previous track
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlaylistActive()) {
                // Create the intent to tell the AudioService to move to the next track
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL switches to SEQUENTIAL, so the button works as an
            // on/off toggle.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // A null playlist or repeat mode counts as OFF, and each press steps OFF to ONE_TRACK
            // to ALL_TRACKS and back to OFF.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                default:
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A fetch in progress is saved as a parcelable, so onCreate can tell that the dialog flow
        // was interrupted and skip the normal playlist reload.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while dialog 2 is up and its view has been inflated;
        // otherwise the last stored value is written.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Reselect an item after the screen returns from asking for Write Settings permission
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from requestWriteSettings; a grant resumes the sound change only
        // if both pending values survived, and a refusal drops them.
        switch (requestCode) {
            case 50:  // Write settings request
                // Check for permission
                if (canWriteSettings()) {
                    // Permission granted - set the sound
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                    }
                }
                else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        // The superclass sees every result, including the one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Create the list's context menu and apply modifications
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry's item id carries the row position and its group id carries the action, which
        // onContextItemSelected decodes; an invalid position adds nothing.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Track info is offered only when the row resolves to an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony, which startSetRingtone checks again.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareItemEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

        }
    }

    // Handle a context menu selection
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Check which menu item was selected
        int position = item.getItemId();
        // The position is read from the item id set in onCreateTrackContextMenu, and -1 is passed
        // straight to the superclass.
        if (position != -1) {
            switch (item.getGroupId()) {
                // Only the item is recorded here; the fetch itself starts in onPrepareDialog(3).
                case 6:  // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            showDialog(3);  // Track info progress dialog
                        }
                    }
                    break;
                case 1:  // Set ringtone
                    // With write-settings access the storage-permission step runs next; without it
                    // the system settings page is requested first, and onActivityResult resumes
                    // the flow.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, position);
                        }
                        else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                case 2:  // Set notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, position);
                        }
                        else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                case 3:  // Set alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, position);
                        }
                        else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                case 4:  // Share
                    if (shareItemEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // Create a share intent with track info
                                String text = formatTrackLabel(audioItem);
                                // An empty label, for an item with neither title nor URI, falls
                                // back to "listening to" plus the app name for this theme.
                                if (text.length() == 0) {
                                    String accentLabel = AppUtils.getAppName(this, themeId);
                                    text = getString(R.string.listening_to, accentLabel);
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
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
                case 11:  // Download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Download-and-play is limited to downloadable items that are not live
                        // streams.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Two fresh request codes keep this PendingIntent and the nested
                            // playlist one from matching, and so being merged with, other
                            // PendingIntents of this app.
                            int requestCode = RequestCodes.next();
                            // Local copy that shadows the field for the rest of this case.
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;

                            // Create the intent to be launched after the file is saved
                            Intent autoPlayIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY", null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", position);
                            autoPlayIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                autoPlayIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", playlist.id);
                            }
                            autoPlayIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX", Radio71284_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                autoPlayIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", title);
                            }
                            // Get the Intent that can be used to retrieve the playlist later, if needed
                            Intent playlistIntent = Radio71284_PlaylistManager.createLoadIntent(
                                    this, "Radio71284_playlist.json");
                            // Embeds a PendingIntent that reloads this screen's playlist file, so
                            // the play request carries a way to rebuild the playlist it refers to.
                            autoPlayIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));

                            // The play intent is wrapped for the cache service to fire once the
                            // file is saved; it carries the track index, player type 3, playlist
                            // id, manager prefix and title.
                            PendingIntent autoPlayPendingIntent = PendingIntent.getService(
                                    this, requestCode, autoPlayIntent, 0);
                            if (autoPlayPendingIntent != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with the same autoplay intent starts the service, so both
                                // paths end in playback.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, autoPlayPendingIntent);
                                }
                                else {
                                    // Start the service that will save the file
                                    Intent downloadIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio71284");
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:  // Download to the cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Plain caching uses the same eligibility check as download-and-play, with
                        // AUTOPLAY false on the intent path.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            Intent intent = null;
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
                            }
                            else {
                                audioCacheService.downloadFile(audioItem.uri);
                            }
                            if (intent != null) {
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:  // Cancel a download
                    // Cancelling a download works only through a bound cache service; with none
                    // bound this case does nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both start playback of the chosen row.
                case 14:
                case 15:  // Play
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio71284");
                    break;
                case 16:  // Pause
                    if (audioService != null) {
                        // Pause applies only when the service holds this playlist and the chosen
                        // row is its current track; auto-start is turned off first.
                        boolean sameTrack = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (sameTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:  // Stop
                    if (audioService != null) {
                        boolean sameTrack = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (sameTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:  // Stop and reset the position
                    if (audioService != null && playlist != null) {
                        boolean sameTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        // Group 18 stops the current track and resets its saved progress to 0 in
                        // the cache; for any other row only the progress reset happens, and only
                        // with a bound cache service.
                        boolean cacheChanged = false;
                        if (sameTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            cacheChanged = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            cacheChanged = true;
                        }
                        // Rows show cache progress, so the list is redrawn only when a reset was
                        // issued.
                        if (cacheChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:  // Delete a downloaded file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            Intent intent = null;
                            // Deletion goes straight to a bound cache service, or through a DELETE
                            // intent when none is bound.
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                            }
                            else {
                                audioCacheService.deleteFile(audioItem.uri);
                            }
                            if (intent != null) {
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every recognised group reports the selection as handled, including cases whose
            // guards let nothing happen.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    // Start the progress spinner action
    private void showRefreshAction() {
        // Before the options menu exists there is no item to expand, so the request is recorded
        // and onCreateOptionsMenu replays it.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    // Stop the progress spinner action
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        // Cleared even when there is no item, so a later menu rebuild does not restart the
        // spinner.
        startProgressWhenReady = false;
    }

    // Apply a toolbar color (overriding the default color)
    // A value of -1 causes it to be determined from the toolbar theme
    private void applyToolbarColor(int color) {
        // -1 takes the primary color of the toolbar theme; if the theme attribute resolves to 0,
        // the previous toolbarColor is kept.
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                Context themeStyle = ThemeUtils.getThemedContext(this, toolbarThemeId);
                toolbarColor = ThemeUtils.getPrimaryColor(themeStyle);
            }
        }
        else {
            toolbarColor = color;
        }

        // The text color starts as the icon color and is replaced by the theme's secondary color
        // when the toolbar theme exists.
        toolbarTextColor = toolbarColor;

        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            Context themeStyle = ThemeUtils.getThemedContext(this, toolbarThemeId);
            toolbarTextColor = ThemeUtils.getSecondaryColor(themeStyle, toolbarColor);
        }

        // The play, pause and stop icons and the title and time texts are all tinted with
        // toolbarColor; views not found are skipped.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(toolbarColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(toolbarColor);
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    }

    // Initiate setting the given audio item as a ringtone, if possible.
    // This function is not called unless we have permission to write settings.
    private void startSetRingtone(int position, int type) {
        // The checks run in this order: storage mounted, playlist present, valid row, not a live
        // stream, telephony for ringtones; each failure shows a toast naming the sound type.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (audioItem != null) {
                // Live streams have no file that could become a sound.
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG)
                            .show();
                    return;
                }

                // Without telephony a ringtone cannot be set. (Let them try for other types.)
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    // Only ringtones need telephony; notification and alarm sounds still proceed
                    // on devices without it.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // The item, the playlist folder and the type go to SetRingtoneService, which
                // reports back with the broadcasts registered in onStart.
                Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                ringtoneIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", audioItem);
                ringtoneIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                ringtoneIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", type);
                startService(ringtoneIntent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    // Get the display name for a ringtone type
    private String getSoundTypeName(int type) {
        int resId;
        // Alarm is checked first; ringtone and notification are mapped in the switch, and any
        // other type throws IllegalArgumentException.
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        }
        else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    // A broadcast receiver for the SetRingtoneService
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered in onStart for the ringtone-set and error actions and unregistered in
            // onStop.
            String action = intent.getAction();
            if (!"com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev396765.app385832.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private void setTimeText(String text) {
        // The view is looked up lazily and cached; if the layout lacks it, the text is dropped
        // silently.
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    private void playTrack(int position) {
        // The cursor moves even when the service is absent, so a later Play press starts from this
        // row.
        if (playlist != null)
            playlist.setCurrentIndex(position);

        // The item is taken from the adapter rather than the playlist; nothing is sent unless both
        // an item and a bound service exist.
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;

        if (adapter != null)
            audioItem = (AudioItem) adapter.getItem(position);

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);  // We will only do this if the selected item is available
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes updateNowPlaying rewrite the title from the
            // service.
            trackTitleView = null;

            // If the connection was lost, the play intent is also used to rebind, and
            // onServiceConnected syncs the screen; otherwise the screen syncs now.
            if (!audioBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateNowPlaying();
            }
        }
    }

    private void setTrackTitle(String text) {
        // statusText is kept equal to the shown title so that it can be saved and compared.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    // Stop blinking the time and leave it visible
    private void stopTimeBlink() {
        // The blinker may have left the label invisible mid-cycle, so stopping also forces it
        // visible.
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    // Start blinking the time
    private void startTimeBlink() {
        // Blinking starts when Paused arrives and stops on Preparing, Stopped, Playing and onStop.
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    // Receive messages from the audio service
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this screen's playlist, so another
            // screen's playback leaves this UI untouched.
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name; an absent or unknown name makes valueOf
                // throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the service's now-playing text, the pause button and a zero
                    // position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    // Stopped resets the position and blanks the title unless it already reads
                    // no_track.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused shows Play and blinks the time to mark the frozen position.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Rows show playback state, so the list is redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null)
                {
                    // A missing position extra counts as 0; without a seek bar only the time text
                    // updates.
                    int seekPosition = 0;
                    seekPosition = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", seekPosition);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition = 0;
                    seekPosition = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a non-empty text while the service is stopped
                // blanks the title instead, unless the title already reads no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
                // Only errors that carry a message replace the title.
                String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Hand the given playlist to the audio service, keeping its current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both a service and a new playlist are required; when the service has no playlist yet,
        // the new one is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                // Cursor carry-over happens only when the service's playlist differs from the
                // current one; if it is not even the same playlist as the new one, the service
                // keeps what it has and nothing is handed over.
                if (!audioPlaylist.matches(playlist)) {
                    if (!audioPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The index is recomputed when it is -1 or no longer points at what the
                    // service plays, first by item and then by URI; if the playing item moved from
                    // row 4 to row 5 in the new list, 5 is used.
                    int trackIndex = audioPlaylist.getCurrentIndex();
                    // Replace the current index with one pulled from the new playlist
                    if (trackIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    // An index the new playlist cannot hold leaves its own cursor unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The playback state is copied so the new rows show the same playing or paused
                // marker.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // Receive messages from the PlaylistManager service
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app385832.Radio71284.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced, so it compares the service's list with
                // the old one, or finds the service without any list.
                boolean autoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio71284_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // A loaded list takes repeat OFF and the stored shuffle mode, is handed to the
                    // service, is redrawn and is saved back through the manager.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    // savePlaylist also makes this list the manager's current playlist.
                    savePlaylist();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    // After a reload onto a paused service the time must blink again, since the
                    // views were just rebuilt.
                    if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            }
            else if ("com.mivorio.dev396765.app385832.Radio71284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so it is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev396765.app385832.Radio71284.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The expanded list is installed as with a load, but not saved here, because the
                // expand request already asked the manager to save.
                boolean autoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Radio71284_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops whether or not an expanded playlist was available.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev396765.app385832.Radio71284.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev396765.app385832.Radio71284.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Only ERROR_EXPANDING stops the spinner; an unknown status name makes valueOf
                    // throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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

    private static boolean isExternalStorageMounted() {
        // Anything other than MEDIA_MOUNTED, including read-only media, counts as unavailable.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE rules it
        // out.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        // Below API 23 there is no runtime write-settings permission, so access is assumed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The stored preference wins; otherwise the screen's playlist, then the service, then
        // SEQUENTIAL. A stored name that is not an enum constant makes valueOf throw.
        String savedMode = getAudioPrefs().getString("PLAYLIST_MODE", null);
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

    private SharedPreferences getAudioPrefs() {
        // The same file that setShuffleMode and setRepeatMode write.
        return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", Context.MODE_PRIVATE);
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved, or 0 when none is fully visible; the playback
            // state and current track are stored beside it.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            // getPreferences is private to this screen, unlike the audio preferences file.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);  // Preferences specific to this screen
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);  // Preferences specific to this screen
        if (prefs != null) {
            // Only the list position is restored, and only once the layout manager exists.
            int position =
                    prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker, with the "material" key.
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

    private void updateNowPlaying() {
        // Nothing is synced unless the service holds this playlist.
        if (audioService != null && isPlaylistActive()) {
            // Sync ourselves with the current state
            if (audioService.hasTrack()) {
                // The title is written only after the cached view was dropped (first use,
                // playTrack or onStop), so an error or status text already shown is not
                // overwritten.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // A position of -1 from the service shows as 0:00.
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing before posting keeps at most one updater queued on this view,
                    // ticking once a second.
                    timeCurrentView.removeCallbacks(positionUpdater);
                    timeCurrentView.postDelayed(positionUpdater, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Handle a click on a track
    @Override
    public void onTrackClick(int index) {
        // Negative indexes, as for a row no longer bound, are ignored.
        if (index < 0) return;

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio71284");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio71284_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts are used for both sending and receiving with the services.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio71284_activity_title);

        // Inflate the radio controls, if not already done
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The controls stub is inflated with the radio layout; setInflatedId(NO_ID) leaves the
        // inflated root with the id from its own layout.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                // Inflate did nothing - set invisible
                viewStub.setVisibility(View.GONE);
            }
        }

        // The three control buttons route their clicks to onClick.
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

        // The list view must exist; refreshList, playTrack and the receivers use it without null
        // checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1)
            themeId = AppUtils.getThemeId(this);

        boolean skipPlaylistLoad;
        // A visible track info dialog or an interrupted fetch marks this as a dialog restore,
        // which changes the maximum age passed to loadPlaylist.
        if (savedInstanceState != null) {
            skipPlaylistLoad = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = skipPlaylistLoad;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                skipPlaylistLoad = true;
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
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            skipPlaylistLoad = false;
        }

        // Check if we got a command to immediately play an item
        Intent intent = getIntent();
        if (intent != null) {
            // Auto-play is read only on a fresh start, so a rotation does not restart the track.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // Restore the state of the playlist
        if (!Radio71284_PlaylistManager.isBusyLoading(this)) {
            // When the manager is idle, an expandable playlist is loaded in the background and
            // announced by broadcast; otherwise it is built at once from the four resource arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio71284_track_types, R.array.Radio71284_track_files);
            if (playlistExpandable) {
                needRefresh = true;  // This can only happen if we are not restoring
                // A normal start accepts a saved playlist up to one day old; a dialog restore
                // passes 0.
                loadPlaylist(!showingTrackInfo && !skipPlaylistLoad ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // A fixed name ties the built list to this screen, so isSameAs comparisons with
                // the service's list can match.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio71284/radio_playlist_32";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Radio71284_track_files,
                        R.array.Radio71284_track_titles,
                        R.array.Radio71284_track_descriptions,
                        R.array.Radio71284_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }
        else {
            // While the manager is still busy, no second load is started; the flags are recomputed
            // on a fresh start, and the spinner shows if an expansion is running so that its
            // broadcast can stop it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio71284_track_types, R.array.Radio71284_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio71284_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout containerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, containerLayout);

        // Remember initial rotation value
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The display may be missing, in which case lastRotation stays -1.
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 applies the toolbar theme's colors until a palette swatch arrives.
        applyToolbarColor(-1);  // Use the default from the toolbar theme
    }

    private void expandPlaylist() {
        // Expand the playlist on a background thread
        Intent expandIntent = new Intent("com.mivorio.dev396765.app385832.Radio71284.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio71284_PlaylistManager.class);
        // The manager is seeded with a playlist carrying this screen's name, modes and owner, then
        // fills it from the four resource arrays passed as extras.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio71284/radio_playlist_32";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio71284_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", R.array.Radio71284_track_files);
        expandIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio71284_track_titles);
        expandIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio71284_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio71284_track_types);
        expandIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71284_playlist.json");
        // The manager is asked to save once expansion finishes, which is why the PLAYLIST_EXPANDED
        // handler does not save.
        expandIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
        showRefreshAction();
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev396765.app385832.Radio71284.PlaylistManager.action.SAVE", null,
                this, Radio71284_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71284_playlist.json");
        // The manager saves its current playlist, so that must be set before the intent starts.
        Radio71284_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Update the shared playlist and refresh the UI to reflect the current playlist
    private void refreshList() {
        // Called before onCreate finishes building the list, this would do nothing.
        if (recyclerView == null)
            return;

        // The adapter is created once; later refreshes only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new TrackListAdapter(this, this, this, this.playlist,
                            R.layout.audio_list_row_radio71284));
        }
        else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Called after a refresh, this puts the list back where saveScrollPosition left it.
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // Auto-play starts only when the service is stopped, or paused on a different
            // playlist, so a paused track of this list is not restarted; the index is consumed in
            // every case.
            if (autoPlayTrackIndex >= 0) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else if (pendingAutoPlay) {
                // The same condition applies to a pending auto-play, which starts from track 0.
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
            }
            else {
                // Nothing to auto-play, so the flag is left as it is.
                return;
            }

            pendingAutoPlay = false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share action is pinned to the toolbar with its own icon; when disabled it is
        // removed.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when expansion is possible, and a spinner requested before
        // the menu existed is started now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            // Clearing the reference makes later spinner calls only record the flag.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Inflation is done here, and the superclass receives the inflater and the true flag for
        // its own handling.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved first because refreshList restores it after the
                // expansion.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio71284");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share: {
                String trackLabel = "";
                // A loaded service supplies the shared text, with the remote URI appended;
                // otherwise the local current item is formatted; the app name is the last
                // fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        trackLabel = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (trackLabel.length() > 0) {
                            trackLabel += " ";
                        }
                        trackLabel += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // This branch runs only when no service track exists and the local playlist
                    // has a current index.
                    AudioItem audioItem = playlist.getCurrentItem();
                    trackLabel = formatTrackLabel(audioItem);
                }

                if (trackLabel.length() == 0) {
                    String accentLabel = AppUtils.getAppName(this, themeId);
                    trackLabel = getString(R.string.listening_to, accentLabel);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    // Create the intent to tell the AudioService to stop
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // Shuffle entries leave handled false, so the superclass also receives these ids.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat entries count as handled only when a playlist exists; otherwise the
                // superclass gets them.
                if (playlist != null) { setRepeatMode(Playlist.RepeatMode.OFF, null); handled = true; }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) { setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null); handled = true; }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) { setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null); handled = true; }
                break;
            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                break;
        }

        // Anything not handled here goes to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    // Dialog 2 shows the track info, dialog 3 the progress while the info is fetched
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {
            // Dialog 2 inflates its view once and keeps it in trackInfoView; its content is filled
            // on each show by onPrepareDialog.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView);
                dialog = dialogBuilder
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog stops it being recreated and filled after a
                                // configuration change.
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
            case 3:
                // Dialog 3 is an indeterminate progress dialog; canceling it cancels the fetch and
                // removes the dialog, so the next request builds a new one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // If no task is stored, as while an asset failure is being handled,
                        // cancelling only closes the dialog.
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
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2:
                // Each section's heading, divider line and text share one visibility, shown only
                // when its text is non-empty; the title falls back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    // Title
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Artist
                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }

                    // Album
                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }

                    // Year
                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }

                    // Shoutcast and Icecast
                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);  // This can include Shoutcast or Icecast data
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }

                    // Description
                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is restored only when the description is shown, and is
                            // posted because the view is not laid out yet.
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
                    }
                    else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // Dialog 3 starts a fetch each time it is prepared; without a pending item it
                // closes itself and logs the case.
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem; // So we remember it when the asynchronous task completes
                    // Live streams have statistics fetched only when isNewBadHtml accepts the URI;
                    // otherwise the dialog opens at once with empty info.
                    if (item.type.isLiveStream())
                    {
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackItem = item;
                            TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(StreamInfo info) {
                                    showTrackInfo(item, info);
                                }
                            };
                            ShoutcastInfoTask infoTask = new ShoutcastInfoTask(callback);
                            trackInfoTask = infoTask;
                            infoTask.execute(item.uri);
                        }
                        else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else
                    {
                        pendingTrackItem = item;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo info) {
                                showTrackInfo(item, info);
                            }
                        };
                        // Asset items are read through a file descriptor; with playlist folder
                        // "radio" and URI "a.mp3" the asset opened is "radio/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask infoTask = new AssetInfoTask(callback);
                            trackInfoTask = infoTask;
                            try {
                                String assetUri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    assetUri = folder + "/" + assetUri;
                                }
                                infoTask.execute(getAssets().openFd(assetUri));
                            }
                            catch (IOException e) {
                                // A failed open clears the fetch state and posts the removal of
                                // the progress dialog, so no info dialog follows.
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
                        }
                        else {
                            // Other items have their info fetched from the URI by StreamInfoTask.
                            StreamInfoTask infoTask = new StreamInfoTask(callback);
                            trackInfoTask = infoTask;
                            infoTask.execute(item.uri);
                        }
                    }
                }
                else {
                    // Posted rather than called directly, because this runs inside the dialog's
                    // own preparation.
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
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout containerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, containerLayout);
    }

    @Override
    public void onDestroy() {
        // The fetch is cancelled and the service reference dropped, so nothing on this instance
        // keeps them.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    // Handle the user's response to the permissions dialog
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound type from setSoundWithPermission, and a grant applies to
        // pendingTrackIndex.
        switch (requestCode) {
            case 1:  // Ringtone
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:  // Notification sound
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:  // Alarm sound
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Pending values are cleared after any result, granted or not, and also after codes passed
        // to the superclass.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    // Request permission to write to the settings
    private void requestWriteSettings(int type, int position) {
        // Stored so onActivityResult can resume with the same type and row once the user returns
        // from settings.
        pendingPermissionType = type;
        pendingTrackIndex = position;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int buttonSelected) {
                switch (buttonSelected) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens this package's write-settings page with request code 50, which
                        // onActivityResult handles.
                        writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
                        startActivityForResult(writeSettingsIntent, 50);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };

        // Cancel and dismissal both abandon the pending request.
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    private boolean isPlaylistActive() {
        // The common gate: the service is bound and holds a playlist that isSameAs this screen's
        // one.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the system asks to retain the instance across a configuration change; onPause
        // resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // Empty messages are ignored, and the lazily created Toast is reused for every
            // message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return, only expandable playlists are resynced: a manager status of EXPANDED
        // re-expands, SAVED reloads with a one-day maximum age, and other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio71284_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Expand the playlist on a background thread
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is reread on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with a START action and player type 3; BIND_AUTO_CREATE creates the service if it
        // is not running.
        if (!audioBound && !bindRequested) {
            // Wait for the service to start and then bind to it
            bindRequested = true;

            Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Receive messages from the AudioService
        if (audioServiceReceiver == null) {
            // Receivers are registered only when null, and onStop nulls them after unregistering,
            // so each start registers them once.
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

        // Receive messages from the SetRingtoneService
        if (ringtoneReceiver == null) {
            // The ringtone service's success and error broadcasts.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Receive messages from the PlaylistManager
        if (playlistReceiver == null) {
            // All five playlist manager broadcasts go to one receiver, which switches on the
            // action.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app385832.Radio71284.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio71284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio71284.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio71284.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio71284.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Make sure we are synced with the audio service
        updateNowPlaying();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saved on every pause, so returning to the screen or refreshing the list keeps the
        // position.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist
        if (playlistExpandable && !Radio71284_PlaylistManager.isSaving(this)) {
            // Saves only expandable playlists, and only when the manager is not already saving.
            savePlaylist();
        }

        // The running reconciliation pass is cancelled.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A pending bind counts too, so unbind runs whenever a bind was issued.
        if (audioBound || bindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            bindRequested = false;
        }

        // Receivers are unregistered so that broadcasts reach no views while the screen is
        // stopped.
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

        // Blinking and the once-a-second position updates stop, so no callbacks run while the
        // screen is hidden.
        stopTimeBlink();
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(positionUpdater);
        }

        // Dropping the cached views makes setTrackTitle and updateNowPlaying look them up again on
        // the next start.
        trackTitleView = null;
        seekBar = null;
        // Also clears startProgressWhenReady, so no stale spinner reappears.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int color) {
        // A swatch of -1 leaves the controls background alone; the color is passed on in every
        // case, where -1 means the theme default.
        if (swatch != -1) {
            toolbarSwatch = swatch;

            LinearLayout indicatorsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (indicatorsLayout != null) {
                indicatorsLayout.setBackgroundColor(toolbarSwatch);
            }
        }

        applyToolbarColor(color);
    }

    // A broadcast receiver for the AudioCacheService
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private boolean isNewBadHtml(String uri) {
        // True when the URI is non-null and differs from lastBadHtml; a null URI gives false.
        return uri != null && !uri.equals(lastBadHtml);
    }

    final class CacheSyncTask extends AsyncTask {
        Radio71284 radio;

        @Override
        protected final Object doInBackground(Object[] args) {
            // Checks each playlist item's cache record against the file on disk and the current
            // item's playback state, and returns whether anything changed so that onPostExecute
            // redraws.
            Boolean changed = Boolean.valueOf(false);
            Playlist playlist = radio.playlist;

            if (playlist != null && radio.audioCacheService != null) {
                // The first NetworkState result decides whether a cached file can count as
                // available, and the second whether queued downloads start.
                boolean hasWiFi = NetworkState.isStorageReadable();
                boolean hasMobile = NetworkState.isConnected();

                if (radio.audioService != null) {
                    boolean sameTrack = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // When the service holds another playlist, comparing against AudioItem.empty()
                    // keeps every row from counting as current.
                    AudioItem currentItem = sameTrack ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    // The loop also stops as soon as the task is cancelled.
                    for (int i = 0, playlistSize = radio.playlist.size(); i < playlistSize && !isCancelled(); i++) {
                        AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        boolean current = audioItem.isSameAs(currentItem);
                        if (radio.audioCacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
                            // A record flagged as downloaded whose file is missing or unreadable
                            // loses the flag.
                            if (cacheItem.downloaded) {
                                boolean available = hasWiFi && radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!available) {
                                    radio.audioCacheService.setDownloaded(uri, false);
                                    changed = Boolean.valueOf(true);
                                }
                            } else {
                                // A record in DOWNLOADED state without the flag gets the flag if
                                // the file is there, and is reset to NONE otherwise.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean available = hasWiFi && radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (available) {
                                        radio.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = Boolean.valueOf(true);
                                }
                            }

                            CacheItem.CacheState status = cacheItem.state;
                            // Queued items start downloading only when the second network check
                            // passes and the item is downloadable and not live.
                            if (hasMobile && status == CacheItem.CacheState.QUEUED) {
                                boolean isDownloadable = audioItem.isDownloadable() && !audioItem.type.isLiveStream();
                                if (isDownloadable) {
                                    radio.audioCacheService.downloadFile(audioItem.uri);
                                }
                            } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                // A record still marked playing or streaming is set to STOPPED
                                // unless it is the service's current item.
                                boolean stop = !sameTrack || !current;
                                if (stop) {
                                    radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = Boolean.valueOf(true);
                                }
                            }
                        }
                        // The current item's state follows the service: streaming or playing,
                        // paused, or, when stopped, no update.
                        if (sameTrack && current) {
                            AudioCacheService service = radio.audioCacheService;
                            CacheItem.CacheState newState;
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else if (radio.audioService.isPaused()) {
                                newState = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }

                            service.setStatus(uri, newState);
                            changed = Boolean.valueOf(true);
                        }
                    }
                } else {
                    // Without a bound service, only the disk checks run.
                    for (int i = 0, playlistSize = radio.playlist.size(); i < playlistSize && !isCancelled(); i++) {
                        AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        if (radio.audioCacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
                            if (cacheItem.downloaded) {
                                boolean available = hasWiFi && radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!available) {
                                    radio.audioCacheService.setDownloaded(uri, false);
                                    changed = Boolean.valueOf(true);
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean available = hasWiFi && radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (available) {
                                        radio.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = Boolean.valueOf(true);
                                }
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // The list is redrawn only when the pass was not cancelled and something changed.
            if (!isCancelled() && changed) {
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Each tick flips the time label's visibility, so the label blinks while playback is paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Re-posts itself every 1000 ms while the service plays, on the seek bar when present,
     * otherwise on the time view; a position of -1 shows 0:00.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                }
                else
                {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                        setTimeText(TimeFormatter.format(seekPosition));
                    else
                        setTimeText("0:00");
                    if (audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(positionUpdater, 1000);
                    }
                }
            }
        }
    };

    /** Defines callbacks for audio service binding, passed to bindService() */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Cast the IBinder and get the AudioService instance
            ServiceBinder binder = (ServiceBinder) service;
            // The service instance is taken from the reference held by the binder.
            audioService = (AudioService) binder.serviceRef.get();
            audioBound = true;

            // Sync ourselves with the current state
            updateNowPlaying();

            // Returning to a paused track of this playlist resumes the blinking.
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            // When the service already holds this playlist, its instance is adopted so both sides
            // share one cursor; when it holds none or an empty one, this screen's list is handed
            // over.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (playlist.isSameAs(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // An explicit auto-play index wins over pendingAutoPlay and clears both.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingAutoPlay = false;
                    return;
                }
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            audioBound = false;
        }
    };

    /** Defines callbacks for cache service binding, passed to bindService() */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Cast the IBinder and get the AudioCacheService instance
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // The cache service is pointed at the shared cache file, and this screen's own cache
            // file name is passed to requestMergeAndDelete.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Radio71284_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache job reference is dropped along with the binding.
            cacheJob = null;
        }
    };
}
