/*
 * Shows a radio playlist as a scrolling list with play, pause and stop controls, and drives a
 * bound AudioService by sending it action intents while listening to its local broadcasts. The
 * playlist is either built in place from resource arrays or, when Playlist.isExpandable says so,
 * loaded or expanded by Radio71297_PlaylistManager; the manager's result broadcasts replace the
 * playlist and pass it to the service through syncServicePlaylist. onStart binds the service and
 * registers the receivers, and onStop saves, unbinds and unregisters, so service callbacks reach
 * this screen only between those two calls. Context-menu actions set ringtones through a chain of
 * write-settings and storage permission steps that carry the request in pendingRequestCode and
 * pendingTrackIndex. They also show track info through two managed dialogs: a progress dialog
 * whose preparation starts a lookup task, and then an info dialog filled from the trackInfo
 * fields.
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

public class Radio71297 extends MivorioActivity implements View.OnClickListener,
        TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {
    private static boolean enabled = true;

    /**
     * One ParentChecker instance is shared by every instance of this activity; isParentReachable
     * asks it about this activity with the "material" key.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
        // Saved instance state keys
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * Key for the pending AudioItem parcelable. onCreate treats its presence as a sign that track
     * info was in progress, which changes the max age passed to loadPlaylist.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Key for lastBadHtml, the uri of the last live stream whose info lookup came back null or
     * empty. Saving it lets a recreated activity keep skipping the network lookup for that same
     * stream.
     */
    private static final String LAST_BAD_7_HTML = "LastBad7Html";

        // Preferences keys
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Both preference keys are stored in the file returned by getPrefs and hold enum names.
     * getRepeatMode and getShuffleMode turn the names back into enums with valueOf, so only exact
     * constant names may be written under them.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * The list this screen shows and hands to the audio service. It is null until onCreate builds
     * it or a PlaylistManager broadcast delivers it. It is replaced by the service's own instance
     * when the service already holds the same playlist on connect.
     */
    private Playlist playlist;
    /**
     * Last text passed to setTrackTitle, even when the title view was missing. It is saved in the
     * bundle, restored in onCreate, and compared with the no_track string to decide whether a
     * stopped state should blank the title.
     */
    private String statusText;
    private AudioCache trackLoadTask;

    /**
     * Ids used with showDialog, onCreateDialog and onPrepareDialog. DIALOG_GETTING_TRACK_INFO is
     * shown first, and its preparation leads to DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * -1 means the theme has not been resolved yet; onCreate fills it from AppUtils.getThemeId.
     * The share fallback passes it to AppUtils.getAppName.
     */
    int themeId = -1;
    /**
     * Last toolbar swatch color other than -1, painted onto the music_controls background by
     * onToolbarSwatchReady.
     */
    private int toolbarColor;

        /**
         * The implementation of the BroadcastReceiver for receiving broadcast
         * Intents from the Audio Service.
         */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Every broadcast is dropped unless the service is playing this very playlist, so events
         * about a different playlist never touch this screen's title, time or buttons.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
                // The extra must hold an exact PlaybackState constant name: Enum.valueOf throws
                // for a null or unknown name, and nothing here catches it.
                String state = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Stopped resets the seek bar and the time to 0:00, shows the play button,
                    // ends any pause blinking, and clears the title unless it is the no_track
                    // message.
                    case Stopped:
                        // seekBar is set to null in onStop, so after a restart it has to be looked
                        // up again before it can be reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        // The blink timer toggles the time view between visible and invisible, so
                        // stopping it could leave the time hidden; visibility is forced back each
                        // time the timer is stopped.
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The no_track message is kept, but any other status, such as a
                        // listening_to line or an error message, is blanked once playback stops.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                       break;
                    // Playing refreshes the title and time through updateNowPlaying, which also
                    // schedules the once-a-second progressUpdater, and swaps the play button for
                    // pause.
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                       break;
                    // While paused, the play button comes back and the blink timer makes the
                    // elapsed time flash.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                       break;
                    // Preparing takes the title from the service, shows the pause button because
                    // playback is about to start, and resets position and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // After any state broadcast the whole list is rebound so the rows reflect the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when missing. It drives the seek bar when one
                // is present, and the formatted time text in both branches.
                if(seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty now-playing text shows the no_track message. Otherwise, if
                // the service is stopped and the title is not the no_track message, the title is
                // blanked. For example, stopped with the status "Listening to X" gives "".
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
                // A null error message leaves the current title untouched.
                String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

        /**
         * Builds the "now playing" message for the specified AudioItem
         *
         * @param audioItem - The AudioItem being played.
         * @return - The formatted message.
         */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The optional parts keep the order artist, album, year and are joined by ", ".
                // With only an album and a year the result is "Song (Album, Year)", and with no
                // optional part it is the bare title.
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText = title + " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                } else {
                    nowPlayingText = title;
                }
                if (audioItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else {
                // An item without a title falls back to its uri alone, with no metadata and no
                // parentheses. An empty or null uri leaves the result at "".
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        // A non-empty result is wrapped in the listening_to format; with no part available it
        // is "".
        return(nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "");
    }

        /**
         * Checks for storage permissions before attempting to set a
         * ringtone, notification sound, or alarm sound.  If the permission
         * is not available and an explanation is needed, a dialog is displayed.
         *
         * @param requestCode - The permission request code.
         * @param trackIndex - The index of the track of interest.
         */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Records the request first, so it survives the permission round trip. When storage permission
     * is already granted, the ringtone is set at once. When the system asks for a rationale, a
     * confirm dialog is shown first; otherwise the system request is made directly. The answer
     * arrives in onRequestPermissionsResult under the same request code.
     */
    private void requestStoragePermissionThenSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClickListener =
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // The request uses the field pendingRequestCode as it stands at click
                            // time, not the method parameter.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio71297.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            // Cancel, and any other button value, drop the pending request so a
                            // later permission result cannot apply an old track index.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                // Dismissing the dialog with back or an outside tap also drops the pending
                // request, just like the negative button.
                DialogInterface.OnCancelListener onCancelListener =
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                String dialogText = getString(R.string.file_save_permission_request);
                showConfirmDialog(dialogText, onClickListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission is already held: the request code is mapped to the matching
            // RingtoneManager type. An unknown code sets nothing, but the pending fields are still
            // reset.
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

        /**
         * Asks the user to grant the WRITE_SETTINGS permission before
         * setting a ringtone, notification sound, or alarm sound.
         *
         * @param requestCode - The pending permission request code.
         * @param trackIndex -The index of the track of interest.
         */
    private void requestWriteSettingsThenSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener onClickListener =
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI names this app's package explicitly; the system screen
                        // toggles the write-settings grant for whatever package this URI names.
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener =
                new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        String dialogText = getString(R.string.write_settings_permission_request);
        showConfirmDialog(dialogText, onClickListener, onCancelListener);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). The cancel listener covers dismissal without a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

        /**
         * Called when the user has responded to a permissions request.
         *
         * @param requestCode - The request code for the original request.
         * @param permissions - The permissions of interest.
         * @param grantResults - The permissions results.
         */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions,
            int[] grantResults) {
                // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            // Each ringtone request code sets the sound only when the first grant result is
            // PERMISSION_GRANTED; empty result arrays, which come from a cancelled request, set
            // nothing. The track comes from pendingTrackIndex because the system callback carries
            // no track.
            case REQUEST_SET_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_SET_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_SET_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending fields are reset after every result, including request codes passed on to
        // the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

        /**
         * Asks the PlaylistManager to load the saved playlist.
         *
         * @param maxAge - The maximum allowed age of the playlist in
         *      milliseconds.
         */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71297.PlaylistManager.action.LOAD",
                null, this, Radio71297_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71297_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
            // Start the PlaylistManager with the intent.
        startService(intent);
    }

        /**
         * Handles "context menu" (a.k.a. "long click") interactions on the
         * list view.
         *
         * @param item - The MenuItem selected.
         *
         * @return - True if the context menu item was handled, otherwise
         *      the result of super.onContextItemSelected().
         */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateTrackContextMenu adds each entry with the row position as item id and the action
        // as group id, so the item id here is the track index.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return(super.onContextItemSelected(item));
        }
        Intent intent = null;
        switch(item.getGroupId()) {
        // Groups 1 to 3 set a ringtone, a notification sound or an alarm sound. Write-settings
        // access is checked first (always true below Android M); only when it is held does the
        // flow go on to the storage permission step.
        case 1: {
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermissionThenSet(REQUEST_SET_RINGTONE, trackIndex);
                } else {
                    requestWriteSettingsThenSet(REQUEST_SET_RINGTONE, trackIndex);
                }
            }
            break;
        }
        case 2: {
            if (notificationSoundEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermissionThenSet(REQUEST_SET_NOTIFICATION, trackIndex);
                } else {
                    requestWriteSettingsThenSet(REQUEST_SET_NOTIFICATION, trackIndex);
                }
            }
            break;
        }
        case 3: {
            if (alarmSoundEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermissionThenSet(REQUEST_SET_ALARM, trackIndex);
                } else {
                    requestWriteSettingsThenSet(REQUEST_SET_ALARM, trackIndex);
                }
            }
            break;
        }
        // Shares a text/plain message built from the selected track. An item with no title and no
        // uri gives an empty text, so it falls back to listening_to with the app name; a missing
        // playlist or item shows a toast and sends nothing.
        case 4: {
            if (shareEnabled) {
                if(playlist != null ) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if(track != null) {
                            // Add a message to be sent as text (and/or email)
                        String message = buildNowPlayingText(track);
                        if (message.length() == 0) {
                            String appName = AppUtils.getAppName(Radio71297.this, themeId);
                            message = getString(R.string.listening_to, appName);
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                    } else {
                        Toast.makeText(Radio71297.this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Radio71297.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
        }
        // Only records the item and shows the progress dialog; onPrepareDialog for that dialog
        // starts the actual info lookup.
        case TRACK_INFO_MENU_ID: {
            if(playlist != null ) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if(audioItem != null) {
                    pendingTrackItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            break;
        }
        // Download-then-play is allowed only for downloadable tracks that are not live streams. It
        // builds a PLAY intent for the AudioService carrying the index, player type 3, playlist
        // id, manager prefix and optional title. That intent is wrapped in a PendingIntent which
        // the cache service fires once the download completes.
        case DOWNLOAD_AND_PLAY_MENU_ID: {
            if(playlist != null ) {
                AudioItem track = playlist.getItem(trackIndex);
                if(track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Define the intent that will actually start playing
                        // the audio.
                    int requestCode = RequestCodes.next();
                    Playlist currentPlaylist = playlist;
                    String title = track.title;
                    Intent playIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY",
                            null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                    }
                    playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio71297_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", title);
                    }
                        // Define the intent to be sent to the Playlist Manager
                        // to load the playlist for the AudioService.
                    Intent loadIntent = Radio71297_PlaylistManager.createLoadIntent(this, "Radio71297_playlist.json");
                    // Nested in the play intent is a PendingIntent for a PlaylistManager load of
                    // the same playlist file, for use on the AudioService side of the play
                    // request.
                    playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(),
                            loadIntent, 0));
                    PendingIntent playerIntent = PendingIntent.getService(
                            this, requestCode, playIntent, 0);
                    if (playerIntent != null) {
                            // Start the play process (downloading will start first).
                        if(audioCacheService != null) {
                            audioCacheService.download(track.uri,
                                false, true, playerIntent);
                        } else {
                            intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", playerIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio71297");
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        }
        // Same eligibility check as download-and-play, but with autoplay off, so the file is only
        // cached for later.
        case DOWNLOAD_ON_LATER_PLAY_MENU_ID: {
            if(playlist != null ) {
                AudioItem track = playlist.getItem(trackIndex);
                if(track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                    if(audioCacheService == null) {
                        intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", track.uri);
                        intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
                        startService(intent);
                    } else {
                        audioCacheService.downloadFile(track.uri);
                    }
                }
            }
            break;
        }
        // Cancelling needs a bound cache service; without one this entry does nothing.
        case UNDOWNLOAD_ON_LATER_PLAY_MENU_ID: {
            if(playlist != null && audioCacheService != null) {
                AudioItem track = playlist.getItem(trackIndex);
                if(track != null) {
                    audioCacheService.cancelDownload(track.uri);
                }
            }
            break;
        }
        // Both play entries use playTrack, which plays by playlist index whether or not the file
        // is cached.
        case PLAY_MENU_ID:
        case PLAY_FROM_CACHE_MENU_ID: {
            playTrack(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio71297");
            break;
        }
        // Pause and stop act only when the service is playing this playlist and the chosen row is
        // its current track, so a long press on another row cannot interrupt playback.
        case PAUSE_MENU_ID: {
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            break;
        }
        case STOP_MENU_ID: {
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            break;
        }
        // Needs a bound audio service even for rows that are not playing. The current track is
        // stopped before its cache progress is reset to 0. Any other row only has its progress
        // reset, and only when the cache service is bound; the list is redrawn when either path
        // ran.
        case REMOVE_DOWNLOADED_MENU_ID: {
            if (audioService != null && playlist != null) {
                boolean cacheChanged = false;
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    audioService.stopPlayback();
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                    }
                    cacheChanged = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                    cacheChanged = true;
                }
                if (cacheChanged) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        }
        // Deletes the cached file for the track, directly through the bound cache service or with
        // a DELETE intent that starts the service.
        case DELETE_DOWNLOADED_MENU_ID: {
            if(playlist != null ) {
                AudioItem track = playlist.getItem(trackIndex);
                if(track != null) {
                    if(audioCacheService == null) {
                        intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", track.uri);
                        startService(intent);
                    } else {
                        audioCacheService.deleteFile(track.uri);
                    }
                }
            }
            break;
        }
        // Unknown groups go to the superclass. Every known group returns true below, even when a
        // disabled flag or missing service made it do nothing.
        default: {
            return(super.onContextItemSelected(item));
        }
        }
        return true;
    }

        /**
         * Called when the user has responded to a settings permission request.
         *
         * @param requestCode - The request code when the settings permission
         *      was initiated.
         * @param resultCode - The activity result code.
         * @param data - The activity response intent.
         */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is ignored and the grant is checked again, because the settings screen
        // can return without saying whether access was allowed. With access and a pending request,
        // the storage step runs next; otherwise the pending request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            boolean canWriteSettings = canWriteSettings();
            if (canWriteSettings) {
                if(pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                    // The ringtone was not set, so clear the pending data.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

        /**
         * Handles click events from the audio controls at the bottom of this activity.
         *
         * @param view the View pressed by the user.
         */
    @Override
    public void onClick(final View view) {
        // Dispatches by view id across the transport buttons and the shuffle and repeat
        // indicators. A null view is ignored.
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        Intent intent = null;
        if (viewId == R.id.play) {
            // Play hands this playlist to the service, then sends the play action with the
            // playlist's current index (0 when there is no playlist). Nothing happens before the
            // service is bound.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = (playlist == null) ? 0 : playlist.getCurrentIndex();
                intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();

                Analytics.trackEvent("Radio", "Play", "Radio71297");
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, persists the choice and shows the matching
            // toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
		    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF on each tap, with a
		    // toast for each new mode.
		    Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(
                        R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(
                        R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(
                        R.string.repeat_is_off));
				break;
			default:
				break;
			}
        }
    }

    /**
     * Builds the long-press menu only for valid positions. Track info appears when the item
     * exists, and each feature entry appears when its flag is on; the ringtone entry also needs
     * phone hardware. With the flags as initialised in this class, only track info and share are
     * added.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(TRACK_INFO_MENU_ID, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneHardware()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

        /**
         * The implementation of the BroadcastReceiver for receiving broadcast
         * Intents from the Audio Cache Service.
         */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

        /**
         * Called when the activity is first created.  Sets up all the UI
         * controls.
         *
         * @param savedInstanceState - Bundle containing the activity's previous
         * state, null if this activity has never existed.
         */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // broadcastManager must be set here because onStart, which always follows onCreate,
        // registers the receivers through it.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio71297_activity_title);

            // Now inflate the "now playing" view.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The controls layout is inflated into the music_controls stub. With NO_ID as the inflated
        // id, the inflated root keeps the id given in the layout file.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View controlsView = stub.inflate();
            if (controlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The transport buttons live in the inflated controls layout, so they can only be found
        // after the stub has been inflated.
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

        // recyclerView is assumed to exist from here on; several methods dereference it without a
        // null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppUtils.getThemeId(this);
        }

            // Restore any saved state.
        boolean trackInfoShowing;
        // The local trackInfoShowing is true when the dialog was showing or an info lookup was
        // pending at save time. It selects the playlist max age below.
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoShowing;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);

            // A saved pending item means the progress dialog was up. The restored managed dialog
            // goes through onPrepareDialog again and restarts the lookup with this item.
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                trackInfoShowing = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // Restoring through setTrackTitle shows the text and also writes it back to
            // statusText.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);

            playlistIsExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoShowing = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play track is read only on a fresh launch. A recreated activity uses -1, so
            // a rotation does not start the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(AUTO_PLAY_TRACK_EXTRA, -1) : -1;
            intent.getBooleanExtra(FROM_NOTIFICATION_EXTRA, false);
        }
        startPlayOnLoad = false;

        // When no load is running, an expandable playlist is loaded through the manager and the
        // result arrives by broadcast. A fixed one is built at once from the resource arrays and
        // shown; its repeat mode starts OFF and its shuffle mode comes from getShuffleMode.
        if (!Radio71297_PlaylistManager.isLoading(this)) {
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Radio71297_track_types,
                    R.array.Radio71297_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                    // Accept any saved playlist when track info is being shown,
                    // otherwise only one that is less than a day old.
                loadPlaylist(((showingTrackInfo || trackInfoShowing) ?
                        0 : DAY_IN_MILLISECONDS));
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Radio71297/radio_playlist_44";
                Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.fromResources(this, R.array.Radio71297_track_files,
                    R.array.Radio71297_track_titles,
                    R.array.Radio71297_track_descriptions,
                    R.array.Radio71297_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // A load is already running: a fresh start still works out expandability, while a
            // restored instance keeps the flags from the bundle. The refresh spinner is started if
            // the manager is expanding.
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Radio71297_track_types,
                        R.array.Radio71297_track_files);
            }
            if (Radio71297_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

            // Audio controls should control the music-stream volume at all times.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The current display rotation is stored in lastRotation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyToolbarColors derive the accent from the toolbar theme;
        // onToolbarSwatchReady later calls it again with the swatch accent.
        applyToolbarColors(-1);
    }

        /**
         * Creates the "Track Info" dialog or the progress dialog shown while
         * the track info is being retrieved.
         *
         * @param id - The dialog id.
         * @return - The dialog.
         */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed-dialog factory. The info dialog's view is kept in trackInfoView so
        // onPrepareDialog can fill it and onSaveInstanceState can read its scroll position.
        Dialog dialog = null;
        switch (id) {
            // OK and cancel both clear showingTrackInfo, so the dialog is not treated as open when
            // state is next saved.
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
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
                }).create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops a running lookup, drops the pending item and removes the
                // dialog, so the next showDialog builds a fresh one. With no task running, cancel
                // only closes the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return(dialog);
    }

        /**
         * Handles the creation of the options menu.  The Refresh menu item is
         * kept only when the playlist needs a refresh action.
         *
         * @param menu The options menu.
         *
         * @return the result of the base class menu creation.
         */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // When sharing is enabled, the share item is forced onto the toolbar with its icon;
        // otherwise it is removed.
        boolean result = false;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept and remembered only for expandable playlists. If a spinner was
        // requested before the menu existed, it is started now that the item is available.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady == true) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        result = super.onCreateOptionsMenu(inflater, menu, true);
        return(result);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad into the same layout when a delayed ad load is signalled.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

        /**
         * Performs clean-up just before the Activity is destroyed.
         */
    @Override
    public void onDestroy() {

        // Cancels any info lookup and drops the pending item and the service reference, so late
        // callbacks find no work to resume.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

        /**
         * Handles user interactions with the options menu.
         *
         * @param item The selected menu item.
         * @return true if the selected menu item was processed.
         */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item sets handled and returns true. The shuffle items never set handled, so
        // they also reach the superclass, as do repeat items chosen while there is no playlist.
        Intent intent = null;
        boolean handled = false;

        switch (item.getItemId()) {
        // This item only shows a no_current_track toast.
        case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            handled = true;
            break;
        }
        // The scroll position is saved before expanding so refreshPlaylistView can restore it when
        // the PLAYLIST_EXPANDED broadcast arrives.
        case R.id.refresh: {
            handled = true;
            saveScrollPosition();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            Analytics.trackEvent("Radio", "Refresh", "Radio71297");
            Analytics.trackEvent("Radio", "Refresh", null);
            break;
        }
        case R.id.share: {
            String message = "";
            // When the service has any track, its now-playing text is shared (unless it is the
            // no_track text), plus the uri for remote items, whichever playlist the service holds.
            // Otherwise the message is built from this playlist's current item.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, title);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += audioItem.uri;
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
            }
            // Both paths can produce an empty message, for example a service text equal to
            // no_track with a local item, so the app-name line is the fallback.
            if (message.length() == 0) {
                String appName = AppUtils.getAppName(Radio71297.this, themeId);
                message = getString(R.string.listening_to, appName);
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
            startActivity(intent);
            handled = true;
            break;
        }
        case R.id.repeat_mode_all: {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
        }
        case R.id.repeat_mode_single: {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
        }
        case R.id.repeat_mode_off:
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
        // Shuffle menu choices pass no message, so no toast appears, unlike the indicator button.
        case R.id.shuffle_mode_on: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            break;
        }
        case R.id.shuffle_mode_off: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            break;
        }
        // Sends the stop action when the service is bound, and counts as handled either way.
        case R.id.stop: {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        }
        }
        if(!handled) {
            return(super.onOptionsItemSelected(item));
        }
        return(true);
    }

        /**
         * Called when this activity is being paused.  Saves the position of the
         * first visible item of the list.
         */
    @Override
    public void onPause() {
        // Saves the first fully visible row so refreshPlaylistView can scroll back to it, and
        // clears configChanging, which onRetainCustomNonConfigurationInstance sets.
        super.onPause();
        saveScrollPosition();
        configChanging = false;
    }

        /**
         * Called right before a dialog is displayed.
         *
         * @param id - The id of the dialog being displayed.
         * @param dialog - The dialog instance.
         */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Fills the info dialog from the trackInfo fields on each showing. Every optional section
        // (heading, rule and text) becomes visible only when its field is non-empty and is
        // otherwise removed from layout with GONE.
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_TRACK_INFO:
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // A null or empty title shows the track_has_no_title string instead of a blank
                    // line.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleTextView.setText(trackInfoTitle);
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has been laid out;
                        // scrolling before layout would have no content height to move through.
                        // trackInfoScrollY is read when the post runs.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
            break;
        // Preparing the progress dialog starts the lookup for the pending item. Live streams use
        // ShoutcastInfoTask unless the uri equals lastBadHtml, in which case an empty result is
        // shown at once. Other items use an asset or stream task.
        case DIALOG_GETTING_TRACK_INFO:
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastBad(item.uri)) {
                            // Start the stream info task.
                        pendingTrackItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo info) {
                                // A null or empty result marks this uri as bad, so the next info
                                // request for it skips the network lookup and goes straight to the
                                // empty display.
                                if (info == null || info == StreamInfo.empty()) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, info);
                            }
                        };
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(StreamInfo info) {
                            // This listener reads the fields of info directly, so the asset and
                            // stream tasks must deliver a non-null StreamInfo.
                            final String title = info.title, artist = info.artist, album = info.album, year = info.year;
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        // An empty or null title from the lookup falls back to the
                                        // item's own title. Artist, album and year are taken as
                                        // returned, and the stream statistics section stays blank.
                                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    // Asset paths get the playlist folder in front when it is set: folder "radio"
                    // and uri "a.mp3" open "radio/a.mp3". If openFd fails, the task and pending
                    // item are cleared and the progress dialog is removed.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item there is nothing to look up, so the progress dialog is
                // removed by a post and an error event is logged.
                if (handler != null) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    };
                    handler.post(runnable);
                }
                Analytics.trackEvent("Radio", "Show Track Info", "Error " +
                        "(AudioItem null)");
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = false;

        result = super.onPrepareOptionsMenu(menu);
        return(result);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists react on restart: the ad is refreshed, an EXPANDED status
        // triggers a new expansion, and a SAVED status reloads a saved playlist no older than a
        // day.
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio71297_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DAY_IN_MILLISECONDS);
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
         * Marks that the activity is being recreated for a configuration change.
         */
        @Override
        public Object onRetainCustomNonConfigurationInstance() {
            // configChanging stays true from here until the next onPause.
            configChanging = true;
            return super.onRetainCustomNonConfigurationInstance();
        }

        /**
         * Saves the track info dialog and playlist state.
         *
         * @param outState - The bundle to save.
         */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the dialog, playlist-loading and title state that onCreate reads back under the
        // same keys.
        super.onSaveInstanceState(outState);

            // The pendingTrackItem will be saved if present and will
            // cause the track info dialog to be restarted.
        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }

        // lastBadHtml may be null; getString then returns null on restore and
        // isDifferentFromLastBad treats every uri as good.
        outState.putString(LAST_BAD_7_HTML, lastBadHtml);
        
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the key is left out and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
                // The scroll position of the description field needs to
                // be saved.
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);

        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

        /**
         * Binds the audio service and registers the broadcast receivers.
         */
    @Override
    public void onStart() {
        // Binds with a START intent for player type 3 only when neither bound nor binding.
        // bindPending stops a second bind in the window before onServiceConnected runs.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if(!serviceBound && !bindPending) {
            bindPending = true;
            Intent startPlayerIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.START",
                    null, this, AudioService.class);
            startPlayerIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
            bindService(startPlayerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and resets the field, so every start registers exactly one of each.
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
        // Listens for every PlaylistManager outcome: loaded, not loaded, saved, expanded and
        // error.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev396765.app385832.Radio71297.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev396765.app385832.Radio71297.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev396765.app385832.Radio71297.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.mivorio.dev396765.app385832.Radio71297.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.mivorio.dev396765.app385832.Radio71297.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

		// Refreshes the controls from a service that may still be bound from earlier; a fresh bind
		// refreshes them again in onServiceConnected.
		updateNowPlaying();
    }

        /**
         * Saves the playlist if needed, unbinds the audio service and
         * unregisters the broadcast receivers.
         */
    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on every stop unless the manager is already saving.
        if (playlistIsExpandable) {
            if (!Radio71297_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindPending counts too, because bindService has been called and the connection must be
        // released even if onServiceConnected never ran.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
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
        // Blinking stops with the time forced visible, and queued progress ticks posted on the
        // time view are removed.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // The cached title view and seek bar are dropped so they are looked up again after a
        // restart. A null title view also makes updateNowPlaying re-set the title.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh spinner and clears the deferred-start flag.
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int colorToolbar, int colorAccent) {
        // -1 means no toolbar color is available, so the controls background keeps its current
        // color while the accent is still applied.
        if(colorToolbar != -1) {
            toolbarColor = colorToolbar;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
            // Update accent-colored controls with accent color.
        applyToolbarColors(colorAccent);
    }

    @Override
    protected void onUserLeaveHint () {
    }


        /**
         * The implementation of the BroadcastReceiver for receiving broadcast
         * Intents from the Set Ringtone Service.
         */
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
         * The implementation of the BroadcastReceiver for receiving broadcast
         * Intents from the Playlist Manager Service.
         */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles PlaylistManager results for this screen's playlist; PLAYLIST_SAVED needs no
         * action here.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app385832.Radio71297.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playlistInSynch = true;
                // && binds tighter than ||, so the lists are out of sync when there is no service,
                // or when the service holds a different non-null playlist. A service with no
                // playlist counts as in sync.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    playlistInSynch = false;
                }

                    // The repeat and shuffle states have to remain
                    // set even after the playlist is refreshed.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // getRepeatMode reads the old playlist's field, so both modes have to be captured
                // above before the playlist is replaced here.
                Playlist loadedPlaylist = Radio71297_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // A freshly loaded playlist is saved back through the manager right away.
                    savePlaylist();
                    // playlistInSynch can only be true with a non-null audioService, so this
                    // dereference holds.
                    if (playlistInSynch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // A paused service resumes the blinking time display after the reload.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app385832.Radio71297.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // The saved playlist could not be loaded, so expand it again.
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app385832.Radio71297.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev396765.app385832.Radio71297.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as PLAYLIST_LOADED but without saving, since the EXPAND request
                // asked the manager to save. The spinner stops even when no playlist was
                // delivered.
                boolean playlistInSynch = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    playlistInSynch = false;
                }

                    // The repeat and shuffle states have to remain
                    // set even after the playlist is refreshed.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Radio71297_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (playlistInSynch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();
            } else if ("com.mivorio.dev396765.app385832.Radio71297.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING stops the spinner. The status extra must be an exact
                // PlaylistStatus name, because valueOf throws for any other value.
                String statusString = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

        /**
         * Keeps the current track position of the newly loaded playlist in line
         * with the playlist the audio service is playing, then hands it to the service.
         *
         * @param newPlaylist - The newly loaded playlist.
         */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service, or with a null new playlist, nothing is handed over. With a service
        // but no service playlist, the new one is handed over unchanged.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Compares against the field playlist; both callers have just assigned newPlaylist
                // to it. When the lists do not match and the service's is not the same playlist,
                // the service keeps its own and the method returns.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Uses the service's current index when the item there is still the service's
                    // current item. Otherwise it looks the current item up in the new list, first
                    // as an item and then by uri. For example, a track that moved from index 4 to
                    // 6 ends up at index 6.
                    int initialIndex = servicePlaylist.getCurrentIndex();
                    if (initialIndex == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(initialIndex),
                            audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            initialIndex = newPlaylist.indexOf(audioItem);
                            if (initialIndex == -1) {
                                initialIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            initialIndex = -1;
                        }
                    }
                    // An index of -1, or one out of range, leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(initialIndex)) {
                        newPlaylist.setCurrentIndex(initialIndex);
                    }
                }
                // The playback state is copied whether or not the index was re-aligned.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Background pass that reconciles the cache service's records for each playlist track with the
     * files on disk and with what the service is playing. It reports through its result whether
     * any record changed.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be assigned before execute; doInBackground dereferences it at once.
         */
        Radio71297 activity;

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Nothing is checked unless both a playlist and a bound cache service exist.
            Playlist playlist = activity.playlist;
            boolean dataChanged = false;

            if (playlist != null && activity.audioCacheService != null) {
                // isOnline gates whether a cache file counts as present, and isOnWifi gates
                // starting queued downloads.
                boolean isOnline = NetworkState.isStorageReadable();
                boolean isOnWifi = NetworkState.isConnected();

                if(activity.audioService != null) {
                    // When another playlist is playing, the empty item is used so that no row
                    // counts as the now-playing one.
                    boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem nowPlayingItem = isPlayingThisPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if(audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        boolean isNowPlayingMatch = audioItem.isSameAs(nowPlayingItem);
                        // A record flagged downloaded whose file is missing, or found while
                        // isOnline is false, is unflagged. A record in DOWNLOADED state but not
                        // flagged is flagged when its file exists and reset to NONE when it does
                        // not.
                        if (activity.audioCacheService.isDownloaded(uri)) {
                            CacheItem item = activity.audioCacheService.getCacheItem(uri);
                            if(item.downloaded) {
                                if (!(isOnline && activity.cacheFileExists(item.fileName))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    dataChanged = true;
                                }
                            } else if(item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (isOnline && activity.cacheFileExists(item.fileName)) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.NONE);
                                }
                                dataChanged = true;
                            }
                                // Queued downloads are started only on wifi.
                            CacheItem.CacheState cacheState = item.state;
                            // Queued downloads start only when isOnWifi is true. A row still
                            // marked PLAYING or STREAMING that is not the now-playing item is set
                            // to STOPPED.
                            if(isOnWifi &&
                                    cacheState == CacheItem.CacheState.QUEUED) {
                                if(audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(audioItem.uri);
                                }
                            } else if((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!isPlayingThisPlaylist || !isNowPlayingMatch)) {
                                activity.audioCacheService.setStatus(uri,
                                        CacheItem.CacheState.STOPPED);
                                dataChanged = true;
                            }
                        }
                            // Update the cache state corresponding to the now playing item.
                        if (isPlayingThisPlaylist && isNowPlayingMatch) {
                            // The now-playing row takes STREAMING or PLAYING from the service, or
                            // PAUSED; a stopped service leaves its record as it was.
                            if (activity.audioService.isPlaying()) {
                                if(activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.PLAYING);
                                }
                                dataChanged = true;
                            } else if(activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uri,
                                        CacheItem.CacheState.PAUSED);
                                dataChanged = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the downloaded-flag reconciliation runs, and
                    // the playback states are left alone.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if(audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        if (activity.audioCacheService.isDownloaded(uri)) {
                            CacheItem item = activity.audioCacheService.getCacheItem(uri);
                            if(item.downloaded) {
                                if (isOnline && activity.cacheFileExists(item.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setDownloaded(uri, false);
                            } else {
                                if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (isOnline && activity.cacheFileExists(item.fileName)) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.NONE);
                                }
                            }
                            dataChanged = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return(dataChanged);
        }

            /**
             * Refreshes the list if the cache states were changed.
             *
             * @param result - True if any cache state was changed.
             */
        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast holds. Rows are rebound only
            // when the task was not cancelled and something changed.
            Boolean dataChanged = (Boolean)result;
            if(!isCancelled() && dataChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

        /**
         * Returns the title to be used in analytics messages.
         *
         * @return The activity title.
         */
    @Override
    protected String getActivityTitleForAnalytics() {
        return(getString(R.string.Radio71297_activity_title));
    }

        /**
         * Returns the type to be used in analytics messages sent by this
         * activity.
         *
         * @return The String containing the type of the message to be logged.
         */
    @Override
    protected String getActivityTypeForAnalytics() {
        return("Radio");
    }

        /**
         * Returns the analytics event name of this activity type.
         *
         * @return The String containing the event name.
         */
    private static String getEventName() {
        // Always yields "radio_event".
        String eventName = "Radio".toLowerCase();
        eventName += "_event";
        return(eventName);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes resource array.
        return(getResources().getStringArray(R.array.activity_000_classes));
    }

        /**
         * Indicates whether or not this is a detail activity.
         *
         * @return Returns true if this is a detail activity.
         */
    @Override
    protected boolean isDetailActivity() {
        return(false);
    }

        /**
         * Determines whether or not this Activity's parent is reachable.
         *
         * @return Returns true if the parent activity is reachable.
         */
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with the "material" key.
        boolean parentIsReachable = navigationHelper.isReachable(this, "material");
        return(parentIsReachable);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return(true);
    }

    /**
     * Builds an empty playlist shell with the current shuffle mode and repeat OFF, registers it
     * with the manager, and sends an EXPAND request carrying the resource arrays and file name.
     * The result comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71297.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio71297_PlaylistManager.class);
            // Create a PlaylistBuilder to define all the parameters for the new
            // playlist.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Radio71297/radio_playlist_44";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        playlistBuilder.shuffleMode = shuffleMode;
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.ownerClassName = getClass().getName();
        // This local shadows the field; the screen's playlist is replaced only when the
        // PLAYLIST_EXPANDED broadcast delivers the result.
        Playlist playlist = playlistBuilder.build();
        Radio71297_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio71297_track_files);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio71297_track_titles);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio71297_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio71297_track_types);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71297_playlist.json");

        // Asks the manager to save after expanding, which is why the EXPANDED handler does not
        // save.
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the refresh spinner now, or defers it until the menu exists; EXPANDED or an
        // ERROR_EXPANDING status stops it.
        startRefreshProgress();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

        /**
         * Refreshes the "now playing" track title, current playing time
         * and play/pause buttons.
         */
    private void updateNowPlaying() {
        // Acts only while the service plays this playlist. The title is re-set only when the title
        // view is null, as it is after onStop or playTrack.
        if (audioService != null && isPlayingThisPlaylist()) {
                // Refresh the live portion of the view if a song is playing.
            if (audioService.hasTrack()) {
                if(trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String timeString = "0:00";
                // A position of -1 shows "0:00" instead of a formatted time.
                if (position != -1) {
                    timeString = TimeFormatter.format(position);
                }
                setCurrentTimeText(timeString);
                if(audioService.isPlaying()) {
                    if(currentTimeView != null) {
                        // Any queued tick is removed before posting, so repeated calls never stack
                        // several once-a-second updaters.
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

        /**
         * Asks the PlaylistManager to save the current playlist.
         */
    private void savePlaylist() {
        // The playlist must be registered with the manager before the SAVE intent is sent, because
        // the intent carries only the file name.
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71297.PlaylistManager.action.SAVE", null, this,
                Radio71297_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71297_playlist.json");
        Radio71297_PlaylistManager.setCurrentPlaylist(playlist);
            // Start the PlaylistManager with the intent.
        startService(intent);
    }

        /**
         * Plays the audio track at the specified index.
         *
         * @param trackIndex The index of the desired track in the current playlist.
         */
    @Override
    public void onTrackClick(int trackIndex) {
        // Negative positions, which adapters use for rows with no position, are ignored.
        if(trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio71297");
    }

    /**
     * Item whose info lookup is running or about to start. It is saved in the bundle, and lookup
     * completion, cancel and onDestroy clear it.
     */
    AudioItem pendingTrackItem;
    /**
     * Running lookup task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Read by isDifferentFromLastBad and saved in the bundle.
     */
    volatile String lastBadHtml; // Last 7.html stream that did not load.
    /**
     * True while the info dialog should be showing; the dialog buttons and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * Values shown by onPrepareDialog. Every lookup path writes them together, and they are saved
     * and restored with the activity.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the description, captured on save and applied by a post after
     * layout.
     */
    int trackInfoScrollY;

    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Task and pending item are cleared straight away on the calling thread, while the dialog
        // work is posted to the handler.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String newLine = System.getProperty("line.separator");
                    // An empty result shows only the item's title. Otherwise the stream's song
                    // title is appended after a blank line, for example "Radio X", empty line,
                    // "Track Y".
                    if (info == null || info == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        trackInfoTitle = info.getSongTitle().length() > 0 ?
                                item.title + newLine + newLine + info.getSongTitle() :
                                item.title;
                        StringBuilder builder = new StringBuilder();
                        // Status reads online for any non-zero status. Listener counts, peak,
                        // maximum and bitrate follow, one per line.
                        builder.append(getString(info.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline));
                        builder.append(newLine).append(getString(R.string.
                                metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners));
                        builder.append(newLine).append(getString(R.string.
                                metadata_peak_listeners,
                                info.peakListeners));
                        builder.append(newLine).append(getString(R.string.
                                metadata_max_listeners,
                                info.maxListeners));
                        builder.append(newLine).append(getString(R.string.
                                metadata_bitrate,
                                info.bitrate));
                        trackInfoShoutcast = builder.toString();
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The label follows lastBadHtml, which the listener updated before this runs,
                    // so an empty result logs the invalid label.
                    Analytics.trackEvent("Radio", "Show Track Info",
                            isDifferentFromLastBad(item.uri) ?
                                    VALID_7_HTML : INVALID_7_HTML);
                }
            });
        }
    }

        /**
         * Refreshes the playing time text.
         *
         * @param value - The time text to be set.
         */
    private TextView currentTimeView;
    /**
     * The time view is found on first use and cached. If the layout has no such view, the text is
     * silently dropped.
     */
    private void setCurrentTimeText(final String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the title view is missing, so the text is still saved
        // with the instance state.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * View of the info dialog, null until onCreateDialog builds it.
     */
    private View trackInfoView;

	/**
	 * onStart overwrites this from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private MenuItem refreshMenuItem;
	/**
	 * Starting colors; applyToolbarColors replaces both with theme or swatch colors.
	 */
	private int accentColor = 0xdfffffff;
	private int tintColor = 0xdfffffff;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
    /**
     * onStart binds only when both are false, and onStop unbinds when either is true and then
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
	/**
	 * Fixed feature flags; they decide which long-press entries are added and whether the ringtone
	 * and share actions run.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private TextView trackTitleView;
	private boolean blinkVisible = false;
	private boolean cacheBound;
	/**
	 * Created with the activity, so posted runnables run on the main thread; lookup listeners use
	 * it to update dialogs and fields.
	 */
	private final Handler handler = new Handler();
	/**
	 * Kept apart from the ringtone request codes 1 to 3 so onActivityResult can recognise the
	 * settings screen returning.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION = 2;
	private static final int REQUEST_SET_ALARM = 3;
	private boolean startPlayOnLoad;
	private CacheSyncTask cacheTask;
	private int lastRotation = -1;
	private boolean configChanging;

	private int autoPlayTrack = -1;

    protected static final String AUTO_PLAY_TRACK_EXTRA = "AutoPlayTrack";
    protected static final String FROM_NOTIFICATION_EXTRA = "fromNotification";

	/**
	 * Context-menu group ids for the other actions; they stay clear of groups 1 to 4 used for
	 * ringtone, notification, alarm and share.
	 */
	private static final int TRACK_INFO_MENU_ID = 6;
	private static final int DOWNLOAD_AND_PLAY_MENU_ID = 11;
	private static final int DOWNLOAD_ON_LATER_PLAY_MENU_ID = 12;
	private static final int UNDOWNLOAD_ON_LATER_PLAY_MENU_ID = 13;
	private static final int PLAY_MENU_ID = 14;
	private static final int PLAY_FROM_CACHE_MENU_ID = 15;
	private static final int PAUSE_MENU_ID = 16;
	private static final int STOP_MENU_ID = 17;
	private static final int REMOVE_DOWNLOADED_MENU_ID = 18;
	private static final int DELETE_DOWNLOADED_MENU_ID = 19;

    /**
     * Analytics labels for whether the shown stream's info lookup succeeded.
     */
    private static final String VALID_7_HTML = "Valid 7.html";
    private static final String INVALID_7_HTML = "Invalid 7.html";

    /**
     * A defColor of -1 derives the accent from the toolbar theme's primary color and leaves the
     * current accent when there is no toolbar theme. Any other value becomes the accent directly.
     */
    private void applyToolbarColors(int defColor) {
        if(defColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                defColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                accentColor = defColor;
            }
        } else {
            accentColor = defColor;
        }
            // Pick a tint color for icons and buttons based on
            // a possibly custom theme.
        tintColor = accentColor;
        // tintColor is the toolbar theme's secondary color, falling back to the accent.
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        // The play, pause and stop icons and both text views are tinted with the accent.
        ImageView imageView = (ImageView)findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

	/**
	 * Ticks once a second while the service plays, updating the seek bar when present and always
	 * the time text, then reposts itself. Once playback stops, it stops reposting.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			// With a seek bar the next tick is posted on the seek bar, so removing callbacks from
			// the time view does not remove it.
			if (seekBar != null) {
				int position = audioService.getPosition();
				if(position != -1) {
					seekBar.setProgress(position);
					String timeString = TimeFormatter.format(position);
					setCurrentTimeText(timeString);
				} else {
					seekBar.setProgress(position);
					String timeString = "0:00";
					setCurrentTimeText(timeString);
				}
				if(audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
				return;
			}
			int position = audioService.getPosition();
			String timeString;
			if(position != -1) {
				timeString = TimeFormatter.format(position);
			} else {
				timeString = "0:00";
			}
			setCurrentTimeText(timeString);
			if(audioService.isPlaying()) {
				// This path is reached only from a post on currentTimeView, so the view is
				// non-null here.
				currentTimeView.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Each tick flips the time view's visibility. Every stop call is followed by forcing the view
	 * visible, since the last tick may have hidden it.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if(currentTimeView != null) {
				if(blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * The pause button shows only when playing and the service is playing this playlist; exactly
	 * one of play or pause is visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPauseButton = playing;
		if (showPauseButton) {
			showPauseButton = isPlayingThisPlaylist();
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPauseButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Named preferences file holding the shuffle and repeat keys, separate from the
	 * activity-private preferences used for scroll and playback details.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", Context.MODE_PRIVATE);
	}

    /**
     * Scrolls to the saved first row, or to row 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example an empty list, so 0 is stored.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // The playback state name and current index are stored next to the scroll
                    // position. commit writes synchronously before returning.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

	private Playlist.ShuffleMode getShuffleMode() {
		String savedMode = getPrefs().getString(PLAYLIST_MODE, null);
		// The saved preference wins. Without one the mode comes from this playlist, then the
		// service, then SEQUENTIAL. A saved value that is not a ShuffleMode name makes valueOf
		// throw.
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

	/**
	 * The priority is the reverse of getShuffleMode: this playlist's mode comes first, then the
	 * saved preference, then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		if (playlist != null) {
			repeatMode = playlist.repeatMode;
		}
		if (repeatMode == null) {
			SharedPreferences prefs = getPrefs();
			String name = prefs != null ? prefs.getString(REPEAT_MODE, null) : null;
			repeatMode = name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Applies the mode to both this playlist and the service's playlist, so the service's next
	 * track choice follows it, then persists it. A null or empty message skips the toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if(playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist = null;
		if(audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if(prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null ) {
				editor.putString(PLAYLIST_MODE,  mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service receives the mode through its own setter rather than by editing its playlist
	 * field.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One Toast is created on first use, and its text is replaced and shown again for each later
	 * message.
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
	 * True only with a bound service, a playlist, and the service's playlist counting as the same
	 * one.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean isPlayingThisPlaylist = (audioService != null &&
				playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()));
		return isPlayingThisPlaylist;
	}

    /**
     * Receives the bound AudioService and reconciles which playlist instance both sides use, then
     * runs any deferred auto-play.
     */
    private class AudioServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
        	// The service instance is taken from the binder's serviceRef.
        	audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if(blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with a non-empty playlist that is the same as this one lends its
                // instance, so current index and state are shared, and the adapter switches to it.
                // A different non-empty service playlist is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, takes this screen's playlist
                    // without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // The launch track is played once and reset to -1, so a later reconnection does
                // not start it again. Otherwise a pending play-on-load starts track 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlayOnLoad = false;
                } else if (startPlayOnLoad) {
                    playTrack(0);
                    startPlayOnLoad = false;
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the service reference stays until onDestroy.
            serviceBound = false;
        }
    }

    private ServiceConnection playerConnection = new AudioServiceConnection();

    /**
     * Receives the bound AudioCacheService, then sets its current file and asks it to merge and
     * delete this screen's own cache file.
     */
    private class AudioCacheServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService)
            		((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Radio71297_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            trackLoadTask = null;
        }
    }

    private ServiceConnection cacheConnection = new AudioCacheServiceConnection();

	/**
	 * A null uri counts as not different. With lastBadHtml null, any non-null uri counts as
	 * different.
	 */
	private boolean isDifferentFromLastBad(String currentUrl) {
		return(currentUrl != null && !currentUrl.equals(lastBadHtml));
	}

	/**
	 * False without a bound cache service or a name; otherwise the service resolves the full path
	 * and the file's existence decides.
	 */
	private boolean cacheFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Refuses with a toast when external storage is not mounted, the index is invalid, the item is
	 * a live stream, or a phone ringtone is requested without phone hardware. Otherwise it passes
	 * the item, folder and type to SetRingtoneService.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		if(!isExternalStorageMounted()) {
			String ringtoneTypeString = getRingtoneTypeLabel(ringtoneType);
			String toastString = getString(R.string.unable_to_set_no_external_storage,
					ringtoneTypeString);
			Toast.makeText(this, toastString, Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem audioItem = null;
			if(playlist.isValidIndex(trackIndex)) {
				audioItem = playlist.getItem(trackIndex);
			}
			if (audioItem != null) {
					// Live streams cannot be used as ringtones.
				if ( audioItem.type.isLiveStream()) {
					String ringtoneTypeString = getRingtoneTypeLabel(ringtoneType);
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeString),
							Toast.LENGTH_LONG).show();
				} else if (!hasPhoneHardware() &&
						ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM",
							audioItem);
					intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);
					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to their labels; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {
		int resId = 0;
		switch (ringtoneType) {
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
			throw new IllegalArgumentException("Invalid type: " +
					String.valueOf(ringtoneType));
		}
		return getString(resId);
	}

    /**
     * Sets the playlist's current index, then reads the item from the adapter, so the adapter must
     * already exist. Playback starts only with a bound service.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem audioItem = null;
        if(adapter != null) {
            audioItem = (AudioItem)((TrackListAdapter)adapter).getItem(trackIndex);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX",
                    trackIndex);
                // Start media player streaming service
            startService(playIntent);
            // Clearing the title view makes the next updateNowPlaying re-set the title for the new
            // track.
            trackTitleView = null;
            // With no connection yet, the play intent also binds; onServiceConnected then
            // refreshes the controls.
            if (!serviceBound) {
                bindPending = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
        		updateNowPlaying();
            }
        }
    }

    /**
     * The adapter is created once with this screen's row layout, after which only its playlist is
     * swapped, and the scroll position is restored. Auto-play then runs only with both a playlist
     * and a bound service.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio71297);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = recyclerView.getAdapter();
            if(adapter != null) {
                ((TrackListAdapter)adapter).setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

            /* Do not auto start playing when the playlist is not available yet... */
        if (playlist == null || audioService == null) {
            return;
        }
        // The launch track plays only when the service is stopped, or paused on a different
        // playlist. The request is consumed either way, so it cannot fire later.
        if (autoPlayTrack >= 0) {
            boolean playlistChanged = !playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && playlistChanged)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (startPlayOnLoad) {
            boolean playlistChanged = !playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && playlistChanged)) {
                playTrack(0);
            }
        } else {
            return;
        }
        startPlayOnLoad = false;
    }

    /**
     * Below Android M apps need no runtime grant to write system settings, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as having phone hardware; only PHONE_TYPE_NONE counts as
     * none.
     */
    private boolean hasPhoneHardware() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

	/**
	 * Only the MEDIA_MOUNTED state counts; read-only mounts and other states return false.
	 */
	private static boolean isExternalStorageMounted() {
		String storageState = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(storageState);
	}

	/**
	 * When the refresh menu item does not exist yet, for example during onCreate, the flag is set
	 * so onCreateOptionsMenu starts the spinner.
	 */
	private void startRefreshProgress() {
		// Have to defer this if the item is not created.
		boolean pending = false;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			pending = true;
		}
		// Cleared once the spinner has actually started.
		startProgressWhenReady = pending;
	}

	/**
	 * Collapses the spinner when the item exists, and always cancels a deferred start.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

    /**
     * True when the playlist comes from the PlaylistManager instead of being built in place; it is
     * saved in the bundle.
     */
    private boolean playlistIsExpandable;
    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms, small enough for int arithmetic before widening to
     * long.
     */
    private static final long DAY_IN_MILLISECONDS = 1000 * 60 * 60 * 24;
    /**
     * Set when the spinner was requested before the refresh item existed; it is saved in the
     * bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh menu item in the menu; onCreate sets it whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
}
