/*
 * Drives a radio track-list screen: it shows a playlist in a RecyclerView, binds to AudioService
 * to play, pause, stop and step through tracks, and mirrors the service's local broadcasts in the
 * play and pause buttons, the elapsed time and the title line. The playlist is either built
 * straight from string-array resources or, when expandable, loaded or expanded by
 * Radio71269_PlaylistManager. The manager's result broadcasts replace the activity's playlist and
 * pass it to the service through syncServicePlaylist. The receivers and the service binding live
 * between onStart and onStop. Per-track context actions set sounds after write-settings and
 * storage permission steps, share text, fetch metadata into managed dialogs and drive
 * AudioCacheService downloads.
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
import android.support.v4.view.MenuItemCompat;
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

public class Radio71269 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener,
																TrackListAdapter.ContextMenuListener
{
	/**
	 * File name shared by loadPlaylist, expandPlaylist, savePlaylist and the download-and-play
	 * load intent, so every manager request addresses the same saved playlist.
	 */
	static final String PLAYLIST_FILENAME = "Radio71269_playlist.json";

	/**
	 * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog: GETTING_METADATA is
	 * the spinner shown while a lookup runs, and SHOW_METADATA displays its result.
	 */
	private static final int DIALOG_SHOW_METADATA = 2;
	private static final int DIALOG_GETTING_METADATA = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending set-as-sound request.
	 */
	private static final int REQUEST_CHANGE_WRITE_SETTINGS = 50;

	/**
	 * Keys in the shared audio preferences file from getAudioPreferences. They store enum names
	 * written by setShuffleMode and setRepeatMode; getShuffleMode reads the shuffle one back with
	 * valueOf.
	 */
	private static final String PREFERENCE_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREFERENCE_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Bundle keys used by onSaveInstanceState and onCreate; together they carry the track-info
	 * dialog contents, the failed stream address, the refresh flags and the title text across a
	 * configuration change.
	 */
	private static final String PREFERENCE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String PREFERENCE_LAST_BAD_7_HTML = "LastBad7Html";
	private static final String PREFERENCE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String PREFERENCE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String PREFERENCE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String PREFERENCE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String PREFERENCE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String PREFERENCE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String PREFERENCE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String PREFERENCE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	private static final String PREFERENCE_STATUS_TEXT = "StatusText";
	private static final String PREFERENCE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String PREFERENCE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PREFERENCE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * -1 means "not resolved yet". onCreate fills it from AppUtils.getThemeId.
	 */
	int themeId = -1;
	/**
	 * Permission request in flight: code 1, 2 or 3 (ringtone, notification, alarm) and the track
	 * position it applies to. Both are -1 when nothing is pending, and they survive the
	 * asynchronous round trips through the write-settings screen and the permission prompt.
	 */
	private int pendingPermissionCode = -1;
	private int pendingItemIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private Toast toast = null;
	private int toolbarColor = 0xDFFFFFFF;
	private int toolbarSwatchColor;
	private int toolbarTextColor = 0xDFFFFFFF;
	private String statusText;
	/**
	 * serviceBound turns true in onServiceConnected; bindRequested marks that bindService was
	 * already called, so onStart does not bind a second time while the connection is pending, and
	 * onStop knows it has to unbind.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioService audioService;
	private Playlist playlist;
	private TrackInfoTask cacheListener;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	private SetRingtoneReceiver ringtoneReceiver;
	private boolean timeBlinkOn = false;
	private final Handler handler = new Handler();
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private int displayRotation = -1;
	private View trackInfoView;
	/**
	 * Track-info dialog state. onPrepareDialog renders these strings; showTrackInfo fills them for
	 * streams and the file lookup callback for other items, and they are saved in the bundle so
	 * the dialog can be rebuilt after rotation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * pendingTrackItem is the item whose metadata lookup is running or about to run; it is saved
	 * in the bundle so a restored GETTING_METADATA dialog starts the lookup again. trackInfoTask
	 * is the running lookup, cancelled when the spinner is cancelled or the activity is destroyed.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last stream whose status lookup failed. isNewHtml returns false for it, so that
	 * stream is not queried again and its dialog shows only the title and description. Declared
	 * volatile so a write from any thread is visible to the others.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * autoPlayTrackIndex comes from the AutoPlayTrack intent extra on a fresh start (-1 when
	 * absent or when restoring). It is consumed once, by updateRecyclerAdapter or
	 * onServiceConnected, whichever first has both a playlist and the service; autoPlayFirst asks
	 * for track 0 the same way.
	 */
	private int autoPlayTrackIndex = -1;
	private boolean autoPlayFirst;
	private boolean retainedInstance;
	private MenuItem refreshMenuItem;
	/**
	 * startProgressWhenReady records a refresh animation requested before the options menu
	 * existed, and onCreateOptionsMenu replays it. needRefreshAction decides whether the menu
	 * keeps its refresh item; it is set only for expandable playlists.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	private CacheSyncTask cacheSyncTask;

	private static boolean initialized = true;
	private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();

	/**
	 * Connection to AudioService. On connect it takes the service object from the binder,
	 * refreshes the controls and reconciles playlists: a non-empty service playlist that isSameAs
	 * the activity's replaces the activity's copy and the adapter's, an empty or missing one
	 * receives the activity's, and a different non-empty one is left alone. Then any pending
	 * auto-play runs, the explicit track index taking priority over track 0.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			updatePlaybackState();

			// A service already paused on this playlist gets the same blinking time display that
			// the Paused broadcast sets up.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				stopBlinker();
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// Activity and adapter then both point at the service's object, so the current
					// index the service moves is the one the list shows.
					if (playlist.isSameAs(servicePlaylist))
					{
						// Use the service's copy of this playlist.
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
				else
				{
					// The service had no tracks, so the activity's playlist becomes the service's.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}

				// The return skips the track-0 branch, and autoPlayFirst is cleared so track 0
				// cannot start later on top of the requested track.
				if (autoPlayTrackIndex >= 0)
				{
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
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
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService. On connect it points the service at audio_cache.dat and
	 * asks it to merge in and delete Radio71269_cache.dat; on disconnect the bound flag and
	 * cacheListener are cleared. The context-menu download actions check audioCacheService for
	 * null and otherwise send AudioCacheService start intents.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.requestMergeAndDelete("Radio71269_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheListener = null;
		}
	};

	/**
	 * Each BlinkTimer tick flips currentTimeView between VISIBLE and INVISIBLE, so the elapsed
	 * time flashes; timeBlinkOn holds which visibility the next tick applies. restartBlinker and
	 * onStop halt the timer and leave the view VISIBLE.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				// Toggle the elapsed time on and off.
				if (timeBlinkOn)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				timeBlinkOn = !timeBlinkOn;
			}
		}
	});

	/**
	 * Polls the service for its position and reposts itself every 1000 ms only while isPlaying is
	 * true, so the polling ends by itself on pause or stop. A position of -1 means none is
	 * available and shows 0:00. It posts on the seek bar when one was found, else on
	 * currentTimeView; updatePlaybackState removes it from currentTimeView before reposting, and
	 * onStop removes it from both views.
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
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}

				// No seek bar was found, so only the time text is updated.
				int position = audioService.getPosition();
				if (position != -1)
				{
					setCurrentTime(TimeFormatter.format(position));
				}
				else
				{
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying())
				{
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Builds the share text "title (artist, album, year)", leaving out missing parts. For example,
	 * title "Intro", artist "A" and year "1999" give "Intro (A, 1999)". Streams append their uri
	 * after a space. An empty title falls back to the bare uri with no details. A null item, or
	 * one with neither title nor uri, yields "" rather than the listening_to string.
	 */
	private String formatNowPlaying(AudioItem currentItem)
	{
		String nowPlaying;

		if (currentItem == null)
		{
			nowPlaying = "";
		}
		else
		{
			nowPlaying = currentItem.title;

			if (nowPlaying == null || nowPlaying.length() <= 0)
			{
				nowPlaying = currentItem.uri;
				if (nowPlaying == null || nowPlaying.length() <= 0)
				{
					nowPlaying = "";
				}
				else
				{
					nowPlaying = currentItem.uri;
				}
			}
			else
			{
				String artist = currentItem.artist;
				String album = currentItem.album;
				String year = currentItem.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasArtist || hasAlbum || hasYear)
				{
					// Without an artist the details start with the album: title "Intro", album "B"
					// and year "2001" give "Intro (B, 2001)"; a year alone gives "Intro (2001)".
					nowPlaying += " (";                                            // Add the available details in parentheses.

					// Format: "title (artist, album, year)"
					if (hasArtist)
					{
						nowPlaying += artist;

						if (hasAlbum)
						{
							nowPlaying += ", " + album;
						}

						if (hasYear)
						{
							nowPlaying += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						nowPlaying += album;

						if (hasYear)
						{
							nowPlaying += ", " + year;
						}
					}
					else if (hasYear)
					{
						nowPlaying += year;
					}

					nowPlaying += ")";
				}

				if (currentItem.isRemote())
				{
					if (nowPlaying.length() > 0)
					{
						nowPlaying += " ";
					}

					nowPlaying += currentItem.uri;
				}
			}
		}

		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
	}

	/**
	 * Second step of the set-as-sound flow, after write-settings access. It records the request in
	 * the pending fields, then explains and asks for external storage permission, asks directly,
	 * or, when it is already granted, maps code 1, 2 or 3 to the RingtoneManager type and calls
	 * setAsSound. The permission code doubles as the request code, so onRequestPermissionsResult
	 * can tell which sound type to set.
	 */
	private void requestSetAsSound(int permissionCode, int itemIndex)
	{
		pendingPermissionCode = permissionCode;
		pendingItemIndex = itemIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Explain why the permission is needed before asking again.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
																   Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// The positive button asks for the permission under the pending code; the negative
				// button or any other value drops the pending request.
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// Yes, confirmed, so ask the user.
								ActivityCompat.requestPermissions(Radio71269.this,
																			 new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
															 pendingPermissionCode);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingPermissionCode = -1;
								pendingItemIndex = -1;

								break;
							}
						}
					}
				};

				// Dismissing the explanation by back or an outside touch drops the request too, so
				// no stale code and index remain for a later callback.
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionCode = -1;
						pendingItemIndex = -1;
					}
				};

				String permissionRequest = getString(R.string.file_save_permission_request);

				showConfirmDialog(permissionRequest, clickListener, cancelListener);
			}
			else
			{
				// Ask the user
				ActivityCompat.requestPermissions(this,
												  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												  permissionCode);
			}
		}
		else // Permission has already been granted
		{
			// The pending fields are cleared after acting, because no asynchronous callback needs
			// them on this path.
			int soundType = 0;

			switch (permissionCode)
			{
				case 1:
					soundType = RingtoneManager.TYPE_RINGTONE;
					setAsSound(itemIndex, soundType);
					break;
				case 2:
					soundType = RingtoneManager.TYPE_NOTIFICATION;
					setAsSound(itemIndex, soundType);
					break;
				case 3:
					soundType = RingtoneManager.TYPE_ALARM;
					setAsSound(itemIndex, soundType);
					break;
				default:
					break;
			}

			pendingPermissionCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Asks Radio71269_PlaylistManager, through a start-service intent, to load the saved playlist
	 * file, passing maxAgeMilliSecs as the MAX_AGE extra. The outcome arrives as a PLAYLIST_LOADED
	 * or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver; the latter leads to
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMilliSecs)
	{
		Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71269.PlaylistManager.action.LOAD", null, this, Radio71269_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	/**
	 * Final step of a stream metadata lookup. It clears the task and pending item at once, then on
	 * the handler's thread removes the progress dialog, builds the title and Shoutcast status
	 * text, fills the track-info fields and shows the result dialog. A null or empty StreamInfo
	 * yields just the item title, an empty Shoutcast section that onPrepareDialog hides, and the
	 * item's description.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_METADATA);

					String title = "";
					String shoutcast = "";

					// The comparison is by identity, so only the shared StreamInfo.empty()
					// instance counts as no data.
					if (info != null && info != StreamInfo.empty())
					{
						// Build the description.
						String lineSep = System.getProperty("line.separator");

						// With a current song the title becomes the item title, two line
						// separators and the song; "Station" and "Song" give "Station", a blank
						// line, then "Song".
						if (info.getSongTitle().length() > 0)
						{
							title = item.title + lineSep + lineSep + info.getSongTitle();
						}
						else
						{
							title = item.title;
						}

						// Five lines joined by the line separator with none trailing: online or
						// offline from status (any non-zero value counts as online), current and
						// unique listeners, peak, maximum and bitrate.
						shoutcast += getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcast += lineSep;

						shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						shoutcast += lineSep;

						shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
						shoutcast += lineSep;

						shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
						shoutcast += lineSep;

						shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						title = item.title;
					}

					trackInfoTitle = title;
					trackInfoShoutcast = shoutcast;
					// Streams supply no artist, album or year, so those sections are blanked and
					// hidden, and the dialog starts scrolled to the top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_METADATA);

					// The label depends on whether the uri differs from lastBadHtml; the failure
					// path sets lastBadHtml to this uri before calling showTrackInfo, so failed
					// lookups log Invalid.
					Analytics.trackEvent("Radio", "Show Track Info", (isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html"));
				}
			});
		}
	}

	/**
	 * Writes the mode to both the activity's playlist and the service's, which may be separate
	 * objects, then persists its enum name so getShuffleMode and later playlist builds pick it up.
	 * The message is toasted only when non-empty; the options-menu paths pass null to stay silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}

		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
		}

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(PREFERENCE_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Same pattern as setShuffleMode, except the service is told through setRepeatMode rather than
	 * by writing its playlist. The saved name is written here, but PlaylistManagerReceiver still
	 * resets each newly loaded playlist to OFF.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(PREFERENCE_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by its which argument; the
	 * cancel listener covers dismissal without a button.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
								   DialogInterface.OnCancelListener cancelListener)
	{
		final AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message)
											.setPositiveButton(android.R.string.ok, clickListener)
											.setNegativeButton(android.R.string.cancel, clickListener)
											.setOnCancelListener(cancelListener)
												.create();

		dialog.show();
	}

	/**
	 * Shows exactly one of play and pause: pause only when isPlaying is true and the service is on
	 * this activity's playlist, so a service playing another playlist leaves this screen showing
	 * play. The buttons are looked up lazily and skipped when the layout lacks them.
	 */
	private void updatePlayerControls(boolean isPlaying)
	{
		boolean isPlayerPlaying = (isPlaying && isPlayingCurrentPlaylist());

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (isPlayerPlaying)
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
			if (isPlayerPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and the path the service
	 * builds for that name exists on disk.
	 */
	private boolean cacheFileExists(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * False for null and for the uri stored in lastBadHtml; any other uri counts as new, including
	 * one that differs only in letter case, since equals is case-sensitive.
	 */
	private boolean isNewHtml(String html)
	{
		return (html != null && html.equals(lastBadHtml) == false);
	}

	/**
	 * First step of the set-as-sound flow when the app cannot write system settings. After
	 * confirmation it opens the system write-settings screen for this package; onActivityResult
	 * with REQUEST_CHANGE_WRITE_SETTINGS then rechecks access and continues into requestSetAsSound
	 * with the pending fields stored here.
	 */
	private void requestWriteSettingsPermission(int permissionCode, int itemIndex)
	{
		pendingPermissionCode = permissionCode;
		pendingItemIndex = itemIndex;

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						// Yes, confirmed, so ask the user.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
						startActivityForResult(intent, REQUEST_CHANGE_WRITE_SETTINGS);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingPermissionCode = -1;
						pendingItemIndex = -1;
						break;
					}
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionCode = -1;
				pendingItemIndex = -1;
			}
		};

		String permissionRequest = getString(R.string.write_settings_permission_request);
		showConfirmDialog(permissionRequest, clickListener, cancelListener);
	}

	/**
	 * Hands a newly loaded or expanded playlist to the service without losing its place. If the
	 * service's playlist neither matches the activity's current one nor isSameAs the new one, the
	 * method returns and the service keeps its list. When it only isSameAs the new one, the
	 * service's current track is found in the new list and made current. Otherwise the new list is
	 * installed, taking the service's playback state when the service had a playlist. Example: the
	 * service plays item X at index 4 and the new list holds X at 2, so index 2 becomes current.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();

				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					// Carry the service's current track over to the new playlist.
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if the item there is still the service's
					// current item; otherwise the item is searched for by object, then by uri, and
					// a result of -1 leaves the new list's index unchanged.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * One Toast is reused, so a quick series of messages replaces the text instead of queueing
	 * toasts; null and empty messages are ignored.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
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

	/**
	 * A color of -1 means take the primary color of the theme's toolbar_theme; if that attribute
	 * does not resolve, the previous toolbarColor stays. The buttons and both texts are then
	 * tinted with toolbarColor, and SRC_IN keeps each icon's shape from its alpha while replacing
	 * its color.
	 */
	private void applyToolbarColor(int toolbarColor)
	{
		if (toolbarColor == -1)
		{
			int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (resId != 0)
			{
				toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
				this.toolbarColor = toolbarColor;
			}
		}
		else
		{
			this.toolbarColor = toolbarColor;
		}

		// toolbarTextColor starts as the toolbar color and becomes the theme's secondary color for
		// that toolbar color when the attribute resolves.
		toolbarTextColor = this.toolbarColor;

		int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (resId != 0)
		{
			toolbarTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), this.toolbarColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(this.toolbarColor);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(this.toolbarColor);
		}

		ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null)
		{
			stopButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists and the index is
	 * valid, then refuses live streams and, on devices without telephony, ringtones. Otherwise it
	 * starts SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
	 * Each refusal is shown as a long toast.
	 */
	private void setAsSound(int trackIndex, int whichSound)
	{
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex))
                {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        String text = getString(R.string.unable_to_set_live_stream, getSoundTypeName(whichSound));
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && whichSound == RingtoneManager.TYPE_RINGTONE)
                    {
                        // Not a phone, so show an error specific to ringtones.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setRingtoneIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", whichSound);

                        startService(setRingtoneIntent);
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
            String text = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(whichSound));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

	/**
	 * The view is looked up lazily and cached in currentTimeView; a layout without it makes this a
	 * no-op.
	 */
	private void setCurrentTime(String timeText)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Makes trackIndex current in the local playlist, then, if the adapter has an item there and
	 * the service is known, installs the playlist on the service and sends its play action with
	 * TRACK_INDEX. startService keeps the service running after onStop unbinds. trackTitleView is
	 * dropped so updatePlaybackState fetches the new now-playing text.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			trackTitleView = null;

			// If the connection was lost, the same intent rebinds, and the controls are refreshed
			// in onServiceConnected instead of here.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updatePlaybackState();
		}
	}

	/**
	 * statusText keeps the last text even when the view is missing; it is saved in the bundle and
	 * compared against no_track by the Stopped and now-playing handling.
	 */
	private void setTrackTitle(String title)
	{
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

	/**
	 * Maps the three RingtoneManager types that setAsSound receives to their display names; any
	 * other value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType)
	{
		int resId;

		switch (soundType)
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
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return getString(resId);
	}

	/**
	 * Lower-cases "Radio" and appends a suffix, giving "radio_event".
	 */
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Builds a playlist with the radio name, AUTOMATIC source, the saved shuffle mode, repeat OFF
	 * and this class as owner, stores it as the manager's current playlist, then asks the manager
	 * to fill it from the four track string arrays and save it under PLAYLIST_FILENAME. Completion
	 * arrives as PLAYLIST_EXPANDED, or an ERROR broadcast with ERROR_EXPANDING, and both stop the
	 * refresh animation started here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71269.PlaylistManager.action.EXPAND", null,
								   getApplicationContext(), Radio71269_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Radio71269/radio_playlist_17";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio71269_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", R.array.Radio71269_track_files);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio71269_track_titles);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio71269_track_descriptions);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio71269_track_types);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and later only swaps in the current playlist, then restores
	 * the saved scroll row. It also runs any pending auto-play once the service is known.
	 */
	private void updateRecyclerAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio71269));
		}
		else
		{
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrackIndex >= 0)
			{
				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so a track starts when the service is stopped, or when
				// it is paused on a different playlist; a playing service is never interrupted.
				// The index request is dropped either way.
				if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist)
				{
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			}
			else
			{
				if (!autoPlayFirst)
				{
					return;
				}

				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist)
				{
					playTrack(0);
				}
			}

			// Cleared only when playlist and service both exist; otherwise autoPlayFirst waits for
			// onServiceConnected.
			autoPlayFirst = false;
		}
	}

	/**
	 * One private file holding the mode keys, separate from getPreferences, which holds this
	 * activity's scroll row and track state.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Order of sources: the saved preference, then the activity's playlist, then the service, then
	 * SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		String savedMode = getAudioPreferences().getString(PREFERENCE_PLAYLIST_MODE, null);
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
	 * Scrolls to the row saved by saveScrollPosition, or to row 0 when none was saved.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when none is fully visible and the layout
	 * manager reports -1, plus the playlist's playback state name and current index. It runs on
	 * pause and before a refresh.
	 */
	private void saveScrollPosition()
	{
		if (layoutManager != null)
		{
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1)
			{
				firstVisible = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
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

	/**
	 * Halts the blink timer and forces the time visible, so a tick that hid it does not leave the
	 * time blank.
	 */
	private void restartBlinker()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void stopBlinker()
	{
		if (blinker != null)
		{
			blinker.start();
		}
	}

	/**
	 * Zeroes the seek bar, looked up lazily, and resets the time text to 0:00.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	/**
	 * True only when the service is known and holds a playlist that isSameAs the activity's; the
	 * receivers and button handlers use it to ignore a service busy with another playlist.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Settings.System.canWrite exists from API 23 (M); earlier versions grant write-settings
	 * access at install, so they count as able.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as no telephony,
	 * which hides the ringtone menu entry and blocks setting a ringtone.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expanding the refresh item's action view shows the progress indicator; the flag is set only
	 * when the menu item does not exist yet.
	 */
	private void startRefreshAnimation()
	{
		boolean startLater;

		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startLater = false;
		}
		else
		{
			// The menu isn't ready yet, so start once it has been created.
			startLater = true;
		}

		startProgressWhenReady = startLater;
	}

	/**
	 * Collapses the action view and cancels any deferred start.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Refreshes title, time and buttons from the service, doing nothing unless the service plays
	 * this activity's playlist. The title is fetched only while trackTitleView is null, which
	 * playTrack and onStop arrange by clearing it.
	 */
	private void updatePlaybackState()
	{
		if (audioService != null && isPlayingCurrentPlaylist())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");

				if (audioService.isPlaying() && currentTimeView != null)
				{
					// Removing before reposting keeps a single copy of progressUpdater scheduled
					// however often this runs.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
			else
			{
				setCurrentTime("0:00");
			}

			updatePlayerControls(audioService.isPlaying());
		}
	}

	/**
	 * The intent carries only the file name, so the playlist to save is published as the manager's
	 * current playlist first. The PLAYLIST_SAVED broadcast that follows needs no action.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71269.PlaylistManager.action.SAVE", null, this,
								   Radio71269_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio71269_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Negative positions are ignored; any other position plays that row and logs a Play event.
	 */
	@Override
	public void onTrackClick(int position)
	{
		if (position < 0)
		{
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();

		Analytics.trackEvent("Radio", "Play", "Radio71269");
	}

	/**
	 * Each entry uses the row position as its item id and a group number as its action: 6 track
	 * info, 1 ringtone, 2 notification, 3 alarm, 4 share, which onContextItemSelected switches on.
	 * The ringtone entry also needs telephony, and an invalid position leaves the menu empty.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Back from the write-settings screen: with access granted, the stored request continues into
	 * the storage permission step; without it, the request is discarded. Every result also reaches
	 * the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_CHANGE_WRITE_SETTINGS:
				if (canWriteSettings())
				{
					if (pendingPermissionCode != -1 && pendingItemIndex != -1)
					{
						requestSetAsSound(pendingPermissionCode, pendingItemIndex);
					}
				}
				else
				{
					pendingPermissionCode = -1;
					pendingItemIndex = -1;
				}
				break;
			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play always installs this activity's playlist on the service and starts its current index,
	 * or 0 without a playlist; pause and stop just send the service's action. Previous and next go
	 * through the service only when it plays this playlist; otherwise they move the local current
	 * index and redraw the list. Shuffle toggles, and repeat cycles from off to one track to all
	 * tracks and back to off, a null mode counting as off.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			Intent intent;
			int viewId = view.getId();
			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();

					Analytics.trackEvent("Radio", "Play", "Radio71269");
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.prev)
			{
				if (isPlayingCurrentPlaylist())
				{
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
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
			else if (viewId == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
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
			else if (viewId == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				switch (repeatMode)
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
	}

	/**
	 * Dispatches on the group id, with the item id as the track position. Ids of -1 and unknown
	 * groups go to the superclass; every handled group returns true, even when its preconditions
	 * fail and nothing happens.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		if (id != -1)
		{
			int groupId = item.getGroupId();

			switch (groupId)
			{
				case 6:
				{
					if (playlist != null)
					{
						final AudioItem currentItem = playlist.getItem(id);
						if (currentItem != null)
						{
							pendingTrackItem = currentItem;
							showDialog(DIALOG_GETTING_METADATA);
						}
					}

					break;
				}
				// Set-as-sound groups 1 to 3 first need write-settings access, then storage
				// permission; the group number is reused as the permission code through both
				// steps.
				case 1:
				{
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
						{
							requestSetAsSound(1, id);
						}
						else
						{
							requestWriteSettingsPermission(1, id);
						}
					}
					break;
				}
				case 2:
				{
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							requestSetAsSound(2, id);
						}
						else
						{
							requestWriteSettingsPermission(2, id);
						}
					}
					break;
				}
				case 3:
				{
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							requestSetAsSound(3, id);
						}
						else
						{
							requestWriteSettingsPermission(3, id);
						}
					}
					break;
				}
				// The share text comes from formatNowPlaying, falling back to the listening_to
				// string with the app name; the send intent is started only when an item was
				// found.
				case 4:
				{
					if (shareEnabled)
					{
						Intent i = null;

						if (playlist != null)
						{
							AudioItem currentItem = playlist.getItem(id);
							if (currentItem != null)
							{
								String nowPlaying = formatNowPlaying(currentItem);
								if (nowPlaying.length() == 0)
								{
									nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
								}

								i = new Intent(Intent.ACTION_SEND);
								i.setType("text/plain");
								i.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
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

						if (i != null)
						{
							startActivity(i);
						}
					}

					break;
				}
				// Builds a PendingIntent for AudioService's PLAY action carrying the track index,
				// player type, playlist id, manager action prefix, optional title and a second
				// PendingIntent that reloads the saved playlist, and gives it to the cache service
				// as the autoplay intent of the download. Live streams and items that are not
				// downloadable are skipped.
				case 11: 		// Download and play
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLiveStream() == false)
						{
							// PendingIntents with equal intents and the same request code are
							// matched and reused with their old extras, so each PendingIntent here
							// gets a fresh code to keep its own track index.
							int requestCode = RequestCodes.next();

							Playlist activePlaylist = playlist;
							String title = audioItem.title;

							Intent playIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", id);
							playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);

							if (activePlaylist != null)
							{
								playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", activePlaylist.id);
							}

							playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX", Radio71269_PlaylistManager.getActionPrefix());

							if (title != null && title.isEmpty() == false)
							{
								playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", title);
							}

							Intent loadIntent = Radio71269_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
							playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT",
												PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (pendingIntent != null)
							{
								// A bound cache service is called directly; otherwise a DOWNLOAD
								// start intent carries the same uri, the autoplay flag and the
								// PendingIntent.
								if (audioCacheService != null)
								{
									audioCacheService.download(audioItem.uri, false, true, pendingIntent);
								}
								else
								{
									Intent intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", pendingIntent);

									startService(intent);
								}

								getEventName();
								getActivityTitleForAnalytics();

								Analytics.trackEvent("Radio", "Play", "Radio71269");
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}

					break;
				}
				case 12: 		// Download
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLiveStream() == false)
						{
							if (audioCacheService != null)
							{
								audioCacheService.downloadFile(audioItem.uri);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}

					break;
				}
				// Cancelling a download needs the bound cache service; without it nothing happens.
				case 13:
				{
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}

					break;
				}
				case 14:
				case 15:
				{
					playTrack(id);

					getEventName();
					getActivityTitleForAnalytics();

					Analytics.trackEvent("Radio", "Play", "Radio71269");
					break;
				}
				// Pause and stop act only when the service is on this playlist and the row is its
				// current track, so they cannot halt some other track.
				case 16: 			// Pause
				{
					boolean isCurrentPlaylist = (audioService != null &&
												 playlist != null &&
												 playlist.isSameAs(audioService.getPlaylist()) &&
												 playlist.isCurrentIndex(id));

					if (isCurrentPlaylist)
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case 17: 			// Stop
				{
					boolean isCurrentPlaylist = (audioService != null &&
												 playlist != null &&
												 playlist.isSameAs(audioService.getPlaylist()) &&
												 playlist.isCurrentIndex(id));

					if (isCurrentPlaylist)
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				// The current track is stopped first and then its saved progress set to 0; for any
				// other row only the progress is reset, which needs the bound cache service. The
				// list is redrawn only when something was reset.
				case 18: 			// Reset progress
				{
					if (audioService != null && playlist != null)
					{
						boolean isCurrentPlaylist = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id));

						boolean reset = false;

						if (isCurrentPlaylist)
						{
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.stopPlayback();

							if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getUri(id), 0);
							}

							reset = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(id), 0);

							reset = true;
						}

						if (reset)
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
				case 19: 			// Delete download
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(id);

						if (audioItem != null)
						{
							if (audioCacheService == null)
							{
								Intent intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
							else
							{
								audioCacheService.deleteFile(audioItem.uri);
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
		}
		else
		{
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Inflates the control bar into the music_controls stub, wires the buttons and the list,
	 * restores dialog and refresh state from the bundle, then obtains a playlist: built straight
	 * from resources when not expandable, or loaded through the manager, whose broadcast installs
	 * it later. If the manager is already loading or expanding, only the flags and the refresh
	 * animation are set, and the pending result is awaited.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio71269_activity_title);

		ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);

		if (controlStub != null)
		{
			controlStub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated view keeps the id given in its own layout.
			controlStub.setInflatedId(View.NO_ID);
			View sc = controlStub.inflate();
			if (sc == null)
			{
				controlStub.setVisibility(View.GONE);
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

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeId == -1)
		{
			themeId = AppUtils.getThemeId(this);
		}

		boolean hadActivityState = false;

		// If this activity is being restored from an orientation change or
		// other configuration change.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(PREFERENCE_SHOWING_TRACK_INFO);
			// A reopened info dialog or a lookup in progress sets hadActivityState, which makes
			// the playlist load below pass a max age of 0.
			hadActivityState = showingTrackInfo;

			lastBadHtml = savedInstanceState.getString(PREFERENCE_LAST_BAD_7_HTML);
			pendingTrackItem = savedInstanceState.getParcelable(PREFERENCE_GETTING_TRACK_INFO);
			if (pendingTrackItem != null)
			{
				hadActivityState = true;
			}

			trackInfoTitle = savedInstanceState.getString(PREFERENCE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(PREFERENCE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(PREFERENCE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(PREFERENCE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(PREFERENCE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(PREFERENCE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(PREFERENCE_TRACK_INFO_SCROLLY, 0);

			statusText = savedInstanceState.getString(PREFERENCE_STATUS_TEXT);
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(PREFERENCE_START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(PREFERENCE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PREFERENCE_PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// Auto-play is taken only on a fresh start, so a rotation does not restart the
			// requested track.
			autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		if (Radio71269_PlaylistManager.isLoadingOrExpanding(this) == false)
		{
			// No playlist yet, so load a new one.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio71269_track_types, R.array.Radio71269_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// One day is 24 times 3600 times 1000, that is 86,400,000 ms; with restored dialog
				// state 0 is passed instead.
				long maxAgeMilliSecs = (showingTrackInfo || hadActivityState) ? 0 : (24L * 3600L * 1000L);
				loadPlaylist(maxAgeMilliSecs);
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Radio71269/radio_playlist_17";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio71269_track_files,
																				R.array.Radio71269_track_titles,
																				R.array.Radio71269_track_descriptions,
																				R.array.Radio71269_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				updateRecyclerAdapter();
			}
		}
		else
		{
			// On a fresh start during a manager job the flags are recomputed from the resources;
			// after a rotation they came from the bundle.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio71269_track_types, R.array.Radio71269_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio71269_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		final Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (d != null)
		{
			displayRotation = d.getRotation();
		}

		// -1 makes applyToolbarColor take the color from the theme until onToolbarSwatchReady
		// supplies one.
		applyToolbarColor(-1);
	}

	/**
	 * Creates each managed dialog once; onPrepareDialog fills the contents before every show. The
	 * info dialog's view is kept in trackInfoView for that filling and for saving its scroll
	 * offset.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		LayoutInflater factory;
		switch (id)
		{
			case DIALOG_SHOW_METADATA:
			{
				factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
											.setView(trackInfoView)
											.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
											{
												@Override
												public void onClick(DialogInterface dialog, int which)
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
											})
											.create();
				break;
			}
			case DIALOG_GETTING_METADATA:
			{
				dialog = new ProgressDialog(this);

				((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);

				((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the spinner cancels the lookup task with true and forgets the
						// item; with no task it does nothing more.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;

							removeDialog(DIALOG_GETTING_METADATA);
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

	/**
	 * The share item is pinned to the action bar with its icon when enabled and removed otherwise.
	 * The refresh item is kept only while needRefreshAction is set, and a refresh animation
	 * requested before the menu existed starts now that the item is available.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareActionEnabled)
		{
			final MenuItem item = menu.findItem(R.id.share);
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
		// Cancels any metadata lookup and drops the item and service references before the
		// activity goes away.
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
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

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
				// The scroll row is saved before the list is replaced by the expanded one.
				saveScrollPosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				Analytics.trackEvent("Radio", "Refresh", "Radio71269");
				Analytics.trackEvent("Radio", "Refresh", null);

				handled = true;
				break;
			}
			case R.id.share:
			{
				String nowPlaying = "";
				// The service's text is used unless it is empty or the no_track placeholder, and a
				// remote current item adds its uri after a space. Without a service track, the
				// local current item is formatted instead, and an empty result falls back to the
				// app name.
				if (audioService != null && audioService.hasTrack())
				{
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 && nowPlayingText.equals(getString(R.string.no_track)) == false)
					{
						nowPlaying = getString(R.string.listening_to, nowPlayingText);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (nowPlaying.length() > 0)
						{
							nowPlaying += " ";
						}
						nowPlaying += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem currentItem = playlist.getCurrentItem();
					nowPlaying = formatNowPlaying(currentItem);
				}

				if (nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
				}

				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
				startActivity(i);

				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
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
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				handled = true;
				break;
			}

			default:
			{
				// Do nothing.
				break;
			}
		}

		return (handled || super.onOptionsItemSelected(item));
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Saving here keeps the scroll row and current track even if the process is ended after
		// the pause.
		saveScrollPosition();

		retainedInstance = false;
	}

	/**
	 * For SHOW_METADATA it fills each section from the trackInfo fields, showing heading, line and
	 * text together only when the field is non-empty; an empty title shows track_has_no_title. For
	 * GETTING_METADATA it starts the lookup for pendingTrackItem: a stream status query, an asset
	 * metadata read or a uri metadata read, each ending in SHOW_METADATA or in removal of the
	 * spinner.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_SHOW_METADATA:
			{
				if (showingTrackInfo && trackInfoView != null)
				{
					// Display the title.
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						String title = trackInfoTitle;
						if (title == null || title.length() <= 0)
						{
							title = getString(R.string.track_has_no_title);
						}

						textView.setText(title);
					}

					// Display the artist.
					View artistHeadingLayout = trackInfoView.findViewById(R.id.artist_heading);
					View artistHeadingLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeadingLayout != null)
						{
							artistHeadingLayout.setVisibility(View.VISIBLE);
						}
						if (artistHeadingLine != null)
						{
							artistHeadingLine.setVisibility(View.VISIBLE);
						}
						if (artistView != null)
						{
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeadingLayout != null)
						{
							artistHeadingLayout.setVisibility(View.GONE);
						}
						if (artistHeadingLine != null)
						{
							artistHeadingLine.setVisibility(View.GONE);
						}
						if (artistView != null)
						{
							artistView.setVisibility(View.GONE);
						}
					}

					// Display the album.
					View albumHeadingLayout = trackInfoView.findViewById(R.id.album_heading);
					View albumHeadingLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeadingLayout != null)
						{
							albumHeadingLayout.setVisibility(View.VISIBLE);
						}
						if (albumHeadingLine != null)
						{
							albumHeadingLine.setVisibility(View.VISIBLE);
						}
						if (albumView != null)
						{
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeadingLayout != null)
						{
							albumHeadingLayout.setVisibility(View.GONE);
						}
						if (albumHeadingLine != null)
						{
							albumHeadingLine.setVisibility(View.GONE);
						}
						if (albumView != null)
						{
							albumView.setVisibility(View.GONE);
						}
					}

					// Display the year.
					View yearHeadingLayout = trackInfoView.findViewById(R.id.year_heading);
					View yearHeadingLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeadingLayout != null)
						{
							yearHeadingLayout.setVisibility(View.VISIBLE);
						}
						if (yearHeadingLine != null)
						{
							yearHeadingLine.setVisibility(View.VISIBLE);
						}
						if (yearView != null)
						{
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeadingLayout != null)
						{
							yearHeadingLayout.setVisibility(View.GONE);
						}
						if (yearHeadingLine != null)
						{
							yearHeadingLine.setVisibility(View.GONE);
						}
						if (yearView != null)
						{
							yearView.setVisibility(View.GONE);
						}
					}

					// Display the Shoutcast information.
					View shoutcastHeadingLayout = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastHeadingLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeadingLayout != null)
						{
							shoutcastHeadingLayout.setVisibility(View.VISIBLE);
						}
						if (shoutcastHeadingLine != null)
						{
							shoutcastHeadingLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastView != null)
						{
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeadingLayout != null)
						{
							shoutcastHeadingLayout.setVisibility(View.GONE);
						}
						if (shoutcastHeadingLine != null)
						{
							shoutcastHeadingLine.setVisibility(View.GONE);
						}
						if (shoutcastView != null)
						{
							shoutcastView.setVisibility(View.GONE);
						}
					}

					// Display the description.
					View descriptionHeadingLayout = trackInfoView.findViewById(R.id.description_heading);
					View descriptionHeadingLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeadingLayout != null)
						{
							descriptionHeadingLayout.setVisibility(View.VISIBLE);
						}
						if (descriptionHeadingLine != null)
						{
							descriptionHeadingLine.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null)
						{
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The saved scroll offset is applied through post rather than at
								// once, so it runs after the text set above is in place.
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
						if (descriptionHeadingLayout != null)
						{
							descriptionHeadingLayout.setVisibility(View.GONE);
						}
						if (descriptionHeadingLine != null)
						{
							descriptionHeadingLine.setVisibility(View.GONE);
						}
						if (descriptionView != null)
						{
							descriptionView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case DIALOG_GETTING_METADATA:
			{
				final AudioItem currentTrackItem = pendingTrackItem;

				if (currentTrackItem != null)
				{
					// A stream that failed before skips the network and shows the title-only
					// dialog.
					if (currentTrackItem.type.isLiveStream())
					{
						// Stream item, so ask for the stream's status unless it failed before.
						if (isNewHtml(currentTrackItem.uri))
						{
							pendingTrackItem = currentTrackItem;

							// Turns the single onTrackInfo callback into success and failure paths
							// by comparing with the shared empty StreamInfo.
							final TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
							{
								@Override
								public void onTrackInfo(StreamInfo info)
								{
									// A lookup that failed delivers the empty StreamInfo.
									if (info == StreamInfo.empty())
									{
										onStreamInfoFailed(null);
									}
									else
									{
										onStreamInfoCompleted(info);
									}
								}

								public void onStreamInfoCompleted(StreamInfo info)
								{
									showTrackInfo(currentTrackItem, info);
								}

								public void onStreamInfoFailed(Exception e)
								{
									// Remember the failing address so it is not queried again.
									lastBadHtml = currentTrackItem.uri;
									showTrackInfo(currentTrackItem, StreamInfo.empty());
								}
							};

							ShoutcastInfoTask streamTask = new ShoutcastInfoTask(callback);
							trackInfoTask = streamTask;
							streamTask.execute(currentTrackItem.uri);
						}
						else
						{
							showTrackInfo(currentTrackItem, StreamInfo.empty());
						}
					}
					else
					{
						pendingTrackItem = currentTrackItem;

						final TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfo(StreamInfo info)
							{
								// A lookup that failed delivers the empty StreamInfo.
								if (info == StreamInfo.empty())
								{
									onFailed(null);
								}
								else
								{
									onSuccess(info);
								}
							}

							// Album, artist and year come from the lookup, title and description
							// from the item; the dialog switch is posted to the handler so it runs
							// on that thread.
							public void onSuccess(StreamInfo info)
							{
								trackInfoTitle = currentTrackItem.title;
								trackInfoDescription = currentTrackItem.description;

								if (info != null)
								{
									trackInfoAlbum = info.album;
									trackInfoArtist = info.artist;
									trackInfoYear = info.year;

									pendingTrackItem = null;
									trackInfoTask = null;

									if (handler != null)
									{
										handler.post(new Runnable()
										{
											@Override
											public void run()
											{
												removeDialog(DIALOG_GETTING_METADATA);
												showingTrackInfo = true;
												showDialog(DIALOG_SHOW_METADATA);
											}
										});
									}
								}
							}

							public void onFailed(Exception e)
							{
								trackInfoTask = null;
								pendingTrackItem = null;

								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(DIALOG_GETTING_METADATA);
										}
									});
								}
							}
						};

						// Get the metadata from a file.
						if (currentTrackItem.isAsset())
						{
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							trackInfoTask = assetTask;

							try
							{
								String path = currentTrackItem.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Assets sit under the playlist folder when one is set: folder
								// "tracks" with uri "a.mp3" opens "tracks/a.mp3". openFd throws an
								// IOException for a missing or compressed asset, and the catch
								// below then closes the spinner.
								if (folder != null && ("".equals(folder) == false))
								{
									path = folder + "/" + path;
								}
								assetTask.execute(getAssets().openFd(path));
							}
							catch (IOException e)
							{
								e.printStackTrace();

								trackInfoTask = null;
								pendingTrackItem = null;

								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(DIALOG_GETTING_METADATA);
										}
									});
								}
							}
						}
						else
						{
							StreamInfoTask fileTask = new StreamInfoTask(callback);
							trackInfoTask = fileTask;
							fileTask.execute(currentTrackItem.uri);
						}
					}
				}
				else
				{
					// With no pending item the spinner is closed and the error is logged.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_GETTING_METADATA);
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
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 come from requestSetAsSound; when the first result is granted, the pending row
	 * is set as ringtone, notification or alarm sound. An empty result array means the prompt was
	 * cancelled. The pending fields are cleared whatever the code.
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
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Manager broadcasts are not received while stopped, so the status is checked on return: an
	 * EXPANDED list is expanded again and a SAVED one reloaded with a one-day max age; 86,400,000
	 * fits in an int.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Radio71269_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				// NOTE: expandPlaylist will handle setting the adapter.
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(24 * 3600 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Always call the superclass so it can restore the view hierarchy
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
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live dialog only while it shows; otherwise it is not
	 * written and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(outState);

		// Saving the item lets onCreate treat the restart as having dialog state and lets the
		// restored spinner run the lookup again.
		if (pendingTrackItem != null)
		{
			outState.putParcelable(PREFERENCE_GETTING_TRACK_INFO, pendingTrackItem);
		}

		outState.putString(PREFERENCE_LAST_BAD_7_HTML, lastBadHtml);

		outState.putBoolean(PREFERENCE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(PREFERENCE_TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}

		outState.putString(PREFERENCE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(PREFERENCE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(PREFERENCE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(PREFERENCE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(PREFERENCE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(PREFERENCE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(PREFERENCE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(PREFERENCE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PREFERENCE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		outState.putString(PREFERENCE_STATUS_TEXT, statusText);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio71269_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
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
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Binds to AudioService with a START intent unless a bind is done or pending, and registers
	 * the three local receivers; onStop undoes both, so service broadcasts update this screen only
	 * between onStart and onStop. It ends by refreshing the controls if the service is already
	 * connected.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (serviceBound == false && bindRequested == false)
		{
			bindRequested = true;

			Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);

			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app385832.Radio71269.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev396765.app385832.Radio71269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev396765.app385832.Radio71269.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev396765.app385832.Radio71269.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev396765.app385832.Radio71269.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		updatePlaybackState();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds, unregisters the receivers, halts the blinker and progress polling,
	 * drops cached views so they are looked up again, and stops the refresh animation.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable && Radio71269_PlaylistManager.isSavingOrExpanding(this) == false)
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || bindRequested)
		{
			// Unbinding also covers a bind still pending; a service started with startService
			// keeps running.
			unbindService(serviceConnection);
			serviceBound = false;

			// Clear the bind request, but leave the service running.
			bindRequested = false;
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

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (blinker != null)
		{
			blinker.stop();
		}

		if (currentTimeView != null)
		{
			currentTimeView.setVisibility(View.VISIBLE);
			currentTimeView.removeCallbacks(progressUpdater);
		}

		if (seekBar != null)
		{
			seekBar.removeCallbacks(progressUpdater);
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * A swatch of -1 means none; otherwise it becomes the control bar's background. The toolbar
	 * color is then applied to the controls in the same way as in onCreate.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int toolbarColor)
	{
		if (swatchColor != -1)
		{
			toolbarSwatchColor = swatchColor;

			// Apply to the media controls.
			LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlLayout != null)
			{
				controlLayout.setBackgroundColor(toolbarSwatchColor);
			}
		}

		applyToolbarColor(toolbarColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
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
	 * Handles the playlist manager's broadcasts: a loaded or expanded playlist replaces the
	 * activity's, goes to the service and the adapter, and expansion or its error stops the
	 * refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev396765.app385832.Radio71269.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced: true when the service has no playlist or
				// holds the old one, so the new list should follow it into the service.
				boolean isCurrentPlaylist = (audioService != null &&
											 (audioService.getPlaylist() == null ||
											  audioService.getPlaylist().isSameAs(playlist)) ? true : false);

				Playlist newPlaylist;
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				newPlaylist = Radio71269_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					// A loaded list always starts with repeat off and the saved shuffle mode.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updateRecyclerAdapter();

					// The loaded list is saved back through the manager right away.
					savePlaylist();

					if (isCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackState();

					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						stopBlinker();
					}
				}
			}
			else if ("com.mivorio.dev396765.app385832.Radio71269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Since there is no saved playlist file, we need to expand one from the resources.
				expandPlaylist();
			}
			else if ("com.mivorio.dev396765.app385832.Radio71269.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isCurrentPlaylist = (audioService != null &&
											 (audioService.getPlaylist() == null ||
											  audioService.getPlaylist().isSameAs(playlist)) ? true : false);

				Playlist newPlaylist;
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				newPlaylist = Radio71269_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updateRecyclerAdapter();

					if (isCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// NOTE: We do not need to save the new expanded list. The playlist manager
					// has already done that for us.
				}

				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev396765.app385832.Radio71269.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{

			}
			else if ("com.mivorio.dev396765.app385832.Radio71269.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// STATUS holds a PlaylistStatus name, and valueOf throws for any other string.
				// Only ERROR_EXPANDING is acted on, to stop the animation begun by expandPlaylist.
				final String status = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus)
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Mirrors AudioService broadcasts in the controls, ignoring every one while the service is on
	 * another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (isPlayingCurrentPlaylist() == false)
			{
				return;
			}

			if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
				intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
				// STATE must name a PlaybackState constant; valueOf throws otherwise.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state)
				{
					// Preparing shows the service's title and the pause button, resets the time to
					// 0:00 and forces it visible.
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayerControls(true);
						restartBlinker();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");

						break;
					}
					// Stopped resets progress, shows play and clears the title unless it already
					// reads no_track.
					case Stopped:
					{
						resetProgress();
						updatePlayerControls(false);
						restartBlinker();

						if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
						{
							setTrackTitle("");
						}
						break;
					}
					case Playing:
					{
						updatePlaybackState();
						updatePlayerControls(true);
						restartBlinker();

						break;
					}
					case Paused:
					{
						updatePlayerControls(false);
						stopBlinker();

						break;
					}
					default:
					{
						break;
					}
				}

				// Every state change redraws the list so the rows can show the new state.
				RecyclerView.Adapter audioListAdapter = recyclerView.getAdapter();
				if (audioListAdapter != null)
				{
					audioListAdapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// SEEK_POSITION is 0 when the extra is absent.
					int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Empty text becomes no_track; while the service is stopped, any other text
				// becomes an empty title unless the current title is no_track.
				String nowPlaying = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
				if (nowPlaying == null || nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					// Since we are stopped, the only text we should show is the status text.
					if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
					{
						nowPlaying = "";
					}
				}

				setTrackTitle(nowPlaying);
			}
			else if ("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");

				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Background pass that reconciles AudioCacheService's records for every playlist row with the
	 * files on disk and with the service's playback, reading owner's fields from the worker
	 * thread. doInBackground returns whether any record changed, and onPostExecute then redraws
	 * the list. The loops end early once the task is cancelled, which onStop does.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio71269 owner;

		@Override
		protected Object doInBackground(Object[] params)
		{
			Playlist ownerPlaylist = owner.playlist;
			boolean changed = false;

			if (ownerPlaylist != null && owner.audioCacheService != null)
			{
				// isWifi comes from NetworkState.isStorageReadable and gates the file checks;
				// isConnected gates starting queued downloads.
				boolean isWifi = NetworkState.isStorageReadable();
				boolean isConnected = NetworkState.isConnected();

				if (owner.audioService != null)
				{
					boolean isCurrentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// When the service is on another playlist, currentItem is AudioItem.empty(),
					// and the mirroring step further down only runs for rows of the current
					// playlist.
					AudioItem currentItem = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

					int size = owner.playlist.size();

					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							boolean isSame = audioItem.isSameAs(currentItem);

							if (owner.audioCacheService.isDownloaded(uri))
							{
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
								// A record flagged downloaded keeps the flag only if isWifi is
								// true and its file exists; a record in DOWNLOADED state without
								// the flag gains it under the same test, or falls back to NONE.
								if (cacheItem.downloaded)
								{
									if (!(isWifi && owner.cacheFileExists(cacheItem.fileName)))
									{
										owner.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (isWifi && owner.cacheFileExists(cacheItem.fileName))
									{
										owner.audioCacheService.setDownloaded(uri, true);
									}
									else
									{
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								// state is read from the record fetched before the updates above,
								// not from the service again.
								CacheItem.CacheState state = cacheItem.state;

								// Queued rows start downloading when connected; rows marked
								// PLAYING or STREAMING that are not the service's current item
								// become STOPPED.
								if (isConnected && state == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable() && audioItem.type.isLiveStream() == false)
									{
										owner.audioCacheService.downloadFile(audioItem.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										 && (!isCurrentPlaylist || !isSame))
								{
									// The item is no longer the one being played.
									owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// Mirror the service's playback state on the current item.
							if (isCurrentPlaylist && isSame)
							{
								// The current row mirrors the service: STREAMING or PLAYING while
								// playing, PAUSED while paused; in any other state continue leaves
								// the row as it is.
								CacheItem.CacheState playState;

								if (owner.audioService.isPlaying())
								{
									if (owner.audioService.isStreaming())
									{
										playState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										playState = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									if (!owner.audioService.isPaused())
									{
										continue;
									}

									playState = CacheItem.CacheState.PAUSED;
								}

								owner.audioCacheService.setStatus(uri, playState);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without the service only the downloaded flags are reconciled, by the same
					// tests as above; rows already consistent leave through continue, so they do
					// not set changed.
					int size = owner.playlist.size();

					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							if (owner.audioCacheService.isDownloaded(uri))
							{
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded)
								{
									if (isWifi && owner.cacheFileExists(cacheItem.fileName))
									{
										continue;
									}

									owner.audioCacheService.setDownloaded(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}

									if (isWifi && owner.cacheFileExists(cacheItem.fileName))
									{
										owner.audioCacheService.setDownloaded(uri, true);
									}
									else
									{
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}

								changed = true;
							}
						}
					}
				}
			}

			return Boolean.valueOf(changed);
		}

		/**
		 * Runs on the main thread and redraws only when the task was not cancelled and a record
		 * changed.
		 */
		@Override
		protected void onPostExecute(Object result)
		{
			if (!isCancelled() && result != null)
			{
				Boolean changed = (Boolean) result;
				if (changed.booleanValue())
				{
					if (owner.recyclerView != null)
					{
						RecyclerView.Adapter audioListAdapter = owner.recyclerView.getAdapter();
						if (audioListAdapter != null)
						{
							audioListAdapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}
}
