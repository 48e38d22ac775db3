/*
 * Runs a radio station screen that lists tracks, plays them through a bound audio service and
 * offers per-track actions such as track info, sharing, downloads and setting a track as a
 * ringtone, notification or alarm sound. The playlist comes either straight from string-array
 * resources or from a playlist manager service that loads, expands and saves it as JSON and
 * announces the result by local broadcast. The activity keeps its own playlist copy and swaps in
 * the service's instance when the two are the same playlist, so the list and the player share the
 * current index and state. The service is bound and the broadcast receivers registered in onStart
 * and torn down in onStop. Service broadcasts and a one-second progress runnable keep the title,
 * time text, seek bar and play/pause buttons current. Permission requests for storage and system
 * settings carry the pending sound type and track position in two fields between dialogs and
 * result callbacks.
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
 * The activity is its own click listener for the player buttons and its own track-click and
 * context-menu listener for the list adapter, so every user action arrives at a method of this
 * class.
 */
public class Radio71304 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener
{
	/**
	 * The layout manager is kept so saveListPosition and restoreListPosition can read and set the
	 * first visible row.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Static data fields.
	private static boolean firstLaunch = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the "material" parent can be
	 * reached from this activity.
	 */
	private static ParentChecker themeChecker = new ParentChecker();

	// Instance data fields.
	private AudioService audioService;
	/**
	 * Set to true in cacheConnection.onServiceConnected and back to false when that connection
	 * drops.
	 */
	private boolean cacheBound;
	/**
	 * Stays null until cacheConnection connects; until then the download, queue and delete menu
	 * actions send intents to AudioCacheService instead of calling it directly.
	 */
	private AudioCacheService cacheService;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Vertical scroll of the track-info dialog, saved from its scroll view in onSaveInstanceState
	 * and reapplied by a posted scrollTo when dialog 2 is prepared.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo* strings are filled by showTrackInfo and read by onPrepareDialog; a null or
	 * empty value hides that section's heading, divider and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being fetched; set before showDialog(3), cleared when the fetch
	 * finishes or is cancelled, and saved as a parcelable so a recreated activity knows a fetch
	 * was pending.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * The running info fetch, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * A stream URI compared by isNotLastBadHtml; a live stream whose URI equals it gets empty info
	 * without a network fetch. It is volatile because it may be read off the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a playlist that must be expanded by the playlist
	 * manager rather than built directly.
	 */
	private boolean playlistExpandable;
	/**
	 * Requests playing track 0 once the service and playlist are both ready; cleared after use.
	 */
	private boolean autoPlayFirst;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingConfig;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Replaced by the audio service's own instance when isSameAs matches, so index and mode
	 * changes made here show up in the player.
	 */
	private Playlist playlist;	// This is our copy of the playlist.
	/**
	 * Dropped when the cache service disconnects.
	 */
	private AudioCache pendingTask;
	private Toast toast = null;
	/**
	 * -1 means the theme id has not been looked up yet; onCreate fills it from AppUtils.
	 */
	int themeId = -1;
	private int toolbarColor;
	/**
	 * Both colors start as a translucent white and are replaced by applyToolbarColor from the
	 * toolbar theme or the palette swatch.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	/**
	 * serviceBound is true only between onServiceConnected and a disconnect or unbind;
	 * bindingPending covers the gap after bindService, so onStart does not bind twice and onStop
	 * unbinds in either state.
	 */
	private boolean serviceBound = false;
	private boolean bindingPending = false;
	/**
	 * needRefreshAction decides whether the options menu keeps the refresh item;
	 * startProgressWhenReady remembers a spinner request made before that menu item existed.
	 */
	private boolean needRefreshAction;
	private boolean startProgressWhenReady;
	/**
	 * Null while the menu has not been created or has no refresh action; the spinner methods test
	 * it.
	 */
	private MenuItem refreshMenuItem;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * The last text passed to setTrackTitle, saved across recreation and compared with the
	 * no_track string to decide whether a stop should blank the title.
	 */
	private String statusText;
	/**
	 * These flags gate both which context-menu entries are added and whether the matching handlers
	 * act.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean showShareAction = true;
	private boolean shareAllowed = true;
	/**
	 * True while the track-info dialog (id 2) is meant to be visible; its OK and cancel handlers
	 * reset it.
	 */
	boolean showingTrackInfo;
	/**
	 * -1 means no request is pending; otherwise these hold the sound type (1, 2 or 3) and track
	 * position across the permission dialogs and result callbacks.
	 */
	private int pendingPermissionCode = -1;
	private int pendingPermissionPosition = -1;
	/**
	 * Flipped on each blink tick to alternate the time text between visible and invisible.
	 */
	private boolean titleBlinkVisible = false;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * Created on the thread that constructs the activity, so runnables posted to it run on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * -1 means nothing to auto-play; onCreate sets it from the "AutoPlayTrack" intent extra only
	 * on a fresh start.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Refreshed from PodcastPreferences each time the activity starts.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// Blinks the current time while playback is paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// Each tick flips the time view; with titleBlinkVisible starting false, the first tick
			// hides the text and sets the flag, the second shows it again, and so on until
			// blinker.stop() is called and the view is forced visible.
			if (currentTimeView != null)
			{
				if (titleBlinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	// =========================================================================
	//
	//     I n n e r   C l a s s e s
	//
	// =========================================================================

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Registered with the local broadcast manager in onStart and unregistered in onStop, so
	 * updates only arrive while the activity is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts about a playlist other than this screen's are ignored, so playback
			// started elsewhere does not change these controls.
			if (!isPlayingThisPlaylist())
			{
				return;
			}
			if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
				intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
				// A missing or unrecognised state name makes Enum.valueOf throw, so the service
				// must always send a PlaybackState name.
				switch (AudioService.PlaybackState.valueOf(stateName))
				{
					// Preparing shows the pause button, stops any pause blinking and resets the
					// seek bar and time to the start of the track.
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Stopped:
					{
						// onStop nulls seekBar, so it is looked up again here before being reset.
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayButtons(false);
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is blanked on stop unless it already shows the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}
					case Playing:
					{
						updateNowPlaying();
						updatePlayButtons(true);
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					}
					// Paused keeps the last position on screen and starts the blinker that flashes
					// the time.
					case Paused:
					{
						updatePlayButtons(false);
						if (blinker != null)
						{
							blinker.start();
						}
						break;
					}
					default:
					{
						break;
					}
				}
				// Every state change redraws the rows so per-track playing or paused indicators
				// follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action))
			{
				// The same position value drives the seek bar progress and the formatted time, so
				// both use the service's units; without a seek bar only the time text changes.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title;
				title = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track string; a non-empty text that arrives while
				// the service is stopped blanks the title instead, unless the title already shows
				// no_track.
				if (title == null || title.length() == 0)
				{
					title = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					// The player is stopped, so clear the displayed title.
					title = "";
				}
				setTrackTitle(title);
			}
			else if ("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action))
			{
				// Errors replace the track title; a broadcast without a message leaves the title
				// unchanged.
				String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Receives the playlist manager's results; the loaded or expanded playlist itself is read from
	 * Radio71304_PlaylistManager's static accessor, not from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev396765.app385832.Radio71304.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean copyTrackInfo;
				Playlist.RepeatMode defaultRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode defaultShuffleMode = getPlayMode();

				copyTrackInfo = false;
				// Decided before the local copy is replaced: the service should take the new
				// playlist only if it has none or is playing the copy this screen had.
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
				{
					copyTrackInfo = true;
				}

				Playlist fromService = Radio71304_PlaylistManager.getCurrentPlaylist();

				if (fromService != null)
				{
					playlist = fromService;

					// Loaded playlists always start with repeat off and the shuffle mode saved in
					// preferences, whatever the stored file held.
					playlist.repeatMode = defaultRepeatMode;
					playlist.shuffleMode = defaultShuffleMode;

					// Callers assign the field first, so syncServicePlaylist receives the same
					// object that the playlist field now holds.
					syncServicePlaylist(playlist);

					refreshList();
					// After a load the playlist is written back through the manager so the JSON
					// file reflects the reset modes.
					savePlaylist();
					if (copyTrackInfo)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();

					// If the service was already paused on this playlist, the blinking time
					// resumes, just as in onServiceConnected.
					if (audioService != null && isPlayingThisPlaylist())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (blinker != null)
							{
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev396765.app385832.Radio71304.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A failed load falls back to expanding the playlist from the resource arrays,
				// which also starts the refresh spinner.
				refreshPlaylist();
			}
			else if ("com.mivorio.dev396765.app385832.Radio71304.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Handled like a load, except there is no save here because refreshPlaylist
				// already asked the manager to save after expanding, and the spinner stops even
				// when no playlist was published.
				boolean copyTrackInfo;
				Playlist.RepeatMode defaultRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode defaultShuffleMode = getPlayMode();

				copyTrackInfo = false;
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
				{
					copyTrackInfo = true;
				}

				Playlist fromService = Radio71304_PlaylistManager.getCurrentPlaylist();

				if (fromService != null)
				{
					playlist = fromService;

					playlist.repeatMode = defaultRepeatMode;
					playlist.shuffleMode = defaultShuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					if (copyTrackInfo)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshSpinner();
			}
			else if ("com.mivorio.dev396765.app385832.Radio71304.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev396765.app385832.Radio71304.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only ERROR_EXPANDING needs action here, to stop the spinner started by
				// refreshPlaylist; a status name that is not a PlaylistStatus constant makes
				// valueOf throw.
				String status = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshSpinner();
							break;
						}
						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	// -------------------------------------------------------------------------
	//  This private service connection can bind to the audio service.
	// -------------------------------------------------------------------------
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder holds a reference to the service.
			ServiceBinder binder = (ServiceBinder)service;
			// The reference obtained from the binder may be null, which is why each later step
			// checks audioService again.
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			updateNowPlaying();

			if (audioService != null && isPlayingThisPlaylist())
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (blinker != null)
					{
						blinker.start();
					}
				}
			}

			// Three cases: the service has no playlist or an empty one and takes ours; it holds
			// the same playlist and ours is replaced by its instance, with the adapter repointed;
			// or it holds a different playlist, which is left alone.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSameAs(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(false);

					// Make sure the recycler adapter is showing the playlist from the service.
					TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// Pending auto-play waits for this callback because playTrack needs a bound
				// service; an explicit track index wins over autoPlayFirst, and both are cleared
				// so it happens only once.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst)
				{
					playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	// -------------------------------------------------------------------------
	//  This private service connection can bind to the audio cache service.
	// -------------------------------------------------------------------------
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder holds a reference to the service.
			ServiceBinder binder = (ServiceBinder)service;
			// The cache service is told which cache file is current and asked to merge the
			// screen's own cache file into it.
			cacheService = (AudioCacheService) binder.serviceRef.get();

			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.requestMergeAndDelete("Radio71304_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Losing the cache service also drops any pending cache task.
			cacheBound = false;
			pendingTask = null;
		}
	};

	// =========================================================================
	//
	//     O v e r r i d d e n   P u b l i c   M e t h o d s
	//
	// =========================================================================

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Order matters here: the controls stub is inflated before the buttons are looked up,
		// state is restored before the playlist source is chosen, and the playlist is built or
		// requested before the ad and toolbar colors are applied.
		Intent intent;
		boolean trackInfoPending;

		super.onCreate(savedInstanceState);

		// Get a broadcast manager so we can receive broadcasts from the services.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Get the layout parameters and view of the recycler.
		setToolbarTitle(R.string.Radio71304_activity_title);
		// The radio controls layout replaces the stub; with NO_ID as inflated id the inflated root
		// keeps the id from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View stubView = stub.inflate();
			if (stubView == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		// Each button is looked up only if not already known and wired only if the layout contains
		// it.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Get the accent color.
		if (themeId == -1)
		{
			themeId = AppUtils.getThemeId(this);
		}

		// trackInfoPending is true when the info dialog was showing or a fetch was still running
		// when the state was saved.
		if (savedInstanceState != null)
		{
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			// These keys must match the ones written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null)
			{
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}

		intent = getIntent();
		if (intent != null)
		{
			// Auto-play is taken from the intent only on a fresh start, so a rotation does not
			// restart the track.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// While the manager is already loading or expanding, no new request is sent; the result
		// will arrive through PlaylistManagerReceiver.
		if (Radio71304_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (savedInstanceState == null)
			{
				// On a fresh start the expandable flag is still computed so the refresh action
				// appears; after recreation the saved values are kept.
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio71304_track_types, R.array.Radio71304_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio71304_PlaylistManager.isExpanding(this))
			{
				startRefreshSpinner();
			}
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio71304_track_types, R.array.Radio71304_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// A normal start passes a one-day maximum age to the manager; when a track-info
				// dialog is showing or pending, 0 is passed instead.
				loadPlaylist((!showingTrackInfo && !trackInfoPending) ? DateUtils.DAY_IN_MILLIS : 0);
			}
			else
			{
				// A playlist that needs no expansion is built directly from the files, titles,
				// descriptions and types arrays, with repeat off and the saved shuffle mode.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Radio71304/radio_playlist_51";
				Playlist.PlaylistBuilder arrayBuilder = builder.fromResources(this, R.array.Radio71304_track_files, R.array.Radio71304_track_titles, R.array.Radio71304_track_descriptions, R.array.Radio71304_track_types);
				arrayBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				arrayBuilder.shuffleMode = getPlayMode();
				arrayBuilder.repeatMode = Playlist.RepeatMode.OFF;
				arrayBuilder.ownerClassName = this.getClass().getName();
				playlist = arrayBuilder.build();
				refreshList();
			}
		}

		// Change volume control to audio.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Get the ad view and load an ad.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Get the display rotation.
		WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// The rotation at creation time is kept in displayRotation.
		Display display = manager.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 tells applyToolbarColor to take the primary color from the toolbar theme until a
		// palette swatch arrives.
		applyToolbarColor(-1);
	}

	@Override
	public void onStart()
	{
		// Binding and receiver registration are undone in onStop, so each start creates fresh
		// receivers and a new binding.
		super.onStart();

		// Get the player type.
		playerType = PodcastPreferences.getPlayerType(this);

		// Connect to the audio service.
		if (!serviceBound && !bindingPending)
		{
			// bindingPending is set before bindService so onStop can unbind even if the connection
			// callback has not yet arrived.
			bindingPending = true;
			Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		// Set a broadcast receiver to receive updates from the audio service.
		if (audioReceiver == null)
		{
			// The audio receiver covers the five service actions handled in AudioServiceReceiver.
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		// Set a broadcast receiver to receive updates from the service that sets ringtones.
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Set a broadcast receiver to receive updates from the playlist manager service.
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.Radio71304.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev396765.app385832.Radio71304.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev396765.app385832.Radio71304.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev396765.app385832.Radio71304.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev396765.app385832.Radio71304.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Initialize now playing information.
		updateNowPlaying();
	}

	@Override
	public void onPause()
	{
		// Save the recycler's scroll position.
		super.onPause();
		// The scroll position and current track are stored each time the activity leaves the
		// foreground.
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// The playlist is saved only when it came from the manager and the manager is not already
		// saving or expanding it.
		if (playlistExpandable && !Radio71304_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding covers a binding that is still pending as well as a connected one.
		if (serviceBound || bindingPending)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindingPending = false;
		}
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The cached views are dropped so later calls look them up again; with trackTitleView
		// null, the next updateNowPlaying rewrites the title.
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
		// The time is forced visible so a stop during a blink does not leave it hidden.
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
		if (currentTimeView != null)
		{
			// Stops the one-second progress loop posted on the time view.
			currentTimeView.removeCallbacks(progressUpdater);
		}
	}

	@Override
	public void onDestroy()
	{
		// A running info fetch is cancelled so its callback does not try to show a dialog for a
		// destroyed activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		// Clean up service reference.
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Scroll position is read from the dialog only while it is showing; otherwise the last
		// known value is saved.
		super.onSaveInstanceState(outState);
		if (gettingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// it.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater;
		MenuItem item;

		// Inflate the menu for the main list screen. The parameter is the menu resource ID.
		inflater = getMenuInflater();
		// The share item is forced into the action bar with its own icon when sharing is shown,
		// and removed otherwise.
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction)
		{
			item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			// The refresh item is kept so the spinner can be started or stopped; a request made
			// before the menu existed is honoured now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshSpinner();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The inflater is passed on to the base class's three-argument overload.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items left unhandled here fall through to the base class.
		boolean handled = false;
		switch (item.getItemId())
		{
			// Repeat changes need a playlist; without one the item passes to the base class.
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				// Shuffle items report false, so after the mode changes the base class still
				// receives the item.
				handled = false;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			// Stop is sent as a service intent using the action string the service provides.
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent;
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			// This screen always answers go-to-current-track with a no-current-track toast.
			case R.id.goto_current_track:
			{
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			// Share text prefers the service's now-playing text, then a description of the
			// playlist's current item, and finally the app name.
			case R.id.share:
			{
				Intent intent;
				String shareText;
				shareText = "";
				if (audioService != null && audioService.hasTrack())
				{
					shareText = audioService.getNowPlayingText();
					// For example, a now-playing text of "Jazz FM" becomes the listening_to string
					// with "Jazz FM" inserted, and a remote current item then gets its URI
					// appended after a space.
					if (shareText == null || (shareText != null && (shareText.length() == 0 || shareText.equals(getString(R.string.no_track)))))
					{
						shareText = "";
					}
					else
					{
						shareText = getString(R.string.listening_to, shareText);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (shareText.length() > 0)
						{
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				}
				else
				{
					// Without a service track, the playlist's current item is described only when
					// an item is selected.
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						shareText = describeItem(currentItem);
					}
				}
				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.refresh:
			{
				// The list position is saved first because the refresh replaces the adapter's
				// playlist and then restores the saved position.
				saveListPosition();
				refreshPlaylist();
				String eventName = getEventName();
				String screenName = getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh", "Radio71304");
				Analytics.trackEvent("Radio", "Refresh", null);
				handled = true;
				break;
			}
			default:
			{
				break;
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Every track context menu entry carries the track position as its item id, as added in
		// onCreateTrackContextMenu. An id of -1 is left to the superclass.
		int index = item.getItemId();
		if (index == -1)
		{
			return super.onContextItemSelected(item);
		}
		Intent intent;

		// The group id chooses the action; onCreateTrackContextMenu in this class adds groups 1,
		// 2, 3, 4 and 6, all with the track position as item id.
		switch (item.getGroupId())
		{
			case 1:
			{
				// Setting a system sound needs the write-settings permission first; with it
				// granted, setAsSoundWithPermission then checks storage permission.
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
					{
						setAsSoundWithPermission(1, index);
					}
					else
					{
						// Without write-settings permission a dialog explains it and opens the
						// system screen; onActivityResult with code 50 resumes the request.
						requestWriteSettingsPermission(1, index);
					}
				}
				break;
			}
			case 2:
			{
				if (notificationAllowed)
				{
					if (canWriteSettings())
					{
						setAsSoundWithPermission(2, index);
					}
					else
					{
						requestWriteSettingsPermission(2, index);
					}
				}
				break;
			}
			case 3:
			{
				if (alarmAllowed)
				{
					if (canWriteSettings())
					{
						setAsSoundWithPermission(3, index);
					}
					else
					{
						requestWriteSettingsPermission(3, index);
					}
				}
				break;
			}
			case 4:
			{
				// Track sharing uses describeItem and falls back to the app name when the item has
				// neither title nor URI.
				if (shareAllowed)
				{
					AudioItem track;
					intent = null;
					if (playlist != null)
					{
						track = playlist.getItem(index);
						if (track != null)
						{
							String shareText = describeItem(track);
							if (shareText.length() == 0)
							{
								shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			}
			case 6:
			{
				// Track info.
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(index);
					if (track != null)
					{
						// The item is stored before showing the progress dialog because
						// onPrepareDialog for id 3 reads it to start the fetch.
						gettingTrackInfoItem = track;
						showDialog(3);
					}
				}
				break;
			}
			case 11:
			{
				// Download and play when done.
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(index);
					// Only downloadable items that are not live streams can be downloaded.
					if (track != null && track.isDownloadable() && track.type.isLiveStream() == false)
					{
						// Each pending intent gets a fresh request code so an equal play intent
						// for another track does not reuse an earlier PendingIntent.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = track.title;
						// The play request is built now but fired later by the cache service as a
						// PendingIntent once the download completes, with the playlist id and a
						// load intent so the manager can supply the playlist.
						Intent service = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY", null, this, AudioService.class);
						service.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", index);
						service.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null)
						{
							service.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						service.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX", Radio71304_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							service.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", title);
						}
						Intent loadPlaylistService = Radio71304_PlaylistManager.createLoadIntent(this, "Radio71304_playlist.json");
						service.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistService, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, service, 0);
						if (pendingIntent != null)
						{
							// When bound, the cache service is called directly; otherwise an
							// explicit DOWNLOAD intent with AUTOPLAY true carries the same pending
							// intent.
							if (cacheService != null)
							{
								cacheService.download(track.uri, false, true, pendingIntent);
							}
							else
							{
								intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", track.uri);
								intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}
							String eventName = getEventName();
							String screenName = getActivityTitleForAnalytics();
							Analytics.trackEvent("Radio", "Play", "Radio71304");
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12:
			{
				// Queue a download.
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(index);
					if (track != null && track.isDownloadable() && track.type.isLiveStream() == false)
					{
						// A queued download uses the same bound-or-intent choice, with AUTOPLAY
						// false.
						if (cacheService != null)
						{
							cacheService.downloadFile(track.uri);
						}
						else
						{
							intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", track.uri);
							intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			case 13:
			{
				// Cancel a download.
				if (playlist != null && cacheService != null)
				{
					// Cancelling needs the bound cache service; without it nothing happens.
					AudioItem track = playlist.getItem(index);
					if (track != null)
					{
						cacheService.cancelDownload(track.uri);
					}
				}
				break;
			}
			case 14:
			case 15:
			{
				// Groups 14 and 15 both play the chosen track.
				playTrack(index);
				String eventName = getEventName();
				String screenName = getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio71304");
				break;
			}
			case 16:
			{
				// Pause, if this track of this playlist is the one playing.
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					// Pause and stop act only when this playlist is the one the service holds and
					// the chosen track is its current one.
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case 17:
			{
				// Stop, if this track of this playlist is the one playing.
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case 18:
			{
				// Clear the playback progress.
				if (audioService != null && playlist != null)
				{
					// For the current track of the playing playlist, playback stops before its
					// saved progress is reset to 0; for any other track only the cache progress is
					// reset. The list is redrawn only when something changed.
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();

						if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(index), 0);
						}
						changed = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getUri(index), 0);
						changed = true;
					}
					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19:
			{
				// Delete the cached file.
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(index);
					if (track != null)
					{
						// Deleting a cached file goes through the bound service when available,
						// otherwise through a DELETE intent.
						if (cacheService == null)
						{
							intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", track.uri);
							startService(intent);
						}
						else
						{
							cacheService.deleteFile(track.uri);
						}
					}
				}
				break;
			}
			default:
			{
				return super.onContextItemSelected(item);
			}
		}
		// Every handled group reports true, even when its guards skipped the action.
		return true;
	}

	@Override
	protected void onPrepareDialog (int id, Dialog dialog)
	{
		// Dialog 2 fills the track-info view from the trackInfo* fields; dialog 3 starts the fetch
		// that will later open dialog 2.
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case 2:
			{
				// Track info.
				if (showingTrackInfo && trackInfoView != null)
				{
					// An empty title is shown as the track_has_no_title string rather than left
					// blank.
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						String text;
						if (trackInfoTitle == null || trackInfoTitle.length() == 0)
						{
							text = getString(R.string.track_has_no_title);
						}
						else
						{
							text = trackInfoTitle;
						}
						textView.setText(text);
					}

					// Hide, show, or populate artist information.
					final View artistHeadingLine = trackInfoView.findViewById(R.id.artist_heading);
					final View artistLine = trackInfoView.findViewById(R.id.artist_line);
					final TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					// Each section follows the same rule: an empty value hides its heading,
					// divider and text, a non-empty one shows all three and sets the text.
					if (trackInfoArtist == null || trackInfoArtist.length() == 0)
					{
						if (artistHeadingLine != null)
						{
							artistHeadingLine.setVisibility(View.GONE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}
						if (artistTextView != null)
						{
							artistTextView.setVisibility(View.GONE);
						}
					}
					else
					{
						if (artistHeadingLine != null)
						{
							artistHeadingLine.setVisibility(View.VISIBLE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null)
						{
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}

					// Hide, show, or populate album information.
					final View albumHeadingLine = trackInfoView.findViewById(R.id.album_heading);
					final View albumLine = trackInfoView.findViewById(R.id.album_line);
					final TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum == null || trackInfoAlbum.length() == 0)
					{
						if (albumHeadingLine != null)
						{
							albumHeadingLine.setVisibility(View.GONE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}
						if (albumTextView != null)
						{
							albumTextView.setVisibility(View.GONE);
						}
					}
					else
					{
						if (albumHeadingLine != null)
						{
							albumHeadingLine.setVisibility(View.VISIBLE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null)
						{
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}

					// Hide, show, or populate year information.
					final View yearHeadingLine = trackInfoView.findViewById(R.id.year_heading);
					final View yearLine = trackInfoView.findViewById(R.id.year_line);
					final TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear == null || trackInfoYear.length() == 0)
					{
						if (yearHeadingLine != null)
						{
							yearHeadingLine.setVisibility(View.GONE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}
						if (yearTextView != null)
						{
							yearTextView.setVisibility(View.GONE);
						}
					}
					else
					{
						if (yearHeadingLine != null)
						{
							yearHeadingLine.setVisibility(View.VISIBLE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearTextView!= null)
						{
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}

					// Hide, show, or populate stream status information.
					final View shoutcastHeadingLine = trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0)
					{
						if (shoutcastHeadingLine != null)
						{
							shoutcastHeadingLine.setVisibility(View.GONE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null)
						{
							shoutcastTextView.setVisibility(View.GONE);
						}
					}
					else
					{
						if (shoutcastHeadingLine != null)
						{
							shoutcastHeadingLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null)
						{
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}

					// Hide, show, or populate description information.
					final View descriptionHeadingLine = trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription == null || trackInfoDescription.length() == 0)
					{
						if (descriptionHeadingLine != null)
						{
							descriptionHeadingLine.setVisibility(View.GONE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionTextView != null)
						{
							descriptionTextView.setVisibility(View.GONE);
						}
					}
					else
					{
						if (descriptionHeadingLine != null)
						{
							descriptionHeadingLine.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null)
						{
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the newly set description has
							// been laid out.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					// Returning here skips the break, which is reached only when the dialog is not
					// meant to be showing.
					return;
				}
				break;
			}
			case 3:
			{
				// Getting track info in progress.
				final AudioItem item = gettingTrackInfoItem;
				// Live streams are queried with ShoutcastInfoTask unless their URI equals
				// lastBadHtml, in which case empty info is shown at once.
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						if (isNotLastBadHtml(item.uri))
						{
							gettingTrackInfoItem = item;
							ShoutcastInfoTask streamTask = new ShoutcastInfoTask(new TrackInfoTask.Listener()
							{
								@Override
								public void onTrackInfo(StreamInfo info)
								{
									showTrackInfo(item, info);
								}
							});
							trackInfoTask = streamTask;
							streamTask.execute(new String[]{item.uri});
							return;
						}
						showTrackInfo(item, StreamInfo.empty());
						return;
					}
					gettingTrackInfoItem = item;
					TrackInfoTask.Listener taskCallback = new TrackInfoTask.Listener()
					{
						@Override
						public void onTrackInfo(StreamInfo info)
						{
							showTrackInfo(item, info);
						}
					};
					// Asset tracks are read through an AssetFileDescriptor; other tracks use
					// StreamInfoTask on the URI.
					if (item.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(taskCallback);
						trackInfoTask = assetTask;
						try
						{
							// The asset path is the item URI under the playlist folder, e.g.
							// folder "radio" and URI "a.mp3" give "radio/a.mp3"; an empty or null
							// folder leaves the URI as is.
							String path = item.uri;
							String dir = playlist != null ? playlist.folder : null;
							if (dir != null && "".equals(dir) == false)
							{
								path = dir + "/" + path;
							}
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							return;
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the fetch state is cleared and empty
							// info is shown from a posted runnable, after this method returns.
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										showTrackInfo(item, StreamInfo.empty());
									}
								});
							}
							return;
						}
					}
					StreamInfoTask streamTask = new StreamInfoTask(taskCallback);
					trackInfoTask = streamTask;
					streamTask.execute(new String[]{item.uri});
				}
				else
				{
					// With no item to query, the progress dialog is removed from a posted runnable
					// so the removal happens after this prepare call.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
							}
						});
					}
					Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
				}
				break;
			}
			default:
			{
				break;
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case 2:
			{
				// Track info.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Both OK and cancel mark the dialog as no longer showing, so it
								// is not reopened after recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case 3:
			{
				// Getting track info in progress.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog cancels the fetch and removes dialog 3,
						// so the next request creates a new one; nothing happens if no fetch is
						// running.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		AudioItem item;

		// Entries are added only for a valid position; each entry's item id is the position, which
		// onContextItemSelected reads back.
		if (playlist != null && playlist.isValidIndex(position))
		{
			item = playlist.getItem(position);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed)
			{
				// The ringtone entry additionally requires telephony, as reported by hasTelephony.
				if (hasTelephony())
				{
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationAllowed)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public final void onTrackClick(int position)
	{
		// Negative positions, such as a row no longer in the adapter, are ignored.
		if (position < 0)
		{
			return;
		}
		playTrack(position);
		String eventName = getEventName();
		String screenName = getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio71304");
	}

	@Override
	public void onClick(View view)
	{
		Intent intent;

		if (view == null)
		{
			return;
		}
		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Play hands this screen's playlist to the service and starts at the playlist's
				// current index, or 0 when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int currentTrack = 0;
				if (playlist != null)
				{
					currentTrack = playlist.getCurrentIndex();
				}
				intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", currentTrack);
				intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
				startService(intent);
				String eventName = getEventName();
				String screenName = getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio71304");
				return;
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
				return;
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
				return;
			}
		}
		else
		{
			if (id == R.id.prev)
			{
				// When the service is playing this playlist, previous and next go to the service;
				// otherwise only the local current index moves and the list is redrawn.
				if (isPlayingThisPlaylist())
				{
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				return;
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				return;
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles from the saved preference, not from the playlist field, so the
				// two can only disagree until setShuffleMode writes both.
				Playlist.ShuffleMode currentMode = getPlayMode();
				if (currentMode == Playlist.ShuffleMode.SEQUENTIAL)	// It's off. Change it to on.
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else	// It's on. Change it to off.
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat is an enumeration, so we'll change the mode in sequence.
				// OFF -> ONE_TRACK -> ALL_TRACKS -> OFF...
				Playlist.RepeatMode currentMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (currentMode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					default:
					{
						break;
					}
				}
			}
		}

	}

	private void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		// The fetch state is cleared at once; the dialog swap is posted to the UI handler because
		// this runs from a task callback.
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					// With no info, or the shared empty instance, the dialog shows only the item
					// title and hides the stream status section.
					if (info == null || info == StreamInfo.empty())
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						// A non-empty song title is shown under the item title after a blank line,
						// e.g. "Station X", separator, separator, "Tune".
						String eol = System.getProperty("line.separator");
						String title = info.getSongTitle();
						if (title.length() > 0)
						{
							title = item.title + eol + eol + info.getSongTitle();
						}
						else
						{
							title = item.title;
						}
						trackInfoTitle = title;
						// The stream status lists online or offline (status 0 means offline),
						// current and unique listeners, peak, maximum and bitrate, one per line.
						trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol
								+ getString(R.string.metadata_peak_listeners, info.peakListeners) + eol
								+ getString(R.string.metadata_max_listeners, info.maxListeners) + eol
								+ getString(R.string.metadata_bitrate, info.bitrate);
					}
					// Artist, album and year are always emptied for radio items, so those sections
					// stay hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// The analytics label records whether the item's URI differs from lastBadHtml.
					Analytics.trackEvent("Radio", "Show Track Info", isNotLastBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	private static boolean isExternalStorageMounted()
	{
		// Checks that external storage is mounted.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	@Override
	protected void onRestart()
	{
		// On return to an expandable playlist: an EXPANDED status triggers a new expansion and a
		// SAVED status reloads with a one-day maximum age.
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Radio71304_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				refreshPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Code 50 is the request code used when opening the write-settings screen.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionCode != -1 && pendingPermissionPosition != -1)
				{
					setAsSoundWithPermission(pendingPermissionCode, pendingPermissionPosition);
				}
			}
			else
			{
				// If the permission is still missing, the pending sound request is dropped.
				pendingPermissionCode = -1;
				pendingPermissionPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio71304_activity_title);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent class names come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared ParentChecker with the "material" key.
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code is the sound type from the context menu: 1 ringtone, 2 notification, 3
		// alarm.
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingPermissionPosition, 1);
				}
				break;
			}
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingPermissionPosition, 2);
				}
				break;
			}
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Alarm arrives as code 3 but is set as type 4, the value getSoundTypeName and
					// setTrackAsSound use for alarms.
					setTrackAsSound(pendingPermissionPosition, 4);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending request is cleared whatever the outcome.
		pendingPermissionCode = -1;
		pendingPermissionPosition = -1;
	}

	@Override
	protected void onToolbarSwatchReady(int titleColor, int bodyColor)
	{
		// -1 means the swatch has no title color, so the controls background is left as is.
		if (titleColor != -1)
		{
			toolbarColor = titleColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(bodyColor);
	}

	private void applyToolbarColor(int bodyColor)
	{
		// -1 takes the primary color from the toolbar theme when one is set; otherwise the given
		// swatch color becomes primary.
		if (bodyColor == -1)
		{
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				Context themeColor = ThemeUtils.getThemedContext(this, toolbarTheme);
				bodyColor = ThemeUtils.getPrimaryColor(themeColor);
				primaryColor = bodyColor;
			}
		}
		else
		{
			primaryColor = bodyColor;
		}
		// The secondary color defaults to the primary and is replaced by the theme's secondary
		// color when a toolbar theme exists.
		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			Context themeColor = ThemeUtils.getThemedContext(this, toolbarTheme);
			secondaryColor = ThemeUtils.getSecondaryColor(themeColor, primaryColor);
		}

		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null)
		{
			// SRC_IN tints each icon's opaque pixels with the primary color while keeping its
			// shape.
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
		{
			trackTitleView.setTextColor(primaryColor);
		}
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
		{
			currentTimeView.setTextColor(primaryColor);
		}
		ImageView stopButton = (ImageView)findViewById(R.id.stop);
		if (stopButton != null)
		{
			stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}


	// =========================================================================
	//
	//     P r i v a t e   M e t h o d s
	//
	// =========================================================================

	private boolean isNotLastBadHtml(String url)
	{
		// A null URI counts as bad, so info is never fetched for it.
		return url != null && !url.equals(lastBadHtml);
	}

	private boolean cachedFileExists(String fileName)
	{
		// True only when the cache service is bound and gives a path for a non-empty name where a
		// file exists.
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
	}

	private boolean isPlayingThisPlaylist()
	{
		// The single test used throughout to decide whether service state and broadcasts concern
		// this screen.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private void startRefreshSpinner()
	{
		// Expands the refresh item's action view; without the item the request is remembered and
		// replayed in onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			// The menu isn't ready yet, so start it when the menu is created.
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Clearing the flag also cancels a start request made before the menu existed.
		startProgressWhenReady = false;
	}

	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Hands newPlaylist to the service while keeping the service's current track selected in
		// it.
		if (audioService != null && newPlaylist != null)
		{
			int previousIndex;
			AudioItem item;
			Playlist currentServicePlaylist = audioService.getPlaylist();
			if (currentServicePlaylist != null)
			{
				Playlist.prepare();
				// The index is carried over only when the service's playlist no longer matches but
				// is the same playlist as newPlaylist; a different playlist makes the method
				// return without touching the service.
				if (!currentServicePlaylist.matches(playlist))
				{
					if (!currentServicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					// The service's index is used when its item is still the service's current
					// item; otherwise the current item is looked up in the new playlist, first as
					// an item and then by URI, e.g. a current item moved from 3 to 5 yields 5.
					previousIndex = currentServicePlaylist.getCurrentIndex();
					if (previousIndex == -1 || AudioItem.areSame(currentServicePlaylist.getItem(previousIndex), audioService.getCurrentItem()) == false)
					{
						item = audioService.getCurrentItem();
						if (item != null)
						{
							previousIndex = newPlaylist.indexOf(item);
							if (previousIndex == -1)
							{
								previousIndex = newPlaylist.indexOfUri(item.uri);
							}
						}
						else
						{
							previousIndex = -1;
						}
					}
					// An index of -1 or one outside the new playlist leaves the new playlist's
					// current index unchanged.
					if (newPlaylist.isValidIndex(previousIndex))
					{
						newPlaylist.setCurrentIndex(previousIndex);
					}
				}
				// The new playlist takes over the service's playback state so row indicators stay
				// correct.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void loadPlaylist(long maxAgeMilliSeconds)
	{
		// The manager loads the JSON file; the maximum age is passed on as given, one day from
		// onCreate and onRestart.
		Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71304.PlaylistManager.action.LOAD", null, this, Radio71304_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71304_playlist.json");
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSeconds);
		startService(intent);
	}

	private void updatePlayButtons(boolean playing)
	{
		// The pause button is shown only when playback is requested and the service is playing
		// this playlist; otherwise the play button is shown.
		if (playing && isPlayingThisPlaylist())
		{
			playing = true;
		}
		else
		{
			playing = false;
		}
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	private void refreshPlaylist()
	{
		// Create an intent to start the playlist service.
		Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71304.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio71304_PlaylistManager.class);

		// An empty playlist with the fixed name, automatic source, repeat off and saved shuffle
		// mode is published to the manager, which fills it from the arrays below.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Radio71304/radio_playlist_51";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlayMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = this.getClass().getName();

		// Tell the playlist service to expand this playlist.
		Radio71304_PlaylistManager.setCurrentPlaylist(builder.build());
		// The arrays and file name tell the manager what to expand and where to save it once done.
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", R.array.Radio71304_track_files);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio71304_track_titles);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio71304_track_descriptions);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio71304_track_types);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71304_playlist.json");
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
		startRefreshSpinner();
	}

	private void savePlaylist()
	{
		// The current playlist is published to the manager before the SAVE intent, since the
		// manager reads it from its static field.
		Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71304.PlaylistManager.action.SAVE", null, this, Radio71304_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71304_playlist.json");
		Radio71304_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void refreshList()
	{
		// Creates the adapter on first use and later only swaps its playlist, then restores the
		// saved scroll position.
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio71304));
		}
		else
		{
			// Get the adapter and set the playlist.
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		// Show the previously viewed scroll position.
		restoreListPosition();

		// If the player is already preparing to play or paused, start playing this track.
		if (playlist != null && audioService != null)
		{
			// Pending auto-play starts only when the service is stopped, or paused on a different
			// playlist, so it never interrupts this playlist's playback.
			if (autoPlayTrack >= 0)
			{
				boolean createdFromService = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && (!createdFromService)))
				{
					playTrack(autoPlayTrack);
				}
				// The track request is consumed even when it was not played.
				autoPlayTrack = -1;
			}
			else if (autoPlayFirst)
			{
				boolean createdFromService = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && (!createdFromService)))
				{
					playTrack(0);
				}
			}
			else
			{
				// With nothing pending the method returns early and autoPlayFirst is left
				// untouched.
				return;
			}
			autoPlayFirst = false;
		}
	}

	private void saveListPosition()
	{
		// Uses the activity's own preferences, separate from the shared file used for the shuffle
		// and repeat modes.
		int index = 0;
		if (layoutManager != null)
		{
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, so 0 is stored.
			if (index == -1)
			{
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					// Save the position of the first visible item.
					editor.putInt("listIndex", index);

					// Save the player state and the index of the current track.
					if (playlist != null)
					{
						// The player state and current index are stored alongside the scroll
						// position.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void restoreListPosition()
	{
		int index = 0;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				// Scrolls to the saved first row, 0 when none was saved.
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void playTrack(int position)
	{
		Intent intent;

		// The current index is set before anything else, so it changes even when the service is
		// not bound.
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null)
		{
			audioItem = (AudioItem)adapter.getItem(position);
		}
		// Playback starts only when the adapter has an item at the position and the service
		// reference exists.
		if (audioItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", position);
				startService(intent);
				// Clearing the title view makes updateNowPlaying rewrite the title for the new
				// track.
				trackTitleView = null;
				// If the service is not bound, the play intent is reused to bind it;
				// onServiceConnected then refreshes the display.
				if (serviceBound == false)
				{
					bindingPending = true;
					bindService(intent, audioConnection, BIND_AUTO_CREATE);
				}
				else
				{
					updateNowPlaying();
				}
			}
		}
	}

	private void updateNowPlaying()
	{
		// Only the playing playlist updates the display; the title is written only when the view
		// was reset, e.g. after onStop or playTrack.
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position != -1)
				{
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					setCurrentTimeText("0:00");
				}
				// While playing, the progress loop is restarted one second out, after removing any
				// earlier post so only one loop runs.
				if (audioService.isPlaying())
				{
					if (currentTimeView != null)
					{
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else
			{
				setCurrentTimeText("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * Reads the service position once a second and reposts itself only while the service is
	 * playing; a position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			int position;
			if (audioService != null)
			{
				if (seekBar != null)
				{
					position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// The loop reposts on the seek bar when there is one and on the time view
					// otherwise.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					position = audioService.getPosition();
					if (position != -1)
					{
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private void setAsSoundWithPermission(final int type, int position)
	{
		// The pending type and position are stored first because the permission callbacks read
		// them.
		pendingPermissionCode = type;
		pendingPermissionPosition = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When a rationale is due, a dialog explains it first; OK issues the request, while
			// cancel or negative clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// The request code is the pending sound type, which
								// onRequestPermissionsResult maps to a sound type.
								ActivityCompat.requestPermissions(Radio71304.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
								break;
							}
							default:
							{
								pendingPermissionCode = -1;
								pendingPermissionPosition = -1;
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingPermissionCode = -1;
								pendingPermissionPosition = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						pendingPermissionCode = -1;
						pendingPermissionPosition = -1;
					}
				});
				return;
			}
			// Without a rationale the system request is made directly with the type as request
			// code.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			return;
		}
		// With permission already granted, types map to setTrackAsSound types 1, 2 and 4; an
		// unknown type does nothing.
		switch (type)
		{
			case 1:
			{
				setTrackAsSound(pendingPermissionPosition, 1);
				break;
			}
			case 2:
			{
				setTrackAsSound(pendingPermissionPosition, 2);
				break;
			}
			case 3:
			{
				setTrackAsSound(pendingPermissionPosition, 4);
				break;
			}
			default:
			{
				break;
			}
		}
		pendingPermissionCode = -1;
		pendingPermissionPosition = -1;
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener retryListener, DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener serves both buttons, which it tells apart through the which argument.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, retryListener).setNegativeButton(android.R.string.cancel, retryListener).setOnCancelListener(cancelListener).create().show();
	}

	private void requestWriteSettingsPermission(final int type, int position)
	{
		// The pending type and position survive the trip to the system settings screen and are
		// used by onActivityResult.
		pendingPermissionCode = type;
		pendingPermissionPosition = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request),new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						// Opens the write-settings page for this package with request code 50.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + "com.mivorio.dev396765.app385832"));
						startActivityForResult(intent, 50);
						break;
					}
					default:
					{
						pendingPermissionCode = -1;
						pendingPermissionPosition = -1;
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					{
						pendingPermissionCode = -1;
						pendingPermissionPosition = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialogInterface)
			{
				pendingPermissionCode = -1;
				pendingPermissionPosition = -1;
			}
		});
	}

	/**
	 * Save the shuffle mode in the playlist, the audio service's playlist, and shared preferences. If a status
	 * message is specified, display it in a toast.
	 *
	 * @param mode -	The mode to set. One of the Playlist.ShuffleMode enumerated values.
	 * @param status -	Status text to display momentarily in a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String status)
	{
		// Set the playlist's shuffle mode.
		if (playlist != null)
		{
			// The mode goes to the local playlist, the service's playlist and preferences, so the
			// three agree.
			playlist.shuffleMode = mode;
		}

		// If the audio service has a playlist, set its mode too.
		Playlist servicePlaylist;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
		}

		// Save the new shuffle mode to shared preferences.
		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				// Stored under PLAYLIST_MODE, the key getPlayMode reads first.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (status != null && status.length() > 0)
		{
			showToast(status);
		}
	}

	private Playlist.ShuffleMode getPlayMode()
	{
		// Preference first, then the local playlist, then the service, and SEQUENTIAL when none is
		// available.
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences = getPrefs();
		if (preferences != null && preferences.getString("PLAYLIST_MODE", null) != null)
		{
			// A stored name that is not a ShuffleMode constant makes valueOf throw.
			mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", null));
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private SharedPreferences getPrefs()
	{
		// Both the shuffle and repeat modes live in this shared preferences file.
		return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Save the repeat mode in the audio service, the playlist, and shared preferences. If a status message is
	 * specified, display it in a toast.
	 *
	 * @param mode -	The mode to set. One of the Playlist.RepeatMode enumerated values.
	 * @param status -	Status text to display momentarily in a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String status)
	{
		// If the audio service is available, set its mode.
		if (audioService != null)
		{
			// The service gets the mode through its setter, the local playlist through its field,
			// and preferences under REPEAT_MODE.
			audioService.setRepeatMode(mode);
		}

		// Set the playlist's repeat mode.
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		// Save the repeat mode to shared preferences.
		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (status != null && status.length() > 0)
		{
			showToast(status);
		}
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// One toast is reused so rapid toggles replace its text instead of queueing several
			// toasts.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTrackTitle(String text)
	{
		// statusText is updated even when the view is missing, so the text is still saved and
		// restored.
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text)
	{
		// The view is looked up lazily because onStop and layout changes can leave it unset.
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private static String getEventName()
	{
		// Evaluates to "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	private void setTrackAsSound(int position, int type)
	{
		// Checks run in order: storage mounted, playlist present, valid item, not a live stream,
		// and for ringtones a telephony-capable device.
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && type == 1)
					{
						// Ringtones are refused on devices without telephony; notification and
						// alarm sounds are allowed.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// The sound is set by SetRingtoneService from the item, the playlist
						// folder and the type.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int type)
	{
		int resID;
		// Types are 1, 2 and 4; any other value, such as the menu's alarm group 3, throws.
		switch (type)
		{
			case 1:
			{
				resID = R.string.ringtone;
				break;
			}
			case 2:
			{
				resID = R.string.notification_sound;
				break;
			}
			case 4:
			{
				resID = R.string.alarm_sound;
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
			}
		}
		return getString(resID);
	}

	private boolean canWriteSettings()
	{
		boolean allowed;
		// Before Android M, write-settings permission is granted at install, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			allowed = Settings.System.canWrite(this);
		}
		else
		{
			allowed = true;
		}
		return allowed;
	}

	private boolean hasTelephony()
	{
		boolean hasTelephony;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service is treated as having telephony.
		if (telephonyManager == null)
		{
			hasTelephony = true;
		}
		else
		{
			hasTelephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return hasTelephony;
	}

	private String describeItem(AudioItem item)
	{
		// Builds "title (album, artist, year)" from the non-empty parts, e.g. title "Song", album
		// "LP", year "1999" and no artist gives "Song (LP, 1999)".
		String description;
		description = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean showAlbum = album != null && album.length() > 0;
				boolean showArtist = artist != null && artist.length() > 0;
				boolean showYear = year != null && year.length() > 0;
				if (showAlbum || showArtist || showYear)
				{
					description = title + " (";
					if (showAlbum)
					{
						description += album;
						if (showArtist)
						{
							description += ", " + artist;
						}
						if (showYear)
						{
							description += ", " + year;
						}
					}
					else
					{
						if (showArtist)
						{
							description += artist;
							if (showYear)
							{
								description += ", " + year;
							}
						}
						else
						{
							if (showYear)
							{
								description += year;
							}
						}
					}
					description += ")";
				}
				else
				{
					description = title;
				}
				// Remote items get their URI appended after a space.
				if (item.isRemote())
				{
					if (description.length() > 0)
					{
						description += " ";
					}
					description += item.uri;
				}
			}
			else
			{
				// An item without a title is described by its URI alone, or not at all when that
				// is empty too.
				String url = item.uri;
				if (url != null && url.length() > 0)
				{
					description = item.uri;
				}
			}
		}
		// A non-empty result is wrapped in the listening_to string.
		if (description.length() > 0)
		{
			description = getString(R.string.listening_to, description);
		}
		return description;
	}

	/**
	 * Reconciles the cache service's records for each playlist item with the files on storage and
	 * the player's state, returning true when any record changed; its activity field must be set
	 * before execute.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio71304 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			String url;
			AudioItem currentItem;
			int count;
			boolean changed;
			boolean connected;
			boolean wifiConnected;
			CacheItem cacheData;
			CacheItem.CacheState state;

			// Without a playlist or a bound cache service nothing is checked and false is
			// returned.
			changed = false;
			if (activity.playlist != null && activity.cacheService != null)
			{
				// The flag named connected comes from storage readability and gates every
				// file-exists check; wifiConnected comes from the network check and gates queued
				// downloads.
				connected = NetworkState.isStorageReadable();
				wifiConnected = NetworkState.isConnected();
				if (activity.audioService != null)
				{
					boolean playerIsCache = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist, the empty item is used so no row
					// counts as current.
					currentItem = playerIsCache ? activity.audioService.getCurrentItem() : AudioItem.empty();
					count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem pItem = activity.playlist.getItem(i);
						if (pItem != null)
						{
							url = pItem.uri;
							boolean isCurrentItem = pItem.isSameAs(currentItem);
							if (activity.cacheService.isDownloaded(url))
							{
								cacheData = activity.cacheService.getCacheItem(url);
								// A record marked downloaded without a readable file is unmarked;
								// a DOWNLOADED state without the flag gets the flag if the file
								// exists and is reset to NONE otherwise.
								if (cacheData.downloaded)
								{
									if (!(connected && activity.cachedFileExists(cacheData.fileName)))
									{
										activity.cacheService.setDownloaded(url, false);
										changed = true;
									}
								}
								else if (cacheData.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (connected && activity.cachedFileExists(cacheData.fileName))
									{
										activity.cacheService.setDownloaded(url, true);
									}
									else
									{
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								state = cacheData.state;
								// QUEUED items are downloaded only when wifiConnected; any other
								// state leaves PLAYING or STREAMING set only on the player's
								// current item and resets it to STOPPED elsewhere.
								if (!wifiConnected || state != CacheItem.CacheState.QUEUED)
								{
									if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playerIsCache || !isCurrentItem))
									{
										activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
								else
								{
									if (pItem.isDownloadable() && pItem.type.isLiveStream() == false)
									{
										activity.cacheService.downloadFile(pItem.uri);
									}
								}
							}
							// The current item's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (playerIsCache && isCurrentItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else
								{
									if (activity.audioService.isPaused())
									{
										activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
				}
				else
				{
					// Without the audio service, only the downloaded flags and states are
					// reconciled.
					count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem pItem = activity.playlist.getItem(i);
						if (pItem != null)
						{
							url = pItem.uri;
							if (activity.cacheService.isDownloaded(url))
							{
								cacheData = activity.cacheService.getCacheItem(url);
								if (cacheData.downloaded)
								{
									if (!(connected && activity.cachedFileExists(cacheData.fileName)))
									{
										activity.cacheService.setDownloaded(url, false);
										changed = true;
									}
								}
								else if (cacheData.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (connected && activity.cachedFileExists(cacheData.fileName))
									{
										activity.cacheService.setDownloaded(url, true);
									}
									else
									{
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		/** The system calls this to perform work in the UI thread after doInBackground() completes, and passes along
		 * the result value.
		 *
		 * @param o -	The result value passed along from doInBackground().
		 */
		@Override
		protected final void onPostExecute(Object o)
		{
			// The list is redrawn only when the task was not cancelled and a record changed.
			Boolean result = (Boolean)o;
			if (!isCancelled() && result && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
