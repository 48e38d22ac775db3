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

public class Radio114542 extends MivorioActivity
	implements View.OnClickListener,
	TrackListAdapter.TrackClickListener,
	TrackListAdapter.ContextMenuListener
{
	int themeId = -1;
	private static boolean initialized = true;
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * -1 means no pending sound request. Otherwise it holds menu group 1, 2 or 3 until permissions
	 * resolve.
	 */
	private int pendingRingtoneType = -1;

	/** Handles resuming the activity after the user grants permission */
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;

	/** The swatch color used as the background of the music controls. */
	private int swatchColor;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;

	/** The title of the current track. Set when we get a status broadcast from the audio service. */
	private String statusText;

	/** The TextView that displays the title of the current track. */
	private TextView trackTitleView;

	/** The time that appears in the center of the play bar. */
	private TextView timeCurrentView;

	/** The playback progress SeekBar, if the layout has one. */
	private SeekBar seekBar;

	/** The play button. */
	private ImageButton playButton;

	/** The pause button. */
	private ImageButton pauseButton;

	/** The stop button. */
	private ImageButton stopButton;

	/** The Toast object for showing on-screen messages. */
	private Toast toast = null;

	/** The primary theme color. */
	private int tintColor = -536870913;

	/** The accent theme color. */
	private int accentColor = -536870913;

	/** Flag indicating whether the service is bound. */
	private boolean serviceBound = false;

	/** Flag indicating whether we requested binding. */
	private boolean serviceBindRequested = false;

	/** Set to true if we support setting ringtones. */
	private boolean ringtoneEnabled = false;

	/** Set to true if we support setting notification sounds. */
	private boolean notificationEnabled = false;

	/** Set to true if we support setting alarm sounds. */
	private boolean alarmEnabled = false;

	/** Set to true if we support sharing. */
	private boolean shareEnabled = true;

	/** Set to true if we support sharing from the app menu. */
	private boolean shareMenuEnabled = true;

	/** Whether the blinking "time" display is currently visible. */
	private boolean blinkVisible = false;

	/** The handler used to post dialog updates to the main thread. */
	private final Handler handler = new Handler();

	/** Local broadcast manager for listening to local broadcast intents. */
	private LocalBroadcastManager localBroadcast;

	/** Whether the refresh animation should run once the refresh menu item is available. */
	private boolean refreshAnimating;

	/** The refresh menu item for refreshing the list. */
	private MenuItem refreshMenuItem;

	private TrackInfoTask cacheTask;

	/** The cache sync task. */
	private Radio114542.CacheSyncTask cacheSyncTask;

	/** Flag indicating whether the audio-caching service is bound. */
	private boolean cacheBound;

	/** The interface for communicating with the audio-caching service. */
	private AudioCacheService audioCacheService;

	/** The interface for communicating with the audio playback service. */
	private AudioService audioService;

	/** The destination for audio-service broadcasts. */
	private AudioServiceReceiver audioReceiver;

	/** The destination for ringtone broadcasts. */
	private Radio114542.SetRingtoneReceiver ringtoneReceiver;

	/** The destination for playlist broadcasts. */
	private Radio114542.PlaylistManagerReceiver playlistReceiver;

	/** Whether the refresh action is shown in the menu. */
	private boolean needRefreshAction;

	/** Indicates whether the main playlist is expandable (can be updated). */
	private boolean playlistExpandable;

	/**
	 * Saved and restored across recreation and applied to the description scroll view after
	 * layout.
	 */
	int trackInfoScrollY;

	/** The title for the current track-info dialog. */
	String trackInfoTitle;

	/** The most recent artist for the current track-info dialog. */
	String trackInfoArtist;

	/** The most recent album for the current track-info dialog. */
	String trackInfoAlbum;

	/** The most recent year for the current track-info dialog. */
	String trackInfoYear;

	/** The most recent shoutcast description for the current track-info dialog. */
	String trackInfoShoutcast;

	/** The most recent description for the current track-info dialog. */
	String trackInfoDescription;

	/** The audio item for which we're loading metadata. */
	AudioItem gettingTrackInfoItem;

	/** The current track-info task. */
	TrackInfoTask trackInfoLoader;

	/** The URL of the last stream whose 7.html was bad. */
	volatile String lastBadHtml;

	/** Whether to start playing the first track once the playlist is ready. */
	private boolean pendingAutoPlay;
	/**
	 * -1 means no auto-play. The value comes from the "AutoPlayTrack" extra and is consumed once.
	 */
	private int autoPlayTrackIndex = -1;

	/** Whether the track info view is showing. */
	boolean showingTrackInfo;
	private View trackInfoView;
	private int displayRotation = -1;

	/** The connection object for managing our audio playback service. */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// This is called when the connection with the service has been established.

			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();

			if (audioService != null)
			{
				if (isPlaylistPlaying())
				{
					if (audioService.getState() == AudioService.PlaybackState.Paused)
						startBlinking();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service playlist counts the same as none. The service takes this
				// activity's list, and caching is switched off because isCachingEnabled always
				// returns false.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// The service doesn't have a playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(isCachingEnabled());
				}
				else
				{
					// Service and activity should have the same playlist.
					if (Radio114542.this.playlist.isSameAs(servicePlaylist))
					{
						Radio114542.this.playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(isCachingEnabled());

						// Forces this Activity to remain in sync with the Service.
						TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
						if (trackListAdapter != null)
							trackListAdapter.setPlaylist(servicePlaylist);
					}
				}

				// Start playing if requested.
				if (autoPlayTrackIndex >= 0)
				{
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay)
				{
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// This is called when the connection with the service has been unexpectedly disconnected.
			// Note in particular that this will *not* get called when unbinding.

			serviceBound = false;
		}
	};

	/** The connection object for managing our audio caching service. */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// This is called when the connection with the service has been established.

			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.requestMergeAndDelete("Radio114542_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// This is called when the connection with the service has been unexpectedly disconnected.
			// Note in particular that this will *not* get called when unbinding.

			cacheBound = false;
			cacheTask = null;
		}
	};

	/** The blink timer; toggles the visibility of the time display. */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/** Updates the elapsed time and the seek bar while playing. */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					// There's a seek bar. Show the elapsed time and (if playing) restart the update timer.
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					// If playing, schedule another call to this method.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
				else
				{
					// No seek bar. Show the elapsed time and (if playing) restart the update timer.
					int position = audioService.getPosition();
					if (position != -1)
						setTimeText(TimeFormatter.format(position));
					else
						setTimeText("0:00");

					// If playing, schedule another call to this method.
					if (audioService.isPlaying())
						timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.localBroadcast = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio114542_activity_title);

		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null)
		{
			musicControls.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the id from the inflated layout's own root instead of replacing it.
			musicControls.setInflatedId(ViewStub.NO_ID);
			if (musicControls.inflate() == null)
				musicControls.setVisibility(View.GONE);
		}

		if (this.playButton == null)
			this.playButton = (ImageButton) findViewById(R.id.play);
		if (this.playButton != null)
			this.playButton.setOnClickListener(this);

		if (this.pauseButton == null)
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		if (this.pauseButton != null)
			this.pauseButton.setOnClickListener(this);

		if (this.stopButton == null)
			this.stopButton = (ImageButton) findViewById(R.id.stop);
		if (this.stopButton != null)
			this.stopButton.setOnClickListener(this);

		// Set up the RecyclerView that holds the list and the layout manager.
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(layoutManager);

		if (this.themeId == -1)
			this.themeId = AppUtils.getThemeId(this);

		boolean trackInfoShowing;
		if (savedInstanceState != null)
		{
			// Restore the UI state.
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// A fetch that was in progress counts as showing track info, so the playlist below is
			// reloaded with a max age of 0.
			trackInfoShowing = this.showingTrackInfo;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

			this.gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.gettingTrackInfoItem != null)
				trackInfoShowing = true;

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null)
				setTrackTitle(this.statusText);

			this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoShowing = false;
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			this.autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play from the intent uses autoPlayTrackIndex; pendingAutoPlay always starts false.
		this.pendingAutoPlay = false;

		// When the playlist manager already holds a playlist, nothing is loaded here. The flags
		// come from the bundle or, on a fresh start, are computed again.
		if (!Radio114542_PlaylistManager.isLoading(this))
		{
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio114542_track_types, R.array.Radio114542_track_files);
			if (this.playlistExpandable)
			{
				this.needRefreshAction = true;

				// Load the playlist file; treat it as expired if track info is showing or being fetched.
				loadPlaylist(this.showingTrackInfo || trackInfoShowing ? 0L : DateUtils.DAY_IN_MILLIS);
			}
			else
			{
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

				// This id must match the one built in expandPlaylist, because playlist identity
				// checks compare the two.
				playlistBuilder.id = "Radio114542" + "/";
				playlistBuilder.id += "radio_playlist_97";

				// The tracks are part of the app, so we'll add them to a Playlist.
				Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.fromResources(this, R.array.Radio114542_track_files, R.array.Radio114542_track_titles, R.array.Radio114542_track_descriptions, R.array.Radio114542_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = this.getPlaylistMode();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.ownerClassName = getClass().getName();
				this.playlist = tracksBuilder.build();
				this.refreshPlaylistView();
			}
		}
		else
		{
			if (savedInstanceState == null)
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio114542_track_types, R.array.Radio114542_track_files);

			if (Radio114542_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			this.displayRotation = display.getRotation();

		// -1 tells applyThemeColors to read the color from the toolbar theme.
		applyThemeColors(-1);
	}

	/** Adds track info, ringtone, notification sound, alarm sound, and share menu options. */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		// The menu item id is the track position and the group id selects the action (1 ringtone,
		// 2 notification, 3 alarm, 4 share, 6 track info). onContextItemSelected depends on this
		// encoding.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (this.ringtoneEnabled)
			{
				// The ringtone option is offered only on devices with telephony.
				if (isPhoneDevice())
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (this.alarmEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (this.shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/** Starts playing the clicked track. */
	@Override
	public final void onTrackClick(int position)
	{
		if (position < 0)
			return;

		playTrack(position);
		String track = getAnalyticsEventName();
		String view = getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio114542");
	}

	/**
	 * @see #applyRingtoneAfterPermission(int, int)
	 * @see #requestWriteSettingsPermission(int, int)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If the
		// grant was given, the pending sound continues with the storage-permission step. Otherwise
		// it is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1)
					applyRingtoneAfterPermission(this.pendingRingtoneType, this.pendingTrackIndex);
			}
			else
			{
				this.pendingRingtoneType = -1;
				this.pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			switch (view.getId())
			{
				case R.id.play:
				{
					if (this.audioService != null)
					{
						// The service gets this playlist before the play intent. The index is the
						// playlist's current one, or 0 when there is no playlist.
						this.audioService.setPlaylist(this.playlist);
						this.audioService.playerType = 3;

						Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
						intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
						intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
						this.startService(intent);

						String track = getAnalyticsEventName();
						String activityTitle = getActivityTitleForAnalytics();
						Analytics.trackEvent("Radio", "Play", "Radio114542");

						return;
					}
					break;
				}

				case R.id.pause:
				{
					if (this.audioService != null)
					{
						Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
						startService(intent);
						return;
					}
					break;
				}

				case R.id.stop:
				{
					if (this.audioService != null)
					{
						Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
						this.startService(intent);
						return;
					}
					break;
				}

				// If the service plays this playlist, the step goes to the service. Otherwise only
				// the local cursor moves and the rows are redrawn.
				case R.id.prev:
				{
					if (isPlaylistPlaying())
					{
						Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
						this.startService(intent);
					}
					else
					{
						if (this.playlist != null)
						{
							this.playlist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}

				case R.id.next:
				{
					if (isPlaylistPlaying())
					{
						Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
						this.startService(intent);
					}
					else
					{
						if (this.playlist != null)
						{
							this.playlist.next(Playlist.AdvanceMode.MANUAL);
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}

				case R.id.indicator_shuffle:
				{
					if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
						this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					else
						this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					break;
				}

				case R.id.indicator_repeat:
				{
					Playlist.RepeatMode mode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
					switch (mode)
					{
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
					return;
				}
			}
		}
	}

	/** Handles the track context-menu options. */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		// Items without an id are not track actions and go to super.
		if (itemId == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		// Track info stores the item and shows dialog 3. onPrepareDialog then starts the metadata
		// fetch for that item.
		if (groupId == 6)
		{
			// Track info.
			if (this.playlist != null)
			{
				AudioItem audioItem = this.playlist.getItem(itemId);
				if (audioItem != null)
				{
					this.gettingTrackInfoItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}

		switch (groupId)
		{
			case 1:
			{
				// Sounds need the write-settings grant first. The storage permission is checked
				// afterwards in applyRingtoneAfterPermission.
				if (this.ringtoneEnabled)
				{
					if (canWriteSettings())
						applyRingtoneAfterPermission(1, itemId);
					else
						requestWriteSettingsPermission(1, itemId);
				}
				break;
			}
			case 2:
			{
				if (this.notificationEnabled)
				{
					if (canWriteSettings())
						applyRingtoneAfterPermission(2, itemId);
					else
						requestWriteSettingsPermission(2, itemId);
				}
				break;
			}
			case 3:
			{
				if (this.alarmEnabled)
				{
					if (canWriteSettings())
						applyRingtoneAfterPermission(3, itemId);
					else
						requestWriteSettingsPermission(3, itemId);
				}
				break;
			}
			case 4:
			{
				if (this.shareEnabled)
				{
					Intent intent = null;
					if (this.playlist != null)
					{
						AudioItem audioItem = this.playlist.getItem(itemId);
						if (audioItem != null)
						{
							String text = buildNowPlayingText(audioItem);
							if (text.length() == 0)
								text = getString(R.string.listening_to, AppUtils.getAppName(this, this.themeId));

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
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
						startActivity(intent);
				}
				break;
			}
			case 11:
			{
				// Download the track and play it when the download is ready.
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Each PendingIntent gets its own request code. Intents that differ only
						// in extras would otherwise resolve to the same PendingIntent and
						// overwrite each other.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = this.playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null)
							playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", currentPlaylist.id);
						playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX", Radio114542_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", title);

						Intent loadIntent = Radio114542_PlaylistManager.createLoadIntent(this, "Radio114542_playlist.json");
						playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null)
						{
							// A bound cache service is called directly. Otherwise an equivalent
							// DOWNLOAD intent starts the service with the auto-play PendingIntent
							// attached.
							if (this.audioCacheService != null)
							{
								this.audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
							}
							else
							{
								Intent downloadIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(downloadIntent);
							}

							String track = getAnalyticsEventName();
							String view = getActivityTitleForAnalytics();
							Analytics.trackEvent("Radio", "Play", "Radio114542");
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
				// Download the track.
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (this.audioCacheService == null)
						{
							Intent downloadIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						else
						{
							this.audioCacheService.downloadFile(audioItem.uri);
						}
					}
				}
				break;
			}
			case 13:
			{
				// Cancel the download.
				if (this.playlist != null && this.audioCacheService != null)
				{
					AudioItem audioItem = this.playlist.getItem(itemId);
					if (audioItem != null)
						this.audioCacheService.cancelDownload(audioItem.uri);
				}
				break;
			}
			case 14:
			case 15:
			{
				playTrack(itemId);
				String track = getAnalyticsEventName();
				String view = getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio114542");
				break;
			}
			case 16:
			{
				// Pause the current track.
				if (this.audioService != null && this.playlist != null
					&& this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
				{
					this.audioService.playerType = 3;
					this.audioService.setAutoStart(false);
					startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
				break;
			}
			case 17:
			{
				// Stop the current track.
				if (this.audioService != null && this.playlist != null
					&& this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
				{
					this.audioService.playerType = 3;
					this.audioService.setAutoStart(false);
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				break;
			}
			case 18:
			{
				if (this.audioService != null && this.playlist != null)
				{
					boolean changed = false;
					// For the current track, the media is released before its cache entry is
					// removed. Other tracks only lose their cache entry.
					if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
					{
						this.audioService.playerType = 3;
						this.audioService.setAutoStart(false);
						this.audioService.stopPlayback();
						if (this.audioCacheService != null)
							this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
						changed = true;
					}
					else if (this.audioCacheService != null)
					{
						this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
						changed = true;
					}

					if (changed)
					{
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			case 19:
			{
				// Delete the downloaded file.
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(itemId);
					if (audioItem != null)
					{
						if (this.audioCacheService == null)
						{
							Intent deleteIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
						else
						{
							this.audioCacheService.deleteFile(audioItem.uri);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2:
			{
				// trackInfoView is kept because onPrepareDialog fills it and onSaveInstanceState
				// reads its scroll position. Closing the dialog clears showingTrackInfo.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								Radio114542.this.showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								Radio114542.this.showingTrackInfo = false;
							}
						});

				return builder.create();
			}
			case 3:
			{
				// Create a "working" dialog to show while we're retrieving the info and setting up the views.
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					/** Cancels the track-info task. */
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the task and forgets the item. removeDialog drops the
						// managed dialog so it is not restored later.
						if (Radio114542.this.trackInfoLoader != null)
						{
							Radio114542.this.trackInfoLoader.cancel(true);
							Radio114542.this.trackInfoLoader = null;
							Radio114542.this.gettingTrackInfoItem = null;
							Radio114542.this.removeDialog(3);
						}
					}
				});

				return dialog;
			}
		}

		return super.onCreateDialog(id);
	}

	/** Shows the share icon and possibly the refresh icon and progress indicator. */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (this.shareMenuEnabled)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when the playlist can be refreshed. An animation requested
		// earlier starts now.
		if (this.needRefreshAction)
		{
			// Get the menu item we'll use to animate the refresh icon.
			this.refreshMenuItem = menu.findItem(R.id.refresh);

			// If the refresh icon should be animating, start the animation.
			if (this.refreshAnimating)
				startRefreshAnimation();
		}
		else
		{
			// Clear the menu item we'll otherwise use to animate the refresh icon.
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/** Cancels the track-info task if needed. */
	@Override
	public void onDestroy()
	{
		// The loader is cancelled so its completion cannot post dialogs for a destroyed activity.
		if (this.trackInfoLoader != null)
		{
			this.trackInfoLoader.cancel(true);
			this.trackInfoLoader = null;
		}
		this.gettingTrackInfoItem = null;

		this.audioService = null;

		super.onDestroy();
	}

	/** Handles the options menu clicks. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Playlist.ShuffleMode playlistMode;
		Playlist.RepeatMode repeatMode;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return true;
			}

			case R.id.refresh:
			{
				// Save the list index.
				saveListState();
				expandPlaylist();
				String track = getAnalyticsEventName();
				String view = getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh", "Radio114542");
				Analytics.trackEvent("Radio", "Refresh", null);
				return true;
			}

			case R.id.repeat_mode_all:
			{
				if (this.playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					this.setRepeatMode(repeatMode, null);
					return true;
				}
				break;
			}

			case R.id.repeat_mode_off:
			{
				if (this.playlist != null)
				{
					repeatMode = Playlist.RepeatMode.OFF;
					this.setRepeatMode(repeatMode, null);
					return true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (this.playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					this.setRepeatMode(repeatMode, null);
					return true;
				}
				break;
			}

			case R.id.share:
			{
				String text = "";
				if (this.audioService != null && this.audioService.hasTrack())
				{
					String metaInfo = this.audioService.getNowPlayingText();
					// The "no track" placeholder is never shared as a title.
					if (metaInfo != null && metaInfo.length() > 0 && !metaInfo.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, metaInfo);

					AudioItem audioItem = this.audioService.getCurrentItem();
					// The stream URI is appended only when the item allows it, separated by a
					// space.
					if (audioItem != null && audioItem.isRemote())
					{
						if (text.length() > 0)
							text += " ";
						text += audioItem.uri;
					}
				}
				else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
				{
					text = buildNowPlayingText(this.playlist.getCurrentItem());
				}

				// If nothing could be built, the share text falls back to the app title.
				if (text.length() == 0)
					text = getString(R.string.listening_to, AppUtils.getAppName(this, this.themeId));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);

				return true;
			}

			case R.id.shuffle_mode_off:
			{
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
				this.setPlaylistMode(playlistMode, null);
				break;
			}

			case R.id.shuffle_mode_on:
			{
				playlistMode = Playlist.ShuffleMode.SHUFFLE;
				this.setPlaylistMode(playlistMode, null);
				break;
			}

			case R.id.stop:
			{
				if (this.audioService != null)
				{
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	/** Saves the list state. */
	@Override
	public void onPause()
	{
		super.onPause();
		saveListState();
		this.retainingConfig = false;
	}

	/** Populates the track-info dialog. */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			// Track info.
			case 2:
			{
				// Skipped if the dialog was dismissed or its view has not been inflated yet.
				if (!this.showingTrackInfo || this.trackInfoView == null)
					break;

				// Set the main title.
				TextView labelText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (labelText != null)
				{
					labelText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
				}

				// Set the artist.
				View heading = this.trackInfoView.findViewById(R.id.artist_heading);
				View line = this.trackInfoView.findViewById(R.id.artist_line);
				TextView text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (text != null)
					{
						text.setText(this.trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}

				// Set the album.
				heading = this.trackInfoView.findViewById(R.id.album_heading);
				line = this.trackInfoView.findViewById(R.id.album_line);
				text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (text != null)
					{
						text.setText(this.trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}

				// Set the year.
				heading = this.trackInfoView.findViewById(R.id.year_heading);
				line = this.trackInfoView.findViewById(R.id.year_line);
				text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (text != null)
					{
						text.setText(this.trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}

				// Set the Shoutcast metadata.
				heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				line = this.trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (text != null)
					{
						text.setText(this.trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}

				// Set the description.
				heading = this.trackInfoView.findViewById(R.id.description_heading);
				line = this.trackInfoView.findViewById(R.id.description_line);
				text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (text != null)
					{
						text.setText(this.trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the description is laid out.
							// Scrolling earlier would stop at 0 because the content height is not
							// known yet.
							scrollView.post(new Runnable()
							{
								/** Scroll to the saved scroll position. */
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, Radio114542.this.trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}

				break;
			}

			// Getting track info.
			case 3:
			{
				// Without an item there is nothing to fetch. Removal of the progress dialog is
				// posted rather than done inside the prepare callback.
				final AudioItem item = this.gettingTrackInfoItem;
				if (item == null)
				{
					if (this.handler != null)
					{
						this.handler.post(new Runnable()
						{
							/** Removes the "getting info" dialog. */
							@Override
							public final void run()
							{
								Radio114542.this.removeDialog(3);
							}
						});
					}

					Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
					break;
				}

				// Start the track-info task.
				if (item.type.isLiveStream())
				{
					String trackUri = item.uri;
					if (!this.isNewBadHtml(trackUri))
					{
						showTrackInfo(item, StreamInfo.empty());
					}
					else
					{
						this.gettingTrackInfoItem = item;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
						{
							/** Shows stream metadata in the track-info dialog. */
							@Override
							public final void onTrackInfo(StreamInfo streamInfo)
							{
								// A found result clears the bad-URL marker. An empty one records
								// the uri so the same stream is not queried again next time.
								if (streamInfo != StreamInfo.empty())
								{
									Radio114542.this.lastBadHtml = null;
									Radio114542.this.showTrackInfo(item, streamInfo);
								}
								else
								{
									Radio114542.this.lastBadHtml = item.uri;
									showTrackInfo(item, StreamInfo.empty());
								}
							}
						};

						ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
						this.trackInfoLoader = task;
						task.execute(trackUri);
					}
				}
				else
				{
					this.gettingTrackInfoItem = item;
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
					{
						/** Shows file metadata in the track-info dialog. */
						@Override
						public final void onTrackInfo(StreamInfo streamInfo)
						{
							if (streamInfo != StreamInfo.empty())
							{
								Radio114542.this.lastBadHtml = null;
								Radio114542.this.showTrackInfo(item, streamInfo);
							}
							else
							{
								Radio114542.this.lastBadHtml = item.uri;
								Radio114542.this.showTrackInfo(item, StreamInfo.empty());
							}
						}
					};

					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(listener);
						this.trackInfoLoader = task;
						try
						{
							String trackUri = item.uri;
							// Assets in a folder are opened by relative path, for example folder
							// "audio" and uri "a.mp3" become "audio/a.mp3". An empty or null
							// folder leaves the uri as is.
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder))
								trackUri = folder + "/" + trackUri;
							task.execute(this.getAssets().openFd(trackUri));
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the task never runs, so the loader
							// and item are cleared and the progress dialog is removed here.
							e.printStackTrace();
							this.trackInfoLoader = null;
							this.gettingTrackInfoItem = null;

							if (this.handler != null)
							{
								this.handler.post(new Runnable()
								{
									/** Removes the "getting info" dialog. */
									@Override
									public final void run()
									{
										Radio114542.this.removeDialog(3);
									}
								});
							}
						}
					}
					else
					{
						String mediaUri = item.uri;
						StreamInfoTask task = new StreamInfoTask(listener);
						this.trackInfoLoader = task;
						task.execute(mediaUri);
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes are the menu groups passed by applyRingtoneAfterPermission. Groups 1, 2 and 3
	 * become sound types 1, 2 and 4.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Resume setting the ringtone.
					setTrackAsSound(this.pendingTrackIndex, 1);
				}
				break;
			}
			case 2:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Resume setting the sound.
					setTrackAsSound(this.pendingTrackIndex, 2);
				}
				break;
			}
			case 3:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Resume setting the sound.
					setTrackAsSound(this.pendingTrackIndex, 4);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// The pending request is cleared after every result, including codes handled by super, so
		// a stale request never resumes.
		this.pendingRingtoneType = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// This applies only to refreshable playlists. EXPANDED triggers another expand, and SAVED
		// reloads with a one-day max age.
		if (this.playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus playlistStatus = Radio114542_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				this.expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// This marks a configuration change in progress; onPause resets the flag.
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// A fetch in progress is saved so onCreate can treat track info as showing.
		if (this.gettingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
		outState.putString("LastBad7Html", this.lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing. Otherwise
		// the key is absent and onCreate falls back to 0.
		if (this.showingTrackInfo && this.trackInfoView != null)
		{
			// If we're showing the track info, add the scroll position.
			View trackInfoScrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (trackInfoScrollView != null)
			{
				this.trackInfoScrollY = trackInfoScrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		// Save the track info that might be displayed.
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

		outState.putString("StatusText", this.statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Each onStart binds once. serviceBindRequested blocks a second bind before the connection
		// callback arrives, and onStop resets both flags.
		this.playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service if we're not already bound.
		if (!this.serviceBound && !this.serviceBindRequested)
		{
			this.serviceBindRequested = true;

			Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, this, AudioService.class);
			// Every intent and playerType assignment in this class uses player type 3; keep them
			// consistent.
			intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
			bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
		}

		// Set up the receiver for audio playback broadcasts.
		if (this.audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioReceiver = new Radio114542.AudioServiceReceiver();
			if (this.audioReceiver != null)
				localBroadcast.registerReceiver(audioReceiver, filter);
		}

		// Set up the receiver for setting ringtones.
		if (this.ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new Radio114542.SetRingtoneReceiver();
			if (this.ringtoneReceiver != null)
				localBroadcast.registerReceiver(ringtoneReceiver, filter);
		}

		if (this.playlistReceiver == null)
		{
			// Set up the receiver for playlist broadcasts.
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.Radio114542.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev396765.app385832.Radio114542.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev396765.app385832.Radio114542.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev396765.app385832.Radio114542.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev396765.app385832.Radio114542.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new Radio114542.PlaylistManagerReceiver();
			if (this.playlistReceiver != null)
				localBroadcast.registerReceiver(playlistReceiver, filter);
		}

		// Make sure the UI is up to date.
		refreshPlaybackUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Save the playlist.
		if (this.playlistExpandable && !Radio114542_PlaylistManager.isSaving(this))
			savePlaylist();

		// Stop the audio-cache sync task if needed.
		if (this.cacheSyncTask != null)
		{
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// Unbind the audio service, if necessary.
		if (this.serviceBound || this.serviceBindRequested)
		{
			unbindService(this.audioServiceConnection);
			this.serviceBound = false;
			this.serviceBindRequested = false;
		}

		// Unregister for audio playback broadcasts.
		if (this.audioReceiver != null)
		{
			localBroadcast.unregisterReceiver(audioReceiver);
			this.audioReceiver = null;
		}

		// Unregister for ringtone broadcasts.
		if (this.ringtoneReceiver != null)
		{
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null)
		{
			// Unregister for playlist broadcasts.
			localBroadcast.unregisterReceiver(playlistReceiver);
			this.playlistReceiver = null;
		}

		// The progress updates restart when the service connects again.
		if (this.timeCurrentView != null)
			this.timeCurrentView.removeCallbacks(progressUpdater);
		if (this.seekBar != null)
			this.seekBar.removeCallbacks(progressUpdater);

		// Clearing trackTitleView makes the next refreshPlaybackUi look the view up again and
		// rewrite the title.
		this.trackTitleView = null;
		this.seekBar = null;

		if (this.blinkTask != null)
			this.blinkTask.stop();

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int themeColor)
	{
		// -1 means no swatch; the controls keep their current background.
		if (swatchColor != -1)
		{
			this.swatchColor = swatchColor;
			LinearLayout uiControls = (LinearLayout) findViewById(R.id.music_controls);
			if (uiControls != null)
				uiControls.setBackgroundColor(this.swatchColor);
		}

		applyThemeColors(themeColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio114542_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	//
	//	Private Instance Methods
	//

	/** Gets a value indicating whether the app may write system settings. */
	private boolean canWriteSettings()
	{
		// Before API 23 (Marshmallow), writing system settings needs no runtime grant.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);

		return true;
	}

	/** Builds the "listening to" text for the specified item. */
	private String buildNowPlayingText(AudioItem item)
	{
		// For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)", followed by
		// the URI when shareUri is allowed. Without a title the URI alone is used; with neither,
		// an empty string is returned.
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
							title += ", " + album;
						if (hasYear)
							title += ", " + year;
					}
					else if (hasAlbum)
					{
						title += album;
						if (hasYear)
							title += ", " + year;
					}
					else if (hasYear)
					{
						title += year;
					}
					title += ")";
				}
				if (item.isRemote())
				{
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}
				text = title;
			}
			else
			{
				String url = item.uri;
				if (url != null && url.length() > 0)
					text = item.uri;
			}
		}

		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/** Sets the theme colors. */
	private void applyThemeColors(int themeColor)
	{
		// A themeColor of -1 means no swatch color. The toolbar theme's primary text color is used
		// if one is set; otherwise the current tint stays.
		if (themeColor == -1)
		{
			// Check for a different custom theme.
			int appToolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (appToolbarTheme != 0)
			{
				tintColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, appToolbarTheme));
			}
		}
		else
		{
			tintColor = themeColor;
		}
		accentColor = tintColor;

		int appToolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (appToolbarTheme != 0)
		{
			accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, appToolbarTheme), tintColor);
		}

		// Set the primary theme color.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(tintColor);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(tintColor);
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null)
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Attempts to set the specified track as a ringtone, notification sound or alarm sound,
	 * asking for the storage permission first if needed.
	 *
	 * @param type
	 * 		The menu group of the sound type (1 ringtone, 2 notification, 3 alarm).
	 * @param trackIndex
	 * 		The track index in the playlist.
	 */
	private void applyRingtoneAfterPermission(int type, final int trackIndex)
	{
		// type is the context-menu group (1 ringtone, 2 notification, 3 alarm) and doubles as the
		// storage-permission request code. onRequestPermissionsResult maps it back to sound types
		// 1, 2 and 4. It is stored first so a later callback can resume the request.
		this.pendingRingtoneType = type;
		this.pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener doneListener = new DialogInterface.OnClickListener()
				{
					/** Requests the permission again, or clears the pending request. */
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							// Only the positive button keeps the pending request. Any other
							// button, like cancelling, forgets it.
							case DialogInterface.BUTTON_POSITIVE:
							{
								// The pending type is reused as the request code, so the result
								// reaches the matching case in onRequestPermissionsResult.
								ActivityCompat.requestPermissions(Radio114542.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, Radio114542.this.pendingRingtoneType);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							{
								Radio114542.this.pendingRingtoneType = -1;
								Radio114542.this.pendingTrackIndex = -1;
								break;
							}
							default:
							{
								Radio114542.this.pendingRingtoneType = -1;
								Radio114542.this.pendingTrackIndex = -1;
								break;
							}
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					/** Clears the pending request. */
					@Override
					public void onCancel(DialogInterface dialog)
					{
						Radio114542.this.pendingRingtoneType = -1;
						Radio114542.this.pendingTrackIndex = -1;
					}
				};

				showPermissionDialog(getString(R.string.file_save_permission_request), doneListener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		}
		else
		{
			// We have permission. Apply the ringtone.
			switch (type)
			{
				case 1:
				{
					setTrackAsSound(trackIndex, 1);
					break;
				}
				case 2:
				{
					// Set the notification sound.
					setTrackAsSound(trackIndex, 2);
					break;
				}
				case 3:
				{
					// Set the audio item as the alarm sound.
					setTrackAsSound(trackIndex, 4);
					break;
				}
			}

			// Clear the state so we don't go off again.
			this.pendingRingtoneType = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/** Asks the user to let the app write system settings. */
	private void requestWriteSettingsPermission(int type, int trackIndex)
	{
		// The pending type and track survive the trip to the system settings screen, which returns
		// through onActivityResult with request code 50.
		this.pendingRingtoneType = type;
		this.pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener doneListener = new DialogInterface.OnClickListener()
		{
			/** Opens the system settings screen, or clears the pending request. */
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						// Opens the write-settings screen for this app's package. The result
						// arrives as request code 50.
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
						Radio114542.this.startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					{
						Radio114542.this.pendingRingtoneType = -1;
						Radio114542.this.pendingTrackIndex = -1;
						break;
					}
					default:
					{
						Radio114542.this.pendingRingtoneType = -1;
						Radio114542.this.pendingTrackIndex = -1;
						break;
					}
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			/** Clears the pending request. */
			@Override
			public void onCancel(DialogInterface dialog)
			{
				Radio114542.this.pendingRingtoneType = -1;
				Radio114542.this.pendingTrackIndex = -1;
			}
		};

		showPermissionDialog(getString(R.string.write_settings_permission_request), doneListener, cancelListener);
	}

	/** Shows a dialog explaining why a permission is needed. */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Loads the playlist file, expanding the playlist if the file is too old.
	 *
	 * @param maxAge
	 * 		The maximum age of the file before we try to expand the list.
	 */
	private void loadPlaylist(long maxAge)
	{
		Context context = this;
		Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio114542.PlaylistManager.action.LOAD", null, context, Radio114542_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio114542_playlist.json");
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		context.startService(intent);
	}

	/** Gets the analytics event name. */
	private static String getAnalyticsEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/** Asks the playlist manager to expand the playlist. */
	private void expandPlaylist()
	{
		// The pending playlist is set before the service starts so the manager finds it when it
		// handles EXPAND. The id matches the one built in onCreate.
		Context context = getApplicationContext();
		Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio114542.PlaylistManager.action.EXPAND", null, context, Radio114542_PlaylistManager.class);

		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.id = "Radio114542" + "/";
		playlistBuilder.id += "radio_playlist_97";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = this.getPlaylistMode();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.ownerClassName = getClass().getName();
		Radio114542_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

		// Audio Options
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", R.array.Radio114542_track_files);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio114542_track_titles);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio114542_track_descriptions);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio114542_track_types);

		// Playlist Options
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio114542_playlist.json");
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	/** Sets the repeat mode to the specified value. */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String newStatusText)
	{
		// Repeat mode goes to the service, the local playlist and preferences. commit writes
		// synchronously.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (this.playlist != null)
			this.playlist.repeatMode = repeatMode;

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (newStatusText != null && newStatusText.length() > 0)
			showToast(newStatusText);
	}

	/** Sets the playlist mode to the specified value. */
	private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String newStatusText)
	{
		if (this.playlist != null)
			this.playlist.shuffleMode = playlistMode;
		// The service may hold a separate playlist instance, so the shuffle mode is set on both.
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = playlistMode;

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}

		if (newStatusText != null && newStatusText.length() > 0)
			showToast(newStatusText);
	}

	/** Sets the text of the track-title view. */
	private void setTrackTitle(String statusText)
	{
		// statusText is stored even when no view exists, so onSaveInstanceState keeps it.
		this.statusText = statusText;
		if (this.trackTitleView == null)
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		if (this.trackTitleView != null)
			this.trackTitleView.setText(statusText);
	}

	/** Sets the text of the elapsed-time view. */
	private void setTimeText(String text)
	{
		if (this.timeCurrentView == null)
			this.timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (this.timeCurrentView != null)
			this.timeCurrentView.setText(text);
	}

	/** Applies the processed playlist to the service. */
	private void applyPlaylistToService(Playlist playlist)
	{
		// Hands the newly loaded or expanded playlist to the service while keeping playback where
		// it is. If the service already holds a playlist that is not equal to this.playlist, the
		// new list is used only when it is the same playlist (isSame). In that case the current
		// track index and the play state carry over. If the service holds a different playlist,
		// nothing is applied.
		if (audioService == null)
			return;
		if (playlist == null)
			return;
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			// If the service has a different playlist, copy its position (if it matches) and its
			// play-state.
			Playlist.prepare();
			if (!servicePlaylist.matches(this.playlist))
			{
				if (!servicePlaylist.isSameAs(playlist))
					return;

				// The service's current index is kept only when the item at that index is still
				// the item being played. If the tracks have shifted, the index would point at the
				// wrong track.
				int currentTrackIndex = servicePlaylist.getCurrentIndex();

				// Use the current index only if the track there is still the current track.
				if (currentTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem()))
				{
					// Otherwise look up the current track in the new playlist.
					AudioItem currentTrack = audioService.getCurrentItem();
					if (currentTrack != null)
					{
						currentTrackIndex = playlist.indexOf(currentTrack);
						if (currentTrackIndex == -1)
							currentTrackIndex = playlist.indexOfUri(currentTrack.uri);
					}
					else
					{
						currentTrackIndex = -1;
					}
				}

				// If it works out, set the new playlist's current track index.
				if (playlist.isValidIndex(currentTrackIndex))
					playlist.setCurrentIndex(currentTrackIndex);
			}
			// The play state always follows the service, even when no index could be carried over.
			playlist.playbackState = audioService.getState();
		}

		// Apply the updated Playlist to the service.
		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
	}

	private static Playlist.RepeatMode repeatModeDefault()
	{
		return Playlist.RepeatMode.OFF;
	}

	/** Audio caching is not used by this activity. */
	private static boolean isCachingEnabled()
	{
		return false;
	}

	/** Starts the refresh-animation on the refresh menu item, or remembers to start it once the item exists. */
	private void startRefreshAnimation()
	{
		// Without a menu item yet, refreshAnimating stays true and onCreateOptionsMenu starts the
		// animation once the item exists.
		boolean pending;
		if (this.refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			pending = false;
		}
		else
		{
			pending = true;
		}
		this.refreshAnimating = pending;
	}

	/** Stops the refresh-animation on the refresh menu item (which might be null). */
	private void stopRefreshAnimation()
	{
		if (this.refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		this.refreshAnimating = false;
	}

	/** Starts blinking the time display. */
	private void startBlinking()
	{
		if (this.blinkTask != null)
			this.blinkTask.start();
	}

	/** Stops blinking the time display and makes it visible. */
	private void stopBlinking()
	{
		// Leaves the time visible so it cannot stay hidden halfway through a blink.
		if (this.blinkTask != null && this.timeCurrentView != null)
		{
			this.blinkTask.stop();
			this.timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/** Resets the seek bar and the elapsed time. */
	private void resetProgress()
	{
		if (this.seekBar == null)
			this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar != null)
			this.seekBar.setProgress(0);
		setTimeText("0:00");
	}

	/** Shows the track-info dialog for the specified item and stream info. */
	private void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		// Called from task completion. The loader and item are cleared at once so
		// onSaveInstanceState no longer treats a fetch as in progress. Dialog changes are posted
		// to the main thread.
		this.trackInfoLoader = null;
		this.gettingTrackInfoItem = null;
		if (this.handler != null)
		{
			this.handler.post(new Runnable()
			{
				/** Replaces the "getting info" dialog with the track-info dialog. */
				@Override
				public final void run()
				{
					// The progress dialog is removed before the info dialog is shown, and the
					// scroll position is reset because the content is new.
					Radio114542.this.removeDialog(3);
					applyTrackInfo(item, info);
					Radio114542.this.trackInfoScrollY = 0;
					Radio114542.this.showingTrackInfo = true;
					showDialog(2);

					String metaType = isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html";
					Analytics.trackEvent("Radio", "Show Track Info", metaType);
				}
			});
		}
	}

	/** Gets a value indicating whether the URL is not the last URL with a bad 7.html. */
	private boolean isNewBadHtml(String url)
	{
		// Returns false for null and for the last URL that returned bad 7.html.
		return url != null && !url.equals(this.lastBadHtml);
	}

	/** Sets the track-info information. */
	private void applyTrackInfo(AudioItem item, StreamInfo info)
	{
		// StreamInfo.empty() is compared by reference to mark missing metadata. Artist, album and
		// year are always cleared, so their sections stay hidden.
		if (info != null && info != StreamInfo.empty())
		{
			String newLine = System.getProperty("line.separator");
			// The song title goes below the item title after a blank line, for example "Station",
			// blank line, "Song". If there is no song title, only the item title is shown.
			this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newLine + newLine + info.getSongTitle() : item.title;
			this.trackInfoShoutcast = "";
			{
				this.trackInfoShoutcast += getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
				this.trackInfoShoutcast += newLine;
				this.trackInfoShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
				this.trackInfoShoutcast += newLine;
				this.trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
				this.trackInfoShoutcast += newLine;
				this.trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
				this.trackInfoShoutcast += newLine;
				this.trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
			}
		}
		else
		{
			this.trackInfoTitle = item.title;
			this.trackInfoShoutcast = "";
		}
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	/** Gets a value indicating whether the file for the specified URI is in the audio cache. */
	private boolean isFileCached(String uri)
	{
		// A URI counts as cached only if the cache service is bound and the file exists on disk.
		return this.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Sets the specified track as the specified ringtone, notification sound or alarm sound.
	 *
	 * @param trackIndex
	 * 		The track index in the playlist.
	 * @param type
	 * 		The sound type (1 ringtone, 2 notification sound, 4 alarm sound).
	 */
	private void setTrackAsSound(int trackIndex, int type)
	{
		// Checks run in this order: storage mounted, playlist present, valid index, not a live
		// stream, and a phone device for ringtones only. type must be 1, 2 or 4, because
		// getSoundTypeName throws for anything else.
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist.isValidIndex(trackIndex))
			item = playlist.getItem(trackIndex);

		if (item != null)
		{
			// Live streams can't be used as sounds.
			if (item.type.isLiveStream())
			{
				String taskName = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
				Toast.makeText(this, taskName, Toast.LENGTH_LONG).show();
				return;
			}

			// A ringtone can only be set on a phone.
			if (!isPhoneDevice())
			{
				if (type == 1)
				{
					String taskName = getString(R.string.unable_to_set_ringtone_on_wifi);
					Toast.makeText(this, taskName, Toast.LENGTH_LONG).show();
					return;
				}
			}

			Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
			setRingtoneIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", item);
			setRingtoneIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			setRingtoneIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", type);
			this.startService(setRingtoneIntent);
		}
		else
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	/** Shows a message in a Toast. */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// One Toast is reused so a new message replaces the old one instead of queuing behind
			// it.
			if (this.toast == null)
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (this.toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/** Gets the display name of the specified sound type. */
	private String getSoundTypeName(int type)
	{
		switch (type)
		{
			case 1:
				return getString(R.string.ringtone);
			case 2:
				return getString(R.string.notification_sound);
			case 4:
				return getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
	}

	/** Gets the audio preferences. */
	private SharedPreferences getAudioPreferences()
	{
		return this.getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", Context.MODE_PRIVATE);
	}

	/** Gets the current Playlist mode (Sequential by default). */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (mode == null)
		{
			if (this.playlist != null)
				mode = this.playlist.shuffleMode;
			else if (this.audioService != null)
				mode = this.audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/** Restores the list index. */
	private void restoreListPosition()
	{
		// Reads the per-activity key written by saveListState, defaulting to row 0.
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	/** Saves the list index, the player state, and the current track. */
	private void saveListState()
	{
		int listIndex = 0;
		if (layoutManager != null)
		{
			// The first completely visible row is saved. NO_POSITION (no row fully visible) saves
			// 0.
			listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null)
				{
					prefsEditor.putInt("listIndex", listIndex);
					if (this.playlist != null)
					{
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/** Gets a value indicating whether the service is playing out of this playlist. */
	private boolean isPlaylistPlaying()
	{
		return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	/** Gets a value indicating whether the device has phone capability. */
	private boolean isPhoneDevice()
	{
		TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone, so ringtone options stay available in that
		// case.
		return tManager == null || tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/** Gets a value indicating whether we have read/write access to the external storage device. */
	private static boolean isExternalStorageMounted()
	{
		// MEDIA_MOUNTED means read/write access; a read-only mount fails this check.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Refreshes the current track information, the elapsed time, and the controls. */
	private void refreshPlaybackUi()
	{
		// Updates the UI only when the service is playing this playlist. The title is set only
		// when trackTitleView is null, which playTrack and onStop arrange.
		if (this.audioService != null && this.isPlaylistPlaying())
		{
			if (this.audioService.hasTrack())
			{
				if (this.trackTitleView == null)
					setTrackTitle(this.audioService.getNowPlayingText());

				// Get the current position in the track, which might be -1.
				int position = this.audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

				// If the audio player is playing, start updating the elapsed time.
				if (this.audioService.isPlaying() && this.timeCurrentView != null)
				{
					this.timeCurrentView.removeCallbacks(progressUpdater);
					this.timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
			else
			{
				// Clear the time text.
				setTimeText("0:00");
			}

			// Set the state of the play and pause buttons based on the media player's state.
			updatePlayButtons(this.audioService.isPlaying());
		}
	}

	/** Sets the state of the play and pause buttons. */
	private void updatePlayButtons(boolean isPlaying)
	{
		// Show the pause button (and hide the play button) while this playlist is playing.
		boolean showPauseButton = isPlaying && isPlaylistPlaying();

		if (this.playButton == null)
			this.playButton = (ImageButton) findViewById(R.id.play);
		if (this.playButton != null)
		{
			// Show or hide the play button.
			if (showPauseButton)
				this.playButton.setVisibility(View.GONE);
			else
				this.playButton.setVisibility(View.VISIBLE);
		}

		if (this.pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (this.pauseButton != null)
		{
			// Show or hide the pause button.
			if (showPauseButton)
				this.pauseButton.setVisibility(View.VISIBLE);
			else
				this.pauseButton.setVisibility(View.GONE);
		}
	}

	/** Saves the playlist. */
	private void savePlaylist()
	{
		Context context = this;
		Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio114542.PlaylistManager.action.SAVE", null, context, Radio114542_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio114542_playlist.json");
		// The pending playlist must be set before the SAVE intent is delivered.
		Radio114542_PlaylistManager.setCurrentPlaylist(this.playlist);
		context.startService(intent);
	}

	/** Starts playing the specified track. */
	private void playTrack(int position)
	{
		// The index is set on the playlist even when playback cannot start. The service is started
		// only if the adapter has an item at that position.
		if (this.playlist != null)
			this.playlist.setCurrentIndex(position);

		TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
		if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && this.audioService != null)
		{
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 3;
			this.audioService.setAutoStart(false);

			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", position);
			startService(intent);
			this.trackTitleView = null;

			// If the service is not bound yet, the same play intent is used to bind.
			// onServiceConnected refreshes the UI once the connection arrives.
			if (!this.serviceBound)
			{
				this.serviceBindRequested = true;
				bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
				return;
			}

			refreshPlaybackUi();
		}
	}

	/** Processes an audio caching service broadcast. */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/** Processes an audio service broadcast. */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this activity's playlist.
			if (!Radio114542.this.isPlaylistPlaying())
				return;

			if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action))
			{
				// Get the player state.
				String stateName = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
				intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlaybackState constant name; valueOf throws
				// otherwise.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state)
				{
					case Paused:
					{
						updatePlayButtons(false);
						startBlinking();
						break;
					}
					case Playing:
					{
						refreshPlaybackUi();
						updatePlayButtons(true);
						stopBlinking();
						break;
					}
					case Stopped:
					{
						resetProgress();

						updatePlayButtons(false);
						stopBlinking();

						// Stopping clears the title unless it already shows the "no track"
						// placeholder.
						if (Radio114542.this.statusText != null && !Radio114542.this.statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}

					case Preparing:
					{
						if (Radio114542.this.audioService != null)
							Radio114542.this.setTrackTitle(Radio114542.this.audioService.getNowPlayingText());
						Radio114542.this.updatePlayButtons(true);
						Radio114542.this.stopBlinking();

						if (Radio114542.this.seekBar != null)
							Radio114542.this.seekBar.setProgress(0);
						Radio114542.this.setTimeText("0:00");
						break;
					}
				}

				RecyclerView.Adapter adapter = Radio114542.this.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action))
			{
				if (Radio114542.this.seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
					Radio114542.this.seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText != null && nowPlayingText.length() != 0)
				{
					// Don't show new text while playback is stopped.
					if (Radio114542.this.audioService != null
						&& Radio114542.this.audioService.getState() == AudioService.PlaybackState.Stopped
						&& Radio114542.this.statusText != null
						&& !Radio114542.this.statusText.equals(getString(R.string.no_track))
					)
					{
						nowPlayingText = "";
					}
				}
				else
				{
					// Empty or missing text shows the "no track" placeholder.
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action))
			{
				// Get the error message from the bundle.
				String playError = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
				if (playError != null)
					setTrackTitle(playError);
			}
		}
	}

	/** Receives ringtone-setting broadcasts. */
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

	/** Receives playlist broadcasts. */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev396765.app385832.Radio114542.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// If there's an audio service that has a playlist that isn't the expandable
				// playlist, don't override it.
				boolean canSetServicePlaylist = Radio114542.this.audioService != null
					&& (Radio114542.this.audioService.getPlaylist() == null
					|| Radio114542.this.audioService.getPlaylist().isSameAs(
					Radio114542.this.playlist));
				Playlist.RepeatMode repeatMode = Radio114542.repeatModeDefault();
				Playlist.ShuffleMode shuffleMode = Radio114542.this.getPlaylistMode();

				// The playlist manager hands the loaded list over through a static slot. The
				// repeat and shuffle modes from this activity override whatever was stored with
				// it.
				Playlist loadedPlaylist = Radio114542_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					Radio114542.this.playlist = loadedPlaylist;
					Radio114542.this.playlist.repeatMode = repeatMode;
					// The shuffle mode comes from getPlaylistMode, so it matches the activity's
					// setting.
					Radio114542.this.playlist.shuffleMode = shuffleMode;

					// applyPlaylistToService runs before savePlaylist. The carried-over index and
					// state are therefore part of what gets saved.
					applyPlaylistToService(Radio114542.this.playlist);
					Radio114542.this.refreshPlaylistView();
					Radio114542.this.savePlaylist();
					if (canSetServicePlaylist)
					{
						Radio114542.this.audioService.setPlaylist(Radio114542.this.playlist);
						Radio114542.this.audioService.playerType = 3;
					}
					Radio114542.this.refreshPlaybackUi();

					if (Radio114542.this.audioService != null)
					{
						if (Radio114542.this.isPlaylistPlaying())
						{
							if (Radio114542.this.audioService.getState() == AudioService.PlaybackState.Paused)
								Radio114542.this.startBlinking();
						}
					}
				}
			}
			else if ("com.mivorio.dev396765.app385832.Radio114542.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// The playlist couldn't be loaded, so expand it.
				Radio114542.this.expandPlaylist();
			}
			else if ("com.mivorio.dev396765.app385832.Radio114542.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// If there's an audio service that has a playlist that isn't the expandable
				// playlist, don't override it.
				boolean canSetServicePlaylist = Radio114542.this.audioService != null
					&& (Radio114542.this.audioService.getPlaylist() == null
					|| Radio114542.this.audioService.getPlaylist().isSameAs(
					Radio114542.this.playlist));
				Playlist.RepeatMode repeatMode = Radio114542.repeatModeDefault();
				Playlist.ShuffleMode shuffleMode = Radio114542.this.getPlaylistMode();

				Playlist expandedPlaylist = Radio114542_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					Radio114542.this.playlist = expandedPlaylist;
					Radio114542.this.playlist.repeatMode = repeatMode;
					Radio114542.this.playlist.shuffleMode = shuffleMode;

					applyPlaylistToService(Radio114542.this.playlist);
					Radio114542.this.refreshPlaylistView();
					if (canSetServicePlaylist)
					{
						Radio114542.this.audioService.setPlaylist(Radio114542.this.playlist);
						Radio114542.this.audioService.playerType = 3;
					}
				}
				// The refresh animation stops even when no expanded playlist was pending, so the
				// spinner cannot stay on.
				Radio114542.this.stopRefreshAnimation();
			}
			else if ("com.mivorio.dev396765.app385832.Radio114542.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev396765.app385832.Radio114542.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws on a name that is not a PlaylistStatus constant, so the
					// STATUS extra must hold one. Only ERROR_EXPANDING changes the UI.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							Radio114542.this.stopRefreshAnimation();
							break;
						}
					}
				}
			}
		}
	}

	/** Updates the UI with the complete playlist. */
	private void refreshPlaylistView()
	{
		// The adapter is created once and afterwards only repointed at the new playlist. The saved
		// list position is restored after every update.
		if (Radio114542.this.recyclerView != null)
		{
			if (Radio114542.this.recyclerView.getAdapter() == null)
			{
				Radio114542.this.recyclerView.setAdapter(
					new TrackListAdapter(
						Radio114542.this
						, Radio114542.this
						, Radio114542.this
						, Radio114542.this.playlist
						, R.layout.audio_list_row_radio114542
					)
				);
			}
			else
			{
				TrackListAdapter adapter = (TrackListAdapter) Radio114542.this.recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(Radio114542.this.playlist);
			}

			restoreListPosition();

			// And finally, if the user has requested auto-play, start playing this new list.
			if (playlist != null && audioService != null)
			{
				// An auto-play request starts only when the service is stopped, or paused on a
				// playlist that is not this one. It never interrupts playback of this playlist.
				// The requested index is discarded either way.
				if (autoPlayTrackIndex >= 0)
				{
					boolean isNewPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (this.audioService.isStopped()
						|| this.audioService.isPaused() && !isNewPlaylist
					)
					{
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
				}
				else if (pendingAutoPlay)
				{
					boolean isNewPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped()
						|| audioService.isPaused() && !isNewPlaylist
					)
					{
						playTrack(0);
					}
				}
				else
				{
					// With no auto-play request there is nothing left to do, and pendingAutoPlay
					// is already false.
					return;
				}
				pendingAutoPlay = false;
			}
		}
	}

	/** An AsyncTask that syncs the list items with audio cache info. */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		/** The hosting activity. */
		Radio114542 activity;

		@Override
		protected final Boolean doInBackground(Void... params)
		{
			boolean needNotify = false;

			// Make sure we've got a playlist to process and an audio-cache service to process it with.
			if (this.activity.playlist != null && this.activity.audioCacheService != null)
			{
				boolean networkAvailable = NetworkState.isStorageReadable();
				boolean autoDownloadForNetworkType = NetworkState.isConnected();
				if (this.activity.audioService != null)
				{
					boolean isServicePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
					// When the service plays another playlist, isServicePlaylist is false, so no
					// track is treated as current below.
					AudioItem currentItem = isServicePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = this.activity.playlist.size();
					for (int i = 0; i < trackCount && !this.isCancelled(); i++)
					{
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null)
						{
							String itemFilePath = item.uri;
							boolean isCurrentTrack = item.isSameAs(currentItem);

							if (this.activity.audioCacheService.isDownloaded(itemFilePath))
							{
								CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(itemFilePath);
								if (cacheItem.downloaded)
								{
									// A download only counts when the network is available and the
									// cached file exists. Otherwise the record is marked as not
									// downloaded so the track can be fetched again.
									boolean haveDownload = networkAvailable && activity.isFileCached(cacheItem.fileName);
									if (!haveDownload)
									{
										// Mark this track as needing to be redownloaded.
										this.activity.audioCacheService.setDownloaded(itemFilePath, false);
										needNotify = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean haveDownload = networkAvailable && activity.isFileCached(cacheItem.fileName);
									if (haveDownload)
									{
										this.activity.audioCacheService.setDownloaded(itemFilePath, true);
									}
									else
									{
										this.activity.audioCacheService.setStatus(itemFilePath, CacheItem.CacheState.NONE);
									}
									needNotify = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items download only when NetworkState allows
								// auto-download. Live streams and items that are not downloadable
								// are never fetched.
								if (autoDownloadForNetworkType && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
										this.activity.audioCacheService.downloadFile(item.uri);
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
									&& (!isServicePlaylist || !isCurrentTrack))
								{
									// Items that are no longer playing go back to stopped.
									this.activity.audioCacheService.setStatus(itemFilePath, CacheItem.CacheState.STOPPED);
									needNotify = true;
								}
							}

							// Set the state of the current track from the player.
							if (isServicePlaylist && isCurrentTrack)
							{
								CacheItem.CacheState status;
								if (this.activity.audioService.isPlaying())
								{
									if (this.activity.audioService.isStreaming())
										status = CacheItem.CacheState.STREAMING;
									else
										status = CacheItem.CacheState.PLAYING;
								}
								else
								{
									// If the current track is neither playing nor paused, its
									// status is left unchanged.
									if (!this.activity.audioService.isPaused())
										continue;
									status = CacheItem.CacheState.PAUSED;
								}
								this.activity.audioCacheService.setStatus(itemFilePath, status);
								needNotify = true;
							}
						}
					}
				}
				else
				{
					int trackCount = this.activity.playlist.size();
					for (int i = 0; i < trackCount && !this.isCancelled(); i++)
					{
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null)
						{
							String itemFilePath = item.uri;
							if (this.activity.audioCacheService.isDownloaded(itemFilePath))
							{
								CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(itemFilePath);
								if (cacheItem.downloaded)
								{
									// This is the same reconciliation as above for the case with
									// no bound audio service. Player-dependent states are not
									// touched here.
									if (networkAvailable && activity.isFileCached(cacheItem.fileName))
										continue;

									// Mark this track as needing to be redownloaded.
									this.activity.audioCacheService.setDownloaded(itemFilePath, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;

									if (networkAvailable && activity.isFileCached(cacheItem.fileName))
									{
										this.activity.audioCacheService.setDownloaded(itemFilePath, true);
									}
									else
									{
										this.activity.audioCacheService.setStatus(itemFilePath, CacheItem.CacheState.NONE);
									}
								}
								needNotify = true;
							}
						}
					}
				}
			}
			else if (this.activity.playlist != null)
			{
				AudioCacheService service = this.activity.audioCacheService;
			}

			return needNotify;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Boolean needNotify)
		{
			// The list is redrawn only when something changed and the task was not cancelled in
			// onStop.
			if (!this.isCancelled()
				&& needNotify
				&& this.activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
