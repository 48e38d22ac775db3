/*
 * Shows a list of radio tracks and drives playback of it through a bound AudioService. The list is
 * either built directly from four resource arrays or, when it is expandable, loaded, expanded and
 * saved by the Radio71333_PlaylistManager service, which reports back through local broadcasts.
 * onStart binds the audio service and registers three receivers, and onStop saves, unbinds and
 * unregisters them, so service state and broadcasts only reach the screen between those two calls.
 * Service broadcasts update the title, elapsed time, seek bar and play/pause buttons, but only
 * while the service is playing this screen's playlist. A long press on a track opens a context
 * menu whose items lead to track-info dialogs, sharing, or setting a ringtone, notification or
 * alarm sound after a chain of settings and storage permission checks.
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
import android.content.res.Resources;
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
 * The adapter created in refreshList receives this activity three times, as the context, the track
 * click listener and the context menu listener.
 */
public class Radio71333 extends MivorioActivity
	implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener
{

	protected RecyclerView recyclerView;
	/**
	 * The list shown on screen. It is replaced by the service's copy when both are the same list
	 * (onServiceConnected), and by the manager's playlist on load and expand broadcasts.
	 */
	private Playlist playlist;

	/**
	 * Set only in onServiceConnected and cleared in onDestroy. Clicks and broadcasts can arrive
	 * before the bind completes, so nearly every use checks it for null first.
	 */
	private AudioService audioService;
	/**
	 * Set only by cacheServiceConnection. While it is null, download and delete requests are sent
	 * as intents to AudioCacheService instead of being made as direct calls.
	 */
	private AudioCacheService audioCacheService;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistCacheTask playlistCacheTask;
	protected LinearLayoutManager layoutManager;

	/**
	 * serviceBound turns true on connect and false on disconnect or onStop.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound;
	/**
	 * Set when bindService is called and kept until onStop. This stops onStart from binding a
	 * second time while a connection is still pending, and lets onStop unbind a bind that never
	 * connected.
	 */
	private boolean bindPending = false;

	private ImageButton playButton, pauseButton, stopButton;
	private TextView trackTitleView, timeCurrentView;
	private SeekBar seekBar;
	private MenuItem refreshItem;
	/**
	 * Decides whether the options menu keeps its refresh item. It is saved and restored with the
	 * instance state.
	 */
	private boolean needRefresh;
	private boolean playlistExpandable;
	private boolean retaining;
	/**
	 * Records that the refresh animation was asked for before the menu item existed.
	 * onCreateOptionsMenu starts the animation once it finds the item.
	 */
	private boolean startProgressWhenReady;
	private boolean autoPlayFirst;
	/**
	 * A list position to play once the service and playlist are both ready; -1 means none. Only a
	 * fresh launch reads it from the intent.
	 */
	private int autoPlayTrack = -1;
	private int toolbarSwatch;
	private TrackInfoTask loaderTask;
	TrackInfoTask infoTask;
	AudioItem trackInfoItem;

	boolean showingTrackInfo;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;
	private String statusText;
	int trackInfoScrollY;
	/**
	 * Holds the URI of the last live stream whose info came back empty, so isNewHtml can skip
	 * fetching that stream again. It is written from a task listener and read on the UI thread.
	 */
	volatile String lastBadHtml;
	private View trackInfoView;
	private boolean blinkOn = false;
	int themeId = -1;
	private static boolean initialFlag = true;
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private Toast toast = null;
	/**
	 * pendingType and pendingPosition carry the chosen sound group and list position across the
	 * system settings screen and the permission dialogs. -1 means nothing is pending, and every
	 * outcome resets both.
	 */
	private int pendingType = -1;
	private int pendingPosition = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * The no-argument Handler binds to the looper of the thread that creates the activity.
	 * Runnables posted from task listeners therefore run on that thread, where dialogs may be
	 * changed.
	 */
	private final Handler handler = new Handler();
	// track rotation changes
	private int lastRotation = -1;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio71333_activity_title);

		// The controls layout is inflated into the stub. NO_ID lets the inflated view keep its own
		// id, and the stub is hidden if nothing is inflated.
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null)
		{
			musicControls.setLayoutResource(R.layout.radio_controls);
			musicControls.setInflatedId(View.NO_ID);
			View v = musicControls.inflate();
			if (v == null)
				musicControls.setVisibility(View.GONE);
		}

		// Buttons are looked up lazily and only when not already cached. Each is null-checked
		// because the inflated controls may lack one; updatePlayButtons repeats the same lookup.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// -1 is the unset marker, so the theme id is resolved only once.
		if (themeId == -1)
			themeId = AppUtils.getThemeId(this);

		// reload without a cache age limit while track info is being shown or fetched
		boolean forceReload = false;
		// These keys mirror onSaveInstanceState. forceReload becomes true when the track-info
		// dialog was open or a track-info fetch was in progress at the time of saving.
		if (savedInstanceState != null)
		{
			forceReload = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = forceReload;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				forceReload = true;

			trackInfoTitle = savedInstanceState
				.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState
				.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState
				.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState
				.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
				.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
				.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState
				.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// setTrackTitle stores the text in statusText again and puts it on the title view if
			// one is found.
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// start playing track if specified as Intent extra
		Intent intent = getIntent();
		if (intent != null)
		{
			// The extra is read only when there is no saved state, so a rotation does not replay
			// the track that started the activity.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;
		// There are three paths. If the manager is idle and the list is expandable, the saved file
		// is requested with a one-day age limit (0 while restoring track info). If the manager is
		// idle and the list is not expandable, the playlist is built from the resource arrays and
		// shown at once. If the manager is busy, its broadcasts are awaited instead.
		if (!Radio71333_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio71333_track_types,
				R.array.Radio71333_track_files);
			if (playlistExpandable)
			{
				// load the saved play list
				needRefresh = true;
				loadPlaylist(!showingTrackInfo && !forceReload
					? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				// create play list from resources and display list
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// expandPlaylist uses the same name, source, modes and id, so both paths produce
				// playlists with matching identity fields.
				builder.name = "Radio71333/radio_playlist_76";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
					R.array.Radio71333_track_files,
					R.array.Radio71333_track_titles,
					R.array.Radio71333_track_descriptions,
					R.array.Radio71333_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = currentShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				// The id is the class name, so every instance of this screen gives its playlist
				// the same id.
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		}
		else
		{
			// check expand status
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio71333_track_types,
					R.array.Radio71333_track_files);
				// On a fresh start with a busy manager, the refresh item is shown only for
				// expandable lists; after recreation the restored value is kept.
				needRefresh = playlistExpandable;
			}

			// wait for expand to complete
			if (Radio71333_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
		// Volume keys adjust the music stream while this screen is in front, even when nothing is
		// playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		// remember the current display rotation
		Display display
			= ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
			.getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// -1 tells applyToolbarColors to take the primary color from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * Receives state, position, now-playing text, track and error broadcasts from the audio
	 * service. All of them are ignored unless the service is playing this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// This check runs before the action is decoded, so broadcasts for another playlist
			// never touch this screen's controls.
			if (!isPlayingThisPlaylist())
				return;
			if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action))
			{
				// update play/pause button, start/stop progress display
				String stateName = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
				intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);

				// The extra must hold the name of a PlaybackState constant; enum valueOf throws
				// for a missing or unknown name.
				AudioService.PlaybackState state
					= AudioService.PlaybackState.valueOf(stateName);
				switch (state)
				{
					// Preparing shows the pause button and a solid 0:00 time, and stops any
					// blinking left over from a pause.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayButtons(true);
						if (blinkTimer != null)
						{
							if (timeCurrentView != null)
							{
								blinkTimer.stop();
								// The blink timer may have stopped on its invisible phase, so the
								// time view is made visible again explicitly.
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						updatePlayButtons(false);
						if (blinkTimer != null)
						{
							if (timeCurrentView != null)
							{
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						// A stop blanks the title unless it already shows the no_track text, which
						// is kept.
						if (statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					case Playing:
						// syncPlaybackUi refreshes the title and time and restarts the one-second
						// progress loop.
						syncPlaybackUi();
						updatePlayButtons(true);
						if (blinkTimer != null)
						{
							if (timeCurrentView != null)
							{
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						break;
					// Paused keeps the current time and makes it blink through blinkTimer until
					// the next state change stops it.
					case Paused:
						updatePlayButtons(false);
						if (blinkTimer != null)
							blinkTimer.start();
						break;
				}
				// Every state change redraws all rows, so per-row playback indicators follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action))
			{
				// Without a seek bar, the time text is still updated from the same position extra.
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra(
						"com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					int seekPosition = intent.getIntExtra(
						"com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String npText = intent.getStringExtra(
					"com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
				// Empty or missing text is replaced by no_track. While the service is stopped, any
				// other incoming text becomes blank, which keeps the title consistent with the
				// Stopped case above.
				if (npText == null || npText.length() == 0)
					npText = getString(R.string.no_track);
				else if (audioService != null
					&& audioService.getState() == AudioService.PlaybackState.Stopped
					&& statusText != null
					&& !statusText.equals(getString(R.string.no_track)))
				{
					npText = "";
				}
				setTrackTitle(npText);
			}
			else if ("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action))
			{
				// Error messages replace the title. A broadcast without a message changes nothing.
				String errorMessage = intent.getStringExtra(
					"com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * True only when the service is bound, a playlist exists, and the service's playlist is the
	 * same list as this one. Most UI updates and the prev/next routing depend on it.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null
			&& playlist != null
			&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Reacts to the playlist manager. A load or expand result replaces the shown playlist, a
	 * failed load starts an expand, and an expand error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev396765.app385832.Radio71333.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// refresh the track list
				boolean sameList = true;
				if (audioService == null
					|| (audioService.getPlaylist() != null
					&& !audioService.getPlaylist().isSameAs(playlist)))
				{
					sameList = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist newPlaylist = Radio71333_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					// The manager's list is taken over with repeat forced OFF and the current
					// shuffle mode, merged with the service's position, shown, and written back to
					// the file.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshList();
					savePlaylist();
					if (sameList)
					{
						// audioService cannot be null here, because sameList stays true only when
						// the service is bound.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					syncPlaybackUi();
					// When the service is paused on this list, blinking resumes, because the
					// redraw above does not restart it.
					if (audioService != null
						&& isPlayingThisPlaylist()
						&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			}
			else if ("com.mivorio.dev396765.app385832.Radio71333.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// start expanding the playlist
				expandPlaylist();
			}
			else if ("com.mivorio.dev396765.app385832.Radio71333.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// refresh the track list
				boolean sameList = true;
				if (audioService == null
					|| (audioService.getPlaylist() != null
					&& !audioService.getPlaylist().isSameAs(playlist)))
				{
					sameList = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist newPlaylist = Radio71333_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					// Unlike the loaded case, this one does not call savePlaylist, because
					// expandPlaylist already asked the manager to save after expanding.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshList();
					if (sameList)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The animation stops even when the manager has no playlist to hand over.
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev396765.app385832.Radio71333.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// currently does nothing
			}
			else if ("com.mivorio.dev396765.app385832.Radio71333.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra(
					"com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
					// has a visible effect.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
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

	public class SetRingtoneReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev396765.app385832.SetRingtoneService.ERROR".equals(action);
			}
		}

	}

	/**
	 * Asks the manager service to load the JSON playlist file. The answer comes as PLAYLIST_LOADED
	 * or PLAYLIST_NOT_LOADED, which is only received while the receiver is registered between
	 * onStart and onStop.
	 */
	private void loadPlaylist(long maxAgeMilliseconds)
	{
		Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71333.PlaylistManager.action.LOAD",
			null, this, Radio71333_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME",
			"Radio71333_playlist.json");
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * Seeds the manager with an empty playlist that has this screen's name, id and modes, then
	 * sends the four resource array ids so the manager can build and save the full list. The
	 * animation started here stops on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71333.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Radio71333_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Radio71333/radio_playlist_76";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = currentShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio71333_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio71333_track_files);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio71333_track_titles);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio71333_track_descriptions);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio71333_track_types);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME",
			"Radio71333_playlist.json");
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	private void savePlaylist()
	{
		// hand the playlist to the manager and start the save
		Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71333.PlaylistManager.action.SAVE",
			null, this, Radio71333_PlaylistManager.class);
		// The intent carries only the file name. The playlist itself reaches the manager through
		// setCurrentPlaylist, which is called before the service is started.
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME",
			"Radio71333_playlist.json");
		Radio71333_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// hand a newly loaded playlist to the audio service, keeping its current track
	private void mergePlaylist(Playlist newPlaylist)
	{
		// Nothing is merged when the service is unbound; the service then receives the list later
		// in onServiceConnected.
		if (audioService != null && newPlaylist != null)
		{
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null)
			{
				Playlist.prepare();
				// This compares against the field playlist rather than newPlaylist. Both receiver
				// callers assign the field first, so the two are the same object there.
				if (!currentPlaylist.matches(playlist))
				{
					// If the service plays a different list, the method returns without handing
					// the new list over, so another screen's playback is left alone.
					if (!currentPlaylist.isSameAs(newPlaylist))
						return;
					int index = currentPlaylist.getCurrentIndex();
					// The service's index is kept if it still points at the item being played.
					// Otherwise the item is searched in the new list, first as an item and then by
					// URI. Example: the index is 3 but the service plays X, which is at 5 in the
					// new list, so 5 is used. If X is missing from the new list, the index becomes
					// -1, fails isValidIndex, and the new list's own index is kept.
					if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index),
						audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							index = -1;
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The new list takes over the service's state, so rows draw the right playing or
				// paused indicator.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * False without a bound cache service or with a null or empty name. Otherwise the file is
	 * checked on disk at the path the cache service gives for the name.
	 */
	private boolean isCachedFileExisting(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Reconciles cache records for each track with the files on disk and with the service's
	 * playback, then redraws the list if anything changed. The radio field must be assigned before
	 * execute, since doInBackground dereferences it at once.
	 */
	final class PlaylistCacheTask extends AsyncTask
	{
		Radio71333 radio;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;
			// There are two loops. With a bound service, the loop also restarts queued downloads,
			// fixes stale playing states and mirrors the current track's state. Without a service,
			// only the downloaded flags are checked against disk.
			if (radio.playlist != null && radio.audioCacheService != null)
			{
				boolean wiFi = NetworkState.isStorageReadable();
				boolean connected = NetworkState.isConnected();
				if (radio.audioService != null)
				{
					// get current song data
					boolean samePlaylist = radio.playlist.isSameAs(
						radio.audioService.getPlaylist());
					// When the service plays another list, nothing here counts as current, because
					// both later uses of currentTrack also require samePlaylist.
					AudioItem currentItem = samePlaylist
						? radio.audioService.getCurrentItem() : AudioItem.empty();

					// loop through tracks
					int n = radio.playlist.size();
					for (int i = 0; i < n; i++)
					{
						// Cancellation is checked before each track, so cancel(true) from onStop
						// ends the loop at the next item.
						if (isCancelled())
							break;

						// get track URI to match with cache
						AudioItem item = radio.playlist.getItem(i);
						if (item == null)
							continue;
						String uri = item.uri;
						boolean currentTrack = item.isSameAs(currentItem);

						// clean up and restart job as appropriate
						if (radio.audioCacheService.isDownloaded(uri))
						{
							CacheItem cacheItem = radio.audioCacheService
								.getCacheItem(uri);
							// A record flagged as downloaded is cleared when its file cannot be
							// confirmed. A record in DOWNLOADED state without the flag gets the
							// flag if the file exists, or falls back to NONE if it does not; that
							// branch always counts as a change.
							if (cacheItem.downloaded)
							{
								//  handle deleted file
								boolean isDownloaded = wiFi
									&& radio.isCachedFileExisting(cacheItem.fileName);
								if (!isDownloaded)
								{
									radio.audioCacheService.setDownloaded(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								//  handle deleted file
								boolean isDownloaded = wiFi
									&& radio.isCachedFileExisting(cacheItem.fileName);
								if (isDownloaded)
									radio.audioCacheService.setDownloaded(uri, true);
								else
									radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								changed = true;
							}

							// restart jobs
							CacheItem.CacheState state = cacheItem.state;
							// Queued jobs restart only with a connection, and only for
							// downloadable tracks that are not live streams.
							if (connected
								&& state == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
								{
									radio.audioCacheService.downloadFile(item.uri);
								}
							}
							// fix jobs that stopped when service stopped playing
							else if (state == CacheItem.CacheState.PLAYING
								|| state == CacheItem.CacheState.STREAMING)
							{
								// PLAYING or STREAMING is left over for a track that is no longer
								// current, so it is set to STOPPED.
								if (!samePlaylist || !currentTrack)
								{
									radio.audioCacheService.setStatus(uri,
										CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// keep "processing" status in sync
						if (samePlaylist && currentTrack)
						{
							if (radio.audioService.isPlaying())
							{
								radio.audioCacheService.setStatus(uri,
									radio.audioService.isStreaming()
									? CacheItem.CacheState.STREAMING
									: CacheItem.CacheState.PLAYING);
								changed = true;
							}
							else if (radio.audioService.isPaused())
							{
								radio.audioCacheService.setStatus(uri,
									CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else
				{
					int n = radio.playlist.size();
					for (int i = 0; i < n; i++)
					{
						// get track URI to match with cache
						if (isCancelled())
							break;
						AudioItem item = radio.playlist.getItem(i);
						if (item == null)
							continue;
						String uri = item.uri;

						// clean up cache
						if (radio.audioCacheService.isDownloaded(uri))
						{
							CacheItem cacheItem = radio.audioCacheService
								.getCacheItem(uri);
							if (cacheItem.downloaded)
							{
								//  handle deleted file
								boolean isDownloaded = wiFi
									&& radio.isCachedFileExisting(cacheItem.fileName);
								if (!isDownloaded)
								{
									radio.audioCacheService.setDownloaded(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								//  handle deleted file
								boolean isDownloaded = wiFi
									&& radio.isCachedFileExisting(cacheItem.fileName);
								if (isDownloaded)
									radio.audioCacheService.setDownloaded(uri, true);
								else
									radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								changed = true;
							}
						}
					}
				}
			}
			else if (radio.playlist != null)
			{
				if (radio.audioCacheService == null)
				{
				}
			}
			// The result is autoboxed to a Boolean, which onPostExecute casts back.
			return changed;
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean refreshList = (Boolean)result;
			// A cancelled task or a missing list view skips the redraw.
			if (!isCancelled() && refreshList && radio.recyclerView != null)
			{
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	private static String getEventName()
	{
		// Gives "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio71333_activity_title);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// The content ad is loaded again into the same layout that onCreate used.
		LinearLayout adView = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adView);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// check play mode
		playerType = PodcastPreferences.getPlayerType(Radio71333.this);

		// bind to the audio service
		if (!serviceBound && !bindPending)
		{
			bindPending = true;
			Intent playIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.START",
				null, this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
			bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// register audio service receiver, accept broadcasts
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter;
			intentFilter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		// register set ringtone service receiver, accept broadcasts
		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
				"com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}

		// register playlist manager receiver, accept broadcasts
		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
				"com.mivorio.dev396765.app385832.Radio71333.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev396765.app385832.Radio71333.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev396765.app385832.Radio71333.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev396765.app385832.Radio71333.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev396765.app385832.Radio71333.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}

		// This returns early if the service is not connected yet; onServiceConnected calls it
		// again.
		syncPlaybackUi();
	}

	private void syncPlaybackUi()
	{
		// Without a bound service playing this list, the controls are left as they are.
		if (audioService == null || !isPlayingThisPlaylist())
			return;
		if (audioService.hasTrack())
		{
			// The title is rewritten only when no title view is cached. playTrack and onStop clear
			// the cache to force a rewrite here.
			if (trackTitleView == null)
				setTrackTitle(audioService.getNowPlayingText());
			int position = audioService.getPosition();
			// A position of -1 means none and shows as 0:00.
			setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
			if (audioService.isPlaying())
			{
				if (timeCurrentView != null)
				{
					// Any pending tick is removed before posting, so only one progress loop runs
					// at a time.
					timeCurrentView.removeCallbacks(progressRunnable);
					timeCurrentView.postDelayed(progressRunnable, 1000L);
				}
			}
		}
		else
			setTimeText("0:00");
		updatePlayButtons(audioService.isPlaying());
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The item is saved only while a fetch is in progress. Its presence makes onCreate reload
		// the playlist without an age limit.
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset can only be read from the live dialog view, so it is saved only while
		// the track-info dialog is showing.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

	}

	@Override
	public void onStop()
	{
		super.onStop();

		// save this playlist unless the manager is busy with it
		if (playlistExpandable && !Radio71333_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		// cancel the cache sync task
		if (playlistCacheTask != null)
		{
			// The task checks isCancelled per track and in onPostExecute, so it stops and skips
			// its redraw.
			playlistCacheTask.cancel(true);
			playlistCacheTask = null;
		}

		// unbind
		if (serviceBound || bindPending)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindPending = false;
		}

		// unregister receivers
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// cleanup
		if (timeCurrentView != null)
			timeCurrentView.removeCallbacks(progressRunnable);
		if (seekBar != null)
			seekBar.removeCallbacks(progressRunnable);
		// Cached views are dropped so the next start looks them up again and rewrites their text.
		trackTitleView = null;
		seekBar = null;

		// stop the progress indicator on the menu icon
		stopRefreshAnimation();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		// With share enabled, the item is pinned to the action bar with its own icon; otherwise it
		// is removed.
		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		// refreshItem is what startRefreshAnimation and stopRefreshAnimation act on. It is null
		// whenever the menu has no refresh item.
		if (!needRefresh)
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		else
		{
			refreshItem = menu.findItem(R.id.refresh);
			// An animation requested before the menu existed starts now that the item is known.
			if (startProgressWhenReady)
				startRefreshAnimation();
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean returnValue = false;
		int itemId = item.getItemId();
		switch (itemId)
		{
			case R.id.goto_current_track:
				// This always shows the no_current_track toast, whatever is playing.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				returnValue = true;
				break;

			case R.id.refresh:
			{
				// The scroll position is saved first, because refreshList calls
				// restoreListPosition when the expanded list arrives.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh", "Radio71333");
				Analytics.trackEvent("Radio", "Refresh", null);
				returnValue = true;
				break;
			}

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					returnValue = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					returnValue = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					returnValue = true;
				}
				break;

			case R.id.share:
			{
				String nowPlaying = "";
				// With no service track, the playlist's current item is described through
				// nowPlayingText. Otherwise the listening_to text is filled with the service's
				// now-playing text, and for remote items a space and the URI are added. If all of
				// these are empty, the app name is used instead.
				if (audioService == null
					|| !audioService.hasTrack())
				{
					if (playlist != null
						&& playlist.getCurrentIndex() != -1)
					{
						nowPlaying = nowPlayingText(
							playlist.getCurrentItem());
					}
				}
				else
				{
					String trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0
						&& !trackName.equals(getString(R.string.no_track)))
					{
						nowPlaying = getString(R.string.listening_to, trackName);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (nowPlaying.length() > 0)
							nowPlaying += " ";
						nowPlaying += currentItem.uri;
					}
				}
				if (nowPlaying.length() == 0)
				{
					String appName = AppUtils.getAppName(this, themeId);
					nowPlaying = getString(R.string.listening_to, appName);
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(sendIntent);
				returnValue = true;
				break;
			}

			// The shuffle items leave returnValue false, so the base class also receives them.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
				if (audioService != null)
				{
					// Stop is sent as a service start with the service's own stop action rather
					// than as a direct call.
					Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(intent);
				}
				returnValue = true;
				break;
		}
		if (!returnValue)
			returnValue = super.onOptionsItemSelected(item);
		return returnValue;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;

		switch (v.getId())
		{
			case R.id.play:
			{
				// The service is given this playlist first, so the index in the intent refers to
				// it. The index is the playlist's current index, or 0 without a playlist.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent playIntent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
					int trackIndex = playlist == null ? 0
						: playlist.getCurrentIndex();
					playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio71333");
				}
				break;
			}

			case R.id.pause:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.prev:
				// When the service plays this list, it moves the track. Otherwise only the local
				// cursor moves and the rows redraw, so the next play starts from there.
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist == null)
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					else
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

			case R.id.next:
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist == null)
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					else
					{
						// The step counts as a manual advance.
						playlist.next(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

			case R.id.indicator_shuffle:
				// The toggle reads currentShuffleMode: a tap on SEQUENTIAL sets SHUFFLE, and a tap
				// on SHUFFLE sets SEQUENTIAL.
				if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
				break;

			case R.id.indicator_repeat:
				// Each tap moves on from the current mode: OFF, ONE_TRACK, ALL_TRACKS, then OFF.
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
				break;

		}
	}

	@Override
	public void onTrackClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0)
			return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio71333");
	}

	private void playTrack(int position)
	{
		// The cursor moves first. If the adapter has no item at that position or the service is
		// unbound, only the cursor changes.
		if (playlist != null)
			playlist.setCurrentIndex(position);
		TrackListAdapter adapter
			= (TrackListAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			// Auto-start is switched off on the service before the play intent with the chosen
			// index is sent.
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
				Radio71333.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", position);
			startService(intent);
			// Dropping the cached title view makes the next syncPlaybackUi rewrite the title for
			// the new track.
			trackTitleView = null;
			// audioService can still be set after onServiceDisconnected cleared serviceBound. In
			// that case the play intent is reused to bind again, and syncPlaybackUi runs from
			// onServiceConnected.
			if (!serviceBound)
			{
				bindPending = true;
				bindService(intent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
			}
			else
			{
				syncPlaybackUi();
			}
		}
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// service established connection with this activity
			ServiceBinder binder = (ServiceBinder)service;
			// The binder holds a reference to the service; every use below still checks the result
			// for null.
			audioService = (AudioService)binder.serviceRef.get();
			// bindPending stays true until onStop, which unbinds when either flag is set.
			serviceBound = true;
			syncPlaybackUi();
			if (audioService != null
				&& isPlayingThisPlaylist()
				&& audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null)
					blinkTimer.start();
			}
			if (playlist != null && audioService != null)
			{
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// An empty service takes this list. A service holding the same list has its copy
				// adopted here, keeping its current index and state, and the adapter is pointed at
				// that copy. A service holding another list is left alone.
				if (audioServicePlaylist == null
					|| audioServicePlaylist.size() == 0)
				{
					// Audio Service doesn't have a playlist,
					// assign ours to it
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSameAs(audioServicePlaylist))
				{
					// use the service's copy of this playlist
					playlist = audioServicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					TrackListAdapter adapter
						= (TrackListAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(audioServicePlaylist);
				}
				// The pending autoplay is consumed here once, or in refreshList, whichever first
				// sees both a playlist and a bound service.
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
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its reference, which is how playTrack
			// detects the need to bind again.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// service established connection with this activity
			ServiceBinder binder = (ServiceBinder)service;
			// The cache service is told which cache file is current and asked to merge in this
			// screen's own cache file.
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.requestMergeAndDelete("Radio71333_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// The disconnect also drops the loader task.
			loaderTask = null;
		}
	};

	private Runnable progressRunnable = new Runnable()
	{

		// Ticks once a second while the service plays, updating the time text and seek bar. The
		// next tick is posted on the seek bar if there is one, else on the time view. The loop
		// ends by itself when playback stops, and syncPlaybackUi starts it again.
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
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
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000L);
				}
				else
				{
					int position = audioService.getPosition();
					if (position != -1)
						setTimeText(TimeFormatter.format(position));
					else
						setTimeText("0:00");
					if (audioService.isPlaying())
						timeCurrentView.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};

	private void setTimeText(String text)
	{
		// The time view is looked up lazily, so broadcasts that arrive before the controls are
		// cached still find it.
		if (timeCurrentView == null)
			timeCurrentView = (TextView)this.findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	private void setTrackTitle(String text)
	{
		// statusText is stored before the view lookup, so the text survives in the saved state
		// even when no title view exists.
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView)this.findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Each tick flips the time view between visible and invisible. It is started on pause, and
	 * each stop path sets the view visible again, since the last tick may leave it hidden.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(
					blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	private void refreshList()
	{
		if (recyclerView == null)
			return;
		// The adapter is created once. Later calls only swap its playlist, which keeps the adapter
		// instance and its listeners.
		if (null == recyclerView.getAdapter())
		{
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
				R.layout.audio_list_row_radio71333));
		}
		else
		{
			TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		// The saved scroll position is applied on every refresh, including after an expand.
		restoreListPosition();
		if (playlist != null && audioService != null)
		{
			// Autoplay starts only if the service is stopped, or paused on another list, so
			// current playback is not interrupted. Example: the service is paused on this list, so
			// nothing plays and autoPlayTrack still resets to -1.
			if (autoPlayTrack >= 0)
			{
				boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
					|| (audioService.isPaused() && !isPlaying))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				// Without autoplay requested, the method returns here; autoPlayFirst is already
				// false.
				if (!autoPlayFirst)
					return;
				boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
				{
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	private void startRefreshAnimation()
	{
		// Example: onCreate calls this before the menu exists, so refreshItem is null and the flag
		// becomes true. onCreateOptionsMenu then finds the item and calls this again, which
		// expands it and clears the flag.
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		startProgressWhenReady = refreshItem == null;
	}

	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		startProgressWhenReady = false;
	}

	private void restoreListPosition()
	{
		// The activity's own preferences hold the first fully visible row saved by
		// saveListPosition; 0 is used when nothing was saved.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(position);
		}
	}

	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// NO_POSITION, which occurs when no row is completely visible, is stored as 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION)
				position = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", position);
					if (playlist != null)
					{
						// The playlist's playback state name and current index are stored with the
						// scroll position. commit writes synchronously before returning.
						editor.putString("playerState",
							playlist.playbackState.name());
						editor.putInt("currentTrack",
							playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The position is saved on every pause, so leaving the screen keeps the user's place in
		// the list.
		saveListPosition();
		retaining = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is being kept across a configuration change; onPause resets the
		// flag.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Returning from the background re-syncs expandable lists. After EXPANDED the list is
		// expanded again, and after SAVED the file is loaded with a one-day age limit; other
		// states do nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus playlistStatus = Radio71333_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	private void applyToolbarColors(int color)
	{
		// -1 means the color comes from the toolbar theme's primary color. If the theme attribute
		// does not resolve, the previous primaryColor is kept.
		if (color == -1)
		{
			int toolbarStyle = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarStyle != 0)
			{
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarStyle));
				primaryColor = color;
			}
		}
		else
			primaryColor = color;
		secondaryColor = primaryColor;
		int toolbarStyle = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarStyle != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarStyle),
				primaryColor);
		}
		// Play, pause and stop icons are tinted with SRC_IN so only their shapes take the color,
		// and the title and time text use the same color.
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(primaryColor);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(primaryColor);
		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int color)
	{
		// -1 means no swatch. The controls background then stays as it is, while the text and icon
		// colors are still applied.
		if (swatch != -1)
		{
			toolbarSwatch = swatch;
			LinearLayout layoutOverlapBottom
				= (LinearLayout)findViewById(R.id.music_controls);
			if (layoutOverlapBottom != null)
				layoutOverlapBottom.setBackgroundColor(toolbarSwatch);
		}
		applyToolbarColors(color);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Reachability is delegated to the shared static checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		Resources res = getResources();
		return res.getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
		int[] grantResults)
	{
		// The request code is the sound group constant that setSoundWithPermission passed. Groups
		// map to the sound types 1, 2 and 4 that sendSoundToService and getSoundTypeName use.
		switch (requestCode)
		{
			case GROUP_RINGTONE:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					sendSoundToService(pendingPosition, 1);
				}
				break;
			case GROUP_NOTIFICATION_SOUND:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					sendSoundToService(pendingPosition, 2);
				}
				break;
			case GROUP_ALARM_SOUND:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					sendSoundToService(pendingPosition, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode,
					permissions, grantResults);
		}
		// The pending sound is cleared after every result, granted or not, including codes handled
		// by the base class.
		pendingType = -1;
		pendingPosition = -1;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean returnValue = true;
		int position = item.getItemId();
		// Track menu items carry the list position as their id and the action as their group, as
		// added in onCreateTrackContextMenu.
		if (position == -1) // item id is position in list
		{
			returnValue = super.onContextItemSelected(item);
		}
		else
		{
			switch (item.getGroupId())
			{
				case GROUP_TRACK_INFO:
					// Only the item is stored here. showDialog then calls onPrepareDialog, which
					// starts the fetch.
					if (this.playlist != null)
					{
						AudioItem track = this.playlist.getItem(position);
						if (track != null)
						{
							trackInfoItem = track;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				case GROUP_RINGTONE:
					// Each sound group needs two things: write-settings access, which is checked
					// first (from Android 6.0), and then storage permission, requested in
					// setSoundWithPermission.
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
							setSoundWithPermission(GROUP_RINGTONE, position);
						else
							requestWriteSettings(GROUP_RINGTONE, position);
					}
					break;
				case GROUP_NOTIFICATION_SOUND:
					if (notificationEnabled)
					{
						if (canWriteSettings())
							setSoundWithPermission(GROUP_NOTIFICATION_SOUND, position);
						else
							requestWriteSettings(GROUP_NOTIFICATION_SOUND, position);
					}
					break;
				case GROUP_ALARM_SOUND:
					if (alarmEnabled)
					{
						if (canWriteSettings())
							setSoundWithPermission(GROUP_ALARM_SOUND, position);
						else
							requestWriteSettings(GROUP_ALARM_SOUND, position);
					}
					break;
				case GROUP_SHARE:
					if (shareEnabled)
					{
						// The share text comes from nowPlayingText, with the app name as fallback.
						// A missing item or playlist gives an error toast instead of an intent.
						Intent sendIntent = null;
						if (this.playlist != null)
						{
							AudioItem shareItem = this.playlist.getItem(position);
							if (shareItem != null)
							{
								String nowPlaying = nowPlayingText(shareItem);
								if (nowPlaying.length() == 0)
									nowPlaying = getString(R.string.listening_to,
										AppUtils.getAppName(this, themeId));
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						if (sendIntent != null)
							startActivity(sendIntent);
					}
					break;
				case GROUP_PLAY:
				case GROUP_PLAY_ITEM:
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio71333");
					break;
				case GROUP_PAUSE:
					// Pause and stop act only when the row is the service's current track in this
					// same list. Other rows do nothing.
					if (audioService != null && this.playlist != null
						&& this.playlist.isSameAs(audioService.getPlaylist())
						&& this.playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
						startService(intent);
					}
					break;
				case GROUP_STOP:
					if (audioService != null && this.playlist != null
						&& this.playlist.isSameAs(audioService.getPlaylist())
						&& this.playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
						startService(intent);
					}
					break;
				case GROUP_RESET:
					{
						// The current track in this list is stopped and its saved progress set to
						// 0. Any other row only has its progress reset, and only when the cache
						// service is bound. The rows redraw only when something changed.
						if (playlist != null && audioService != null)
						{
							boolean changed = false;
							if (playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position))
							{
								audioService.playerType = 3;
								audioService.setAutoStart(false);
								audioService.stopPlayback();
								if (audioCacheService != null)
									audioCacheService.setProgress(playlist.getUri(position), 0);
								changed = true;
							}
							else if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getUri(position), 0);
								changed = true;
							}
							if (changed)
							{
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
									adapter.notifyDataSetChanged();
							}
						}
						break;
					}
				case GROUP_DELETE:
					if (this.playlist != null)
					{
						AudioItem item2b = this.playlist.getItem(position);
						if (item2b != null)
						{
							// Without a bound cache service, the delete is sent as an intent with
							// the item's URI.
							if (audioCacheService == null)
							{
								Intent intent = new Intent(
									"com.mivorio.dev396765.app385832.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI",
									item2b.uri);
								startService(intent);
							}
							else
								audioCacheService.deleteFile(item2b.uri);
						}
					}
					break;
				case GROUP_CANCEL:
					if (this.playlist != null && audioCacheService != null)
					{
						AudioItem item2c = this.playlist.getItem(position);
						if (item2c != null)
							audioCacheService.cancelDownload(item2c.uri);
					}
					break;
				case GROUP_DOWNLOAD:
					// download without playing
					if (this.playlist != null)
					{
						AudioItem track = this.playlist.getItem(position);
						// Only downloadable tracks that are not live streams are downloaded, with
						// autoplay off.
						if (track != null && track.isDownloadable()
							&& !track.type.isLiveStream())
						{
							if (audioCacheService == null)
							{
								Intent intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", track.uri);
								intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
								startService(intent);
							}
							else
								audioCacheService.downloadFile(track.uri);
						}
					}
					break;
				case GROUP_DOWNLOAD_AND_PLAY:
					// download, start playing when download completes
					if (this.playlist != null)
					{
						AudioItem track = this.playlist.getItem(position);
						if (track != null && track.isDownloadable()
							&& !track.type.isLiveStream())
						{
							// The PLAY intent carries the track index, player type, playlist id,
							// manager prefix and title, plus a nested PendingIntent that loads the
							// playlist file. Each PendingIntent gets its own request code from
							// RequestCodes.next(), so equal intents do not share one
							// PendingIntent.
							int requestCode = RequestCodes.next();
							Playlist currentPlaylist = this.playlist;
							String title = track.title;
							Intent autoPlay = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY", null,
								this, AudioService.class);
							autoPlay.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", position);
							autoPlay.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null)
								autoPlay.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", currentPlaylist.id);
							autoPlay.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX",
								Radio71333_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
								autoPlay.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", title);
							Intent load = Radio71333_PlaylistManager
								.createLoadIntent(this, "Radio71333_playlist.json");
							autoPlay.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), load, 0));
							PendingIntent popup = PendingIntent.getService(this, requestCode,
								autoPlay, 0);
							if (popup != null)
							{
								// A bound cache service receives the PendingIntent directly;
								// otherwise it goes in a DOWNLOAD intent with autoplay on.
								if (audioCacheService != null)
								{
									audioCacheService.download(track.uri, false, true,
										popup);
								}
								else
								{
									Intent intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", track.uri);
									intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT",
										popup);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
								Analytics.trackEvent("Radio", "Play", "Radio71333");
							}
							else
								Toast.makeText(Radio71333.this,
									R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
					break;
				default:
					returnValue = super.onContextItemSelected(item);
					break;
			}
		}
		return returnValue;
	}

	private boolean canWriteSettings()
	{
		// Before Android 6.0 the system settings permission is granted at install, so true is
		// returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private void requestWriteSettings(int type, int position)
	{
		// The choice is stored first, so onActivityResult can continue once the user returns from
		// the system settings screen.
		pendingType = type;
		pendingPosition = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						// The system screen opens for this package, and its result returns to
						// onActivityResult with REQUEST_CODE_WRITE_SETTINGS.
						case Dialog.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
							startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
							break;
						}
						case Dialog.BUTTON_NEGATIVE:
						default:
							pendingType = -1;
							pendingPosition = -1;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingType = -1;
					pendingPosition = -1;
				}
			});
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		// One listener serves both buttons; its which argument tells them apart. Back or an
		// outside tap goes to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener).create().show();
	}

	private boolean isPhoneDevice()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(
			Context.TELEPHONY_SERVICE);
		// Only PHONE_TYPE_NONE counts as not a phone. A missing TelephonyManager counts as a
		// phone.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
	{
		// The mode is set on both the local list and the service's list, which may be different
		// objects, and then persisted. currentShuffleMode reads the stored value first.
		if (playlist != null)
			playlist.shuffleMode = mode;
		Playlist audioPlaylist = null;
		if (audioService != null)
			audioPlaylist = audioService.getPlaylist();
		if (audioPlaylist != null)
			audioPlaylist.shuffleMode = mode;
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE",
					mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	private Playlist.ShuffleMode currentShuffleMode()
	{
		// The stored mode, else the playlist's, else the service's, else SEQUENTIAL.
		String savedMode = getAudioPrefs().getString("PLAYLIST_MODE", null);
		// A stored name that is not a ShuffleMode constant makes valueOf throw.
		Playlist.ShuffleMode returnValue = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (returnValue == null)
		{
			if (playlist != null)
				returnValue = playlist.shuffleMode;
			else if (audioService != null)
				returnValue = audioService.getShuffleMode();
			else
				returnValue = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return returnValue;
	}

	private SharedPreferences getAudioPrefs()
	{
		return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity",
			MODE_PRIVATE);
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{
		// The service gets the mode through its setter, the local list through its field, and the
		// value is persisted under REPEAT_MODE.
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE",
					mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	private void updatePlayButtons(boolean isPlaying)
	{
		// Pause shows only while this screen's list is playing. Exactly one of play and pause is
		// visible when both buttons exist.
		boolean showPause = isPlaying && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);

		}
	}

	@Override
	public void onDestroy()
	{
		// The running info task is cancelled and the service reference dropped before the base
		// teardown.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		if (blinkTimer != null)
			blinkTimer.stop();
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result = null;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				android.support.v7.app.AlertDialog.Builder builder
					= new android.support.v7.app.AlertDialog.Builder(this);
				LayoutInflater factory = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView, so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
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
					});
				result = builder.create();
				break;
			}

			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling removes the dialog, so the next showDialog builds a new one and runs
				// onPrepareDialog again, starting a new fetch. The cleanup happens only if a task
				// exists.
				dialog.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{

						@Override
						public void onCancel(DialogInterface dialog)
						{
							if (infoTask != null)
							{
								infoTask.cancel(true);
								infoTask = null;
								trackInfoItem = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					});
				result = dialog;
				break;
			}

			default:
				result = super.onCreateDialog(id);
				break;
		}
		return result;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// Fields are filled on each show. Each of artist, album, year, stream details and
				// description hides its heading, line and text when empty.
				if (!showingTrackInfo || trackInfoView == null)
					break;
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null)
				{
					if (trackInfoTitle == null || trackInfoTitle.length() == 0)
					{
						titleTextView.setText(
							getString(R.string.track_has_no_title));
					}
					else
						titleTextView.setText(trackInfoTitle);
				}
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.VISIBLE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.VISIBLE);
					if (artistTextView != null)
					{
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.GONE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.GONE);
					if (artistTextView != null)
						artistTextView.setVisibility(View.GONE);
				}
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.VISIBLE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.VISIBLE);
					if (albumTextView != null)
					{
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.GONE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.GONE);
					if (albumTextView != null)
						albumTextView.setVisibility(View.GONE);
				}
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.VISIBLE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.VISIBLE);
					if (yearTextView != null)
					{
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.GONE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.GONE);
					if (yearTextView != null)
						yearTextView.setVisibility(View.GONE);
				}

				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.VISIBLE);
					if (shoutcastTextView != null)
					{
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.GONE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.GONE);
					if (shoutcastTextView != null)
						shoutcastTextView.setVisibility(View.GONE);
				}

				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.VISIBLE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.VISIBLE);
					if (descriptionTextView != null)
					{
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the text is laid out. Example:
							// after a rotation, trackInfoScrollY comes from the bundle and brings
							// back the old offset.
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
				else
				{

					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.GONE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.GONE);
					if (descriptionTextView != null)
						descriptionTextView.setVisibility(View.GONE);
				}
				break;

			case DIALOG_GETTING_TRACK_INFO:
			{
				final AudioItem item = trackInfoItem;
				if (item != null)
				{
					// There are three routes. A live stream goes to the Shoutcast task, unless its
					// URI failed last time, in which case empty info is shown at once. An asset
					// goes to AssetInfoTask with an opened file descriptor. Anything else goes to
					// StreamInfoTask.
					if (item.type.isLiveStream())
					{
						if (isNewHtml(item.uri))
						{
							trackInfoItem = item;
							TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
							{
								@Override
								public void onTrackInfo(StreamInfo info)
								{
									// remember a stream whose status page could not be read
									if (info == StreamInfo.empty())
										lastBadHtml = item.uri;
									showTrackInfo(item, info);
								}
							};
							ShoutcastInfoTask streamInfoTask = new ShoutcastInfoTask(listener);
							infoTask = streamInfoTask;
							streamInfoTask.execute(new String[] {item.uri});
							break;
						}
						showTrackInfo(item, StreamInfo.empty());
						break;
					}
					trackInfoItem = item;
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
					{
						@Override
						public void onTrackInfo(StreamInfo info)
						{
							showTrackInfo(item, info);
						}
					};
					if (item.isAsset())
					{
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						infoTask = assetInfoTask;
						try
						{
							String trackUri = item.uri;
							String audioFolder = playlist != null ? playlist.folder : null;
							// Example: folder "music" and URI "a.mp3" give "music/a.mp3". A null
							// or empty folder leaves the URI as is.
							String assetPath = audioFolder != null && !"".equals(audioFolder)
								? audioFolder + "/" + trackUri : trackUri;
							assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
						}
						catch (IOException e)
						{
							e.printStackTrace();
							infoTask = null;
							trackInfoItem = null;
							if (handler != null)
							{
								// The dialog swap is posted rather than run inside
								// onPrepareDialog, and the info dialog then shows the item without
								// stream details.
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										// show the track info without stream details
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										setTrackInfo(item, null);
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
						break;
					}
					StreamInfoTask streamInfoTask
						= new StreamInfoTask(listener);
					this.infoTask = streamInfoTask;
					streamInfoTask.execute(new String[] {item.uri});
				}
				else
				{
					// No item is stored, so the progress dialog is dismissed at once and the error
					// is reported to analytics.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
					Analytics.trackEvent("Radio", "Show Track Info",
						"Error (AudioItem null)");
				}
				break;
			}
		}
	}

	private void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		// Task references are cleared at once, so a later cancel of the progress dialog does
		// nothing. The dialog changes are posted to the handler's thread, whichever thread the
		// listener runs on.
		infoTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(item, info);
					// A new dialog always starts scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					Analytics.trackEvent("Radio", "Show Track Info",
						isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	private void setTrackInfo(AudioItem item, StreamInfo info)
	{
		String values = "";
		if (info != null && info != StreamInfo.empty())
		{
			String eol = System.getProperty("line.separator");
			// Example: item title "Station" and song title "Song" give "Station", two line
			// separators, then "Song". An empty song title leaves the item title alone.
			if (info.getSongTitle().length() > 0)
				trackInfoTitle = item.title + eol + eol + info.getSongTitle();
			else
				trackInfoTitle = item.title;
			// Any status other than 0 is shown as online. The listener counts and bitrate go on
			// separate lines, with no separator after the last one.
			values += getString(info.status != 0 ? R.string.metadata_status_online
				: R.string.metadata_status_offline) + eol;
			values += getString(R.string.metadata_current_listeners,
				info.currentListeners, info.uniqueListeners) + eol;
			values += getString(R.string.metadata_peak_listeners,
				info.peakListeners) + eol;
			values += getString(R.string.metadata_max_listeners,
				info.maxListeners) + eol;
			values += getString(R.string.metadata_bitrate,
				info.bitrate);
		}
		else
			trackInfoTitle = item.title;
		trackInfoShoutcast = values;
		// Artist, album and year are cleared, so onPrepareDialog hides those sections for every
		// track shown this way.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private boolean isNewHtml(String html)
	{
		// False for a null URI or for the stream that last returned empty info, so that stream is
		// not fetched again.
		return html != null && !html.equals(lastBadHtml);
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// One Toast is reused, so quick taps replace its text instead of queueing several
			// messages.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
		{
			// Access is checked again because the user can come back without granting it. The
			// stored choice then continues to the storage permission step.
			if (canWriteSettings())
			{
				if (pendingType != -1 && pendingPosition != -1)
					setSoundWithPermission(pendingType, pendingPosition);
			}
			else
			{
				pendingType = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void setSoundWithPermission(int type, int position)
	{
		// The choice is stored here too, so the rationale dialog's OK button can use pendingType
		// as the request code.
		pendingType = type;
		pendingPosition = position;
		// writing the sound file needs external storage access
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED)
		{
			// If a rationale is due, a confirm dialog comes before the system request; otherwise
			// permission is requested at once. The group constant is the request code, which
			// onRequestPermissionsResult switches on.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case Dialog.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Radio71333.this,
										new String[] {
											Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingType);
									break;
								case Dialog.BUTTON_NEGATIVE:
								default:
									pendingType = -1;
									pendingPosition = -1;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingType = -1;
							pendingPosition = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE },
					type);
			}
		}
		else
		{
			switch (type)
			{
				case GROUP_RINGTONE:
					sendSoundToService(position, 1);
					break;
				case GROUP_NOTIFICATION_SOUND:
					sendSoundToService(position, 2);
					break;
				case GROUP_ALARM_SOUND:
					sendSoundToService(position, 4);
					break;
				default:
					break;
			}
			// With storage permission already granted, the sound is sent at once and the pending
			// choice is cleared.
			pendingType = -1;
			pendingPosition = -1;
		}
	}

	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	private void sendSoundToService(int position, int type)
	{
		// Each check stops with a toast that names the sound type: no mounted storage, an invalid
		// position, a live stream, or a ringtone (type 1) on a device without telephony.
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
				getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if (playlist != null)
		{
			if (playlist.isValidIndex(position))
				item = playlist.getItem(position);
			if (item != null)
			{
				// check for live streams
				if (item.type.isLiveStream())
				{
					Toast.makeText(this,
						getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
						Toast.LENGTH_LONG).show();
					return;
				}
				else if (!isPhoneDevice()
					&& type == 1)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
					return;
				}

				// set the sound via a service
				Intent intent = new Intent(this, SetRingtoneService.class);
				// The service receives the item, the playlist's folder and the sound type.
				intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER",
					playlist.folder);
				intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			}
		}
		else
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}

	private String getSoundTypeName(int type)
	{
		int id = 0;
		switch (type)
		{
			case 1:
				id = R.string.ringtone;
				break;
			case 2:
				id = R.string.notification_sound;
				break;
			case 4:
				id = R.string.alarm_sound;
				break;
			default:
				// Only 1, 2 and 4 are valid, and every caller passes one of them.
				throw new IllegalArgumentException(
					"Invalid type: " + String.valueOf(type));
		}
		return getString(id);
	}

	/**
	 * Builds "Title (Album, Artist, Year)" from whichever parts exist. For example, with no album
	 * it gives "Title (Artist, Year)", and with only a year "Title (Year)". The URI is appended
	 * when the item shows it. Without a title the URI alone is used. A non-empty result is
	 * wrapped in the listening_to text; with neither title nor URI it is empty.
	 */
	private String nowPlayingText(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String title = item.title;
			String album = item.album;
			String artist = item.artist;
			String year = item.year;
			if (title != null && title.length() > 0)
			{
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveAlbum || haveArtist || haveYear)
				{
					title += " (";
					if (haveAlbum)
					{
						title += album;
						if (haveArtist)
						{
							title += ", ";
							title += artist;
						}
						if (haveYear)
						{
							title += ", ";
							title += year;
						}
					}
					else if (haveArtist)
					{
						title += artist;
						if (haveYear)
						{
							title += ", ";
							title += year;
						}
					}
					else if (haveYear)
						title += year;
					title += ")";
				}
				text = title;
				// Only titled items can get the URI added. An item without a title uses the URI
				// alone.
				if (item.isRemote())
				{
					if (text.length() > 0)
						text += " ";
					text += item.uri;
				}
			}
			else
			{
				String itemUri = item.uri;
				if (itemUri != null && itemUri.length() > 0)
					text = item.uri;
			}
		}
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		// An invalid position gives an empty menu. Every item uses its action as the group and the
		// list position as the id, which onContextItemSelected decodes.
		if (playlist == null || !playlist.isValidIndex(position))
			return;
		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			String title = item.title;
			menu.setHeaderTitle(title);
			menu.add(GROUP_TRACK_INFO, position, 0,
				R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		// The ringtone item appears only on phones, matching the check in sendSoundToService.
		if (ringtoneEnabled && isPhoneDevice())
		{
			menu.add(GROUP_RINGTONE, position, 0,
				R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled)
		{
			menu.add(GROUP_NOTIFICATION_SOUND, position, 0,
				R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled)
		{
			menu.add(GROUP_ALARM_SOUND, position, 0,
				R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled)
		{
			menu.add(GROUP_SHARE, position, 0,
				R.string.audio_context_menu_share);
		}
	}

	/**
	 * Kept apart from the group values, which also serve as permission request codes.
	 */
	private final static int REQUEST_CODE_WRITE_SETTINGS = 50;
	private final static int DIALOG_TRACK_INFO = 2;
	private final static int DIALOG_GETTING_TRACK_INFO = (DIALOG_TRACK_INFO + 1);
	/**
	 * Group values double as menu group ids and permission request codes; GROUP_ALARM_SOUND works
	 * out to 3.
	 */
	private final static int GROUP_RINGTONE = 1;
	private final static int GROUP_NOTIFICATION_SOUND = 2;
	private final static int GROUP_ALARM_SOUND = (GROUP_NOTIFICATION_SOUND + 1);
	private final static int GROUP_SHARE = 4;
	private final static int GROUP_TRACK_INFO = 6;
	private final static int GROUP_DOWNLOAD_AND_PLAY = 11;
	private final static int GROUP_DOWNLOAD = 12;
	private final static int GROUP_CANCEL = 13;
	private final static int GROUP_PLAY = 14;
	private final static int GROUP_PLAY_ITEM = 15;
	private final static int GROUP_PAUSE = 16;
	private final static int GROUP_STOP = 17;
	private final static int GROUP_RESET = 18;
	private final static int GROUP_DELETE = 19;

}
