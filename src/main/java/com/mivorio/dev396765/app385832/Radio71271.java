/*
 * Shows a list of radio tracks defined by resource arrays, plays them through a bound
 * AudioService, and mirrors the service's state in a control bar of play, pause and stop buttons,
 * title and time. In onCreate the playlist is either built directly from the resource arrays or
 * requested from Radio71271_PlaylistManager, which loads a saved JSON file or expands the tracks.
 * PlaylistManagerReceiver then adopts the manager's current playlist, syncs it into the service
 * and refreshes the adapter. AudioServiceReceiver and progressUpdater keep the title, time, seek
 * bar and buttons current, but only while the service plays this activity's playlist. The binding
 * and all three receivers are set up in onStart and released in onStop, and the track context menu
 * drives the info dialogs, sound setting through a permission chain, sharing and cache actions.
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
import android.support.v4.view.MenuItemCompat;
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
 * Acts as the click listener for the control buttons and as the adapter's track click and context
 * menu listener, so onClick, onTrackClick and onCreateTrackContextMenu are entered from the layout
 * and the adapter rather than called here.
 */
public class Radio71271 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener
{
	// Broadcast receivers
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Handles local broadcasts from the audio service; registered in onStart and unregistered
		 * in onStop. Every action is ignored unless the service's playlist is the same as this
		 * activity's, so playback started from another screen does not touch this one.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingThisPlaylist())
				return;

			if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
				intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);

				// The STATE extra must be present and must name a PlaybackState constant; valueOf
				// throws on a missing or unknown name.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					case Preparing:
					{
						if (audioService != null)
						{
							// A new track is loading
							setTrackTitle(audioService.getNowPlayingText());
						}
						// Loading a new track shows the pause button right away, resets the seek
						// bar and clock to zero, and stops the pause blink with the time left
						// visible, because the blinker may have stopped while the time was hidden.
						updatePlayPauseButtons(true);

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
						// The seek bar is looked up again here because onStop sets the field to
						// null.
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);

						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// This explicitly checks for "No track". Too bad if you actually have a track by that name.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							// Blanks the title unless it already reads the no_track string, so a
							// stopped player shows no stale track name; the blank text also
							// becomes statusText.
							setTrackTitle("");
						}
						break;
					}

					case Playing:
					{
						// updateNowPlayingUi refreshes the time and schedules progressUpdater,
						// which then re-posts itself once a second while the service keeps
						// playing.
						updateNowPlayingUi();

						updatePlayPauseButtons(true);

						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					}

					case Paused:
					{
						// The time starts flashing while paused; the Preparing, Stopped and
						// Playing branches stop the blinker and make the time visible again.
						updatePlayPauseButtons(false);
						if (blinker != null)
						{
							blinker.start();
						}
						break;
					}

					default:
						break;
				}

				// Any state change redraws every row so the list can reflect the new playback
				// state; recyclerView is set in onCreate and is not null-checked here.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action))
			{
				// The position extra defaults to 0 when missing and is written to the seek bar
				// when there is one and, through TimeFormatter, to the time text in both branches.
				if (seekBar != null)
				{
					int pos = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
				else
				{
					// Just show the time
					int pos = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			}
			else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
				// Example: an empty or missing text shows the no_track string; a text of "Song A"
				// sent while the service is stopped and the title shows anything other than
				// no_track clears the title to empty; otherwise "Song A" is shown.
				if (title == null || title.length() == 0)
				{
					title = getString(R.string.no_track);
				}
				else if (audioService != null &&
					audioService.getState() == AudioService.PlaybackState.Stopped &&
					statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					// While stopped, keep the new text from replacing the status that is already shown
					title = "";
				}

				setTrackTitle(title);
			}
			else if ("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action))
			{
				// A service error message replaces the title and, through setTrackTitle, becomes
				// statusText, so it is saved across recreation; a missing message leaves the title
				// alone.
				String err = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
				if (err != null)
				{
					setTrackTitle(err);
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

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Receives the manager's replies to the LOAD, EXPAND and SAVE requests sent by
		 * loadPlaylistFile, expandPlaylist and savePlaylist. The loaded or expanded playlist is
		 * read from the manager's static current playlist, not from the intent.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev396765.app385832.Radio71271.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// sync is decided before the field is replaced: it is true when the bound service
				// has no playlist or is on this activity's previous playlist, meaning the service
				// should follow the new copy.
				boolean sync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// Repeat is reset to OFF on each load, while shuffle comes from the saved
				// preference, falling back as getPlaybackMode describes.
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getPlaybackMode();

				Playlist loadedPlaylist = Radio71271_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					// syncServicePlaylist runs before the adapter is refreshed so the service's
					// current index and playback state are copied into the new playlist first.
					syncServicePlaylist(playlist);

					refreshAdapter();
					// Writes the adopted playlist, with its reset repeat and current shuffle mode,
					// back through the manager.
					savePlaylist();

					if (sync)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlayingUi();

					// Restarts the time blink when the service is paused on this playlist, the
					// same check onServiceConnected makes after binding.
					if (audioService != null && isPlayingThisPlaylist() &&
						audioService.getState() == AudioService.PlaybackState.Paused)
					{
						// We need to do this so we start the blinker
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev396765.app385832.Radio71271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Expand the Playlist
				expandPlaylist();
			}
			else if ("com.mivorio.dev396765.app385832.Radio71271.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Adopts the expanded playlist the same way as PLAYLIST_LOADED, but does not save
				// it here, since expandPlaylist asks the manager to save after expanding, and
				// skips the now-playing refresh. The refresh spinner is stopped even when no
				// playlist arrived.
				boolean sync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getPlaybackMode();

				Playlist loadedPlaylist = Radio71271_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					syncServicePlaylist(playlist);

					refreshAdapter();

					if (sync)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev396765.app385832.Radio71271.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev396765.app385832.Radio71271.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Errors carry a PlaylistStatus name in the STATUS extra; only ERROR_EXPANDING has
				// a reaction, stopping the spinner that expandPlaylist started. valueOf throws on
				// a name that is not a PlaylistStatus.
				String stat = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
				if (stat != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(stat);
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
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

	//BEGIN: Track info dialog state
	boolean showingTrackInfo;
	/**
	 * Values shown in the track info dialog; onPrepareDialog hides any section whose value is null
	 * or empty, and all of them are saved in onSaveInstanceState and read back in onCreate.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the info dialog, taken from its ScrollView in onSaveInstanceState
	 * and reapplied in onPrepareDialog after layout.
	 */
	int trackInfoScrollY;
	/**
	 * Inflated by onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog finds every section view
	 * inside it.
	 */
	private View trackInfoView;
	/**
	 * Track whose info is being fetched. It is set before DIALOG_TRACK_INFO_PROGRESS is shown and
	 * cleared when the fetch ends, fails or is cancelled. It is saved as a Parcelable so
	 * onPrepareDialog can start the fetch again if the progress dialog is shown again after
	 * recreation.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info fetch; it is cancelled in onDestroy and when the progress dialog is
	 * cancelled.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose lookup returned StreamInfo.empty(); isNotLastBadHtml uses
	 * it to skip a repeat lookup, and it is saved across recreation.
	 */
	volatile String lastBadHtml;
	/**
	 * Last text passed to setTrackTitle. It is saved across recreation, and the Stopped and
	 * now-playing handlers compare it with the no_track string.
	 */
	private String statusText;
	//END: Track info dialog state

	private int toolbarColor;

	private TrackInfoTask mediaTask;
	private PlaylistManagerReceiver playlistReceiver;
	private Playlist playlist;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	/**
	 * True for expandable playlists; onCreateOptionsMenu keeps the refresh item only when this is
	 * set.
	 */
	private boolean needRefreshAction;
	/**
	 * Set by cacheConnection. While it is null, the download and delete actions fall back to
	 * starting AudioCacheService with an intent, and the cancel and retry actions are skipped.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Whether the resource arrays describe a playlist that the manager must expand; it decides
	 * loading in onCreate, saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * Cleared in onCreate; when true, refreshAdapter or the service connection plays track 0.
	 */
	private boolean autoPlayFirst;

	private boolean retainingConfig;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the options menu existed, so onCreateOptionsMenu can
	 * start it.
	 */
	private boolean startProgressWhenReady;

	/**
	 * -1 until onCreate resolves the theme; it is used to look up the app name for share text.
	 */
	int themeId = -1;
	/**
	 * A sound request waiting for a permission result, with -1 meaning none. The request code and
	 * track index are set together and cleared together once the request is handled or refused.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * The request codes double as permission request codes, so onRequestPermissionsResult maps
	 * them back to the RINGTONE_TYPE_* values.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;
	/**
	 * Kept apart from the sound request codes so onActivityResult can recognise the return from
	 * the write-settings screen.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Overwritten in onStart with PodcastPreferences.getPlayerType.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single toast reused by showToast, so quick repeated taps replace its text rather than
	 * queueing new toasts.
	 */
	private Toast toast = null;
	/**
	 * Tint for the control icons and the title and time text; applyToolbarColors overwrites it.
	 */
	private int iconColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * Taken from the binder in playbackConnection. It is null until bound and is cleared in
	 * onDestroy, so most callers check it first.
	 */
	private AudioService audioService;
	/**
	 * serviceBound turns true in onServiceConnected. bindPending covers the gap between
	 * bindService and that callback, so onStart does not bind twice, and onStop unbinds when
	 * either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	/**
	 * Flags that decide which sound and share items the context menu offers; the three sound items
	 * start disabled and sharing starts enabled.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareActionEnabled = true;
	/**
	 * Sound types passed to SetRingtoneService in the RINGTONE_TYPE extra; getRingtoneTypeName
	 * maps them to display names.
	 */
	private static final int RINGTONE_TYPE_RINGTONE = 1;
	private static final int RINGTONE_TYPE_NOTIFICATION = 2;
	private static final int RINGTONE_TYPE_ALARM = 4;
	/**
	 * Track index from the AutoPlayTrack extra on first creation, with -1 meaning none. Whichever
	 * of refreshAdapter and onServiceConnected first has both a playlist and a bound service
	 * consumes it.
	 */
	private int autoPlayTrack = -1;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Toggled by the blinker on each tick; the time is shown when it was true before the toggle.
	 */
	private boolean titleBlinkOn = false;

	private static boolean initialized = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static final ParentChecker parentChecker = new ParentChecker();

	private LocalBroadcastManager broadcastManager;

	/**
	 * Created with the activity on the main thread, so runnables posted to it can safely touch
	 * dialogs and toasts.
	 */
	private final Handler mainHandler = new Handler();
	private int displayRotation = -1;

	// Returns true if the device has telephony capabilities.
	// Phones return true.
	private boolean hasTelephony()
	{
		// Starts true, so a missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE gives
		// false, which hides the ringtone menu item and blocks setting a ringtone.
		boolean result = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm != null)
		{
			int phoneType = tm.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
			{
				result = false;
			}
		}

		return result;
	}

	/** Get the symbolic name of the ringtone type we are trying to set */
	private String getRingtoneTypeName(int type)
	{
		// Accepts only the three RINGTONE_TYPE_* values; any other type throws
		// IllegalArgumentException.
		int id;
		switch (type)
		{
			case RINGTONE_TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RINGTONE_TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RINGTONE_TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}

	private void expandPlaylist()
	{
		// Asks the manager service to expand the resource-defined tracks and save the result. An
		// empty playlist carrying the name, source, modes and owner class is handed to the
		// manager's static setter before the service starts, and the resource array ids travel as
		// extras. The reply comes back as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver,
		// which stops the spinner started at the end.
		Intent intent = new Intent(
			"com.mivorio.dev396765.app385832.Radio71271.PlaylistManager.action.EXPAND")
			.setPackage(null)
			.setClass(getApplicationContext(), Radio71271_PlaylistManager.class);

		// Setup the Playlist builder
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// The same name onCreate gives the non-expandable playlist.
		builder.name = "Radio71271" + "/" + "radio_playlist_19";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaybackMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Playlist savedPlaylist = builder.build();
		Radio71271_PlaylistManager.setCurrentPlaylist(savedPlaylist);

		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", R.array.Radio71271_track_files);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio71271_track_titles);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio71271_track_descriptions);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio71271_track_types);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71271" + "_playlist.json");

		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// Start the service, which will get expanded and/or saved and will broadcast that it is done
		startService(intent);

		startRefreshAnimation();
	}

	private void loadPlaylistFile(long maxAge)
	{
		// Asks the manager to read Radio71271_playlist.json, limited by maxAge. The reply comes
		// back as PLAYLIST_LOADED, which adopts the playlist, or PLAYLIST_NOT_LOADED, which
		// triggers expandPlaylist. onCreate passes 0 instead of a day while the track info dialog
		// is showing or pending.
		Intent intent = new Intent(
			"com.mivorio.dev396765.app385832.Radio71271.PlaylistManager.action.LOAD")
			.setPackage(null)
			.setClass(this, Radio71271_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71271" + "_playlist.json");

		// It only counts as loaded if the file exists and is not too old
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		// Start the service, which will load and then broadcast that it is done
		startService(intent);
	}

	private void savePlaylist()
	{
		// The playlist is handed over through the manager's static setter, which must happen
		// before the service starts, because the SAVE intent carries only the file name. The
		// PLAYLIST_SAVED reply gets no handling in the receiver.
		Intent intent = new Intent(
			"com.mivorio.dev396765.app385832.Radio71271.PlaylistManager.action.SAVE")
			.setPackage(null)
			.setClass(this, Radio71271_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71271" + "_playlist.json");

		// Set the current Playlist into the PlaylistManager for Saving
		Radio71271_PlaylistManager.setCurrentPlaylist(playlist);

		// Start the service, which will save and then broadcast that it is done
		startService(intent);
	}

	// Hands a freshly loaded playlist to the service, keeping the service's current track where it matches
	private void syncServicePlaylist(Playlist loadedPlaylist)
	{
		// Does nothing without a bound service and a loaded playlist. If the service has no
		// playlist, the loaded one is simply handed over.
		if (audioService != null && loadedPlaylist != null)
		{
			Playlist current = audioService.getPlaylist();
			if (current != null)
			{
				Playlist.prepare();
				// Callers assign the loaded playlist to the field before calling, so this compares
				// the service's playlist with the loaded one. If the two neither match nor are the
				// same list, the method returns and the service keeps its own playlist.
				if (!current.matches(playlist))
				{
					if (!current.isSameAs(loadedPlaylist))
					{
						return;
					}

					// Loaded playlist is the same as or an expanded version of the
					// current one. Use its updated current track/status rather than
					// our saved copy.
					int trackIdx = current.getCurrentIndex();
					// Example: if index 4 of the service's playlist holds the service's current
					// item, the loaded playlist gets index 4. Otherwise the loaded playlist is
					// searched by item, then by URI, and finding it at 6 gives 6. If no item is
					// found, or the service has no current item, the index stays -1 and the loaded
					// index is left unchanged.
					if (trackIdx == -1 || !AudioItem.areSame(current.getItem(trackIdx), audioService.getCurrentItem()))
					{
						// Current track didn't match, but maybe we are playing a
						// track that has been moved in our loaded playlist.
						AudioItem curTrack = audioService.getCurrentItem();
						if (curTrack != null)
						{
							trackIdx = loadedPlaylist.indexOf(curTrack);
							if (trackIdx == -1)
							{
								trackIdx = loadedPlaylist.indexOfUri(curTrack.uri);
							}
						}
						else
						{
							trackIdx = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(trackIdx))
					{
						loadedPlaylist.setCurrentIndex(trackIdx);
					}
				}
				// The loaded copy takes the service's playback state, so code reading this
				// playlist sees what the service is doing.
				loadedPlaylist.playbackState = audioService.getState();
			}
			// Hands the loaded playlist to the service, setting playerType to 3 as every other
			// hand-over in this class does.
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 3;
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
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int fgColor)
	{
		// A background colour of -1 leaves the control bar's background alone; the foreground
		// colour is still passed on, where -1 selects the theme colour.
		if (bgColor != -1)
		{
			toolbarColor = bgColor;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(fgColor);
	}

	private void applyToolbarColors(int fgColor)
	{
		// With fgColor -1 the toolbar theme's primary colour is used when the theme attribute
		// resolves, and iconColor keeps its previous value otherwise. accentColor is then derived
		// from the theme's secondary colour, with iconColor as fallback, and iconColor tints the
		// play, pause and stop icons and the title and time text.
		if (fgColor == -1)
		{
			int typeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (typeId != 0)
			{
				fgColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, typeId));
				iconColor = fgColor;
			}
		}
		else
		{
			iconColor = fgColor;
		}

		// Icons and text get the contrasting color
		accentColor = iconColor;
		int typeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (typeId != 0)
		{
			accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, typeId), iconColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		// This local statusText is a TextView and shadows the String field of the same name.
		TextView statusText = (TextView) findViewById(R.id.track_title);
		if (statusText != null)
		{
			statusText.setTextColor(iconColor);
		}

		TextView countdown = (TextView) findViewById(R.id.time_current);
		if (countdown != null)
		{
			countdown.setTextColor(iconColor);
		}

		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null)
		{
			stop.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio71271_activity_title);
	}

	/**
	 * Reconciles cache records with files on disk and with the service's current track on a
	 * background thread, returning whether anything changed so onPostExecute redraws the rows.
	 * owner must be assigned before execute, since it is read without null checks.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		Radio71271 owner;

		@Override
		protected final Boolean doInBackground(Void[] params)
		{
			boolean changed = false;

			if (owner.playlist != null && owner.cacheService != null)
			{
				// wifi holds NetworkState.isStorageReadable() and mobile holds
				// NetworkState.isConnected(). A cached file counts as available only when wifi is
				// true and the file exists.
				boolean wifi = NetworkState.isStorageReadable();
				boolean mobile = NetworkState.isConnected();

				// Go through all the tracks looking for inconsistencies between
				// what the track and the cache tell us.
				if (owner.audioService != null)
				{
					boolean sameList = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// curTrack is the service's item only when the service plays this playlist;
					// otherwise it is AudioItem.empty(), and the current-track branch below is
					// skipped anyway because sameList is false.
					AudioItem curTrack = sameList ? owner.audioService.getCurrentItem() : AudioItem.empty();

					final int n = owner.playlist.size();
					// isCancelled is checked on each step, so the cancel in onStop ends the loop
					// early.
					for (int i = 0; i < n && !isCancelled(); i++)
					{
						AudioItem track = owner.playlist.getItem(i);
						if (track != null)
						{
							String uri = track.uri;
							boolean isCurTrack = track.isSameAs(curTrack);

							if (owner.cacheService.isDownloaded(uri))
							{
								CacheItem item = owner.cacheService.getCacheItem(uri);
								// Example: a record marked downloaded whose file is missing is
								// unmarked and counts as a change. A record in the DOWNLOADED
								// state but not yet marked is marked when its file exists and
								// reset to NONE otherwise.
								if (item.downloaded)
								{
									if (!(wifi && owner.isCachedFileAvailable(item.fileName)))
									{
										owner.cacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								else if (item.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (wifi && owner.isCachedFileAvailable(item.fileName))
									{
										// We have a good file downloaded
										owner.cacheService.setDownloaded(uri, true);
									}
									else
									{
										owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								// QUEUED records restart their download when mobile is true and
								// the track is downloadable and not live. PLAYING or STREAMING
								// records left on any track other than the service's current one
								// are set to STOPPED.
								CacheItem.CacheState itemState = item.state;
								if (mobile && itemState == CacheItem.CacheState.QUEUED)
								{
									if (track.isDownloadable() && !track.type.isLiveStream())
									{
										owner.cacheService.downloadFile(track.uri);
									}
								}
								else if ((itemState == CacheItem.CacheState.PLAYING ||
									itemState == CacheItem.CacheState.STREAMING) &&
									(!sameList || !isCurTrack))
								{
									// This must be left behind from a previous session
									owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// Handle the current track
							if (sameList && isCurTrack)
							{
								CacheItem.CacheState state;
								if (owner.audioService.isPlaying())
								{
									state = owner.audioService.isStreaming()
										? CacheItem.CacheState.STREAMING
										: CacheItem.CacheState.PLAYING;
								}
								else
								{
									if (!owner.audioService.isPaused())
									{
										continue;
									}
									state = CacheItem.CacheState.PAUSED;
								}
								owner.cacheService.setStatus(uri, state);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a bound service only the disk checks run. Records that agree with
					// the disk are skipped with continue, and every other downloaded record is
					// corrected and counts as a change.
					final int n = owner.playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++)
					{
						AudioItem track = owner.playlist.getItem(i);
						if (track != null)
						{
							String uri = track.uri;
							if (owner.cacheService.isDownloaded(uri))
							{
								CacheItem item = owner.cacheService.getCacheItem(uri);
								if (item.downloaded)
								{
									if (wifi && owner.isCachedFileAvailable(item.fileName))
									{
										continue;
									}
									owner.cacheService.setDownloaded(uri, false);
								}
								else
								{
									if (item.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (wifi && owner.isCachedFileAvailable(item.fileName))
									{
										// We have a good file downloaded
										owner.cacheService.setDownloaded(uri, true);
									}
									else
									{
										owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (owner.playlist != null)
			{
				AudioCacheService cacheService = owner.cacheService;
			}

			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Boolean result)
		{
			// The redraw is skipped when the task was cancelled or nothing changed.
			if (!isCancelled() && result && owner.recyclerView != null)
			{
				// Update the UI. Tracks will have already been updated
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	// True if the cache has a file with this name on disk
	private boolean isCachedFileAvailable(String fileName)
	{
		// Example: "a.mp3" is checked at cacheService.getFilePath("a.mp3"); a null or empty name,
		// or an unbound cache, gives false without touching the disk.
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
	}

	private void refreshAdapter()
	{
		// Creates the adapter on first use and afterwards only swaps its playlist, then restores
		// the saved scroll position. A pending autoPlayTrack plays when the service is stopped, or
		// paused on another playlist, and is cleared either way; autoPlayFirst plays track 0 under
		// the same test. Without a playlist or a bound service both stay pending for
		// onServiceConnected.
		if (recyclerView == null)
		{
			return;
		}
		else
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio71271));
			}
			else
			{
				TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}
		}

		// The scroll position is restored on each refresh, so a reload returns to the position
		// saved in onPause or before a manual refresh.
		restoreScrollPosition();

		if (playlist != null && audioService != null)
		{
			// Track to play was explicitly selected - play it!
			if (autoPlayTrack >= 0)
			{
				boolean isPlaybackPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaybackPlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayFirst)
			{
				boolean isPlaybackPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaybackPlaylist))
				{
					playTrack(0);
				}
			}
			else
			{
				return;
			}
			autoPlayFirst = false;
		}
	}

	private SharedPreferences getAudioPreferences()
	{
		// Holds the PLAYLIST_MODE and REPEAT_MODE keys written by setPlaylistMode and
		// setRepeatMode.
		return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlaybackMode()
	{
		// The saved preference wins. Without one, the mode comes from this playlist, then from the
		// service, and otherwise is SEQUENTIAL. A saved value that is not a ShuffleMode name makes
		// valueOf throw.
		String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode shuffle = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

		if (shuffle == null)
		{
			if (playlist != null)
			{
				shuffle = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffle = audioService.getShuffleMode();
			}
			else
			{
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffle;
	}

	// We need to restore the scroll position to the last place in the list we were
	private void restoreScrollPosition()
	{
		// Reads listIndex from this activity's own preferences file, defaulting to 0, so the first
		// visit starts at the top of the list.
		SharedPreferences stateInfo = getPreferences(MODE_PRIVATE);
		if (stateInfo != null)
		{
			// Get the scroll position from preferences
			int pos = stateInfo.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(pos);
			}
		}
	}

	private void saveScrollState()
	{
		if (layoutManager != null)
		{
			// Find out what item is at the top of the screen
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1)
			{
				firstVisible = 0;
			}

			// Record the scroll position so we can use it to restore the list when we come back
			SharedPreferences stateInfo = this.getPreferences(MODE_PRIVATE);
			if (stateInfo != null)
			{
				SharedPreferences.Editor editor = stateInfo.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisible);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// True if the service is playing this activity's playlist
	@SuppressWarnings("SimplifiableIfStatement")
	private boolean isPlayingThisPlaylist()
	{
		// False without a bound service or a playlist. This check gates the broadcast handler, the
		// play and pause buttons and the prev and next behaviour.
		if (audioService != null && playlist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			return playlist.isSameAs(servicePlaylist);
		}
		return false;
	}

	// Sync up state with what is going on in the service
	private void updateNowPlayingUi()
	{
		// Pulls state straight from the service instead of waiting for a broadcast; it is called
		// after binding, in onStart, on Playing and after a playlist load. The title is rewritten
		// only when trackTitleView is null, which playTrack and onStop arrange. A position of -1
		// shows 0:00. While playing, pending posts of progressUpdater on the time view are removed
		// before one is scheduled a second later, so repeated calls do not stack.
		if (audioService != null)
		{
			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int totalSeconds = audioService.getPosition();
				String timeText = totalSeconds != -1 ? TimeFormatter.format(totalSeconds) : "0:00";
				setCurrentTimeText(timeText);
				if (audioService.isPlaying() && currentTimeView != null)
				{
					int delay = 1000;
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, delay);
				}
			}
			else
			{
				setCurrentTimeText("0:00");
			}

			boolean playing = audioService.isPlaying();
			updatePlayPauseButtons(playing);
		}
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// Helper methods
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	public void onClick(View v)
	{
		if (v == null)
		{
			return;
		}

		final int id = v.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Play hands this playlist to the service and starts its play action at the
				// playlist's current index, or 0 without a playlist. The intent is explicit,
				// addressed to the service's own class.
				int trackIdx = 0;

				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent playIntent = new Intent(
					audioService.getPlayAction())
					.setPackage(null)
					.setClass(this, audioService.getClass());

				if (playlist != null)
				{
					trackIdx = playlist.getCurrentIndex();
				}
				playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", trackIdx);

				playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);

				startService(playIntent);

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio71271");
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent pauseIntent = new Intent(
					audioService.getPauseAction())
					.setPackage(null)
					.setClass(this, audioService.getClass());

				startService(pauseIntent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent stopIntent = new Intent(
					audioService.getStopAction())
					.setPackage(null)
					.setClass(this, audioService.getClass());

				startService(stopIntent);
			}
		}
		else if (id == R.id.prev)
		{
			// When the service plays this playlist, the service moves to the previous track and
			// its broadcasts update the screen. Otherwise only the local current index moves and
			// the rows redraw, without starting playback.
			boolean isPlayingList = isPlayingThisPlaylist();
			if (isPlayingList)
			{
				// Tell the service to go to the previous track
				Intent prevIntent = new Intent(
					audioService.getPreviousAction())
					.setPackage(null)
					.setClass(this, audioService.getClass());

				startService(prevIntent);
			}
			else
			{
				if (playlist != null)
				{
					// Update our Playlist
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
		else if (id == R.id.next)
		{
			// Mirrors the previous button, advancing with MANUAL mode when the service is not
			// playing this list.
			boolean isPlayingList = isPlayingThisPlaylist();
			if (isPlayingList)
			{
				// Tell the service to go to the next track
				Intent nextIntent = new Intent(
					audioService.getNextAction())
					.setPackage(null)
					.setClass(this, audioService.getClass());

				startService(nextIntent);
			}
			else
			{
				if (playlist != null)
				{
					// Update our Playlist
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
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles between SEQUENTIAL and SHUFFLE based on the saved mode, so any mode other
			// than SEQUENTIAL switches to SEQUENTIAL.
			Playlist.ShuffleMode shuffleMode = getPlaybackMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or
			// mode counts as OFF, so the first tap turns on single-track repeat.
			Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

			switch (repeatMode)
			{
				case OFF:     {setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));break;}
				case ONE_TRACK:     {setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));break;}
				case ALL_TRACKS:     {setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));break;}
				default: break;
			}
		}
	}

	private void playTrack(int idx)
	{
		// Update our model
		if (playlist != null)
		{
			// Marks idx as current in the local playlist even when nothing can be played yet.
			playlist.setCurrentIndex(idx);
		}

		// Plays only when the adapter has an item at idx and the service is bound. The playlist is
		// handed to the service and a play intent for idx is sent.
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem track = adapter != null ? (AudioItem) adapter.getItem(idx) : null;
		if (track != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			// Tell the service to start playing the current track
			Intent playIntent = new Intent(
				audioService.getPlayAction())
				.setPackage(null)
				.setClass(this, audioService.getClass())
				.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", idx);

			startService(playIntent);

			// Nulling the title view makes the next updateNowPlayingUi look it up again and
			// rewrite the title.
			trackTitleView = null;

			// If the service is bound, we can update the UI now. Otherwise, we need
			// to wait until it is.
			if (!serviceBound)
			{
				bindPending = true;
				bindService(playIntent, playbackConnection, BIND_AUTO_CREATE);
			}
			else
			{
				updateNowPlayingUi();
			}
		}
	}

	private void setCurrentTimeText(String text)
	{
		// Looks the view up on first use; if the layout has no time view, the text is dropped.
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * Show a message to give to the user.
	 */
	private void showToast(String text)
	{
		// Null or empty text shows nothing.
		if (text != null && text.length() > 0)
		{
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

	private void setPlaylistMode(Playlist.ShuffleMode newMode, String message)
	{
		// Applies the shuffle mode to both the local playlist and the service's playlist, which
		// may be different objects, then stores it as PLAYLIST_MODE so getPlaybackMode prefers it.
		// A null message, as the menu items pass, skips the toast.
		if (playlist != null)
		{
			playlist.shuffleMode = newMode;
		}

		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = newMode;
		}

		// Save to prefs
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// Repeat is set through the service's own setter, then on the local playlist, and then
		// stored under REPEAT_MODE; a null message skips the toast.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		// Save to prefs
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the write-settings screen retries the pending sound request when
		// permission is now granted, and drops the request otherwise. Every result also reaches
		// the superclass.
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				// Now that we have settings permission, try the requested operation again
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					setSoundWithStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Create header menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is pinned to the toolbar when sharing is enabled and removed otherwise.
		if (shareActionEnabled)
		{
			// Set the Share menu to always be shown
			MenuItem share = menu.findItem(R.id.share);
			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (share != null)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists. Finding it here lets a spinner
		// requested earlier through startProgressWhenReady start now; otherwise the field is
		// nulled so the spinner calls are deferred.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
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
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Loads a content ad into contentAdLayout after the superclass's delayed load, as onCreate
		// also does.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Runs on each showDialog and fills the reused dialog view from the trackInfo* fields. It
		// returns early when the dialog is not meant to be open or its view has not been inflated.
		if (id == DIALOG_TRACK_INFO)
		{
			if (!showingTrackInfo || trackInfoView == null)
			{
				return;
			}

			// NOTE: title can be null
			TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleText != null)
			{
				// A null or empty title shows track_has_no_title instead of a blank line.
				String val = trackInfoTitle;
				if (val == null || val.length() == 0)
					val = getString(R.string.track_has_no_title);

				titleText.setText(val);
			}

			// NOTE: artist can be null
			View artistSectionHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistHr = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
			// Each optional section hides or shows its heading, divider and text together,
			// depending on whether its value is empty, because the same view is reused from one
			// track to the next.
			if (trackInfoArtist == null || trackInfoArtist.length() == 0)
			{
				if (artistSectionHeading != null)
				{
					artistSectionHeading.setVisibility(View.GONE);
				}
				if (artistHr != null)
				{
					artistHr.setVisibility(View.GONE);
				}
				if (artistText != null)
				{
					artistText.setVisibility(View.GONE);
				}
			}
			else
			{
				if (artistSectionHeading != null)
				{
					artistSectionHeading.setVisibility(View.VISIBLE);
				}
				if (artistHr != null)
				{
					artistHr.setVisibility(View.VISIBLE);
				}
				if (artistText != null)
				{
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			}

			// NOTE: album can be null
			View albumSectionHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumHr = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
			// Same visibility rule for the album section.
			if (trackInfoAlbum == null || trackInfoAlbum.length() == 0)
			{
				if (albumSectionHeading != null)
				{
					albumSectionHeading.setVisibility(View.GONE);
				}
				if (albumHr != null)
				{
					albumHr.setVisibility(View.GONE);
				}
				if (albumText != null)
				{
					albumText.setVisibility(View.GONE);
				}
			}
			else
			{
				if (albumSectionHeading != null)
				{
					albumSectionHeading.setVisibility(View.VISIBLE);
				}
				if (albumHr != null)
				{
					albumHr.setVisibility(View.VISIBLE);
				}
				if (albumText != null)
				{
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			}

			// NOTE: Year can be null
			View yearSectionHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearHr = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
			// Same rule for the year; showTrackInfo sets it to empty, so that section stays hidden
			// for tracks shown through that path.
			if (trackInfoYear == null || trackInfoYear.length() == 0)
			{
				if (yearSectionHeading != null)
				{
					yearSectionHeading.setVisibility(View.GONE);
				}
				if (yearHr != null)
				{
					yearHr.setVisibility(View.GONE);
				}
				if (yearText != null)
				{
					yearText.setVisibility(View.GONE);
				}
			}
			else
			{
				if (yearSectionHeading != null)
				{
					yearSectionHeading.setVisibility(View.VISIBLE);
				}
				if (yearHr != null)
				{
					yearHr.setVisibility(View.VISIBLE);
				}
				if (yearText != null)
				{
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			}

			// NOTE: Shoutcast can be null
			View shoutcastSectionHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastHr = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			// The Shoutcast section holds the server lines built by showTrackInfo; the file-track
			// listener sets it to empty, hiding it.
			if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0)
			{
				if (shoutcastSectionHeading != null)
				{
					shoutcastSectionHeading.setVisibility(View.GONE);
				}
				if (shoutcastHr != null)
				{
					shoutcastHr.setVisibility(View.GONE);
				}
				if (shoutcastText != null)
				{
					shoutcastText.setVisibility(View.GONE);
				}
			}
			else
			{
				if (shoutcastSectionHeading != null)
				{
					shoutcastSectionHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastHr != null)
				{
					shoutcastHr.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null)
				{
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			}

			// NOTE: Description can be null
			View descriptionSectionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionHr = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
			// The saved scroll offset is reapplied only when a description is shown, since this
			// section contains the posted scroll.
			if (trackInfoDescription == null || trackInfoDescription.length() == 0)
			{
				if (descriptionSectionHeading != null)
				{
					descriptionSectionHeading.setVisibility(View.GONE);
				}
				if (descriptionHr != null)
				{
					descriptionHr.setVisibility(View.GONE);
				}
				if (descriptionText != null)
				{
					descriptionText.setVisibility(View.GONE);
				}
			}
			else
			{
				if (descriptionSectionHeading != null)
				{
					descriptionSectionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionHr != null)
				{
					descriptionHr.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null)
				{
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);

					// Restore the saved scroll position once the rows are laid out
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// The scroll is posted so it runs after layout; scrolling before the text
						// has been measured has no effect.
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
		}
		else if (id == DIALOG_TRACK_INFO_PROGRESS)
		{
			// Showing the progress dialog starts the fetch for pendingTrackItem. Live streams go
			// to ShoutcastInfoTask, bundled assets to AssetInfoTask, and other URIs to
			// StreamInfoTask. Each path ends by removing this dialog and showing DIALOG_TRACK_INFO
			// or an error toast.
			final AudioItem item = pendingTrackItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// A stream whose last lookup returned empty info skips the network and shows
					// only its basic details.
					if (isNotLastBadHtml(item.uri))
					{
						// Go ask for the details!
						pendingTrackItem = item;
						TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfo(StreamInfo info)
							{
								// Empty info, compared by identity with StreamInfo.empty(),
								// records the URI so the next request for it skips the lookup.
								if (info == StreamInfo.empty())
								{
									lastBadHtml = item.uri;
								}
								showTrackInfo(item, info);
							}
						};

						ShoutcastInfoTask streamTask = new ShoutcastInfoTask(streamListener);
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
					}
					else
					{
						showTrackInfo(item, StreamInfo.empty());
					}
				}
				else
				{
					pendingTrackItem = item;
					TrackInfoTask.Listener audioInfo = new TrackInfoTask.Listener()
					{
						@Override
						public void onTrackInfo(StreamInfo info)
						{
							// For file tracks the tag values are copied into the dialog fields. An
							// empty tag title falls back to the item's title, and the stream
							// section is blanked.
							String title = info.title, artist = info.artist, album = info.album, year = info.year;
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
							trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
							trackInfoArtist = artist;
							trackInfoAlbum = album;
							trackInfoYear = year;
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						}
					};

					if (item.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(audioInfo);
						trackInfoTask = assetTask;

						try
						{
							String trackFileName = item.uri;
							String folderName = playlist != null ? playlist.folder : null;
							// Example: folder "radio" and uri "a.mp3" open the asset
							// "radio/a.mp3"; a null or empty folder opens "a.mp3".
							String assetFileName = folderName != null && !"".equals(folderName) ? folderName + "/" + trackFileName : trackFileName;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFileName)});
						}
						catch (IOException e)
						{
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (mainHandler != null)
							{
								mainHandler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_TRACK_INFO_PROGRESS);
										Toast.makeText(Radio71271.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					}
					else
					{
						StreamInfoTask streamTask = new StreamInfoTask(audioInfo);
						trackInfoTask = streamTask;

						streamTask.execute(new String[]{item.uri});
					}
				}
			}
			else
			{
				// Without a pending item no fetch starts; the dialog is removed and an error is
				// reported.
				if (mainHandler != null)
				{
					mainHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
							Toast.makeText(Radio71271.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					});
				}

				Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	private boolean isNotLastBadHtml(String url)
	{
		// A null URL counts as bad, so such a stream goes straight to showTrackInfo with empty
		// info.
		return url != null && !url.equals(lastBadHtml);
	}

	private void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		// Clears the fetch state at once and posts the rest to the main handler, where the dialog
		// fields are filled and the info dialog replaces the progress one.
		trackInfoTask = null;
		pendingTrackItem = null;

		if (mainHandler != null)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					String shoutcastInfo;
					if (info != null && info != StreamInfo.empty())
					{
						// Example: station "Jazz FM" with song "Tune" gets the title "Jazz FM", a
						// blank line, then "Tune". The server section lists online or offline,
						// where a non-zero status means online, then listeners, peak, max and
						// bitrate, one per line.
						String lineSeparator = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						String serverStatus = info.status != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline);

						shoutcastInfo =
							serverStatus + lineSeparator +
							getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
							getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
							getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
							getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						shoutcastInfo = "";
					}
					trackInfoShoutcast = shoutcastInfo;

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					// The label uses isNotLastBadHtml, which is already false when the empty
					// result just recorded this URI.
					Analytics.trackEvent("Radio", "Show Track Info", isNotLastBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * Handle menu selections
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;

		// Handle item selection
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				// This item only shows the no_current_track message.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			}
			case R.id.refresh:
			{
				// The scroll position is saved before expanding, so refreshAdapter can return to
				// it after PLAYLIST_EXPANDED.
				saveScrollState();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh", "Radio71271");
				Analytics.trackEvent("Radio", "Refresh", null);
				result = true;
				break;
			}

			case R.id.share:
			{
				// Share text prefers what the service plays: listening_to around its now-playing
				// text unless that is no_track, plus a space and the URI for a remote item.
				// Without a service track, the local current track goes through formatTrackLabel,
				// and with nothing at all the app name is used.
				String linkText = "";

				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						linkText = getString(R.string.listening_to, title);
					}

					AudioItem trackInfo = audioService.getCurrentItem();
					if (trackInfo != null && trackInfo.isRemote())
					{
						if (linkText.length() > 0)
						{
							linkText += " ";
						}

						linkText += trackInfo.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem track = playlist.getCurrentItem();

					String message = formatTrackLabel(track);

					linkText = message;
				}

				if (linkText.length() == 0)
				{
					// Use non_track format since we have nothing else to say
					linkText = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
				}

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, linkText);
				startActivity(sendIntent);
				result = true;
				break;
			}

			case R.id.shuffle_mode_off:
			{
				// The shuffle items save the mode without a toast and leave result false, so the
				// superclass also receives the selection.
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.shuffle_mode_on:
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.repeat_mode_off:
			{
				// The repeat items act only when there is a playlist; otherwise result stays
				// false.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					// Sends the service's stop action addressed to its own class.
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				result = true;
				break;
			}

			default:
				break;
		}

		// The superclass is consulted only for items not handled above.
		return result || super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Saves the dialog state, including the live scroll offset when the info dialog is open,
		// plus the spinner, refresh and status values. The key names must stay in step with the
		// reads in onCreate.
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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

		// Status Text
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration-change recreation; onPause clears the flag again.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDestroy()
	{
		// Cancels the info fetch and drops the service reference; the unbinding already happened
		// in onStop.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio71271_activity_title);

		// The control bar is a ViewStub replaced by radio_controls. NO_ID leaves the inflated
		// root's own id in place instead of assigning one.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);

			if (stub.inflate() == null)
			{
				// No layout associated with inflation. Just hide the ViewStub.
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

		// Other methods use recyclerView without null checks, so audio_main must contain it.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeId == -1)
		{
			themeId = AppUtils.getThemeId(this);
		}

		// Did we get passed any state info?
		boolean trackInfoPending;
		// trackInfoPending is true when the dialog was open or a fetch was in progress; it
		// shortens the playlist file age limit below.
		if (savedInstanceState != null)
		{
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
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
				// The restored status text is shown at once, before the service reconnects.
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

		Intent startIntent = getIntent();
		if (startIntent != null)
		{
			// AutoPlayTrack is honoured only on first creation, so a rotation does not replay the
			// track.
			autoPlayTrack = savedInstanceState == null ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			startIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		// Don't do anything if we are loading or expanding. If we are, then we have a receiver waiting for the results.
		if (!Radio71271_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Expandable playlists go through the manager, starting with a file load whose age
			// limit is a day, or 0 while the track info dialog is active; the receiver expands if
			// the load fails.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio71271_track_types, R.array.Radio71271_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;

				// Start up the loading process. If the saved file doesn't exist or is too old, it starts expanding.
				loadPlaylistFile(!showingTrackInfo && !trackInfoPending
					                 ? DateUtils.DAY_IN_MILLIS
					                 : 0L);
			}
			else
			{
				// A non-expandable playlist is built synchronously from the four resource arrays,
				// with repeat OFF and the saved shuffle mode, and shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Radio71271" + "/" + "radio_playlist_19";
				builder = builder.fromResources(this, R.array.Radio71271_track_files,
				                    R.array.Radio71271_track_titles,
				                    R.array.Radio71271_track_descriptions,
				                    R.array.Radio71271_track_types);

				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlaybackMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();

				refreshAdapter();
			}
		}
		else
		{
			// Without saved state the flags are recomputed here; with it they were already
			// restored above.
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio71271_track_types, R.array.Radio71271_track_files);
			}

			// Shows the spinner when the manager is still expanding, since its reply will arrive
			// later.
			if (Radio71271_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Content ads
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Records the display rotation at creation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 selects the toolbar theme's colours for the controls.
		applyToolbarColors(-1);
	}

	private void startRefreshAnimation()
	{
		// If the menu item isn't there yet, remember to start once onCreateOptionsMenu finds it
		if (refreshMenuItem == null)
		{
			startProgressWhenReady = true;
		}
		else
		{
			// Expanding the refresh item's action view shows the spinner; stopRefreshAnimation
			// collapses it.
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
	}

	private void stopRefreshAnimation()
	{
		// Also clears a deferred start, so a later onCreateOptionsMenu does not start the spinner
		// again.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onTrackClick(int position)
	{
		// Negative positions are ignored.
		if (position < 0)
			return;

		// Kick off the playback from here
		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio71271");
	}

	// Context Menu
	private static final int RINGTONE_GROUP = 1;
	/**
	 * Group ids tag the context menu items, while each item's id carries the track position, which
	 * onContextItemSelected reads back.
	 */
	private static final int NOTIFICATION_GROUP = 2;
	private static final int ALARM_GROUP = 3;
	private static final int SHARE_GROUP = 4;
	private static final int SHOW_TRACK_INFO = 6;
	private static final int DOWNLOAD_SOUND_GROUP = 11;
	private static final int DOWNLOAD_ONLY_GROUP = 12;
	private static final int DOWNLOAD_QUEUED_GROUP = 13;
	private static final int PLAY_NOW_TRACK_GROUP = 14;
	private static final int PLAY_TRACK_GROUP = 15;
	private static final int PAUSE_TRACK_GROUP = 16;
	private static final int STOP_TRACK_GROUP = 17;
	private static final int RETRY_TRACK_GROUP = 18;
	private static final int DELETE_SOUND_GROUP = 19;
	/**
	 * Dialog ids used with showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		// Adds the track info item for a known track, then ringtone (only with telephony),
		// notification, alarm and share items according to the allow flags; each item's id is the
		// track position.
		if (playlist == null || !playlist.isValidIndex(position))
		{
			return;
		}

		AudioItem curTrack = playlist.getItem(position);
		if (curTrack != null)
		{
			String title = curTrack.title;
			menu.setHeaderTitle(title);
			menu.add(SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneAllowed && hasTelephony())
		{
			menu.add(RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed)
		{
			menu.add(NOTIFICATION_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed)
		{
			menu.add(ALARM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed)
		{
			menu.add(SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Items whose id is -1 go straight to the superclass.
		int idx = item.getItemId();
		if (idx == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		switch (groupId)
		{
			case SHOW_TRACK_INFO:
			{
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(idx);
					if (track != null)
					{
						// pendingTrackItem must be set before showDialog, because onPrepareDialog
						// starts the fetch from it.
						pendingTrackItem = track;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				return true;
			}

			case RINGTONE_GROUP:
			{
				if (ringtoneAllowed)
				{
					// Each sound request first needs WRITE_SETTINGS. Without it, the user is sent
					// to the settings screen and onActivityResult continues the chain; with it,
					// storage permission is checked next.
					if (canWriteSettings())
					{
						setSoundWithStoragePermission(REQUEST_RINGTONE, idx);
					}
					else
					{
						setSoundWithSettingsPermission(REQUEST_RINGTONE, idx);
					}
				}
				return true;
			}

			case NOTIFICATION_GROUP:
			{
				if (notificationAllowed)
				{
					if (canWriteSettings())
					{
						setSoundWithStoragePermission(REQUEST_NOTIFICATION, idx);
					}
					else
					{
						setSoundWithSettingsPermission(REQUEST_NOTIFICATION, idx);
					}
				}
				return true;
			}

			case ALARM_GROUP:
			{
				if (alarmAllowed)
				{
					if (canWriteSettings())
					{
						setSoundWithStoragePermission(REQUEST_ALARM, idx);
					}
					else
					{
						setSoundWithSettingsPermission(REQUEST_ALARM, idx);
					}
				}
				return true;
			}

			case SHARE_GROUP:
			{
				if (shareAllowed)
				{
					Intent sendIntent = null;
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(idx);
						if (track != null)
						{
							// Uses the same label format as the toolbar share, falling back to the
							// app name when the track has neither title nor URI.
							String linkText = formatTrackLabel(track);

							if (linkText.length() == 0)
							{
								// Use non_track format since we have nothing else to say
								linkText = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
							}

							sendIntent = new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, linkText);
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

					if (sendIntent != null)
					{
						startActivity(sendIntent);
					}
				}

				return true;
			}

			case DOWNLOAD_SOUND_GROUP:
			{
				if (playlist == null)
				{
					return true;
				}

				AudioItem track = playlist.getItem(idx);
				if (track == null || !track.isDownloadable() || track.type.isLiveStream())
				{
					return true;
				}

				// Request code for the play intent that fires once the download is done
				int requestCode = RequestCodes.next();

				Playlist targetPlaylist = playlist;
				String title = track.title;

				Intent playIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY", null, this, AudioService.class);
				playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", idx);
				playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
				if (targetPlaylist != null)
				{
					playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", targetPlaylist.id);
				}
				playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX", Radio71271_PlaylistManager.getActionPrefix());
				if (title != null && !title.isEmpty())
				{
					playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", title);
				}
				// Each PendingIntent gets its own RequestCodes.next() value. Matching uses the
				// intent and request code but not extras, so a shared code would let the system
				// return an earlier PendingIntent carrying old extras.
				Intent loadIntent = Radio71271_PlaylistManager.createLoadIntent(this, "Radio71271_playlist.json");
				playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT",
					PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

				PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

				// Without a PendingIntent nothing is downloaded and an error toast is shown.
				if (autoPlayIntent == null)
				{
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
				}

				// With the cache bound, download is called directly; otherwise the same request
				// goes to AudioCacheService as a DOWNLOAD intent with autoplay set.
				if (cacheService != null)
				{
					cacheService.download(track.uri, false, true, autoPlayIntent);
				}
				else
				{
					Intent download = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD")
						.setPackage(null)
						.setClass(getApplicationContext(), AudioCacheService.class)
						.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", track.uri)
						.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true)
						.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", autoPlayIntent);

					startService(download);
				}

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio71271");

				return true;
			}

			case DOWNLOAD_ONLY_GROUP:
			{
				if (playlist == null)
				{
					return true;
				}

				AudioItem track = playlist.getItem(idx);
				if (track == null || !track.isDownloadable() || track.type.isLiveStream())
				{
					return true;
				}

				// Downloads without autoplay, through the bound cache or an intent to
				// AudioCacheService.
				if (cacheService == null)
				{
					Intent download = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD")
						.setPackage(null)
						.setClass(getApplicationContext(), AudioCacheService.class)
						.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", track.uri)
						.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);

					startService(download);
				}
				else
				{
					cacheService.downloadFile(track.uri);
				}

				return true;
			}

			case DOWNLOAD_QUEUED_GROUP:
			{
				// Cancelling a queued download needs the cache to be bound; otherwise nothing
				// happens.
				if (playlist != null && cacheService != null)
				{
					AudioItem track = playlist.getItem(idx);
					if (track != null)
					{
						cacheService.cancelDownload(track.uri);
					}
				}

				return true;
			}

			case PLAY_NOW_TRACK_GROUP:
			case PLAY_TRACK_GROUP:
			{
				playTrack(idx);

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio71271");

				return true;
			}

			case PAUSE_TRACK_GROUP:
			{
				// Pause and stop act only on the current track of the playlist the service is
				// playing; any other row does nothing.
				if (audioService != null && playlist != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean sync = playlist.isSameAs(servicePlaylist);
					if (sync && playlist.isCurrentIndex(idx))
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						Intent intent = new Intent(
							audioService.getPauseAction())
							.setPackage(null)
							.setClass(this, audioService.getClass());

						startService(intent);
					}
				}
				return true;
			}

			case STOP_TRACK_GROUP:
			{
				if (audioService != null && playlist != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean sync = playlist.isSameAs(servicePlaylist);
					if (sync && playlist.isCurrentIndex(idx))
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						Intent intent = new Intent(
							audioService.getStopAction())
							.setPackage(null)
							.setClass(this, audioService.getClass());

						startService(intent);
					}
				}
				return true;
			}

			case RETRY_TRACK_GROUP:
			{
				if (audioService != null && playlist != null)
				{
					// For the service's current track, playback stops and the cached progress
					// resets to 0. For other tracks only the progress resets, which needs the
					// cache to be bound; the rows redraw only when something changed.
					boolean changed = false;
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean sync = playlist.isSameAs(servicePlaylist);
					if (sync && playlist.isCurrentIndex(idx))
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
						if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(idx), 0);
						}
						changed = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getUri(idx), 0);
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

				return true;
			}

			case DELETE_SOUND_GROUP:
			{
				if (playlist == null)
				{
					return true;
				}

				AudioItem track = playlist.getItem(idx);
				if (track == null)
				{
					return true;
				}

				// Deletes the cached file through the bound cache, or through a DELETE intent to
				// AudioCacheService when the cache is not bound.
				if (cacheService == null)
				{
					Intent delete = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE")
						.setPackage(null)
						.setClass(getApplicationContext(), AudioCacheService.class)
						.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", track.uri);

					startService(delete);
				}
				else
				{
					cacheService.deleteFile(track.uri);
				}

				return true;
			}

			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * True if the Settings have the WRITE_SETTINGS_PERMISSION so that we can set the sound,
	 * false otherwise.
	 */
	private boolean canWriteSettings()
	{
		// Before API 23 (M) there is no runtime check for this setting, so the result is true.
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Show dialog to request WRITE_SETTINGS permission.
	 * If the user approves, launch system Settings page.
	 */
	private void setSoundWithSettingsPermission(int requestCode, int idx)
	{
		// The request is stored before the dialog so onActivityResult can replay it. OK opens the
		// system write-settings page for this package, while Cancel, back or any other button
		// clears the stored request.
		pendingRequestCode = requestCode;
		pendingTrackIndex = idx;
		showMessageDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:com.mivorio.dev396765.app385832"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default:
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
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
			}
		);
	}

	private void setSoundWithStoragePermission(int requestCode, int idx)
	{
		// Second step of the chain. Without WRITE_EXTERNAL_STORAGE it requests the permission,
		// with a rationale dialog first when Android suggests one, using the sound request code as
		// the permission request code, and the stored fields stay set for
		// onRequestPermissionsResult. With the permission, the sound is set at once and the stored
		// request cleared.
		pendingRequestCode = requestCode;
		pendingTrackIndex = idx;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Give an explanation as to why this is being requested
				showMessageDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
								{
									// Reads pendingRequestCode, which is still set here because
									// only the dialog's refusal paths reset it.
									ActivityCompat.requestPermissions(Radio71271.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
									break;
								}
								case DialogInterface.BUTTON_NEGATIVE:
								default:
								{
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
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
				return;
			}

			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}

		switch (requestCode)
		{
			case REQUEST_RINGTONE:
			{
				setSoundForTrack(idx, RINGTONE_TYPE_RINGTONE);
				break;
			}
			case REQUEST_NOTIFICATION:
			{
				setSoundForTrack(idx, RINGTONE_TYPE_NOTIFICATION);
				break;
			}
			case REQUEST_ALARM:
			{
				setSoundForTrack(idx, RINGTONE_TYPE_ALARM);
				break;
			}
			default:
				break;
		}

		// The request has been handled here, so clear it
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showMessageDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, positiveListener)
			.setNegativeButton(android.R.string.cancel, positiveListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Maps the request code back to a sound type and uses the stored track index; a denial or
		// an empty result drops the request. Example: REQUEST_NOTIFICATION granted with
		// pendingTrackIndex 4 sets track 4 as the notification sound.
		switch (requestCode)
		{
			case REQUEST_RINGTONE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSoundForTrack(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
				}
				break;
			}

			case REQUEST_NOTIFICATION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSoundForTrack(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
				}
				break;
			}

			case REQUEST_ALARM:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSoundForTrack(pendingTrackIndex, RINGTONE_TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// Clear the saved request only now
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private void setSoundForTrack(int trackIndex, int soundType)
	{
		// Checks in order that external storage is mounted, a playlist exists, the index is valid,
		// the track is not live, and telephony exists for a ringtone; each failure shows a toast.
		// On success SetRingtoneService receives the item, the playlist folder and the type.
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null)
		{
			AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
			if (item != null)
			{
				// Live streams can't be used as a sound
				if (item.type.isLiveStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(soundType)), Toast.LENGTH_LONG).show();
					return;
				}

				// Devices without telephony can't have a ringtone
				if (!hasTelephony() && soundType == RINGTONE_TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				Intent attachIntent = new Intent(this, SetRingtoneService.class);
				attachIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", item);
				attachIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				attachIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", soundType);
				startService(attachIntent);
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

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Creates each managed dialog once per id; onPrepareDialog fills it each time it is shown,
		// and removeDialog forces a fresh creation next time.
		Dialog dialog;

		switch (id)
		{
			case DIALOG_TRACK_INFO_PROGRESS:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running fetch and removes the dialog;
				// with no fetch running the dialog is just dismissed.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
				break;
			}

			case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				// OK and cancel both clear showingTrackInfo, so onPrepareDialog and the saved
				// state stop treating the dialog as open.
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							Radio71271.this.showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							Radio71271.this.showingTrackInfo = false;
						}
					})
					.create();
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
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		// The scroll position is saved on each pause so restoreScrollPosition can return to it.
		super.onPause();

		// Save the scroll position in case we are being put in the background
		saveScrollState();

		retainingConfig = false;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Binds to AudioService with a START action intent unless already bound or a bind is in
		// progress. Then it registers each of the three local receivers if not registered,
		// mirroring the unregistration in onStop, and finally pulls the current state.
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindPending)
		{
			bindPending = true;
			Intent startActionIntent = new Intent(
				"com.mivorio.dev396765.app385832.audio.action.START")
				.setPackage(null)
				.setClass(this, AudioService.class)
				.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
			bindService(startActionIntent, playbackConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filterViews = new IntentFilter(
				"com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
			filterViews.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filterViews.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
			filterViews.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
			filterViews.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
			filterViews.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filterViews);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter downloadReceiver = new IntentFilter(
				"com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
			downloadReceiver.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
			downloadReceiver.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, downloadReceiver);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.mivorio.dev396765.app385832.Radio71271.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev396765.app385832.Radio71271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev396765.app385832.Radio71271.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev396765.app385832.Radio71271.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev396765.app385832.Radio71271.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updateNowPlayingUi();
	}

	@Override
	public void onStop()
	{
		// Saves an expandable playlist unless the manager is already saving or expanding, then
		// cancels the cache task, unbinds, unregisters the receivers and stops the blink and
		// progress ticks.
		super.onStop();

		if (playlistExpandable && !Radio71271_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || bindPending)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			bindPending = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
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

		if (blinker != null)
		{
			blinker.stop();
		}

		if (currentTimeView != null)
		{
			// The time is made visible because the blinker may have stopped it while hidden.
			currentTimeView.setVisibility(View.VISIBLE);
			currentTimeView.removeCallbacks(progressUpdater);
		}

		if (seekBar != null)
		{
			seekBar.removeCallbacks(progressUpdater);
		}

		// Clearing these views forces fresh lookups after a restart.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Re-expand or reload the playlist when the activity comes back.
	 */
	@Override
	protected void onRestart()
	{
		// On return, an expanded playlist is expanded again, while a saved one is reloaded if it
		// is less than a day old; other statuses do nothing.
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Radio71271_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// Reload the saved file if it is from within the last 24 hrs
				loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	private void setTrackTitle(String title)
	{
		// Records the text in statusText before showing it, so it is kept for saving even when the
		// view is missing.
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause is shown only while the service plays this playlist; when it plays another list,
		// this screen shows the play button.
		playing = playing && isPlayingThisPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			int playVisibility = playing
				? View.GONE
				: View.VISIBLE;
			playButton.setVisibility(playVisibility);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			int pauseVisibility = playing
				? View.VISIBLE
				: View.GONE;
			pauseButton.setVisibility(pauseVisibility);
		}
	}

	/**
	 * Builds the share text. For example, title "Song", album "A", year "1999" gives "Song (A,
	 * 1999)", and a remote track adds " " plus its URI. A non-empty result is wrapped in the
	 * listening_to format; an empty one is returned as "".
	 */
	private String formatTrackLabel(AudioItem track)
	{
		String linkText = "";
		if (track != null)
		{
			String title = track.title;
			if (title != null && title.length() > 0)
			{
				String album = track.album;
				String artist = track.artist;
				String year = track.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Present parts are joined with ", " in the order album, artist, year. Example:
				// only artist "B" and year "2001" gives "Song (B, 2001)".
				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";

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
					else
					{
						if (hasArtist)
						{
							title += artist;
							if (hasYear)
							{
								title += ", " + year;
							}
						}
						else
						{
							if (hasYear)
							{
								title += year;
							}
						}
					}

					title += ")";
				}

				if (track.isRemote())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += track.uri;
				}

				linkText = title;
			}
			else
			{
				String trackUri = track.uri;
				if (trackUri != null && trackUri.length() > 0)
				{
					linkText = track.uri;
				}
			}
		}

		linkText = linkText.length() > 0 ? getString(R.string.listening_to, linkText) : "";
		return linkText;
	}

	// Blinks the current time while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick flips the time between visible and invisible. The stop calls elsewhere set
			// the time visible again because the blinker may stop while it is hidden.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		// Takes the service from the binder's serviceRef, syncs the UI and restarts the pause
		// blink if needed. A service with no tracks adopts this playlist; a service already on the
		// same playlist is adopted instead, so the field and the adapter share the service's
		// object. Any pending autoplay then runs, and playTrack updates the UI directly now that
		// serviceBound is true.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioService =
				(AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			updateNowPlayingUi();

			if (audioService != null && isPlayingThisPlaylist() &&
				audioService.getState() == AudioService.PlaybackState.Paused)
			{
				// We need to do this so we start the blinker
				if (blinker != null)
				{
					blinker.start();
				}
			}

			// The service may still be playing the same playlist from an earlier instance of this activity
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
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// On connect the cache switches to audio_cache.dat and is asked to merge and delete
			// Radio71271_cache.dat.
			cacheService =
				(AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.requestMergeAndDelete("Radio71271_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			mediaTask = null;
		}
	};

	private Runnable progressUpdater = new Runnable()
	{
		// Ticks once a second while the service plays. It posts itself on the seek bar when there
		// is one and on the time view otherwise, and stops rescheduling once playback stops;
		// onStop removes pending posts from both views. A position of -1 shows 0:00 and is passed
		// to the seek bar unchanged.
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int totalSeconds = audioService.getPosition();
					if (totalSeconds != -1)
					{
						seekBar.setProgress(totalSeconds);
						setCurrentTimeText(TimeFormatter.format(totalSeconds));
					}
					else
					{
						seekBar.setProgress(totalSeconds);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						int delay = 1000;
						seekBar.postDelayed(progressUpdater, delay);
					}
				}
				else
				{
					int totalSeconds = audioService.getPosition();
					if (totalSeconds != -1)
					{
						setCurrentTimeText(TimeFormatter.format(totalSeconds));
					}
					else
					{
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						int delay = 1000;
						currentTimeView.postDelayed(progressUpdater, delay);
					}
				}
			}
		}
	};

	@Override
	protected void onUserLeaveHint()
	{
	}
}
