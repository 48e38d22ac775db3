/*
 * Shows one radio playlist, lets the user control playback through a bound AudioService, and keeps
 * the list, buttons, title and clock in step with that service. The playlist comes either straight
 * from resource arrays or from Radio190609_PlaylistManager. The manager can load a saved JSON file
 * or expand the resource lists, and it answers with local broadcasts that replace currentPlaylist
 * and hand it to the service. AudioServiceReceiver reacts to the service's state, position and
 * text broadcasts, but only while the service holds this playlist. Context menu entries encode an
 * action in the group id and a playlist position in the item id, and lead to sound setting (behind
 * write-settings and storage permission steps), sharing, a track info dialog fetched by a
 * background task, or cache operations. Per-instance state goes into the saved Bundle, while list
 * position and shuffle and repeat modes go to SharedPreferences.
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
 * Acts as the click listener for the transport buttons and as both TrackListAdapter callbacks, so
 * row taps arrive in onTrackClick and row long-presses in onCreateTrackContextMenu.
 */
public class Radio190609 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {
    /**
     * -1 means the theme has not been read yet; onCreate fills it from AppUtils, and it is later
     * passed to AppUtils.getAppName for the fallback share text.
     */
    int themeId = -1;

    /**
     * Request code of a sound-setting request that is waiting on the write-settings screen or the
     * storage permission dialog: 1 ringtone, 2 notification, 3 alarm, and -1 when nothing is
     * pending.
     */
    private int permissionRequest = -1;
    /**
     * Playlist position belonging to permissionRequest; every outcome (grant, denial, cancel,
     * completion) puts both fields back to -1 together.
     */
    private int pendingItemIndex = -1;

    /**
     * Bundle key for pendingItem, the track whose info was being fetched, so the fetch survives
     * recreation.
     */
    private final static String STATE_GET_INFO = "GettingTrackInfo";

    /**
     * Bundle keys for the track info dialog: whether it is up, its scroll offset and each text
     * field, written in onSaveInstanceState and read back in onCreate.
     */
    private final static String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String STATE_TRACK_INFO_SCROLL_POSITION = "TrackInfoScrollY";
    private final static String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    /**
     * Bundle keys for the refresh action: a start request that came before the menu existed,
     * whether the refresh item belongs in the menu, and whether the playlist can be expanded.
     */
    private final static String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private final static String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private final static String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Bundle key for lastBadHtml.
     */
    private final static String STATE_LAST_BAD_7_HTML = "LastBad7Html";

    /**
     * Managed dialog ids passed to showDialog and switched on in onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_GETTING = 3;
    /**
     * Shared preference file for the shuffle and repeat modes; list position, player state and
     * current track go to the activity's own getPreferences store instead.
     */
    private static final String AUDIO_PREFS = "com.mivorio.dev396765.app385832.AudioActivity";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Used as the builder name for both the resource-built playlist and the placeholder handed to
     * the manager before expanding.
     */
    private static final String PLAYLIST_ID = "Radio190609/radio_playlist_109";

    /**
     * The playlist shown in the list; it is replaced by the manager's result after loading or
     * expanding, or by the service's instance when both describe the same playlist.
     */
    private Playlist currentPlaylist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved as
     * "StatusText" and compared with the no_track string to decide whether a stopped player clears
     * the title.
     */
    private String statusText;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Position to start on open, taken from the "AutoPlayTrack" extra on a fresh start only;
     * whichever of refreshList or onServiceConnected first has both a playlist and a service
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When set and no autoPlayTrack is given, track 0 is started once playlist and service are
     * both ready.
     */
    private boolean autoPlayPending;

    /**
     * Views looked up lazily by their setters; trackTitleView and seekBar are cleared in onStop,
     * and trackTitleView also in playTrack, so the next use looks them up again.
     */
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * The refresh menu item, present only when refreshNeeded held while the menu was built; null
     * otherwise.
     */
    private MenuItem refreshItem;
    /**
     * Whether the refresh item stays in the options menu.
     */
    private boolean refreshNeeded;
    private boolean playlistExpandable;
    /**
     * Remembers a startRefreshAnimation call made before refreshItem existed, so
     * onCreateOptionsMenu can replay it.
     */
    private boolean progressPending;

    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCache cacheObserver;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Display rotation read at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Last background colour applied to the controls in onToolbarSwatchReady.
     */
    private int controlsBackgroundColor;

    /**
     * A single Toast made on first use and then reused: each showToast sets new text on it and
     * shows it again.
     */
    private Toast toast = null;

    /**
     * On connect, takes the cache service from the binder, marks it bound, points it at its main
     * data file and asks it to fold this activity's own cache file into it; on disconnect, drops
     * the bound flag and the observer.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder; its serviceRef supplies the service instance.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Radio190609_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheObserver = null;
        }
    };

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * On connect, stores the service, refreshes the now-playing display, reconciles the service's
     * playlist with currentPlaylist and then runs any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // audioService must be set before updateNowPlaying and isPlayingThisPlaylist, which
            // both read it.
            serviceBound = true;

            updateNowPlaying();

            // When attaching to a service already paused on this playlist, the time display
            // starts blinking.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    stopBlink();
                }
            }

            // An empty service receives this playlist; a service on the same playlist is kept and
            // its instance adopted; a service on another playlist is left untouched.
            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    // Player type 3 is the value this activity sets on the service and sends with
                    // its play requests; autostart is turned off so setting the playlist alone
                    // starts nothing.
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (currentPlaylist.isSameAs(servicePlaylist)) {
                    // The service already holds this playlist, so adopt its instance
                    currentPlaylist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    // The adapter is pointed at the service's instance too, so the rows show the
                    // service's current index.
                    TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (trackListAdapter != null) {
                        trackListAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // Autoplay runs here when refreshList ran before the binding completed; clearing
                // both fields stops refreshList from starting it a second time.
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
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean firstRun = true;
    private AudioService audioService;
    /**
     * Set in onCreate; every receiver registration and removal goes through it.
     */
    private LocalBroadcastManager broadcastManager;
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared only in onStop, so after a successful bind both
     * flags stay true; onStart checks both to avoid a second bind and onStop uses either to decide
     * on unbinding.
     */
    private boolean serviceBinding = false;
    /**
     * Capability flags checked both when the context menu is built and again when an entry is
     * chosen.
     */
    private boolean canRingtone = false;
    private boolean canNotification = false;
    private boolean canAlarm = false;
    private boolean canShare = true;
    private boolean showShareAction = true;

    /**
     * Whether the track info dialog is up; set when it is shown and cleared by its OK button or
     * cancel.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track info dialog, saved across recreation and reapplied in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The inflated track info layout, kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Running info fetch, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Track whose info is requested; set before the progress dialog is shown and read by
     * onPrepareDialog to pick and start the fetch.
     */
    AudioItem pendingItem;
    /**
     * A URI for which the network fetch is skipped and empty info shown instead; volatile so a
     * write made on one thread is seen on any other.
     */
    volatile String lastBadHtml;

    // Blinks the current time while playback is paused or changing state
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it touch views on the
     * UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Reads the service position once a second and updates the seek bar and time text; it reposts
     * itself only while the service is playing, so a pause or stop ends the loop after one more
     * pass.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // -1 means the service has no position; the clock then shows "0:00" while the
                    // seek bar gets -1.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Running this thread again after 1 second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Running this thread again after 1 second
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Group ids carry the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and item
     * ids carry the playlist position, which onContextItemSelected decodes; an invalid position
     * produces an empty menu.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem audioItem = currentPlaylist.getItem(position);

            // Track info is offered only for a real item; otherwise the header falls back to a
            // generic title.
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices with a telephony radio as well as the capability
            // flag.
            if (canRingtone && isPhoneDevice()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Plays the track at the given position in the current playlist
     * Also sets the current track index
     * @param position track position
     */
    private void playTrack(int position) {
        // The index moves even when nothing can be played yet, so the list selection still follows
        // the tap.
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(position);
        }
        // The item is read through the adapter, so positions must refer to the playlist the
        // adapter currently shows.
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(position);
        }
        // The service gets the playlist first, then a play command with TRACK_INDEX; startService
        // keeps it running apart from the binding.
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the view reference makes updateNowPlaying write the title again, because it
            // sets the title only when this field is null.
            trackTitleView = null;
            // Binding here triggers onServiceConnected, which performs the refresh that
            // updateNowPlaying does in the bound case.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Stops the blink timer and leaves the time visible; called for Preparing, Playing and
     * Stopped.
     */
    private void startBlink() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the blink timer so the time begins to toggle; called when playback is paused.
     */
    private void stopBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private SharedPreferences getAudioPreferences() {
		return getSharedPreferences(AUDIO_PREFS, MODE_PRIVATE);
	}

    /**
     * Order of precedence: the saved preference, then currentPlaylist's mode, then the service's
     * mode, then SEQUENTIAL. With nothing saved, no playlist and no service the result is
     * SEQUENTIAL; a saved name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
		String savedMode = getAudioPreferences().getString(PREF_PLAYLIST_MODE, null);
		Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

		if (shuffleMode == null) {
			if (currentPlaylist != null) {
				shuffleMode = currentPlaylist.shuffleMode;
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
     * False for null and for a value equal to lastBadHtml; while lastBadHtml is null every
     * non-null html gives true.
     */
    private boolean isNotLastBadHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service gives for that name.
     */
    private boolean isCachedOnDisk(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

	/**
	 * Compares playlists only, not playback state, so it also holds while the service is paused or
	 * stopped on this playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Reads the saved first visible row (0 if none) and scrolls there; refreshList calls it once
	 * the adapter has its data.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int firstVisibleIndex = prefs.getInt(PREF_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleIndex);
            }
		}
	}

    /**
     * Stores the first fully visible row together with the playback state and current index; runs
     * from onPause and before a refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // NO_POSITION comes back when no row is fully visible, for example with an empty list,
            // and is stored as 0.
            if (firstVisibleIndex == RecyclerView.NO_POSITION) {
                firstVisibleIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, firstVisibleIndex);

                    if (currentPlaylist != null) {
                        editor.putString(PREF_PLAYER_STATE, currentPlaylist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, currentPlaylist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the activity
                    // goes further.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Applies the mode to the service, to currentPlaylist and to the preference file in that
     * order; a null or empty message skips the toast, as the options menu uses it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }
        SharedPreferences pref = getAudioPreferences();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service's playlist is updated separately because it may be a different object from
     * currentPlaylist; after the write, getShuffleMode returns this saved value ahead of any
     * playlist's own mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences sp = getAudioPreferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Empty or null messages are ignored.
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
     * Starting values replaced by applyColors, which onCreate calls with -1.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;

    /**
     * An accent of -1 takes the primary colour of the toolbar theme; when that theme attribute is
     * 0 accentColor keeps its previous value. The accent then tints the play, pause and stop icons
     * and colours the title and time text.
     */
    private void applyColors(int accent) {
        if (accent == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accent = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                accentColor = accent;
            }
        } else {
            accentColor = accent;
        }

        // tintColor starts as the accent and becomes the theme's secondary colour for that accent
        // when a toolbar theme exists.
        tintColor = accentColor;

        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            // SRC_IN keeps each icon's shape and alpha and fills it with the accent colour.
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView trackTime = (TextView) findViewById(R.id.time_current);
        if (trackTime != null) {
            trackTime.setTextColor(accentColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Maps a RingtoneManager type to its display label for error toasts; any other type throws
     * IllegalArgumentException, and setSound passes only the three handled types.
     */
    private String getSoundName(int ringtoneType) {
        int resourceId = R.string.ringtone;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resourceId);
    }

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
     * Ignores every broadcast while the service holds another playlist, so another screen's
     * playback cannot change this one's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is missing or names no PlaybackState
                // constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the service's title, the pause button and a steady time
                    // reset to "0:00".
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        startBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;
                    // Stopped resets progress and shows play; the title is cleared unless it
                    // already shows the no_track text. With statusText "Song" the title becomes
                    // "", while the no_track string stays.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);

                        startBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateNowPlaying restarts the one-second progress loop for the new
                        // track.
                        updateNowPlaying();

                        updatePlayPauseButtons(true);

                        startBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        stopBlink();
                        break;
                    default:
                        break;
                }

                // The list is redrawn so each row reflects the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0.
                    int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string; with the player stopped and the title
                // not showing no_track, any new text is replaced by "". For example, "Song"
                // arriving while stopped and showing "Old" gives an empty title.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Don't show status text when stopped
                    nowPlaying = "";
                }

                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
                // Only a non-null error message replaces the title.
                String text = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");

                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results and installs the loaded or expanded playlist, or
     * falls back to expanding when nothing could be loaded.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev396765.app385832.Radio190609.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
					// Decided before currentPlaylist is replaced: the service is resynced only if
					// it holds no playlist or the same playlist as the one being replaced.
					boolean syncServiceState = false;
					if (audioService != null) {
					    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist)) {
                            syncServiceState = true;
                        }
					}

					// Each load resets repeat to OFF and reapplies the shuffle mode from
					// getShuffleMode.
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					Playlist.ShuffleMode shuffleMode = getShuffleMode();

					Playlist currentPlaylistFromManager = Radio190609_PlaylistManager.getCurrentPlaylist();
					if (currentPlaylistFromManager != null) {
						currentPlaylist = currentPlaylistFromManager;
						currentPlaylist.repeatMode = repeatMode;
						currentPlaylist.shuffleMode = shuffleMode;
						// The service is reconciled first, then the list shows the new data, then
						// the playlist is written back through the manager.
						applyPlaylistToService(currentPlaylist);

						refreshList();

						savePlaylist();

						// syncServiceState can be true only when audioService was non-null above.
						if (syncServiceState) {
							audioService.setPlaylist(currentPlaylist);
							audioService.playerType = 3;
						}

                        updateNowPlaying();

                        // A service already paused on this playlist starts the time blinking, as
                        // in onServiceConnected.
                        if (audioService != null && isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                stopBlink();
                            }
                        }
					}
				} else if ("com.mivorio.dev396765.app385832.Radio190609.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // Nothing usable was loaded, so the playlist is rebuilt from the resource
                    // arrays.
                    expandPlaylist();
                } else if ("com.mivorio.dev396765.app385832.Radio190609.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    // Same as PLAYLIST_LOADED except that no save is sent, since expandPlaylist
                    // already asked the manager to save after expanding.
                    boolean syncServiceState = false;
                    if (audioService != null) {
                        if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist)) {
                            syncServiceState = true;
                        }
                    }

                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();

                    Playlist currentPlaylistFromManager = Radio190609_PlaylistManager.getCurrentPlaylist();
                    if (currentPlaylistFromManager != null) {
                        currentPlaylist = currentPlaylistFromManager;
                        currentPlaylist.repeatMode = repeatMode;
                        currentPlaylist.shuffleMode = shuffleMode;
                        applyPlaylistToService(currentPlaylist);

                        refreshList();

                        if (syncServiceState) {
                            audioService.setPlaylist(currentPlaylist);
                            audioService.playerType = 3;
                        }
                    }

                    // The refresh animation stops even if the manager returned no playlist.
                    stopRefreshAnimation();
				} else if ("com.mivorio.dev396765.app385832.Radio190609.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                } else if ("com.mivorio.dev396765.app385832.Radio190609.PlaylistManager.broadcast.ERROR".equals(action)) {
                    // The STATUS extra must name a PlaylistStatus constant or valueOf throws; only
                    // ERROR_EXPANDING affects this screen, by stopping the refresh animation.
                    String status = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                        switch (playlistStatus) {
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
     * From API 23 the app needs the user's write-settings grant; earlier versions always allow it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as a phone; PHONE_TYPE_NONE marks a device without a
     * telephony radio.
     */
    private boolean isPhoneDevice() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Remembers the request, then asks the user; OK opens the system write-settings screen for
     * this package with request code 50, which onActivityResult picks up, while Cancel or
     * dismissing forgets the request.
     */
    private void requestWriteSettings(int requestCode, int itemIndex) {
        permissionRequest = requestCode;
        pendingItemIndex = itemIndex;
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The same listener serves both buttons, so it switches on the button id.
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequest = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequest = -1;
                pendingItemIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Stores the request, then checks storage permission: if it is missing, either explains first
     * or asks at once, with the answer arriving in onRequestPermissionsResult under the same code;
     * if it is granted, the sound is set now and the pending request cleared.
     */
    private void setSoundWithStoragePermission(int requestCode, int itemIndex) {
        permissionRequest = requestCode;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored permissionRequest, which equals requestCode
                                // unless another request replaced it while the dialog was open.
                                ActivityCompat.requestPermissions(Radio190609.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequest = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes 1, 2 and 3 match the context menu groups for ringtone, notification and alarm;
            // other codes do nothing.
            switch (requestCode) {
                case 1:
                    setSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            permissionRequest = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Checks external storage, then the playlist, the position, that the item is not a live stream
     * and, for ringtones, a telephony device; only after all of these does it start
     * SetRingtoneService with the item, the playlist folder and the sound type.
     */
    private void setSound(int itemPosition, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (currentPlaylist != null) {
            AudioItem audioItem = null;

            // An out-of-range position leaves audioItem null, which leads to the
            // could-not-get-item toast.
            if (currentPlaylist.isValidIndex(itemPosition)) {
                audioItem = currentPlaylist.getItem(itemPosition);
            }

            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                } else if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                    intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds share text as the title plus optional details in parentheses. For example, title
     * "Song", artist "A", no album and year "1999" give "Song (A, 1999)". Remote items append
     * their URI after a space, and without a title the URI alone is used. A non-empty result goes
     * through the listening_to format; an empty one is returned as is.
     */
    private String getListeningText(AudioItem audioItem) {
        String listeningText = "";
        if (audioItem != null) {
            String nowPlaying = audioItem.title;
            if (nowPlaying != null && nowPlaying.length() > 0) {
                String trackArtist = audioItem.artist;
                String trackAlbum = audioItem.album;
                String trackYear = audioItem.year;

                boolean haveArtist = trackArtist != null && trackArtist.length() > 0;
                boolean haveAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean haveYear = trackYear != null && trackYear.length() > 0;

                // Details are joined with ", " in the order artist, album, year. Title "Song" with
                // only album "B" gives "Song (B)"; with only year "1999" it gives "Song (1999)".
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlaying += " (";
                    if (haveArtist) {
                        nowPlaying += trackArtist;
                        if (haveAlbum) {
                            nowPlaying += (", " + trackAlbum);
                        }
                        if (haveYear) {
                            nowPlaying += (", " + trackYear);
                        }
                    } else if (haveAlbum) {
                        nowPlaying += trackAlbum;
                        if (haveYear) {
                            nowPlaying += (", " + trackYear);
                        }
                    } else if (haveYear) {
                        nowPlaying += trackYear;
                    }
                    nowPlaying += ")";
                }

                listeningText = nowPlaying;

                // Remote items add their URI so the shared text includes the stream address.
                if (audioItem.isRemote()) {
                    if (listeningText.length() > 0) {
                        listeningText += " ";
                    }
                    listeningText += audioItem.uri;
                }
            } else {
                // An item with no title falls back to its URI alone; with no URI either the result
                // stays empty.
                String streamUrl = audioItem.uri;
                if (streamUrl != null && streamUrl.length() > 0) {
                    listeningText = audioItem.uri;
                }
            }
        }

        if (listeningText.length() > 0) {
            listeningText = getString(R.string.listening_to, listeningText);
        }

        return listeningText;
    }

    /**
     * Hands playlist to the service while keeping the service's current track. When the service
     * holds a playlist that does not match currentPlaylist but is the same playlist as the new
     * one, the service's current item is found in the new list and made current there; a different
     * playlist returns without touching the service. A service with no playlist simply receives
     * this one.
     */
    private void applyPlaylistToService(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(currentPlaylist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // Find the service's current track in the new playlist
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it still points at the service's
                    // current item; otherwise the item is searched by identity and then by URI. If
                    // it sat at 4 and appears at 6 in the new list, 6 becomes current; not found
                    // gives -1, which fails isValidIndex and leaves the index alone.
                    if (currentTrackIndex == -1 || !(AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem()))) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentTrackIndex = playlist.indexOf(audioItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = playlist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(currentTrackIndex)) {
                        playlist.setCurrentIndex(currentTrackIndex);
                    }
                }

                // The new playlist takes over the service's playback state so rows and buttons
                // read it correctly.
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * The manager reads the playlist from its static slot, so it must be set before the SAVE
     * request is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio190609.PlaylistManager.action.SAVE", null, this, Radio190609_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio190609_playlist.json");
        Radio190609_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Cancel and OK share one click listener that tells them apart by button id; the cancel
     * listener covers dismissal with back or an outside touch.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Gives the manager an empty placeholder carrying this playlist's name, id and modes, then
     * asks it to fill it from the resource arrays and save the result; the refresh animation runs
     * until EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio190609.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio190609_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = PLAYLIST_ID;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Playlist playlistFromBuilder = builder.build();
        Radio190609_PlaylistManager.setCurrentPlaylist(playlistFromBuilder);

        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", R.array.Radio190609_track_files);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio190609_track_titles);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio190609_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio190609_track_types);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio190609_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as NO_POSITION from a row being removed, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();

        Analytics.trackEvent("Radio", "Play", "Radio190609");
    }

    /**
     * Creates the adapter on first use with this screen's row layout, or hands the existing one
     * the new playlist, then restores the scroll position and runs any pending autoplay.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            TrackListAdapter trackListAdapter = new TrackListAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_radio190609);
            recyclerView.setAdapter(trackListAdapter);
        } else {
            TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
            if (trackListAdapter != null) {
                trackListAdapter.setPlaylist(currentPlaylist);
            }
        }

        restoreListPosition();

        if (currentPlaylist != null && audioService != null) {
            // Autoplay starts only when the service is stopped, or paused on a different playlist,
            // so it never interrupts playback already going or paused here; autoPlayTrack is
            // cleared either way. With autoPlayTrack 2 and the service playing another list,
            // nothing starts and the request is dropped.
            if (autoPlayTrack >= 0) {
                boolean samePlaylistLoaded = currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylistLoaded)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending request there is nothing to do; without a service, the request
                // waits for onServiceConnected.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylistLoaded = currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylistLoaded)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio190609_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Decided by the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Candidate parent activities come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 is the write-settings screen opened by requestWriteSettings; on return the grant
     * is checked again, and if given the stored request continues to the storage permission step,
     * otherwise it is discarded.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequest != -1 && pendingItemIndex != -1) {
                    setSoundWithStoragePermission(permissionRequest, pendingItemIndex);
                }
            } else {
                permissionRequest = -1;
                pendingItemIndex = -1;
            }
        }
        // super runs for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.play:
                // Play sends the playlist and its current index with player type 3; with no
                // playlist the index is 0.
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentTrackIndex = 0;
                    if (currentPlaylist != null) {
                        currentTrackIndex = currentPlaylist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", currentTrackIndex);
                    intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();

                    Analytics.trackEvent("Radio", "Play", "Radio190609");
                }
                break;
            // Pause and stop are plain service commands and need a service reference.
            case R.id.pause:
                if (audioService != null) {
                    Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(service);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(service);
                }
                break;
            case R.id.prev:
                // While the service holds this playlist it moves tracks; otherwise only the list
                // selection moves and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent service = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(service);
                } else if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent service = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(service);
                } else if (currentPlaylist != null) {
                    currentPlaylist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // Any mode other than SEQUENTIAL, including null, switches to SEQUENTIAL.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // The repeat mode is read from currentPlaylist rather than the preference, with
                // null treated as OFF, and cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatMode = (currentPlaylist != null && currentPlaylist.repeatMode != null)
                        ? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF;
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
            default:
                break;
        }
    }

    /**
     * Pause shows only when the caller reports playing and the service holds this playlist;
     * otherwise play shows. playing true with another playlist in the service still shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * statusText is recorded even when the title view cannot be found, so it can be saved and
     * restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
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
     * With no menu item yet, the request is kept in progressPending and replayed by
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Also clears progressPending so a later menu build does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * May be called from a task callback, so the dialog work is posted to the handler; there the
     * progress dialog is removed, the fields filled, the scroll reset and the info dialog shown.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo result) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_GETTING);
                    fillTrackInfo(audioItem, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The analytics label records whether the item's URI equals lastBadHtml.
                    Analytics.trackEvent("Radio", "Show Track Info", isNotLastBadHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Fills the track information fields shown in the track info dialog
     * @param trackInfo the audio item to describe
     * @param shoutcastInfo stream status, or null or empty when unavailable
     */
    private void fillTrackInfo(AudioItem trackInfo, StreamInfo shoutcastInfo) {
        // With null or empty stream info the dialog shows only the item title and no status block.
        if (shoutcastInfo == null || shoutcastInfo == StreamInfo.empty()) {
            trackInfoTitle = trackInfo.title;
            trackInfoShoutcast = "";
        } else {
            String separator = System.getProperty("line.separator");

            // A song title from the stream follows the item title after a blank line, so "Station"
            // and "Tune" give "Station", an empty line, then "Tune".
            if (shoutcastInfo.getSongTitle().length() > 0) {
                trackInfoTitle = trackInfo.title + separator + separator +
                        shoutcastInfo.getSongTitle();
            } else {
                trackInfoTitle = trackInfo.title;
            }

            int statusId = R.string.metadata_status_offline;
            // Any non-zero status counts as online.
            if (shoutcastInfo.status != 0) {
                statusId = R.string.metadata_status_online;
            }

            // The status block has five lines: online state, current and unique listeners, peak
            // listeners, maximum listeners and bitrate.
            trackInfoShoutcast = getString(statusId) +
                    separator +
                    getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) +
                    separator +
                    getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) +
                    separator +
                    getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) +
                    separator +
                    getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        }

        // Artist, album and year are always blank here, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackInfo.description;
    }

    /**
     * Managed dialogs are created once per id and reused, while onPrepareDialog runs before each
     * show; removeDialog discards one so the next showDialog builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case DIALOG_TRACK_INFO:
                // The view is kept in trackInfoView for onPrepareDialog and for saving the scroll
                // offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title)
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
            case DIALOG_TRACK_INFO_GETTING:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running fetch and forgets the item; removeDialog makes the
                // next request create a fresh progress dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_GETTING);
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
    public void onDelayedAdLoad() {
        // After the base class's own delayed load, the content ad is loaded into this layout's ad
        // container.
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the local receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio190609_activity_title);

        // Fills the controls stub with the radio controls layout; NO_ID lets the inflated view
        // keep the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            final int layout = R.layout.radio_controls;
            stub.setLayoutResource(layout);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Only play, pause and stop are wired to onClick here.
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
        // Fixed size lets the RecyclerView skip relayout of itself when its contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (themeId == -1) {
			themeId = AppUtils.getThemeId(this);
		}

        boolean restoringTrackInfo;
        // restoringTrackInfo is true when the dialog was up or an info fetch was in progress, and
        // it decides the playlist max age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_GET_INFO);
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_POSITION, 0);

            statusText = savedInstanceState.getString("StatusText");
            // A restored title is put back straight away, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            refreshNeeded = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The autoplay extra counts only on a fresh start, so recreation after rotation does
            // not start the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // will supply the playlist. Expandable and refresh state are recomputed only on a fresh
        // start, since the Bundle already restored them otherwise.
        if (Radio190609_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio190609_track_types, R.array.Radio190609_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio190609_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // Expandable playlists come from the manager with a one-day max age; plain ones are
            // built from the resource arrays here and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio190609_track_types, R.array.Radio190609_track_files);
            if (playlistExpandable) {
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || restoringTrackInfo) {
                    // skip age check
                    maxAge = 0;
                }
                loadPlaylist(maxAge);

                refreshNeeded = true;
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = PLAYLIST_ID;
                builder = builder.fromResources(this, R.array.Radio190609_track_files, R.array.Radio190609_track_titles, R.array.Radio190609_track_descriptions, R.array.Radio190609_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                currentPlaylist = builder.build();

                refreshList();
            }
        }

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Colours come from the toolbar theme until onToolbarSwatchReady supplies a swatch.
        applyColors(-1);
    }

    /**
     * The manager's answer arrives in PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio190609.PlaylistManager.action.LOAD", null, this, Radio190609_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio190609_playlist.json");
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is pinned as an always-visible action with its icon.
        if (showShareAction) {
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

        // The refresh item exists only for expandable playlists; a start request made before the
        // menu was built is replayed here.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * The info task is cancelled so its callback does not act on a destroyed activity; the service
     * itself was already unbound in onStop.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                String listeningText = "";

                // With a track in the service, its now-playing text is used (unless empty or
                // no_track) and a remote URI appended; otherwise the current playlist item is
                // described by getListeningText.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        listeningText = nowPlaying;
                        listeningText = getString(R.string.listening_to, listeningText);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }
                        listeningText += audioItem.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    AudioItem audioItem = currentPlaylist.getCurrentItem();
                    listeningText = getListeningText(audioItem);
                }

                // Nothing to describe leads to the listening_to text with the app name instead.
                if (listeningText.length() == 0) {
                    listeningText = AppUtils.getAppName(this, themeId);
                    listeningText = getString(R.string.listening_to, listeningText);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(intent);

                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is replaced by the expanded
                // playlist.
                saveListPosition();

				expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio190609");
                Analytics.trackEvent("Radio", "Refresh", null);

                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // Shuffle choices call super as well, because handled stays false.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat choices count as handled only when a playlist exists.
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The group id selects the action and the item id is the playlist position; an item id of -1
     * goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int index = item.getGroupId();

        Intent intent = null;

        switch(index) {
            case 1:
                // Sound entries need write settings first, then storage permission; each step
                // stores the code and position for the next one.
                if (canRingtone) {
                    if (canWriteSettings()) {
                        setSoundWithStoragePermission(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;
            case 2:
                if (canNotification) {
                    if (canWriteSettings()) {
                        setSoundWithStoragePermission(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;
            case 3:
                if (canAlarm) {
                    if (canWriteSettings()) {
                        setSoundWithStoragePermission(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;
            case 4:
                if (canShare) {
                    if (currentPlaylist != null) {
                        // Sharing builds text for the chosen row, falling back to the app name
                        // when that text is empty.
                        AudioItem audioItem = currentPlaylist.getItem(itemId);
                        if (audioItem != null) {
                            String text = getListeningText(audioItem);

                            if (text.length() == 0) {
                                text = AppUtils.getAppName(this, themeId);
                                text = getString(R.string.listening_to, text);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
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
            case 6:
                // Track info
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(itemId);
                    if (audioItem != null) {
                        // pendingItem must be set before showDialog, because onPrepareDialog reads
                        // it to start the fetch.
                        pendingItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_GETTING);
                    }
                }
                break;
            case 11:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent from being matched with an
                        // earlier one that has the same intent.
                        final int downloadCode = RequestCodes.next();
                        Playlist playlist = currentPlaylist;
                        String trackTitle = audioItem.title;

                        // Played by the audio service once the download has finished
                        Intent playIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", playlist.id);
                        }
                        // The manager prefix and a pending load request for the saved playlist
                        // file travel with the play request.
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX", Radio190609_PlaylistManager.getPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Radio190609_PlaylistManager.createLoadIntent(this, "Radio190609_playlist.json");
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, downloadCode, playIntent, 0);

                        if (playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // command with the autoplay extras starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();

                            Analytics.trackEvent("Radio", "Play", "Radio190609");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Download without autoplay, directly or through a DOWNLOAD command.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service.
                if (currentPlaylist != null && audioCacheService != null) {
                    AudioItem audioItem = currentPlaylist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);

                getEventName();
                getActivityTitleForAnalytics();

                Analytics.trackEvent("Radio", "Play", "Radio190609");
                break;
            case 16:
                if (audioService != null && currentPlaylist != null) {
                    boolean isSamePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                    // Pause applies only to the row that is the service's current track on this
                    // playlist.
                    if (isSamePlaylist && currentPlaylist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && currentPlaylist != null) {
                    boolean isSamePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                    if (isSamePlaylist && currentPlaylist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(service);
                    }
                }
                break;
            case 18:
                if (audioService != null && currentPlaylist != null) {
                    // Resets the saved play progress to 0, first stopping playback when this row
                    // is the one playing; the list is redrawn only if something changed.
                    boolean updated = false;
                    boolean isSamePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                    if (isSamePlaylist && currentPlaylist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(currentPlaylist.getUri(itemId), 0);
                        }
                        updated = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(currentPlaylist.getUri(itemId), 0);
                            updated = true;
                        }
                    }

                    if (updated) {
                        RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (currentPlaylist != null) {
                    // Deletes the cached file, directly or through a DELETE command.
                    AudioItem audioItem = currentPlaylist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                            startService(intent);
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
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    /**
     * Codes 1 to 3 come from setSoundWithStoragePermission; a grant sets the sound for
     * pendingItemIndex, while an empty result from an interrupted request does nothing. The
     * pending request is cleared in every case, foreign codes included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequest = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Each value written here is read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(STATE_GET_INFO, pendingItem);
        }
        outState.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);

        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is left out and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_POSITION, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, progressPending);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Refreshes the info dialog from the stored fields each time it is shown, or starts the fetch
     * when the progress dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackInfoTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackInfoTitleView != null) {
                        // An empty or null title shows the track_has_no_title text.
                        String defaultTitle = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        trackInfoTitleView.setText(defaultTitle);
                    }

                    View trackInfoArtistHeaderView = trackInfoView.findViewById(R.id.artist_heading);
                    View trackInfoArtistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView trackInfoArtistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, divider and text appear only when its field is
                    // non-empty and are otherwise removed from the layout.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (trackInfoArtistHeaderView != null) {
                            trackInfoArtistHeaderView.setVisibility(View.VISIBLE);
                        }

                        if (trackInfoArtistLineView != null) {
                            trackInfoArtistLineView.setVisibility(View.VISIBLE);
                        }

                        if (trackInfoArtistView != null) {
                            trackInfoArtistView.setText(trackInfoArtist);
                            trackInfoArtistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoArtistHeaderView != null) {
                            trackInfoArtistHeaderView.setVisibility(View.GONE);
                        }

                        if (trackInfoArtistLineView != null) {
                            trackInfoArtistLineView.setVisibility(View.GONE);
                        }

                        if (trackInfoArtistView != null) {
                            trackInfoArtistView.setVisibility(View.GONE);
                        }
                    }

                    View trackInfoAlbumHeaderView = trackInfoView.findViewById(R.id.album_heading);
                    View trackInfoAlbumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView trackInfoAlbumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (trackInfoAlbumHeaderView != null) {
                            trackInfoAlbumHeaderView.setVisibility(View.VISIBLE);
                        }

                        if (trackInfoAlbumLineView != null) {
                            trackInfoAlbumLineView.setVisibility(View.VISIBLE);
                        }

                        if (trackInfoAlbumView != null) {
                            trackInfoAlbumView.setText(trackInfoAlbum);
                            trackInfoAlbumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoAlbumHeaderView != null) {
                            trackInfoAlbumHeaderView.setVisibility(View.GONE);
                        }

                        if (trackInfoAlbumLineView != null) {
                            trackInfoAlbumLineView.setVisibility(View.GONE);
                        }

                        if (trackInfoAlbumView != null) {
                            trackInfoAlbumView.setVisibility(View.GONE);
                        }
                    }

                    View trackInfoYearHeaderView = trackInfoView.findViewById(R.id.year_heading);
                    View trackInfoYearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView trackInfoYearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (trackInfoYearHeaderView != null) {
                            trackInfoYearHeaderView.setVisibility(View.VISIBLE);
                        }

                        if (trackInfoYearLineView != null) {
                            trackInfoYearLineView.setVisibility(View.VISIBLE);
                        }

                        if (trackInfoYearView != null) {
                            trackInfoYearView.setText(trackInfoYear);
                            trackInfoYearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoYearHeaderView != null) {
                            trackInfoYearHeaderView.setVisibility(View.GONE);
                        }

                        if (trackInfoYearLineView != null) {
                            trackInfoYearLineView.setVisibility(View.GONE);
                        }

                        if (trackInfoYearView != null) {
                            trackInfoYearView.setVisibility(View.GONE);
                        }
                    }

                    View trackInfoShoutcastHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View trackInfoShoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView trackInfoShoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (trackInfoShoutcastHeaderView != null) {
                            trackInfoShoutcastHeaderView.setVisibility(View.VISIBLE);
                        }

                        if (trackInfoShoutcastLineView != null) {
                            trackInfoShoutcastLineView.setVisibility(View.VISIBLE);
                        }

                        if (trackInfoShoutcastView != null) {
                            trackInfoShoutcastView.setText(trackInfoShoutcast);
                            trackInfoShoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoShoutcastHeaderView != null) {
                            trackInfoShoutcastHeaderView.setVisibility(View.GONE);
                        }

                        if (trackInfoShoutcastLineView != null) {
                            trackInfoShoutcastLineView.setVisibility(View.GONE);
                        }

                        if (trackInfoShoutcastView != null) {
                            trackInfoShoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View trackInfoDescriptionHeaderView = trackInfoView.findViewById(R.id.description_heading);
                    View trackInfoDescriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView trackInfoDescriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (trackInfoDescriptionHeaderView != null) {
                            trackInfoDescriptionHeaderView.setVisibility(View.VISIBLE);
                        }

                        if (trackInfoDescriptionLineView != null) {
                            trackInfoDescriptionLineView.setVisibility(View.VISIBLE);
                        }

                        if (trackInfoDescriptionView != null) {
                            trackInfoDescriptionView.setText(trackInfoDescription);
                            trackInfoDescriptionView.setVisibility(View.VISIBLE);

                            // The scroll is restored only when a description is shown, and it is
                            // posted so it runs after the new text has been laid out.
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
                    } else {
                        if (trackInfoDescriptionHeaderView != null) {
                            trackInfoDescriptionHeaderView.setVisibility(View.GONE);
                        }

                        if (trackInfoDescriptionLineView != null) {
                            trackInfoDescriptionLineView.setVisibility(View.GONE);
                        }

                        if (trackInfoDescriptionView != null) {
                            trackInfoDescriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_TRACK_INFO_GETTING: {
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    // Live streams use the stream status task unless their URI matches
                    // lastBadHtml, in which case empty info is shown without a fetch.
                    if (audioItem.type.isLiveStream()) {
                        if (isNotLastBadHtml(audioItem.uri)) {
                            pendingItem = audioItem;

                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(StreamInfo info) {
                                    showTrackInfo(audioItem, info);
                                }
                            };
                            ShoutcastInfoTask streamInfoTask = new ShoutcastInfoTask(listener);

                            infoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = audioItem;
                        TrackInfoTask.Listener cb = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo info) {
                                showTrackInfo(audioItem, info);
                            }
                        };

                        // Asset items are read from the app assets, with the playlist folder as
                        // prefix: folder "sounds" and uri "a.mp3" open "sounds/a.mp3".
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(cb);
                            infoTask = assetInfoTask;
                            try {
                                String soundUrl = audioItem.uri;
                                String audioFolder = currentPlaylist != null ? currentPlaylist.folder : null;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    soundUrl = audioFolder + "/" + soundUrl;
                                }
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(soundUrl)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_TRACK_INFO_GETTING);
                                            Toast.makeText(Radio190609.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            // Other items go to StreamInfoTask with their URI.
                            StreamInfoTask shoutcastTask = new StreamInfoTask(cb);
                            infoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With no item the progress dialog is dismissed, an error shown and the
                    // failure logged.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO_GETTING);
                                Toast.makeText(Radio190609.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning to an expandable playlist re-requests it according to the manager's stored
        // status: EXPANDED expands again, SAVED reloads with a one-day age, and any other status
        // does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio190609_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Player type is read from preferences each time the activity starts.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds once per start cycle; the START action and player type 3 travel in the bind
        // intent.
        if (serviceBound == false && serviceBinding == false) {
            serviceBinding = true;

            Intent startIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start and unregistered in onStop, so no broadcast
        // is handled while stopped.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.Radio190609.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio190609.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio190609.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio190609.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio190609.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Shows the service's state right away when the service is already bound.
        updateNowPlaying();
    }

    /**
     * Acts only while the service holds this playlist. The title is written only when
     * trackTitleView is still null, so a refresh after playTrack or onStop rewrites it; then the
     * time, the progress loop and the play and pause buttons are updated.
     */
    private void updateNowPlaying() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        String nowPlaying = audioService.getNowPlayingText();

                        setTrackTitle(nowPlaying);
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying() && timeCurrentView != null) {
                        // Removing first stops two loops running at once, which would update twice
                        // a second.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    setTimeText("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

	@Override
	public void onPause() {
		super.onPause();

		// The list position is saved each time the activity loses the foreground.
		saveListPosition();

		retainingInstance = false;
	}

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping the instance; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Radio190609_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The service is unbound when bound or still binding; serviceBinding is reset together
        // with serviceBound.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);

            serviceBound = false;
            serviceBinding = false;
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

        // The blink timer and progress loop stop so no view updates run while stopped.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }

		// View references are dropped so the next start looks them up afresh.
		trackTitleView = null;
		seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A background of -1 leaves the controls unchanged; the accent is passed on, where -1 means
     * the theme's own colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int accent) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyColors(accent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reconciles the cache service's records with files on disk and with the player's state for
     * every playlist item, off the main thread; it returns whether any record changed and redraws
     * the list if so. It reaches the activity through the radio field.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        Radio190609 radio;

        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean anyItemsUpdated = false;

            Playlist playlist = radio.currentPlaylist;
            if (playlist != null && radio.audioCacheService != null) {
                // If storage cannot be read, no file counts as cached and downloaded flags are
                // cleared.
                final boolean networkStateAllowsCacheDb = NetworkState.isStorageReadable();
                final boolean networkStateAllowsDownload = NetworkState.isConnected();

                if (radio.audioService != null) {
                    boolean isCurrentPlaylist = radio.currentPlaylist.isSameAs(
                            radio.audioService.getPlaylist());

                    // When the service holds another playlist, current-item matches use the empty
                    // item.
                    AudioItem currentTrack = isCurrentPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = radio.currentPlaylist.size();
                    // Cancellation is checked before each item so cancelling in onStop ends the
                    // loop early.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem audioItem = radio.currentPlaylist.getItem(i);

                        if (audioItem == null) {
                            continue;
                        }

                        String uri = audioItem.uri;
                        boolean isCurrentItem = audioItem.isSameAs(currentTrack);

                        if (radio.audioCacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
                            // A record marked downloaded whose file is missing loses the flag; a
                            // record in state DOWNLOADED without the flag gains it if the file
                            // exists, or drops back to NONE.
                            if (cacheItem.downloaded) {
                                boolean cached = networkStateAllowsCacheDb && radio.isCachedOnDisk(cacheItem.fileName);
                                if (!cached) {
                                    radio.audioCacheService.setDownloaded(uri, false);
                                    anyItemsUpdated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cached = networkStateAllowsCacheDb && radio.isCachedOnDisk(cacheItem.fileName);
                                if (cached) {
                                    radio.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                anyItemsUpdated = true;
                            }

                            // State is taken from the record read before the updates above.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued items start downloading only with a network connection; a
                            // PLAYING or STREAMING record on any item that is not the service's
                            // current one is set to STOPPED.
                            if (networkStateAllowsDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    radio.audioCacheService.downloadFile(audioItem.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentPlaylist || !isCurrentItem)) {
                                radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                anyItemsUpdated = true;
                            }
                        }

                        // The current item's record follows the player: STREAMING or PLAYING while
                        // playing, PAUSED when paused, and left alone otherwise.
                        if (isCurrentPlaylist && isCurrentItem) {
                            CacheItem.CacheState cacheState;
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    cacheState = CacheItem.CacheState.STREAMING;
                                } else {
                                    cacheState = CacheItem.CacheState.PLAYING;
                                }
                            } else if (radio.audioService.isPaused()) {
                                cacheState = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            radio.audioCacheService.setStatus(uri, cacheState);
                            anyItemsUpdated = true;
                        }
                    }
                } else {
                    int trackCount = radio.currentPlaylist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem audioItem = radio.currentPlaylist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String uri = audioItem.uri;

                        if (radio.audioCacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
                            if (cacheItem.downloaded) {
                                boolean cached = networkStateAllowsCacheDb
                                        && radio.isCachedOnDisk(cacheItem.fileName);
                                if (cached) {
                                    continue;
                                }
                                radio.audioCacheService.setDownloaded(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                boolean cached = networkStateAllowsCacheDb
                                        && radio.isCachedOnDisk(cacheItem.fileName);
                                if (cached) {
                                    radio.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            anyItemsUpdated = true;
                        }
                    }
                }
            }

            return anyItemsUpdated;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only for a finished, uncancelled run that changed at least one
         * record.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            if (!isCancelled() && result && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
