/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService,
 * talking to it with start-service intents and local broadcasts. onCreate either builds the list
 * straight from string-array resources or asks Radio71303_PlaylistManager to load or expand it;
 * the finished list comes back through PlaylistManagerReceiver, which passes it to
 * syncServicePlaylist and refreshPlaylistView. onStart binds the service and registers three local
 * receivers, and onStop saves the list, unbinds and unregisters them, so UI updates from
 * broadcasts happen only between those two calls. AudioServiceReceiver turns playback state,
 * position and now-playing text into control changes, but only while the service holds a list that
 * isSameAs this screen's. Row context menus start track-info lookups through managed dialogs,
 * share text, drive the cache service, and set ringtones after write-settings and storage
 * permission checks.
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

public class Radio71303 extends MivorioActivity
		implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {

	// Constants
	private static final int GET_INFO_FOR_ITEM = 6;
	/**
	 * Ids for the managed dialog API. onCreateDialog builds each dialog the first time it is
	 * shown, and onPrepareDialog runs before every showDialog call, so the per-show work goes
	 * there.
	 */
	private static final int TRACK_INFO_DIALOG = 2, GETTING_TRACK_INFO_DIALOG = 3;
	/**
	 * Resolved in onCreate only while it is still -1. It is read only as the argument to
	 * AppUtils.getAppName when the share text falls back to the app name.
	 */
	int themeId = -1;
	/**
	 * Sound request (1 ringtone, 2 notification, 3 alarm) that is waiting for a permission answer,
	 * or -1 when nothing is pending. It has to live in a field because the answer arrives later in
	 * onActivityResult or onRequestPermissionsResult.
	 */
	private int pendingRequestCode = -1;

	/**
	 * Despite its name, this holds the playlist position of the track to turn into a sound, paired
	 * with pendingRequestCode. setSoundFromTrack receives it as the position argument, and -1
	 * means nothing is pending.
	 */
	private int pendingSoundType = -1;
	/**
	 * True when the resource arrays describe a list that Radio71303_PlaylistManager must load or
	 * expand, instead of one built directly from resources. It decides whether onStop saves the
	 * list and whether onRestart reloads it, and it is kept across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set together with
	 * playlistExpandable and saved in the instance state.
	 */
	private boolean needRefreshAction;

	// Playlist
	private Playlist playlist;

	// The caching service
	private boolean cacheServiceBound;
	/**
	 * Records that a refresh animation was requested before the options menu had found
	 * refreshMenuItem. onCreateOptionsMenu then starts the animation once the item exists.
	 */
	private boolean startProgressWhenReady;

	// Hookup the caching infrastructure
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		// Takes the service from the binder's reference, marks it bound, points it at its working
		// cache file and asks it to merge in and delete this screen's own cache file.
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.requestMergeAndDelete("Radio71303_cache.dat");
		}

		// Clears the bound flag and the cache loader only. audioCacheService keeps its reference,
		// and every caller below tests that reference for null before using it.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheLoader = null;
		}
	};

	// Track info
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog. onSaveInstanceState reads it from the live
	 * view, and onPrepareDialog reapplies it after layout.
	 */
	int trackInfoScrollY;
	/**
	 * Sections of the track info dialog. showTrackInfo fills them, and onPrepareDialog hides the
	 * heading, rule and text of every section whose string is null or empty.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Item whose info the progress dialog is fetching. It is saved across recreation so onCreate
	 * knows a lookup was under way, and onPrepareDialog reads it to start the lookup.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Lookup task that is currently running, kept so the progress dialog's cancel handler and
	 * onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isNewBadTrackHtml. When a live stream's URI equals it, no network lookup is
	 * started and the dialog shows StreamInfo.empty() instead.
	 */
	volatile String lastBadTrackHtml;
	/**
	 * True while the track info dialog is open. Its OK and cancel handlers clear it, and onCreate
	 * uses it to pass a max age of 0 instead of 24 hours to loadPlaylist.
	 */
	boolean showingTrackInfo;

	// UI widgets
	private SeekBar seekBar;
	/**
	 * Looked up lazily. onStop and playTrack set it back to null, so the next setTrackTitle finds
	 * the view again, and updateNowPlayingUi writes the title only while it is null.
	 */
	private TextView trackTitleView;
	/**
	 * Elapsed-time label. The blinker toggles its visibility, and progressUpdater is posted on it
	 * when there is no seek bar.
	 */
	private TextView timeCurrentView;
	/**
	 * The play, pause and stop buttons are each looked up once and reused. updatePlayPauseButtons
	 * keeps exactly one of play and pause visible.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Menu items
	private MenuItem refreshMenuItem;

	// Statics
	private static boolean initialized = true;
	/**
	 * Shared by every instance of the screen. isParentReachable asks it whether the parent screen
	 * named "material" can be reached.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	private AudioService audioService;			// Current audioService state
	private String statusText;					// Copy of the player status text
	private boolean retainingInstance;			// True if we are retaining instance data during rotation
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Track index taken from the launching intent's AutoPlayTrack extra, or -1 for none.
	 * onServiceConnected and refreshPlaylistView each consume it once, and both reset it to -1
	 * after use.
	 */
	private int autoPlayTrack = -1;
	private boolean playFirstOnLoad;		// Start playing item zero once the playlist is loaded
	/**
	 * Refreshed in onStart from PodcastPreferences.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	/**
	 * One Toast object reused by showToast, which replaces its text on each message instead of
	 * building a new toast.
	 */
	private Toast toast = null;
	private AudioCache cacheLoader;
	private int toolbarSwatchColor;
	/**
	 * Replaced by applyThemeColor in onCreate before any view is tinted.
	 */
	private int themeColor = -536870913;
	private int secondaryThemeColor = -536870913;
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, before the connection arrives. onStart uses it to
	 * avoid binding twice, and onStop uses it to unbind even when the connection never came.
	 */
	private boolean bindRequested = false;
	/**
	 * These four flags gate the ringtone, notification, alarm and share entries in the row context
	 * menu, and onContextItemSelected checks them again before acting.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;
	private boolean canShare = true;
	private boolean showShareAction = true;
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so it is tied to the main thread's looper. Runnables posted from
	 * the lookup callbacks therefore run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;

	/**
	 * Each tick toggles the elapsed-time label between shown and hidden, which makes the clock
	 * blink while paused. A stop can land on a hidden tick, so the code that stops it also sets
	 * the label visible again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE: View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Service connections
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// Adopts the service's list when it isSameAs ours, so both sides share one object and one
		// current index. If the service has no list or an empty one, ours is handed to it. Any
		// pending autoPlayTrack, or otherwise playFirstOnLoad, then starts exactly once.
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateNowPlayingUi();
			// A paused session of this list found on connect restarts the blinking clock.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) blinker.start();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// If the service holds a different, non-empty list, this screen's list is left
					// alone and the service keeps playing its own.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				}
				else {
					// The service has no playlist yet, so give it ours.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				// autoPlayTrack takes priority over playFirstOnLoad, and both are cleared so a
				// later reconnect does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstOnLoad = false;
				} else if (playFirstOnLoad) {
					playTrack(0);
					playFirstOnLoad = false;
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private AudioCacheService audioCacheService;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio71303_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}		// We are not a detail page for another activity

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}		// We are using a toolbar

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}		// No custom window color

	/**
	 * The reachability check is delegated to the shared checker, with "material" as its second
	 * argument.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * A swatch of -1 leaves the control bar's background as it is. The library item color still
	 * goes to applyThemeColor, where -1 falls back to the toolbar theme's primary color.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int libraryItemColor) {
		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) layout.setBackgroundColor(toolbarSwatchColor);
		}
		applyThemeColor(libraryItemColor);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Inflates the controls and wires the buttons, then restores the dialog and status state. It
	 * finishes by asking the playlist manager to load the list or by building the list from
	 * resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent;

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio71303_activity_title);

		// Load music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The control bar starts as a ViewStub that is filled with radio_controls. Setting NO_ID
		// as the inflated id lets the inflated layout keep its own id.
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) stub.setVisibility(View.GONE);
		}

		// Assign listeners to UI objects
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		// Each button field is looked up only if it is unset, and gets this screen as its click
		// listener when the view exists.
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);

		// The recycler view is expected in audio_main; its rows keep a fixed size and are laid out
		// as a vertical linear list.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Get the title
		if (themeId == -1) themeId = AppUtils.getThemeId(this);

		// Handle the saved instance state if present
		boolean gettingTrackInfo = false;
		// Restores track-info text, status text and menu flags after recreation. A saved
		// GettingTrackInfo item means a lookup was interrupted.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadTrackHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) gettingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The restored status text is shown again at once, before the service reconnects.
			if (statusText != null) setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Process the incoming intent, if any
		intent = getIntent();
		// The extra is read only on a fresh start, so a rotation does not start the requested
		// track a second time.
		if (intent != null) {
			if (savedInstanceState == null) autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Load appropriate playlist
		playFirstOnLoad = false;
		// If the manager is already loading, its broadcast will deliver the list, so no new load
		// or resource build starts here.
		if (!Radio71303_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio71303_track_types, R.array.Radio71303_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// On a normal start the max age is 24 × 60 × 60 × 1000 = 86,400,000 ms. While the
				// track info dialog is open or being fetched, 0 is passed instead.
				loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0: 24 * 60 * 60 * 1000L);	// Refresh if 24 hours old
			} else {
				// Non-expandable lists are built directly from the four parallel resource arrays
				// and shown at once, without a round trip through the manager.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Radio71303/radio_playlist_50";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio71303_track_files, R.array.Radio71303_track_titles,
						R.array.Radio71303_track_descriptions, R.array.Radio71303_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				// Uses the same name, id and modes as expandPlaylist, so lists built either way
				// describe the same playlist.
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// After recreation, the saved instance state already restored these flags.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio71303_track_types, R.array.Radio71303_track_files);
			}
			// If an expansion is still running from before, the refresh spinner is shown again.
			if (Radio71303_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Makes the volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Advertising stuff
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Get our display rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The current display rotation is kept in lastRotation.
		if (display != null) lastRotation = display.getRotation();

		// Set playlist colors
		applyThemeColor(-1);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Transport buttons act through service intents. Next and previous move only this screen's
	 * index when the service is playing some other list.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			Intent intent;

			switch (v.getId()) {
			// Hands our list to the service before the play intent, so the track index in the
			// intent refers to it. With no list, index 0 is sent.
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
					startService(intent);

					// Log the event
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio71303");
				}
				break;

			// Pause and stop do nothing until the service has connected.
			case R.id.pause:
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			// When this list is not the one playing, only the local current index moves and the
			// rows redraw to show it. With no list at all, a toast reports the error.
			case R.id.next:
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.prev:
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			// Toggles between SEQUENTIAL and SHUFFLE, based on the stored mode read through
			// getPlaylistMode.
			case R.id.indicator_shuffle:
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;

			// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, and a missing list or a null repeat mode
			// counts as OFF.
			case R.id.indicator_repeat:
				final Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				break;
			}
		}
	}

	/**
	 * Fixed preference file for shuffle and repeat choices. It is separate from getPreferences,
	 * which holds the scroll position and playback snapshot.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", Context.MODE_PRIVATE);
	}

	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * True only when the service and our list both exist and the service's current list isSameAs
	 * ours.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Asks the manager service to read the JSON file. The outcome arrives as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED and is handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMS) {
		Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71303.PlaylistManager.action.LOAD", null, Radio71303.this, Radio71303_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71303_playlist.json");
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
		startService(intent);
	}

	/**
	 * Only the three RingtoneManager types map to a label; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		int resId;
		switch (soundType) {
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
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
		}
		return getString(resId);
	}

	/**
	 * Before API 23 the write-settings right comes with the install, so the check returns true.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this): true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as no
	 * phone radio.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Publishes a list carrying only name, id and modes through setCurrentPlaylist, then sends the
	 * resource array ids and asks for a save after expanding. PLAYLIST_EXPANDED or ERROR_EXPANDING
	 * later stops the spinner.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71303.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio71303_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Radio71303/radio_playlist_50";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio71303_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", R.array.Radio71303_track_files);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio71303_track_titles);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio71303_track_descriptions);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio71303_track_types);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71303_playlist.json");
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps the list, so the existing
	 * adapter and its listeners are kept.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			final TrackListAdapter adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio71303);
			recyclerView.setAdapter(adapter);
		} else {
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		restoreScrollPosition();

		// Start a pending track if the service is idle or paused on another playlist
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Service stopped → the track plays. Paused on another list → the track plays.
				// Paused on this list, or playing → nothing starts, but autoPlayTrack is still
				// cleared.
				if (audioService.isStopped() || (audioService.isPaused() && (!samePlaylist))) playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			} else if (playFirstOnLoad) {
				final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && (!samePlaylist))) playTrack(0);
			} else {
				// With no pending request this returns early, so the reset below is skipped.
				return;
			}
			// Reached only with a bound service. Without one the flag stays set and
			// onServiceConnected handles it.
			playFirstOnLoad = false;
		}
	}

	/**
	 * The stored preference wins, then our list's mode, then the service's, then SEQUENTIAL.
	 * valueOf throws if the stored name is not a ShuffleMode constant.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		String modeName = getPrefs().getString("PLAYLIST_MODE", null);
		if (modeName != null) mode = Playlist.ShuffleMode.valueOf(modeName);
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Sets the mode on our list and on the service's list, which may be different objects. commit
	 * writes the preference before returning.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) playlist.shuffleMode = mode;
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) servicePlaylist.shuffleMode = mode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editPrefs = prefs.edit();
			if (editPrefs != null) {
				editPrefs.putString("PLAYLIST_MODE", mode.name());
				editPrefs.commit();
			}
		}
		if (message != null && message.length() > 0) showToast(message);
	}

	/**
	 * Updates the service, then the local list, then the stored REPEAT_MODE value, and shows the
	 * message only when it is non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) playlist.repeatMode = mode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editPrefs = prefs.edit();
			if (editPrefs != null) {
				editPrefs.putString("REPEAT_MODE", mode.name());
				editPrefs.commit();
			}
		}
		if (message != null && message.length() > 0) showToast(message);
	}

	/**
	 * Expanding the refresh item's action view shows progress. If the menu does not exist yet, the
	 * request is parked in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		boolean startProgressWhenReady = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		this.startProgressWhenReady = startProgressWhenReady;
	}

	/**
	 * Collapses the action view and clears any parked request, so a menu rebuilt later does not
	 * restart the spinner.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Reads the row index from activity-private preferences, defaulting to 0, the top row.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * A result of NO_POSITION, meaning no row is fully visible, is stored as 0. The list's
	 * playback state name and current index are saved in the same commit.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION) {
				firstVisibleItem = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editPrefs = prefs.edit();
				if (editPrefs != null) {
					editPrefs.putInt("listIndex", firstVisibleItem);
					// Store the state of the playlist
					if (playlist != null) {
						editPrefs.putString("playerState", playlist.playbackState.name());
						editPrefs.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editPrefs.commit();
				}
			}
		}
	}

	/**
	 * Keeps statusText in step with the label, because onSaveInstanceState and the Stopped and
	 * now-playing handlers compare against it.
	 */
	private void setTrackTitle(String titleText) {
		statusText = titleText;
		if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(titleText);
	}

	/**
	 * A color of -1 asks for the toolbar theme's primary color; if that theme attribute resolves
	 * to 0, themeColor keeps its previous value. secondaryThemeColor starts equal to themeColor
	 * and is replaced by the theme's secondary color when the attribute resolves.
	 */
	private void applyThemeColor(int color) {
		if (color == -1) {
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
				themeColor = color;
			}
		} else {
			themeColor = color;
		}
		secondaryThemeColor = themeColor;
		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			secondaryThemeColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), themeColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		// SRC_IN paints the icon's shape in the given color, so each button keeps its outline and
		// takes the theme color.
		if (playView != null) playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) titleView.setTextColor(themeColor);
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) timeView.setTextColor(themeColor);
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Does nothing unless this list is the one in the service. A position of -1 shows 0:00, and
	 * while playing any earlier progressUpdater post is removed before a new one, so only one
	 * one-second chain runs.
	 */
	private void updateNowPlayingUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
				final int currPos = audioService.getPosition();
				setTimeText(currPos != -1 ? TimeFormatter.format(currPos) : "0:00");
				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						timeCurrentView.removeCallbacks(progressUpdater);
						timeCurrentView.postDelayed(progressUpdater, 1000L);
					}
				}
			} else {
				setTimeText("0:00");
			}

			// Update UI appropriately
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Sets the index and fetches the item through the adapter; with no adapter or no item at that
	 * position, nothing is sent. If the service is not bound yet, binding with the same intent
	 * makes onServiceConnected refresh the controls.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) playlist.setCurrentIndex(trackIndex);
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
		if (item == null) return;

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing the reference makes the next updateNowPlayingUi write the new track's
			// title.
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlayingUi();
			}
		}
	}

	private void setTimeText(String text) {
		if (timeCurrentView == null) timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null) timeCurrentView.setText(text);
	}

	/**
	 * Play status counts only for this list, so when another list is playing the play button
	 * shows.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing = playing && isPlayingThisPlaylist();

		// Update the play button
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		// Update the pause button
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The intent carries only the file name, so the list itself is handed over through
	 * setCurrentPlaylist before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71303.PlaylistManager.action.SAVE", null, Radio71303.this, Radio71303_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71303_playlist.json");
		Radio71303_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Hands a freshly loaded playlist to the service, keeping the current track when it is the same list
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// A service list that isSameAs the new one keeps its current item: first by its
				// own index when that index still points at the playing item, else by looking the
				// item up in the new list, then by URI. For example, index 4 whose item now sits
				// at 6 gives index 6.
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					// A service list that neither matches ours nor isSameAs the new list ends the
					// method, so the service keeps its own list.
					if (!servicePlaylist.isSameAs(newPlaylist)) return;
					int sourceIndex = servicePlaylist.getCurrentIndex();
					if (sourceIndex == -1
							|| (!AudioItem.areSame(servicePlaylist.getItem(sourceIndex), audioService.getCurrentItem()))) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							sourceIndex = newPlaylist.indexOf(current);
							if (sourceIndex == -1) sourceIndex = newPlaylist.indexOfUri(current.uri);
						} else {
							sourceIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(sourceIndex)) newPlaylist.setCurrentIndex(sourceIndex);
				}
				// Copies the service's playback state so the rows show the same state.
				newPlaylist.playbackState = audioService.getState();
			}
			// Reached as well when the service has no list yet, which gives it the new one.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Reposts itself every second only while playing, so a pause or stop ends the chain. The seek
	 * bar is the post target when it exists, otherwise the time label.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int currPos = audioService.getPosition();
					if (currPos != -1) {
						seekBar.setProgress(currPos);
						setTimeText(TimeFormatter.format(currPos));
					} else {
						seekBar.setProgress(currPos);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					final int currPos = audioService.getPosition();
					if (currPos != -1) {
						setTimeText(TimeFormatter.format(currPos));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	//
	// TrackListAdapter.TrackClickListener
	//

	@Override
	public void onTrackClick(int position) {
		// Exit on bad data
		if (position < 0) return;

		// Negative positions are dropped above. playTrack also returns without action when the
		// adapter has no item at that position.
		playTrack(position);

		// Log play event
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio71303");
	}

	//
	// TrackListAdapter.ContextMenuListener
	//

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Exit on bad data
		if (playlist == null || (!playlist.isValidIndex(position))) return;

		// Build the context menu
		AudioItem item = playlist.getItem(position);
		// The item id carries the row position and the group id carries the action;
		// onContextItemSelected decodes both.
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(GET_INFO_FOR_ITEM, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry also needs telephony, while the notification and alarm entries do
		// not.
		if (canSetRingtone && hasTelephony()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (canSetNotificationSound) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (canSetAlarmSound) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (canShare) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// EVENT PROCESSING CODE
	////////////////////////////////////////////////////////////////////////////////////////////////

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Every broadcast is ignored while the service plays a different list, so another
			// screen's player cannot change these controls.
			String action = intent.getAction();

			// Ignore everything unless this playlist is the one being played
			if (!isPlayingThisPlaylist()) return;

			// Handle the broadcast
			if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
				intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or is not a PlaybackState name.
				final AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
				switch (newState) {
				// Shows the pause button and a 0:00 clock right away, before playback actually
				// starts, and steadies a blinking clock.
				case Preparing:
					if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					if (blinker != null && timeCurrentView != null) {
						blinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) seekBar.setProgress(0);
					setTimeText("0:00");
					break;
				case Playing:
					updateNowPlayingUi();
					updatePlayPauseButtons(true);
					if (blinker != null && timeCurrentView != null) {
						blinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;
				// While paused, the clock blinks until Preparing, Playing or Stopped stops it.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) blinker.start();
					break;
				// The seek bar is looked up lazily here, then reset to 0 together with the clock.
				case Stopped:
					if (seekBar == null) seekBar = (SeekBar) Radio71303.this.findViewById(R.id.seekbar);
					if (seekBar != null) seekBar.setProgress(0);
					setTimeText("0:00");
					updatePlayPauseButtons(false);
					if (blinker != null && timeCurrentView != null) {
						blinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					// Clear title if we didn't set it to an error message
					if (statusText != null && (!statusText.equals(getString(R.string.no_track)))) setTrackTitle("");
					break;
				}
				// Every state change redraws the rows so their indicators follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
				// A missing position extra counts as 0.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text shows no_track. Otherwise, while the service is stopped, the text is
				// blanked unless the current title is null or already the no_track message.
				String text = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && (!statusText.equals(getString(R.string.no_track)))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do when the track changes
			} else if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
				// A non-null error message replaces the track title; a null message leaves the
				// title as it is.
				final String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// CACHE SYNCHRONIZATION CODE
	////////////////////////////////////////////////////////////////////////////////////////////////

	final class CacheSyncTask extends AsyncTask {
		/**
		 * The activity whose list and services are read. It has to be set before execute, because
		 * doInBackground dereferences it at once.
		 */
		Radio71303 radio;

		/**
		 * Reconciles each item's cache record with the files on storage and with the player,
		 * returning true if any record changed so onPostExecute redraws. Without a list or cache
		 * service it returns false.
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed = false;
			if (radio.playlist == null || radio.audioCacheService == null) {
				return changed;
			}

			// Storage and network state are read once per run, not once per item.
			boolean cacheAvailable = NetworkState.isStorageReadable();
			boolean downloadAllowed = NetworkState.isConnected();

			if (radio.audioService != null) {
				boolean isPlayingThisPlaylist =
						radio.playlist.isSameAs(radio.audioService.getPlaylist());
				// When another list is playing, each item is compared with AudioItem.empty(), so
				// no item counts as current.
				AudioItem currentItem = isPlayingThisPlaylist ?
						radio.audioService.getCurrentItem(): AudioItem.empty();
				int size = radio.playlist.size();

				for (int i = 0; i < size; i++) {
					if (isCancelled()) break;

					AudioItem item = radio.playlist.getItem(i);
					if (item == null) continue;
					String url = item.uri;
					boolean isCurrentItem = item.isSameAs(currentItem);

					// Record marked downloaded but the file is missing or storage unreadable → the
					// downloaded flag is cleared. Record in DOWNLOADED state with the file present
					// → the flag is set; without the file → state becomes NONE.
					if (radio.audioCacheService.isDownloaded(url)) {
						CacheItem cacheItem = radio.audioCacheService.getCacheItem(url);
						if (cacheItem.downloaded) {
							if (!(cacheAvailable &&
									radio.audioCacheService != null &&
									cacheItem.fileName != null &&
									cacheItem.fileName.length() > 0 &&
									new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
								radio.audioCacheService.setDownloaded(url, false);
								changed = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							if (cacheAvailable &&
									radio.audioCacheService != null &&
									cacheItem.fileName != null &&
									cacheItem.fileName.length() > 0 &&
									new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
								radio.audioCacheService.setDownloaded(url, true);
							} else {
								radio.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
							}
							changed = true;
						}

						// Start queued downloads, and mark items that are no longer playing as stopped
						CacheItem.CacheState state = cacheItem.state;
						// Queued items start downloading only while connected, and only if they
						// are downloadable and not live streams.
						if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
							if (item.isDownloadable() && (!item.type.isLiveStream())) {
								radio.audioCacheService.downloadFile(item.uri);
							}
						} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
							// A PLAYING or STREAMING record on an item that is not the one
							// actually playing becomes STOPPED.
							if (!isPlayingThisPlaylist || (!isCurrentItem)) {
								radio.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
					}

					// Copy the player state to the current item
					if (isPlayingThisPlaylist && isCurrentItem) {
						// The current item's record follows the player: STREAMING or PLAYING while
						// playing, PAUSED while paused. Any other state leaves the record as it
						// is.
						if (radio.audioService.isPlaying()) {
							if (radio.audioService.isStreaming()) {
								radio.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
							} else {
								radio.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
							}
							changed = true;
						} else if (radio.audioService.isPaused()) {
							radio.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
							changed = true;
						}
					}
				}
			} else {
				// Without the audio service only the file checks run, and player states are left
				// alone.
				int size = radio.playlist.size();
				for (int i = 0; i < size; i++) {
					if (isCancelled()) break;

					AudioItem item = radio.playlist.getItem(i);
					if (item == null) continue;
					String url = item.uri;
					if (!radio.audioCacheService.isDownloaded(url)) continue;

					CacheItem cacheItem = radio.audioCacheService.getCacheItem(url);
					if (cacheItem.downloaded) {
						if (cacheAvailable &&
								radio.audioCacheService != null &&
								cacheItem.fileName != null &&
								cacheItem.fileName.length() > 0 &&
								new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists()) continue;
						radio.audioCacheService.setDownloaded(url, false);
					} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
						if (cacheAvailable &&
								radio.audioCacheService != null &&
								cacheItem.fileName != null &&
								cacheItem.fileName.length() > 0 &&
								new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
							radio.audioCacheService.setDownloaded(url, true);
						} else {
							radio.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
						}
					} else {
						continue;
					}
					changed = true;
				}
			}
			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object data) {
			// A cancelled task's result is ignored. Otherwise the result is unboxed from the
			// Boolean that doInBackground returned.
			if (isCancelled()) return;
			boolean changed = (Boolean)data;
			if (changed) {
				if (radio.recyclerView != null) {
					RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Binding and receiver registration are undone in onStop, and each guard keeps a repeated
	 * onStart from doing them twice.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Get some preferences
		playMode = PodcastPreferences.getPlayerType(this);

		// Start and bind the service
		if (!serviceBound && (!bindRequested)) {
			// BIND_AUTO_CREATE creates the service if it is not running. The START action and
			// player type 3 go with the bind intent.
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Hookup the notification receiver
		if (audioServiceReceiver == null) {
			// Receivers go through LocalBroadcastManager, so they get only broadcasts sent inside
			// this app's process.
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

		// Hookup the SetRingtoneService receiver
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Hookup the playlist manager receiver
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.Radio71303.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev396765.app385832.Radio71303.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev396765.app385832.Radio71303.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev396765.app385832.Radio71303.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev396765.app385832.Radio71303.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Runs with whatever service reference is still held; onStop unbinds but leaves
		// audioService set.
		updateNowPlayingUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists react: status EXPANDED runs the expansion again and SAVED reloads
		// with a 24-hour max age. Any other status does nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Radio71303_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000L);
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
	 * The track info layout is kept in trackInfoView for onPrepareDialog to fill. OK and cancel
	 * both clear showingTrackInfo so a recreated screen does not reopen it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case TRACK_INFO_DIALOG:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
				})
				.create();
			return dialog;
		case GETTING_TRACK_INFO_DIALOG:
			// The spinner dialog's cancel handler cancels the lookup and removes the dialog, so
			// the next showDialog builds a new one.
			dialog = new ProgressDialog(this);
			((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
			((ProgressDialog)dialog).setIndeterminate(true);
			((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
			});
			return dialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * The share item is pinned to the toolbar with its own icon. The refresh item is kept only
	 * when needRefreshAction is set, and refreshMenuItem is cleared otherwise.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu from XML.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Show the share action?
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

		// Remove Refresh action if not allowed
		if (needRefreshAction) {
			// Starts a spinner that was requested before the menu existed.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) startRefreshAnimation();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDestroy() {
		// cancel(true) lets the running lookup thread be interrupted. blinker.stop ends the blink
		// ticks and the service reference is dropped.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		if (blinker != null) blinker.stop();
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position is saved on every pause, so the list comes back to the same row.
		saveScrollPosition();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// onPause resets this flag to false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Save the current playlist
		if (playlistExpandable && (!Radio71303_PlaylistManager.isSaving(this))) {
			// Skipped while the manager is already saving, so two saves of the same file do not
			// overlap.
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind connections
		if (serviceBound || bindRequested) {
			// A bind whose connection never arrived is still released here, which is why
			// bindRequested is part of the test.
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// Unregister notification receiver
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister the ringtone receiver
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Unregister the playlist receiver
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Destroy music controls references
		if (timeCurrentView != null) timeCurrentView.removeCallbacks(progressUpdater);
		if (seekBar != null) seekBar.removeCallbacks(progressUpdater);
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * False for a null URL or for one equal to lastBadTrackHtml.
	 */
	private boolean isNewBadTrackHtml(String url) {
		return url != null && (!url.equals(lastBadTrackHtml));
	}

	/**
	 * Stores the request and asks the user. OK opens the system write-settings screen for this
	 * package with request code 50, which onActivityResult uses to resume. Cancel, the negative
	 * button or back clears the pending request.
	 */
	private void requestWriteSettings(final int requestCode, final int position) {
		pendingRequestCode = requestCode;
		pendingSoundType = position;
		DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
					startActivityForResult(intent, 50);
					break;
				default:
					pendingRequestCode = -1;
					pendingSoundType = -1;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingSoundType = -1;
			}
		};
		showMessageDialog(getString(R.string.write_settings_permission_request), dialogListener, cancelListener);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For code 50 the result code is not consulted; the permission is checked again, and the
		// sound is set only if a request is still pending.
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingSoundType != -1) {
					checkPermissionThenSetSound(pendingRequestCode, pendingSoundType);
				}
			} else {
				pendingRequestCode = -1;
				pendingSoundType = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Null or empty text is skipped.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();
		boolean handled = false;
		switch (id) {
			// With a track in the service, the text is "listening to" plus the title and, for
			// remote items, the URI. Otherwise it is built from our current item, and an empty
			// result falls back to the app name.
			case R.id.share:
				String text = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && (!trackTitle.equals(getString(R.string.no_track)))) {
						text = getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (audioItem.isRemote()) {
							if (text.length() > 0) text += " ";
							text += audioItem.uri;
						}
					}
				} else if (playlist != null && (playlist.getCurrentIndex() != -1)) {
					AudioItem audioItem = playlist.getCurrentItem();
					text = buildStatusText(audioItem);
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved first, so refreshPlaylistView returns to the same
				// row after the expansion.
				saveScrollPosition();
				expandPlaylist();

				// Log refresh event
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh", "Radio71303");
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
			case R.id.goto_current_track:
				// Always answers with the no_current_track message.
				String message = getString(R.string.no_current_track);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.repeat_mode_off:
				// The repeat items count as handled only with a list; without one they go on to
				// super.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_off:
				// The shuffle items leave handled false, so super.onOptionsItemSelected also
				// receives them.
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
		}
		if (handled) {
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Codes 1, 2 and 3 map to ringtone, notification and alarm; they match both the menu groups
	 * and the permission request codes. Without storage permission the result comes back later;
	 * with it the sound is set now and the pending fields are cleared.
	 */
	private void checkPermissionThenSetSound(final int requestCode, final int sound) {
		pendingRequestCode = requestCode;
		pendingSoundType = sound;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Reads pendingRequestCode rather than the argument, because the
							// button is pressed after this method has returned.
							ActivityCompat.requestPermissions(Radio71303.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
							break;
						default:
							pendingRequestCode = -1;
							pendingSoundType = -1;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingSoundType = -1;
					}
				};
				showMessageDialog(getString(R.string.file_save_permission_request), dialogListener, cancelListener);
			} else {
				// The result arrives in onRequestPermissionsResult
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permission is already held, so the sound is set right away and nothing is left
			// pending.
			switch (requestCode) {
			case 1:
				setSoundFromTrack(sound, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setSoundFromTrack(sound, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setSoundFromTrack(sound, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingSoundType = -1;
		}
	}

	private void setSoundFromTrack(int position, final int soundType) {
		// Checks run in order: storage mounted, list present, valid index, not a live stream, then
		// telephony for ringtones only. For example, a ringtone on a device without telephony
		// shows the wifi message, while notification and alarm proceed.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position): null;
				if (item == null) {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					return;
				}
				if (!item.type.isLiveStream()) {
					if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE) {
						// SetRingtoneService receives the item, the list's folder and the sound
						// type; its outcome is broadcast back to SetRingtoneReceiver.
						Intent intent = new Intent(Radio71303.this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
					Toast.LENGTH_LONG)
					.show();
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case TRACK_INFO_DIALOG:
			// Each section's heading, rule and text are shown or hidden together, depending on
			// whether its string has text.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle: getString(R.string.track_has_no_title));
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
				View shoutHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutHeading != null) shoutHeading.setVisibility(View.VISIBLE);
					if (shoutLine != null) shoutLine.setVisibility(View.VISIBLE);
					if (shoutText != null) {
						shoutText.setText(trackInfoShoutcast);
						shoutText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutHeading != null) shoutHeading.setVisibility(View.GONE);
					if (shoutLine != null) shoutLine.setVisibility(View.GONE);
					if (shoutText != null) shoutText.setVisibility(View.GONE);
				}
				View descHeading = trackInfoView.findViewById(R.id.description_heading);
				View descLine = trackInfoView.findViewById(R.id.description_line);
				TextView descText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descHeading != null) descHeading.setVisibility(View.VISIBLE);
					if (descLine != null) descLine.setVisibility(View.VISIBLE);
					if (descText != null) {
						descText.setText(trackInfoDescription);
						descText.setVisibility(View.VISIBLE);

						// Restore the saved scroll position of the track info window
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the dialog has laid out its content;
							// an earlier scroll would be clamped.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descHeading != null) descHeading.setVisibility(View.GONE);
					if (descLine != null) descLine.setVisibility(View.GONE);
					if (descText != null) descText.setVisibility(View.GONE);
				}
			}
			break;
		case GETTING_TRACK_INFO_DIALOG:
			// Start fetching the track info
			AudioItem audioItem = pendingTrackInfoItem;
			// Live streams get a Shoutcast lookup unless their URI equals lastBadTrackHtml. Assets
			// are read through a file descriptor, and anything else is read by URI.
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					if (isNewBadTrackHtml(audioItem.uri)) {
						pendingTrackInfoItem = audioItem;
						Radio71303StreamInfoListener streamInfoListener = new Radio71303StreamInfoListener(this, audioItem);
						ShoutcastInfoTask streamTask = new ShoutcastInfoTask(streamInfoListener);
						trackInfoTask = streamTask;
						streamTask.execute(audioItem.uri);
					} else {
						showTrackInfo(audioItem, StreamInfo.empty());
					}
				} else {
					pendingTrackInfoItem = audioItem;
					Radio71303AssetInfoListener assetInfoListener = new Radio71303AssetInfoListener(this, audioItem);
					if (audioItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(assetInfoListener);
						trackInfoTask = assetInfoTask;
						try {
							String filename = audioItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							// For example, folder "audio" and URI "a.mp3" open "audio/a.mp3"; with
							// no folder the URI is used alone.
							if (folder != null && (!"".equals(folder))) filename = folder + "/" + filename;
							AssetFileDescriptor afd = getAssets().openFd(filename);
							assetInfoTask.execute(afd);
						} catch (IOException e) {
							// If the asset cannot be opened, the lookup state is cleared and an
							// error runnable is posted to the main thread.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Radio71303AssetErrorRunnable(this, audioItem));
							}
						}
					} else {
						StreamInfoTask streamInfoTask = new StreamInfoTask(assetInfoListener);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(audioItem.uri);
					}
				}
			} else {
				// A null item gets a main-thread runnable and an analytics event, and no lookup
				// starts.
				if (handler != null) handler.post(new Radio71303NoItemRunnable(this));
				// Update analytics data
				Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
			}
			break;
		}
	}

	/**
	 * The same listener serves both buttons, which is why the callers switch on which.
	 */
	private void showMessageDialog(String message, DialogInterface.OnClickListener dialogListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, dialogListener).setNegativeButton(android.R.string.cancel, dialogListener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The scroll offset is read from the live view only while the dialog shows; otherwise
		// TrackInfoScrollY is not written and onCreate reads 0.
		if (pendingTrackInfoItem != null) savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		savedInstanceState.putString("LastBad7Html", lastBadTrackHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// PLAYLIST MANAGER EVENT PROCESSING CODE
	////////////////////////////////////////////////////////////////////////////////////////////////

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean samePlaylist = true;
			if ("com.mivorio.dev396765.app385832.Radio71303.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// samePlaylist becomes false when there is no service or the service holds a
				// different list; a service with no list counts as the same.
				if (audioService == null
						|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
					samePlaylist = false;
				}

				// Get the repeat and shuffle modes
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// A loaded list always starts with repeat OFF, while shuffle comes from
				// getPlaylistMode.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// Configure the reloaded playlist
				Playlist loadedPlaylist = Radio71303_PlaylistManager.getCurrentPlaylist();
				// The loaded list replaces ours before the service sync, so syncServicePlaylist
				// compares against the new list.
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					// The list is saved straight after loading, through the same
					// setCurrentPlaylist handoff.
					savePlaylist();

					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlayingUi();

					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) blinker.start();
					}
				}
			} else if ("com.mivorio.dev396765.app385832.Radio71303.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// If nothing could be loaded, the list is rebuilt from resources by expansion.
				expandPlaylist();
			} else if ("com.mivorio.dev396765.app385832.Radio71303.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like a load, but without a save here, because expandPlaylist already
				// asked the manager to save after expanding. The spinner stops even when no list
				// came back.
				if (audioService == null
						|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
					samePlaylist = false;
				}

				// Get the repeat and shuffle modes
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// Configure the reloaded playlist
				Playlist loadedPlaylist = Radio71303_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();

					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev396765.app385832.Radio71303.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING stops the spinner. valueOf throws if the status name is not
				// a PlaylistStatus constant.
				String statusName = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					}
				}
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// TRACK INFO CODE
	////////////////////////////////////////////////////////////////////////////////////////////////

	void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
		// The finished lookup is cleared at once, so cancel and onDestroy do not act on it. The
		// dialog work is posted through handler so it runs on the main thread.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(GETTING_TRACK_INFO_DIALOG);
				// empty() is compared by identity. For example, item "Station" with song "Song"
				// gives "Station", two line breaks, then "Song".
				if (streamInfo != null && streamInfo != StreamInfo.empty()) {
					String newline = System.getProperty("line.separator");
					trackInfoTitle = audioItem.title;
					if (streamInfo.getSongTitle().length() > 0) {
						trackInfoTitle += newline + newline + streamInfo.getSongTitle();
					}
					StringBuilder shoutcast = new StringBuilder();
					// A non-zero status reads as online. Listener counts, peak, maximum and
					// bitrate follow on separate lines.
					shoutcast.append(getString(streamInfo.status != 0 ? R.string.metadata_status_online: R.string.metadata_status_offline));
					shoutcast.append(newline);
					shoutcast.append(getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners));
					shoutcast.append(newline);
					shoutcast.append(getString(R.string.metadata_peak_listeners, streamInfo.peakListeners));
					shoutcast.append(newline);
					shoutcast.append(getString(R.string.metadata_max_listeners, streamInfo.maxListeners));
					shoutcast.append(newline);
					shoutcast.append(getString(R.string.metadata_bitrate, streamInfo.bitrate));
					trackInfoShoutcast = shoutcast.toString();
				} else {
					trackInfoTitle = audioItem.title;
					trackInfoShoutcast = "";
				}
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				// Artist, album and year are blanked, the item's description is shown, and the
				// scroll resets to the top.
				trackInfoDescription = audioItem.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;

				showDialog(TRACK_INFO_DIALOG);
				// Update analytics data
				Analytics.trackEvent("Radio", "Show Track Info",
						isNewBadTrackHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
			}
		});
	}

	private String buildStatusText(AudioItem item) {
		// Example: title "Song", artist "A", year "1999" and no album give "Song (A, 1999)". A
		// stream URL is added after one space. With no title, the URL alone is used. A non-empty
		// result is formatted through listening_to; with neither it is an empty string.
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist, album = item.album, year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) title += ", " + album;
						if (hasYear) title += ", " + year;
					} else {
						if (hasAlbum) {
							title += album;
							if (hasYear) title += ", " + year;
						} else {
							if (hasYear) title += year;
						}
					}
					title += ")";
				}
				if (item.isRemote()) {
					if (title.length() > 0) title += " ";
					title += item.uri;
				}
				text = title;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Codes 1 to 3 match the requests from checkPermissionThenSetSound, and empty result arrays
	 * mean the request was cancelled. The pending fields are cleared for every code, including
	 * codes passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		// If request is cancelled, the result arrays are empty.
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSoundFromTrack(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSoundFromTrack(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSoundFromTrack(pendingSoundType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingSoundType = -1;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		// A position of -1 goes to super without matching any group.
		if (position != -1) {
			AudioItem audioItem;
			Intent intent = null;
			switch (item.getGroupId()) {
			case 1:
				// Each sound entry first needs write-settings access, then storage permission
				// through checkPermissionThenSetSound.
				if (canSetRingtone) {
					if (canWriteSettings()) {
						checkPermissionThenSetSound(1, position);
					} else {
						requestWriteSettings(1, position);
					}
				}
				break;
			case 2:
				if (canSetNotificationSound) {
					if (canWriteSettings()) {
						checkPermissionThenSetSound(2, position);
					} else {
						requestWriteSettings(2, position);
					}
				}
				break;
			case 3:
				if (canSetAlarmSound) {
					if (canWriteSettings()) {
						checkPermissionThenSetSound(3, position);
					} else {
						requestWriteSettings(3, position);
					}
				}
				break;
			case 4:
				if (canShare) {
					// Builds share text from the chosen row, falling back to the app name when the
					// row has no title or URI.
					String text = "";
					if (playlist != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null) {
							text = buildStatusText(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) startActivity(intent);
				}
				break;
			case GET_INFO_FOR_ITEM:
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Storing the item before showDialog lets onPrepareDialog pick it up and
						// start the lookup.
						pendingTrackInfoItem = audioItem;
						showDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
				break;
			case 11:	// Download, then play
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// The download request code and the one for the nested reload
						// PendingIntent come from separate RequestCodes.next calls, so the two
						// PendingIntents stay distinct. The play intent carries the track index,
						// player type, list id, manager prefix and title.
						int downloadRequestCode = RequestCodes.next();
						Playlist list = playlist;
						String title = audioItem.title;

						// Intent that plays the item once it is downloaded
						Intent playIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
						if (list != null) {
							playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", list.id);
						}
						playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX", Radio71303_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", title);
						}
						Intent loadIntent = Radio71303_PlaylistManager.createLoadIntent(this, "Radio71303_playlist.json");
						playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent playAction = PendingIntent.getService(this, downloadRequestCode, playIntent, 0);
						if (playAction != null) {
							// A bound cache service is called directly; otherwise the service is
							// started with a DOWNLOAD intent carrying the same autoplay
							// PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, playAction);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", playAction);
								startService(downloadIntent);
							}
							// Log play event
							getEventName();
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Radio", "Play", "Radio71303");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:	// Download to the cache
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Download without autoplay, through the bound service or through an
						// intent when it is not bound.
						if (audioCacheService == null) {
							Intent downloadIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							audioCacheService.downloadFile(audioItem.uri);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; without it nothing happens.
				if (playlist != null && audioCacheService != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				// Both groups start the row's track the same way and log a play event.
				playTrack(position);

				// Log play event
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio71303");
				break;
			// Pause and stop act only when this row is the current item of the list the service is
			// playing.
			case 16:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					// Resets the stored progress of the row to 0, stopping playback first when the
					// row is the one playing, and redraws the rows when anything changed.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
						if (audioCacheService != null) audioCacheService.setProgress(playlist.getUri(position), 0);
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;
			// Deletes through the bound cache service, or by a DELETE intent when it is not bound.
			case 19:	// Delete from the cache
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						} else {
							audioCacheService.deleteFile(audioItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			// Every handled group, including ones whose guards skipped the action, reports the
			// selection as consumed.
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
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

}
