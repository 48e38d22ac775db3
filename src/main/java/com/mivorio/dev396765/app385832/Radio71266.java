/*
 * Drives a radio screen that shows a fixed playlist and controls playback through a bound
 * AudioService. The playlist is either built straight from resource arrays or loaded and expanded
 * by Radio71266_PlaylistManager, which reports back through local broadcasts. onStart binds the
 * service and registers three receivers, and onStop saves, unbinds and unregisters them. In
 * between, the receivers and the ServiceConnection keep the shared playlist, the service's
 * playlist and the cached views in step. Button clicks, options-menu items and the per-track
 * context menu turn into service intents, cache downloads, track-info dialogs, share intents or a
 * permission chain that ends in SetRingtoneService.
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

/**
 * The activity is its own click listener for the play, pause and stop buttons. It is also the
 * track-click and context-menu listener that refreshPlaylistView hands to TrackListAdapter, so
 * list rows call back into onTrackClick and onCreateTrackContextMenu.
 */
public class Radio71266 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener,
        TrackListAdapter.ContextMenuListener {

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the audio service broadcasts listed in the filter built in onStart. The receiver is
     * registered only between onStart and onStop, so it updates views only while the screen is
     * started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped unless the service's playlist isSameAs this screen's
            // playlist. Without this check, state, position or title updates about another
            // screen's playlist would overwrite this screen's controls.
            if (!Radio71266.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
                // Enum.valueOf throws IllegalArgumentException when the STATE extra is not a
                // PlaybackState name, and NullPointerException when the extra is missing.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // On Preparing, the title shows the service's now-playing text and the pause
                    // button appears. The blinker stops and the time resets to 0:00, so a new
                    // track never starts with a flashing or stale time.
                    case Preparing:
                        if (Radio71266.this.audioService != null) {
                            Radio71266.this.setTrackTitle(Radio71266.this.audioService.getNowPlayingText());
                        }
                        Radio71266.this.updatePlayPauseButtons(true);
                        // Stopping the blinker can leave the time view in its invisible phase, so
                        // visibility is forced back on after every stop here and in the other
                        // branches.
                        if (Radio71266.this.titleBlinker != null && Radio71266.this.currentTimeView != null) {
                            Radio71266.this.titleBlinker.stop();
                            Radio71266.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Radio71266.this.seekBar != null) {
                            Radio71266.this.seekBar.setProgress(0);
                        }
                        Radio71266.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so the Stopped branch looks it up again
                        // before resetting progress to 0.
                        if (Radio71266.this.seekBar == null) {
                            Radio71266.this.seekBar = (SeekBar) Radio71266.this.findViewById(R.id.seekbar);
                        }
                        if (Radio71266.this.seekBar != null) {
                            Radio71266.this.seekBar.setProgress(0);
                        }
                        Radio71266.this.setCurrentTimeText("0:00");
                        Radio71266.this.updatePlayPauseButtons(false);
                        if (Radio71266.this.titleBlinker != null && Radio71266.this.currentTimeView != null) {
                            Radio71266.this.titleBlinker.stop();
                            Radio71266.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked only when it holds something other than the
                        // no_track string. For example, "Song X" becomes "", while a title that
                        // already reads no_track stays.
                        if (Radio71266.this.statusText != null && !Radio71266.this.statusText.equals(Radio71266.this.getString(R.string.no_track))) {
                            Radio71266.this.setTrackTitle("");
                            break;
                        }
                        break;
                    case Playing:
                        // updatePlaybackUi refreshes the time text and restarts the one-second
                        // progress loop. updatePlayPauseButtons(true) then shows pause, because
                        // this branch already passed the same-playlist check.
                        Radio71266.this.updatePlaybackUi();
                        Radio71266.this.updatePlayPauseButtons(true);
                        if (Radio71266.this.titleBlinker != null && Radio71266.this.currentTimeView != null) {
                            Radio71266.this.titleBlinker.stop();
                            Radio71266.this.currentTimeView.setVisibility(View.VISIBLE);
                            break;
                        }
                        break;
                    case Paused:
                        Radio71266.this.updatePlayPauseButtons(false);
                        // While paused, the blinker toggles the time view on each tick. It stops
                        // again on Preparing, Stopped, Playing, and in onStop.
                        if (Radio71266.this.titleBlinker != null) {
                            Radio71266.this.titleBlinker.start();
                            break;
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so that each row's playing or paused
                // look follows the service. recyclerView is set in onCreate and is not checked for
                // null here.
                RecyclerView.Adapter adapter = Radio71266.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION extra defaults to 0 when it is absent. The time text is
                // updated whether or not the seek bar exists, but progress is set only on a seek
                // bar that is present.
                if (Radio71266.this.seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    Radio71266.this.seekBar.setProgress(position);
                    Radio71266.this.setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                Radio71266.this.setCurrentTimeText(TimeFormatter.format(position));
            } else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
                // A null or empty text turns into the no_track string. A non-empty text is
                // replaced by "" when the service is Stopped and the title is not already
                // no_track, so a stopped player does not keep showing a track name.
                if (text != null && text.length() != 0) {
                    if (Radio71266.this.audioService != null && Radio71266.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio71266.this.statusText != null && !Radio71266.this.statusText.equals(Radio71266.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Radio71266.this.getString(R.string.no_track);
                }
                Radio71266.this.setTrackTitle(text);
            } else if ("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)) {
            } else {
                // An ERROR broadcast puts its message in the title bar. A null message leaves the
                // title as it was.
                if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
                    if (message != null) {
                        Radio71266.this.setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev396765.app385832.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager's LOADED, NOT_LOADED, EXPANDED, SAVED and ERROR broadcasts.
     * The finished playlist is not carried in the intent; it is read from the manager's static
     * getLastPlaylist slot.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        PlaylistManagerReceiver() {

        }

        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app385832.Radio71266.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // takeOver is worked out before this.playlist is replaced, so it compares against
                // the playlist the screen showed until now. It is true when the service has no
                // playlist or is playing that one.
                boolean takeOver = Radio71266.this.audioService != null && (Radio71266.this.audioService.getPlaylist() == null || Radio71266.this.audioService.getPlaylist().isSameAs(Radio71266.this.playlist));
                // A loaded playlist always gets repeat mode OFF. Its shuffle mode comes from
                // getShuffleMode, which prefers the stored PLAYLIST_MODE preference.
                Playlist.RepeatMode lastRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode lastShuffleMode = Radio71266.this.getShuffleMode();
                // A null result means there is nothing to show, and the screen keeps its current
                // playlist and views.
                Playlist lastPlaylist = Radio71266_PlaylistManager.getLastPlaylist();
                if (lastPlaylist != null) {
                    Radio71266.this.playlist = lastPlaylist;
                    lastPlaylist = Radio71266.this.playlist;
                    lastPlaylist.repeatMode = lastRepeatMode;
                    Radio71266.this.playlist.shuffleMode = lastShuffleMode;
                    // syncPlaybackPlaylist first copies the service's current index and playback
                    // state into the new playlist, then hands it to the service. This happens
                    // before the adapter is refreshed, so the rows reflect that state.
                    Radio71266.syncPlaybackPlaylist(Radio71266.this, Radio71266.this.playlist);
                    Radio71266.this.refreshPlaylistView();
                    // The freshly loaded playlist, with its new modes, is written back through the
                    // manager's SAVE action.
                    Radio71266.this.savePlaylistFile();
                    // Only when takeOver holds does the service get the new instance again. This
                    // keeps the screen from claiming a service that is busy with another screen's
                    // playlist.
                    if (takeOver) {
                        Radio71266.this.audioService.setPlaylist(Radio71266.this.playlist);
                        Radio71266.this.audioService.playerType = 3;
                    }
                    Radio71266.this.updatePlaybackUi();
                    // If the service was already paused on this playlist when it loaded, the
                    // blinker is started, because no Paused broadcast will come to start it.
                    if (Radio71266.this.audioService != null && Radio71266.this.isPlayingThisPlaylist() && Radio71266.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Radio71266.this.titleBlinker != null) {
                            Radio71266.this.titleBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app385832.Radio71266.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist file could be used, so the list is rebuilt from resource
                // arrays by expandPlaylist, which also starts the refresh animation.
                Radio71266.this.expandPlaylist();
            } else if ("com.mivorio.dev396765.app385832.Radio71266.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Works like PLAYLIST_LOADED, but there is no savePlaylistFile call, because
                // expandPlaylist already asked the manager to save after expanding.
                boolean takeOver = Radio71266.this.audioService != null && (Radio71266.this.audioService.getPlaylist() == null || Radio71266.this.audioService.getPlaylist().isSameAs(Radio71266.this.playlist));
                Playlist.RepeatMode lastRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode lastShuffleMode = Radio71266.this.getShuffleMode();
                Playlist lastPlaylist = Radio71266_PlaylistManager.getLastPlaylist();
                if (lastPlaylist != null) {
                    Radio71266.this.playlist = lastPlaylist;
                    lastPlaylist = Radio71266.this.playlist;
                    lastPlaylist.repeatMode = lastRepeatMode;
                    Radio71266.this.playlist.shuffleMode = lastShuffleMode;
                    Radio71266.syncPlaybackPlaylist(Radio71266.this, Radio71266.this.playlist);
                    Radio71266.this.refreshPlaylistView();
                    if (takeOver) {
                        Radio71266.this.audioService.setPlaylist(Radio71266.this.playlist);
                        Radio71266.this.audioService.playerType = 3;
                    }
                }
                // The refresh animation stops even when getLastPlaylist returned null, so a failed
                // expansion never leaves the progress spinning.
                Radio71266.this.stopRefreshAnimation();
            } else if ("com.mivorio.dev396765.app385832.Radio71266.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else {
                // PlaylistStatus.valueOf throws on an unknown status name. Only ERROR_EXPANDING
                // has a visible effect: it stops the refresh animation that expandPlaylist
                // started. Every other status is ignored.
                if ("com.mivorio.dev396765.app385832.Radio71266.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String status = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        switch (PlaylistStatus.valueOf(status)) {
                            case ERROR_EXPANDING:
                                Radio71266.this.stopRefreshAnimation();
                                return;
                            default:
                                return;
                        }
                    }
                }
            }
        }
    }

    private static boolean firstRun = true;
    private int toolbarColor;

    /**
     * A single static checker is shared by all instances and is queried by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * applyToolbarTheme overwrites primaryColor and uses it to tint the play, pause and stop icons
     * and the title and time text. secondaryColor is derived from it in the same method.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * The playlist this screen shows. It stays null until it is built in onCreate or arrives from
     * the manager. It can become the very instance the service holds, either when
     * onServiceConnected adopts the service's copy or through setPlaylist.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Handles the click on a track.
     * @param position is the ith element in the playlist that we want to select
     */
    @Override // com.mivorio.dev396765.app385832.TrackListAdapter.TrackClickListener
    public final void onTrackClick(int position) {
        // Negative positions such as -1 are ignored, so a click that cannot be mapped to a row
        // never changes the current index.
        if (position < 0) {
            return;
        }
        playTrack(position);
        Analytics.trackEvent("Radio", "Play", "Radio71266");
    }

    /**
     * Routes button and indicator clicks. next and prev go through the service only when it is
     * playing this playlist; otherwise they move the local selection and redraw the list. play,
     * pause and stop need a bound service; with none bound, nothing happens.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.next:
                    // Because the service is playing this playlist, it advances itself. The intent
                    // is an explicit one built from the service's own class and action string.
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(this.audioService.getNextAction(), null, this,
                                this.audioService.getClass()));
                    } else if (this.playlist != null) {
                        // Nothing is playing from this playlist, so the current index moves
                        // locally with AdvanceMode.MANUAL and only the highlighted row changes.
                        this.playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.pause:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getPauseAction(), null, this,
                                this.audioService.getClass()));
                    }
                    break;
                case R.id.play:
                    // The service receives this playlist before the play intent is started, so
                    // TRACK_INDEX refers to the list it now holds. When there is no playlist,
                    // index 0 is sent.
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.playerType = 3;
                        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this
                                .audioService.getClass());
                        intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", this.playlist != null ?
                                this.playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        // ANALYTICS
                        Analytics.trackEvent("Radio", "Play", "Radio71266");
                    }
                    break;
                case R.id.prev:
                    // The mirror of next: the service steps back, or else Playlist.previous moves
                    // the local index and the list is redrawn.
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(this.audioService.getPreviousAction(), null, this,
                                this.audioService.getClass()));
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.stop:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getStopAction(), null, this,
                                this.audioService.getClass()));
                        break;
                    }
                    break;
                case R.id.indicator_repeat:
                    // Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
                    // and a toast names the new mode. getRepeatMode returns OFF when there is no
                    // playlist, so the first tap then sets ONE_TRACK.
                    switch (getRepeatMode())
                    {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            return;
                        default:
                            break;
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL
                    // counts as on, so a tap turns it off.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    return;
            }
        }

    }

    /**
     * Set in onStart from PodcastPreferences each time the screen starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused by showToast, so quick mode changes replace the text
     * of the toast on screen instead of queuing new toasts.
     */
    private Toast toast = null;

    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    /**
     * The track index to start automatically, or -1 for none. It is read from the AutoPlayTrack
     * extra only on a fresh start, and refreshPlaylistView or onServiceConnected set it back to -1
     * after acting on it.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, index 0 starts once both the playlist and the service are available. onCreate
     * sets it to false.
     */
    private boolean autoPlayFirst;
    /**
     * Controls whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and restored from the bundle.
     */
    private boolean needRefreshAction;

    /**
     * True while the track-info dialog (id 2) is open. The dialog's OK and cancel handlers set it
     * back to false, and it is saved in the bundle so a recreated screen fills the dialog again.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    private View trackInfoView;

    /**
     * The fetch that is running for the progress dialog (id 3). Cancelling that dialog or
     * destroying the screen cancels it. showTrackInfo and the result callbacks set it to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The item whose info is being fetched. onSaveInstanceState stores it under GettingTrackInfo,
     * and onCreate treats a restored value as a track-info restore.
     */
    AudioItem trackInfoItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Holds the uri of the last live stream whose info fetch came back empty; isNewTrackHtml then
     * skips fetching it again. It is volatile because the listener callback can write it from a
     * thread other than the one that reads it.
     */
    volatile String lastBadTrackHtml;

    /**
     * These bundle keys are shared by onSaveInstanceState and onCreate, so the two must stay in
     * step.
     */
    private final static String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private final static String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private final static String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private final static String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private final static String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private final static String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";

    /**
     * True when the resource arrays need expanding by the playlist manager. It decides whether
     * onCreate loads a file, whether onRestart reloads, and whether onStop saves.
     */
    private boolean playlistExpandable;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and set back to false in onPause.
     */
    private boolean retainingInstance;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * {@link Handler} for posting UI updates.
     */
    private final Handler handler = new Handler();

    /**
     * The refresh action item, kept only when needRefreshAction holds. Its action view is expanded
     * and collapsed to show progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before the menu existed. onCreateOptionsMenu replays
     * it, and it is also saved in the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * onStop cancels this task and sets it to null.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The display rotation read in onCreate, or -1 when no default display was returned.
     */
    private int displayRotation = -1;

    /**
     * Set to null when the cache service disconnects.
     */
    private TrackInfoTask cacheLoadTask;

    /**
     * The request code and track index kept during the asynchronous permission round trip. -1
     * means no request is pending. Both are cleared whenever a chain finishes or is refused.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * Only the first grant result is checked, because each request asks for the single
     * WRITE_EXTERNAL_STORAGE permission. The request code alone tells which sound type to set, and
     * pendingTrackIndex supplies the track.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneType.RINGTONE);
                    break;
                }
                break;
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneType.NOTIFICATION_SOUND);
                    break;
                }
                break;
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneType.ALARM_SOUND);
                    break;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, whether granted or refused, so a stale index can never be
        // used by a later request.
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }
    /**
     * requestCode is one of the PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_* codes and trackIndex a track index.
     * Both are stored first because the rationale dialog and the system prompt answer
     * asynchronously.
     */
    private void requestStoragePermissionThenSet(final int requestCode, final int trackIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingTrackIndex = trackIndex;
        // ContextCompat returns 0, which is PackageManager.PERMISSION_GRANTED, when the permission
        // is already held. Any other value sends the flow down the request path.
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // When the platform advises explaining the request, a confirmation dialog comes
                // first. The system prompt is only raised if the user presses OK.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new android.content.DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    // -1 is DialogInterface.BUTTON_POSITIVE. The request reuses
                                    // the stored pending code, so the result later reaches the
                                    // matching case in onRequestPermissionsResult.
                                    case -1:
                                        ActivityCompat.requestPermissions(Radio71266.this,
                                                new String[]{"android.permission" +
                                                        ".WRITE_EXTERNAL_STORAGE"},
                                                Radio71266.this.pendingPermissionRequest);
                                        return;
                                    default:
                                        Radio71266.this.pendingPermissionRequest = -1;
                                        Radio71266.this.pendingTrackIndex = -1;
                                        return;
                                    // -2 is DialogInterface.BUTTON_NEGATIVE. Refusing, like
                                    // cancelling, drops the pending request without setting
                                    // anything.
                                    case -2:
                                        Radio71266.this.pendingPermissionRequest = -1;
                                        Radio71266.this.pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        }, new android.content.DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Radio71266.this.pendingPermissionRequest = -1;
                                Radio71266.this.pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // No explanation is needed, so the system prompt is raised directly, and the outcome
            // arrives in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // The permission is already granted, so the sound is set at once. For example, code 1 with
        // trackIndex 5 calls setAsSound(5, RINGTONE). An unknown code does nothing, but the
        // pending values are still cleared.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                setAsSound(trackIndex, RingtoneType.RINGTONE);
                break;
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                setAsSound(trackIndex, RingtoneType.NOTIFICATION_SOUND);
                break;
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                setAsSound(trackIndex, RingtoneType.ALARM_SOUND);
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * maxAge is sent as MAX_AGE_MILLISECS. Callers pass 86400000 (24 × 60 × 60 × 1000, one day), or 0
     * when track info is being restored. The outcome arrives as a PlaylistManager broadcast.
     */
    private void loadPlaylistFile(long maxAge) {
        // The same Radio71266_playlist.json name is used by the load, save and expand intents, so
        // all three work on one file.
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71266.PlaylistManager.action.LOAD", null, this,
                Radio71266_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71266_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the track-info fields from a live stream's StreamInfo and opens dialog 2. The task and
     * item are cleared first, so onSaveInstanceState no longer treats a fetch as running. The UI
     * work is posted to the handler, which was created on the main thread, because the listener
     * may call this from elsewhere.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            // Do this on the UI thread
        	final Runnable runnable = new Runnable() {
                
                @Override
                public final void run() {
                	Radio71266.this.removeDialog(3);

                    // The identity check treats only the object returned by StreamInfo.empty() as
                    // having no data. Any other StreamInfo, even one with blank fields, takes the
                    // detailed branch.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                		String new_line = System.getProperty("line.separator");
                		
                		Radio71266.this.trackInfoTitle = audioItem.title;
    		            // A non-empty song title is added below the item title after a blank line.
    		            // For example, item "Radio" with song "Hit" gives "Radio", the line
    		            // separator twice, then "Hit".
    		            if (streamInfo.getSongTitle().length() > 0) Radio71266.this.trackInfoTitle = audioItem.title + new_line + new_line + streamInfo.getSongTitle();

    		            // A status other than 0 reads as online. The status line then lists
    		            // current and unique listeners, peak listeners, maximum listeners and
    		            // bitrate, one per line, each from a format string.
    		            String statusLine = Radio71266.this.getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
    		            statusLine += new_line;

    		            statusLine += Radio71266.this.getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
    		            statusLine += new_line;

    		            statusLine += Radio71266.this.getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
    		            statusLine += new_line;

    		            statusLine += Radio71266.this.getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
    		            statusLine += new_line;

    		            statusLine += Radio71266.this.getString(R.string.metadata_bitrate, streamInfo.bitrate);
    		            
    		            Radio71266.this.trackInfoShoutcast = statusLine;
                    }
     		        else
                    {
                    	Radio71266.this.trackInfoTitle = audioItem.title;

                    	Radio71266.this.trackInfoShoutcast = "";
                    }

		            // Artist, album and year are blanked for streams, so onPrepareDialog hides
		            // those rows and shows only the title, the stream lines and the description.
		            Radio71266.this.trackInfoArtist = "";
		            Radio71266.this.trackInfoAlbum = "";
		            Radio71266.this.trackInfoYear = "";
		            Radio71266.this.trackInfoDescription = audioItem.description;
		            Radio71266.this.trackInfoScrollY = 0;

		            Radio71266.this.showingTrackInfo = true;

		            // showDialog triggers onPrepareDialog(2), which reads the fields set above, so
		            // they must be filled before this call.
		            Radio71266.this.showDialog(2);

                	
                	// ANALYTICS
                	String status = "Valid 7.html";
                    // The analytics label reports "Invalid" when the uri equals lastBadTrackHtml.
                    // The stream callback stores the uri before calling here, so an empty fetch is
                    // reported as invalid.
                    if (!isNewTrackHtml(audioItem.uri)) {
                        status = "Invalid 7.html";
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", status);
                }
            };
            handler.post(runnable);
        }
    }

    /**
     * Below API 23 (Build.VERSION_CODES.M) settings writes need no runtime grant, so true is
     * returned. From that version on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) return true;
        return Settings.System.canWrite(this);
    }

    /**
     * Stores the pending request, then asks the user to open the system screen for writing
     * settings. The answer returns through onActivityResult with
     * PERMISSIONS_REQUEST_WRITE_SETTINGS, which continues into the storage permission step.
     */
    private void requestWriteSettingsThenSet(final int requestCode, final int trackIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            // -1 is BUTTON_POSITIVE. The system settings screen is opened with a
                            // package uri so it goes straight to this app's entry.
                            case -1:
                                Intent intent = new Intent(
                                        "android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
                                Radio71266.this.startActivityForResult(intent,
                                        PERMISSIONS_REQUEST_WRITE_SETTINGS);
                                return;
                            default:
                                Radio71266.this.pendingPermissionRequest = -1;
                                Radio71266.this.pendingTrackIndex = -1;
                                return;
                            case -2:
                                Radio71266.this.pendingPermissionRequest = -1;
                                Radio71266.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new android.content.DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio71266.this.pendingPermissionRequest = -1;
                        Radio71266.this.pendingTrackIndex = -1;
                    }
                });
        return;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (this.pendingPermissionRequest != -1 &&
                            this.pendingTrackIndex != -1) {
                        requestStoragePermissionThenSet(this.pendingPermissionRequest, this.pendingTrackIndex);
                    }
                } else {
                    this.pendingPermissionRequest = -1;
                    this.pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed(){
    	super.onBackPressed();
    }

    /**
     * Writes the mode to the local playlist and to the service's playlist, which may be the same
     * object, then stores its name under PLAYLIST_MODE. getShuffleMode reads that value first, so
     * it also applies to playlists built or loaded later. commit writes synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastString) {
        Playlist playlist;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        } else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        SharedPreferences activityPreferences = getActivityPreferences();
        if (activityPreferences != null) {
            SharedPreferences.Editor edit = activityPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }
    /**
     * The same listener is used for the positive and negative buttons and tells them apart by the
     * which argument. Dismissing the dialog any other way goes to the cancel listener.
     */
    private void showConfirmDialog(String toastString,
                                   android.content.DialogInterface.OnClickListener onClickListener,
                                   android.content.DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(toastString).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The mode goes to the service, to the local playlist and to the REPEAT_MODE preference.
     * getRepeatMode reads only the local playlist, and loaded or built playlists are always reset
     * to OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences activityPreferences = getActivityPreferences();
        if (activityPreferences != null) {
            SharedPreferences.Editor edit = activityPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * playing is the caller's notion of "playing". Pause is shown only when playing holds and the service
     * plays this list; otherwise play is shown. When both buttons exist, exactly one is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // playing true combined with a service busy on another playlist still shows play. For
        // example, updatePlayPauseButtons(true) while another screen's list is playing shows play
        // and hides pause.
        boolean isPlayingThisPlaylist = playing && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlayingThisPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlayingThisPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false for a null uri and for the uri recorded as bad, so onPrepareDialog skips the
     * network fetch for those and shows empty info straight away.
     */
    private boolean isNewTrackHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadTrackHtml);
    }

    /**
     * Needs a bound cache service, a non-empty file name, and a file that exists at the path the
     * service reports. It does file I/O and is called from CacheSyncTask's background thread.
     */
    private boolean isCachedFileValid(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Copies the service's current position into a newly loaded playlist that describes the same
     * list, then hands the playlist to the service. It is static and takes the activity
     * explicitly. Nothing happens when the service is missing or the playlist is null.
     */
    private static void syncPlaybackPlaylist(Radio71266 audioActivity, Playlist playlist) {
        if (audioActivity.audioService == null || playlist == null) {
        }
        else
        {
	        Playlist servicePlaylist = audioActivity.audioService.getPlaylist();
	        if (servicePlaylist != null) {
	            Playlist.prepare();
	            if (!servicePlaylist.matches(audioActivity.playlist)) {
	                if (!servicePlaylist.isSameAs(playlist)) {
	                    // When the service holds a different playlist, the method returns before
	                    // setPlaylist, so loading never takes over a service that is playing
	                    // another list.
	                    return;
	                }
	                AudioItem audioItem;
	                int index = servicePlaylist.getCurrentIndex();
	                // The service's own index is trusted only when its item there is the current
	                // item. Otherwise the current item is looked up in the new playlist, first by
	                // equality and then by uri. For example, a current item found at position 5
	                // gives index 5; one that is not found gives -1.
	                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioActivity.audioService.getCurrentItem())) {
	                    audioItem = audioActivity.audioService.getCurrentItem();
	                    if (audioItem != null) {
	                        index = playlist.indexOf(audioItem);
	                        if (index == -1) {
	                            index = playlist.indexOfUri(audioItem.uri);
	                        }
	                    } else {
	                        index = -1;
	                    }
	                }
	                // An index of -1, or one out of range, leaves the new playlist's current index
	                // as it was.
	                if (playlist.isValidIndex(index)) {
	                    playlist.setCurrentIndex(index);
	                }
	            }
	            // The playback state is copied whenever the service has a playlist, including when
	            // it already matches, so rows draw the right state.
	            playlist.playbackState = audioActivity.audioService.getState();
	        }

	        // This runs even when the service had no playlist, so a service that is idle adopts
	        // the loaded playlist.
	        audioActivity.audioService.setPlaylist(playlist);
	        audioActivity.audioService.playerType = 3;
        }
    }

    /**
     * The time view is looked up lazily, because onCreate does not look it up and updates can
     * arrive before it is cached.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    /**
     * Empty and null messages are skipped. Reusing one Toast means a new message replaces the one
     * on screen.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Attaches or updates the adapter, restores the saved scroll position, then runs any pending
     * auto-play. On first use the adapter gets this activity as both listeners and the radio row
     * layout; later calls only swap the playlist.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio71266));
        } else {
            final TrackListAdapter trackListAdapter = (TrackListAdapter) this.recyclerView.getAdapter();
            if (trackListAdapter != null) {
                trackListAdapter.setPlaylist(this.playlist);
            }
        }
        restoreScrollPosition();
        // With no playlist or no service yet, auto-play is not consumed here, so
        // onServiceConnected can still act on autoPlayTrack or autoPlayFirst.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on a different
                // playlist. A paused or playing copy of this list is not restarted.
                if (this.audioService.isStopped() || ((this.audioService.isPaused() && !samePlaylist))) {
                    playTrack(this.autoPlayTrack);
                }
                // autoPlayTrack is cleared even when nothing was played, so a later refresh never
                // starts it unexpectedly.
                this.autoPlayTrack = -1;
            } else if (this.autoPlayFirst) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || ((this.audioService.isPaused() && !samePlaylist))) {
                    playTrack(0);
                }
            } else {
                return;
            }
            this.autoPlayFirst = false;
        }
    }

    /**
     * The index is set before the adapter item is read, and the playlist goes to the service
     * before the play intent so TRACK_INDEX refers to it. If the adapter has no item at index, the
     * local index still changes but nothing starts.
     */
    private void playTrack(int index) {
        AudioItem item = null;
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        TrackListAdapter trackListAdapter = (TrackListAdapter) this.recyclerView.getAdapter();
        if (trackListAdapter != null) {
        	item = (AudioItem) trackListAdapter.getItem(index);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            // Auto-start is turned off, so only this explicit play intent begins playback.
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
                    this.audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", index);
            startService(intent);
            // Setting trackTitleView to null makes updatePlaybackUi fetch the now-playing text
            // again, because it only sets the title when that reference is null.
            this.trackTitleView = null;
            // If the connection is not up, the same intent is used to bind. onServiceConnected
            // then updates the UI, so the direct update is skipped.
            if (!serviceBound) {
                this.bindRequested = true;
                bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
                return;
            } else {
                updatePlaybackUi();
                return;
            }
        }

    }

    /**
     * soundType must be a RingtoneType constant; anything else throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        // The starting value is overwritten in each valid case; any other value throws before it
        // is used.
        int nameId = R.string.ringtone;
        switch (soundType) {
            case RingtoneType.RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneType.NOTIFICATION_SOUND:
                nameId = R.string.notification_sound;
                break;
            case RingtoneType.ALARM_SOUND:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(nameId);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays. The reply
     * comes back as PLAYLIST_EXPANDED or ERROR, and the refresh animation runs until then.
     */
    private final void expandPlaylist() {
    	Intent intent = (new Intent("com.mivorio.dev396765.app385832.Radio71266.PlaylistManager.action.EXPAND", null,
        		getApplicationContext(), Radio71266_PlaylistManager.class));

        // A playlist with this screen's name, source, modes and owner is built and placed in the
        // manager's static slot before the EXPAND intent is started. Repeat is fixed at OFF and
        // shuffle comes from getShuffleMode.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Radio71266/radio_playlist_14";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.ownerClassName = this.getClass().getName();
        Radio71266_PlaylistManager.setLastPlaylist(playlistBuilder.build());

        
        intent.putExtra(
            		"com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID",
            		R.array.Radio71266_track_files
            		);
        
        intent.putExtra(
            		"com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID",
            		R.array.Radio71266_track_titles
            		);
		intent.putExtra(
            		"com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            		R.array.Radio71266_track_descriptions
            		);
		
		intent.putExtra(
            		"com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            		R.array.Radio71266_track_types
            		);

        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71266_playlist.json");

        // SAVE_AFTER_EXPANDING asks for the result to be written to the same json file, which is
        // why the EXPANDED handler does not save again.
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Sends a SAVE for the shared playlist file. The playlist itself is not in the intent; it goes
     * into the manager's static slot, and only the file name travels as an extra.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71266.PlaylistManager.action.SAVE", null, this,
                Radio71266_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71266_playlist.json");
        Radio71266_PlaylistManager.setLastPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Shuffle and repeat modes live in this named private preferences file. It is separate from
     * getPreferences, which holds the scroll position and saved playback state.
     */
    private SharedPreferences getActivityPreferences() {
        return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The repeat mode of this screen's playlist, or OFF without one.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * The stored mode, else the mode of this screen's playlist, else the service's, else
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String savedMode = getActivityPreferences().getString("PLAYLIST_MODE", null);
        // valueOf throws IllegalArgumentException if the stored value is not a ShuffleMode name.
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the index saved by saveScrollPosition, or to the top when nothing was saved.
     * Without a layout manager, nothing scrolls.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);

            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible (NO_POSITION). It
     * also stores the playlist's playback state name and current index. Nothing is written when
     * the layout manager is null.
     */
    private void saveScrollPosition() {

        int listIndex = 0;

        if (this.layoutManager != null) {
            listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor ed = preferences.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());

                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }


                    ed.commit();
                }
            }
        }
    }
    
    /**
     * The common guard for service-driven UI: the service must be bound, this screen must have a
     * playlist, and the service's playlist must pass isSameAs.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null &&
                this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Checks the cache service's records against the files on disk and the live playback state,
     * off the main thread. It reports true when any record changed, and onPostExecute then redraws
     * the list. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Radio71266 activity;

        @Override // android.os.AsyncTask
        protected final void onCancelled() {
        }

        @Override // android.os.AsyncTask
        protected final void onPostExecute(Boolean result) {
            // The Boolean from doInBackground is unboxed here. A cancelled task skips the redraw.
            boolean changed=result;
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

        }

        @Override // android.os.AsyncTask
        protected final Boolean doInBackground(Void... params) {
            boolean playlistIsPlaying;
            int i;
            AudioItem currentItem;
            boolean changed = false;
            // With no playlist or no bound cache service there is nothing to check, and false is
            // returned.
            if (activity.playlist == null || activity.audioCacheService == null) {
                return Boolean.valueOf(changed);
            }
            // Storage and network state are read once per run and used for every track.
            boolean storageReadable = NetworkState.isStorageReadable();
            boolean connected = NetworkState.isConnected();
            if (activity.audioService != null) {
                playlistIsPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                if (playlistIsPlaying) {
                    currentItem = activity.audioService.getCurrentItem();
                } else {
                    // When another playlist is playing, no item of this playlist may count as the
                    // playing one, so the comparison item is empty.
                    currentItem = AudioItem.empty();
                }
                int trackCount = activity.playlist.size();
                for (i = 0; i < trackCount && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        boolean playingItem = item.isSameAs(currentItem);
                        if (activity.audioCacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // A record flagged downloaded whose file is missing, or whose storage
                            // cannot be read, loses the flag. A record in state DOWNLOADED without
                            // the flag either gets the flag, when the file exists, or is reset to
                            // NONE.
                            if (cacheItem.downloaded) {
                                if (!(storageReadable && activity.isCachedFileValid(cacheItem.fileName))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageReadable && activity.isCachedFileValid(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued items start downloading only while connected, and only when
                            // they are downloadable and not live streams.
                            if (connected && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playlistIsPlaying || !playingItem)) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The item that is playing gets STREAMING or PLAYING, depending on whether
                        // the service streams it, or PAUSED while the service is paused. A stopped
                        // service leaves it unchanged.
                        if (playlistIsPlaying && playingItem) {
                            if (activity.audioService.isPlaying()) {
                                AudioCacheService audioCacheService = activity.audioCacheService;
                                CacheItem.CacheState playingState;
                                if (activity.audioService.isStreaming()) {
                                    playingState = CacheItem.CacheState.STREAMING;
                                } else {
                                    playingState = CacheItem.CacheState.PLAYING;
                                }
                                audioCacheService.setStatus(uri, playingState);
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Without a service, only the file checks run; no playback states are touched.
                int trackCount = activity.playlist.size();
                for (i = 0; i < trackCount && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        if (activity.audioCacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.downloaded) {
                                if (storageReadable && activity.isCachedFileValid(cacheItem.fileName)) {
                                    // A downloaded record whose file is present needs no change.
                                    continue;
                                }
                                activity.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageReadable && activity.isCachedFileValid(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(changed);
        }
    }

    /**
     * Set from the binder in onServiceConnected and set to null only in onDestroy. It is not
     * cleared on disconnect.
     */
    private AudioService audioService;

    /**
     * When the audio service connects, the connection decides whose playlist wins and runs any
     * pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override // android.content.ServiceConnection
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is assumed to be a ServiceBinder. The reference it yields may be null,
            // which the following null checks handle.
            Radio71266.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            Radio71266.this.serviceBound = true;
            Radio71266.this.updatePlaybackUi();
            if (Radio71266.this.audioService != null && Radio71266.this.isPlayingThisPlaylist() && Radio71266.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Radio71266.this.titleBlinker != null) {
                    Radio71266.this.titleBlinker.start();
                }
            }
            if (Radio71266.this.playlist != null && Radio71266.this.audioService != null) {
                Playlist servicePlaylist = Radio71266.this.audioService.getPlaylist();
                // A service with no playlist, or an empty one, receives this screen's playlist.
                // isCacheEnabled always returns false, so auto-start is turned off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Radio71266.this.audioService.setPlaylist(Radio71266.this.playlist);
                    Radio71266.this.audioService.playerType = 3;
                    Radio71266.this.audioService.setAutoStart(Radio71266.isCacheEnabled());
                } else if (Radio71266.this.playlist.isSameAs(servicePlaylist)) {
                    // When both describe the same list, the screen adopts the service's instance,
                    // so index and state changes made by the service show up directly in the
                    // adapter.
                    Radio71266.this.playlist = servicePlaylist;
                    Radio71266.this.audioService.playerType = 3;
                    Radio71266.this.audioService.setAutoStart(Radio71266.isCacheEnabled());

                    TrackListAdapter trackListAdapter = (TrackListAdapter) Radio71266.this.recyclerView
                            .getAdapter();
                    if (trackListAdapter != null) {
                        trackListAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // A pending autoPlayTrack takes priority over autoPlayFirst, and both are cleared
                // after one use.
                if (Radio71266.this.autoPlayTrack >= 0) {
                    Radio71266.this.playTrack(Radio71266.this.autoPlayTrack);
                    Radio71266.this.autoPlayTrack = -1;
                    Radio71266.this.autoPlayFirst = false;
                } else if (Radio71266.this.autoPlayFirst) {
                    Radio71266.this.playTrack(0);
                    Radio71266.this.autoPlayFirst = false;
                }
            }
        }

        @Override // android.content.ServiceConnection
        public final void onServiceDisconnected(ComponentName componentName) {
            Radio71266.this.serviceBound = false;
        }
    };

    /**
     * On connect, the cache service is pointed at one shared cache file and asked to merge this
     * screen's own cache file into it.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {

        @Override // android.content.ServiceConnection
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Radio71266.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            Radio71266.this.cacheServiceBound = true;
            Radio71266.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Radio71266.this.audioCacheService.requestMergeAndDelete("Radio71266_cache.dat");
        }

        @Override // android.content.ServiceConnection
        public final void onServiceDisconnected(ComponentName componentName) {
            Radio71266.this.cacheServiceBound = false;
            Radio71266.this.cacheLoadTask = null;
        }
    };

    // Toggles the visibility of the current time while playback is paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips titleBlinkState and shows or hides the time view to match, so the
            // time flashes while playback is paused.
            if (Radio71266.this.currentTimeView != null) {
                Radio71266.this.currentTimeView.setVisibility(Radio71266.this.titleBlinkState ? View.VISIBLE : View.INVISIBLE);
                Radio71266.this.titleBlinkState = !Radio71266.this.titleBlinkState;
            }
        }
    });

    /**
     * Every 1000 ms it reads the position and schedules itself again only while the service is
     * playing, so the loop ends once playback stops. It posts on the seek bar when there is one,
     * otherwise on the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio71266.this.audioService != null) {
                if (Radio71266.this.seekBar != null) {
                    int position = Radio71266.this.audioService.getPosition();
                    // -1 means no known position. The seek bar gets that value as it is, and the
                    // text shows 0:00.
                    if (position != -1) {
                        Radio71266.this.seekBar.setProgress(position);
                        Radio71266.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Radio71266.this.seekBar.setProgress(position);
                        Radio71266.this.setCurrentTimeText("0:00");
                    }
                    if (Radio71266.this.audioService.isPlaying()) {
                        Radio71266.this.seekBar.postDelayed(Radio71266.this.progressUpdater, 1000L);
                    }
                    return;
                }
                int position = Radio71266.this.audioService.getPosition();
                if (position != -1) {
                    Radio71266.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    Radio71266.this.setCurrentTimeText("0:00");
                }
                if (Radio71266.this.audioService.isPlaying()) {
                    Radio71266.this.currentTimeView.postDelayed(Radio71266.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * serviceBound is true between onServiceConnected and disconnect or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bindService call whose connection has not arrived yet. It stops onStart from binding
     * twice, and it tells onStop that unbindService is due.
     */
    private boolean bindRequested = false;

    private TextView currentTimeView;
    private SeekBar seekBar;
    private boolean titleBlinkState = false;
    private TextView trackTitleView;
    /**
     * The last text given to setTrackTitle. It is saved in the bundle and compared with no_track
     * before the title is blanked.
     */
    private String statusText;

    /**
     * Always false, so the service's auto-start is turned off on connect.
     */
    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * The item id is the track position and the group id is the action, both set in
     * onCreateTrackContextMenu. An item id of -1, or an unknown group, goes to the superclass. Any
     * other handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            // Track info only records the item and shows progress dialog 3. onPrepareDialog(3)
            // then starts the actual fetch.
            if (groupId == MenuGroup.TRACK_INFO) {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }
            switch (groupId) {
                case MenuGroup.RINGTONE:
                    // Ringtone, notification and alarm follow the same chain: write-settings
                    // access if it is missing, then the storage permission, then setAsSound with
                    // the track index.
                    if (this.ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE,
                                    itemId);
                            break;
                        } else {
                            requestWriteSettingsThenSet(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE,
                                    itemId);
                            break;
                        }
                    }
                    break;
                case MenuGroup.NOTIFICATION_SOUND:
                    if (this.notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION,
                                    itemId);
                            break;
                        } else {
                            requestWriteSettingsThenSet(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION,
                                    itemId);
                            break;
                        }
                    }
                    break;
                case MenuGroup.ALARM_SOUND:
                    if (this.alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM,
                                    itemId);
                            break;
                        } else {
                            requestWriteSettingsThenSet(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM,
                                    itemId);
                            break;
                        }
                    }
                    break;
                case MenuGroup.SHARE:
                    if (this.shareAllowed) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                // The share text is built from the track's title, artist, album,
                                // year and remote uri. If that gives nothing, the text falls back
                                // to listening_to with the app name.
                                String listeningText = buildListeningText(item);
                                if (listeningText.length() == 0) {
                                    listeningText = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, this.themeId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", listeningText);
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
                // Downloads a non-live track and then plays it. A PendingIntent to AudioService
                // carries the index, player type, playlist id, manager prefix, title and a nested
                // PendingIntent that reloads the playlist file, and this is handed to the cache
                // download as its auto-play action.
                case MenuGroup.DOWNLOAD_AND_PLAY:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // PendingIntent matching ignores extras, so each PendingIntent gets a
                            // fresh request code from RequestCodes.next(). This keeps them from
                            // replacing one another.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = item.title;
                            Intent playIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX", Radio71266_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio71266_PlaylistManager.createLoadIntent(this, "Radio71266_playlist.json");
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingPlayIntent != null) {
                                // A bound cache service downloads directly. Otherwise a DOWNLOAD
                                // intent with AUTOPLAY true and the PendingIntent starts the
                                // service.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(item.uri, false, true, pendingPlayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                    startService(downloadIntent);
                                }
                                Analytics.trackEvent("Radio", "Play", "Radio71266");
                                break;
                            }
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            break;
                        }
                    }
                    break;
                // Only downloadable, non-live items are downloaded, either through the bound cache
                // service or through a DOWNLOAD intent with AUTOPLAY false.
                case MenuGroup.DOWNLOAD:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            Intent intent;
                            if (this.audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                this.audioCacheService.downloadFile(item.uri);
                                break;
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; without one, nothing happens.
                case MenuGroup.CANCEL_DOWNLOAD:
                    if (!(this.playlist == null || this.audioCacheService == null)) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.audioCacheService.cancelDownload(item.uri);
                            break;
                        }
                    }
                    break;
                // Both play groups go through playTrack, so the service receives this playlist and
                // the chosen index.
                case MenuGroup.PLAY:
                case MenuGroup.PLAY_SELECTED:
                    playTrack(itemId);
                    Analytics.trackEvent("Radio", "Play", "Radio71266");
                    break;
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service is playing, so other rows cannot stop it.
                case MenuGroup.PAUSE:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this,
                                this.audioService.getClass()));
                    }
                    break;
                case MenuGroup.STOP:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this,
                                this.audioService.getClass()));
                    }
                    break;
                // For the track the service is playing, playback stops and its cached progress is
                // set to 0. Any other track only has its progress set to 0. Without a cache
                // service, that second case changes nothing, and the list is redrawn only when
                // something changed.
                case MenuGroup.RESET_POSITION:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoStart(false);
                            this.audioService.stopPlayback();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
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
                case MenuGroup.DELETE_FROM_CACHE:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            Intent intent;
                            if (this.audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE", null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", item.uri);
                                startService(intent);
                            } else {
                                this.audioCacheService.deleteFile(item.uri);
                                break;
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override // com.mivorio.dev396765.app385832.TrackListAdapter.ContextMenuListener
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(MenuGroup.TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a cellular radio, so devices without telephony are not
            // offered it.
            if (this.ringtoneAllowed && hasCellularRadio()) {
                contextMenu.add(MenuGroup.RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(MenuGroup.NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(MenuGroup.ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(MenuGroup.SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    /**
     * trackIndex is a track index, soundType a RingtoneType. Checks run in order: storage mounted, playlist
     * present, item found, not a live stream, and for ringtones a cellular radio. Each failure
     * shows a toast.
     */
    private void setAsSound(int trackIndex, int soundType) {
        String message;
        boolean hasCellularRadio = hasCellularRadio();
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!(hasCellularRadio || soundType != RingtoneType.RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        // SetRingtoneService receives the item, the playlist folder and the sound
                        // type. Its outcome comes back as a RINGTONE_SET or ERROR broadcast.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                        return;
                    }
                }
                message = getString(R.string.error_could_not_get_selected_item);
            } else {
                message = getString(R.string.error_no_playlist);
            }
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * A missing TelephonyManager counts as having a radio. Only PHONE_TYPE_NONE counts as no
     * radio.
     */
    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    /**
     * Only MEDIA_MOUNTED counts, so read-only or absent storage blocks setting a sound.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio71266_activity_title);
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

    /**
     * The superclass uses this to decide whether a parent screen can be reached, through the
     * shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return Radio71266.parentChecker.isReachable(this, "material");
    }

    /**
     * A darkColor of -1 means no swatch color, and the controls bar keeps its background.
     * lightColor is passed on, and applyToolbarTheme reads -1 as a request to use the toolbar
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int darkColor, int lightColor) {
        if (darkColor != -1) {
            this.toolbarColor = darkColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(lightColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Codes 1 to 3 are both permission request codes and pending markers. 50 identifies the return
     * from the write-settings screen in onActivityResult.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

    /**
     * These sound-type values go to getSoundTypeName and to SetRingtoneService. Alarm is 4 here
     * but 3 in MenuGroup, so a menu group id cannot be used as a sound type.
     */
    static class RingtoneType {
        static final int RINGTONE = 1;
        static final int NOTIFICATION_SOUND = 2;
        static final int ALARM_SOUND = 4;
    }

    // Group ids of the track context menu
    static class MenuGroup {
        /**
         * Each entry's group id selects the action in onContextItemSelected, and its item id
         * carries the track position.
         */
        static final int RINGTONE = 1;
        static final int NOTIFICATION_SOUND = 2;
        static final int ALARM_SOUND = 3;
        static final int SHARE = 4;
        static final int TRACK_INFO = 6;

        static final int DOWNLOAD_AND_PLAY = 11;
        static final int DOWNLOAD = 12;
        static final int CANCEL_DOWNLOAD = 13;
        static final int PLAY = 14;
        static final int PLAY_SELECTED = 15;
        static final int PAUSE = 16;
        static final int STOP = 17;
        static final int RESET_POSITION = 18;
        static final int DELETE_FROM_CACHE = 19;
    }

    /**
     * -1 until onCreate reads it with AppUtils.getThemeId. It is passed to getAppName for the
     * share fallback text.
     */
    int themeId = -1;

    private boolean ringtoneAllowed = false;

    private boolean notificationAllowed = false;

    private boolean alarmAllowed = false;

    /**
     * shareAllowed gates the context-menu share entry. showShareMenu keeps the toolbar share
     * action and shows it always, otherwise the action is removed.
     */
    private boolean shareAllowed = true;
    private boolean showShareMenu = true;

    private boolean autoPlayFirstSaved;

    /**
     * Builds share text. Example: title "Song", artist "A", album "B" gives "Song (A, B)"; a
     * remote item adds a space and its uri. Without a title only the uri is used. A non-empty
     * result is wrapped in the listening_to string; an empty one is returned as "".
     */
    private String buildListeningText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            boolean hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
            boolean hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
            boolean hasYear = audioItem.year != null && audioItem.year.length() > 0;
            String trackTitle = audioItem.title;
            // Only present fields are listed, separated by ", ". For example, album "B" and year
            // "1999" with no artist give "Song (B, 1999)"; when none is present, the title stays
            // bare.
            if (hasArtist || hasAlbum || hasYear) {
                String withDetails = trackTitle + " (";
                if (hasArtist) {
                    String withArtist = withDetails + audioItem.artist;
                    if (hasAlbum) {
                        withArtist = withArtist + ", " + audioItem.album;
                    }
                    if (hasYear) {
                        withDetails = withArtist + ", " + audioItem.year;
                    } else {
                        withDetails = withArtist;
                    }
                } else if (hasAlbum) {
                    withDetails = withDetails + audioItem.album;
                    if (hasYear) {
                        withDetails = withDetails + ", " + audioItem.year;
                    }

                } else if (hasYear) {
                    withDetails = withDetails + audioItem.year;
                }
                trackTitle = withDetails + ")";
            }
            // Remote items add a space and then the uri. Local items use only the title text.
            text = audioItem.isRemote() ? (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + audioItem.uri : trackTitle;
        } else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
            // An item without a title but with a uri uses the uri alone. A null item, or one with
            // neither title nor uri, gives "".
            text = audioItem.uri;
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * A real color passed in becomes primaryColor. -1 asks for the toolbar theme's primary color,
     * and if the theme attribute is missing, primaryColor keeps its previous value.
     */
    private void applyToolbarTheme(int secondaryColor) {
        if (secondaryColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                secondaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.primaryColor = secondaryColor;
            }
        }
        else {
            this.primaryColor = secondaryColor;
        }
        // secondaryColor starts as the primary color and is then derived from the toolbar theme
        // when one exists.
        this.secondaryColor = this.primaryColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN replaces each icon's colors with primaryColor and keeps the icon's shape.
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.primaryColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.primaryColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Dialog 2 shows track info and dialog 3 shows the fetch progress. The inflated info view is
     * kept in trackInfoView, so onPrepareDialog can fill it and onSaveInstanceState can read its
     * scroll offset.
     */
    @Override protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout
                        .audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string
                        .track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                Radio71266.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio71266.this.showingTrackInfo = false;
                    }
                }).create();
            // The progress dialog is indeterminate. Cancelling it stops the fetch, clears the item
            // and removes the dialog, so the next request builds a fresh one.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                if (Radio71266.this.trackInfoTask != null) {
                                    Radio71266.this.trackInfoTask.cancel(true);
                                    Radio71266.this.trackInfoTask = null;
                                    Radio71266.this.trackInfoItem = null;
                                    Radio71266.this.removeDialog(3);
                                }
                            }
                        });
                return progressDialog;
            default:
                return super.onCreateDialog(dialogId);
        }
    }

    /**
     * Syncs the title, the time, the progress loop and the buttons with the service, but only when
     * the service is playing this playlist.
     */
    private final void updatePlaybackUi() {

        if (audioService != null && isPlayingThisPlaylist()) {

            if (audioService.hasTrack()) {

                // The title is refreshed only when trackTitleView is null, which playTrack and
                // onStop arrange. This keeps titles from broadcasts or the bundle from being
                // overwritten.
                if (this.trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                final int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    this.setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    this.setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Removing the callback before posting keeps only one progress loop
                        // running, however often this method is called.
                        currentTimeView.removeCallbacks(this.progressUpdater);
                        currentTimeView.postDelayed(this.progressUpdater, 1000L);
                    }
                }

            } else {
                this.setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * statusText is stored even when the view is missing, so it is still saved and compared later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * If the refresh item does not exist yet, the request is recorded in startProgressWhenReady,
     * and onCreateOptionsMenu calls this again once the item exists.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        this.startProgressWhenReady = startWhenReady;
    }

    /**
     * The pending flag is cleared too, so a menu built later does not start the animation again.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Sets up the views, restores saved state, then either builds the playlist or asks the manager
     * for it. The order matters: recyclerView and layoutManager must exist before
     * refreshPlaylistView, and the bundle must be read before loadPlaylistFile chooses its max
     * age.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio71266_activity_title);
        // The music_controls stub is filled with the radio controls before the buttons are looked
        // up, because the buttons live in that layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated view keep its own id, so later lookups such as
            // R.id.music_controls find the inflated layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // The layout is expected to contain the recycler. Later code calls recyclerView.getAdapter
        // without a null check.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeId == -1) {
            this.themeId = AppUtils.getThemeId(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadTrackHtml = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A restored GettingTrackInfo item means a fetch was running before recreation, which
            // counts as restoring track info even if the dialog flag was false.
            if (this.trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString(TRACK_INFO_TITLE_KEY);
            this.trackInfoAlbum = bundle.getString(TRACK_INFO_ALBUM_KEY);
            this.trackInfoArtist = bundle.getString(TRACK_INFO_ARTIST_KEY);
            this.trackInfoYear = bundle.getString(TRACK_INFO_YEAR_KEY);
            this.trackInfoShoutcast = bundle.getString(TRACK_INFO_SHOUTCAST_KEY);
            this.trackInfoDescription = bundle.getString(TRACK_INFO_DESCRIPTION_KEY);
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is read only on a fresh start, so recreating the screen, for example
            // after a rotation, does not start the track again.
            this.autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
        }
        this.autoPlayFirst = false;
        // If the manager is not already loading, an expandable list is loaded from its file and a
        // plain one is built from resources. Otherwise the result will arrive as a broadcast.
        if (!Radio71266_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio71266_track_types,
                    R.array.Radio71266_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                loadPlaylistFile(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Radio71266/radio_playlist_14";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this, R.array.Radio71266_track_files,
                        R.array.Radio71266_track_titles,
                        R.array.Radio71266_track_descriptions,
                        R.array.Radio71266_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // After a restore, the bundle already supplied playlistExpandable and
            // needRefreshAction, so they are recomputed only on a fresh start.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio71266_track_types,
                        R.array.Radio71266_track_files);
            }
            // An expansion still running keeps the refresh animation going.
            if (Radio71266_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The default display can be null, in which case displayRotation stays -1.
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyToolbarTheme take its colors from the toolbar theme until
        // onToolbarSwatchReady supplies real ones.
        applyToolbarTheme(-1);
    }

    /**
     * Inflates the radio menu, pins or removes the share action, and keeps the refresh item only
     * when needRefreshAction is set, replaying any animation requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareMenu) {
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
        // Without a refresh action, refreshMenuItem is set to null, so startRefreshAnimation only
        // records the request.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The running info fetch is cancelled and the service reference dropped, so late callbacks do
     * not reach a destroyed screen through these fields.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * handled decides whether the superclass also sees the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshPlaylistView can return
                // to the same row when the new list arrives.
                saveScrollPosition();
                expandPlaylist();
                Analytics.trackEvent("Radio", "Refresh", "Radio71266");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat items are reported unhandled when there is no playlist, and the item
                // then goes to the superclass.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                {
                    // The share text comes from the service when it has a track, adding the uri of
                    // a remote current item. Otherwise it comes from the playlist's current item
                    // through buildListeningText.
                    String shareText = "";
                    if (this.audioService != null && this.audioService.hasTrack()) {
                        String nowPlaying = this.audioService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isRemote()) {
                            if (shareText.length() > 0) {
                                shareText = shareText + " ";
                            }
                            shareText = shareText + currentItem.uri;
                        }
                    } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        shareText = buildListeningText(this.playlist.getCurrentItem());
                    }
                    // When nothing gave text, the share falls back to listening_to with the app
                    // name.
                    String text = shareText.length() == 0
                            ? getString(R.string.listening_to, AppUtils.getAppName(this, this.themeId)) : shareText;
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", text);
                    startActivity(intent);
                    handled = true;
                    break;
                }
            case R.id.shuffle_mode_off:
                // handled stays false for both shuffle items, so the superclass also receives them
                // after the mode is set.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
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
        // The scroll position, playback state and current index are saved each time the screen
        // pauses.
        saveScrollPosition();
        this.retainingInstance = false;
    }

    /**
     * For dialog 2, the stored track-info fields are copied into the inflated view. For dialog 3,
     * the info fetch suited to the item's type is started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each of the artist, album, year, stream and description groups shows its heading,
            // line and text when the value is non-empty, and hides all three otherwise. A missing
            // title shows the track_has_no_title string.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Scrolling is posted so that it runs after the new text has been laid
                        // out. This restores the offset saved across recreation.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio71266.this.trackInfoScrollY);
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
            // Live streams use ShoutcastInfoTask, assets use AssetInfoTask on an asset file
            // descriptor, and every other uri uses StreamInfoTask.
            final AudioItem audioItem = this.trackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A stream uri that already gave an empty result is not fetched again; its
                    // info is shown empty at once.
                    if (isNewTrackHtml(audioItem.uri)) {
                        this.trackInfoItem = audioItem;
                        TrackInfoTask.Listener streamCallback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo streamInfo) {
                                // An empty result marks the uri so later requests skip the fetch.
                                if (streamInfo == StreamInfo.empty()) {
                                    Radio71266.this.lastBadTrackHtml = audioItem.uri;
                                }
                                Radio71266.this.showTrackInfo(audioItem, streamInfo);
                            }
                        };
                        ShoutcastInfoTask streamInfoTask = new ShoutcastInfoTask(streamCallback);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    // With StreamInfo.empty(), showTrackInfo takes its no-data branch and shows
                    // only the title and description.
                    showTrackInfo(audioItem, StreamInfo.empty());
                    return;
                }
                this.trackInfoItem = audioItem;
                TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(StreamInfo info) {
                        // The result fields are copied into final locals, and the UI work is
                        // posted to the handler so dialog changes run on the main thread.
                        final String title = info.title, artist = info.artist, album = info.album, year = info.year;
                        Radio71266.this.trackInfoTask = null;
                        Radio71266.this.trackInfoItem = null;
                        // Progress dialog 3 is removed before dialog 2 opens. A blank fetched
                        // title falls back to the item's title, and the stream field is cleared.
                        Radio71266.this.handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                Radio71266.this.removeDialog(3);
                                Radio71266.this.trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                                Radio71266.this.trackInfoArtist = artist;
                                Radio71266.this.trackInfoAlbum = album;
                                Radio71266.this.trackInfoYear = year;
                                Radio71266.this.trackInfoShoutcast = "";
                                Radio71266.this.trackInfoDescription = audioItem.description;
                                Radio71266.this.trackInfoScrollY = 0;
                                Radio71266.this.showingTrackInfo = true;
                                Radio71266.this.showDialog(2);
                            }
                        });
                    }
                };
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    this.trackInfoTask = assetTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // A non-empty playlist folder is put in front of the asset path. For
                        // example, folder "music" and uri "a.mp3" open "music/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the fetch state is cleared and the
                        // progress dialog removed, so the screen does not stay stuck on progress.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio71266.this.removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any item that is neither a live stream nor an asset has its info fetched from
                // its uri.
                StreamInfoTask urlTask = new StreamInfoTask(callback);
                this.trackInfoTask = urlTask;
                urlTask.execute(new String[]{audioItem.uri});
                return;
            }
            // A null item has nothing to fetch, so the progress dialog is removed and the case is
            // logged to analytics.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio71266.this.removeDialog(3);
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

    /**
     * When the screen returns to the foreground, an expandable list checks the manager's stored
     * status. EXPANDED expands again; SAVED reloads the file with the one-day max age. Any other
     * status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio71266_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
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

    /**
     * Marks that the instance is being kept across a configuration change. onPause sets it back to
     * false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the fetch item, the bad stream uri, the dialog state, the info fields, the refresh
     * flags and the title, under the same keys onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadTrackHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the info dialog is open.
        // Otherwise the bundle has no TrackInfoScrollY, and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString(TRACK_INFO_TITLE_KEY, this.trackInfoTitle);
        bundle.putString(TRACK_INFO_ALBUM_KEY, this.trackInfoAlbum);
        bundle.putString(TRACK_INFO_ARTIST_KEY, this.trackInfoArtist);
        bundle.putString(TRACK_INFO_YEAR_KEY, this.trackInfoYear);
        bundle.putString(TRACK_INFO_SHOUTCAST_KEY, this.trackInfoShoutcast);
        bundle.putString(TRACK_INFO_DESCRIPTION_KEY, this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service once and registers the three local receivers, then syncs the UI with
     * whatever the service is doing now.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested blocks a second bind while the first connection is still pending.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, this,
                    AudioService.class);
            // The bind intent carries the START action and player type 3. Binding with
            // BIND_AUTO_CREATE creates the service if it is not running.
            intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
            bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null, and onStop sets the
        // field back to null, so no receiver is registered twice.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.Radio71266.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71266.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71266.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71266.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71266.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // The UI is brought into line at once, without waiting for the first broadcast.
        updatePlaybackUi();
    }

    /**
     * Undoes onStart. It saves an expandable playlist, cancels the cache task, unbinds,
     * unregisters the receivers, stops the blinker and progress loop, and drops the cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        // A save is requested only when the manager is not already saving, so stops that come
        // close together do not queue duplicate saves.
        if (this.playlistExpandable && !Radio71266_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding also covers a bind that has not connected yet, using bindRequested.
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        if (this.titleBlinker != null) {
            this.titleBlinker.stop();
        }
        // The time view is made visible again, and the progress callback is removed from both
        // views it may have been posted on.
        if (this.currentTimeView != null) {
            this.currentTimeView.setVisibility(View.VISIBLE);
            this.currentTimeView.removeCallbacks(this.progressUpdater);
        }
        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressUpdater);
        }
        // The cached title and seek bar are set to null, so the next updates look them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {}
}
