/*
 * Runs a radio track list screen that plays its tracks through a bound AudioService and keeps the
 * list, the play controls and the title in step with that service. The playlist is either built at
 * once from resource arrays or, when Playlist.isExpandable says so, loaded or expanded by the
 * Radio259136_PlaylistManager service. The manager hands results back through the static
 * getLastPlaylist slot and local broadcasts, which PlaylistManagerReceiver turns into playlist
 * swaps. AudioServiceReceiver handles state, position, text and error broadcasts, and only for
 * this playlist. Context menu actions lead to a track info dialog, cache downloads, sharing, or a
 * chain of permission steps that ends in starting SetRingtoneService. Binding and receiver
 * registration happen in onStart and are undone in onStop, and onCreate must run first because it
 * creates the LocalBroadcastManager those steps use.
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
 * The activity is the click listener for the play, pause and stop buttons, and also the adapter's
 * track-click and context-menu listener. Every list and control event therefore comes back to
 * onClick, onTrackClick, onCreateTrackContextMenu and onContextItemSelected below.
 */
public class Radio259136 extends MivorioActivity
		implements
			View.OnClickListener,
			TrackListAdapter.TrackClickListener,
			TrackListAdapter.ContextMenuListener
{
	/**
	 * A single static instance shared by every instance of this activity; isParentReachable asks
	 * it about the "material" parent.
	 */
	private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();

	private static boolean firstRun = true;

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
	 * unregistered in onStop.
	 */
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
	 * Handles the playlist manager's replies. The new playlist does not travel in the intent; it
	 * is read from the static Radio259136_PlaylistManager.getLastPlaylist slot, which the manager
	 * fills before broadcasting.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev396765.app385832.Radio259136.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// This is worked out before the playlist field is replaced. It is true when the
				// service has no playlist or holds one that isSameAs the old local playlist, so
				// the service is re-pointed only when it was not busy with some other list.
				boolean usePlaylistPosition = false;
				if (audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist)))
				{
					usePlaylistPosition = true;
				}

				// A freshly loaded playlist always starts with repeat OFF, and its shuffle mode
				// comes from the saved preference through getPlaylistMode.
				Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode newShuffleMode = getPlaylistMode();

				// A null slot means the manager has nothing to give, and then the current list
				// stays as it is.
				Playlist newPlaylist = Radio259136_PlaylistManager.getLastPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = newRepeatMode;
					playlist.shuffleMode = newShuffleMode;
					// The order of these steps matters. syncServicePlaylist carries the service's
					// current track over before the adapter is rebound. refreshList can then start
					// any pending auto-play against the new list. Last, savePlaylist stores the
					// list through the manager.
					syncServicePlaylist(playlist);
					refreshList();
					savePlaylist();

					if (usePlaylistPosition)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					// Show service state
					if (audioService != null && isPlayingThisPlaylist())
					{
						// When the service is paused on this playlist, the time text starts
						// blinking, just as the Paused broadcast would do.
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (blinkTask != null)
							{
								blinkTask.start();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev396765.app385832.Radio259136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// If nothing could be loaded, the list is rebuilt from resources instead.
				// expandPlaylist starts the refresh animation, and the EXPANDED or ERROR reply
				// stops it again.
				expandPlaylist();
			}
			else if ("com.mivorio.dev396765.app385832.Radio259136.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// This mirrors the loaded branch but has no savePlaylist call. The expand request
				// already carries SAVE_AFTER_EXPANDING set to true.
				boolean usePlaylistPosition = false;
				if (audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist)))
				{
					usePlaylistPosition = true;
				}

				Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode newShuffleMode = getPlaylistMode();

				Playlist newPlaylist = Radio259136_PlaylistManager.getLastPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = newRepeatMode;
					playlist.shuffleMode = newShuffleMode;
					syncServicePlaylist(playlist);
					refreshList();

					if (usePlaylistPosition)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Expanding the playlist will stop refreshing
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev396765.app385832.Radio259136.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{

			}
			else if ("com.mivorio.dev396765.app385832.Radio259136.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The STATUS extra must name a PlaylistStatus constant, because valueOf throws
				// IllegalArgumentException for any other text. Only ERROR_EXPANDING has an effect
				// here.
				String status = intent
						.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus
							.valueOf(status);
					switch (playlistStatus)
					{
					case ERROR_EXPANDING:

						// Expanding the playlist will stop refreshing
						stopRefreshAnimation();
						break;
					default:

						break;
					}
				}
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
	 * Receives the service's local broadcasts and mirrors playback state into the controls, the
	 * title, the time text and the seek bar.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Is this notification for the audio service we're bound to?
			if (!Radio259136.this.isPlayingThisPlaylist())
			{
				// Broadcasts are dropped when no service is bound or the service is playing a
				// different playlist. This keeps another screen's playback from changing this
				// screen's controls.
				return;
			}

			if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent
						.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
				intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
				// The broadcast must carry a STATE extra that names a PlaybackState constant,
				// because valueOf throws on a missing or unknown name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				// Preparing counts as active. The title is taken from the service, pause is shown,
				// blinking stops and the time resets to 0:00.
				if (playbackState == AudioService.PlaybackState.Preparing)
				{
					if (audioService != null)
					{
						setTitleText(audioService.getNowPlayingText());
					}

					updatePlayPauseButtons(true);

					if (blinkTask != null && currentTimeView != null)
					{
						blinkTask.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					Radio259136.this.setCurrentTimeText("0:00");
				}
				else if (playbackState == AudioService.PlaybackState.Stopped)
				{
					// Make sure we have it even if in landscape orientation
					if (seekBar == null)
					{
						// The seek bar reference is dropped in onStop, so it is looked up again
						// here before being reset.
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}

					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					Radio259136.this.setCurrentTimeText("0:00");

					updatePlayPauseButtons(false);

					if (blinkTask != null && currentTimeView != null)
					{
						blinkTask.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					// The title is cleared only if it is not already the no_track text. A "no
					// track" message is therefore left in place after a stop.
					if (statusText != null && !statusText
							.equals(getString(R.string.no_track)))
					{
						setTitleText("");
					}
				}
				else if (playbackState == AudioService.PlaybackState.Playing)
				{
					// updatePlaybackUi restarts the one-second progress ticker and refreshes the
					// time before the buttons are switched.
					Radio259136.this.updatePlaybackUi();

					updatePlayPauseButtons(true);

					if (blinkTask != null && currentTimeView != null)
					{
						blinkTask.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
				}
				else if (playbackState == AudioService.PlaybackState.Paused)
				{
					// Passing false shows play and hides pause, while the blinking time marks the
					// paused state.
					updatePlayPauseButtons(false);

					if (blinkTask != null)
					{
						// Start play indicator flashing
						blinkTask.start();
					}
				}

				// Update the context menu items
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Rows show per-track state, so the whole list is redrawn after any state change.
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action))
			{
				// Both branches convert SEEK_POSITION with TimeFormatter.format for the time text.
				// Only the seek bar update depends on that view being present; a missing extra
				// counts as 0.
				if (seekBar != null)
				{
					int progress = intent.getIntExtra(
							"com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					Radio259136.this.setCurrentTimeText(TimeFormatter.format(progress));
				}
				else
				{
					int progress = intent.getIntExtra(
							"com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
					Radio259136.this.setCurrentTimeText(TimeFormatter.format(progress));
				}
			}
			else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent
						.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
				// A null or empty text becomes the no_track string. A real text is blanked when
				// the service is stopped and the current title is not already no_track.
				if (nowPlayingText != null && nowPlayingText.length() != 0)
				{
					// If we're stopped and an invalid text is set, don't show it
					if (audioService != null && audioService
							.getState() == AudioService.PlaybackState.Stopped && statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}
				else
				{
					nowPlayingText = getString(R.string.no_track);
				}

				setTitleText(nowPlayingText);
			}
			else if ("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action))
			{

			}
			else if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action))
			{
				// A service error message takes over the title line. A broadcast without a message
				// changes nothing.
				String errorMessage = intent
						.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTitleText(errorMessage);
				}
			}
		}
	}

	/**
	 * Codes 1 to 3 do two jobs. They are the permission request codes passed to
	 * ActivityCompat.requestPermissions, and they are the selectors that
	 * onRequestPermissionsResult and requestStoragePermissionThenSet map to ringtone, notification
	 * or alarm. Code 50 marks the return from the system write-settings screen in
	 * onActivityResult.
	 */
	static final int REQUEST_SET_RINGTONE = 1;
	static final int REQUEST_SET_NOTIFICATION = 2;
	static final int REQUEST_SET_ALARM = 3;
	static final int REQUEST_REQUEST_SETTINGS_PERMISSION = 50;

	/**
	 * These are the ids passed to showDialog, onCreateDialog and onPrepareDialog. The progress
	 * dialog (3) leads to the info dialog (2).
	 */
	static final int DIALOG_TRACK_INFO_ID = 2;
	static final int DIALOG_GETTING_TRACK_INFO_ID = 3;

	/**
	 * 86400000 ms is 24 hours. It is passed as the maximum age when asking the manager to load the
	 * saved playlist.
	 */
	private static final long PLAYLIST_CACHE_EXPIRES = 86400000L;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * This is the list the adapter shows. It may be replaced by the service's own instance when
	 * both describe the same playlist.
	 */
	private Playlist playlist;

	/**
	 * -1 means the theme has not been resolved yet. onCreate fills it in from AppUtils.getThemeId,
	 * and it is used when building share text with the app name.
	 */
	int themeId = -1;

	/**
	 * Set in onServiceConnected and cleared in onDestroy. Almost every use checks it for null
	 * first.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioCache metadataTask;
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;

	/**
	 * This is the track index from the "AutoPlayTrack" extra, and -1 means none. It is read only
	 * on a fresh start, not on recreation. It is used by whichever comes first, onServiceConnected
	 * or refreshList, once both a playlist and a service exist, and then it is reset to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When true and no explicit index is set, track 0 is played once the service and the playlist
	 * are both available.
	 */
	private boolean autoPlayPending;

	private Toast toast = null;
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	private int toolbarColor;
	/**
	 * Set when the connection arrives. onStart binds only when both this flag and serviceBinding
	 * are false, and onStop unbinds if either is true.
	 */
	private boolean serviceBound = false;
	/**
	 * Set just before bindService is called, so a second onStart or playTrack does not bind twice
	 * while a connection is pending.
	 */
	private boolean serviceBinding = false;
	private boolean cacheBound;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareInActionBar = true;
	/**
	 * Flipped on every blink tick, so the time text alternates between visible and invisible.
	 */
	private boolean indicatorVisible = false;

	/**
	 * Built on the thread that constructs the activity, which is the main thread. Track info
	 * callbacks post their dialog work here, because the lookup tasks may report from another
	 * thread.
	 */
	private final Handler uiHandler = new Handler();

	private int displayRotation = -1;
	private boolean retainedForConfig;

	/**
	 * Cancelled in onStop. Its loop checks isCancelled, so the cancel ends the pass early.
	 */
	private CacheSyncTask cacheTask;
	private MenuItem refreshMenuItem;
	/**
	 * Records that a refresh animation was asked for before the refresh menu item existed.
	 * onCreateOptionsMenu starts the animation once the item is inflated, and the flag survives
	 * recreation through the instance state.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether the refresh menu item is kept. It is set to true for expandable playlists.
	 */
	private boolean refreshNeeded;
	/**
	 * The result of Playlist.isExpandable over the track type and file arrays. It chooses between
	 * the manager load/expand path and building the list directly from resources.
	 */
	private boolean playlistExpandable;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView titleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private AudioServiceReceiver audioServiceReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Together with pendingTrackIndex, this carries a ringtone, notification or alarm request
	 * through the write-settings screen and the storage permission dialog. The value -1 in either
	 * field means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Mirrors the last text given to setTitleText. It is saved with the instance state and is
	 * compared against no_track when a stop or a text change arrives.
	 */
	private String statusText;

	/**
	 * These fields hold the text the track info dialog shows in onPrepareDialog. They are saved in
	 * onSaveInstanceState and read back in onCreate, so the dialog can be rebuilt after a
	 * rotation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private View trackInfoView;

	/**
	 * This is the item whose info is being fetched while the progress dialog is up. It is
	 * parcelled into the instance state, so a recreated activity restarts the lookup.
	 */
	AudioItem pendingItem;
	/**
	 * The running lookup. It is cancelled when the progress dialog is cancelled or the activity is
	 * destroyed, and it is cleared when results arrive.
	 */
	TrackInfoTask pendingTask;

	/**
	 * isNewTrackHtml compares a uri against this value, and the instance state saves and restores
	 * it. Being volatile, a write made on another thread is seen by the main thread.
	 */
	volatile String lastBadHtml;

	/**
	 * True while the info dialog should be shown. Its OK and cancel handlers clear it, and
	 * onPrepareDialog skips filling the dialog when it is false.
	 */
	boolean showingTrackInfo;

	/**
	 * True only when a service is bound, a local playlist exists, and that playlist isSameAs the
	 * service's playlist. Most UI updates and the receiver filter rely on this check.
	 */
	private boolean isPlayingThisPlaylist()
	{
		if (audioService != null && playlist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (playlist.isSameAs(servicePlaylist))
				return true;
		}

		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent activity class names come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Builds the share text for one track. Example: title "Song", album "A", artist "B" and no
	 * year give "Song (A, B)"; a year alone gives "Song (1999)". Remote items also get a space and
	 * the uri appended. Without a title the uri alone is used. A non-empty result is wrapped in the
	 * listening_to string; an empty one is returned as is.
	 */
	private String describeTrack(AudioItem item)
	{
		String title = "";
		if (item != null)
		{
			if (item.title != null && item.title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear)
				{
					title = item.title + " (";

					if (hasAlbum)
					{
						title += album;

						if (hasArtist)
						{
							title += ", " + artist;
						}

						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasArtist)
					{
						title += artist;

						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasYear)
					{
						title += year;
					}

					title += ")";
				}
				else
				{
					title = item.title;
				}

				if (item.isRemote())
				{
					title += title.length() > 0 ? " " : "";
					title += item.uri;
				}
			}
			else
			{
				if (item.uri != null && item.uri.length() > 0)
				{
					title = item.uri;
				}
			}
		}

		String description = title.length() > 0 ? getString(R.string.listening_to, title) : "";

		return description;
	}

	/**
	 * Handles the AudioService binding. The service object is taken out of the binder's
	 * serviceRef, then playback state is reconciled and any pending auto-play is run.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();

			// Show service state
			if (audioService != null && isPlayingThisPlaylist())
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (blinkTask != null)
					{
						blinkTask.start();
					}
				}
			}

			// A service with no playlist, or an empty one, is given the local playlist without
			// auto-start. If it already holds the same playlist, the local field adopts the
			// service's instance, so the adapter shows the service's current index and state.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				else
				{
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// An explicit index from the intent wins over autoPlayPending. Both are cleared
				// afterwards, so the play happens only once per start.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// Switch the destination file
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.requestMergeAndDelete("Radio259136_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			metadataTask = null;
		}
	};

	/**
	 * Compares each playlist item's cache record with the files on disk and with the service's
	 * playback, and reports whether any record changed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, String, Object>
	{
		Radio259136 activity;

		@Override
		protected void onCancelled()
		{

		}

		@Override
		protected Object doInBackground(Object... params)
		{
			// This flag is returned as a Boolean. onPostExecute redraws the list only when it is
			// true and the task was not cancelled.
			boolean update = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// The file checks below run only when NetworkState.isStorageReadable is true;
				// otherwise hasFile is false and records are treated as missing.
				boolean online = NetworkState.isStorageReadable();
				boolean connected = NetworkState.isConnected();

				if (this.activity.audioService != null)
				{
					boolean playing = activity.playlist
							.isSameAs(activity.audioService.getPlaylist());

					// When the service plays a different playlist, the item compared against is
					// AudioItem.empty() and playing is false, so the current-track branch below is
					// skipped.
					AudioItem currentItem = playing
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int itemCount = activity.playlist.size();
					// isCancelled is checked on every pass, so cancel(true) from onStop ends the
					// walk before the next item.
					for (int i = 0; i < itemCount && !super.isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String trackPath = item.uri;

							boolean isCurrentTrack = item.isSameAs(currentItem);

							boolean localUri = activity.audioCacheService.isDownloaded(trackPath);
							// Two ways of repair. An entry flagged as downloaded whose file is
							// gone loses the flag. An entry in state DOWNLOADED but not flagged
							// gets the flag if its file exists, or is reset to NONE if it does
							// not.
							if (localUri)
							{
								CacheItem cacheInfo = activity.audioCacheService.getCacheItem(trackPath);
								if (cacheInfo.downloaded)
								{
									boolean hasFile = online && activity.hasCachedFile(cacheInfo.fileName);

									if (!hasFile)
									{
										activity.audioCacheService.setDownloaded(trackPath, false);
										update = true;
									}
								}
								else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED)
								{
									// Check if this file has been deleted
									boolean hasFile = online && activity.hasCachedFile(cacheInfo.fileName);

									if (hasFile)
									{
										activity.audioCacheService.setDownloaded(trackPath, true);
									}
									else
									{
										activity.audioCacheService.setStatus(trackPath, CacheItem.CacheState.NONE);
									}

									update = true;
								}

								CacheItem.CacheState cacheState = cacheInfo.state;
								// Queued downloadable items are handed to downloadFile again when
								// connected, except live streams. A PLAYING or STREAMING record on
								// a track the service is not playing is set to STOPPED.
								if (connected && cacheState == CacheItem.CacheState.QUEUED)
								{
									// Queued items are handed to the cache service again
									if (item.isDownloadable())
									{
										if (!item.type.isLiveStream())
										{
											activity.audioCacheService.downloadFile(item.uri);
										}
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
								{
									if (!playing || !isCurrentTrack)
									{
										// Check if this track has stopped
										activity.audioCacheService.setStatus(trackPath, CacheItem.CacheState.STOPPED);
										update = true;
									}
								}
							}

							// The track the service is on gets STREAMING or PLAYING while audio
							// runs, or PAUSED when paused. A stopped service leaves the record as
							// it is.
							if (playing && isCurrentTrack)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										activity.audioCacheService.setStatus(trackPath, CacheItem.CacheState.STREAMING);
									else
										activity.audioCacheService.setStatus(trackPath, CacheItem.CacheState.PLAYING);
									update = true;
								}
								else
								{
									if (activity.audioService.isPaused())
									{
										activity.audioCacheService.setStatus(trackPath, CacheItem.CacheState.PAUSED);
										update = true;
									}
								}
							}
						}
					}
				}
				else
				{
					// Without a bound AudioService only the file checks run; no play-state records
					// are touched.
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !super.isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String trackPath = item.uri;
							boolean localUri = activity.audioCacheService.isDownloaded(trackPath);
							if (localUri)
							{
								CacheItem cacheInfo = activity.audioCacheService.getCacheItem(trackPath);
								if (cacheInfo.downloaded)
								{
									boolean hasFile = online && activity.hasCachedFile(cacheInfo.fileName);

									if (!hasFile)
									{
										activity.audioCacheService.setDownloaded(trackPath, false);
										update = true;
									}
								}
								else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED)
								{
									// Check if this file has been deleted
									boolean hasFile = online && activity.hasCachedFile(cacheInfo.fileName);

									if (hasFile)
									{
										activity.audioCacheService.setDownloaded(trackPath, true);
									}
									else
									{
										activity.audioCacheService.setStatus(trackPath, CacheItem.CacheState.NONE);
									}

									update = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}

			return update;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// The cast relies on doInBackground always returning a Boolean.
			boolean update = (Boolean) result;
			if (!super.isCancelled() && update)
			{
				if (activity.recyclerView != null)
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

	/**
	 * Drives the paused indicator. Each timer tick toggles the time text's visibility. The Paused
	 * branches start it, and Preparing, Stopped, Playing and onStop stop it.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (Radio259136.this.currentTimeView != null)
			{
				if (indicatorVisible)
					Radio259136.this.currentTimeView.setVisibility(View.VISIBLE);
				else
					Radio259136.this.currentTimeView.setVisibility(View.INVISIBLE);
				// indicatorVisible starts false, so the first tick hides the text and sets the
				// flag to true, and the second tick shows the text again.
				indicatorVisible = !indicatorVisible;
			}
		}
	});

	/**
	 * Self-scheduling progress ticker. Each run shows the service position and reposts itself 1000
	 * ms later while the service is playing. Once playback stops it does not post again, so the
	 * loop ends by itself.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// -1 means the service has no position. The time then reads 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						Radio259136.this.setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						Radio259136.this.setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						// The runnable is posted on whichever view exists. onStop removes it from
						// currentTimeView, and updatePlaybackUi removes it before posting, so two
						// loops do not run at once.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						Radio259136.this.setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						Radio259136.this.setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	// True when the cache service has a local file for the given name
	private boolean hasCachedFile(String fileName)
	{
		// A null or empty name returns false before any File is built, and so does a missing cache
		// service.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	// Hands the new playlist to the service, keeping the service's current track where possible
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// The service's playlist, if any, decides which track index the new list starts on. At the
		// end the new list is always handed to the service when both exist.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// If the service's playlist does not match the current local list and is not the
				// same as the new one, the service is playing some other list, and the method
				// returns without touching it.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					// The service's own index is kept when it still points at the service's
					// current item. Otherwise the current item is looked up in the new list, first
					// as the item itself and then by uri. For example, if the service item is
					// found at index 5 of the new list, the new list starts at 5.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist
							.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							// Try to find the current track in the playlist.
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1)
							{
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							trackIndex = -1;
						}
					}

					// An index of -1, or one outside the new list, leaves the new list's current
					// index unchanged.
					if (newPlaylist.isValidIndex(trackIndex))
					{
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}

				// The playback state is copied whenever the service has any playlist, so the new
				// list's playbackState matches the service.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}

		switch (view.getId())
		{
		case R.id.play:
		{
			// Play hands the local playlist to the service and sends the play action with the
			// current index, or 0 with no playlist, and player type 3. Without a bound service the
			// tap does nothing.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				int selectedTrack = playlist != null ? playlist.getCurrentIndex() : 0;
				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX",
						selectedTrack);
				intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
				startService(intent);

				buildEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio259136");
			}
		}
		break;
		case R.id.pause:
		{
			if (audioService != null)
			{
				Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService
						.getClass());
				startService(pause);
			}
		}
		break;
		case R.id.stop:
		{
			if (audioService != null)
			{
				Intent stop = new Intent(audioService.getStopAction(), null, this, audioService
						.getClass());
				startService(stop);
			}
		}
		break;
		case R.id.prev:
		{
			// Previous and next are sent to the service only when it is playing this playlist.
			// Otherwise they just move the local playlist's cursor and redraw the rows, with
			// nothing played.
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass());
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
		}
		break;
		case R.id.next:
		{
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this,
						audioService.getClass());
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
		}
		break;
		case R.id.indicator_shuffle:
		{
			// This toggles against the saved mode. SEQUENTIAL becomes SHUFFLE and any other mode
			// becomes SEQUENTIAL, and the toast names the new state.
			Playlist.ShuffleMode nextMode = getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
					? Playlist.ShuffleMode.SHUFFLE
					: Playlist.ShuffleMode.SEQUENTIAL;

			String message;
			if (nextMode == Playlist.ShuffleMode.SHUFFLE)
			{
				message = getString(R.string.audio_shuffle_is_on);
			}
			else
			{
				message = getString(R.string.audio_shuffle_is_off);
			}

			setPlaylistMode(nextMode, message);
		}
		break;
		case R.id.indicator_repeat:
		{
			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing
			// playlist or a null repeatMode counts as OFF.
			switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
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
			default:

				break;
			}
		}
		break;
		default:

			break;
		}
	}

	/**
	 * Applies the repeat mode to the service and the local playlist, and saves it under
	 * REPEAT_MODE in the shared AudioActivity preferences. The toast appears only for a non-empty
	 * message, and the menu items pass null.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		// Remember this preference
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so the value is on disk before the toast shows.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * The mode is set on both the local and the service playlist, which may be the same object. It
	 * is saved under PLAYLIST_MODE, which getPlaylistMode reads before anything else.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}

		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
		}

		// Remember this preference
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private static String buildEventName()
	{
		String eventName = "Radio".toLowerCase() + "_event";

		return eventName;
	}

	/**
	 * The group id says which action was picked and the item id carries the row position, and
	 * onContextItemSelected decodes both. Group 6 is track info, 1 ringtone, 2 notification, 3
	 * alarm and 4 share. A position outside the playlist produces no menu.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if (this.playlist == null)
		{
			return;
		}

		if (!playlist.isValidIndex(position))
		{
			return;
		}

		AudioItem item = this.playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			// Track info is offered only for a real item; a null item gets the generic header.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// hasPhoneService treats a missing TelephonyManager as a phone, so ringtone is hidden only
		// on devices that report PHONE_TYPE_NONE.
		if (ringtoneAllowed && this.hasPhoneService())
		{
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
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

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the track index that onCreateTrackContextMenu stored. An id of -1 means
		// the item did not come from that menu, so it goes to the superclass.
		int trackIndex = item.getItemId();
		if (trackIndex == -1)
		{
			return super.onContextItemSelected(item);
		}

		// Groups 11 to 19 use the same index scheme for download with auto-play, download, cancel
		// download, play, pause, stop with progress reset, and delete.
		switch (item.getGroupId())
		{
		case 6:
		{
			if (this.playlist != null)
			{
				AudioItem audioItem = this.playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					pendingItem = audioItem;

					// showDialog makes onPrepareDialog start the lookup for pendingItem.
					showDialog(DIALOG_GETTING_TRACK_INFO_ID);
				}
			}
			return true;
		}
		case 1:
		{
			if (ringtoneAllowed)
			{
				// If this app may already write system settings, the flow goes straight to the
				// storage permission step. Otherwise the system write-settings screen comes first,
				// and onActivityResult picks the flow up from there.
				if (canWriteSettings())
				{
					requestStoragePermissionThenSet(REQUEST_SET_RINGTONE, trackIndex);
				}
				else
				{
					requestWriteSettingsThenSet(REQUEST_SET_RINGTONE, trackIndex);
				}
			}
			return true;
		}
		case 2:
		{
			if (notificationAllowed)
			{
				if (canWriteSettings())
				{
					requestStoragePermissionThenSet(REQUEST_SET_NOTIFICATION, trackIndex);
				}
				else
				{
					requestWriteSettingsThenSet(REQUEST_SET_NOTIFICATION, trackIndex);
				}
			}
			return true;
		}
		case 3:
		{
			if (alarmAllowed)
			{
				if (canWriteSettings())
				{
					requestStoragePermissionThenSet(REQUEST_SET_ALARM, trackIndex);
				}
				else
				{
					requestWriteSettingsThenSet(REQUEST_SET_ALARM, trackIndex);
				}
			}
			return true;
		}
		case 4:
		{
			if (!shareAllowed)
			{
				return true;
			}

			Intent intent = null;
			if (this.playlist != null)
			{
				AudioItem audioItem = this.playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					String text = describeTrack(audioItem);
					// An item with no title and no uri gives empty text, so the share falls back
					// to the app name.
					if (text.length() == 0)
					{
						text = getString(R.string.listening_to,
								AppUtils.getAppName(this, this.themeId));
					}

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
			{
				startActivity(intent);
			}

			return true;
		}
		// Download with auto-play builds a PendingIntent that starts AudioService with this track
		// index, the playlist id, the manager prefix and the title. It also nests a second
		// PendingIntent that reloads the saved playlist. The cache service fires these once the
		// download finishes. Each PendingIntent gets its own code from RequestCodes.next, so they
		// stay distinct.
		case 11:
		{
			if (this.playlist != null)
			{
				AudioItem audioItem = this.playlist.getItem(trackIndex);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
				{
					// Kick off a download task and start the audio player if successful
					int requestCode = RequestCodes.next();

					String title = audioItem.title;

					Intent autoplayIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY");
					autoplayIntent.setClass(this, AudioService.class);
					autoplayIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", trackIndex);
					autoplayIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
					if (this.playlist != null)
					{
						autoplayIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", this.playlist.id);
					}
					autoplayIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX",
							Radio259136_PlaylistManager.getActionPrefix());

					if (title != null && !title.isEmpty())
					{
						autoplayIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", title);
					}

					// Add the ability to reload the playlist to the intent
					Intent loadIntent = Radio259136_PlaylistManager.createLoadIntent(this, "Radio259136_playlist.json");
					autoplayIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

					PendingIntent autoplayPendingIntent = PendingIntent.getService(this, requestCode, autoplayIntent, 0);
					if (autoplayPendingIntent != null)
					{
						// A bound cache service takes the request directly. Otherwise
						// AudioCacheService is started with a DOWNLOAD intent carrying the same
						// auto-play PendingIntent.
						if (this.audioCacheService != null)
						{
							this.audioCacheService.download(audioItem.uri, false, true, autoplayPendingIntent);
						}
						else
						{
							Intent downloadIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD");
							downloadIntent.setClass(getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT",
									autoplayPendingIntent);
							startService(downloadIntent);
						}

						buildEventName();
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Radio", "Play", "Radio259136");
					}
					else
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}

			return true;
		}
		// A plain download with auto-play off. Live streams and items that cannot be downloaded
		// are ignored.
		case 12:
		{
			if (this.playlist != null)
			{
				AudioItem audioItem = this.playlist.getItem(trackIndex);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
				{
					if (this.audioCacheService == null)
					{
						Intent downloadIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD");
						downloadIntent.setClass(getApplicationContext(), AudioCacheService.class);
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

			return true;
		}
		case 13:
		{
			// Cancelling needs a bound cache service; without one the choice is consumed and
			// nothing happens.
			if (this.playlist != null && this.audioCacheService != null)
			{
				AudioItem audioItem = this.playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					this.audioCacheService.cancelDownload(audioItem.uri);
				}
			}

			return true;
		}
		case 14:
		case 15:
		{
			playTrack(trackIndex);

			buildEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Play", "Radio259136");
			return true;
		}
		case 16:
		{
			// Pause is sent only when this row is the service's current track in this same
			// playlist; for any other row the choice does nothing.
			if (this.audioService != null && this.playlist != null)
			{
				boolean isCurrent = this.playlist.isSameAs(audioService.getPlaylist())
						&& this.playlist.isCurrentIndex(trackIndex);
				if (isCurrent)
				{
					this.audioService.playerType = 3;
					this.audioService.setAutoStart(false);

					Intent pause = new Intent(this.audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pause);
				}
			}

			return true;
		}
		case 17:
		{
			if (this.audioService != null && this.playlist != null)
			{
				boolean isCurrent = this.playlist.isSameAs(audioService.getPlaylist())
						&& this.playlist.isCurrentIndex(trackIndex);
				if (isCurrent)
				{
					this.audioService.playerType = 3;
					this.audioService.setAutoStart(false);

					Intent stop = new Intent(this.audioService.getStopAction(), null, this, audioService.getClass());
					startService(stop);
				}
			}

			return true;
		}
		case 18:
		{
			if (this.audioService != null && this.playlist != null)
			{
				// changed records whether the stored progress was reset, so the rows are redrawn
				// only then.
				boolean changed = false;
				boolean isCurrent = this.playlist.isSameAs(audioService.getPlaylist())
						&& this.playlist.isCurrentIndex(trackIndex);
				// For the track that is playing, playback stops and its stored progress is set to
				// 0. For any other row only the progress is reset, and only if the cache service
				// is bound.
				if (isCurrent)
				{
					this.audioService.playerType = 3;
					this.audioService.setAutoStart(false);

					this.audioService.stopPlayback();

					if (this.audioCacheService != null)
					{
						this.audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
					}
					changed = true;
				}
				else if (this.audioCacheService != null)
				{
					this.audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
					changed = true;
				}

				if (changed)
				{
					// Update the context menu items
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}

			return true;
		}
		// Deletion goes to the bound cache service, or to a started AudioCacheService with a
		// DELETE intent when none is bound.
		case 19:
		{
			if (this.playlist != null)
			{
				AudioItem audioItem = this.playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					if (this.audioCacheService == null)
					{
						Intent deleteIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE");
						deleteIntent.setClass(getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
					}
					else
					{
						this.audioCacheService.deleteFile(audioItem.uri);
					}
				}
			}

			return true;
		}
		default:

			return super.onContextItemSelected(item);
		}
	}

	/**
	 * The list scroll position and playback state are written on every pause, so restoreListScroll
	 * can bring the list back after a reload.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		saveListState();

		retainedForConfig = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainedForConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Only MEDIA_MOUNTED counts, so read-only media blocks setTrackAs.
	 */
	private static boolean isExternalStorageMounted()
	{
		boolean externalMediaMounted = Environment.MEDIA_MOUNTED
				.equals(Environment.getExternalStorageState());
		return externalMediaMounted;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// When shown in the action bar, share is always visible with the share icon; otherwise the
		// item is removed.
		if (shareInActionBar)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Refresh is kept only when refreshNeeded is set. If an expansion started before the menu
		// existed, the animation is started now on the new item.
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio259136_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	/**
	 * Runs on every showDialog. For the info dialog it fills each section from the trackInfo
	 * fields. For the progress dialog it starts the lookup whose callbacks later open the info
	 * dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dlg)
	{
		super.onPrepareDialog(id, dlg);

		if (id == DIALOG_TRACK_INFO_ID)
		{
			// Nothing is filled when the dialog was closed or its view has not been inflated yet.
			if (!showingTrackInfo || trackInfoView == null)
				return;

			TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleText != null)
			{
				String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
						getString(R.string.track_has_no_title);
				titleText.setText(title);
			}

			View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
			View artistLineView = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
			// Artist, album, year, stream statistics and description each follow the same rule.
			// With non-empty text the heading, the divider and the text are shown; otherwise all
			// three are GONE.
			if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
			{
				if (artistTitle != null)
				{
					artistTitle.setVisibility(View.VISIBLE);
				}
				if (artistLineView != null)
				{
					artistLineView.setVisibility(View.VISIBLE);
				}
				if (artistText != null)
				{
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistTitle != null)
				{
					artistTitle.setVisibility(View.GONE);
				}
				if (artistLineView != null)
				{
					artistLineView.setVisibility(View.GONE);
				}
				if (artistText != null)
				{
					artistText.setVisibility(View.GONE);
				}
			}

			View albumTitle = trackInfoView.findViewById(R.id.album_heading);
			View albumLineView = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
			{
				if (albumTitle != null)
				{
					albumTitle.setVisibility(View.VISIBLE);
				}
				if (albumLineView != null)
				{
					albumLineView.setVisibility(View.VISIBLE);
				}
				if (albumText != null)
				{
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (albumTitle != null)
				{
					albumTitle.setVisibility(View.GONE);
				}
				if (albumLineView != null)
				{
					albumLineView.setVisibility(View.GONE);
				}
				if (albumText != null)
				{
					albumText.setVisibility(View.GONE);
				}
			}

			View yearTitle = trackInfoView.findViewById(R.id.year_heading);
			View yearLineView = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
			{
				if (yearTitle != null)
				{
					yearTitle.setVisibility(View.VISIBLE);
				}
				if (yearLineView != null)
				{
					yearLineView.setVisibility(View.VISIBLE);
				}
				if (yearText != null)
				{
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (yearTitle != null)
				{
					yearTitle.setVisibility(View.GONE);
				}
				if (yearLineView != null)
				{
					yearLineView.setVisibility(View.GONE);
				}
				if (yearText != null)
				{
					yearText.setVisibility(View.GONE);
				}
			}

			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
			{
				if (shoutcastHeading != null)
				{
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null)
				{
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null)
				{
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (shoutcastHeading != null)
				{
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null)
				{
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastText != null)
				{
					shoutcastText.setVisibility(View.GONE);
				}
			}

			View descriptionTitle = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
			{
				if (descriptionTitle != null)
				{
					descriptionTitle.setVisibility(View.VISIBLE);
				}
				if (descriptionLineView != null)
				{
					descriptionLineView.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null)
				{
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);

					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// The scroll is posted so that it runs after layout; scrolling before the
						// text is measured would be limited to the old height. It restores
						// trackInfoScrollY, which is saved in onSaveInstanceState.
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
				if (descriptionTitle != null)
				{
					descriptionTitle.setVisibility(View.GONE);
				}
				if (descriptionLineView != null)
				{
					descriptionLineView.setVisibility(View.GONE);
				}
				if (descriptionText != null)
				{
					descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO_ID)
		{
			// pendingItem is set from the context menu, or restored from the instance state, so a
			// lookup interrupted by recreation starts again here.
			if (pendingItem != null)
			{
				final AudioItem pending = pendingItem;
				// For live streams, stream statistics are fetched by ShoutcastInfoTask unless the
				// uri equals lastBadHtml. In that case the dialog opens right away with
				// StreamInfo.empty().
				if (pending.type.isLiveStream())
				{
					boolean newUri = isNewTrackHtml(pending.uri);
					if (newUri)
					{
						TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfo(StreamInfo info)
							{
								showTrackInfo(pending, info);
							}
						};
						ShoutcastInfoTask streamTask = new ShoutcastInfoTask(callback);
						pendingTask = streamTask;
						streamTask.execute(new String[]{pending.uri});

						return;
					}

					showTrackInfo(pending, StreamInfo.empty());
					return;
				}

				// The callback may run off the main thread, so the dialog work is posted to
				// uiHandler. The empty StreamInfo means the lookup failed, and only an analytics event is
				// logged.
				TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
				{
					@Override
					public void onTrackInfo(final StreamInfo data)
					{
						pendingTask = null;
						pendingItem = null;

						if (uiHandler != null)
						{
							uiHandler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(DIALOG_GETTING_TRACK_INFO_ID);

									// The check uses != against StreamInfo.empty(), so the error
									// path is taken only when the task returns that exact object.
									// On success, artist, album and year come from the lookup and
									// the statistics section is blank.
									if (data != StreamInfo.empty())
									{
										trackInfoTitle = pending.title;
										trackInfoArtist = data.artist;
										trackInfoAlbum = data.album;
										trackInfoYear = data.year;
										trackInfoShoutcast = "";
										trackInfoDescription = pending.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;

										showDialog(DIALOG_TRACK_INFO_ID);
									}
									else
									{
										Analytics.trackEvent("Radio", "Show Track Info", "Error");
									}
								}
							});
						}
					}
				};

				// The asset path is the playlist folder, a slash, and the uri. When the folder is
				// null or empty the uri is used alone. For example, folder "radio" and uri "a.mp3"
				// give "radio/a.mp3".
				if (pending.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(callback);
					pendingTask = assetTask;

					try
					{
						String filename = pending.uri;

						String assetFolder = this.playlist != null ? this.playlist.folder : null;
						String filepath = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + filename :
								filename;

						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filepath)});
						return;
					}
					catch (IOException ex)
					{
						// If openFd throws, the pending state is cleared and only the progress
						// dialog is removed, with an analytics error; no info dialog opens.
						ex.printStackTrace();

						pendingTask = null;
						pendingItem = null;

						if (uiHandler != null)
						{
							uiHandler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
									Analytics.trackEvent("Radio", "Show Track Info", "Error");
								}
							});
						}
						return;
					}
				}

				// Any other item is looked up from its uri by StreamInfoTask.
				StreamInfoTask remoteTask = new StreamInfoTask(callback);
				pendingTask = remoteTask;
				remoteTask.execute(new String[]{pending.uri});
				return;
			}

			// With no pending item there is nothing to look up, so the progress dialog is removed
			// and an error event is logged.
			if (uiHandler != null)
			{
				uiHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
					}
				});
			}
			Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
		}
	}

	/**
	 * Builds the live-stream info dialog on the UI thread. It clears the pending lookup, blanks
	 * artist, album and year, and fills the title and statistics from the StreamInfo when that is
	 * real.
	 */
	private void showTrackInfo(final AudioItem audioItem, final StreamInfo info)
	{
		pendingTask = null;
		pendingItem = null;

		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO_ID);

					if (info != null && info != StreamInfo.empty())
					{
						String sep = System.getProperty("line.separator");

						String title;
						// A song title goes below the item title after a blank line. For example,
						// "Station" and "Tune" become "Station", an empty line, then "Tune".
						if (info.getSongTitle().length() > 0)
						{
							title = audioItem.title + sep + sep + info.getSongTitle();
						}
						else
						{
							title = audioItem.title;
						}

						StringBuilder shoutsb = new StringBuilder();
						// Five lines are built: status (online when status is non-zero, offline
						// when 0), current and unique listeners, peak, maximum, and bitrate.
						shoutsb.append(getString(info.status != 0 ? R.string.metadata_status_online :
								R.string.metadata_status_offline)).append(sep);
						shoutsb.append(getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners)).append(sep);
						shoutsb.append(getString(R.string.metadata_peak_listeners,
								info.peakListeners)).append(sep);
						shoutsb.append(getString(R.string.metadata_max_listeners,
								info.maxListeners)).append(sep);
						shoutsb.append(getString(R.string.metadata_bitrate,
								info.bitrate));

						trackInfoTitle = title;
						trackInfoShoutcast = shoutsb.toString();
					}
					else
					{
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO_ID);

					// The analytics label records whether the uri differs from lastBadHtml.
					String name = audioItem.uri;
					boolean newUri = isNewTrackHtml(name);
					String result = newUri ? "Valid 7.html" : "Invalid 7.html";
					Analytics.trackEvent("Radio", "Show Track Info", result);
				}
			});
		}
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Called once per id until removeDialog. The info layout is inflated here and kept in
	 * trackInfoView for onPrepareDialog. Both OK and cancel clear showingTrackInfo, so a later
	 * recreation does not reopen it.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		case DIALOG_TRACK_INFO_ID:
		{
			trackInfoView = LayoutInflater.from(this)
					.inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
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
					}).create();
		}
		case DIALOG_GETTING_TRACK_INFO_ID:
		{
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Cancelling the progress dialog cancels the running lookup with interruption, drops
			// the pending item and removes the dialog, so it is built afresh next time.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (pendingTask != null)
					{
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
					}
				}
			});
			return progress;
		}
		}

		return super.onCreateDialog(id);
	}

	/**
	 * The named AudioActivity preferences file holds the shuffle and repeat modes. List scroll and
	 * track state go to getPreferences, which is per activity.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(
				"com.mivorio.dev396765.app385832.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlaylistMode()
	{
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		// valueOf throws on a stored name that is no ShuffleMode constant, and it never returns
		// null. So the fallbacks apply only when nothing is saved: the local playlist's mode
		// first, then the service's mode, then SEQUENTIAL.
		Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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

	private boolean hasPhoneService()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// True when the system service is missing or reports any phone type other than
		// PHONE_TYPE_NONE.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * False for a null uri or one equal to lastBadHtml; any other uri counts as new.
	 */
	private boolean isNewTrackHtml(String uri)
	{
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Settings.System.canWrite exists only from API 23 (M). Older releases grant the permission at
	 * install time, so they always return true.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private void requestWriteSettingsThenSet(final int requestCode, int trackIndex)
	{
		// Remember what we were doing
		pendingRequestCode = requestCode;
		// The request is stored before the dialog opens, because the answer arrives later in
		// onActivityResult.
		pendingTrackIndex = trackIndex;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:

							// Opens the system screen where the user lets this package write
							// settings. Request code 50 lets onActivityResult tell this return
							// apart from others.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
							startActivityForResult(intent, REQUEST_REQUEST_SETTINGS_PERMISSION);
							break;
						default:

							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		// One listener serves both buttons; it tells them apart by the which argument.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The request code is one of the REQUEST_SET_* values passed to requestPermissions. Only the
	 * first grant result is checked, since a single permission is requested.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case REQUEST_SET_RINGTONE:
		{
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				// permission was granted
				setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}

			break;
		}
		case REQUEST_SET_NOTIFICATION:
		{
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}

			break;
		}
		case REQUEST_SET_ALARM:
		{
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}

			break;
		}
		default:
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		}

		// The pending request is cleared after every result, whether granted or denied and
		// whatever the code, so a stale index is never reused.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case REQUEST_REQUEST_SETTINGS_PERMISSION:

			// That screen returns no useful result code, so the permission is checked again
			// directly. On success the same request continues to the storage permission step.
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}

			break;
		default:

			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Checks run in a fixed order and each failure shows its own toast and stops: storage not
	 * mounted, no playlist, bad index or null item, live stream, and ringtone without phone
	 * service. On success SetRingtoneService gets the item, the playlist folder and the ringtone
	 * type.
	 */
	private void setTrackAs(int trackIndex, int ringtoneType)
	{
		if (!isExternalStorageMounted())
		{
			Toast.makeText(Radio259136.this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
					.show();
			return;
		}

		if (this.playlist == null)
		{
			Toast.makeText(Radio259136.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
			return;
		}

		AudioItem audioItem = null;
		if (this.playlist.isValidIndex(trackIndex))
		{
			audioItem = this.playlist.getItem(trackIndex);
		}

		if (audioItem == null)
		{
			Toast.makeText(Radio259136.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
					.show();
			return;
		}

		if (audioItem.type.isLiveStream())
		{
			String typeName = getRingtoneTypeName(ringtoneType);

			Toast.makeText(Radio259136.this, getString(R.string.unable_to_set_live_stream, typeName),
					Toast.LENGTH_LONG)
					.show();
			return;
		}

		if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
		{
			int reason = R.string.unable_to_set_ringtone_on_wifi;

			Toast.makeText(Radio259136.this, reason, Toast.LENGTH_LONG)
					.show();
			return;
		}

		Intent ringtone = new Intent(this, SetRingtoneService.class);
		ringtone.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", audioItem);
		ringtone.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		ringtone.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(ringtone);
	}

	private String getRingtoneTypeName(int ringtoneType)
	{
		int resId = 0;
		String name;
		switch (ringtoneType)
		{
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

			// Only the three RingtoneManager types are named; any other value, such as TYPE_ALL,
			// throws IllegalArgumentException.
			throw new IllegalArgumentException("Invalid type: " + String
					.valueOf(ringtoneType));
		}

		name = getString(resId);
		return name;
	}

	/**
	 * The last step before setting the sound. When storage writing is not yet allowed, it either
	 * shows the rationale dialog or asks at once, and the answer goes to
	 * onRequestPermissionsResult. When it is already allowed, setTrackAs runs at once and the
	 * pending fields are cleared.
	 */
	private void requestStoragePermissionThenSet(final int requestCode, int trackIndex)
	{
		// Remember what we were doing
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest
				.permission.WRITE_EXTERNAL_STORAGE) != PackageManager
						.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(
						getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
								case DialogInterface.BUTTON_POSITIVE:
								{
									// The request code is taken from pendingRequestCode when the
									// button is pressed, and that field still holds the code
									// stored above.
									ActivityCompat
											.requestPermissions(
													Radio259136.this,
													new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
													pendingRequestCode);
									break;
								}
								default:

									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else
			{
				ActivityCompat
						.requestPermissions(this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								requestCode);
			}
		}
		else
		{
			switch (requestCode)
			{
			case REQUEST_SET_RINGTONE:
				setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_SET_NOTIFICATION:
				setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_SET_ALARM:
				setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Cancels any running info lookup and drops the service reference before the superclass tears
	 * the activity down.
	 */
	@Override
	public void onDestroy()
	{
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;

		this.audioService = null;

		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// The content ad is loaded into contentAdLayout both here and in onCreate.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// When the activity comes back for an expandable list, the ad is refreshed and the
		// manager's status is checked. EXPANDED starts another expansion, and SAVED reloads the
		// saved file, accepting copies up to 24 hours old.
		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Radio259136_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(PLAYLIST_CACHE_EXPIRES);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The pending item is saved only while a lookup is running, so onCreate can restart it.
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The dialog's scroll position is captured only while it is showing, and onPrepareDialog
		// restores it.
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
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The player type is read again on every start, so a preference change made elsewhere
		// takes effect.
		streamMode = PodcastPreferences.getPlayerType(this);

		// Binding with BIND_AUTO_CREATE creates the service if needed. The connection arrives
		// later in audioConnection, and the START action with player type 3 is the intent it is
		// bound with.
		if (!Radio259136.this.serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null; onStop unregisters it and nulls
		// the field, so each start registers exactly once.
		if (audioServiceReceiver == null)
		{
			IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver,
						audioServiceFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev396765.app385832.Radio259136.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.mivorio.dev396765.app385832.Radio259136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.mivorio.dev396765.app385832.Radio259136.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.mivorio.dev396765.app385832.Radio259136.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.mivorio.dev396765.app385832.Radio259136.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}

		// Refreshes the controls at once from any service that is still bound.
		updatePlaybackUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// An expandable list is saved on stop unless the manager is already saving or expanding.
		if (playlistExpandable && !Radio259136_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Stop listening to service
		if (serviceBound || serviceBinding)
		{
			// Unbinding also happens while a bind is still pending, and both flags are reset so
			// the next onStart binds again.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (blinkTask != null)
		{
			blinkTask.stop();
		}
		if (currentTimeView != null)
		{
			currentTimeView.removeCallbacks(progressUpdater);
		}

		// These cached views are dropped so they are looked up again after the activity returns; a
		// null titleView also lets updatePlaybackUi rewrite the title.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Refreshes the title, the time and the play/pause buttons from the service. It does nothing
	 * unless the service is bound and playing this playlist.
	 */
	private void updatePlaybackUi()
	{
		if (audioService == null)
		{
			return;
		}

		if (!isPlayingThisPlaylist())
		{
			return;
		}

		if (audioService.hasTrack())
		{
			// The title is taken from the service only when titleView is null, which happens after
			// onStop or playTrack cleared it.
			if (titleView == null)
			{
				setTitleText(audioService.getNowPlayingText());
			}

			int position = audioService.getPosition();
			setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

			// Callbacks are removed before the ticker is posted again, so repeated calls keep a
			// single one-second loop.
			if (audioService.isPlaying() && currentTimeView != null)
			{
				currentTimeView.removeCallbacks(progressUpdater);
				currentTimeView.postDelayed(progressUpdater, 1000);
			}
		}
		else
		{
			Radio259136.this.setCurrentTimeText("0:00");
		}

		updatePlayPauseButtons(audioService.isPlaying());
	}

	private void updatePlayPauseButtons(boolean refresh)
	{
		// Pause is shown only when the caller says playback is active and the service holds this
		// playlist. In every other case play is shown. For example, the Paused broadcast passes
		// false, so play becomes visible.
		boolean playing = refresh && isPlayingThisPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		// -1 means no swatch color. The controls background then stays as it is and only the text
		// color is applied.
		if (color != -1)
		{
			toolbarColor = color;

			LinearLayout llayout = (LinearLayout) findViewById(R.id.music_controls);
			if (llayout != null)
			{
				llayout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(textColor);
	}

	private void applyThemeColors(int color)
	{
		// A textColor of -1 falls back to the primary color of the toolbar theme. If no toolbar
		// theme is set, primaryColor keeps its earlier value.
		if (color == -1)
		{
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				this.primaryColor = color;
			}
		}
		else
		{
			this.primaryColor = color;
		}

		// secondaryColor starts equal to primaryColor and is replaced only when a toolbar theme
		// exists.
		this.secondaryColor = this.primaryColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme),
					this.primaryColor);
		}

		// Play, pause and stop are tinted with SRC_IN, so only the icon shapes take the color, and
		// the title and time text get the same color.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(this.primaryColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(this.primaryColor);
		}

		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null)
		{
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The playlist goes to the manager through the static setLastPlaylist slot before the SAVE
	 * request starts. The manager saves it under Radio259136_playlist.json.
	 */
	private void savePlaylist()
	{
		Intent playlist = new Intent("com.mivorio.dev396765.app385832.Radio259136.PlaylistManager.action.SAVE");
		playlist.setClass(this, Radio259136_PlaylistManager.class);
		playlist.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME",
				"Radio259136_playlist.json");

		Radio259136_PlaylistManager.setLastPlaylist(this.playlist);

		startService(playlist);
	}

	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		// The item is looked up through the adapter, so recyclerView must already be set up by
		// onCreate. A null adapter or null item means nothing is played.
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (item != null && this.audioService != null)
		{
			this.audioService.setPlaylist(playlist);
			this.audioService.playerType = 3;
			this.audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX",
					trackIndex);
			startService(intent);
			// Clearing titleView makes the next updatePlaybackUi take the title from the service.
			titleView = null;

			// Bind service to get seek updates
			if (!serviceBound)
			{
				// If no service is bound, it is bound with the same play intent and the method
				// returns; onServiceConnected then updates the UI.
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updatePlaybackUi();
		}
	}

	@Override
	public void onTrackClick(int trackIndex)
	{
		// A negative index means no valid row, so the click is ignored.
		if (trackIndex < 0)
		{
			return;
		}

		playTrack(trackIndex);

		buildEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio259136");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;

		switch (item.getItemId())
		{
		case R.id.stop:
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService
						.getClass());
				startService(intent);
			}

			result = true;
			break;
		}
		case R.id.share:
		{
			String text = "";
			// Share text comes from the service's now-playing text when there is one, unless it is
			// the no_track string. A remote current item also gets its uri appended after a space.
			if (audioService != null && audioService.hasTrack())
			{
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title
						.equals(getString(R.string.no_track)))
				{
					text = getString(R.string.listening_to, title);
				}

				AudioItem currentItem = audioService.getCurrentItem();
				boolean isStream = currentItem != null && currentItem
						.isRemote();
				if (isStream)
				{
					if (text.length() > 0)
						text += " ";
					text += currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				// With no service track, the local playlist's current item is described by
				// describeTrack.
				text = describeTrack(playlist.getCurrentItem());
			}

			// Empty text at this point falls back to "listening to" plus the app name.
			if (text.length() == 0)
			{
				text = getString(R.string.listening_to, AppUtils.getAppName(this, this.themeId));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);

			result = true;
			break;
		}
		case R.id.shuffle_mode_on:

			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:

			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_single:

			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_all:

			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_off:

			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
			break;
		case R.id.goto_current_track:

			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;
		case R.id.refresh:

			// The scroll position is saved before expanding, so the rebuilt list can return to it.
			saveListState();

			expandPlaylist();

			buildEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Refresh", "Radio259136");
			Analytics.trackEvent("Radio", "Refresh", null);

			result = true;
			break;
		}

		return result || super.onOptionsItemSelected(item);
	}

	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			// One Toast is reused, so quick repeated messages replace each other instead of
			// queuing.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void setTitleText(String message)
	{
		// statusText is set even when the view is missing, so the text still reaches the instance
		// state and the checks in the receiver.
		statusText = message;
		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(message);
	}

	private void setCurrentTimeText(String time)
	{
		// The time view is looked up lazily because onCreate may run before the controls stub is
		// inflated.
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Created first because onStart registers all receivers on it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio259136_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated controls keep the id from their own layout instead of taking
			// the stub's.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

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

		// The theme id is resolved only once; later calls keep the value.
		if (themeId == -1)
		{
			themeId = AppUtils.getThemeId(this);
		}

		boolean trackInfoActive;
		// After a restart, the dialog fields, the refresh flags and the title are restored. A
		// pending item marks the info dialog as active even when it was not showing yet.
		if (savedInstanceState != null)
		{
			trackInfoActive = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoActive;

			lastBadHtml = savedInstanceState
					.getString("LastBad7Html");

			pendingItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");

			if (pendingItem != null)
				trackInfoActive = true;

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
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTitleText(statusText);
			}

			progressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");

			refreshNeeded = savedInstanceState
					.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoActive = false;
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// The auto-play index is read only on a fresh start. After recreation the service
			// already knows what is playing.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is idle, an expandable list is loaded through it and the refresh item
		// is enabled. Otherwise the list is built right away from the four resource arrays, with
		// repeat OFF and the saved shuffle mode.
		if (!Radio259136_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio259136_track_types,
					R.array.Radio259136_track_files);

			if (playlistExpandable)
			{
				refreshNeeded = true;
				long maxAge = PLAYLIST_CACHE_EXPIRES;
				// Don't restart loading if we have a track info dialog
				if (showingTrackInfo || trackInfoActive)
				{
					// A maximum age of 0 is passed while the info dialog is active.
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Radio259136/radio_playlist_112";
				Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Radio259136_track_files,
						R.array.Radio259136_track_titles,
						R.array.Radio259136_track_descriptions,
						R.array.Radio259136_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = getPlaylistMode();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.ownerClassName = getClass().getName();
				playlist = tracksBuilder.build();

				refreshList();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio259136_track_types, R.array.Radio259136_track_files);
			}

			// While the manager is busy, its reply will arrive through the receiver. If it is
			// expanding, the animation is requested now, and it waits in progressWhenReady until
			// the menu exists.
			if (Radio259136_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Volume keys on this screen change the music stream.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 lets applyThemeColors derive the text color from the toolbar theme until
		// onToolbarSwatchReady supplies one.
		applyThemeColors(-1);
	}

	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio259136.PlaylistManager.action.LOAD");
		intent.setClass(this, Radio259136_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio259136_playlist.json");
		// The receiver handles PLAYLIST_LOADED by swapping in the loaded list and
		// PLAYLIST_NOT_LOADED by expanding from resources.
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio259136.PlaylistManager.action.EXPAND");
		intent.setClass(getApplicationContext(), Radio259136_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Radio259136/radio_playlist_112";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = this.getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = this.getClass().getName();

		// The manager is seeded with an empty playlist that carries the name, modes and owner, and
		// the resource ids of files, titles, descriptions and types are passed for it to fill that
		// list.
		Radio259136_PlaylistManager.setLastPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio259136_track_files);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio259136_track_titles);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio259136_track_descriptions);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio259136_track_types);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio259136_playlist.json");
		// The manager is asked to save after expanding, which is why the EXPANDED branch of the
		// receiver does not save.
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// The animation runs until the receiver handles PLAYLIST_EXPANDED or ERROR_EXPANDING, or
		// until onStop.
		startRefreshAnimation();
	}

	private void saveListState()
	{
		if (layoutManager != null)
		{
			int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, for example when no row is fully visible, is stored as 0.
			if (scrollPosition == RecyclerView.NO_POSITION)
				scrollPosition = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", scrollPosition);

					if (playlist != null)
					{
						// Playback state and the current track are stored as well, but
						// restoreListScroll reads only listIndex.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Scrolls to the saved first visible row, or to row 0 when none is saved.
	 */
	private void restoreListScroll()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int scrollPosition = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(scrollPosition);
			}
		}
	}

	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}

		// The adapter is created once and later only given the new playlist, so the list keeps its
		// listeners and layout.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new TrackListAdapter(this, this,
					this, playlist, R.layout.audio_list_row_radio259136));
		}
		else
		{
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreListScroll();

		// Auto-play runs only when the service is stopped, or paused on another playlist, so a
		// playing service is never interrupted. An explicit index is cleared even when it is not
		// played.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isSame = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSame))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else
			{
				// Without a pending request the method returns before autoPlayPending is touched.
				if (!autoPlayPending)
					return;

				boolean isSame = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSame))
				{
					playTrack(0);
				}
			}

			autoPlayPending = false;
		}
	}

	/**
	 * If the refresh item exists, its action view is expanded as the progress indicator. If not,
	 * progressWhenReady is set, so onCreateOptionsMenu starts the animation once the item is
	 * inflated.
	 */
	private void startRefreshAnimation()
	{
		boolean needProgress;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			needProgress = false;
		}
		else
		{
			needProgress = true;
		}

		progressWhenReady = needProgress;
	}

	/**
	 * Collapses the refresh action view if there is one, and clears progressWhenReady so a later
	 * onCreateOptionsMenu does not start the animation again.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressWhenReady = false;
	}
}
