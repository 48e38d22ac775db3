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
import android.support.v4.view.MenuItemCompat;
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
 * Passes itself as the click listener for the control buttons wired in onCreate. In refreshList it
 * is also passed as the row-click and context-menu callbacks of TrackListAdapter, so row taps
 * arrive in onTrackClick and menus in onCreateTrackContextMenu.
 */
public class Radio71267 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {
    private static boolean autoPlayEnabled = true;
    /**
     * Static, so every instance shares it; isParentReachable asks it about the "material" key for
     * this activity.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Request code 1, 2 or 3 taken from the context menu group, kept while a rationale dialog,
     * permission prompt or settings screen is open. -1 means nothing is pending; the dialogs,
     * onActivityResult and onRequestPermissionsResult put it back to -1 when the request ends.
     */
    private int pendingRequestType = -1;
    /**
     * Playlist row paired with pendingRequestType and set and cleared together with it, so
     * onActivityResult resumes only when both are not -1.
     */
    private int pendingRequestIndex = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView timeView;
    private MenuItem refreshItem;
    /**
     * Decides whether the refresh item stays in the options menu; onCreate sets it from
     * playlistExpandable, and it survives recreation under NeedRefreshAction.
     */
    private boolean needsRefresh;
    /**
     * True when the resource track list must be expanded by the playlist manager. It decides
     * whether onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * When set, row 0 is played once both a playlist and the service exist. onCreate clears it,
     * and onServiceConnected and refreshList clear it after acting.
     */
    private boolean autoPlayPending;
    private Radio71267.CacheSyncTask cacheSyncTask;
    private TrackInfoTask trackInfoTask;
    /**
     * Remembers that refresh progress was requested before the options menu existed.
     * onCreateOptionsMenu replays showRefreshAction when it is set, and it is saved as
     * StartProgressWhenActionReady.
     */
    private boolean startProgressWhenReady;
    /**
     * True from the moment dialog 2 is opened until its OK button or a cancel clears it;
     * onSaveInstanceState uses it to decide whether to record the scroll offset.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * The item whose metadata is being fetched. It is saved as GettingTrackInfo, so a recreated
     * activity knows a fetch was in flight and picks a zero max age if it loads the playlist.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri of the last live stream whose metadata came back null or empty. It is written from the
     * task listener and compared by hasNewBadHtml, so that stream is not queried again.
     */
    volatile String lastBadHtml;
    /**
     * The trackInfo fields hold the text dialog 2 shows. They are filled once per fetch, saved in
     * onSaveInstanceState and restored in onCreate, so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the track-info scroll view; it is reset to 0 for each new fetch and
     * reapplied by onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * -1 until onCreate resolves the theme id.
     */
    int themeId = -1;
    private String statusText;
    private Toast toast = null;
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    private int toolbarColor;
    /**
     * serviceBound is true only between onServiceConnected and a disconnect or onStop.
     * bindRequested is set as soon as bindService is called, so onStop can unbind a binding that
     * has not connected yet and onStart does not bind twice.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * With these initial values, which nothing in this class changes, the row context menu offers
     * Track info and Share; the ringtone, notification and alarm entries stay hidden.
     */
    private boolean contextRingtoneEnabled = false;
    private boolean contextNotificationEnabled = false;
    private boolean contextAlarmEnabled = false;
    private boolean contextShareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * The visibility the next blink tick gives the time view; each tick flips it, so the view
     * alternates between visible and invisible.
     */
    private boolean timeVisible = false;
    /**
     * A no-argument Handler uses the looper of the thread that constructs the activity, so
     * runnables posted from the metadata listeners run there and can show or remove dialogs.
     */
    private final Handler handler = new Handler();
    private PlayerType downloadMode = PlayerType.STREAM;
    private int displayRotation = -1;
    /**
     * Row to play once the playlist and service are ready, read from the AutoPlayTrack extra on a
     * fresh start. -1 means none, and each consumer resets it to -1 after one use.
     */
    private int autoPlayTrack = -1;
    /**
     * On connect it caches the service, refreshes the controls, reconciles the two playlists and
     * then performs any pending auto-play. The connection is bound in onStart and playTrack and
     * released in onStop.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio71267.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio71267.this.serviceBound = true;
            showsTimeDisplay();
            Radio71267.this.updatePlaybackUi();
            if (Radio71267.this.audioService != null && Radio71267.this.isPlayingThisPlaylist()
                    && Radio71267.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                // stopBlinker starts the blink timer, so a service already paused on this playlist
                // makes the time flash as soon as the screen binds.
                Radio71267.this.stopBlinker();
            }
            if (Radio71267.this.playlist != null && Radio71267.this.audioService != null) {
                Playlist servicePlaylist = Radio71267.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already plays the same list, the activity adopts the
                    // service's instance, so index and state are shared with the service, and the
                    // adapter is pointed at it.
                    if (Radio71267.this.playlist.isSameAs(servicePlaylist)) {
                        Radio71267.this.playlist = servicePlaylist;
                        Radio71267.this.audioService.playerType = 3;
                        Radio71267.this.audioService.setAutoStart(isAutoStartEnabled());
                        isAutoStartEnabled();
                        TrackListAdapter adapter = (TrackListAdapter) Radio71267.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio71267.this.audioService.setPlaylist(Radio71267.this.playlist);
                    Radio71267.this.audioService.playerType = 3;
                    Radio71267.this.audioService.setAutoStart(isAutoStartEnabled());
                }
                isAutoStartEnabled();
                // An explicit row from the intent wins over autoPlayPending, and returning here
                // skips the second check. Both flags are cleared, so a later reconnect does not
                // start playback again.
                if (Radio71267.this.autoPlayTrack >= 0) {
                    Radio71267.this.playTrack(Radio71267.this.autoPlayTrack);
                    Radio71267.this.autoPlayTrack = -1;
                    Radio71267.this.autoPlayPending = false;
                    return;
                }
                if (Radio71267.this.autoPlayPending) {
                    Radio71267.this.playTrack(0);
                    Radio71267.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio71267.this.serviceBound = false;
        }
    };
    /**
     * On connect it stores the cache service, points it at audio_cache.dat and asks it to merge
     * and delete this activity's own cache file. A disconnect clears cacheBound and the
     * trackInfoTask reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio71267.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio71267.this.cacheBound = true;
            Radio71267.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Radio71267.this.audioCacheService.requestMergeAndDelete("Radio71267_cache.dat");
            isAutoStartEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio71267.this.cacheBound = false;
            Radio71267.this.trackInfoTask = null;
            isAutoStartEnabled();
        }
    };
    /**
     * Each tick flips the time view between visible and invisible using timeVisible; startBlinker
     * and onStop stop it and force the view back to visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeView != null) {
                timeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }

        }
    });
    /**
     * Shows the service position and reposts itself every 1000 ms while the service reports
     * playing, so the loop ends on its own after a pause or stop. It posts on the seek bar when
     * one is cached, and on the time view otherwise.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int elapsedTime = audioService.getPosition();
                    // A position of -1 means the service has none, and the time reads 0:00 instead
                    // of a formatted value.
                    if (elapsedTime != -1) {
                        seekBar.setProgress(elapsedTime);
                        Radio71267.this.setTimeText(TimeFormatter.format(elapsedTime));
                    } else {
                        seekBar.setProgress(elapsedTime);
                        Radio71267.this.setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio71267.this.progressTicker, 1000L);
                    }
                } else {
                    showsTimeDisplay();
                    int elapsedTime = audioService.getPosition();
                    if (elapsedTime != -1) {
                        Radio71267.this.setTimeText(TimeFormatter.format(elapsedTime));
                    } else {
                        Radio71267.this.setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeView.postDelayed(Radio71267.this.progressTicker, 1000L);
                    }
                }

            }
        }
    };

    /**
     * Produces "radio_event" by lower-casing "Radio" and appending "_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    // Constant flags that only gate unused display paths
    private static boolean showsSeekBar() {
        return false;
    }

    private static boolean showsTimeDisplay() {
        return true;
    }

    /**
     * Fixed at false, so onServiceConnected always passes false to setAutoStart, the same value
     * that playTrack and the context actions set.
     */
    private static boolean isAutoStartEnabled() {
        return false;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    /**
     * Applied by PlaylistManagerReceiver to each loaded or expanded playlist, so such a list
     * starts with repeat OFF whatever setRepeatMode stored under REPEAT_MODE.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Stores the text in statusText first, so it is saved and restored even when no title view
     * exists yet. The view is looked up lazily because onStop and playTrack drop the cached
     * reference.
     */
    private void setTrackTitleText(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(title);
        }

    }

    /**
     * Finds time_current on first use and keeps it; when the layout has no such view, the text is
     * dropped.
     */
    private void setTimeText(String text) {
        if (this.timeView == null) {
            this.timeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.timeView != null) {
            this.timeView.setText(text);
        }

    }

    /**
     * Both buttons share one listener, which tells OK from Cancel by its which argument; a
     * back-press cancel goes to the separate cancel listener.
     */
    private void showConfirmDialog(String messageText, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog confirmDialog = (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(messageText).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create();
        confirmDialog.show();
    }

    /**
     * Ends blinking, whatever the name suggests: the timer is stopped and the time view is left
     * visible, so a tick that hid it cannot leave it hidden. It is called on Preparing, Playing
     * and Stopped.
     */
    private void startBlinker() {
        if (this.blinker != null && this.timeView != null) {
            this.blinker.stop();
            this.timeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the blink timer. This is the path taken when the service pauses this playlist, which
     * makes the time flash.
     */
    private void stopBlinker() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Zeroes the seek bar when the layout has one and sets the time to 0:00 in every case.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setTimeText("0:00");
    }

    /**
     * Returns false without a bound cache service or with a null or empty name. Otherwise the
     * cache service maps the name to a path and the file system is checked.
     */
    private boolean cachedFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Every key written here is read back in onCreate; the scroll offset is captured only while
     * dialog 2 is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause resets the
        // flag.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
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
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio71267_activity_title);
    }

    /**
     * Negative positions are ignored; any other row is played and logged as a Play event.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position >= 0) {
            this.playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio71267");
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The group id chosen here names the action and the item id carries the row, and
     * onContextItemSelected reads both back. For row 5, Share is added as group 4 with item id 5.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info (group 6) is offered only when the row resolves to an item; a null
                // item gets the generic title and no info entry.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs isGsmPhone, which is false only when the device
            // reports PHONE_TYPE_NONE.
            if (this.contextRingtoneEnabled && this.isGsmPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.contextNotificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.contextAlarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.contextShareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * The item id is the row index put there by onCreateTrackContextMenu. An id of -1 or an
     * unknown group goes to the superclass, and every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            AudioItem audioItem;
            String trackName;
            switch (item.getGroupId()) {
                // Groups 1 to 3 use the group number as the request code. When system settings are
                // already writable the storage check runs at once; otherwise the user is first
                // sent to grant write-settings access.
                case 1:
                    if (this.contextRingtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestWriteStorageAndSetRingtone(1, position);
                        } else {
                            this.requestWriteSettingsAndSetRingtone(1, position);
                        }
                    }
                    break;
                case 2:
                    if (this.contextNotificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestWriteStorageAndSetRingtone(2, position);
                        } else {
                            this.requestWriteSettingsAndSetRingtone(2, position);
                        }
                    }
                    break;
                case 3:
                    if (this.contextAlarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestWriteStorageAndSetRingtone(3, position);
                        } else {
                            this.requestWriteSettingsAndSetRingtone(3, position);
                        }
                    }
                    break;
                // Shares a plain-text SEND intent built from the row's metadata; a missing
                // playlist or item shows a toast and no intent is started.
                case 4:
                    if (this.contextShareEnabled) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem selectedItem = this.playlist.getItem(position);
                            if (selectedItem != null) {
                                String nowPlayingText = this.buildNowPlayingText(selectedItem);
                                // buildNowPlayingText wraps non-empty text in the listening_to
                                // string. An empty result falls back to the default swatch name.
                                if (nowPlayingText.length() == 0) {
                                    String sharingText = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.themeId));
                                    nowPlayingText = sharingText;
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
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
                // Stores the item and shows progress dialog 3; onPrepareDialog then starts the
                // metadata fetch for pendingItem.
                case 6:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            this.pendingItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Download then play, only for downloadable rows that are not live streams. A play
                // PendingIntent is built carrying the row index, player type, playlist id, manager
                // key prefix, an optional title and a second PendingIntent that loads
                // Radio71267_playlist.json. It goes to the cache service with the download request
                // and AUTOPLAY true.
                case 11:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Two codes come from RequestCodes.next(): this one for the play
                            // PendingIntent and a second one for the nested load PendingIntent.
                            int playRequestCode = RequestCodes.next();
                            Playlist currentPlaylist = this.playlist;
                            trackName = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX", Radio71267_PlaylistManager.getKeyPrefix());
                            if (trackName != null && !trackName.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", trackName);
                            }

                            Intent loadPlaylistIntent = Radio71267_PlaylistManager.createLoadIntent(this, "Radio71267_playlist.json");
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                            // Without a PendingIntent no download starts and an error toast
                            // appears.
                            if (playPendingIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            } else {
                                // A bound cache service is called directly. Otherwise the cache
                                // service is started with a DOWNLOAD intent carrying the uri,
                                // AUTOPLAY true and the play PendingIntent.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    this.startService(cacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio71267");
                            }
                        }
                    }
                    break;
                // Download only: the same downloadable, non-live check applies, but AUTOPLAY is
                // false and no play intent is built.
                case 12:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (this.audioCacheService == null) {
                                Intent cacheIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
                                this.startService(cacheIntent);
                            } else {
                                this.audioCacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; while it is unbound, the choice is
                // ignored.
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    this.playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio71267");
                    break;
                // Pause and stop act only when the service holds this playlist and the row is its
                // current track, so choosing them on another row does nothing.
                case 16:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(pauseIntent);
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(stopIntent);
                    }
                    break;
                // Resets the stored progress of the row to 0. If the row is the one playing,
                // playback is stopped first, and the list is redrawn when either the stop or the
                // cache update happened. Example: row 2 playing in the service, with the cache
                // bound, gives stopPlayback, setProgress(uri, 0) and a redraw.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean sync = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                        if (sync) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoStart(false);
                            this.audioService.stopPlayback();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                            }

                            sync = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                            sync = true;
                        }

                        if (sync) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file through the bound service, or by starting the cache
                // service with a DELETE intent when it is not bound.
                case 19:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            if (this.audioCacheService == null) {
                                Intent cacheIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                                this.startService(cacheIntent);
                            } else {
                                this.audioCacheService.deleteFile(audioItem.uri);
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

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Binds the audio service and registers the three local receivers. Each guard makes a repeated
     * onStart without an onStop a no-op for that step. broadcastManager must already be set, which
     * onCreate does before the first onStart.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.downloadMode = PodcastPreferences.getPlayerType(this);
        // Both flags are checked, so a bind that is still connecting is not requested again.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
            this.bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter audioIntents = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
            audioIntents.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntents.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
            audioIntents.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
            audioIntents.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
            audioIntents.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, audioIntents);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter setRingtoneIntents = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
            setRingtoneIntents.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
            setRingtoneIntents.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, setRingtoneIntents);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter playlistIntents = new IntentFilter("com.mivorio.dev396765.app385832.Radio71267.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntents.addAction("com.mivorio.dev396765.app385832.Radio71267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntents.addAction("com.mivorio.dev396765.app385832.Radio71267.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntents.addAction("com.mivorio.dev396765.app385832.Radio71267.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntents.addAction("com.mivorio.dev396765.app385832.Radio71267.PlaylistManager.broadcast.ERROR");
            playlistIntents.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistIntents);
            }
        }

        // Refreshes the controls from whatever service reference is held; it returns without
        // changes when there is none or when the service holds another playlist.
        this.updatePlaybackUi();
    }

    @Override
    public void onPause() {
        // Stores the list scroll and the current playback state before the activity may be
        // stopped.
        super.onPause();
        this.saveListState();
        this.retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Undoes onStart. It saves the playlist when it is expandable and the manager is not already
     * saving or expanding, cancels the cache sync, unbinds, unregisters each receiver, and stops
     * both the blink and progress loops.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio71267_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinds whenever a bind was requested, even if it never connected, then clears both
        // flags so onStart binds afresh.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        if (this.blinker != null) {
            this.blinker.stop();
        }

        // Leaves the time visible and removes queued ticks, so no progress runnable runs while the
        // activity is stopped.
        if (this.timeView != null) {
            this.timeView.setVisibility(View.VISIBLE);
            this.timeView.removeCallbacks(this.progressTicker);
        }

        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressTicker);
        }

        // Dropping titleView makes updatePlaybackUi set the now-playing title again on the next
        // start, because it only writes the title while the reference is null.
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Cancels any running metadata task and drops the pending item and the service reference
        // before the superclass tears down.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Maps the request code to a ringtone type for setRingtoneForItem: 1 stays 1, 2 stays 2 and 3
     * becomes 4, since getRingtoneTypeName rejects 3. A denial or an empty result does nothing.
     * The pending fields are cleared afterwards for every code, including codes handed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneForItem(this.pendingRequestIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneForItem(this.pendingRequestIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneForItem(this.pendingRequestIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestType = -1;
        this.pendingRequestIndex = -1;
    }

    /**
     * Checks WRITE_EXTERNAL_STORAGE; a result of 0 is PERMISSION_GRANTED, and the sound is set
     * immediately. When Android asks for a rationale, a confirm dialog comes first and OK requests
     * the permission with pendingRequestType as the code; otherwise the request goes out directly.
     * Example: group 3 on row 7 with the permission held calls setRingtoneForItem(7, 4).
     */
    private void requestWriteStorageAndSetRingtone(int requestCode, int listIndex) {
        this.pendingRequestType = requestCode;
        this.pendingRequestIndex = listIndex;
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        int writeStoragePermissionState = ContextCompat.checkSelfPermission(this, permission);
        if (writeStoragePermissionState == 0) {
            switch (requestCode) {
                case 1:
                    this.setRingtoneForItem(listIndex, 1);
                    break;
                case 2:
                    this.setRingtoneForItem(listIndex, 2);
                    break;
                case 3:
                    this.setRingtoneForItem(listIndex, 4);
            }

            // The request is finished here, so nothing is left pending for
            // onRequestPermissionsResult.
            this.pendingRequestType = -1;
            this.pendingRequestIndex = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        // -2 is the negative button and -1 the positive one; any other button, or
                        // a cancel, drops the pending request.
                        case -2:
                            Radio71267.this.pendingRequestType = -1;
                            Radio71267.this.pendingRequestIndex = -1;
                            break;
                        case -1:
                            ActivityCompat.requestPermissions(Radio71267.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio71267.this.pendingRequestType);
                            break;
                        default:
                            Radio71267.this.pendingRequestType = -1;
                            Radio71267.this.pendingRequestIndex = -1;
                    }

                }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Radio71267.this.pendingRequestType = -1;
                    Radio71267.this.pendingRequestIndex = -1;
                }
            };
            this.showConfirmDialog(this.getString(R.string.file_save_permission_request), confirmListener, cancelListener);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }

    }

    /**
     * Records the request, then asks the user to open the write-settings screen. OK launches it
     * with request code 50, and onActivityResult continues with the storage step if access was
     * granted.
     */
    private void requestWriteSettingsAndSetRingtone(int requestCode, int listIndex) {
        this.pendingRequestType = requestCode;
        this.pendingRequestIndex = listIndex;
        DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Radio71267.this.pendingRequestType = -1;
                        Radio71267.this.pendingRequestIndex = -1;
                        break;
                    case -1:
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package uri names this app, so the settings screen opens on this
                        // app's own entry.
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
                        Radio71267.this.startActivityForResult(settingsIntent, 50);
                        break;
                    default:
                        Radio71267.this.pendingRequestType = -1;
                        Radio71267.this.pendingRequestIndex = -1;
                }

            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Radio71267.this.pendingRequestType = -1;
                Radio71267.this.pendingRequestIndex = -1;
            }
        };
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), confirmListener, cancelListener);

    }

    /**
     * Code 50 is the return from the write-settings screen. With access granted and a request
     * pending, it continues into the storage permission step; without access, the request is
     * dropped. There is no break, so the superclass also receives the result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (this.canWriteSettings()) {
                    if (this.pendingRequestType != -1 && this.pendingRequestIndex != -1) {
                        this.requestWriteStorageAndSetRingtone(this.pendingRequestType, this.pendingRequestIndex);
                    }
                } else {
                    this.pendingRequestType = -1;
                    this.pendingRequestIndex = -1;
                }
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Before Android 6.0 (API 23) there is no runtime grant for writing system settings, so true
     * is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * True when there is no TelephonyManager or when it reports any phone type other than
     * PHONE_TYPE_NONE.
     */
    private boolean isGsmPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, valid row, not a live
     * stream, and for ringtone type 1 a device with a phone type. Each failure shows its own toast
     * and stops; success starts SetRingtoneService with the item, the playlist folder and the
     * type. Example: type 1 on a device reporting PHONE_TYPE_NONE shows the wifi message.
     */
    private void setRingtoneForItem(int listIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(listIndex)) {
                    audioItem = this.playlist.getItem(listIndex);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (this.isGsmPhone() || ringtoneType != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                        return;
                    }

                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Maps types 1, 2 and 4 to string resources for toasts; 3 and any other value throw
     * IllegalArgumentException, which is why callers translate request code 3 to type 4.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        switch (ringtoneType) {
            case 1:
                nameId = R.string.ringtone;
                break;
            case 2:
                nameId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case 4:
                nameId = R.string.alarm_sound;
        }

        return this.getString(nameId);
    }

    /**
     * Moves the playlist's current index first, then reads the row from the adapter. With both an
     * item and a service, the service gets this playlist and a play intent for the row; without
     * either, only the index changes.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
        AudioItem audioTrack = null;
        if (adapter != null) {
            audioTrack = (AudioItem) adapter.getItem(position);
        }

        if (audioTrack != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", position);
            this.startService(playIntent);
            // Clearing the cached title view lets the next updatePlaybackUi write the new track's
            // title.
            this.titleView = null;
            // If the service is not yet connected, the play intent is also used to bind, and
            // onServiceConnected refreshes the controls when the binding arrives.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlaybackUi();
            }

        }
    }

    /**
     * Builds a playlist descriptor without the resource tracks, using the same name, id, shuffle
     * and repeat settings as onCreate, and hands it to the manager's static slot. It then starts
     * EXPAND with the four resource arrays and shows refresh progress; PlaylistManagerReceiver
     * hides that progress on PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71267.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio71267_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio71267/radio_playlist_15";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Radio71267_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", R.array.Radio71267_track_files);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio71267_track_titles);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio71267_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio71267_track_types);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71267_playlist.json");
        // Asks the manager to write the expanded list under Radio71267_playlist.json, the same
        // file name that loadPlaylist passes.
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Passes the current playlist through the manager's static slot and starts SAVE for the same
     * JSON file name that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71267.PlaylistManager.action.SAVE", null, this, Radio71267_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71267_playlist.json");
        Radio71267_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * PlaylistManagerReceiver handles the LOADED and NOT_LOADED replies, and NOT_LOADED makes it
     * expand from the resources. onCreate passes 0 while restoring track-info state and one day
     * otherwise; onRestart passes one day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71267.PlaylistManager.action.LOAD", null, this, Radio71267_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71267_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * True for a non-null uri other than the last stream that returned no metadata. Example: after
     * a.pls came back empty, lastBadHtml is a.pls, so a.pls gives false and b.pls gives true.
     */
    private boolean hasNewBadHtml(String pageUrl) {
        return pageUrl != null && !pageUrl.equals(this.lastBadHtml);
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping its position. When the
     * service's list does not match the activity's old one, it must be the same list as the new
     * one, or the method returns without changes. The service's index is kept if it still points
     * at the current item; otherwise the current item is searched in the new list by identity,
     * then by uri.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service's index is 4, but its current item now sits at row 2 of
                    // the new list, so indexOf or indexOfUri finds 2 and the new list's index
                    // becomes 2. An index the new list rejects leaves its index as it was.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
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
                // The state is copied even when the index search was skipped because the two lists
                // already matched.
                newPlaylist.playbackState = this.audioService.getState();
            }
            // Reached unless the early return fired, so the service gets the new list even when it
            // had none before.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Clears the pending fetch and posts to the handler, so the dialog swap happens on the
     * activity's thread even when the caller is a task listener. Live-stream results fill the
     * title and the shoutcast section, while artist, album and year are blanked.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio71267.this.removeDialog(3);
                    String title = item.title;
                    String streamTitle = null;
                    // Null, or the shared empty StreamInfo, means no metadata: only the item title
                    // is shown, and the shoutcast section stays hidden because its text is empty.
                    if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                        Radio71267.this.trackInfoTitle = title;
                        Radio71267.this.trackInfoShoutcast = "";
                    } else {
                        String separator = System.getProperty("line.separator");
                        streamTitle = streamInfo.getSongTitle();
                        // Example: title "Station" and song "Tune" give "Station", a blank line
                        // and "Tune"; an empty song title leaves "Station".
                        if (streamTitle.length() > 0) {
                            Radio71267.this.trackInfoTitle = title + separator + separator + streamTitle;
                        } else {
                            Radio71267.this.trackInfoTitle = title;
                        }

                        // Five lines joined with the platform line separator: online or offline by
                        // a non-zero status, current and unique listeners, peak, maximum, and
                        // bitrate.
                        CharSequence statusText = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        CharSequence currentListeners = getString(R.string.metadata_current_listeners, new Object[]{streamInfo.currentListeners, streamInfo.uniqueListeners});
                        CharSequence peakListeners = getString(R.string.metadata_peak_listeners, new Object[]{streamInfo.peakListeners});
                        CharSequence maxListeners = getString(R.string.metadata_max_listeners, new Object[]{streamInfo.maxListeners});
                        CharSequence bitRate = getString(R.string.metadata_bitrate, new Object[]{streamInfo.bitrate});
                        Radio71267.this.trackInfoShoutcast = statusText + separator + currentListeners + separator + peakListeners + separator + maxListeners + separator + bitRate;
                    }

                    Radio71267.this.trackInfoArtist = "";
                    Radio71267.this.trackInfoAlbum = "";
                    Radio71267.this.trackInfoYear = "";
                    Radio71267.this.trackInfoDescription = item.description;
                    Radio71267.this.trackInfoScrollY = 0;
                    Radio71267.this.showingTrackInfo = true;
                    Radio71267.this.showDialog(2);
                    // Runs after the listener has stored an empty result in lastBadHtml, so a
                    // stream without metadata is logged as Invalid and one with metadata as Valid.
                    String trackInfo = Radio71267.this.hasNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackEvent("Radio", "Show Track Info", trackInfo);
                }
            });
        }

    }

    /**
     * Applies the mode to both the activity's and the service's playlist, which may be separate
     * instances. It then stores the mode's name under PLAYLIST_MODE, where getPlaylistMode reads
     * it; a null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            this.showToast(statusMessage);
        }

    }

    /**
     * Follows the same pattern as setShuffleMode for repeat and stores REPEAT_MODE; the service is
     * told through setRepeatMode, not through its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            this.showToast(statusMessage);
        }

    }

    /**
     * One Toast is created lazily and reused, so each new message replaces the text of that single
     * Toast.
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
     * -1 means no colour was supplied: the toolbar theme's primary colour is used when the theme
     * attribute resolves, and otherwise accentColor keeps its previous value. The accent then
     * tints play, pause and stop and colours the title and time.
     */
    private void applyThemeColors(int actionBarColor) {
        int accent;
        if (actionBarColor == -1) {
            accent = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (accent != 0) {
                actionBarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, accent));
                this.accentColor = actionBarColor;
            }
        } else {
            this.accentColor = actionBarColor;
        }

        // secondaryColor defaults to the accent and is replaced by the themed secondary colour
        // when the toolbar theme resolves.
        this.secondaryColor = this.accentColor;
        accent = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (accent != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, accent), this.accentColor);
        }

        ImageView v = (ImageView) this.findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) this.findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) this.findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.accentColor);
        }

        tv = (TextView) this.findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.accentColor);
        }

        v = (ImageView) this.findViewById(R.id.stop);
        if (v != null) {
            v.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * A spot colour of -1 leaves the controls background unchanged. The medium colour, possibly
     * -1, goes to applyThemeColors, which falls back to the theme for -1.
     */
    @Override
    protected void onToolbarSwatchReady(int spotColor, int mediumColor) {
        if (spotColor != -1) {
            this.toolbarColor = spotColor;
            LinearLayout musicControlsView = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(mediumColor);
    }

    /**
     * Examples: title "Song", artist "A" and year "1999" give "Song (A, 1999)". Title, album "B"
     * and year give "Song (B, 1999)". A title alone gives "Song". With a URL, the uri follows
     * after a space. Without a title the text is the uri, or empty. A non-empty result is
     * passed through listening_to; an empty one is returned as "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String itemText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artistText = item.artist;
                String albumText = item.album;
                String yearText = item.year;
                boolean hasArtistText = artistText != null && artistText.length() > 0;
                boolean hasAlbumText = albumText != null && albumText.length() > 0;
                boolean hasYearText = yearText != null && yearText.length() > 0;
                String separator = ", ";
                String subInfo;
                boolean didSubInfo;
                if (hasArtistText || hasAlbumText || hasYearText) {
                    subInfo = title + " (";
                    didSubInfo = false;
                    // With an artist, album and year follow after ", ": artist "A", album "B" and
                    // year "1999" give "Song (A, B, 1999)".
                    if (hasArtistText) {
                        subInfo = subInfo + artistText;
                        didSubInfo = true;
                        if (hasAlbumText) {
                            subInfo = subInfo + separator + albumText;
                        }

                        if (hasYearText) {
                            subInfo = subInfo + separator + yearText;
                        }
                    } else {
                        if (hasAlbumText) {
                            subInfo = subInfo + albumText;
                            didSubInfo = true;
                        }

                        // Without an artist, the separator is placed only after an album, so a
                        // year alone gives "Song (1999)".
                        if (hasYearText) {
                            subInfo = didSubInfo ? subInfo + separator + yearText : subInfo + yearText;
                        }
                    }

                    subInfo = subInfo + ")";
                } else {
                    subInfo = title;
                }

                itemText = subInfo;
                if (item.isRemote()) {
                    if (subInfo.length() > 0) {
                        itemText = subInfo + " ";
                    }

                    itemText = itemText + item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    itemText = item.uri;
                }
            }
        }

        return itemText.length() > 0 ? this.getString(R.string.listening_to, itemText) : "";
    }

    /**
     * When the menu is not built yet, the request is stored in startProgressWhenReady, and
     * onCreateOptionsMenu expands the item later.
     */
    private void showRefreshAction() {
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }

    }

    /**
     * Also cancels a stored request, so a menu built after the manager finished does not show
     * progress.
     */
    private void hideRefreshAction() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Acts only while the service holds this playlist. The title is written only when titleView is
     * null, so text set by a broadcast stays until onStop or playTrack drops the reference. The
     * time shows the position or 0:00, and the ticker is restarted while playing if the time view
     * exists.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            int elapsedTime;
            if (this.audioService.hasTrack()) {
                if (this.titleView == null) {
                    this.setTrackTitleText(this.audioService.getNowPlayingText());
                }

                elapsedTime = this.audioService.getPosition();
                if (elapsedTime != -1) {
                    this.setTimeText(TimeFormatter.format(elapsedTime));
                } else {
                    this.setTimeText("0:00");
                }

                // A pending tick is removed first, so only one loop repeats itself while playing.
                if (this.audioService.isPlaying() && this.timeView != null) {
                    // Removing before posting keeps a single ticker chain, since each run reposts
                    // itself.
                    this.timeView.removeCallbacks(this.progressTicker);
                    this.timeView.postDelayed(this.progressTicker, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }

            // The int is reused as a 1/0 playing flag for the button update.
            elapsedTime = this.audioService.isPlaying() ? 1 : 0;
            this.updatePlayPauseButtons(elapsedTime != 0);
        }

    }

    /**
     * 8 is View.GONE and 0 is View.VISIBLE. While this playlist is playing, pause shows and play
     * hides, and in every other case the reverse, so exactly one of the two is visible when both
     * exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        int playButtonVisibility;
        if (isPlaying && this.isPlayingThisPlaylist()) {
            playButtonVisibility = 8;
        } else {
            playButtonVisibility = 0;
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setVisibility(playButtonVisibility);
        }

        int pauseButtonVisibility;
        if (isPlaying && this.isPlayingThisPlaylist()) {
            pauseButtonVisibility = 0;
        } else {
            pauseButtonVisibility = 8;
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(pauseButtonVisibility);
        }

    }

    /**
     * False without a service or a playlist; otherwise the playlist's isSameAs decides. This
     * result gates the receivers and most controls.
     */
    private boolean isPlayingThisPlaylist() {
        boolean samePlaylist = false;
        if (this.audioService != null && this.playlist != null) {
            samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        }

        return samePlaylist;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A shared preferences file for shuffle and repeat modes, separate from the activity-private
     * file that getPreferences uses for the list position.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * A stored mode name wins. Without one, the activity's playlist, then the service, then
     * SEQUENTIAL supplies the mode; a stored name that is not a ShuffleMode constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = this.getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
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
     * Creates the adapter on the first call, passing this activity as all three listeners, or
     * swaps the playlist into the existing adapter, then restores the scroll. Auto-play runs only
     * if the service is stopped, or paused on another playlist, and the request is cleared either
     * way. Example: autoPlayTrack 3 with the service paused on this same list and not stopped
     * clears the request without playing.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio71267));
            } else {
                TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            this.restoreScrollPosition();
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                    this.autoPlayPending = false;
                } else if (this.autoPlayPending) {
                    boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(0);
                    }

                    this.autoPlayPending = false;
                }
            }
        }

    }

    /**
     * Records the first fully visible row, or 0 when none is, plus the playlist's state name and
     * current index, in the activity-private preferences; restoreScrollPosition reads listIndex
     * back.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * Scrolls to the stored row, or to row 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }

    }

    /**
     * Only for expandable lists: an EXPANDED status runs the expansion again, and a SAVED status
     * reloads the file with a one-day max age; other statuses leave the current playlist.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio71267_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }

    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Order matters here. The broadcast manager is set before onStart registers receivers, the
     * controls are inflated before the buttons are looked up, the recycler and layout manager
     * exist before any refreshList, and saved state is restored before the playlist source is
     * chosen.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio71267_activity_title);
        boolean showingSavedTrackInfo = false;
        // The stub is replaced by the radio_controls layout; NO_ID keeps the inflated root's own
        // id.
        ViewStub controls = (ViewStub) this.findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(View.NO_ID);
            View controlsView = controls.inflate();
            if (controlsView == null) {
                controls.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Resolved once; it later picks the app name used in share text fallbacks.
        if (this.themeId == -1) {
            this.themeId = AppUtils.getThemeId(this);
        }

        boolean isPlayerActive = false;
        if (icicle != null) {
            showingSavedTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingSavedTrackInfo;
            this.lastBadHtml = icicle.getString("LastBad7Html");
            this.pendingItem = (AudioItem) icicle.getParcelable("GettingTrackInfo");
            // A saved pending item means a metadata fetch was interrupted; it forces a zero max
            // age if the playlist is loaded below.
            if (this.pendingItem != null) {
                isPlayerActive = true;
            }

            this.trackInfoTitle = icicle.getString("TrackInfoTitle");
            this.trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            this.trackInfoArtist = icicle.getString("TrackInfoArtist");
            this.trackInfoYear = icicle.getString("TrackInfoYear");
            this.trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = icicle.getString("TrackInfoDescription");
            this.trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
            this.statusText = icicle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitleText(this.statusText);
            }

            this.startProgressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
            this.needsRefresh = icicle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // The auto-play row is honoured only on a fresh start, so recreating the activity
            // after rotation does not start the track again.
            this.autoPlayTrack = icicle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // While the manager is already loading or expanding, no new request is sent, and
        // PlaylistManagerReceiver handles whatever broadcast the running request sends. On a fresh
        // start the flags are computed here; otherwise the restored values stand.
        if (Radio71267_PlaylistManager.isLoadingOrExpanding(this)) {
            if (icicle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio71267_track_types, R.array.Radio71267_track_files);
                this.needsRefresh = this.playlistExpandable;
            }

            if (Radio71267_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio71267_track_types, R.array.Radio71267_track_files);
            if (this.playlistExpandable) {
                this.needsRefresh = true;
                // Example: a restored dialog or pending item gives 0, and otherwise
                // DateUtils.DAY_IN_MILLIS (86,400,000 ms).
                long maxAge = showingSavedTrackInfo || isPlayerActive ? 0L : DateUtils.DAY_IN_MILLIS;
                this.loadPlaylist(maxAge);
            } else {
                // Non-expandable lists are built synchronously from the four string arrays and
                // shown at once, with no round trip through the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio71267/radio_playlist_15";
                builder = builder.fromResources(this, R.array.Radio71267_track_files, R.array.Radio71267_track_titles, R.array.Radio71267_track_descriptions, R.array.Radio71267_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = this.getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshList();
            }
        }

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors use the toolbar theme colour until onToolbarSwatchReady
        // supplies one.
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info from a view kept in trackInfoView for onPrepareDialog, and both OK
     * and cancel clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel
     * stops the running task and removes the dialog, so the next showDialog(3) builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                Radio71267.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Radio71267.this.showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // With no running task, the cancel only dismisses the dialog, and
                        // removeDialog is skipped.
                        if (Radio71267.this.pendingTask != null) {
                            Radio71267.this.pendingTask.cancel(true);
                            Radio71267.this.pendingTask = null;
                            Radio71267.this.pendingItem = null;
                            Radio71267.this.removeDialog(3);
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
     * Play hands the service this playlist and starts at its current index, or at 0 without a
     * playlist; pause and stop only send intents. Previous and next go through the service when it
     * holds this playlist and otherwise move the local index and redraw. Shuffle toggles on the
     * stored mode, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            Intent pauseIntent;
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                    this.startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio71267");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    pauseIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
            } else {
                Intent prevIntent;
                if (id == R.id.prev) {
                    if (this.isPlayingThisPlaylist()) {
                        prevIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                        this.startService(prevIntent);
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Intent nextIntent;
                    if (id == R.id.next) {
                        if (this.isPlayingThisPlaylist()) {
                            nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                            this.startService(nextIntent);
                        } else if (this.playlist != null) {
                            this.playlist.next(Playlist.AdvanceMode.MANUAL);
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String statusMessage;
                        if (id == R.id.indicator_shuffle) {
                            // getPlaylistMode is read instead of the playlist field, so the toggle
                            // follows the stored preference.
                            if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                                statusMessage = this.getString(R.string.audio_shuffle_is_on);
                                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, statusMessage);
                            } else {
                                statusMessage = this.getString(R.string.audio_shuffle_is_off);
                                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, statusMessage);
                            }
                        } else if (id == R.id.indicator_repeat) {
                            // Without a playlist the cycle starts from OFF, so the first tap
                            // selects ONE_TRACK.
                            Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                            switch (repeatMode) {
                                case OFF:
                                    statusMessage = this.getString(R.string.repeating_current_song);
                                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, statusMessage);
                                    break;
                                case ONE_TRACK:
                                    statusMessage = this.getString(R.string.repeating_all_songs);
                                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, statusMessage);
                                    break;
                                case ALL_TRACKS:
                                    statusMessage = this.getString(R.string.repeat_is_off);
                                    this.setRepeatMode(Playlist.RepeatMode.OFF, statusMessage);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Dialog 2 is filled from the trackInfo fields, with each optional section showing or hiding
     * its heading, rule and text together. Dialog 3 starts the fetch for pendingItem and returns;
     * its listener later removes dialog 3 and shows dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title text instead of a
                    // blank line.
                    String title = this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title);
                    titleText.setText(title);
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
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting defers scrollTo until after layout, when the scroll view
                            // knows its content height and the restored offset can take effect.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Radio71267.this.trackInfoScrollY);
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
        } else if (id == 3) {
            final AudioItem infoItem = this.pendingItem;
            if (infoItem != null) {
                // Live streams are queried only when hasNewBadHtml allows it; a stream that last
                // returned nothing is shown at once with empty metadata. An empty reply records
                // the uri in lastBadHtml before showTrackInfo runs.
                if (infoItem.type.isLiveStream()) {
                    if (this.hasNewBadHtml(infoItem.uri)) {
                        this.pendingItem = infoItem;
                        TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo metadata) {
                                if (metadata == null || metadata == StreamInfo.empty()) {
                                    Radio71267.this.lastBadHtml = infoItem.uri;
                                }
                                Radio71267.this.showTrackInfo(infoItem, metadata);
                            }
                        };
                        ShoutcastInfoTask streamTask = new ShoutcastInfoTask(streamListener);
                        this.pendingTask = streamTask;
                        streamTask.execute(new String[]{infoItem.uri});
                        return;
                    }

                    this.showTrackInfo(infoItem, StreamInfo.empty());
                    return;
                }

                this.pendingItem = infoItem;
                // For non-live items, fetched tags replace the item's fields. With no result, the
                // item's own title, artist, album and year are used, and the shoutcast section is
                // cleared.
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(final StreamInfo info) {
                        Radio71267.this.pendingTask = null;
                        Radio71267.this.pendingItem = null;
                        if (Radio71267.this.handler != null) {
                            Radio71267.this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Radio71267.this.removeDialog(3);
                                    boolean noInfo = info == null || info == StreamInfo.empty();
                                    Radio71267.this.trackInfoTitle = noInfo ? infoItem.title : info.title;
                                    Radio71267.this.trackInfoArtist = noInfo ? infoItem.artist : info.artist;
                                    Radio71267.this.trackInfoAlbum = noInfo ? infoItem.album : info.album;
                                    Radio71267.this.trackInfoYear = noInfo ? infoItem.year : info.year;
                                    Radio71267.this.trackInfoShoutcast = "";
                                    Radio71267.this.trackInfoDescription = infoItem.description;
                                    Radio71267.this.trackInfoScrollY = 0;
                                    Radio71267.this.showingTrackInfo = true;
                                    Radio71267.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Asset tracks are opened from the app's assets under the playlist folder; other
                // tracks are queried by uri through StreamInfoTask.
                if (infoItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    this.pendingTask = assetTask;

                    try {
                        String audioPath = infoItem.uri;
                        String assetPath = this.playlist != null ? this.playlist.folder : null;
                        String path;
                        // Example: folder "radio" and uri "a.mp3" open "radio/a.mp3"; a null or
                        // empty folder opens "a.mp3".
                        if (assetPath != null && !"".equals(assetPath)) {
                            path = assetPath + "/" + audioPath;
                        } else {
                            path = audioPath;
                        }

                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened, the fetch is abandoned and the progress
                        // dialog is removed through the handler.
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Radio71267.this.removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }

                StreamInfoTask remoteTask = new StreamInfoTask(listener);
                this.pendingTask = remoteTask;
                remoteTask.execute(new String[]{infoItem.uri});
                return;
            }

            // With no pending item, the progress dialog is removed and an error event is logged.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Radio71267.this.removeDialog(3);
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
     * The share item is pinned to the action bar when enabled. The refresh item is kept only when
     * needsRefresh is set, and a refresh requested before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needsRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshAction();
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
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Returns true for handled items and otherwise defers to the superclass; the shuffle items
     * leave handled false, so the superclass sees them too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        String text;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the scroll position before the list is replaced by the expanded one.
            case R.id.refresh:
                this.saveListState();
                this.expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio71267");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }

                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // The share text is the service's now-playing text wrapped in listening_to, plus the
            // uri for a remote track. Without a service track, the playlist's current row is used,
            // and as a last resort listening_to with the app name.
            case R.id.share:
                text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlayingTitle = this.audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as if it were a title.
                    if (nowPlayingTitle != null && nowPlayingTitle.length() > 0 && !nowPlayingTitle.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlayingTitle);
                    }

                    AudioItem audioTrack = this.audioService.getCurrentItem();
                    if (audioTrack != null && audioTrack.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + audioTrack.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // buildNowPlayingText returns "" for an item with neither title nor uri, and
                    // then the app-name fallback below applies.
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.themeId));
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                handled = true;
                break;
            default:
                break;
        }

        return handled ? handled : super.onOptionsItemSelected(item);
    }

    /**
     * Turns manager broadcasts into activity state. LOADED and EXPANDED install the manager's
     * playlist with the stored shuffle mode and repeat OFF, sync it into the service and redraw;
     * NOT_LOADED falls back to expansion from the resources; an ERROR with ERROR_EXPANDING ends
     * the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean shouldUpdatePlayer;
            if ("com.mivorio.dev396765.app385832.Radio71267.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before this.playlist is replaced, so the service is compared with the
                // playlist the activity had been showing.
                shouldUpdatePlayer = Radio71267.this.audioService != null && (Radio71267.this.audioService.getPlaylist() == null || Radio71267.this.audioService.getPlaylist().isSameAs(Radio71267.this.playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Radio71267.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio71267_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio71267.this.playlist = loadedPlaylist;
                    Radio71267.this.playlist.repeatMode = repeatMode;
                    Radio71267.this.playlist.shuffleMode = shuffleMode;
                    Radio71267.this.syncServicePlaylist(Radio71267.this.playlist);
                    Radio71267.this.refreshList();
                    // The loaded list, now with repeat OFF and the stored shuffle mode, is written
                    // back to the same file.
                    Radio71267.this.savePlaylist();
                    if (shouldUpdatePlayer) {
                        Radio71267.this.audioService.setPlaylist(Radio71267.this.playlist);
                        Radio71267.this.audioService.playerType = 3;
                    }

                    showsSeekBar();
                    showsTimeDisplay();
                    Radio71267.this.updatePlaybackUi();
                    // As in onServiceConnected, a service paused on this playlist starts the
                    // blink.
                    if (Radio71267.this.audioService != null && Radio71267.this.isPlayingThisPlaylist() && Radio71267.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio71267.this.stopBlinker();
                    }

                    isAutoStartEnabled();
                }
            } else if ("com.mivorio.dev396765.app385832.Radio71267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expansion from the resource arrays.
                Radio71267.this.expandPlaylist();
            } else if ("com.mivorio.dev396765.app385832.Radio71267.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                shouldUpdatePlayer = Radio71267.this.audioService != null && (Radio71267.this.audioService.getPlaylist() == null || Radio71267.this.audioService.getPlaylist().isSameAs(Radio71267.this.playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Radio71267.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio71267_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio71267.this.playlist = loadedPlaylist;
                    Radio71267.this.playlist.repeatMode = repeatMode;
                    Radio71267.this.playlist.shuffleMode = shuffleMode;
                    Radio71267.this.syncServicePlaylist(Radio71267.this.playlist);
                    Radio71267.this.refreshList();
                    if (shouldUpdatePlayer) {
                        Radio71267.this.audioService.setPlaylist(Radio71267.this.playlist);
                        Radio71267.this.audioService.playerType = 3;
                    }

                    isAutoStartEnabled();
                }

                // The progress ends whether or not the manager supplied a playlist.
                Radio71267.this.hideRefreshAction();
            } else if ("com.mivorio.dev396765.app385832.Radio71267.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                ;
            } else if ("com.mivorio.dev396765.app385832.Radio71267.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // An unknown status name makes valueOf throw IllegalArgumentException.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Radio71267.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;
            } else if ("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR".equals(action)) {
                ;
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isAutoStartEnabled();
        }
    }

    /**
     * Reconciles cache records with the files on disk and with what the service is playing, one
     * playlist row at a time, stopping early when cancelled. It returns whether any record
     * changed, so onPostExecute can redraw. Everything is read through owner, which must be set
     * before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio71267 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean anyDownloadedChange = false;
            if (this.owner.playlist != null && this.owner.audioCacheService != null) {
                // wifiOnline gates the file checks for downloaded records, and mobileOnline gates
                // starting queued downloads.
                boolean wifiOnline = NetworkState.isStorageReadable();
                boolean mobileOnline = NetworkState.isConnected();
                if (this.owner.audioService != null) {
                    boolean isServicePlaylist = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead,
                    // so no row counts as current.
                    AudioItem playingTrack = isServicePlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = this.owner.playlist.size();

                    for (int i = 0; i < playlistSize && !this.isCancelled(); ++i) {
                        AudioItem trackAtIndex = this.owner.playlist.getItem(i);
                        if (trackAtIndex != null) {
                            String trackUrl = trackAtIndex.uri;
                            boolean isCurrentTrack = trackAtIndex.isSameAs(playingTrack);
                            if (this.owner.audioCacheService.isDownloaded(trackUrl)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(trackUrl);
                                // A record flagged as downloaded loses the flag when wifiOnline is
                                // false or the file is gone. A DOWNLOADED state without the flag
                                // gains it if the file exists and is reset to NONE if not.
                                if (cacheItem.downloaded) {
                                    if (!(wifiOnline && this.owner.cachedFileExists(cacheItem.fileName))) {
                                        this.owner.audioCacheService.setDownloaded(trackUrl, false);
                                        anyDownloadedChange = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiOnline && this.owner.cachedFileExists(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setDownloaded(trackUrl, true);
                                    } else {
                                        this.owner.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                    }

                                    anyDownloadedChange = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED download starts when mobileOnline is true and the row
                                // is downloadable and not live. A PLAYING or STREAMING mark on any
                                // row other than the service's current one becomes STOPPED.
                                if (mobileOnline && state == CacheItem.CacheState.QUEUED) {
                                    if (trackAtIndex.isDownloadable() && !trackAtIndex.type.isLiveStream()) {
                                        this.owner.audioCacheService.downloadFile(trackAtIndex.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isServicePlaylist || !isCurrentTrack) {
                                        this.owner.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STOPPED);
                                        anyDownloadedChange = true;
                                    }
                                }
                            }

                            // The current row's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise.
                            if (isServicePlaylist && isCurrentTrack) {
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        this.owner.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.owner.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.PLAYING);
                                    }

                                    anyDownloadedChange = true;
                                } else if (this.owner.audioService.isPaused()) {
                                    this.owner.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.PAUSED);
                                    anyDownloadedChange = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file reconciliation runs, and no playback states
                    // are touched.
                    int playlistSize = this.owner.playlist.size();

                    for (int i = 0; i < playlistSize && !this.isCancelled(); ++i) {
                        AudioItem itemAtIndex = this.owner.playlist.getItem(i);
                        if (itemAtIndex != null) {
                            String itemPath = itemAtIndex.uri;
                            if (this.owner.audioCacheService.isDownloaded(itemPath)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(itemPath);
                                if (cacheItem.downloaded) {
                                    if (!(wifiOnline && this.owner.cachedFileExists(cacheItem.fileName))) {
                                        this.owner.audioCacheService.setDownloaded(itemPath, false);
                                        anyDownloadedChange = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiOnline && this.owner.cachedFileExists(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setDownloaded(itemPath, true);
                                    } else {
                                        this.owner.audioCacheService.setStatus(itemPath, CacheItem.CacheState.NONE);
                                    }

                                    anyDownloadedChange = true;
                                }
                            }
                        }
                    }
                }
            } else if (this.owner.playlist != null) {
                AudioCacheService audioCache = this.owner.audioCacheService;
            }

            return anyDownloadedChange;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean anyDownloadedChange = (Boolean) result;
            if (!this.isCancelled()) {
                if (anyDownloadedChange && this.owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist. STATE_CHANGED maps the state
     * name to title, button, blink and time changes and redraws the rows; POSITION_CHANGED updates
     * the time, NOW_PLAYING_TEXT_CHANGED the title, and ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio71267.this.isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
                // A missing or unknown state name makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (Radio71267.this.audioService != null) {
                            Radio71267.this.setTrackTitleText(Radio71267.this.audioService.getNowPlayingText());
                        }

                        Radio71267.this.updatePlayPauseButtons(true);
                        Radio71267.this.startBlinker();
                        if (Radio71267.this.seekBar != null) {
                            Radio71267.this.seekBar.setProgress(0);
                        }

                        Radio71267.this.setTimeText("0:00");
                        break;
                    case Stopped:
                        Radio71267.this.resetProgress();
                        Radio71267.this.updatePlayPauseButtons(false);
                        Radio71267.this.startBlinker();
                        // After a stop the title is cleared, unless it already shows the no_track
                        // text.
                        if (Radio71267.this.statusText != null && !Radio71267.this.statusText.equals(Radio71267.this.getString(R.string.no_track))) {
                            Radio71267.this.setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        showsSeekBar();
                        showsTimeDisplay();
                        Radio71267.this.updatePlaybackUi();
                        Radio71267.this.updatePlayPauseButtons(true);
                        Radio71267.this.startBlinker();
                        break;
                    // Paused shows the play button and starts the blink timer through stopBlinker.
                    case Paused:
                        Radio71267.this.updatePlayPauseButtons(false);
                        Radio71267.this.stopBlinker();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = Radio71267.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio71267.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    Radio71267.this.seekBar.setProgress(seekPosition);
                    Radio71267.this.setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    showsTimeDisplay();
                    int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    Radio71267.this.setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // Example: with the service stopped and the title showing a track name, new
                    // text becomes ""; an empty or missing text shows no_track instead.
                    if (Radio71267.this.audioService != null && Radio71267.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio71267.this.statusText != null && !Radio71267.this.statusText.equals(Radio71267.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = Radio71267.this.getString(R.string.no_track);
                }

                Radio71267.this.setTrackTitleText(nowPlayingText);
            } else if ("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)) {
                ;
            } else if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio71267.this.setTrackTitleText(errorMessage);
                }
            }

        }
    }
}
