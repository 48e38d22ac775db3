/*
 * Drives a radio station list screen whose playlist is built straight from string-array resources
 * or, when those arrays are expandable, is obtained from Radio71326_PlaylistManager through
 * start-service intents that it answers with local broadcasts. Playback runs in AudioService,
 * which the activity binds in onStart and unbinds in onStop, and it registers and drops its three
 * broadcast receivers at the same points. The shared playlist and audioService fields tie together
 * the list adapter, the control buttons, the receivers and the context menu. Menu actions open
 * track-info dialogs, set system sounds after permission prompts, share text, or call
 * AudioCacheService, falling back to intents when that service is not bound.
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
 * Acts as its own click listener for the control buttons and as the adapter's track-click and
 * context-menu callback, because refreshList passes this activity to TrackListAdapter for all
 * three roles.
 */
public class Radio71326 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {

    /**
     * -1 means the theme has not been read yet; onCreate fills it from AppUtils.getThemeId, and it
     * is then used to look up the app name for fallback share text.
     */
    int themeId = -1;
    private static boolean soundActionsEnabled = true;
    /**
     * Shared by every instance of the activity; isParentReachable asks it whether the "material"
     * parent can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Holds the context-menu group (1 ringtone, 2 notification, 3 alarm) while the permission
     * dialogs or the system settings screen are open; -1 means nothing is pending, and every
     * finishing or cancelling path resets it to -1.
     */
    private int pendingType = -1;
    /**
     * The list row waiting to be turned into a system sound, paired with pendingType;
     * onActivityResult resumes only when both are set.
     */
    private int pendingPosition = -1;
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Starts as STREAM but onStart overwrites it from PodcastPreferences on every start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private TextView timeCurrentView;
    private SeekBar seekBarView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Set by onRetainCustomNonConfigurationInstance just before a configuration change and cleared
     * again in onPause.
     */
    private boolean retainingInstance;
    /**
     * True when the track-type and file arrays mark the playlist as expandable; it decides whether
     * the list comes from the manager service, whether onRestart reloads it and whether onStop
     * saves it. It is kept in the instance state.
     */
    private boolean playlistExpandable;
    private Toast toast = null;
    /**
     * Keeps this starting value only until applyToolbarColor, which runs at the end of onCreate,
     * finds a toolbar theme colour or receives a swatch colour.
     */
    private int controlColor = -536870913;
    private int controlColorSecondary = -536870913;
    private int toolbarColor;

    // Tracks whether we have successfully bound to the service
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before onServiceConnected arrives; together with
     * serviceBound it stops onStart from binding twice and lets onStop unbind a connection that
     * has not completed yet.
     */
    private boolean serviceBindRequested = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;
    /**
     * When true, the first point that sees both the playlist and the bound service plays track 0
     * and then clears the flag.
     */
    private boolean autoPlayFirst;
    /**
     * Last text given to setTrackTitle; it is saved in the instance state and compared with the
     * no_track string to decide whether a stopped player blanks the title.
     */
    private String statusText;
    /**
     * Scroll offset of the track info dialog, read from its ScrollView in onSaveInstanceState and
     * applied again by a posted scroll in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * This and the next five strings are the sections of track info dialog 2; setTrackInfo fills
     * them, onPrepareDialog shows or hides each one, and all of them survive recreation through
     * the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while dialog 2 is open; its OK and cancel listeners clear it. A restored true value
     * makes onCreate load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Item whose info the progress dialog 3 is fetching; a non-null restored value also makes
     * onCreate load the playlist with a max age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * Fetch started by onPrepareDialog for dialog 3; it is cancelled when that dialog is cancelled
     * or when the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    private TrackInfoTask trackInfoLoader;
    /**
     * When a live stream's uri equals this value, isNewHtml returns false, so dialog 3 skips the
     * Shoutcast fetch and shows empty stream info.
     */
    volatile String lastBadHtml;

    /**
     * Whether the options menu keeps its refresh item; onCreate sets it when the playlist is
     * expandable, and it is kept in the instance state.
     */
    private boolean needRefresh;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when refresh is
     * removed; the spinner helpers check it before touching the menu.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can start it
     * once refreshItem is available.
     */
    private boolean startRefreshOnReady;
    /**
     * Visibility the next blink tick applies to the time text; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Cancelled and dropped in onStop so no cache reconciliation finishes after the screen has
     * stopped.
     */
    private Radio71326.CacheSyncTask cacheSyncTask;

    /**
     * Created along with the activity on the main thread, so the runnables that showTrackInfo and
     * dialog 3 post run their UI work there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; it stays -1 if no display was returned.
     */
    private int lastRotation = -1;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, or -1 for none; it is
     * used once by onServiceConnected or refreshList, whichever first sees both the playlist and
     * the service.
     */
    private int autoPlayTrack = -1;
    /**
     * Receives the AudioService binding requested in onStart or playTrack and aligns the service's
     * playlist with this screen's playlist.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Bound to AudioService; get the service instance from the binder
            ServiceBinder binder = (ServiceBinder)service;
            // The binder holds the service through a reference, so the result can be null; the
            // later steps check audioService before using it.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // Refreshes the title, time and buttons from the service before the playlists are
            // aligned, so the controls show what is already playing.
            updatePlaybackUi();
            // A service paused on this same playlist makes the elapsed time blink, as the Paused
            // broadcast would have done while the activity was unbound.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // An idle service with no tracks is given this screen's playlist, with auto start
                // off so that handing over the list does not start playback.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    // When the service already holds the same playlist, this screen adopts the
                    // service's instance so both share one current index and playback state, and
                    // the adapter is pointed at that instance.
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                // A pending launch track takes priority over autoPlayFirst; both are cleared, and
                // the return skips the autoPlayFirst branch. For example, AutoPlayTrack 2 plays
                // row 2, and track 0 is not also played.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    return;
                }
                if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Bound to AudioCacheService; get the service instance from the binder
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            // The current cache file is set before older entries from the per-activity cache file
            // are merged into it and that file is deleted.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Radio71326_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Also drops trackInfoLoader when the cache service goes away.
            trackInfoLoader = null;
        }
    };

    /**
     * Each tick flips the time text between visible and invisible; it is started when this
     * playlist is paused and stopped on play, prepare, stop and destroy, and the time text is made
     * visible again whenever it stops.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            // The time view is found lazily by setTimeText, so ticks before the first time update
            // do nothing.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time text, then posts itself again one
     * second later only while the service is playing, so pausing or stopping ends the loop without
     * explicit removal. A position of -1 means none is known and shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {
            int pos;
            if (audioService != null) {
                if (seekBarView != null) {
                    pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBarView.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBarView.setProgress(pos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Repeat in one second
                        seekBarView.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    // Without a seek bar, only the time text is updated, and the one-second repeat
                    // is posted on the time view instead.
                    pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Repeat in one second
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position < 0) return;
        this.playTrack(position);

        // The shared analytics event for a play is sent after the track is started.
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio71326");
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // No menu is built for an index outside the current playlist.
        if (playlist == null || !playlist.isValidIndex(index)) return;
        AudioItem sel = playlist.getItem(index);

        if (sel != null) {
            menu.setHeaderTitle(sel.title);
            // The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
            // share) and the item id carries the row index; onContextItemSelected decodes both.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone is offered only when the device reports telephony, or when no TelephonyManager
        // is available.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio71326_activity_title);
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
        // Class names of possible parent screens come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared checker for the "material"
        // parent.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsPermission uses to open the system
        // write-settings screen. The permission is checked again instead of reading resultCode; if
        // it is granted and a request is pending, the flow goes on to the storage permission step,
        // and otherwise the pending request is dropped.
        switch(requestCode) {
        case 50:
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingPosition != -1) {
                    setSoundWithPermission(pendingType, pendingPosition);
                }
            } else {
                pendingType = -1;
                pendingPosition = -1;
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
        if (v == null) return;

        // Handles the inflated control buttons and the shuffle and repeat indicators; any other
        // view id is ignored.
        switch(v.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    // Play hands this playlist to the service and starts its play action at the
                    // playlist's current index, or at 0 when there is no playlist; nothing happens
                    // while the service is unbound.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent srv_intent = new Intent(audioService.getPlayAction(), null, Radio71326.this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    srv_intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", trackIndex);
                    srv_intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                    startService(srv_intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio71326");
                }
                break;
            }

            case R.id.pause: {
                if (audioService != null) {
                    // Pause and stop are sent as service intents and work only while the service
                    // is bound.
                    Intent srv_intent = new Intent(audioService.getPauseAction(), null, Radio71326.this, audioService.getClass());
                    startService(srv_intent);
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent srv_intent = new Intent(audioService.getStopAction(), null, Radio71326.this, audioService.getClass());
                    startService(srv_intent);
                }
                break;
            }

            case R.id.prev: {
                // If the service is playing this playlist it moves itself back; otherwise only the
                // local cursor moves and the list is redrawn so the highlighted row follows.
                if (isPlayingThisPlaylist()) {
                    Intent srv_intent = new Intent(audioService.getPreviousAction(), null, Radio71326.this, audioService.getClass());
                    startService(srv_intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio71326.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }

            case R.id.next: {
                if (isPlayingThisPlaylist()) {
                    Intent srv_intent = new Intent(audioService.getNextAction(), null, Radio71326.this, audioService.getClass());
                    startService(srv_intent);
                } else {
                    if (playlist != null) {
                        // The same as previous, but advancing in MANUAL mode; without a playlist
                        // an error toast is shown instead.
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio71326.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }

            case R.id.indicator_shuffle: {
                // Toggles between SEQUENTIAL and SHUFFLE; any other mode switches to SEQUENTIAL.
                // The choice is saved to preferences and confirmed with a toast.
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
                break;
            }

            case R.id.indicator_repeat: {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. With no playlist the mode
                // counts as OFF, so the first tap sets ONE_TRACK on the service and in
                // preferences.
                Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index set by onCreateTrackContextMenu; -1 means the item was not
        // created here, so it goes to the superclass.
        int index = item.getItemId();
        if (index == -1) return super.onContextItemSelected(item);

        int id = item.getGroupId();
        Intent intent;
        AudioItem track;
        boolean changed = false;

        // The group id selects the action; the groups handled here return true, and unknown groups
        // fall through to the superclass.
        switch(id) {
            case 4: {
                if (this.shareEnabled) {
                    intent = null;

                    if (this.playlist != null) {
                        track = this.playlist.getItem(index);
                        if (track != null) {
                            String shareText = this.buildNowPlayingText(track);
                            // An item whose text builds to nothing, with neither title nor uri, is
                            // shared as "listening to" followed by the app name.
                            if (shareText.length() == 0) {
                                shareText = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.themeId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
                }
            case 1:
                // If the app may already write system settings, the flow goes straight to the
                // storage-permission step; otherwise the user is first sent to the system settings
                // screen. Both paths record the type and row in the pending fields.
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(1, index);
                    } else {
                        this.requestWriteSettingsPermission(1, index);
                    }
                }
                break;

            case 2:
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(2, index);
                    } else {
                        this.requestWriteSettingsPermission(2, index);
                    }
                }
                break;

            case 3:
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(3, index);
                    } else {
                        this.requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 6:
                if (this.playlist != null) {
                    track = this.playlist.getItem(index);
                    if (track != null) {
                        // The item is stored, and showing dialog 3 makes onPrepareDialog start the
                        // info fetch for it.
                        this.trackInfoItem = track;
                        this.showDialog(3);
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    track = this.playlist.getItem(index);
                    // Download and then play: skipped for items that cannot be downloaded and for
                    // live streams.
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = track.title;
                        // The service intent that plays this row carries the playlist id, the
                        // manager key prefix, the title when it is non-empty, and a nested
                        // PendingIntent that loads the saved playlist file, so the cache service
                        // has all of this when it fires the autoplay PendingIntent.
                        Intent playIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX", Radio71326_PlaylistManager.getKeyPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio71326_PlaylistManager.createLoadIntent(this, "Radio71326_playlist.json");
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // Each PendingIntent here uses its own request code from
                        // RequestCodes.next().
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY set carries the same PendingIntent to the
                            // service.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(track.uri, false, true, autoplayIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", autoplayIntent);
                                this.startService(intent);
                            }

                            this.getEventName();
                            this.getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio71326");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 14:
            // Groups 14 and 15 both play the row and log the same analytics event.
            case 15:
                this.playTrack(index);

                this.getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio71326");
                break;
            case 12:
                if (this.playlist != null) {
                    track = this.playlist.getItem(index);
                    // Download only: the same downloadable, non-live checks apply, and without a
                    // bound cache service the DOWNLOAD intent is sent with AUTOPLAY false.
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadFile(track.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling a download needs the bound cache service; without it nothing happens.
                if (this.playlist != null && this.audioCacheService != null) {
                    track = this.playlist.getItem(index);
                    if (track != null) {
                        this.audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;

            case 19:
                if (this.playlist != null) {
                    track = this.playlist.getItem(index);
                    if (track != null) {
                        // Deletes the cached file directly or through a DELETE intent when the
                        // cache service is not bound.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteFile(track.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", track.uri);
                            this.startService(intent);
                        }
                    }
                }
                break;

            case 18:
                if (this.audioService != null && this.playlist != null) {
                    // Resetting progress on the row the service is currently playing stops
                    // playback first; any other row only has its stored progress set to 0, and
                    // that needs the bound cache service.
                    if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
                        changed = true;
                    }
                    // The list is redrawn only when a progress value or the playback actually
                    // changed.
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 16:
                // Pause is sent only when the row is the service's current track on this same
                // playlist; other rows are ignored.
                if (audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    Intent service_intent = new Intent(audioService.getPauseAction(), null, Radio71326.this, audioService.getClass());
                    startService(service_intent);
                }
                break;

            case 17:
                // Stop uses the same current-track check as pause.
                if (audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    Intent service_intent = new Intent(audioService.getStopAction(), null, Radio71326.this, audioService.getClass());
                    startService(service_intent);
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass sets the content view through the setContentView override, so the view
        // lookups below find the audio_main layout.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio71326_activity_title);

        // The stub is replaced by the radio_controls layout; with View.NO_ID as the inflated id,
        // the inflated root keeps the id from its own layout file. If nothing is inflated, the
        // stub is hidden.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View controls = viewStub.inflate();
            if (controls == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not already cached, then wired to onClick.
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

        // A fixed-size recycler skips relayout of the list view itself when adapter contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (this.themeId == -1) {
            this.themeId = AppUtils.getThemeId(this);
        }

        // Becomes true when a track-info fetch was still pending at recreation; together with
        // showingTrackInfo it forces a reload with a max age of 0.
        boolean shoutcast = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                shoutcast = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is put back into the title view at once.
            if (statusText != null) { setTrackTitle(statusText); }
            this.startRefreshOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The launch track is read only on first creation; after recreation it stays -1, so a
            // rotation does not start the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayFirst = false;
        // With no load in progress, an expandable playlist is requested from the manager, by
        // default accepting a saved copy up to one day old; a plain playlist is built from
        // resources and shown at once.
        if (!Radio71326_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio71326_track_types, R.array.Radio71326_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                long maxAge = DateUtils.DAY_IN_MILLIS; // 24 hours
                if (shoutcast || showingTrackInfo) {
                    maxAge = 0L;
                }
                this.loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Uses the same name, source and modes as the builder in expandPlaylist, with the
                // shuffle mode taken from the saved preference.
                builder.name = "Radio71326/radio_playlist_69";
                builder = builder.fromResources(this, R.array.Radio71326_track_files, R.array.Radio71326_track_titles, R.array.Radio71326_track_descriptions, R.array.Radio71326_track_types);

                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // A load is already running, for example after recreation, so the activity only waits
            // for the manager's broadcasts; on a fresh start it also works out whether refresh is
            // needed, and it restarts the spinner if the manager is expanding.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio71326_track_types, R.array.Radio71326_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            if (Radio71326_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 asks for the colour from the toolbar theme instead of a swatch.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: showDialog builds each id once through this method, and onPrepareDialog
        // refills it every time it is shown.
        Dialog dialog;

        switch(id) {
            // Dialog 2 shows the track info view; both OK and cancel clear showingTrackInfo, so a
            // later recreation does not reopen it.
            case 2: { // Track info
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { // OK Button
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() { // Back Button / Touch outside dialog
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case 3: { // Get Track Info
                // Dialog 3 is an indeterminate spinner shown while info is fetched. Cancelling it
                // cancels the running task, forgets the item and removes the dialog so the next
                // showDialog(3) builds a fresh one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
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

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is pinned to the action bar with its own icon, or removed from the menu.
        if (this.shareInMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when a refresh is possible; a spinner requested before the
        // menu existed starts now.
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (startRefreshOnReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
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
        // The info fetch is cancelled and the blinking stops before teardown; audioService is
        // cleared so later code that checks it sees no service.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;

        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This option always answers with the no-current-track toast.
                Toast.makeText(Radio71326.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent srv_intent = new Intent(audioService.getStopAction(), null, Radio71326.this, audioService.getClass());
                    startService(srv_intent);
                }
                result = true;
                break;

            // Share text prefers the service's now-playing text, unless it is the no_track
            // placeholder, with the uri of a remote item appended after the formatted text. It
            // falls back to the local playlist's current item and then to "listening to" with the
            // app name. For example, now-playing "Song A" on a remote stream gives the
            // listening_to text for "Song A", a space, then the stream uri.
            case R.id.share: {
                String shareText = "";
                if (this.audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.themeId));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                result = true;
                break;
            }

            case R.id.refresh:
                // The scroll position is saved before the manager rebuilds the playlist from
                // resources.
                this.saveListState();
                this.expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio71326");
                Analytics.trackEvent("Radio", "Refresh", null);
                result = true;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                // The shuffle items leave result false, so the superclass also receives the
                // selection.
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat choices apply only when a playlist exists and are set without a toast.
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position, current track and playback state each time the screen leaves
        // the foreground.
        this.saveListState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2:
                // Fills dialog 2 only while it is meant to be showing; every section below hides
                // its heading, divider and text when its value is empty.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty or missing title shows the track_has_no_title text instead.
                        titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                    }

                    View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(this.trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(this.trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(this.trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    // The Shoutcast section holds the status and listener block built by
                    // setTrackInfo.
                    View icecastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View icecastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView icecastView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (icecastHeadingView != null) {
                            icecastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (icecastLineView != null) {
                            icecastLineView.setVisibility(View.VISIBLE);
                        }
                        if (icecastView != null) {
                            icecastView.setText(this.trackInfoShoutcast);
                            icecastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (icecastHeadingView != null) {
                            icecastHeadingView.setVisibility(View.GONE);
                        }
                        if (icecastLineView != null) {
                            icecastLineView.setVisibility(View.GONE);
                        }
                        if (icecastView != null) {
                            icecastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(this.trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog has laid out the
                            // description; a scroll issued before layout could not reach offsets
                            // beyond the content measured so far.
                            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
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
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3: {
                // Dialog 3 is where the info fetch starts. A live stream fetches Shoutcast info
                // unless its uri equals lastBadHtml, in which case empty stream info is shown at
                // once; an asset reads the packaged file, and any other item is read from its uri.
                AudioItem item = this.trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        boolean grabHtml = this.isNewHtml(item.uri);
                        if (grabHtml) {
                            this.trackInfoItem = item;
                            ShoutcastInfoTask streamTask = new ShoutcastInfoTask(
                                    new Radio71326TrackInfoLoadListener(this, item));
                            trackInfoTask = streamTask;
                            streamTask.execute(item.uri);
                        } else {
                            this.showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        this.trackInfoItem = item;
                        Radio71326TrackInfoReadyCallback listener = new Radio71326TrackInfoReadyCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String urlOrPath = item.uri;
                                // Asset paths are resolved inside the playlist's folder when it
                                // has one, for example folder "radio" and uri "a.mp3" give
                                // "radio/a.mp3".
                                String playlistPath = this.playlist != null ? this.playlist.folder : null;
                                if (playlistPath != null && !"".equals(playlistPath)) {
                                    urlOrPath = playlistPath + "/" + urlOrPath;
                                }
                                AssetFileDescriptor afd = this.getAssets().openFd(urlOrPath);
                                assetTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Radio71326TrackInfoFallbackTask(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask fileTask = new StreamInfoTask(listener);
                            trackInfoTask = fileTask;
                            fileTask.execute(item.uri);
                        }
                    }
                } else {
                    // With no item to describe, a toast task is posted, the failure is logged to
                    // analytics, and the method returns.
                    if (this.handler != null) {
                        this.handler.post(new TrackInfoToastTask(this));
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                    return;
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request codes are the pending types passed to requestPermissions (1, 2, 3); type 3
        // maps to sound type 4, the alarm. Whatever the result, the pending request is cleared
        // afterwards, even for codes handled by the superclass.
        switch(requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted!
                    setAsSound(this.pendingPosition, 1);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted!
                    setAsSound(this.pendingPosition, 2);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted!
                    setAsSound(this.pendingPosition, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        this.pendingType = -1;
        this.pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to an expandable list, ads are refreshed and the manager's status decides the
        // action: EXPANDED runs a new expansion, SAVED reloads with a one-day max age, and any
        // other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio71326_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        // Marks that a configuration-change retain is under way; onPause clears the mark again.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending fetch item is written only when there is one, so a restore reads null
        // otherwise.
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise no
        // offset is written and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startRefreshOnReady);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Binds only once per start: the requested flag covers the time between bindService and
        // onServiceConnected.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            this.serviceBindRequested = true;

            // Bind to AudioService
            Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if onStop has released it, which avoids registering it
        // twice.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceReceiverFilter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
            audioServiceReceiverFilter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceReceiverFilter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
            audioServiceReceiverFilter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
            audioServiceReceiverFilter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
            audioServiceReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceReceiverFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneReceiverFilter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
            setRingtoneReceiverFilter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
            setRingtoneReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneReceiverFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerReceiverFilter = new IntentFilter("com.mivorio.dev396765.app385832.Radio71326.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerReceiverFilter.addAction("com.mivorio.dev396765.app385832.Radio71326.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerReceiverFilter.addAction("com.mivorio.dev396765.app385832.Radio71326.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerReceiverFilter.addAction("com.mivorio.dev396765.app385832.Radio71326.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerReceiverFilter.addAction("com.mivorio.dev396765.app385832.Radio71326.PlaylistManager.broadcast.ERROR");
            playlistManagerReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerReceiverFilter);
            }
        }

        // Brings the controls in line with the service, which may have changed while the screen
        // was stopped.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on each stop unless the manager is already saving it.
        if (this.playlistExpandable && !Radio71326_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // The one-second progress loop is cancelled on both views it may have been posted on.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        if (seekBarView != null) {
            seekBarView.removeCallbacks(progressRunnable);
        }

        // Clearing the cached title view makes updatePlaybackUi set the title again on the next
        // start, because it only sets it when this field is null.
        trackTitleView = null;
        seekBarView = null;

        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int swatchText) {
        // -1 means no swatch was found, so only the control colours are updated from the theme.
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(swatchText);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * The superclass calls this to set the layout, which holds the music_controls stub and the
     * recycler used in onCreate.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Background pass that brings cache entries in line with files on disk and with the service's
     * playback state; it returns true when any entry changed, and onPostExecute then redraws the
     * list.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio71326 radio;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] objArr) {
            boolean onCurrentPlaylist;
            AudioItem current;

            boolean result = false;
            Playlist playlist = this.radio.playlist;
            if (playlist != null && this.radio.audioCacheService != null) {
                // isWifi gates the check that a downloaded file still exists, and streamOnly gates
                // starting queued downloads.
                boolean isWifi = NetworkState.isStorageReadable();
                boolean streamOnly = NetworkState.isConnected();

                if (this.radio.audioService != null) {
                    if (this.radio.playlist.isSameAs(this.radio.audioService.getPlaylist())) {
                        onCurrentPlaylist = true;
                    } else {
                        onCurrentPlaylist = false;
                    }

                    // The service's current item is the comparison target only when the service
                    // plays this playlist; otherwise AudioItem.empty() is used.
                    if (onCurrentPlaylist) {
                        current = this.radio.audioService.getCurrentItem();
                    } else {
                        current = AudioItem.empty();
                    }

                    int count = this.radio.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (this.radio.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = this.radio.audioCacheService.getCacheItem(uri);

                                // An entry flagged as downloaded whose file cannot be confirmed
                                // loses the flag; for example, a missing file on disk clears
                                // downloaded and marks the pass as changed.
                                if (cacheItem.downloaded) {
                                    boolean downloadWifi = false;
                                    if (isWifi && this.radio.audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String filePath = this.radio.audioCacheService.getFilePath(cacheItem.fileName);
                                            boolean fileExists = new File(filePath).exists();
                                            if (fileExists) {
                                                downloadWifi = true;
                                            }
                                        }
                                    }

                                    if (!downloadWifi) {
                                        this.radio.audioCacheService.setDownloaded(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloadWifi = false;
                                    if (isWifi && this.radio.audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String filePath = this.radio.audioCacheService.getFilePath(cacheItem.fileName);
                                            boolean fileExists = new File(filePath).exists();
                                            if (fileExists) {
                                                downloadWifi = true;
                                            }
                                        }
                                    }

                                    if (downloadWifi) {
                                        this.radio.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        this.radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // Queued downloadable, non-live items start downloading when
                                // streamOnly holds; otherwise PLAYING or STREAMING entries that
                                // are not the service's current track are marked STOPPED.
                                if (streamOnly && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.radio.audioCacheService.downloadFile(item.uri);
                                    }
                                } else {
                                    if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                        if (!onCurrentPlaylist || !isCurrent) {
                                            this.radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            result = true;
                                        }
                                    }
                                }
                            }

                            // The service's current row gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; this runs even for rows that are not
                            // downloaded.
                            if (onCurrentPlaylist && isCurrent) {
                                if (this.radio.audioService.isPlaying()) {
                                    boolean isStreaming = this.radio.audioService.isStreaming();
                                    if (isStreaming) {
                                        this.radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (this.radio.audioService.isPaused()) {
                                    this.radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }

                        }
                    }
                } else {
                    // Without a bound audio service, only the file-existence checks run.
                    int count = this.radio.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.radio.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = this.radio.audioCacheService.getCacheItem(uri);

                                if (cacheItem.downloaded) {
                                    boolean downloadWifi = false;
                                    if (isWifi && this.radio.audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String filePath = this.radio.audioCacheService.getFilePath(cacheItem.fileName);
                                            boolean fileExists = new File(filePath).exists();
                                            if (fileExists) {
                                                downloadWifi = true;
                                            }
                                        }
                                    }

                                    if (!downloadWifi) {
                                        this.radio.audioCacheService.setDownloaded(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloadWifi = false;
                                    if (isWifi && this.radio.audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String filePath = this.radio.audioCacheService.getFilePath(cacheItem.fileName);
                                            boolean fileExists = new File(filePath).exists();
                                            if (fileExists) {
                                                downloadWifi = true;
                                            }
                                        }
                                    }

                                    if (downloadWifi) {
                                        this.radio.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        this.radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected final void onPostExecute(Object changed) {
            // doInBackground returns a boolean, which arrives here boxed.
            boolean result = (Boolean) changed;

            if (!this.isCancelled() && result && this.radio.recyclerView != null) {
                RecyclerView.Adapter adapter = this.radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET".equals(action)
                    || "com.mivorio.dev396765.app385832.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the manager's results for this screen: loaded and expanded playlists replace the
     * current one, a failed load triggers an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean onPlaylist;

            if ("com.mivorio.dev396765.app385832.Radio71326.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: false when there is no service or the
                // service holds a different playlist, while a service with no playlist still
                // counts as on this list.
                onPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    onPlaylist = false;
                }

                // The loaded list gets the default repeat mode OFF and the shuffle mode from
                // preferences.
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Radio71326_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service takes the new list, keeping its playing track if possible,
                    // before the adapter is rebound and the list is saved back.
                    syncServicePlaylist(playlist);
                    refreshList();

                    savePlaylist();

                    if (onPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // Starts the blinking time text if the adopted list is paused in the service.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }

            } else if ("com.mivorio.dev396765.app385832.Radio71326.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too-old saved playlist is rebuilt from resources.
                expandPlaylist();

            } else if ("com.mivorio.dev396765.app385832.Radio71326.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a loaded list, but without saving, because expandPlaylist
                // already asks the manager to save after expanding; the spinner stops even when no
                // playlist arrived.
                onPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    onPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Radio71326_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();

                    if (onPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();

            } else if ("com.mivorio.dev396765.app385832.Radio71326.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev396765.app385832.Radio71326.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum constant name; a name that matches no
                // PlaylistStatus constant makes valueOf throw IllegalArgumentException. Only
                // ERROR_EXPANDING has an effect here.
                String statusString = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Applies AudioService broadcasts to the controls, ignoring all of them unless the service is
     * playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String stateString;
            AudioService.PlaybackState state;
            int positionInfo;
            String textInfo;
            String errorString;

            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
                    stateString = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
                    // The state travels as an enum constant name and is turned back into the enum
                    // here.
                    state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        // Stopped resets the seek bar and time, shows play, stops the blinking
                        // with the time left visible, and blanks the title unless it already shows
                        // the no_track placeholder.
                        case Stopped:
                            if (seekBarView == null) {
                                seekBarView = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBarView != null) {
                                seekBarView.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                if (timeCurrentView != null) {
                                    blinkTimer.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Paused shows play and starts the blinking time text.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        case Playing:
                            // Playing refreshes the controls, which restarts the one-second
                            // progress loop, and shows pause.
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (timeCurrentView != null) {
                                    blinkTimer.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        // Preparing shows the service's now-playing text and the pause button, and
                        // resets position and time to zero.
                        case Preparing:
                            if (audioService != null) {
                                textInfo = audioService.getNowPlayingText();
                                setTrackTitle(textInfo);
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (timeCurrentView != null) {
                                    blinkTimer.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBarView != null) {
                                seekBarView.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        default:
                            break;
                    }

                    // The list is redrawn after every state change so the row indicators follow
                    // playback.
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBarView != null) {
                        // The position is shown as received, defaulting to 0 when the extra is
                        // absent.
                        positionInfo = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                        seekBarView.setProgress(positionInfo);
                        setTimeText(TimeFormatter.format(positionInfo));
                    } else {
                        positionInfo = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(positionInfo));
                    }

                } else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    textInfo = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the no_track placeholder; while the service is stopped, new
                    // text blanks the title instead unless the title already shows that
                    // placeholder.
                    if (textInfo == null || textInfo.length() == 0) {
                        textInfo = Radio71326.this.getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            textInfo = "";
                        }
                    }

                    setTrackTitle(textInfo);

                } else if ("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
                    // A service error message replaces the track title; a broadcast with no
                    // message is ignored.
                    errorString = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
                    if (errorString != null) {
                        setTrackTitle(errorString);
                    }
                }
            }
        }
    }

    /**
     * Builds "title (genre, artist, album)" with only the parts present, then a space and the uri
     * for remote items. For example, title "Morning Show", genre "Talk", album "Live" and no
     * artist give "Morning Show (Talk, Live)". With no title, the uri alone is used. A non-empty
     * result goes through listening_to; with neither title nor uri, or a null item, it is empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String now_playing = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                // The first slot inside the parentheses is filled from the item's year field.
                String genre = audioItem.year;
                String artist = audioItem.artist;
                String album = audioItem.album;
                boolean hasGenre = genre != null && genre.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                if (hasGenre || hasArtist || hasAlbum) {
                    title += " (";
                    if (hasGenre) {
                        title += genre;
                        if (hasArtist) {
                            title += ", " + artist;
                            if (hasAlbum) {
                                title += ", " + album;
                            }
                        } else if (hasAlbum) {
                            title += ", " + album;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                    } else if (hasAlbum) {
                        title += album;
                    }
                    title += ")";
                }
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                now_playing = title;
            } else {
                title = audioItem.uri;
                if (title != null && title.length() > 0) {
                    now_playing = audioItem.uri;
                }
            }
        }

        if (now_playing.length() > 0) {
            now_playing = getString(R.string.listening_to, now_playing);
        }
        return now_playing;
    }

    /**
     * Fills the dialog 2 fields from an item and optional stream info; artist, album and year are
     * always set empty, so those sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcastText;
        // Real info is anything other than the shared empty instance, compared by identity. A song
        // title is placed two line breaks under the item title, for example "Station X", blank
        // line, "Tune"; the Shoutcast block lists online or offline status (online for any nonzero
        // status), current and unique listeners, peak, max and bitrate on separate lines.
        if (info != null && info != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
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

    /**
     * Called by the fetch listeners when results are ready. The fetch state is cleared at once,
     * and the posted runnable then closes the spinner dialog, fills the fields, resets the scroll
     * and opens dialog 2 on the main thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    Analytics.trackEvent("Radio", "Show Track Info", isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * A null url counts as not new; any url other than lastBadHtml counts as new.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    // Adopts the loaded playlist into the service, keeping the current track position when it is the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When called from the receivers, playlist and newPlaylist are the same object. A
                // service list that does not match it is left alone unless it is the same
                // playlist, in which case the service's playing track is found again in the new
                // list.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item; otherwise the item is searched in the new list, first as an item and
                    // then by uri. For example, index 4 whose item moved to row 6 gives 6; if
                    // nothing is found, the index stays unchanged.
                    int restorePos = servicePlaylist.getCurrentIndex();
                    if (restorePos == -1 || !AudioItem.areSame(servicePlaylist.getItem(restorePos), audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            restorePos = newPlaylist.indexOf(track);
                            if (restorePos == -1) {
                                restorePos = newPlaylist.indexOfUri(track.uri);
                            }
                        } else {
                            restorePos = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(restorePos)) {
                        newPlaylist.setCurrentIndex(restorePos);
                    }
                }
                // The service's playback state is copied whenever it held a playlist, and the new
                // list is installed even when the service had none.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 writing system settings needed no runtime grant, so it always counts
        // as allowed there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // A saved shuffle choice wins; without one, the playlist's mode is used, then the
        // service's, then SEQUENTIAL. A stored name that matches no constant makes valueOf throw.
        String savedMode = this.getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode result = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (result == null) {
            if (this.playlist != null) {
                result = this.playlist.shuffleMode;
            } else {
                result = this.audioService != null ? this.audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony = false;
        // A missing TelephonyManager is treated as having telephony; otherwise only
        // PHONE_TYPE_NONE counts as none.
        if (telephonyManager == null) {
            hasTelephony = true;
        } else {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = true;
            }
        }

        return hasTelephony;
    }

    /**
     * True only when both the service and the playlist exist and the service holds this same
     * playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Second permission step: write access to external storage. Without it, a rationale dialog or
     * a direct request follows, with the sound type as request code so onRequestPermissionsResult
     * knows which sound to set. With it, the sound is set at once, with alarm type 3 mapped to
     * sound type 4.
     */
    private void setSoundWithPermission(int type, int position) {
        pendingType = type;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        Radio71326.this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog gives the same listener to OK and Cancel, so which
                        // tells them apart: OK asks for the permission, and any other button drops
                        // the pending request.
                        switch (which) {
                        case Dialog.BUTTON_POSITIVE:
                            // show the permission dialog
                            ActivityCompat.requestPermissions(Radio71326.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingType);
                            break;
                        default:
                            pendingType = -1;
                            pendingPosition = -1;
                            break;
                        }
                    }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                case 1:
                    setAsSound(position, 1);
                    break;

                case 2:
                    setAsSound(position, 2);
                    break;

                case 3:
                    setAsSound(position, 4);
                    break;
            }

            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * First permission step: explains the need, then opens the system screen where the user can
     * allow this package to write settings; the result returns to onActivityResult under request
     * code 50.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingType = type;
        pendingPosition = position;
        showConfirmDialog(
            Radio71326.this.getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case Dialog.BUTTON_POSITIVE:
                // show the permission dialog
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + "com.mivorio.dev396765.app385832"));
                startActivityForResult(intent, 50);
                break;
            default:
                pendingType = -1;
                pendingPosition = -1;
                break;
            }
        }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
            pendingType = -1;
            pendingPosition = -1;
        }
        });
    }

    /**
     * The playlist is handed to the manager through its static slot before the SAVE intent starts,
     * so the service finds it when the save runs.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71326.PlaylistManager.action.SAVE",
                null, this, Radio71326_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71326_playlist.json");

        Radio71326_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void applyToolbarColor(int color) {
        // -1 takes the primary colour of the toolbar theme; if no such theme is set, the previous
        // control colour stays.
        if (color == -1) {
            int style = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (style != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, style));
                controlColor = color;
            }
        } else {
            controlColor = color;
        }

        // The secondary colour defaults to the primary one and is derived from the toolbar theme
        // when there is one.
        controlColorSecondary = controlColor;
        int style = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (style != 0) {
            controlColorSecondary = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, style), controlColor);
        }

        // The control colour tints the play, pause and stop icons and colours the title and time
        // text.
        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(controlColor);
        }

        TextView timeView = (TextView)this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(controlColor);
        }

        ImageView stopView = (ImageView)this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * type is the sound kind named by getSoundName: 1 ringtone, 2 notification, 4 alarm. The order
     * of checks decides which message appears first: no mounted storage, then an invalid row, then
     * a live stream, then a ringtone on a device without telephony.
     */
    private void setAsSound(int position, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(
                    Radio71326.this,
                    Radio71326.this.getString(R.string.unable_to_set_no_external_storage, getSoundName(type)),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(
                            Radio71326.this,
                            Radio71326.this.getString(R.string.unable_to_set_live_stream, getSoundName(type)),
                            Toast.LENGTH_LONG
                    ).show();
                    return;
                }

                if (!hasTelephony() && type == 1) {
                    Toast.makeText(
                            Radio71326.this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG
                    ).show();
                    return;
                }

                // SetRingtoneService receives the item, the playlist folder to resolve its file,
                // and the sound type.
                Intent intent = new Intent(Radio71326.this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(Radio71326.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio71326.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * statusText is kept even when the title view is missing, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * The manager receives an empty playlist that carries only name and modes, plus the resource
     * array ids to fill it from; it is asked to save after expanding, and the spinner runs until
     * the EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71326.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio71326_PlaylistManager.class);

            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.name = "Radio71326/radio_playlist_69";
            builder.source = Playlist.PlaylistSource.AUTOMATIC;
            builder.shuffleMode = getShuffleMode();
            builder.repeatMode = Playlist.RepeatMode.OFF;
            builder.ownerClassName = getClass().getName();

            Radio71326_PlaylistManager.setCurrentPlaylist(builder.build());

            intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", R.array.Radio71326_track_files);
            intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio71326_track_titles);
            intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio71326_track_descriptions);
            intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio71326_track_types);
            intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71326_playlist.json");
            intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            startService(intent);

        startRefreshAnimation();
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when no saved copy is
     * young enough, which triggers an expansion.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71326.PlaylistManager.action.LOAD",
                null, this, Radio71326_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71326_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    private void refreshList() {
        if (recyclerView == null) return;

        // The adapter is created once with this activity as all three listeners; later calls only
        // swap in the current playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio71326));
        } else {
            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        this.restoreListPosition();

        // Autoplay needs both a playlist and a service; otherwise the flags stay set for
        // onServiceConnected. The track starts only if the service is stopped, or paused on
        // another playlist, so playback on this list is never interrupted. autoPlayTrack is used
        // up either way.
        if (this.playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = this.playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    this.playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (!autoPlayFirst) {
                return;
            } else {
                boolean isCurrentPlaylist = this.playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    this.playTrack(0);
                }
            }

            autoPlayFirst = false;
        }
    }

    private void playTrack(int position) {
        if (playlist != null) {
            // The current index is set before the track is read, so the service and the list agree
            // on the selected row.
            playlist.setCurrentIndex(position);
        }
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        // Nothing is sent unless the adapter returns an item for the row and the service is bound.
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Radio71326.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes updatePlaybackUi rewrite the title for the new
            // track.
            trackTitleView = null;
            // When not yet bound, the same play intent is used to bind, and onServiceConnected
            // refreshes the controls later.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Preference file shared under this fixed name; it holds the PLAYLIST_MODE and REPEAT_MODE
        // choices.
        return this.getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", MODE_PRIVATE);
    }

    private void restoreListPosition() {
        // Activity-private preferences saved by saveListState; the list starts at row 0 when
        // nothing was saved.
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // -1 (no row fully visible) is stored as 0, so the restored scroll always has a valid
            // start.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        AudioService.PlaybackState playerState = playlist.playbackState;
                        // The playback state name and current index are stored next to the scroll
                        // position; commit writes them synchronously.
                        editor.putString("playerState", playerState.name());
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The mode is set on both the local and the service playlist and saved as PLAYLIST_MODE, which
     * getShuffleMode reads back; a null or empty toast text shows nothing, as the menu items pass
     * null.
     */
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newShuffleMode;
        }
        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The mode goes to the service, the local playlist and the REPEAT_MODE preference, with a
     * toast only when text is given.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }
        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private String getSoundName(int type) {
        int name;
        switch (type) {
            case 1: {
                name = R.string.ringtone;
                break;
            }
            case 2: {
                name = R.string.notification_sound;
                break;
            }
            case 4: {
                name = R.string.alarm_sound;
                break;
            }
            default: {
                // Any type other than 1, 2 or 4 throws; the callers in this class pass only those
                // three.
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return this.getString(name);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
        // OK and Cancel share one listener, so the listener must check which button was pressed; a
        // cancel through back or an outside touch goes to the separate cancel listener.
        Dialog dialog = new android.support.v7.app.AlertDialog.Builder(Radio71326.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create();
        dialog.show();
    }

    private void showToast(String text) {
        if (text == null || text.length() <= 0) return;
        // One Toast is kept and its text replaced, so quick repeated taps update the message
        // shown.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    private void startRefreshAnimation() {
        boolean startLater = true;
        // With no menu item yet, the request is remembered in startRefreshOnReady and
        // onCreateOptionsMenu starts the spinner later.
        if (this.refreshItem != null) {
            startLater = false;
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }
        this.startRefreshOnReady = startLater;
    }

    /**
     * Collapses the refresh action view and clears any spinner request still waiting for the menu.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.startRefreshOnReady = false;
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only when playing and the service holds this playlist; for example, a
        // service playing another list leaves play visible here.
        boolean isPlaying = playing;
        if (isPlaying) {
            isPlaying = isPlayingThisPlaylist();
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updatePlaybackUi() {
        // Updates the controls only for this playlist. The title is set only when the cached title
        // view was cleared, and the progress loop is removed before it is posted again, so only
        // one one-second loop runs.
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        this.setTrackTitle(audioService.getNowPlayingText());
                    }
                    int timeInfo = audioService.getPosition();
                    this.setTimeText(timeInfo != -1 ? TimeFormatter.format(timeInfo) : "0:00");
                    if (audioService.isPlaying()) {
                        // Repeat in one second
                        if (timeCurrentView != null) {
                            timeCurrentView.removeCallbacks(progressRunnable);
                            timeCurrentView.postDelayed(progressRunnable, 1000);
                        }
                    }
                } else {
                    this.setTimeText("0:00");
                }

                // The play and pause buttons follow the service's state even when it has no track.
                this.updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

}
