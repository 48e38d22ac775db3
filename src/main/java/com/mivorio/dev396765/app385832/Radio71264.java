/*
 * Shows a fixed radio track list in a RecyclerView and drives a bound AudioService, so the list,
 * the now-playing controls and the service's playback stay in step. The list is either built
 * straight from four resource arrays or, when Playlist.isExpandable says so, loaded, expanded and
 * saved by Radio71264_PlaylistManager, which answers with local broadcasts. onStart binds the
 * service and registers the receivers. From then on, button clicks, menu picks and context picks
 * become start-service intents carrying the service's action strings. Broadcasts coming back
 * update the title, the time text, the play/pause buttons and a blinking time view while paused.
 * onStop saves state, unbinds and unregisters everything. The playlist field,
 * pendingType/pendingPosition and pendingItem/trackInfoTask carry shared state across asynchronous
 * permission prompts, service connections and track-info fetches.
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
 * Besides being an activity, it is the click listener for the play, pause and stop buttons. It
 * also receives track clicks and context-menu creation from TrackListAdapter, which is built in
 * refreshList with this activity passed for all three callback roles.
 */
public class Radio71264 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.ContextMenuListener, TrackListAdapter.TrackClickListener
{
	/**
	 * Dialog ids for the managed showDialog/onCreateDialog/onPrepareDialog flow. Preparing the
	 * progress dialog starts the info fetch, and showTrackInfo later swaps it for the display
	 * dialog.
	 */
	final int DIALOG_TRACK_INFO_DISPLAY = 2;
	final int DIALOG_TRACK_INFO_PROGRESS = 3;

	/**
	 * Request code for the system write-settings screen opened by requestWriteSettings.
	 * onActivityResult matches it there, and it cannot clash with the permission request codes 1
	 * to 3 that setSound uses.
	 */
	private static final int REQUEST_MANAGE_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Name of the saved playlist file, passed to the playlist manager by loadPlaylist,
	 * expandPlaylist and savePlaylistState and by the reload intent built for download-then-play.
	 */
	private static final String PLAYLIST_FILENAME = "Radio71264_playlist.json";

	private static boolean initialized = true;
	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private int controlsBackground;
	private String statusText;

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;

	private Radio71264.CacheSyncTask cacheSyncTask;

	private View trackInfoView;

	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;

	/**
	 * Holds a string that onCreate restores and onSaveInstanceState saves. isNewHtml compares a
	 * live stream's uri against it, and a match makes onPrepareDialog show empty stream info
	 * instead of starting a fetch.
	 */
	volatile String lastBadHtml;

	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retaining;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshItem;
	/**
	 * True when a refresh animation was asked for before the refresh menu item existed.
	 * onCreateOptionsMenu then starts it, and it is saved across recreation as
	 * StartProgressWhenActionReady.
	 */
	private boolean refreshSpinning;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
	 * playlists.
	 */
	private boolean needRefresh;

	/**
	 * True from showTrackInfo until the display dialog's OK or cancel. onPrepareDialog fills the
	 * dialog only while it is set, and onCreate uses it to pick a zero max age when loading.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;
	private TrackInfoTask cacheObserver;

	private SeekBar seekBar;
	private TextView timeView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * -1 means not resolved yet; onCreate fills it from AppUtils, and the share paths use it to
	 * get the app name.
	 */
	int themeId = -1;

	/**
	 * -1 means nothing pending. The value survives the asynchronous rationale dialog, the
	 * permission request and the write-settings screen, and every one of those flows resets it to
	 * -1 when it ends.
	 */
	private int pendingType = -1; // ringtone, notification or alarm
	private int pendingPosition = -1;

	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * The start values are replaced when onCreate calls applyTheme(-1), provided the toolbar theme
	 * attribute resolves. secondaryColor is then derived from primaryColor.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * bindingRequested is set as soon as bindService is called, and serviceBound only once the
	 * connection arrives. onStart skips binding if either is set, and onStop unbinds if either is
	 * set, so a bind still in progress is also undone.
	 */
	private boolean serviceBound = false;
	private boolean bindingRequested = false;

	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	private boolean blinkVisible = false;

	/**
	 * Built with the no-argument constructor during activity construction, so it posts to the main
	 * thread's looper. showTrackInfo and the asset-error path use it to touch dialogs from task
	 * callbacks.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation read once in onCreate.
	 */
	private int rotation = -1;
	/**
	 * Track index taken from the launching intent's AutoPlayTrack extra, only on a fresh create,
	 * so recreation does not replay it. -1 means none. Whichever of refreshList or
	 * onServiceConnected first has both a playlist and a service uses it and resets it.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Binding callbacks for AudioService. On connect it stores the service, refreshes the
	 * now-playing UI, reconciles the playlists and then runs any pending auto-play.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder holds a reference to the service instance, so from here on the activity
			// calls the service's methods directly instead of only sending intents.
			ServiceBinder serviceBinder = (ServiceBinder) service;
			audioService = (AudioService) serviceBinder.serviceRef.get();
			serviceBound = true;

			hasTimeDisplay();

			// Ensure current title, position etc. in sync with service (if any)
			updateNowPlaying();

			// Restore any blink mode for time view
			if (Radio71264.this.audioService != null && isPlayingCurrentList()
					&& audioService.getState() == AudioService.PlaybackState.Paused)
			{
				// Restores the paused blink lost when the activity stopped, since onStop halts the
				// timer and makes the time visible.
				startBlinking();
			}

			// Reconciliation rule: if the service already holds a non-empty list that isSameAs
			// this one, the activity takes over the service's instance, so both share the current
			// index and state. If the service's list is null or empty, it gets this activity's
			// list. A different non-empty list is left alone, so other playback is not replaced.
			if (playlist != null && audioService != null)
			{
				Playlist serviceList = audioService.getPlaylist();

				if ((serviceList != null) && (serviceList.size() != 0))
				{
					// Service list is non-empty: adopt it if it is this activity's list
					if (playlist.isSameAs(serviceList))
					{
						// Replacing the field, rather than copying into it, means later index
						// changes made by the service are seen by the adapter, which is pointed at
						// the same object just below.
						playlist = serviceList;

						audioService.playerType = 3;
						audioService.setAutoStart(isCachingEnabled());
						isCachingEnabled();

						TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();

						if (trackListAdapter != null)
						{
							trackListAdapter.setPlaylist(serviceList);
						}
					}
				}
				else
				{
					// Service list is empty - copy activity list
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(isCachingEnabled());
				}

				isCachingEnabled();

				// Runs only after the playlist is reconciled, so playTrack hands the service the
				// right list. A track from the intent wins over autoPlayFirst, and both are
				// cleared so refreshList cannot start playback a second time.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
					return;
				}

				if (autoPlayFirst)
				{
					playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * Binding callbacks for AudioCacheService. On connect it stores the service and names the
	 * cache file it should use, then asks it to merge in and delete this activity's own cache
	 * file. On disconnect the stored observer is dropped.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder serviceBinder;

			serviceBinder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
			cacheBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.requestMergeAndDelete("Radio71264_cache.dat");
			isCachingEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheObserver = null;
			isCachingEnabled();
		}
	};

	/**
	 * Each tick applies blinkVisible to the time view and then flips it, so the view alternates
	 * between visible and invisible. stopBlinking and onStop leave it VISIBLE.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (Radio71264.this.timeView != null)
			{
				Radio71264.this.timeView.setVisibility(Radio71264.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
				Radio71264.this.blinkVisible = !Radio71264.this.blinkVisible;
			}
		}
	});

	/**
	 * Ticker that posts itself every 1000 ms while the service reports isPlaying, and stops
	 * rescheduling itself once playback halts. It posts on seekBar when one was found, else on
	 * timeView, and onStop removes it from both. A position of -1 shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService == null)
			{
				return;
			}

			if (seekBar != null)
			{
				int pos = audioService.getPosition();

				if (pos != -1)
				{
					seekBar.setProgress(pos);
					setTimeText(formatTime(pos));
				}
				else
				{
					seekBar.setProgress(pos);
					setTimeText("0:00");
				}

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressRunnable, 1000L);
				}
				return;
			}

			hasTimeDisplay();

			int pos = audioService.getPosition();

			if (pos != -1)
			{
				setTimeText(formatTime(pos));
			}
			else
			{
				setTimeText("0:00");
			}

			if (audioService.isPlaying())
			{
				timeView.postDelayed(progressRunnable, 1000L);
			}
		}
	};

	// Features of the radio controls layout
	private static boolean hasSeekBar()
	{
		return false;
	}

	private static boolean hasTimeDisplay()
	{
		return true;
	}

	private static boolean hasTrackTitle()
	{
		return true;
	}

	private static boolean isCachingEnabled()
	{
		return false;
	}

	/**
	 * Applied to every list the playlist manager loads or expands, replacing the repeat mode the
	 * list arrived with.
	 */
	private static Playlist.RepeatMode defaultRepeatMode()
	{
		return Playlist.RepeatMode.OFF;
	}

	private static String formatTime(int millis)
	{
		return TimeFormatter.format(millis);
	}

	/**
	 * Builds share text for one item. Example: title "Song", artist "A", no album, year "1999"
	 * gives "Song (A, 1999)". If the item is remote, a space and its uri follow. With no title,
	 * the uri alone is used, with no brackets. A null item, or one with no title and no uri, gives
	 * "", which callers replace with the app name.
	 */
	private String describeItem(AudioItem item)
	{
		String description = "";

		if (item != null)
		{
			String title = item.title;
			String artist = item.artist;
			String album = item.album;
			String year = item.year;

			boolean haveTitle = (title != null) && (title.length() > 0);
			boolean haveArtist = (artist != null) && (artist.length() > 0);
			boolean haveAlbum = (album != null) && (album.length() > 0);
			boolean haveYear = (year != null) && (year.length() > 0);

			// Without a title no parenthetical is built and the remote-uri suffix below is
			// skipped, because the uri already is the description.
			if (!haveTitle)
			{
				if ((item.uri != null) && (item.uri.length() > 0))
				{
					description = item.uri;
				}
			}
			else
			{
				String descriptionTitle = item.title;

				if (haveArtist || haveAlbum || haveYear)
				{
					descriptionTitle += " (";

					if (haveArtist)
					{
						descriptionTitle += artist;

						if (haveAlbum)
						{
							descriptionTitle += ", " + album;
							if (haveYear)
							{
								descriptionTitle += ", " + year;
							}
						}
						else if (haveYear)
						{
							descriptionTitle += ", " + year;
						}
					}
					else if (haveAlbum)
					{
						descriptionTitle += album;
						if (haveYear)
						{
							descriptionTitle += ", " + year;
						}
					}
					else if (haveYear)
					{
						descriptionTitle += year;
					}

					descriptionTitle += ")";
				}

				description = descriptionTitle;

				// Remote items also carry their uri so the receiver of the share can open the
				// stream.
				if (item.isRemote())
				{
					if (description.length() > 0)
					{
						description += " ";
					}

					description += item.uri;
				}
			}
		}

		// A non-empty result is passed through the listening_to string; an empty description is
		// returned as is.
		String decorated = (description.length() > 0) ? this.getString(R.string.listening_to, description) : "";
		return decorated;
	}

	/**
	 * Entry point for ringtone (1), notification (2) and alarm (3). The type and position are
	 * stored first because both permission paths finish later, in another callback. If storage
	 * permission is missing, it either shows a rationale dialog whose OK starts the request, or
	 * requests at once. Either way the request code is the type itself, which is how
	 * onRequestPermissionsResult knows what to apply.
	 */
	private void setSound(int type, int position)
	{
		int permission;

		this.pendingType = type;
		this.pendingPosition = position;

		permission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permission != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								pendingType = -1;
								pendingPosition = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// pendingType still holds the type stored on entry, so the request
								// code is 1, 2 or 3 as onRequestPermissionsResult expects.
								ActivityCompat.requestPermissions(Radio71264.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
								break;
							default:
								pendingType = -1;
								pendingPosition = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingType = -1;
						pendingPosition = -1;
					}
				};

				showConfirm(getString(R.string.file_save_permission_request), clickListener, cancelListener);
				return;
			}

			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			return;
		}

		// Maps the menu type to the sound type that setAsSound and describeSoundType take: alarm 3
		// becomes 4. Passing 3 through unchanged would make describeSoundType throw.
		switch (type)
		{
			case 1: // ringtone
				setAsSound(position, 1);
				break;
			case 2: // notification
				setAsSound(position, 2);
				break;
			case 3: // alarm
				setAsSound(position, 4);
				break;
		}

		// Cleared only on the granted path; the permission paths above return early and leave the
		// pending values for their callbacks.
		this.pendingType = -1;
		this.pendingPosition = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file if it is no older than
	 * maxAgeMillis. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
	 * and the second one triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent;

		intent = new Intent("com.mivorio.dev396765.app385832.Radio71264.PlaylistManager.action.LOAD", null, this, Radio71264_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	/**
	 * Listener target for the info tasks. Clearing trackInfoTask and pendingItem right away stops
	 * onSaveInstanceState from saving a finished fetch as still in flight. The dialog work is
	 * posted to the handler so it runs on the main thread: close the progress dialog, fill the
	 * fields, reset the saved scroll, show the result.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
	{
		Radio71264.this.trackInfoTask = null;
		Radio71264.this.pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					Radio71264.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					Radio71264.this.fillTrackInfo(item, streamInfo);
					Radio71264.this.trackInfoScrollY = 0;

					Radio71264.this.showingTrackInfo = true;
					Radio71264.this.showDialog(DIALOG_TRACK_INFO_DISPLAY);

					Analytics.trackEvent("Radio", "Show Track Info", isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * Sets the mode on both the activity's list and the service's list, which can be different
	 * objects, so both agree whichever one plays. It is saved under PLAYLIST_MODE, which
	 * currentShuffleMode reads first. The menu paths pass a null message, so no toast appears.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		SharedPreferences prefs;
		SharedPreferences.Editor e;

		if (this.playlist != null)
		{
			this.playlist.shuffleMode = mode;
		}

		Playlist serviceList = (this.audioService != null) ? this.audioService.getPlaylist() : null;

		if (serviceList != null)
		{
			serviceList.shuffleMode = mode;
		}

		prefs = this.playerPrefs();

		if (prefs != null)
		{
			e = prefs.edit();
			if (e != null)
			{
				e.putString("PLAYLIST_MODE", mode.name());
				e.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0))
		{
			this.showToast(toastMessage);
		}
	}

	/**
	 * Same pattern as setShuffleMode, except the service gets the mode through setRepeatMode and
	 * the saved key is REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		SharedPreferences prefs;
		SharedPreferences.Editor e;

		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (this.playlist != null)
		{
			this.playlist.repeatMode = mode;
		}

		prefs = this.playerPrefs();

		if (prefs != null)
		{
			e = prefs.edit();
			if (e != null)
			{
				e.putString("REPEAT_MODE", mode.name());
				e.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0))
		{
			this.showToast(toastMessage);
		}
	}

	/**
	 * StreamInfo.empty() is compared by reference, so only that shared instance, or null, takes
	 * the plain branch. With stream data, a title becomes "Station", two line separators, then the
	 * song title. The shoutcast block gets five lines: online/offline, current/unique listeners,
	 * peak, max and bitrate. Artist, album and year are emptied so onPrepareDialog hides those
	 * sections.
	 */
	private void fillTrackInfo(AudioItem item, StreamInfo streamInfo)
	{
		String shoutcast;

		if ((streamInfo != null) && (streamInfo != StreamInfo.empty()))
		{
			String nl = System.getProperty("line.separator");
			this.trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? (item.title + nl + nl + streamInfo.getSongTitle()) : item.title;

			StringBuilder lineBuffer = new StringBuilder();
			lineBuffer.append(getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(nl);
			lineBuffer.append(getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))).append(nl);
			lineBuffer.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners))).append(nl);
			lineBuffer.append(getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners))).append(nl);
			lineBuffer.append(getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate)));
			shoutcast = lineBuffer.toString();
		}
		else
		{
			this.trackInfoTitle = item.title;
			shoutcast = "";
		}

		this.trackInfoShoutcast = shoutcast;
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument.
	 * Cancelling goes to cancelListener instead.
	 */
	private void showConfirm(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Shows pause only when isPlaying is true and the service holds this activity's list;
	 * otherwise it shows play. The buttons are looked up lazily because onCreate's lookup can find
	 * nothing before the stub is inflated.
	 */
	private void updatePlayButtons(boolean isPlaying)
	{
		boolean ourTrackIsOn = isPlaying && isPlayingCurrentList();

		if (playButton == null)
		{
			playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setVisibility(ourTrackIsOn ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setVisibility(ourTrackIsOn ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise it checks
	 * the service's resolved path on disk.
	 */
	private boolean cachedFileExists(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * True for any non-null string that differs from lastBadHtml, and false for null.
	 */
	private boolean isNewHtml(String html)
	{
		boolean result = false;

		if (html!=null && !html.equals(this.lastBadHtml))
		{
			result = true;
		}

		return result;
	}

	/**
	 * Stores the pending sound, then confirms before leaving the app. OK opens the system screen
	 * for this package, and onActivityResult resumes setSound if writing settings is now allowed.
	 * Cancel, dismissal or any other button clears the pending values.
	 */
	private void requestWriteSettings(final int type, final int position)
	{
		this.pendingType = type;
		this.pendingPosition = position;

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_NEGATIVE:
						Radio71264.this.pendingType = -1;
						Radio71264.this.pendingPosition = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
						startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS_PERMISSION);
						break;
					default:
						Radio71264.this.pendingType = -1;
						Radio71264.this.pendingPosition = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				Radio71264.this.pendingType = -1;
				Radio71264.this.pendingPosition = -1;
			}
		};

		showConfirm(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
	}

	// Hands the given playlist to the service, keeping the service's current track where possible
	private void syncServicePlaylist(Playlist newList)
	{
		if (audioService != null && newList != null)
		{
			Playlist currentList = audioService.getPlaylist();

			if (currentList != null)
			{
				// Prepares Playlist before the matches/isSameAs comparisons that follow.
				Playlist.prepare();

				// When the service's list does not match the activity's current list but isSameAs
				// the new one, the new list takes over the service's position. When it is neither,
				// the method returns without touching the service, leaving another list's playback
				// in place.
				if (!currentList.matches(this.playlist))
				{
					if (!currentList.isSameAs(newList))
					{
						return;
					}

					int index = currentList.getCurrentIndex();

					// The service list's own index is trusted only if it still points at the
					// service's current item. Otherwise the item is looked up in the new list,
					// first as an object and then by uri. Example: index 3 now holding a different
					// item leads to a search, and a miss leaves -1, which isValidIndex rejects.
					if (index == -1 || !AudioItem.areSame(currentList.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null)
						{
							index = newList.indexOf(currentItem);

							if (index == -1)
							{
								index = newList.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					if (newList.isValidIndex(index))
					{
						newList.setCurrentIndex(index);
					}
				}

				// Carries the service's playing/paused/stopped state into the new list before it
				// replaces the old one, so the rows show the right state.
				newList.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newList);
			audioService.playerType = 3;
		}
	}

	/**
	 * Reuses one Toast, so quick successive messages replace the text instead of queueing several
	 * toasts. Null or empty text is ignored.
	 */
	private void showToast(String text)
	{
		if (text!=null && text.length()>0)
		{
			if (this.toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast!=null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * A primaryColor of -1 means read the colour from the toolbar theme attribute; if that
	 * attribute is 0, the previous primaryColor stays. secondaryColor starts equal to primary and
	 * is derived from it when the theme resolves. Only primaryColor is applied: play, pause and
	 * stop are tinted with SRC_IN, and the title and time text take it as their colour.
	 */
	private void applyTheme(int primaryColor)
	{
		if (primaryColor==-1)
		{
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

			if (theme != 0)
			{
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
				this.primaryColor = primaryColor;
			}
		}
		else
		{
			this.primaryColor = primaryColor;
		}

		this.secondaryColor = this.primaryColor;

		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

		if (theme != 0)
		{
			this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), this.primaryColor);
		}

		int filterColor = this.primaryColor;

		ImageView imageView = (ImageView) this.findViewById(R.id.play);
		if (imageView!=null)
		{
			imageView.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) this.findViewById(R.id.pause);
		if (imageView!=null)
		{
			imageView.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) this.findViewById(R.id.track_title);
		if (textView!=null)
		{
			textView.setTextColor(filterColor);
		}

		textView = (TextView) this.findViewById(R.id.time_current);
		if (textView!=null)
		{
			textView.setTextColor(filterColor);
		}

		imageView = (ImageView) this.findViewById(R.id.stop);
		if (imageView!=null)
		{
			imageView.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, position valid, item not a
	 * live stream, and a ringtone needs telephony. Each failure shows a long toast and stops. The
	 * real work goes to SetRingtoneService with the item, the playlist folder and type 1, 2 or 4,
	 * which describeSoundType accepts.
	 */
	private void setAsSound(final int position, final int type)
	{
		if (!isStorageMounted())
		{
			String message;

			message = this.getString(R.string.unable_to_set_no_external_storage, describeSoundType(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		if (this.playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;

		if (this.playlist.isValidIndex(position))
		{
			item = this.playlist.getItem(position);
		}

		if (item != null)
		{
			if (item.type.isLiveStream())
			{
				String message = this.getString(R.string.unable_to_set_live_stream, describeSoundType(type));
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				return;
			}
			else
			{
				if (this.hasTelephony()==false && type==1)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent;

		intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
		intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", type);
		this.startService(intent);
	}

	/**
	 * Lazy lookup, because the time view belongs to the inflated controls layout.
	 */
	private void setTimeText(String timeString)
	{
		if (this.timeView == null)
		{
			this.timeView = (TextView) this.findViewById(R.id.time_current);
		}

		if (this.timeView != null)
		{
			this.timeView.setText(timeString);
		}
	}

	/**
	 * The current index is set on the activity's list first. The item comes from the adapter, and
	 * both it and the service must exist, otherwise nothing plays. Clearing trackTitleView makes
	 * updateNowPlaying load the title again, since it sets the title only when that field is null.
	 * If the service is not bound yet, the same intent also binds it, and onServiceConnected
	 * refreshes the UI.
	 */
	private void playTrack(int pos)
	{
		if (this.playlist != null)
		{
			playlist.setCurrentIndex(pos);
		}

		TrackListAdapter trackListAdapter = (TrackListAdapter) this.recyclerView.getAdapter();
		AudioItem item = trackListAdapter!=null ? (AudioItem) trackListAdapter.getItem(pos) : null;

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(this.playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", pos);
			this.startService(intent);

			this.trackTitleView = null;

			if (!serviceBound)
			{
				bindingRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			this.updateNowPlaying();
		}
	}

	/**
	 * statusText keeps the last title even without a view. It is saved in instance state and
	 * compared against no_track when playback stops.
	 */
	private void setTrackTitle(String title)
	{
		this.statusText = title;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Only 1, 2 and 4 are valid; any other value, including the alarm menu type 3, throws
	 * IllegalArgumentException.
	 */
	private String describeSoundType(int soundType)
	{
		int typeLabel;

		switch (soundType)
		{
			case 1:
			{
				typeLabel = R.string.ringtone;
				break;
			}

			case 2:
			{
				typeLabel = R.string.notification_sound;
				break;
			}

			case 4:
			{
				typeLabel = R.string.alarm_sound;
				break;
			}

			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		String soundTypeName = this.getString(typeLabel);
		return soundTypeName;
	}

	/**
	 * Lowercases "Radio" and appends "_event", giving "radio_event".
	 */
	private static String getEventName()
	{
		String activityType = "Radio";
		return activityType.toLowerCase() + "_event";
	}

	/**
	 * The playlist config, with its fixed id, current shuffle mode and repeat OFF, is handed to
	 * the manager as its current playlist before the EXPAND intent starts. The intent carries the
	 * four resource array ids and asks for a save afterwards. The spinner runs until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
	 */
	private void expandPlaylist()
	{
		// Expand partial playlist on background thread
		Intent intent;

		intent = new Intent("com.mivorio.dev396765.app385832.Radio71264.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio71264_PlaylistManager.class);

		Playlist.PlaylistBuilder config = new Playlist.PlaylistBuilder(this);

		config.id = "Radio71264/radio_playlist_12";
		config.source = Playlist.PlaylistSource.AUTOMATIC;
		config.shuffleMode = this.currentShuffleMode();
		config.repeatMode = Playlist.RepeatMode.OFF;
		config.ownerClassName = this.getClass().getName();

		Radio71264_PlaylistManager.setCurrentPlaylist(config.build());

		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", R.array.Radio71264_track_files);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio71264_track_titles);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio71264_track_descriptions);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio71264_track_types);

		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		startRefreshSpinner();
	}

	/**
	 * The first call creates the adapter with this activity as all three listeners; later calls
	 * only swap in the current list, then restore the saved scroll position. Auto-play runs only
	 * when both the list and the service exist. Example: with autoPlayTrack 2 and the service
	 * paused on another list, track 2 starts. If the service is playing another list, nothing
	 * starts, but the request is still dropped.
	 */
	private void refreshList()
	{
		if (this.recyclerView==null)
		{
			return;
		}

		if (this.recyclerView.getAdapter() == null)
		{
			this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio71264));
		}
		else
		{
			TrackListAdapter trackListAdapter;

			trackListAdapter = (TrackListAdapter) this.recyclerView.getAdapter();

			if (trackListAdapter != null)
			{
				trackListAdapter.setPlaylist(this.playlist);
			}
		}

		this.restoreScroll();

		if (this.playlist!=null && this.audioService!=null)
		{
			if (this.autoPlayTrack >= 0)
			{
				boolean ourListPlaying = this.playlist.isSameAs(this.audioService.getPlaylist());

				// Play if the service is stopped, or paused on another list
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !ourListPlaying))
				{
					this.playTrack(this.autoPlayTrack);
				}

				this.autoPlayTrack = -1;
			}
			else
			{
				if (!this.autoPlayFirst)
				{
					// Returns before autoPlayFirst is cleared, which keeps the flag for
					// onServiceConnected.
					return;
				}

				boolean ourListPlaying = this.playlist.isSameAs(this.audioService.getPlaylist());

				if (this.audioService.isStopped() || (this.audioService.isPaused() && !ourListPlaying))
				{
					this.playTrack(0);
				}
			}

			this.autoPlayFirst = false;
		}
	}

	/**
	 * Private preferences file that holds the PLAYLIST_MODE and REPEAT_MODE choices.
	 */
	private SharedPreferences playerPrefs()
	{
		return this.getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Order of precedence: the saved preference, then the activity's list, then the service, then
	 * SEQUENTIAL. A saved string that is not a ShuffleMode name makes Enum.valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.ShuffleMode currentShuffleMode()
	{
		String savedMode = this.playerPrefs().getString("PLAYLIST_MODE", null);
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

	/**
	 * Reads listIndex from this activity's own preferences, defaulting to 0, and scrolls there.
	 * Nothing happens before the layout manager exists.
	 */
	private void restoreScroll()
	{
		SharedPreferences prefs;
		int lastVisible;

		prefs = this.getPreferences(Context.MODE_PRIVATE);

		if (prefs!=null)
		{
			lastVisible = prefs.getInt("listIndex", 0);

			if (this.layoutManager!=null)
			{
				this.layoutManager.scrollToPosition(lastVisible);
			}
		}
	}

	/**
	 * Saves the first fully visible row, with -1 (none fully visible) stored as 0, together with
	 * the list's playback state name and current index. Nothing is saved before onCreate has made
	 * the layout manager.
	 */
	private void saveScroll()
	{
		int firstVisible;
		SharedPreferences prefs;
		SharedPreferences.Editor e;

		// Persist last known first visible position in list

		if (this.layoutManager!=null)
		{
			firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible==-1) firstVisible = 0;

			prefs = this.getPreferences(Context.MODE_PRIVATE);

			if (prefs!=null)
			{
				e = prefs.edit();
				if (e!=null)
				{
					e.putInt("listIndex", firstVisible);

					if (this.playlist != null)
					{
						e.putString("playerState", this.playlist.playbackState.name());
						e.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					e.commit();
				}
			}
		}
	}

	/**
	 * Besides stopping the timer, forces the time view visible, because the last tick may have
	 * left it invisible.
	 */
	private void stopBlinking()
	{
		if (this.blinkTimer != null && this.timeView != null)
		{
			this.blinkTimer.stop();
			this.timeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True whenever the service holds a list that isSameAs this activity's, whether that list is
	 * playing, paused or stopped.
	 */
	private boolean isPlayingCurrentList()
	{
		return (audioService!=null &&
				playlist!=null &&
				playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Writing system settings needs explicit user approval from API 23 (M) on; earlier versions
	 * report true.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(Radio71264.this);
		}
		else
		{
			return true;
		}
	}

	private void resetProgress()
	{
		if (this.seekBar == null)
		{
			this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}

		if (this.seekBar != null)
		{
			this.seekBar.setProgress(0);
		}

		this.setTimeText("0:00");
	}

	/**
	 * Only a TelephonyManager that reports PHONE_TYPE_NONE counts as no telephony; a missing
	 * manager is treated as having it.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager;

		telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);

		if ((telephonyManager != null) && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE/* no telephony */))
		{
			return false;
		}

		return true;
	}

	/**
	 * Compares with Environment's "mounted" state; read-only and every other state count as not
	 * mounted.
	 */
	private static boolean isStorageMounted()
	{
		if ("mounted".equals(Environment.getExternalStorageState()))
		{
			return true;
		}

		return false;
	}

	/**
	 * Expanding the action view shows the spinner. If onCreateOptionsMenu has not run yet, only
	 * the refreshSpinning flag is set, and it replays the call once the item exists.
	 */
	private void startRefreshSpinner()
	{
		boolean pending;

		if (this.refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
			pending = false;
		}
		else
		{
			// Start the animation once the menu item exists
			pending = true;
		}

		this.refreshSpinning = pending;
	}

	private void stopRefreshSpinner()
	{
		if (this.refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
		}

		this.refreshSpinning = false;
	}

	private void startBlinking()
	{
		if (this.blinkTimer != null)
		{
			this.blinkTimer.start();
		}
	}

	/**
	 * Does nothing unless the service holds this list. The title is loaded only when
	 * trackTitleView is null, which playTrack and onStop arrange. Removing the ticker before
	 * posting it keeps repeated calls down to one pending callback.
	 */
	private void updateNowPlaying()
	{
		int pos;

		// Update UI if this list is playing (regardless of item selected or state - playing/paused)

		if (audioService!=null && this.isPlayingCurrentList())
		{
			if (audioService.hasTrack())
			{
				if (this.trackTitleView == null)
				{
					this.setTrackTitle(audioService.getNowPlayingText());
				}

				pos = audioService.getPosition();

				if (pos != -1)
				{
					this.setTimeText(TimeFormatter.format(pos));
				}
				else
				{
					this.setTimeText("0:00");
				}

				// Resume automatic updates every second while playing
				if (audioService.isPlaying() && this.timeView != null)
				{
					this.timeView.removeCallbacks(this.progressRunnable);
					this.timeView.postDelayed(this.progressRunnable, 1000L);
				}
			}
			else
			{
				this.setTimeText("0:00");
			}

			this.updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * Hands the current list to the manager as its current playlist before starting SAVE, so the
	 * service saves this list.
	 */
	private void savePlaylistState()
	{
		Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71264.PlaylistManager.action.SAVE", null, this, Radio71264_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio71264_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * Negative indexes, which the adapter may report when there is no position, are ignored.
	 */
	@Override
	public final void onTrackClick(int selectedTrackIndex)
	{
		if (selectedTrackIndex < 0)
		{
			return;
		}

		this.playTrack(selectedTrackIndex);

		getEventName();
		this.getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio71264");
	}

	/**
	 * Each entry encodes its action in the group id and the row position in the item id, which
	 * onContextItemSelected decodes. Ringtone also needs telephony, and each sound or share entry
	 * appears only when its enabled flag is set.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int pos)
	{
		if (this.playlist == null)
		{
			return;
		}

		if (!this.playlist.isValidIndex(pos))
		{
			return;
		}

		AudioItem item = this.playlist.getItem(pos);

		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6/* show track info */, pos, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (this.ringtoneEnabled && this.hasTelephony())
		{
			menu.add(1/* ringtone */, pos, 0, R.string.audio_context_menu_ringtone);
		}

		if (this.notificationEnabled)
		{
			menu.add(2/* notification */, pos, 0, R.string.audio_context_menu_notification_sound);
		}

		if (this.alarmEnabled)
		{
			menu.add(3/* alarm */, pos, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (this.shareEnabled)
		{
			menu.add(4/* share */, pos, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio71264_activity_title);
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

	/**
	 * The parent class names come from the activity_000_classes string array.
	 */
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

	/**
	 * Resumes a sound request after the write-settings screen if permission is now there and both
	 * pending values are set; otherwise it clears them. The result is also passed to super for
	 * every request code.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS_PERMISSION)
		{
			if (this.canWriteSettings())
			{
				if (this.pendingType != -1 && this.pendingPosition != -1)
				{
					this.setSound(this.pendingType, this.pendingPosition);
				}
			}
			else
			{
				this.pendingType = -1;
				this.pendingPosition = -1;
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
	 * Play hands the activity's list to the service and starts it at the current index, or 0 with
	 * no list. Pause and stop are plain service actions. Previous/next go to the service only
	 * while it holds this list; otherwise they just move the list's cursor and redraw the rows,
	 * without playing. Shuffle toggles; repeat cycles OFF, ONE_TRACK, ALL_TRACKS, with a null mode
	 * counting as OFF.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}

		int id = view.getId();

		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio71264");
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev)
		{
			if (isPlayingCurrentList())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				return;
			}

			if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			if (isPlayingCurrentList())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				return;
			}

			if (playlist != null)
			{
				playlist.next(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				return;
			}

			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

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
				default:
					break;
			}
		}
	}

	/**
	 * The item id is the row position; -1 and unknown group ids go to super. Handled groups return
	 * true even when a check inside them did nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		final int contextMenuItemPosition = item.getItemId();

		if (contextMenuItemPosition == -1)
		{
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId())
		{
			// Only records the item and shows the progress dialog; the fetch starts in
			// onPrepareDialog.
			case 6: // show track info
			{
				if (this.playlist != null)
				{
					AudioItem selectedItem = this.playlist.getItem(contextMenuItemPosition);

					if (selectedItem != null)
					{
						this.pendingItem = selectedItem;
						this.showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}

				break;
			}

			// Each sound type needs its enabled flag, then either continues straight into setSound
			// or first asks for write-settings access.
			case 1: // ringtone
			{
				if (this.ringtoneEnabled)
				{
					if (this.canWriteSettings())
					{
						this.setSound(1, contextMenuItemPosition);
					}
					else
					{
						this.requestWriteSettings(1, contextMenuItemPosition);
					}
				}

				break;
			}

			case 2: // notification
			{
				if (this.notificationEnabled)
				{
					if (this.canWriteSettings())
					{
						this.setSound(2, contextMenuItemPosition);
					}
					else
					{
						this.requestWriteSettings(2, contextMenuItemPosition);
					}
				}

				break;
			}

			case 3: // alarm
			{
				if (this.alarmEnabled)
				{
					if (this.canWriteSettings())
					{
						this.setSound(3, contextMenuItemPosition);
					}
					else
					{
						this.requestWriteSettings(3, contextMenuItemPosition);
					}
				}

				break;
			}

			// Uses describeItem's text, or "listening to" the app name when that text is empty.
			case 4: // share
			{
				if (!this.shareEnabled)
				{
					break;
				}

				String message;
				String decorated;
				Intent shareIntent = null;
				int toastMessage;

				if (this.playlist != null)
				{
					AudioItem selectedItem = this.playlist.getItem(contextMenuItemPosition);

					if (selectedItem != null)
					{
						message = this.describeItem(selectedItem);

						if (message.length() == 0)
						{
							String activityTitle = AppUtils.getAppName(this, themeId);
							decorated = this.getString(R.string.listening_to, activityTitle);
						}
						else
						{
							decorated = message;
						}

						shareIntent = new Intent(android.content.Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, decorated);
					}
					else
					{
						toastMessage = R.string.error_could_not_get_selected_item;
						Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					toastMessage = R.string.error_no_playlist;
					Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
				}

				if (shareIntent != null)
				{
					this.startActivity(shareIntent);
				}

				break;
			}

			// Two PendingIntents are built, each with its own code from RequestCodes.next(), so
			// one does not replace the other. The PLAY intent carries the index, player type 3,
			// playlist id, manager prefix and title if present, plus a nested intent that reloads
			// the playlist file. The download uses the bound cache service if there is one,
			// otherwise it starts the cache service with DOWNLOAD and AUTOPLAY.
			case 11: // download, then play
			{
				if (this.playlist == null)
				{
					break;
				}

				AudioItem audioItem = this.playlist.getItem(contextMenuItemPosition);

				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
				{
					// Set up the intent that plays the file once it's downloaded
					int requestCode = RequestCodes.next();

					Playlist currentPlaylist = this.playlist;
					String title = audioItem.title;
					Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY", null, this, AudioService.class);
					intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", contextMenuItemPosition);
					intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);

					if (currentPlaylist != null)
					{
						intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", currentPlaylist.id);
					}

					intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX", Radio71264_PlaylistManager.getActionPrefix());

					if ((title != null) && !title.isEmpty())
					{
						intent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", title);
					}

					Intent loadIntent = Radio71264_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
					intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

					PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);

					if (autoPlayIntent != null)
					{
						if (this.audioCacheService != null)
						{
							this.audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
						}
						else
						{
							Intent intentDownload = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intentDownload.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
							intentDownload.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
							intentDownload.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", autoPlayIntent);
							this.startService(intentDownload);
						}

						getEventName();
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Radio", "Play", "Radio71264");
					}
					else
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}

				break;
			}

			// Downloads without auto-play, through the bound cache service or a DOWNLOAD intent
			// with AUTOPLAY false.
			case 12: // download
			{
				if (this.playlist == null)
				{
					break;
				}

				AudioItem audioItem = this.playlist.getItem(contextMenuItemPosition);

				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
				{
					if (this.audioCacheService == null)
					{
						Intent intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
						this.startService(intent);
					}
					else
					{
						this.audioCacheService.downloadFile(audioItem.uri);
					}
				}

				break;
			}

			// Works only while the cache service is bound; there is no intent fallback here.
			case 13: // cancel download
			{
				if (this.playlist != null && this.audioCacheService != null)
				{
					AudioItem audioItem = this.playlist.getItem(contextMenuItemPosition);

					if (audioItem != null)
					{
						this.audioCacheService.cancelDownload(audioItem.uri);
					}
				}

				break;
			}

			case 14:
			case 15: // play
			{
				this.playTrack(contextMenuItemPosition);

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio71264");
				break;
			}

			// Acts only when the row is the current index of the list the service holds; pausing
			// from any other row does nothing.
			case 16: // pause
			{
				boolean selectedIsPlaying = false;

				if (this.audioService != null && this.playlist != null
						&& this.playlist.isSameAs(this.audioService.getPlaylist())
						&& this.playlist.isCurrentIndex(contextMenuItemPosition))
				{
					selectedIsPlaying = true;
				}

				if (selectedIsPlaying)
				{
					this.audioService.playerType = 3;
					this.audioService.setAutoStart(false);

					Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}

				break;
			}

			case 17: // stop
			{
				boolean selectedIsPlaying = false;

				if (this.audioService != null && this.playlist != null
						&& this.playlist.isSameAs(this.audioService.getPlaylist())
						&& this.playlist.isCurrentIndex(contextMenuItemPosition))
				{
					selectedIsPlaying = true;
				}

				if (selectedIsPlaying)
				{
					this.audioService.playerType = 3;
					this.audioService.setAutoStart(false);

					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}

				break;
			}

			// For the row currently in the service's list, playback stops and the stored progress
			// is zeroed if the cache service is bound. For any other row, only the progress is
			// zeroed, and only when the cache is bound. The rows are redrawn only if something
			// changed.
			case 18: // reset
			{
				if (this.audioService == null || this.playlist == null)
				{
					break;
				}

				boolean needsRefresh = false;

				if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(contextMenuItemPosition))
				{
					this.audioService.playerType = 3;
					this.audioService.setAutoStart(false);
					this.audioService.stopPlayback();

					if (this.audioCacheService != null)
					{
						this.audioCacheService.setProgress(this.playlist.getUri(contextMenuItemPosition), 0);
					}

					needsRefresh = true;
				}
				else if (this.audioCacheService != null)
				{
					this.audioCacheService.setProgress(this.playlist.getUri(contextMenuItemPosition), 0);
					needsRefresh = true;
				}

				if (needsRefresh)
				{
					RecyclerView.Adapter trackListAdapter = this.recyclerView.getAdapter();

					if (trackListAdapter != null)
					{
						trackListAdapter.notifyDataSetChanged();
					}
				}

				break;
			}

			// Deletes the cached download through the bound service, or starts the cache service
			// with a DELETE intent.
			case 19: // delete download
			{
				if (this.playlist == null)
				{
					break;
				}

				AudioItem audioItem = this.playlist.getItem(contextMenuItemPosition);

				if (audioItem != null)
				{
					if (this.audioCacheService == null)
					{
						Intent intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
						this.startService(intent);
					}
					else
					{
						this.audioCacheService.deleteFile(audioItem.uri);
					}
				}

				break;
			}

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Inflates the controls layout, wires the buttons and list, and restores saved state. It then
	 * either starts a playlist load, builds the list from resources, or waits for a load already
	 * running in the manager. It finishes with the volume stream, the ad, the rotation and the
	 * theme colours.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		boolean gettingTrackInfo;

		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		this.setToolbarTitle(R.string.Radio71264_activity_title);

		// Ensure the "Now Playing" controls layout is the correct layout from radio_controls.xml
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

		if (viewStub!=null)
		{
			viewStub.setLayoutResource(R.layout.radio_controls);
			// View.NO_ID leaves the inflated root with the id declared in radio_controls rather
			// than replacing it.
			viewStub.setInflatedId(View.NO_ID);
			View inflatedView = viewStub.inflate();
			if (inflatedView == null)
			{
				viewStub.setVisibility(View.GONE);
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

		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(this.layoutManager);

		if (this.themeId == -1)
		{
			this.themeId = AppUtils.getThemeId(this);
		}

		if (savedInstanceState!=null)
		{
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// gettingTrackInfo ends up true if the info dialog was showing or a fetch was still
			// pending. That makes the load below use a zero max age.
			gettingTrackInfo = this.showingTrackInfo;

			// Get last 7.html that was determined to be unsuitable for display
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// Was track info being retrieved?
			this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			if (this.pendingItem != null)
			{
				gettingTrackInfo = true;
			}

			// Restore details for track info
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restore title shown for current track/stream
			this.statusText = savedInstanceState.getString("StatusText");

			if (this.statusText != null)
			{
				this.setTrackTitle(this.statusText);
			}

			this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			gettingTrackInfo = false;
		}

		int playlistRes = R.array.Radio71264_track_files;
		int titlesRes = R.array.Radio71264_track_titles;
		int descriptionsRes = R.array.Radio71264_track_descriptions;
		int typesRes = R.array.Radio71264_track_types;

		// Expect these intent extras to be passed only when activity started from notification
		Intent intent = this.getIntent();

		if (intent!=null)
		{
			this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}

		this.autoPlayFirst = false;
		// If the manager is already loading or expanding, no second request is sent; its broadcast
		// will deliver the list to PlaylistManagerReceiver.
		boolean needInitalize = !Radio71264_PlaylistManager.isLoadingOrExpanding(this);

		if (needInitalize)
		{
			this.playlistExpandable = Playlist.isExpandable(this, typesRes, playlistRes);

			if (this.playlistExpandable)
			{
				this.needRefresh = true;
				// Max age is zero if details shown, one day otherwise
				this.loadPlaylist(!this.showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				// Create and populate the playlist from the resource arrays
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Radio71264/radio_playlist_12";

				Playlist.PlaylistBuilder config = builder.fromResources(this, playlistRes, titlesRes, descriptionsRes, typesRes);
				config.source = Playlist.PlaylistSource.AUTOMATIC;
				config.shuffleMode = this.currentShuffleMode();
				config.repeatMode = Playlist.RepeatMode.OFF;
				config.ownerClassName = this.getClass().getName();
				this.playlist = config.build();

				this.refreshList();
			}
		}
		else
		{
			// After recreation, expandability and needRefresh come from the saved bundle, so they
			// are recalculated only on a fresh create.
			if (savedInstanceState==null)
			{
				this.playlistExpandable = Playlist.isExpandable(this, typesRes, playlistRes);
				this.needRefresh = this.playlistExpandable;
			}

			if (Radio71264_PlaylistManager.isExpanding(this))
			{
				this.startRefreshSpinner();
			}
		}

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adView = (LinearLayout) this.findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adView);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display!=null)
		{
			this.rotation = display.getRotation();
		}

		this.applyTheme(-1);
	}

	/**
	 * The display dialog's view is kept in trackInfoView so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll. OK and cancel both end showingTrackInfo. Cancelling
	 * the progress dialog cancels any running task and clears the pending item so the fetch is
	 * dropped.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case DIALOG_TRACK_INFO_DISPLAY:
			{
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialogInterface, int which)
							{
								Radio71264.this.showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialogInterface)
							{
								Radio71264.this.showingTrackInfo = false;
							}
						})
						.create();
				break;
			}

			case DIALOG_TRACK_INFO_PROGRESS:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						if (Radio71264.this.trackInfoTask != null)
						{
							Radio71264.this.trackInfoTask.cancel(true);
							Radio71264.this.trackInfoTask = null;
							Radio71264.this.pendingItem = null;
							Radio71264.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * The share item is shown if room allows, or removed when share is disabled. The refresh item
	 * survives only when needRefresh is set; a spinner requested earlier is started now that the
	 * item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		if (this.shareMenuEnabled)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);

			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (this.needRefresh)
		{
			this.refreshItem = menu.findItem(R.id.refresh);

			if (this.refreshSpinning)
			{
				this.startRefreshSpinner();
			}
		}
		else
		{
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		if (this.trackInfoTask != null)
		{
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}

		this.pendingItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Refresh saves the scroll before expanding, so refreshList can restore it. Repeat items
	 * report handled only when a list exists. The shuffle items return false, so super also sees
	 * them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			case R.id.refresh:
			{
				this.saveScroll();
				this.expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh", "Radio71264");
				Analytics.trackEvent("Radio", "Refresh", null);

				handled = true;
				break;
			}

			case R.id.repeat_mode_all:
			{
				handled = false;

				if (this.playlist!=null)
				{
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_off:
			{
				handled = false;

				if (this.playlist!=null)
				{
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				handled = false;

				if (this.playlist!=null)
				{
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}

			case R.id.share:
			{
				String description = "";

				// Prefers the service's now-playing text unless it is the no_track text, adding a
				// remote item's uri. Without a track it describes the list's current item; with
				// neither it falls back to the app name.
				if (this.audioService != null && this.audioService.hasTrack())
				{
					String title = this.audioService.getNowPlayingText();

					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
					{
						description = this.getString(R.string.listening_to, title);
					}

					AudioItem audioItem = this.audioService.getCurrentItem();

					if (audioItem != null && audioItem.isRemote())
					{
						if (description.length() > 0)
						{
							description += " ";
						}

						description += audioItem.uri;
					}
				}
				else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
				{
					description = this.describeItem(this.playlist.getCurrentItem());
				}

				if (description.length() == 0)
				{
					// No item description available or selected, use activity title by default
					String activityTitle = AppUtils.getAppName(this, this.themeId);

					description = this.getString(R.string.listening_to, activityTitle);
				}

				final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, description);

				startActivity(shareIntent);
				handled = true;
				break;
			}

			case R.id.shuffle_mode_off:
			{
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}

			case R.id.shuffle_mode_on:
			{
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}

			case R.id.stop:
			{
				if (this.audioService != null)
				{
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(intent);
				}

				handled = true;
				break;
			}

			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list position on every pause, so the next refreshList or load can restore it.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		this.saveScroll();
		this.retaining = false;
	}

	/**
	 * Called by the managed-dialog flow each time a dialog is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Each of five sections (artist, album, year, shoutcast, description) shows its heading,
		// line and text only when its value is non-empty; otherwise all three are hidden. The
		// title falls back to track_has_no_title.
		if (id == DIALOG_TRACK_INFO_DISPLAY)
		{
			if (!this.showingTrackInfo || this.trackInfoView == null)
			{
				return;
			}

			TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
			if (titleText != null)
			{
				titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
			}

			View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

			if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
			{
				if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
				if (artistText != null)
				{
					artistText.setText(this.trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistHeading != null) artistHeading.setVisibility(View.GONE);
				if (artistLine != null) artistLine.setVisibility(View.GONE);
				if (artistText != null) artistText.setVisibility(View.GONE);
			}

			View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
			View albumLine = this.trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);

			if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
			{
				if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
				if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
				if (albumText != null)
				{
					albumText.setText(this.trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (albumHeading != null) albumHeading.setVisibility(View.GONE);
				if (albumLine != null) albumLine.setVisibility(View.GONE);
				if (albumText != null) albumText.setVisibility(View.GONE);
			}

			View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
			View yearLine = this.trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);

			if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
			{
				if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
				if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
				if (yearText != null)
				{
					yearText.setText(this.trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (yearHeading != null) yearHeading.setVisibility(View.GONE);
				if (yearLine != null) yearLine.setVisibility(View.GONE);
				if (yearText != null) yearText.setVisibility(View.GONE);
			}

			View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

			if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
			{
				if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
				if (shoutcastText != null)
				{
					shoutcastText.setText(this.trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
				if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
			}

			View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);

			if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
			{
				if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
				if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
				if (descriptionText != null)
				{
					descriptionText.setText(this.trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);

					// Restore the saved scroll position
					final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);

					if (scrollView != null)
					{
						// Posted so it runs after layout, when the text has a height to scroll
						// into.
						scrollView.post(new Runnable()
						{
							@Override
							public final void run()
							{
								scrollView.scrollTo(0, Radio71264.this.trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
				if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
				if (descriptionText != null) descriptionText.setVisibility(View.GONE);
			}
		}
		else if (id == DIALOG_TRACK_INFO_PROGRESS)
		{
			final AudioItem item = this.pendingItem;

			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					if (isNewHtml(item.uri))
					{
						this.pendingItem = item;

						TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfo(StreamInfo streamInfo)
							{
								Radio71264.this.showTrackInfo(item, streamInfo);
							}
						};

						ShoutcastInfoTask streamInfoTask = new ShoutcastInfoTask(streamListener);
						this.trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{item.uri});
						return;
					}

					this.showTrackInfo(item, StreamInfo.empty());
					return;
				}

				this.pendingItem = item;

				TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
				{
					@Override
					public void onTrackInfo(StreamInfo streamInfo)
					{
						Radio71264.this.showTrackInfo(item, streamInfo);
					}
				};

				if (item.isAsset())
				{
					AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
					this.trackInfoTask = assetInfoTask;

					try
					{
						String fileName = item.uri;
						String folder = this.playlist != null ? this.playlist.folder : null;
						// Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or
						// empty folder leaves "a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException ex)
					{
						ex.printStackTrace();
						this.trackInfoTask = null;
						this.pendingItem = null;

						if (this.handler != null)
						{
							this.handler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									Radio71264.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
								}
							});
						}
						return;
					}
				}

				StreamInfoTask fileInfoTask = new StreamInfoTask(listener);
				this.trackInfoTask = fileInfoTask;
				fileInfoTask.execute(new String[]{item.uri});
				return;
			}

			// No item was pending, for example after recreation without one; the progress dialog
			// is closed and the case logged.
			if (this.handler != null)
			{
				this.handler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						Radio71264.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				});
			}

			Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 come from setSound, and alarm is applied as type 4. A denial does
	 * nothing. The pending values are cleared on every path, including denial and unknown codes.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1: // ringtone
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(this.pendingPosition, 1);
				}
				break;
			case 2: // notification
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(this.pendingPosition, 2);
				}
				break;
			case 3: // alarm
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(this.pendingPosition, 4);
				}
				break;
			default: // unrecognized request
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		this.pendingType = -1;
		this.pendingPosition = -1;
	}

	/**
	 * For expandable lists, reads the manager's saved status. EXPANDED runs a new expansion; SAVED
	 * reloads the file if it is under a day old.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (this.playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Radio71264_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				this.expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED)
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
		this.retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys match those read in onCreate. The dialog's scroll is taken only while it is showing;
	 * otherwise the last stored value, if any, is not saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (this.pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}

		// 7.html isn't actually part of instance state, just a convenient place to save it
		outState.putString("LastBad7Html", this.lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

		if (this.showingTrackInfo && (this.trackInfoView!=null))
		{
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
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

		outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
		outState.putBoolean("NeedRefreshAction", this.needRefresh);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Binds the service with a START intent unless a bind exists or is pending. Each receiver is
	 * registered once on the local broadcast manager, guarded by its null check. The now-playing
	 * UI is refreshed for a service that is already bound.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType(this);

		if (!this.serviceBound && !this.bindingRequested)
		{
			this.bindingRequested = true;
			Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
			bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (this.audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();

			if (this.audioServiceReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if (this.setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();

			if (this.setRingtoneReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
			}
		}

		if (this.playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.Radio71264.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev396765.app385832.Radio71264.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev396765.app385832.Radio71264.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev396765.app385832.Radio71264.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev396765.app385832.Radio71264.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();

			if (this.playlistManagerReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}

		this.updateNowPlaying();
	}

	/**
	 * Saves the list unless the manager is busy saving or expanding, and cancels the cache sync.
	 * It unbinds, unregisters the three receivers, and leaves the time view visible with no
	 * pending ticks. Cached views are dropped so the next start looks them up again.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (this.playlistExpandable && !Radio71264_PlaylistManager.isSavingOrExpanding(this))
		{
			this.savePlaylistState();
		}

		if (this.cacheSyncTask != null)
		{
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		if (this.serviceBound || this.bindingRequested)
		{
			unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.bindingRequested = false;
		}

		if (this.audioServiceReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		if (this.blinkTimer != null)
		{
			this.blinkTimer.stop();
		}

		if (this.timeView != null)
		{
			this.timeView.setVisibility(View.VISIBLE);
			this.timeView.removeCallbacks(this.progressRunnable);
		}

		if (this.seekBar != null)
		{
			this.seekBar.removeCallbacks(this.progressRunnable);
		}

		this.trackTitleView = null;
		this.seekBar = null;
		this.stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
	{
		// A background of -1 leaves the controls background unchanged; the foreground colour goes
		// to applyTheme, where -1 means read it from the theme.
		if (backgroundColor != -1)
		{
			this.controlsBackground = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

			if (layout != null)
			{
				layout.setBackgroundColor(this.controlsBackground);
			}
		}

		this.applyTheme(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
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
	 * Applies the manager's results to the activity. A loaded or expanded list replaces the
	 * activity's list, gets the default repeat mode and current shuffle mode, is synced into the
	 * service and shown. A failed load falls back to expanding, and an expansion error stops the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean syncService = true;

			if ("com.mivorio.dev396765.app385832.Radio71264.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided against the old list before it is replaced: the service is updated
				// directly only when it has no list or already holds this one. A null service sets
				// false, so the direct calls below are never made on null.
				if (Radio71264.this.audioService == null
						|| Radio71264.this.audioService.getPlaylist() != null && !Radio71264.this.audioService.getPlaylist().isSameAs(Radio71264.this.playlist))
				{
					syncService = false;
				}

				Playlist.RepeatMode repeatMode = defaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = Radio71264.this.currentShuffleMode();
				Playlist loaded = Radio71264_PlaylistManager.getCurrentPlaylist();

				if (loaded != null)
				{
					Radio71264.this.playlist = loaded;
					Radio71264.this.playlist.repeatMode = repeatMode;
					Radio71264.this.playlist.shuffleMode = shuffleMode;
					Radio71264.this.syncServicePlaylist(Radio71264.this.playlist);
					Radio71264.this.refreshList();
					// Loaded lists are saved again at once, while expanded ones skip this because
					// the expand request already asked for a save.
					Radio71264.this.savePlaylistState();

					if (syncService)
					{
						Radio71264.this.audioService.setPlaylist(Radio71264.this.playlist);
						Radio71264.this.audioService.playerType = 3;
					}

					hasSeekBar();
					hasTimeDisplay();
					Radio71264.this.updateNowPlaying();

					if (Radio71264.this.audioService != null && Radio71264.this.isPlayingCurrentList()
							&& Radio71264.this.audioService.getState() == AudioService.PlaybackState.Paused)
					{
						Radio71264.this.startBlinking();
					}

					isCachingEnabled();
				}
				return;
			}

			if ("com.mivorio.dev396765.app385832.Radio71264.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				Radio71264.this.expandPlaylist();
				return;
			}

			if ("com.mivorio.dev396765.app385832.Radio71264.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				if (Radio71264.this.audioService == null
						|| Radio71264.this.audioService.getPlaylist() != null && !Radio71264.this.audioService.getPlaylist().isSameAs(Radio71264.this.playlist))
				{
					syncService = false;
				}

				Playlist.RepeatMode repeatMode = defaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = Radio71264.this.currentShuffleMode();
				Playlist expanded = Radio71264_PlaylistManager.getCurrentPlaylist();

				if (expanded != null)
				{
					Radio71264.this.playlist = expanded;
					Radio71264.this.playlist.repeatMode = repeatMode;
					Radio71264.this.playlist.shuffleMode = shuffleMode;
					Radio71264.this.syncServicePlaylist(Radio71264.this.playlist);
					Radio71264.this.refreshList();

					if (syncService)
					{
						Radio71264.this.audioService.setPlaylist(Radio71264.this.playlist);
						Radio71264.this.audioService.playerType = 3;
					}

					isCachingEnabled();
				}

				// Runs even when no expanded list arrived, so the spinner cannot be left running.
				Radio71264.this.stopRefreshSpinner();
				return;
			}

			// SAVED needs no handling; only ERROR reaches the status check, and a status name that
			// is not a PlaylistStatus makes valueOf throw.
			if (!"com.mivorio.dev396765.app385832.Radio71264.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev396765.app385832.Radio71264.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusValue = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");

				if (statusValue != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusValue);

					switch (status)
					{
						case ERROR_EXPANDING:
							Radio71264.this.stopRefreshSpinner();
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
			isCachingEnabled();
		}
	}

	/**
	 * Mirrors service broadcasts in the controls, but only while the service holds this activity's
	 * list. Any STATE_CHANGED also redraws the rows so each shows its playback state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action;

			action = intent.getAction();

			// Check if Radio71264 is playing: if not, ignore these notifications
			if (!Radio71264.this.isPlayingCurrentList())
			{
				return;
			}

			if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action))
			{
				String stateValue = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
				intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);

				// Preparing shows the title and pause button and resets the time. Stopped resets
				// progress, shows play and clears a real title. Playing restarts the ticker
				// through updateNowPlaying. Paused shows play and starts the time blink. A state
				// name that is not a PlaybackState makes valueOf throw.
				switch (AudioService.PlaybackState.valueOf(stateValue))
				{
					case Preparing:
					{
						if (Radio71264.this.audioService!=null)
						{
							Radio71264.this.setTrackTitle(Radio71264.this.audioService.getNowPlayingText());
						}

						Radio71264.this.updatePlayButtons(true);

						// Cancel blinking, and ensure time text visible
						Radio71264.this.stopBlinking();

						if (Radio71264.this.seekBar!=null)
						{
							Radio71264.this.seekBar.setProgress(0);
						}

						Radio71264.this.setTimeText("0:00");
						break;
					}

					case Stopped:
					{
						Radio71264.this.resetProgress();
						Radio71264.this.updatePlayButtons(false);

						// Cancel blinking, and ensure time text visible
						Radio71264.this.stopBlinking();

						// Clear track title when finished
						if ((Radio71264.this.statusText != null) && !Radio71264.this.statusText.equals(getString(R.string.no_track)))
						{
							Radio71264.this.setTrackTitle("");
						}

						break;
					}

					case Playing:
					{
						hasSeekBar();
						hasTimeDisplay();
						Radio71264.this.updateNowPlaying();
						Radio71264.this.updatePlayButtons(true);
						Radio71264.this.stopBlinking();
						break;
					}

					case Paused:
					{
						Radio71264.this.updatePlayButtons(false);

						// Blink time text if paused
						Radio71264.this.startBlinking();
						break;
					}

					default:
						break;
				}

				RecyclerView.Adapter trackListAdapter = Radio71264.this.recyclerView.getAdapter();

				if (trackListAdapter!=null)
				{
					trackListAdapter.notifyDataSetChanged();
				}
				return;
			}

			// The position extra defaults to 0 when missing and is written to the seek bar if
			// there is one, plus the time text.
			if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action))
			{
				int milliSecs;

				if (Radio71264.this.seekBar != null)
				{
					milliSecs = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
					Radio71264.this.seekBar.setProgress(milliSecs);
					Radio71264.this.setTimeText(formatTime(milliSecs));
					return;
				}

				hasTimeDisplay();
				milliSecs = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
				Radio71264.this.setTimeText(formatTime(milliSecs));
				return;
			}

			// Empty text becomes no_track. Text that arrives after a stop, while statusText holds
			// a real title or the "" that Stopped leaves behind, is turned into "" so the title
			// stays cleared.
			if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				hasTrackTitle();

				String text = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");

				if ((text != null) && (text.length() != 0))
				{
					if (Radio71264.this.audioService != null
							&& Radio71264.this.audioService.getState() == AudioService.PlaybackState.Stopped
							&& (Radio71264.this.statusText != null) && !Radio71264.this.statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}
				else
				{
					text = Radio71264.this.getString(R.string.no_track);
				}

				Radio71264.this.setTrackTitle(text);
				return;
			}

			// TRACK_CHANGED falls through without action; ERROR shows its message, if present, in
			// place of the title.
			if (!"com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");

				if (errorMessage != null)
				{
					Radio71264.this.setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Background check of the cache records against the files on disk for every playlist item; the
	 * activity field must be set before execute. networkOn holds NetworkState.isStorageReadable()
	 * and queueing holds isConnected(). A record flagged downloaded whose file is missing is
	 * unflagged. A DOWNLOADED record is flagged when its file exists, otherwise reset to NONE.
	 * onPostExecute redraws the rows if any record changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio71264 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean modified = false;

			if ((this.activity.playlist != null) && (this.activity.audioCacheService != null))
			{
				boolean networkOn = NetworkState.isStorageReadable();
				boolean queueing = NetworkState.isConnected();

				if (this.activity.audioService != null)
				{
					boolean ourListPlaying = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
					// When another list is playing, comparisons run against AudioItem.empty(), so
					// no row counts as the current item.
					AudioItem currentItem = ourListPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

					int playlistSize = this.activity.playlist.size();

					for (int i = 0; i < playlistSize && !this.isCancelled(); ++i)
					{
						AudioItem audioItem = this.activity.playlist.getItem(i);

						if (audioItem == null)
						{
							continue;
						}

						String filename = audioItem.uri;
						boolean matchesCurrent = audioItem.isSameAs(currentItem);

						if (this.activity.audioCacheService.isDownloaded(filename))
						{
							CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(filename);

							if (cacheItem.downloaded)
							{
								if (!(networkOn && this.activity.cachedFileExists(cacheItem.fileName)))
								{
									this.activity.audioCacheService.setDownloaded(filename, false);
									modified = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (networkOn && this.activity.cachedFileExists(cacheItem.fileName))
								{
									this.activity.audioCacheService.setDownloaded(filename, true);
								}
								else
								{
									this.activity.audioCacheService.setStatus(filename, CacheItem.CacheState.NONE);
								}

								modified = true;
							}

							CacheItem.CacheState status = cacheItem.state;

							// With a connection, QUEUED downloadable non-stream items start
							// downloading. Stale PLAYING/STREAMING records on rows that are not
							// current become STOPPED.
							if (queueing && (status == CacheItem.CacheState.QUEUED))
							{
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
								{
									this.activity.audioCacheService.downloadFile(audioItem.uri);
								}
							}
							else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
									&& (!ourListPlaying || !matchesCurrent))
							{
								this.activity.audioCacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
								modified = true;
							}
						}

						// The current item's record follows the service: STREAMING or PLAYING
						// while playing, PAUSED while paused. When stopped, the record is left as
						// it is.
						if (ourListPlaying && matchesCurrent)
						{
							CacheItem.CacheState newStatus;

							if (this.activity.audioService.isPlaying())
							{
								newStatus = (this.activity.audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							}
							else
							{
								if (!this.activity.audioService.isPaused())
								{
									continue;
								}

								newStatus = CacheItem.CacheState.PAUSED;
							}

							this.activity.audioCacheService.setStatus(filename, newStatus);
							modified = true;
						}
					}
				}
				else
				{
					int playlistSize = this.activity.playlist.size();

					for (int i = 0; i < playlistSize && !this.isCancelled(); ++i)
					{
						AudioItem audioItem = this.activity.playlist.getItem(i);

						if (audioItem == null)
						{
							continue;
						}

						String filename = audioItem.uri;

						if (this.activity.audioCacheService.isDownloaded(filename))
						{
							CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(filename);

							if (cacheItem.downloaded)
							{
								if (networkOn && this.activity.cachedFileExists(cacheItem.fileName))
								{
									continue;
								}

								this.activity.audioCacheService.setDownloaded(filename, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
								{
									continue;
								}

								if (networkOn && this.activity.cachedFileExists(cacheItem.fileName))
								{
									this.activity.audioCacheService.setDownloaded(filename, true);
								}
								else
								{
									this.activity.audioCacheService.setStatus(filename, CacheItem.CacheState.NONE);
								}
							}

							modified = true;
						}
					}
				}
			}
			else if (this.activity.playlist != null)
			{
				AudioCacheService audioCacheService = this.activity.audioCacheService;
			}

			return modified;
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Redraws only when the task was not cancelled, something changed and the list view still
		 * exists.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean modified = (Boolean) result;

			if (!this.isCancelled() && modified && this.activity.recyclerView != null)
			{
				RecyclerView.Adapter trackListAdapter = this.activity.recyclerView.getAdapter();

				if (trackListAdapter != null)
				{
					trackListAdapter.notifyDataSetChanged();
				}
			}
		}
	}
}
