/*
 * Shows the tracks of one playlist, starts and controls their playback through a bound
 * AudioService, and mirrors the service's state in play and pause buttons, a title line, a seek
 * bar and a current-time label. The service reports state, position, now-playing text and errors
 * as local broadcasts. AudioServiceReceiver applies them only while the service holds a playlist
 * that isSameAs this screen's playlist. The playlist is either built straight from four resource
 * arrays in onCreate or, when expandable, loaded, expanded and saved by
 * Radio190596_PlaylistManager, which hands it back through its static shared playlist and
 * PlaylistManagerReceiver. onStart binds the service and registers the receivers, and onStop
 * undoes both. A long press on a track opens a context menu for track info dialogs, cache
 * downloads, sharing and sound settings, whose permission round trips are carried in pendingType
 * and pendingIndex.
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
 * Serves as the click listener for the player buttons and as TrackListAdapter's track-click and
 * context-menu listener, which is why setupList passes this same instance to the adapter three
 * times.
 */
public class Radio190596 extends MivorioActivity implements View.OnClickListener,
        TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {

    private static boolean firstRun = true;

    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it whether the
     * "material" parent can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Holds the last text given to setTrackTitle, even when the title view is missing. It is saved
     * and restored across recreation. The receiver compares it with the no_track string to decide
     * whether a stop, or a stopped service, should blank the title.
     */
    private String statusText;

    /**
     * Non-null only between onStart and onStop; onStart checks it for null so the receiver is
     * never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Applies the audio service's broadcasts to the player controls. Every action is dropped while
     * the service is unbound, no playlist is set, or the service is on another playlist, so the
     * controls never show another screen's playback.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Show no playlist info unless the audio service is controlling the current playlist
            if (!isPlayingPlaylist()) {
                return;
            }

            // A state change resets, freezes or resumes the time display and swaps play and pause.
            // The state extra must be the exact name of an AudioService.PlaybackState constant,
            // since valueOf throws for a missing or unknown name.
            if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Stopped: {
                        // Set current position to zero (0:00)
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        // Stopping the blink timer alone could leave the label hidden in its off
                        // phase, so it is forced visible afterwards.
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Blanks the title only when it isn't showing no_track, so an earlier "no
                        // track" message survives the stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Preparing: {
                        // Set current position to zero (0:00)
                        if (audioService != null) {
                            // The service's now-playing text is shown as soon as the new track
                            // starts preparing, before any position arrives.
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
                        setCurrentTime("0:00");
                        break;
                    }
                    case Playing: {
                        // updatePlaybackUi also starts the one-second progressUpdater loop, which
                        // keeps the time label and seek bar advancing while playing.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            // Paused time blinks: each tick of the timer flips the label between
                            // visible and invisible until a later state stops it.
                            blinkTimer.start();
                        }
                        break;
                    }
                    default:
                        break;
                }

                // Force update of track list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // recyclerView is set in onCreate, before any receiver is registered, so it is
                // read without a null check. Every state change redraws all rows so the adapter
                // can show the new state against each track; before setupList runs there is no
                // adapter and nothing is redrawn.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A null or empty text becomes no_track. A non-empty text is blanked while the
                // service is stopped, unless the title already shows no_track. Example: service
                // Stopped, title "Song", text "Song 2" arrives, so the title becomes "".
                String text = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates always move the time label; the seek bar is moved too only when
                // it has been found.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
                // A null error message leaves the title as it was.
                String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart and unregistered in onStop, like the other two receivers.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Non-null only between onStart and onStop, as with the audio service receiver.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Receives Radio190596_PlaylistManager results. A loaded or expanded playlist is taken from
     * the manager's static shared playlist, not from the intent. It replaces this screen's
     * playlist while keeping the current shuffle mode and a repeat mode of OFF.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev396765.app385832.Radio190596.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True when the service exists and either has no playlist or holds one that
                // isSameAs the old screen playlist. It is read before playlist is replaced, so it
                // tells whether the service was following this screen. It also guarantees
                // audioService is non-null where it is used below.
                boolean playlistChanged = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Modes are read before the swap so getShuffleMode can still fall back to the old
                // playlist's mode when no preference is stored.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist sharedPlaylist = Radio190596_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order matters. First the service gets the new playlist, with its current
                    // index and state carried over. Then the list is rebound to it. Finally the
                    // playlist is published back to the manager and saved.
                    syncServicePlaylist(playlist);
                    setupList();
                    savePlaylist();
                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A paused service restarts the blink here, since rebinding and
                    // updatePlaybackUi do not.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev396765.app385832.Radio190596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded from the saved file, so the playlist is rebuilt by
                // expanding the resource arrays; the outcome arrives later as PLAYLIST_EXPANDED or
                // ERROR.
                refreshPlaylist();
            }
            else if ("com.mivorio.dev396765.app385832.Radio190596.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as a load, but without savePlaylist, because refreshPlaylist
                // already asked the manager to save after expanding.
                boolean playlistChanged = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist sharedPlaylist = Radio190596_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupList();
                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The progress indicator is stopped even when no shared playlist came back.
                stopProgress();
            }
            else if ("com.mivorio.dev396765.app385832.Radio190596.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev396765.app385832.Radio190596.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING ends
                // the progress indicator; other errors leave it running.
                String playlistStatus = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopProgress();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the audio service, keeping the service's current track and state
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                // Playlist.prepare is called before the two playlists are compared.
                Playlist.prepare();
                // Both callers assign playlist to newPlaylist first, so this compares the service
                // playlist with the new one. When they match, the index transfer is skipped and
                // only the playback state is copied.
                if (!audioServicePlaylist.matches(playlist)) {
                    // A service holding a playlist that isn't the same one is left untouched; this
                    // is the only path that keeps the service's playlist.
                    if (!audioServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Carries the service's current track over. Its own index is kept when it
                    // still points at the service's current item; otherwise the item is searched
                    // in the new playlist with indexOf, then with indexOfUri. Example: the service
                    // is on item X at index 3 and the new playlist holds X at 5, so newPlaylist's
                    // current index becomes 5. With no current item the index is -1 and is not
                    // applied.
                    int currentTrackIndex = audioServicePlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentTrackIndex = newPlaylist.indexOf(item);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            currentTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // Copies the service's playback state onto the new playlist, which
                // saveListPosition later stores as playerState.
                newPlaylist.playbackState = audioService.getState();
            }
            // When the service had no playlist, the new one is handed over directly, without any
            // index or state transfer.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Request codes for the three sound kinds. They double as permission request codes and as
     * pendingType values, so onRequestPermissionsResult can map a grant back to a sound type.
     */
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_REQUEST_CODE = 2;
    private static final int ALARM_REQUEST_CODE = 3;
    /**
     * Activity request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Managed dialog ids handled by onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The sound request waiting for a permission (one of the three codes above) and the playlist
     * index it applies to; -1 in both means nothing is pending. Set by requestWriteSettings and
     * requestSound, and cleared on refusal, on cancel and on completion.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;


    /**
     * The screen's playlist. onServiceConnected can swap it for the service's own instance when
     * they are the same playlist, so both then share the current index and state.
     */
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * One Toast is reused by showToast, so a new message replaces the shown text instead of
     * queueing another toast.
     */
    private Toast toast = null;

    // region Track info data

    private View trackInfoView;
    /**
     * Task fetching info for the item in trackInfoItem. It is cancelled by the progress dialog's
     * cancel and by onDestroy, and cleared when its result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live-stream URI equal to this value is not looked up; onPrepareDialog shows empty stream
     * info for it straight away. It is restored from saved state.
     */
    volatile String lastBadHtml;
    /**
     * Text for the track info dialog. showTrackInfo fills it, onPrepareDialog reads it, and
     * onSaveInstanceState saves it so a recreated dialog can be refilled; an empty or null section
     * is hidden.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before the progress dialog is shown and cleared
     * when the result comes back or the lookup is cancelled. It is saved while non-null, so a
     * recreated activity treats the lookup as still running.
     */
    AudioItem trackInfoItem;
    /**
     * Scroll offset of the track info text. onSaveInstanceState reads it from the view,
     * onPrepareDialog reapplies it, and showTrackInfo resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * True from showTrackInfo until the dialog is dismissed with OK or cancelled. It is saved so a
     * recreated dialog is refilled.
     */
    boolean showingTrackInfo;

    // endregion

    // region Variables to save UI state

    private boolean retained;
    /**
     * Set when startProgress runs before the options menu exists; onCreateOptionsMenu replays it
     * once the refresh item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; only an expandable playlist sets it.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources need expansion through the playlist manager. It decides
     * whether onStop saves and whether onRestart reloads or re-expands.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;

    // endregion

    // region Player UI

    private static final int PRIMARY_COLOR = 0xDFFFFFFF;
    private static final int SECONDARY_COLOR = 0xDFFFFFFF;

    /**
     * Current tint for the player icons and text, replaced by applyToolbarColor.
     */
    private int primaryColor = PRIMARY_COLOR;
    private int secondaryColor = SECONDARY_COLOR;

    // endregion

    private boolean serviceBound = false;
    /**
     * bindRequested is set when bindService is called, and serviceBound when the connection
     * arrives. onStart binds only when both are false. onStop unbinds when either is set.
     */
    private boolean bindRequested = false;

    // region Permissions

    private boolean canSetRingtone = false;
    /**
     * These flags gate the ringtone, notification and alarm entries of the track context menu and
     * their handlers; canShare gates the share entry.
     */
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;

    // endregion

    private boolean showShareAction = true;

    /**
     * Shows exactly one of the play and pause buttons. isPlaying is forced false while the service
     * is on another playlist, so the screen then offers play. Example: the service is playing
     * another playlist and true is passed, so play is visible and pause is gone.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null URI, so a live stream without a URI is treated like the last bad one and
     * gets empty info. Example: lastBadHtml is null and the URI is non-null, so the lookup runs.
     */
    private boolean differsFromLastBad(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Posted to handler when an asset track cannot be opened: it removes the progress dialog and
     * reports the failure.
     */
    class TrackInfoErrorRunnable implements Runnable {
        Radio190596 main;
        AudioItem audioItem;

        public TrackInfoErrorRunnable(Radio190596 main, AudioItem audioItem) {
            this.main = main;
            this.audioItem = audioItem;
        }

        @Override
        public void run() {
            main.removeDialog(DIALOG_GETTING_TRACK_INFO);
            main.showToast(getString(R.string.error_could_not_load_track_info));
        }
    }

    /**
     * Result listener for the asset and stream info tasks; it only forwards to showTrackInfo,
     * which does its UI work on the handler.
     */
    class TrackInfoCallback implements TrackInfoTask.Listener {
        Radio190596 main;
        AudioItem audioItem;

        public TrackInfoCallback(Radio190596 main, AudioItem audioItem) {
            this.main = main;
            this.audioItem = audioItem;
        }

        @Override
        public void onTrackInfo(final StreamInfo info) {
            main.showTrackInfo(audioItem, info);
        }
    }

    /**
     * Result listener for the live-stream info task, forwarding the same way as TrackInfoCallback.
     */
    class TrackLoadCallback implements TrackInfoTask.Listener {
        Radio190596 main;
        AudioItem audioItem;

        public TrackLoadCallback(Radio190596 main, AudioItem audioItem) {
            this.main = main;
            this.audioItem = audioItem;
        }

        @Override
        public void onTrackInfo(final StreamInfo info) {
            main.showTrackInfo(audioItem, info);
        }
    }

    /**
     * Delivers fetched info. The task and pending item are cleared first, so a later save no
     * longer records a lookup in progress and the progress dialog's cancel finds nothing to stop.
     * All dialog work is posted to handler, which was created with the activity and so runs on the
     * activity's thread.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo info) {
        // Clear status for other dialogs
        trackInfoTask = null;
        trackInfoItem = null;

        // Show track info dialog (Activity thread)
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Without info only the item title is shown and the stream section stays
                    // empty. Otherwise the song title follows two line breaks when it is
                    // non-empty, and the stream section lists status, listener counts and bitrate.
                    // A status of 0 reads as offline, any other value as online.
                    if (info == null || info == StreamInfo.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0 ? audioItem.title + newline + newline + info.getSongTitle() : audioItem.title;
                        trackInfoShoutcast =
                                getString(info.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + newline +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Artist, album and year are cleared here, so those sections stay hidden; only
                    // title, stream details and description can appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    Analytics.trackEvent("Radio", "Show Track Info", differsFromLastBad(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Applies the mode to the screen playlist and to the service's playlist, which may be a
     * different object. It persists the mode under PLAYLIST_MODE, where getShuffleMode looks
     * first; commit writes synchronously. A null or empty message, as the options menu passes,
     * shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
        }

        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Sets the mode on the service through its setter, on the screen playlist and in the
     * REPEAT_MODE preference. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Flipped on every blink tick: when false the tick hides the time label, when true it shows
     * it.
     */
    private boolean blinkOn = false;

    // Toggles the current time display while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // While the label hasn't been found, the tick does nothing and blinkOn keeps its
            // value.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    private int displayRotation = -1;

    /**
     * Effective shuffle mode. The stored PLAYLIST_MODE preference wins, then the screen playlist's
     * mode, then the service's, and SEQUENTIAL last. A stored name that is not a ShuffleMode
     * constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String savedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null){
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Always OFF, so playlists taken over from the manager and those built by refreshPlaylist
     * start with repeat off.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }


    /**
     * Preference file shared by the shuffle and repeat settings, separate from the
     * activity-private preferences that hold the list position.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Scrolls to the index saved by saveListPosition, or to the top when none was saved. setupList
     * calls it whenever the list is rebound.
     */
    private void restoreListPosition() {
        SharedPreferences activityPrefs = getPreferences(MODE_PRIVATE);
        if (activityPrefs != null) {
            int position = activityPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * playback state and current index. Nothing is saved before the layout manager exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences activityPrefs = getPreferences(MODE_PRIVATE);
            if (activityPrefs != null) {
                SharedPreferences.Editor editor = activityPrefs.edit();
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

    /**
     * Control views are found lazily and cached; onStop nulls the title view and the seek bar so
     * they are looked up again after a restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;

    private MenuItem refreshMenuItem;

    /**
     * Set in onCreate. The receivers and click handlers use recyclerView without null checks, so
     * they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Created while the activity is constructed, so its posts run on the activity's thread; task
     * results are moved onto that thread through it.
     */
    private final Handler handler = new Handler();

    /**
     * Handles player button clicks and the shuffle and repeat indicators, dispatched by view id.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play: {
                // Play hands the screen playlist to the service and starts it at the playlist's
                // current index, or 0 without a playlist. A press therefore plays this screen's
                // tracks even if the service held another playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio190596");
                }
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    // Pause and stop go to the service whatever playlist it holds.
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case R.id.prev: {
                // With the service on this playlist the step is left to the service. Otherwise
                // only the screen playlist's current index moves and the rows are redrawn;
                // playback does not start.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.next: {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null){
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.indicator_shuffle: {
                // Toggles using the effective mode from getShuffleMode: SEQUENTIAL becomes
                // SHUFFLE, and any other mode becomes SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {        // Sequential
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat: {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the screen
                // playlist's mode. Without a playlist the mode counts as OFF, so the press sets
                // ONE_TRACK on the service and in the preference only.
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
                    default:
                        break;
                }

                break;
            }
        }
    }

    /**
     * Negative indices, such as a row that no longer has a position, are ignored.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio190596");
    }

    /**
     * Makes the index current on the screen playlist, then starts the service on it. The track is
     * read from the adapter; nothing plays when the adapter has no item there or the service isn't
     * connected yet. trackTitleView is nulled so the next updatePlaybackUi refreshes the title,
     * which it does only while that view is unset. An unbound service is bound with the same
     * intent, and the UI then updates from onServiceConnected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", index);
                startService(intent);
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Each entry's group id names the action, and its item id carries the track index, which
     * onContextItemSelected reads back. Nothing is added for an invalid index. The info entry
     * needs a non-null item, and the ringtone entry needs isPhone.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {

        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, index, MENU_NORMAL, R.string.audio_context_menu_track_info);

            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (canSetRingtone && isPhone()) {
                menu.add(1, index, MENU_NORMAL, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                menu.add(2, index, MENU_NORMAL, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(3, index, MENU_NORMAL, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, index, MENU_NORMAL, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id set by onCreateTrackContextMenu and uses the item id as the
     * playlist index; an item id of -1 goes to the superclass. Each handled group returns true
     * even when its preconditions fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Only records the item and shows the progress dialog; onPrepareDialog starts the
            // lookup itself.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }
            case 11: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        // Download-then-play works only for downloadable tracks that are not live
                        // streams.
                        if (track.isDownloadable() && !track.type.isLiveStream()) {

                            // Create pending intent for track play
                            int playRequestCode = RequestCodes.next();
                            Playlist trackPlaylist = playlist;
                            String trackTitle = track.title;
                            Intent playIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                            if (trackPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", trackPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX", Radio190596_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", trackTitle);
                            }
                            // The play intent carries a second PendingIntent, which starts the
                            // manager loading the saved playlist file, along with the playlist id
                            // and the manager's action prefix.
                            Intent loadIntent = Radio190596_PlaylistManager.createLoadIntent(this, "Radio190596_playlist.json");
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(). PendingIntents whose intents differ only in
                            // extras are otherwise the same token, and with flags 0 an existing
                            // one keeps its old extras, so a shared code would replay another
                            // track.
                            PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);

                            // Download track
                            if (playPendingIntent != null) {
                                // A bound cache service downloads directly; otherwise
                                // AudioCacheService is started with the same autoplay intent in
                                // its extras.
                                if (cacheService != null) {
                                    cacheService.download(track.uri, false, true, playPendingIntent);
                                }
                                else {
                                    // Play when done
                                    Intent downloadIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", track.uri);
                                    downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio190596");
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                return true;
            }
            case 12: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    // Same downloadable and non-live check as download-and-play, but with autoplay
                    // off.
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else {
                            cacheService.downloadFile(track.uri);
                        }
                    }
                }
                return true;
            }
            case 13: {
                // Cancelling needs a bound cache service; without one the entry does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                return true;
            }
            case 14:
            case 15: {
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio190596");
                return true;
            }
            // The three sound entries share one flow. If write-settings access is already allowed,
            // the sound is requested at once. Otherwise the user is first asked for that access,
            // and the request resumes in onActivityResult.
            case 1: {
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        requestSound(RINGTONE_REQUEST_CODE, index);
                    }
                    else {
                        requestWriteSettings(RINGTONE_REQUEST_CODE, index);
                    }
                }
                return true;
            }
            case 2: {
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        requestSound(NOTIFICATION_REQUEST_CODE, index);
                    }
                    else {
                        requestWriteSettings(NOTIFICATION_REQUEST_CODE, index);
                    }
                }
                return true;
            }
            case 3: {
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        requestSound(ALARM_REQUEST_CODE, index);
                    }
                    else {
                        requestWriteSettings(ALARM_REQUEST_CODE, index);
                    }
                }
                return true;
            }
            case 4: {
                if (canShare) {
                    Intent shareIntent = null;
                    String trackName = "";
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Share text comes from buildNowPlaying; an item with neither title
                            // nor URI falls back to listening_to with the app name.
                            trackName = buildNowPlaying(audioItem);
                            if (trackName.length() == 0) {
                                trackName = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackName);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }

                }
                return true;
            }
            case 16: {
                // Pause and stop apply only when the service holds this playlist and the selected
                // row is its current track.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            }
            case 17: {
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            }
            case 18: {
                // Resets the cached progress of the track to 0, stopping playback first when it is
                // the current track of the service's playlist. Rows are redrawn only when
                // something changed; without a bound cache service that happens only for the
                // current track.
                if (audioService != null && playlist != null) {
                    boolean updateGui = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        updateGui = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        updateGui = true;
                    }
                    if (updateGui) {
                        // Update list item
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();

                        }
                    }
                }
                return true;
            }
            case 19: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        // Deletes the cached file through the bound service, or by starting
                        // AudioCacheService with the DELETE action.
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        }
                        else {
                            cacheService.deleteFile(track.uri);
                        }
                    }
                }
                return true;
            }
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Examples: title "Song", artist "A", album "B", year "1999" gives "Song (A, B, 1999)". With
     * no artist it gives "Song (B, 1999)", with only a year "Song (1999)", and with no details
     * just "Song". Web links append a space and the URI. Without a title, the URI is used. A
     * non-empty result goes through listening_to; an empty name gives "".
     */
    private String buildNowPlaying(AudioItem audioItem) {
        String trackName = "";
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
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    }
                    else if (!hasAlbum) {
                        if (hasYear) {
                            details += year;
                        }
                    }
                    else {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // The title is non-empty at this point, so a remote item always gets a space
                // between title and URI.
                trackName = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            }
            else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    trackName = audioItem.uri;
                }
            }
        }
        return trackName.length() > 0 ? getString(R.string.listening_to, trackName) : "";
    }

    /**
     * Starts a fresh expansion. It publishes, as the manager's shared playlist, a playlist built
     * without the track resources that carries only the screen's name, id, source and modes. It
     * then asks the manager to expand the four resource arrays and save the result to the playlist
     * file. The shared playlist must be set before the service starts. The outcome arrives as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void refreshPlaylist() {
        Intent refreshIntent = new Intent("com.mivorio.dev396765.app385832.Radio190596.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio190596_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio190596/radio_playlist_105";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio190596_PlaylistManager.setSharedPlaylist(builder.build());
        refreshIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", R.array.Radio190596_track_files);
        refreshIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio190596_track_titles);
        refreshIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio190596_track_descriptions);
        refreshIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio190596_track_types);
        refreshIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio190596_playlist.json");
        refreshIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(refreshIntent);
        startProgress();
    }

    /**
     * Set from the binder in onServiceConnected and nulled only in onDestroy, so it stays set
     * after a disconnect or an unbind.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects. Where it is null, callers start AudioCacheService with an
     * intent instead.
     */
    private AudioCacheService cacheService;

    private boolean cacheServiceBound;
    private final static int MENU_NORMAL = Menu.NONE;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder whose serviceRef yields the service itself, so
            // calls go straight to the service object. The service is told its cache file names
            // before anything else uses it.
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestMergeAndDelete("Radio190596_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            trackInfoLoader = null;
        }
    };
    /**
     * Track index to play once, taken from the AutoPlayTrack extra on a fresh start; -1 means
     * none. Whichever of setupList and onServiceConnected first has both the playlist and the
     * service consumes it.
     */
    private int autoPlayTrack = -1;
    /**
     * On connection the controls are refreshed, and a paused service restarts the blink. The two
     * playlists are then reconciled: an empty service receives the screen playlist, while a
     * service already on the same playlist lends its instance to the screen and the adapter. A
     * pending autoplay starts afterwards, here without the stopped or paused checks that setupList
     * applies.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A missing or empty service playlist is replaced with the screen playlist, with
                // autostart turned off.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSameAs(audioPlaylist)) {
                    playlist = audioPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }
                // Autoplay runs after the reconciliation, so playTrack hands the service the
                // adopted or screen playlist.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * False without a service or a playlist. It gates the receiver, the prev and next buttons and
     * the controls, so only this playlist's playback is reflected.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * On return from the write-settings screen, access is checked directly rather than through
     * resultCode. If granted, the pending sound request continues; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST_CODE: {
                if (canWriteSettings()) {
                    // Both pending values must be set; a result with nothing pending does nothing.
                    if (pendingType != -1 && pendingIndex != -1) {
                        requestSound(pendingType, pendingIndex);
                    }
                }
                else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Before Build.VERSION_CODES.M, writing system settings needs no runtime grant, and
     * Settings.System.canWrite is never reached.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * A device without a TelephonyManager counts as a phone. One reporting PHONE_TYPE_NONE does
     * not, which hides the ringtone entry and makes applySound refuse ringtones.
     */
    private boolean isPhone() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephony == null ? true : telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Records the pending request, then asks for confirmation. OK opens the system screen that
     * grants this package write-settings access, using request code 50; cancel or back clears the
     * pending request.
     */
    private void requestWriteSettings(final int requestCode, final int index) {
        pendingType = requestCode;
        pendingIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Prompt user for WRITE_SETTINGS
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE. If it is missing, the user is asked, with an explanation
     * dialog first when Android suggests one, and the sound is applied later in
     * onRequestPermissionsResult. If it is granted, the sound is applied at once and the pending
     * request is cleared. The permission request code is the sound's own code, so the result maps
     * back to the sound type.
     */
    private void requestSound(int requestCode, int index) {
        pendingType = requestCode;
        pendingIndex = index;

        // Check if WRITE_EXTERNAL_STORAGE is available
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingType is read here instead of requestCode, but both hold
                                // the same sound code at this point.
                                ActivityCompat.requestPermissions(Radio190596.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            }
            else {
                // Prompt user for write permission
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            switch (requestCode) {
                case RINGTONE_REQUEST_CODE: {
                    applySound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case NOTIFICATION_REQUEST_CODE: {
                    applySound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case ALARM_REQUEST_CODE: {
                    applySound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * grantResults is empty when the request was interrupted, which counts as a refusal. The
     * pending index is used as the playlist position, and both pending values are cleared
     * afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
            case RINGTONE_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * The same listener serves both buttons, so callers switch on the button value; dismissing
     * with back goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(Radio190596.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Refuses with a toast when external storage isn't mounted, there is no playlist, the index is
     * invalid, the track is a live stream, or a ringtone is asked for on a device that isPhone
     * rejects. Otherwise SetRingtoneService receives the item, the playlist folder and the sound
     * type.
     */
    private void applySound(final int position, final int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(Radio190596.this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Only the three RingtoneManager types used here have names; any other type throws, and the
     * callers pass only those three.
     */
    private String getSoundName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Reconciles the cache service's records for each track of the screen playlist with the files
     * on disk and with the audio service's playback. It returns whether any row needs redrawing,
     * and reads the screen through radio.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio190596 radio;

        @Override
        protected final Object doInBackground(Object[] params) {

            // Returned as a boxed Boolean because the raw AsyncTask works with Object.
            Boolean isUpdateNeeded = false;
            if (radio.playlist != null && radio.cacheService != null) {

                // allowPlay false makes every downloaded file count as missing, so unreadable
                // storage downgrades the records; allowDownload gates the restart of queued
                // downloads.
                boolean allowPlay = NetworkState.isStorageReadable();
                boolean allowDownload = NetworkState.isConnected();

                if (radio.audioService != null) {
                    boolean playingPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() stands in as the
                    // current item so that no track counts as current.
                    AudioItem currentItem = playingPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = radio.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (radio.cacheService.isDownloaded(fromUri)) {
                                // If file exists, make sure current state is DOWNLOADED
                                CacheItem cacheItem = radio.cacheService.getCacheItem(fromUri);
                                // A record flagged downloaded whose file is missing loses the
                                // flag. A record only in state DOWNLOADED gains the flag when its
                                // file exists, and otherwise goes back to NONE; that case always
                                // asks for a redraw. Example: the file of a flagged track is gone,
                                // so setDownloaded(false) is called and the list is redrawn.
                                if (cacheItem.downloaded) {
                                    boolean exists = allowPlay && radio.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(radio.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!exists) {
                                        radio.cacheService.setDownloaded(fromUri, false);
                                        isUpdateNeeded = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = allowPlay && radio.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(radio.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (exists) {
                                        radio.cacheService.setDownloaded(fromUri, true);
                                    }
                                    else {
                                        radio.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    isUpdateNeeded = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // If queued, start download queue if not running
                                if (allowDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.cacheService.downloadFile(item.uri);
                                    }
                                }
                                // If playing or streaming when shouldn't be, change to STOPPED
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A track marked playing or streaming that is not the
                                    // service's current track of this playlist is set to STOPPED.
                                    if (!playingPlaylist || !isCurrentTrack) {
                                        radio.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        isUpdateNeeded = true;
                                    }
                                }
                            }

                            // Check if playing or streaming
                            if (playingPlaylist && isCurrentTrack) {
                                // The current track takes STREAMING or PLAYING from the service,
                                // or PAUSED. When the service does neither, the track is skipped
                                // and asks for no redraw.
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        radio.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else if (radio.audioService.isPaused()) {
                                    radio.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                }
                                else {
                                    continue;
                                }
                                isUpdateNeeded = true;
                            }
                        }
                    }
                }
                else {
                    // Without an audio service only the file checks run; playback states are left
                    // as they are.
                    int numTracks = radio.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;

                            if (radio.cacheService.isDownloaded(fromUri)) {
                                // If file exists, make sure current state is DOWNLOADED
                                CacheItem cacheItem = radio.cacheService.getCacheItem(fromUri);
                                if (cacheItem.downloaded) {
                                    boolean exists = allowPlay && radio.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(radio.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!exists) {
                                        radio.cacheService.setDownloaded(fromUri, false);
                                        isUpdateNeeded = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = allowPlay && radio.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(radio.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (exists) {
                                        radio.cacheService.setDownloaded(fromUri, true);
                                    }
                                    else {
                                        radio.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    isUpdateNeeded = true;
                                }
                            }
                        }
                    }
                }
            }
            else if ( radio.playlist != null ) {
                AudioCacheService cacheService = radio.cacheService;
            }

            return isUpdateNeeded;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only for a run that completed and changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean isUpdateNeeded = (Boolean) result;
            if (!isCancelled() && isUpdateNeeded) {
                // Refresh list
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private CacheSyncTask cacheSyncTask;

    /**
     * Records the text in statusText before the view lookup, so it is saved even when the title
     * view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private TrackInfoTask trackInfoLoader;

    /**
     * Null or empty messages are ignored.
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

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Refreshes the controls only while the service plays this playlist. The title is set only
     * while trackTitleView is unset, after onStop or playTrack, so routine calls don't overwrite
     * it. A position of -1 shows 0:00. While playing, progressUpdater is rescheduled after any
     * pending run is removed, so only one polling chain exists.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setCurrentTime("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Builds the screen and decides where the playlist comes from; binding and receivers wait for
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Initialize system managers
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Initialize views
        setToolbarTitle(R.string.Radio190596_activity_title);

        // Setup music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // NO_ID as the inflated id makes the inflated controls keep the id given in their own
            // layout.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons may already be cached; each listener is attached only when its view exists
        // in the inflated controls.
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

        // Initialize list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved once; the share fallback uses it to get the app name.
        if (themeId == -1) {
            themeId = AppUtils.getThemeId(this);
        }

        boolean restoringTrackInfo;
        // Restores the track info dialog state. A saved trackInfoItem means a lookup was running,
        // so the restore counts as track info being restored.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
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

            // On recreation the progress and refresh state come from the bundle; on a fresh start
            // they are computed below.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The autoplay extra is used only on a fresh start, so recreating the activity does
            // not replay the track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        {
            autoPlayFirst = false;
            // When the manager is idle, an expandable playlist is loaded from its saved file with
            // a one-day maximum age, or 0 while track info is shown or restored. A plain playlist
            // is built from the four resource arrays and bound at once. When the manager is busy,
            // its broadcast delivers the playlist later and only the progress indicator is started
            // here.
            if (!Radio190596_PlaylistManager.isLoading(this)) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio190596_track_types, R.array.Radio190596_track_files);
                if (playlistExpandable) {
                    needRefreshAction = true;
                    loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
                }
                else {
                    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                    builder.name = "Radio190596/radio_playlist_105";
                    builder = builder.fromResources(this, R.array.Radio190596_track_files, R.array.Radio190596_track_titles, R.array.Radio190596_track_descriptions, R.array.Radio190596_track_types);
                    builder.source = Playlist.PlaylistSource.AUTOMATIC;
                    builder.shuffleMode = getShuffleMode();
                    builder.repeatMode = Playlist.RepeatMode.OFF;
                    builder.id = getClass().getName();
                    playlist = builder.build();
                    setupList();
                }
            }
            else {
                if (savedInstanceState == null) {
                    // On a fresh start during loading the flags are recomputed; on recreation the
                    // restored values are kept.
                    needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio190596_track_types, R.array.Radio190596_track_files);
                }
                if (Radio190596_PlaylistManager.isExpanding(this)) {
                    startProgress();
                }
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the theme's primary color until a toolbar swatch arrives.
        applyToolbarColor(-1);
    }

    /**
     * Asks the manager to load the saved playlist file, passing the maximum age in milliseconds;
     * the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev396765.app385832.Radio190596.PlaylistManager.action.LOAD", null, this, Radio190596_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio190596_playlist.json");
        loadIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * The intent carries only the file name. The playlist itself is published through
     * setSharedPlaylist, which therefore comes before startService.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev396765.app385832.Radio190596.PlaylistManager.action.SAVE", null, this, Radio190596_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio190596_playlist.json");
        Radio190596_PlaylistManager.setSharedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist, then restores the
     * scroll position. If both the playlist and the service exist, a pending autoplay starts when
     * the service is stopped, or paused on a different playlist. Example: the service is paused on
     * this same playlist, so nothing starts, but autoPlayTrack is still cleared.
     */
    private void setupList() {

        if (recyclerView == null) {
            return;
        }

        // Setup adapter
        if (recyclerView.getAdapter() == null) {
            TrackListAdapter adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio190596);
            recyclerView.setAdapter(adapter);
        }
        else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Position list
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Parses as isStopped() || (isPaused() && !samePlaylist).
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayFirst) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * -1 until onCreate resolves the theme.
     */
    int themeId = -1;

    /**
     * A primary of -1 leaves the control area's background as it was. The secondary swatch becomes
     * the new tint, and -1 there again falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controlArea = (LinearLayout) findViewById(R.id.music_controls);
            if (controlArea != null) {
                controlArea.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(secondaryColor);
    }

    private int toolbarColor;

    /**
     * A color of -1 takes the toolbar theme's primary color, and keeps the previous tint when no
     * toolbar_theme attribute resolves. The secondary color is derived from the primary through
     * the same theme. The play, pause and stop icons and the title and time text are tinted with
     * the primary color.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context themeContext = ThemeUtils.getThemedContext(this, themeId);
                color = ThemeUtils.getPrimaryColor(themeContext);
                primaryColor = color;
            }
        }
        else {
            primaryColor = color;
        }

        secondaryColor = primaryColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Context swatchColor = ThemeUtils.getThemedContext(this, themeId);
            secondaryColor = ThemeUtils.getSecondaryColor(swatchColor, primaryColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The track info dialog is inflated once and refilled by onPrepareDialog each time it shows.
     * Both OK and cancel clear showingTrackInfo, so the dialog is not restored after recreation.
     * Cancelling the progress dialog stops the running lookup and removes the dialog, so it is
     * rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog result;
        if (id == DIALOG_TRACK_INFO) {

            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            result = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {

            ProgressDialog dialog = new ProgressDialog(this);
            result = dialog;
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Nothing happens on cancel when no task is recorded.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
        }
        else {
            result = super.onCreateDialog(id);
        }
        return result;
    }


    /**
     * Runs every time a managed dialog is shown, including when it is restored after recreation;
     * this refills the info and restarts a pending lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Each section is shown only with a non-empty value and hidden entirely otherwise.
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
                }
                else {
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
                }
                else {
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
                }
                else {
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
                }
                else {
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
                        // Need to scroll after updating text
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
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Picks the lookup by item kind. Live streams use the Shoutcast task unless their URI
            // equals lastBadHtml. Assets are opened from the app's assets. Anything else uses the
            // stream info task. The task is kept in trackInfoTask so cancel and onDestroy can stop
            // it.
            AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                // Start type specific task
                if (audioItem.type.isLiveStream()) {
                    if (differsFromLastBad(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        TrackLoadCallback callback = new TrackLoadCallback(this, audioItem);
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(callback);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{audioItem.uri});
                    }
                    else {
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                }
                else if (audioItem.isAsset()) {
                    trackInfoItem = audioItem;
                    TrackInfoCallback callback = new TrackInfoCallback(this, audioItem);
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    trackInfoTask = assetTask;
                    try {
                        // Asset paths are prefixed with the playlist folder when it is set.
                        // Example: folder "music" and uri "a.mp3" open "music/a.mp3".
                        String path = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new TrackInfoErrorRunnable(this, audioItem));
                        }
                    }
                }
                else {
                    trackInfoItem = audioItem;
                    TrackInfoCallback callback = new TrackInfoCallback(this, audioItem);
                    StreamInfoTask streamTask = new StreamInfoTask(callback);
                    trackInfoTask = streamTask;
                    streamTask.execute(new String[]{audioItem.uri});
                }
            }
            else {
                // With no item recorded, only a toast reports the failure.
                if (handler != null) {
                    handler.post(new TrackInfoToastRunnable(this));
                }
                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Reports a failed lookup without touching the dialogs.
     */
    class TrackInfoToastRunnable implements Runnable {
        Radio190596 main;

        public TrackInfoToastRunnable(Radio190596 main) {
            this.main = main;
        }

        @Override
        public void run() {
            main.showToast(getString(R.string.error_could_not_load_track_info));
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it remembers the
     * request for onCreateOptionsMenu.
     */
    private void startProgress() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action and drops any remembered request.
     */
    private void stopProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio190596_activity_title);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The pending lookup item is saved only while non-null. The scroll offset is read from the
     * live view only while the info dialog shows; otherwise no offset is saved and onCreate reads
     * 0.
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


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Polls the service once a second while it plays, moving the seek bar when present and the
     * time label. The chain ends on the first run that finds the service not playing. A position
     * of -1 shows 0:00, and ProgressBar clamps the negative progress to its minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // Keep updating if service is playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else {
                    // Without a seek bar, the next run is posted on the time label instead.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        setCurrentTime("0:00");
                    }

                    // Keep updating if service is playing
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * The list position is saved on every pause so setupList can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retained = false;
    }


    /**
     * Binds only when no bind is active or pending, registers each receiver once, and refreshes
     * the controls for a service that is already connected.
     */
    @Override
    public void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Create receiver for Audio Service
        if (audioServiceReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
            }
        }

        // Create receiver for Ringtone Manager
        if (setRingtoneReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, broadcastFilter);
            }
        }

        if ( playlistManagerReceiver == null ) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev396765.app385832.Radio190596.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.mivorio.dev396765.app385832.Radio190596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.mivorio.dev396765.app385832.Radio190596.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.mivorio.dev396765.app385832.Radio190596.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.mivorio.dev396765.app385832.Radio190596.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, broadcastFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist, cancels the cache sync, unbinds, unregisters the receivers and
     * stops the blink and the polling. The title view and the seek bar are dropped so they are
     * looked up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The save is skipped while the manager is already saving or expanding.
        if (playlistExpandable && !Radio190596_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Checking bindRequested too means a bind started in onStart or playTrack that never
        // connected is still released.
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

        if ( playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        trackTitleView = null;
        seekBar = null;
        stopProgress();
    }

    /**
     * Cancels a running info lookup and drops the service reference.
     */
    @Override
    public void onDestroy() {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Marks the instance as retained across a configuration change; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /* Creates the menu items */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The share item is always shown as an action with an icon unless showShareAction is off.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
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
        // The refresh item is kept only when needRefreshAction is set, and a progress request made
        // before the menu existed is replayed on it. Otherwise refreshMenuItem is nulled, so
        // startProgress only records requests.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    /* Handles item selections */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handled items return true. The shuffle items leave handled false, so the superclass also
        // sees them after the mode is set.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // Saving the position first lets setupList scroll back to it when the expanded
                // playlist arrives.
                saveListPosition();
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio190596");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // Repeat items count as handled only with a playlist; without one they fall through to
            // the superclass.
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Share text prefers the service's current track, even one from another playlist: its
            // now-playing text unless that is no_track, with the URI appended for a remote item.
            // Without a service track the screen playlist's current item goes through
            // buildNowPlaying. With nothing at all, listening_to with the app name is used.
            case R.id.share: {
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                }
                else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        nowPlaying = buildNowPlaying(playlist.getCurrentItem());
                    }
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;
            }
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * On return to an expandable playlist, an EXPANDED status expands again and a SAVED status
     * reloads the file with a one-day maximum age; any other status leaves the playlist alone.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        // Update playlist
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio190596_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

}
