/*
 * Shows a list of audio tracks, plays them through a bound AudioService, and mirrors playback in
 * play, pause and stop buttons, a time label, a title line and the list rows. The playlist is
 * built straight from resource arrays, or, when Playlist.isExpandable says so, it comes from
 * Radio71327_PlaylistManager through LOAD, EXPAND and SAVE service intents whose results return as
 * local broadcasts. onStart binds the service and registers the receivers, and onStop saves,
 * unbinds and unregisters them, so service-driven updates only happen between those two calls.
 * Menu actions go to the audio service, the cache service, SetRingtoneService or a track-info
 * dialog filled by background info tasks. Shuffle and repeat choices are written to the local and
 * service playlists and persisted in shared preferences.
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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
 * Registers itself as the click listener for the play, pause and stop buttons, and as the
 * TrackListAdapter callback for row taps and row context menus, so all user input is routed back
 * into this class.
 */
public class Radio71327 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of the screen; isParentReachable queries
     * it with the key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Starts at -1 and is filled once in onCreate from AppUtils.getThemeId; the share actions pass
     * it to AppUtils.getAppName to build the fallback text.
     */
    int themeId = -1;
    /**
     * Holds the request type (1 ringtone, 2 notification, 3 alarm) while a permission dialog or
     * the system settings screen is open; -1 means nothing is pending. It doubles as the request
     * code given to requestPermissions.
     */
    private int pendingRingtoneType = -1;
    /**
     * Track index that goes with pendingRingtoneType; both are reset to -1 after the attempt
     * finishes, is refused or is cancelled.
     */
    private int pendingRingtoneItem = -1;
    private ImageButton stopButton;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private String statusText;
    /**
     * Created lazily by showToast and reused, so repeated shuffle or repeat taps replace the
     * visible text instead of queueing a new toast each time.
     */
    private Toast toast = null;
    /**
     * Overwritten by applyTheme with the toolbar theme's primary color, or with the text color
     * handed to onToolbarSwatchReady; it tints the control icons and the title and time text.
     */
    private int themeColor = -536870913;
    /**
     * Derived in applyTheme from the toolbar theme's secondary color, falling back to themeColor
     * when no toolbar theme attribute is found.
     */
    private int accentColor = -536870913;
    private int toolbarColor;
    /**
     * Set only by audioServiceConnection and cleared in onDestroy; most UI paths check it for null
     * because the bind completes asynchronously after onStart.
     */
    private AudioService audioService;
    /**
     * serviceBound and serviceBindPending together stop onStart and playTrack from binding twice;
     * onStop unbinds when either is true and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * Filled only through cacheServiceConnection; while it is null the cache actions fall back to
     * sending DOWNLOAD or DELETE intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private TrackInfoTask trackInfoLoader;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShare = true;
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    private int autoPlayTrack = -1;
    /**
     * Receives the AudioService instance through the ServiceBinder, refreshes the now-playing UI,
     * reconciles the service playlist with the local one and then performs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service is reached through the binder's serviceRef rather than a method on the
            // binder; every later use null-checks audioService.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            // After a reconnect to a service that is paused on this same playlist, the blink timer
            // resumes flashing the time label, matching what the Paused broadcast does.
            if(audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if(Radio71327.this.blinkTimer != null) {
                    Radio71327.this.blinkTimer.start();
                }
            }
            if(playlist != null && audioService != null) {
                // Three cases follow: the service holds an equivalent non-empty playlist, so its
                // instance is adopted; the service has no tracks, so the local playlist is pushed
                // to it; or it holds a different playlist, which is left untouched.
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Adopting the service's own Playlist object keeps its current index and
                        // playback state, and repointing the adapter makes the list rows highlight
                        // the track the service is on.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        TrackListAdapter listAdapter = (TrackListAdapter)recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service receives the playlist with auto-start switched off, so nothing
                    // plays until the user or the auto-play check below asks for it.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // An explicit AutoPlayTrack index from the launch intent wins over the generic
                // pendingAutoPlay, which plays track 0; both flags are cleared so the auto-play
                // runs only once per launch.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if(pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    private boolean cacheServiceBound;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Once bound, the cache service is told which cache file to use, and the
            // activity-specific cache file name is passed to requestMergeAndDelete.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Radio71327_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            {
                cacheServiceBound = false;
                // trackInfoLoader is dropped together with the binding, so nothing keeps a loader
                // that was started while the cache service was available.
                trackInfoLoader = null;
            }
        }
    };
    /**
     * The three receivers below are created and registered in onStart and unregistered and set to
     * null in onStop, so a null value means "not registered".
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    /**
     * Each tick of the BlinkTimer flips the time label between visible and invisible. It is
     * started on the Paused state and stopped on Preparing, Playing and Stopped, each of which
     * forces the label back to visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if(timeCurrentView != null) {
                if(blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                // blinkVisible holds the state for the next tick; starting from false, the first
                // tick hides the label and the second shows it again.
                blinkVisible = !blinkVisible;
            }
        }});
    /**
     * Polls the service position once a second while it is playing and shows it in the seek bar
     * and time label; a position of -1 shows "0:00". It stops rescheduling itself as soon as
     * isPlaying() is false, and onStop removes any queued run.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int pos = audioService.getPosition();
                    if(pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    // The runnable is re-posted on whichever view exists, the seek bar if present
                    // and the time label otherwise, which matches the two views onStop removes
                    // callbacks from.
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if(pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }

                    if(audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }

        }
    };
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created in onCreate; every adapter refresh and the auto-play index lookup in playTrack go
     * through this view's TrackListAdapter.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager localBroadcastManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu starts it later, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the track list is loaded or expanded by Radio71327_PlaylistManager instead of
     * being built directly from resources; it controls saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist
     * is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Set to false in onCreate; when true, the first track plays once both the playlist and the
     * service are available.
     */
    private boolean pendingAutoPlay;
    private CacheSyncTask cacheSyncTask;
    /**
     * Set to true when a non-configuration instance is retained and set back to false on every
     * onPause.
     */
    private boolean retainingInstance;
    private Playlist playlist;
    /**
     * The trackInfo fields below back dialog 2. They are written before the dialog is shown and
     * saved in onSaveInstanceState, so onPrepareDialog can refill the dialog after the activity is
     * recreated.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being loaded while progress dialog 3 is open; it is saved as a
     * Parcelable so a recreated activity can resume the lookup.
     */
    AudioItem trackItem;
    /**
     * The background lookup currently running, kept so the progress dialog's cancel handler and
     * onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;


    /**
     * Marked volatile because the value is compared from listener callbacks as well as the UI
     * thread; isNewTrackHtml treats a URI equal to it as not worth querying.
     */
    volatile String lastBad7Html;

    /**
     * Builds the share text for one item. With a title, the non-empty artist, album and year
     * follow in brackets, comma-separated, in that order. A URI for which hasWebUri() holds is
     * appended after a space. Example: title "Song", artist "Band", no album, year "1999" gives
     * "Song (Band, 1999)" plus any web URI. Without a title the URI alone is used, whatever its
     * kind. A non-empty result goes through the listening_to template; a null item, or one with
     * neither title nor URI, gives an empty string.
     */
    private String buildNowPlayingText(@Nullable AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = !(artist == null || artist.length() == 0);
                boolean hasAlbum = !(album == null || album.length() == 0);
                boolean hasYear = !(year == null || year.length() == 0);
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            text += year;
                        }
                    }
                    text += ")";
                } else {
                    text = title;
                }
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // The listening_to format string wraps the composed text; an empty result stays empty, so
        // each caller can substitute its own fallback.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Finishes a track-info lookup: the task fields are cleared at once, while the dialog work is
     * posted to the handler because the info listeners may call this from a background thread. The
     * progress dialog is removed, the info fields are filled and dialog 2 is shown.
     */
    private void showTrackInfo(@Nullable final AudioItem item, @Nullable final StreamInfo info) {
        trackInfoTask = null;
        trackItem = null;
        Handler handler = this.handler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    String cr;
                    String status;
                    removeDialog(3);
                    cr = System.getProperty("line.separator");

                    // StreamInfo.empty() is compared by identity, so only that shared instance, or
                    // null, counts as "no metadata" and leaves just the item title with the
                    // stream-status section cleared.
                    if (info == null || info == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoShoutcast = "";
                    } else {
                        if (info.getSongTitle().length() > 0) {
                            // With a song title, two line separators put it below the station
                            // title, for example "Station" + cr + cr + "Some Song".
                            trackInfoTitle = item.title + cr + cr + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Artist, album and year are always emptied here, so onPrepareDialog hides
                        // those three sections for every item shown through this path.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";

                        // Builds five lines: online or offline (any nonzero status counts as
                        // online), current and unique listeners, peak listeners, maximum listeners
                        // and bitrate, joined by the platform line separator.
                        status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + cr
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + cr
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + cr
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + cr
                                + getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = status;
                    }
                    trackInfoDescription = item.description;
                    // A fresh lookup always opens the dialog scrolled to the top; only a restored
                    // dialog reuses a saved scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog creates dialog 2 once and then calls onPrepareDialog, which reads
                    // the fields set above, so they must be assigned before this call.
                    Radio71327.this.showDialog(2);
                    boolean validHtml = Radio71327.this.isNewTrackHtml(item.uri);
                    Analytics.trackEvent("Radio", "Show Track Info", validHtml ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Row tap from TrackListAdapter. Negative positions are ignored, and any other position is
     * played through playTrack, which also updates the service and the UI.
     */
    @Override
    public void onTrackClick(int groupPosition) {
        if (groupPosition >= 0) {
            playTrack(groupPosition);
            String eventName = Radio71327.getEventName();
            String label = getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio71327");
        }
    }

    /**
     * Builds the row menu. The group id encodes the action (6 track info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the row position, and
     * onContextItemSelected decodes both. Invalid positions get no menu entries at all.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony hardware, so devices reporting
            // PHONE_TYPE_NONE never offer it.
            if (ringtoneEnabled && hasPhoneService()) {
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
        return getString(R.string.Radio71327_activity_title);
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
     * Supplies the parent activity class names from the activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker, passing this activity and the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the system write-settings screen opened by
     * requestWriteSettingsPermission. If the permission is now held and a request is pending, it
     * resumes with the storage-permission step; otherwise the pending request is dropped. Super
     * runs for every request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 50: {
                if(canWriteSettings()) {
                    if(pendingRingtoneType != -1 && pendingRingtoneItem != -1) {
                        setSoundWithPermission(pendingRingtoneType, pendingRingtoneItem);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingRingtoneItem = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons and the shuffle and repeat indicators by view id; views
     * without a matching id do nothing.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the local playlist to the service first, so the PLAY intent's
                    // TRACK_INDEX (the playlist's current index, or 0 without a playlist) refers
                    // to this list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    i.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                    startService(i);
                    String eventName = Radio71327.getEventName();
                    String label = getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio71327");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist it moves to the previous track itself;
                // otherwise only the local cursor moves and the rows are redrawn, without starting
                // playback.
                if (isPlaylistActive()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    // Advances the local cursor with MANUAL mode because the user pressed next;
                    // the service is not involved in this branch.
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode newShuffleMode;
                Playlist.ShuffleMode currentShuffleMode = getCurrentShuffleMode();
                String toastText;
                // SEQUENTIAL switches to SHUFFLE, and any other mode, including SHUFFLE, switches
                // back to SEQUENTIAL.
                if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    toastText = getString(R.string.audio_shuffle_is_on);
                } else {
                    newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    toastText = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(newShuffleMode, toastText);
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode newRepeatMode;
                String toastText;

                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the
                // mode is treated as OFF, so the first tap selects ONE_TRACK, and the default
                // label falls into the OFF case.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    default:
                    case OFF: {
                        newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                        toastText = getString(R.string.repeating_current_song);
                        setRepeatMode(newRepeatMode, toastText);
                        break;
                    }
                    case ONE_TRACK: {
                        newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        toastText = getString(R.string.repeating_all_songs);
                        setRepeatMode(newRepeatMode, toastText);
                        break;
                    }
                    case ALL_TRACKS: {
                        newRepeatMode = Playlist.RepeatMode.OFF;
                        toastText = getString(R.string.repeat_is_off);
                        setRepeatMode(newRepeatMode, toastText);
                        break;
                    }
                }
            }
        }

    }

    /**
     * Resolves the shuffle mode in priority order: the saved PLAYLIST_MODE preference, then the
     * local playlist, then the service, then SEQUENTIAL. A stored name that is not a ShuffleMode
     * constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getCurrentShuffleMode() {
        String savedMode = getAppPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * Applies the mode to both the local and the service playlist, so whichever one is playing
     * follows it, then persists it for getCurrentShuffleMode. commit writes synchronously before
     * the toast.
     */
    private void setShuffleMode(@NonNull Playlist.ShuffleMode shuffleMode, @Nullable String toastText) {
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

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu-driven calls pass null text, so only the indicator taps show a toast.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }

    }

    /**
     * Pushes the repeat mode to the service through its setter and to the local playlist through
     * the field, then stores it under REPEAT_MODE; the playlists built in this class start with
     * OFF regardless of that stored value.
     */
    private void setRepeatMode(@NonNull Playlist.RepeatMode repeatMode, @Nullable String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }

    }

    /**
     * The item id carries the track index and the group id the action. Index -1 and unknown groups
     * go to super; every listed group returns true even when its feature flag is off and nothing
     * happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int menuGroup = item.getGroupId();
            switch (menuGroup) {
                // The three sound groups each re-check their feature flag, then need
                // write-settings access. Without it the request is remembered and the user is sent
                // to the system screen, and onActivityResult resumes it.
                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                }
                // Track info stores the item and opens progress dialog 3; onPrepareDialog for that
                // dialog chooses and starts the actual lookup.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            trackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 4: {
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String title = buildNowPlayingText(audioItem);
                                // An item that yields no text, with neither a title nor a URI, is
                                // shared as "listening to" followed by the app name.
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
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
                }
                // Download-then-play. A PLAY intent for this track and player type 3, and a second
                // PendingIntent that loads the saved playlist file, are wrapped so the cache
                // service can fire them when the download finishes. Only downloadable, non-live
                // items qualify.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent takes its own RequestCodes.next() value, because
                            // PendingIntents with the same request code and equal intents are
                            // merged into one by the system.
                            int reqId = RequestCodes.next();
                            Playlist selectedPlaylist = playlist;
                            String selectedTitle = audioItem.title;

                            Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                            if (selectedPlaylist != null) {
                                intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", selectedPlaylist.id);
                            }
                            intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX", Radio71327_PlaylistManager.getPrefix());
                            if (selectedTitle != null && !selectedTitle.isEmpty()) {
                                intent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", selectedTitle);
                            }
                            Intent loadPlaylistIntent = Radio71327_PlaylistManager.createLoadIntent(this, "Radio71327_playlist.json");
                            intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                            PendingIntent playback = PendingIntent.getService(this, reqId, intent, 0);
                            if (playback != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes as a DOWNLOAD intent with AUTOPLAY true and the
                                // playback PendingIntent attached.
                                if(audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, playback);
                                } else {
                                    Intent intentCache = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intentCache.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                                    intentCache.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                                    intentCache.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", playback);
                                    startService(intentCache);
                                }
                                String eventName = Radio71327.getEventName();
                                String label = getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio71327");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Pause and stop (17) act only when the row is the current track of the playlist
                // the service holds; auto-start is switched off so the service does not restart by
                // itself afterwards.
                case 16: {
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean activePlaylist = playlist.isSameAs(servicePlaylist);
                        if (activePlaylist && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean activePlaylist = playlist.isSameAs(servicePlaylist);
                        if (activePlaylist && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // Plain download with AUTOPLAY false; live streams are skipped because they cannot
                // be stored.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                if(audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; there is no intent fallback for this
                // action.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Deletes the cached file, calling the bound service directly or sending a DELETE
                // intent otherwise.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if(audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Resets the saved progress of a track to 0. If it is the service's current track,
                // playback is stopped first. The list is redrawn only when a reset actually went
                // through.
                case 18: {
                    boolean updateIfEnabled = false;
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean activePlaylist = playlist.isSameAs(servicePlaylist);
                        if (activePlaylist && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if(audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            updateIfEnabled = true;
                        } else if(audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            updateIfEnabled = true;
                        }
                    }
                    if (updateIfEnabled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both simply play the track at that index.
                case 14:
                case 15: {
                    playTrack(trackIndex);
                    String eventName = Radio71327.getEventName();
                    String label = getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio71327");
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, the list is
     * set up before any playlist fills it, saved state is restored before the playlist source is
     * chosen, and theming comes last, once all views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio71327_activity_title);
        final ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if(musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id declared inside the radio_controls layout instead of replacing it
            // with the stub's id.
            musicControls.setInflatedId(View.NO_ID);
            View v = musicControls.inflate();
            if (v == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeId == -1) {
            themeId = AppUtils.getThemeId(this);
        }
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBad7Html = savedInstanceState.getString("LastBad7Html");

            trackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was in progress or a dialog that was open counts as pending; it forces
            // a fresh playlist load (max age 0 below) rather than a cached one.
            trackInfoPending = showingTrackInfo || trackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title line immediately so it does not blank out until the service
            // reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if(intent != null) {
            // AutoPlayTrack is honoured only on a fresh launch; a recreated activity, for example
            // after rotation, passes -1 so the track is not started again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // While the manager is already loading or expanding, no second request is started; the
        // result arrives through PlaylistManagerReceiver.
        if(!Radio71327_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio71327_track_types, R.array.Radio71327_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                // Saved playlists older than one day (24 × 60 × 60 × 1000 = 86,400,000 ms) are not
                // accepted; 0 is passed instead when the track-info dialog is pending.
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || trackInfoPending) {
                    maxAgeMillis = 0;
                }
                startPlaylistLoad(maxAgeMillis);
            } else {
                // Non-expandable lists are built synchronously from the four resource arrays, with
                // repeat OFF and the stored shuffle mode, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio71327/radio_playlist_70";
                builder = builder.fromResources(this, R.array.Radio71327_track_files, R.array.Radio71327_track_titles, R.array.Radio71327_track_descriptions, R.array.Radio71327_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getCurrentShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshTrackList();
            }
        } else {
            // On a fresh start during a manager operation the flags are recomputed; a recreated
            // activity keeps the values restored from the bundle.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio71327_track_types, R.array.Radio71327_track_files);
                needRefreshAction = playlistExpandable;
            }
            if(Radio71327_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        int detailContentAdId = R.id.contentAdLayout;

        {
            LinearLayout adLayout = (LinearLayout) findViewById(detailContentAdId);
            AdManager.loadContentAd(this, adLayout);
        }
        final WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }
        // -1 tells applyTheme to derive the colors from the toolbar theme; onToolbarSwatchReady
        // later calls it again with a real text color.
        applyTheme(-1);
    }

    /**
     * Dialog 2 is the track-info view and dialog 3 the indeterminate progress shown during a
     * lookup. Dialog 2's view is kept in trackInfoView so onPrepareDialog can fill it each time it
     * is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Clearing showingTrackInfo on OK or cancel stops onSaveInstanceState and
                        // onCreate from reopening the dialog after rotation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running task and removes the
                        // dialog, so the next showDialog(3) builds a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackItem = null;
                            Radio71327.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * Shows share permanently in the action bar or removes it, and keeps refresh only for
     * expandable playlists. A spinner requested before the menu existed is started here, now that
     * refreshMenuItem is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        int shareActionIconId = R.drawable.ic_share_black_24dp;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShare) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(shareActionIconId);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Called when ads are loaded late; it reloads the content ad into the same layout used in
     * onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        int detailContentAdId = R.id.contentAdLayout;

        {
            LinearLayout adLayout = (LinearLayout) findViewById(detailContentAdId);
            AdManager.loadContentAd(this, adLayout);
        }

    }

    /**
     * Cancels any running info lookup and stops the blink timer before teardown; unbinding has
     * already happened in onStop, so here only the service reference is dropped.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackItem = null;
        if(blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu; cases that leave handled false, such as the shuffle items, also
     * get super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The current scroll position is saved before the playlist is rebuilt, so
                // restoreListPosition can return to it after the expansion.
                saveListPosition();
                expandPlaylist();
                String eventName = Radio71327.getEventName();
                String label = getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio71327");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            case R.id.share: {
                String title = "";
                if(audioService != null && audioService.hasTrack()) {
                    // With a track loaded, the service's now-playing text is used unless it equals
                    // the no_track placeholder, and a remote item's URI is appended after a space.
                    String nowPlaying = audioService.getNowPlayingText();
                    if(nowPlaying != null && nowPlaying.length() > 0) {
                        String noTrack = getString(R.string.no_track);
                        if (!nowPlaying.equals(noTrack)) {
                            title = getString(R.string.listening_to, nowPlaying);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isRemote()) {
                        if(title.length() > 0) {
                            title += " ";
                        }
                        title += currentItem.uri;
                    }
                } else {
                    boolean validTrack = true;
                    if (playlist != null) {
                        // A current index of -1 means no track is selected, so the share text
                        // falls back to the app name below.
                        if (!(playlist.getCurrentIndex() != -1)) {
                            validTrack = false;
                        }
                        if (validTrack) {
                            title = buildNowPlayingText(playlist.getCurrentItem());
                        }
                    } else {
                        validTrack = false;
                    }
                }

                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if(audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                if(playlist != null) {
				repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                // Always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and playback details each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Dialog 2 is refilled from the trackInfo fields, and each section whose text is null or empty
     * hides its heading, divider and text. Dialog 3 picks the lookup task for trackItem and starts
     * it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2: {
                if(showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    View heading;
                    View line;

                    // Title
                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if(textView != null) {
                        // An empty title shows the track_has_no_title text instead of a blank
                        // line.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Artist
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast info
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if(shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if(shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if(shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if(shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if(shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // its content, restoring the offset saved in onSaveInstanceState.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                }
                break;
            }
            case 3: {
                // Chooses the loader: a live stream whose URI passes isNewTrackHtml uses
                // ShoutcastInfoTask, other live streams show the dialog without metadata, assets
                // use AssetInfoTask and everything else StreamInfoTask. Each listener treats
                // StreamInfo.empty() as an error.
                final AudioItem selectedItem = trackItem;
                if(selectedItem != null) {
                    if(selectedItem.type.isLiveStream()) {
                        boolean validHtml = isNewTrackHtml(selectedItem.uri);
                        if(validHtml) {
                            trackItem = selectedItem;
                            TrackInfoTask.Listener shoutcastListener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(StreamInfo result) {
                                    if (result == StreamInfo.empty()) {
                                        onError(null);
                                        return;
                                    }
                                    showTrackInfo(selectedItem, result);
                                }

                                // Errors clear the task fields at once and post the dialog removal
                                // and toast to the handler, as the listener may run off the UI
                                // thread.
                                public void onError(String message) {
                                    trackInfoTask = null;
                                    trackItem = null;
                                    Handler handler = Radio71327.this.handler;
                                    if(handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);
                                                Toast.makeText(Radio71327.this, R.string.track_info_load_error, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            };
                            ShoutcastInfoTask task = new ShoutcastInfoTask(shoutcastListener);
                            trackInfoTask = task;
                            task.execute(selectedItem.uri);
                        } else {
                            showTrackInfo(selectedItem, StreamInfo.empty());
                        }
                    } else {
                        trackItem = selectedItem;
                        TrackInfoTask.Listener stopTaskListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo result) {
                                if (result == StreamInfo.empty()) {
                                    onError(null);
                                    return;
                                }
                                showTrackInfo(selectedItem, result);
                            }

                            public void onError(String message) {
                                trackInfoTask = null;
                                trackItem = null;
                                Handler handler = Radio71327.this.handler;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Radio71327.this, R.string.track_info_load_error, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };
                        if (selectedItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(stopTaskListener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String assetName = selectedItem.uri;
                                String relPath = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder prefixes the asset name, so folder
                                // "radio" and URI "a.mp3" open "radio/a.mp3"; openFd throws
                                // IOException when no such asset exists.
                                if(relPath != null && !"".equals(relPath)) {
                                    assetName = relPath + "/" + assetName;
                                }
                                AssetFileDescriptor assetDescriptor = this.getAssets().openFd(assetName);
                                assetInfoTask.execute(assetDescriptor);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackItem = null;
                                Handler handler = this.handler;
                                if(handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Radio71327.this.removeDialog(3);
                                            Toast.makeText(Radio71327.this, R.string.track_info_load_error, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask stopTask = new StreamInfoTask(stopTaskListener);
                            trackInfoTask = stopTask;
                            stopTask.execute(selectedItem.uri);
                        }
                    }
                } else {
                    // Without a trackItem, for example when the dialog is recreated with nothing
                    // saved, the progress dialog is closed with an error toast.
                    Handler handler = this.handler;
                    if(handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                Radio71327.this.removeDialog(3);
                                Toast.makeText(Radio71327.this, R.string.track_info_load_error, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the pending type given to requestPermissions (1 to 3); on a grant it is
     * mapped to sound types 1, 2 and 4. The pending request is cleared afterwards for every
     * request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        switch(requestCode) {
            case 1: {
                if(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingRingtoneItem, 1);
                }
                break;
            }
            case 2: {
                if(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingRingtoneItem, 2);
                }
                break;
            }
            case 3: {
                if(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingRingtoneItem, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, results);
            }
        }

        pendingRingtoneType = -1;
        pendingRingtoneItem = -1;
    }

    /**
     * For expandable playlists the ad is refreshed and the manager's saved status decides the next
     * step: EXPANDED triggers a new expansion and SAVED a load that accepts data up to one day
     * old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio71327_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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
     * Flags that a non-configuration instance is being retained; onPause sets the flag back to
     * false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog view only while the dialog is showing;
     * otherwise the last stored trackInfoScrollY is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(trackItem != null) {
            outState.putParcelable("GettingTrackInfo", trackItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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

    /**
     * Binds AudioService with a START intent and player type 3, with serviceBindPending guarding
     * against a second bind before the connection callback arrives. The receivers are registered
     * on LocalBroadcastManager, so only broadcasts from inside this process reach them.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if(!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if(audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if(setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if(playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app385832.Radio71327.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio71327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio71327.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio71327.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio71327.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Does nothing until the service is bound and playing this playlist; the connection
        // callback calls it again once audioService is set.
        updateNowPlaying();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, and cancels
     * the cache sync. It unbinds even if the bind is still pending, unregisters every receiver and
     * stops the position polling.
     */
    @Override
    public void onStop() {
        super.onStop();
        if(playlistExpandable && !Radio71327_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if(serviceBound || serviceBindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if(timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        if(seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }
        // Clearing the cached views makes setTrackTitle and the Stopped handler look them up
        // again, and a null trackTitleView lets updateNowPlaying rewrite the title after restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A color of -1 leaves the controls background unchanged; the text color is always passed on
     * to applyTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if(color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if(musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(textColor);
    }

    /**
     * Deliberately empty, so leaving via the Home key triggers no extra work here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the audio_main layout, which holds the music_controls stub, the list and the ad
     * layout used in onCreate.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Before API 23 write-settings access is granted with the app install, so only newer devices
     * need the runtime Settings.System.canWrite check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Reuses the single toast instance so a quick series of messages replaces one another instead
     * of stacking.
     */
    private void showToast(String toastText) {
        if(toastText != null && toastText.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument; the
     * cancel listener covers dismissal by back press or an outside tap.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Second step of setting a sound, after write-settings access. Without WRITE_EXTERNAL_STORAGE
     * it requests the permission, first explaining it when the system asks for a rationale, and
     * returns with the request still pending; onRequestPermissionsResult finishes it.
     */
    private void setSoundWithPermission(int type, int item) {
        pendingRingtoneType = type;
        pendingRingtoneItem = item;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio71327.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneType);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingRingtoneItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingRingtoneItem = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // request types 1-3 map to ringtone, notification and alarm sound types 1, 2 and 4
        switch (type) {
            case 1:
                setSound(item, 1);
                break;
            case 2:
                setSound(item, 2);
                break;
            case 3:
                setSound(item, 4);
                break;
            default:
                break;
        }
        // The request is done once setSound has been called, so the pending fields are cleared.
        pendingRingtoneType = -1;
        pendingRingtoneItem = -1;
    }

    /**
     * Records the request and asks the user first; OK opens the system write-settings page for
     * this package, and its result arrives in onActivityResult as request 50.
     */
    private void requestWriteSettingsPermission(int type, int item) {
        pendingRingtoneType = type;
        pendingRingtoneItem = item;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
                        Radio71327.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default:
                        pendingRingtoneType = -1;
                        pendingRingtoneItem = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingRingtoneItem = -1;
            }
        });
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and telephony exists when a ringtone is wanted. It then asks
     * SetRingtoneService to apply the item, passing the playlist folder so the file can be
     * located.
     */
    private void setSound(int item, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(item)) {
                    audioItem = playlist.getItem(item);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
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
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Accepts only the sound types 1, 2 and 4 that setSound receives; any other value, including
     * the request type 3, throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int nameId;
        switch (type) {
            case 1:
                nameId = R.string.ringtone;
                break;
            case 2:
                nameId = R.string.notification_sound;
                break;
            case 4:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(nameId);
    }

    /**
     * Sets the playlist cursor first, so the service and the list agree on the track. Playback
     * starts only when the adapter has an item at that index and the service is connected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the title view makes updateNowPlaying look it up again and write the new
            // title.
            trackTitleView = null;
            // If the binding was lost, the play intent is reused for bindService, and the
            // connection callback updates the UI.
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    /**
     * The pause button replaces play only while the service is playing this screen's playlist;
     * playback of another playlist still shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Creates the adapter once and later only swaps its playlist, then restores the scroll
     * position. The auto-play branches start a track only when the service is stopped, or paused
     * on a different playlist, so an active session is not interrupted.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio71327));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean activePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Reads as isStopped() || (isPaused() && !activePlaylist): a stopped service
                // always auto-plays, a paused one only when it holds another playlist.
                if (audioService.isStopped() || audioService.isPaused() && !activePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!pendingAutoPlay) {
                    return;
                }
                boolean activePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !activePlaylist) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Moves the service onto a reloaded playlist without losing its place. When the service holds
     * an equivalent playlist whose contents differ, the current item is matched in the new list by
     * index, then by item, then by URI. A service holding an unrelated playlist is left unchanged.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int prefIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when the item there is still the one
                    // playing; otherwise the playing item is searched for, and -1 makes the index
                    // check below skip it.
                    if (prefIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(prefIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            prefIndex = newPlaylist.indexOf(item);
                            if (prefIndex == -1) {
                                prefIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            prefIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(prefIndex)) {
                        newPlaylist.setCurrentIndex(prefIndex);
                    }
                }
                // Copies the service's playback state, so row highlighting for the playing track
                // survives the swap.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * A color of -1 derives the primary color from the toolbar_theme attribute; any other value is
     * used as is. The accent comes from the theme's secondary color, and the result tints the
     * play, pause and stop icons and the title and time text.
     */
    private void applyTheme(int toolbarIconsColor) {
        if(toolbarIconsColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, com.mivorio.dev396765.app385832.R.attr.toolbar_theme);
            if(themeResId != 0) {
                toolbarIconsColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                themeColor = toolbarIconsColor;
            }
        } else {
            themeColor = toolbarIconsColor;
        }
        accentColor = themeColor;
        int attr = ThemeUtils.getThemeResId(this, com.mivorio.dev396765.app385832.R.attr.toolbar_theme);
        if(attr != 0) {
            Context swatchColor = ThemeUtils.getThemedContext(this, attr);
            accentColor = ThemeUtils.getSecondaryColor(swatchColor, themeColor);
        }

        {
            ImageView playIcon = (ImageView)findViewById(R.id.play);
            if(playIcon != null) {
                playIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
            }
            ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
            if(pauseIcon != null) {
                pauseIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
            }
            TextView titleView = (TextView)findViewById(R.id.track_title);
            if(titleView != null) {
                titleView.setTextColor(themeColor);
            }
            TextView timeView = (TextView)findViewById(R.id.time_current);
            if(timeView != null) {
                timeView.setTextColor(themeColor);
            }
        }

        ImageView stopIcon = (ImageView)findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Only an explicit PHONE_TYPE_NONE counts as no phone; a missing TelephonyManager is treated
     * as having telephony.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if(telephony != null && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED, so only fully mounted, writable storage
     * passes.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * True for any non-null URI other than the one stored in lastBad7Html; a null URI is always
     * false.
     */
    private boolean isNewTrackHtml(String uri) {
        return uri != null && !uri.equals(lastBad7Html);
    }

    /**
     * Resolves the file through the cache service's path mapping; an empty name or an unbound
     * service counts as not existing.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Most UI updates and receiver handling are gated on this check, which asks whether the
     * service is working on this screen's playlist.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Expands the refresh item's action view to show progress; when the menu has not been created
     * yet, the request is deferred through startProgressWhenReady.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Refreshes the title, the time and the play/pause state only when the service holds this
     * playlist. Polling restarts after removing any queued run, so only one one-second chain is
     * active.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Looks the label up lazily, because onStop clears some cached views and the controls come
     * from an inflated stub.
     */
    private void setTimeText(String timeText) {
        if(timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if(timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Keeps the text in statusText, which is saved across recreation and compared with the
     * no_track text by the Stopped and now-playing handlers.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, separate from getPreferences,
     * which holds this activity's list position.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible, together with the
     * playlist's playback state and current index.
     */
    private void saveListPosition() {
        if(layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            {
                SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
                if(prefs != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    if(editor != null) {
                        editor.putInt("listIndex", firstVisibleItem);
                        if(playlist != null) {
                            editor.putString("playerState", playlist.playbackState.name());
                            editor.putInt("currentTrack", playlist.getCurrentIndex());
                        }
                        editor.commit();
                    }
                }
            }
        }
    }

    /**
     * Scrolls back to the saved row, or to the top when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int firstVisibleItem = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The playlist is handed over through the manager's static setter before the SAVE intent
     * starts, because the intent only carries the file name.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71327.PlaylistManager.action.SAVE", null, this, Radio71327_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71327_playlist.json");
        Radio71327_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved playlist file, accepting it only when younger than
     * maxAgeMillis; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71327.PlaylistManager.action.LOAD", null, this, Radio71327_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71327_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Builds a named playlist shell without tracks and passes the four resource array ids so the
     * manager can fill it, asking it to save afterwards. The spinner stops on PLAYLIST_EXPANDED or
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71327.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio71327_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio71327/radio_playlist_70";

        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getCurrentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Playlist currentPlaylist = builder.build();
        Radio71327_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", R.array.Radio71327_track_files);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio71327_track_titles);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio71327_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio71327_track_types);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71327_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Background pass that reconciles the cache service's per-URI state with the files on disk and
     * with current playback. It returns true when anything changed, so onPostExecute redraws the
     * list. The radio field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio71327 radio;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean result = false;
            if (radio.playlist != null && radio.audioCacheService != null) {
                // The flag named wifi comes from NetworkState.isStorageReadable and decides
                // whether cached files can be confirmed; the flag named mobile comes from
                // isConnected and allows queued downloads to start.
                boolean wifi = NetworkState.isStorageReadable();
                boolean mobile = NetworkState.isConnected();
                if(radio.audioService != null) {
                    boolean activePlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // For a playlist the service is not playing, AudioItem.empty() stands in for
                    // the current item, so isCurrentItem matches no real track.
                    AudioItem currentItem = activePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = radio.playlist.size();
                    for(int i = 0; i < trackCount; ++i) {
                        if(isCancelled()) {
                            break;
                        }
                        AudioItem item = radio.playlist.getItem(i);
                        if(item != null) {
                            String sourceUri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if(radio.audioCacheService.isDownloaded(sourceUri)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(sourceUri);
                                // A downloaded flag without a confirmable file is cleared. A
                                // DOWNLOADED state without the flag is either promoted, when the
                                // file exists, or reset to NONE.
                                if(cacheItem.downloaded) {
                                    if(!(wifi && radio.cachedFileExists(cacheItem.fileName))) {
                                        radio.audioCacheService.setDownloaded(sourceUri, false);
                                        result = true;
                                    }
                                } else {
                                    if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if(wifi && radio.cachedFileExists(cacheItem.fileName)) {
                                            radio.audioCacheService.setDownloaded(sourceUri, true);
                                        } else {
                                            radio.audioCacheService.setStatus(sourceUri, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                                // This reads the state captured before the updates above, so a
                                // track just reset to NONE is still judged by its old state here.
                                CacheItem.CacheState newState = cacheItem.state;
                                if(mobile && newState == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if(newState == CacheItem.CacheState.PLAYING || newState == CacheItem.CacheState.STREAMING) {
                                    if(!activePlaylist || !isCurrentItem) {
                                        radio.audioCacheService.setStatus(sourceUri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The current track's state is then written from the service, as
                            // STREAMING, PLAYING or PAUSED, whether or not it passed the download
                            // check.
                            if(activePlaylist && isCurrentItem) {
                                if(radio.audioService.isPlaying()) {
                                    if(radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setStatus(sourceUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setStatus(sourceUri, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if(radio.audioService.isPaused()) {
                                    radio.audioCacheService.setStatus(sourceUri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file check runs; continue skips items
                    // whose state already agrees with the disk, so result stays false for them.
                    int trackCount = radio.playlist.size();
                    for(int i = 0; i < trackCount; ++i) {
                        if(isCancelled()) {
                            break;
                        }
                        AudioItem item = radio.playlist.getItem(i);
                        if(item != null) {
                            String sourceUri = item.uri;
                            if(radio.audioCacheService.isDownloaded(sourceUri)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(sourceUri);
                                if(cacheItem.downloaded) {
                                    if(wifi && radio.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    radio.audioCacheService.setDownloaded(sourceUri, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if(wifi && radio.cachedFileExists(cacheItem.fileName)) {
                                        radio.audioCacheService.setDownloaded(sourceUri, true);
                                    } else {
                                        radio.audioCacheService.setStatus(sourceUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * A cancelled pass, or one that changed nothing, leaves the list as it is.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            if(!isCancelled() && result.booleanValue()) {
                if(radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Its onReceive ignores every broadcast it is given.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast while the service is not playing this screen's playlist. The STATE
     * extra must name an AudioService.PlaybackState constant, because valueOf is applied to it
     * directly.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(isPlaylistActive()) {
                if("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
                    int type = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
                    switch(AudioService.PlaybackState.valueOf(stateString)) {
                        // Preparing shows pause, stops blinking and resets the time to "0:00"
                        // while the title changes to the new track.
                        case Preparing: {
                            if(audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if(blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if(seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        }
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if(blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        }
                        case Playing: {
                            updateNowPlaying();
                            updatePlayPauseButtons(true);
                            if(blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        // Stopped resets the time to "0:00" and blanks the title, unless the title
                        // already reads no_track; the seek bar is looked up lazily because onStop
                        // clears it.
                        case Stopped: {
                            if(seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if(seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if(blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if(statusText != null) {
                                String noTrackText = getString(R.string.no_track);
                                if(!statusText.equals(noTrackText)) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        }
                    }
                    // The rows are redrawn after every state change so the playing marker follows
                    // the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
                    // A missing SEEK_POSITION extra counts as position 0.
                    if(seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                } else if("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes the no_track text. When the service is stopped and the
                    // title is anything other than no_track, the title is blanked instead, so
                    // "Song" while stopped becomes "".
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
                    if(nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
                    // Playback errors replace the title line with the service's message; a null
                    // message leaves the title unchanged.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
                    if(errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }

        }
    }

    /**
     * Accepts the result broadcasts from SetRingtoneService but takes no action on either of them.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Applies the manager's results. A loaded or expanded playlist replaces the local one, with
     * repeat OFF and the stored shuffle mode, and is synced with the service; a failed load starts
     * an expansion; an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.mivorio.dev396765.app385832.Radio71327.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playing = false;
                if(audioService != null) {
                    // Worked out before the playlist is replaced: true when the service has no
                    // playlist or holds the old local one, so only then is the new list handed
                    // over. A null service leaves it false, so the handover below never runs
                    // without a service.
                    playing = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                Playlist newPlaylist = Radio71327_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    // A freshly loaded list is saved again; the expanded case below skips this
                    // step because expandPlaylist already asked the manager to save after
                    // expanding.
                    savePlaylistState();
                    if(playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // A service that reconnected while paused on this playlist resumes the
                    // blinking time label.
                    if(audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if(Radio71327.this.blinkTimer != null) {
                            Radio71327.this.blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app385832.Radio71327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app385832.Radio71327.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = false;
                if(audioService != null) {
                    playing = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                Playlist newPlaylist = Radio71327_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    if(playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev396765.app385832.Radio71327.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev396765.app385832.Radio71327.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
                if(statusCode != null) {
                    // STATUS must name a PlaylistStatus constant; only ERROR_EXPANDING has a
                    // handler, and other statuses are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch(status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                    }
                }
            }
        }
    }


}
