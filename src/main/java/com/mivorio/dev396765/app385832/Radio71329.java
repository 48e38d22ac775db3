/*
 * Drives a screen that lists radio tracks in a RecyclerView through TrackListAdapter and controls
 * playback by sending start-service intents to a bound AudioService. The playlist is either built
 * straight from resource arrays or loaded and expanded by Radio71329_PlaylistManager, whose
 * results come back as local broadcasts that PlaylistManagerReceiver hands on to the service while
 * keeping its current track. AudioServiceReceiver turns service broadcasts into title, time, seek
 * bar and play/pause button updates. Binding and receiver registration happen in onStart and are
 * undone in onStop, so every path that needs the service checks audioService for null first.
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
 * Also serves as the adapter's track-click and context-menu listener, so row taps arrive in
 * onTrackClick and long presses in onCreateTrackContextMenu.
 */
public class Radio71329 extends MivorioActivity implements
		View.OnClickListener,
		TrackListAdapter.TrackClickListener,
		TrackListAdapter.ContextMenuListener
{
	/**
	 * Managed dialog ids. Showing DIALOG_GETTING_TRACK_INFO starts the lookup in onPrepareDialog,
	 * and its result opens DIALOG_SHOW_TRACK_INFO.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult; it is
	 * distinct from the permission request codes 1 to 3 that requestRingtoneSet uses.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	private static boolean initialized = true;
	/**
	 * One checker shared by every instance; isParentReachable asks it about the "material" parent.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * -1 means not read yet; onCreate fills it from AppUtils, and the share paths pass it when
	 * they fall back to the app name.
	 */
	int themeId = -1;

	private LocalBroadcastManager broadcastManager;
	private int toolbarColor;

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private CacheSyncTask cacheSyncTask;
	private TrackInfoTask cacheClient;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * trackInfoView is the inflated content of the info dialog; the trackInfo fields below hold
	 * its text so the dialog can be refilled after the activity is recreated.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem selectedItem;
	TrackInfoTask infoTask;
	/**
	 * URI of the last live stream whose lookup gave no result. isNotLastBad compares against it to
	 * skip a new network lookup for the same stream. Declared volatile, so a write from the lookup
	 * callback is visible on other threads.
	 */
	volatile String lastBad7Html;
	/**
	 * A ringtone request waiting on a permission answer: type 1 is ringtone, 2 notification and 3
	 * alarm, the same numbers as the context menu groups, and -1 in both fields means nothing is
	 * pending.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;
	private String statusText;
	private Toast toast = null;
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * serviceBound is set only in onServiceConnected; bindRequested is set as soon as bindService
	 * is called. onStart and playTrack check these so a second bind is not issued while one is
	 * pending, and onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean cacheBound = false;

	private Playlist playlist;
	private boolean playlistExpandable;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed once, by
	 * whichever of onServiceConnected or refreshTrackList first sees both a playlist and a
	 * service.
	 */
	private int autoPlayTrack = -1;

	private boolean pendingFirstPlay;

	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;

	/**
	 * The menu's refresh action; it stays null until onCreateOptionsMenu keeps it, and is null
	 * whenever the menu removes it.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a refresh animation requested before refreshItem existed, so onCreateOptionsMenu can
	 * start it once the item is there; it is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the options menu keeps the refresh item; onCreate sets it for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * Switches for the context menu entries. When one is off, onCreateTrackContextMenu leaves its
	 * item out and onContextItemSelected ignores that group.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean contextShareEnabled = true;
	private boolean optionsShareEnabled = true;

	/**
	 * Flipped by each blink tick to alternate the time text between visible and invisible.
	 */
	private boolean timerToggle = false;
	private final Handler handler = new Handler();
	private int rotation = -1;

	/**
	 * Set while the framework asks for a retained instance and reset in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * True while the info dialog is meant to be visible. The dialog's OK and cancel clear it,
	 * onSaveInstanceState stores it, and onPrepareDialog fills the view only while it is set.
	 */
	boolean showingTrackInfo;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;

	private SeekBar seekBar;
	private TextView timeCurrentView;
	/**
	 * Blinks the elapsed-time text while playback is paused. It is started on the Paused state and
	 * when the service connects in a paused state; other states and onStop stop it and make the
	 * text visible again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	                                               {
		                                               @Override
		                                               public final void run()
		                                               {
			                                               // With timerToggle false a tick hides the text, with
			                                               // true it shows it, and the flag then flips, so
			                                               // consecutive ticks alternate.
			                                               if (Radio71329.this.timeCurrentView != null)
			                                               {
				                                               Radio71329.this.timeCurrentView.setVisibility(
						                                               Radio71329.this.timerToggle ? View.VISIBLE : View.INVISIBLE);
				                                               Radio71329.this.timerToggle = !Radio71329.this.timerToggle;
			                                               }
		                                               }
	                                               }
	);

	/**
	 * Builds the share text for one item: the title, then whichever of album, artist and year are
	 * present in parentheses joined by commas, then the URI for remote items. Example: title Song,
	 * artist Band, year 1999 and a local item give "Song (Band, 1999)", which is passed into the
	 * listening_to string.
	 */
	private String getNowPlayingText(AudioItem item)
	{
		String mediaText = "";
		if (item != null)
		{
			mediaText = item.title;
			// Without a title the text is the URI alone; metadata and the remote-URI suffix are
			// added only when a title exists.
			if (mediaText == null || mediaText.length() <= 0)
			{
				mediaText = item.uri;
				if (mediaText != null && mediaText.length() > 0)
				{
					mediaText = item.uri;
				} else
					mediaText = "";
			} else
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The parentheses appear only if at least one part is present, and a missing album
				// or artist never leaves a stray comma: album-less Band and 1999 give "(Band,
				// 1999)".
				if (hasAlbum || hasArtist || hasYear)
				{
					mediaText = mediaText + " (";
					if (hasAlbum)
					{
						mediaText = mediaText + album;
						if (hasArtist)
						{
							mediaText = mediaText + ", " + artist;
						}
						if (hasYear)
						{
							mediaText = mediaText + ", " + year;
						}
					} else
					{
						if (hasArtist)
						{
							mediaText = mediaText + artist;
							if (hasYear)
							{
								mediaText = mediaText + ", " + year;
							}
						} else
						{
							if (hasYear)
							{
								mediaText = mediaText + year;
							}
						}
					}
					mediaText = mediaText + ")";
				}
				// Remote items get their URI after a space, so a share shows where the stream
				// comes from.
				if (item.isRemote())
				{
					if (mediaText.length() > 0)
					{
						mediaText = mediaText + " ";
					}
					mediaText = mediaText + item.uri;
				}
			}
		}
		// A null item, or one with neither title nor URI, yields an empty text.
		return mediaText.length() > 0 ? getString(com.mivorio.dev396765.app385832.R.string.listening_to, mediaText) : "";
	}

	/**
	 * Stores the request, then sets the sound at once if storage write permission is held.
	 * Otherwise the system is asked, using the ringtone type 1, 2 or 3 as the request code so
	 * onRequestPermissionsResult can map the answer back to a RingtoneManager type. When a
	 * rationale is due, a confirm dialog comes first.
	 */
	private void requestRingtoneSet(final int type, final int index)
	{
		pendingRingtoneType = type;
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// Permission is not granted
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.

				showConfirmDialog(getString(com.mivorio.dev396765.app385832.R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// OK asks for the permission with the pending type as request code;
						// cancel, or any other button, drops the pending request.
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio71329.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRingtoneType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					// Dismissing the dialog without a button also drops the pending request.
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else
		{
			// Permission has already been granted
			switch (type)
			{
				// Types 1, 2 and 3 map to ringtone, notification and alarm; any other value sets
				// nothing but still clears the pending request below.
				case 1:
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			// The set was started synchronously above, so nothing remains pending.
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Used when canWriteSettings is false: explains in a dialog and, on OK, opens the system
	 * write-settings screen with REQUEST_WRITE_SETTINGS. The pending type and index stay set so
	 * onActivityResult can resume the request once the permission is granted.
	 */
	private void requestWriteSettingsPermission(int type, int index)
	{
		pendingRingtoneType = type;
		pendingTrackIndex = index;
		showConfirmDialog(getString(com.mivorio.dev396765.app385832.R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						// The package URI points the settings screen at this app's own entry.
						Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						settingsIntent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
						startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
					}
					break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument; back or
	 * an outside touch reaches the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		AlertDialog mDialog = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create();
		mDialog.show();
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing maxAgePeriod as
	 * the maximum age in milliseconds. The answer arrives as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgePeriod)
	{
		Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71329.PlaylistManager.action.LOAD",
				null, Radio71329.this, Radio71329_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", Radio71329_PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgePeriod);
		startService(intent);
	}

	/**
	 * Called with a lookup result; clears the running task and selection, then posts to the main
	 * handler to close the progress dialog, fill the trackInfo fields and open the info dialog. A
	 * null or empty StreamInfo leaves only the item title and description.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		infoTask = null;
		selectedItem = null;
		// Posting keeps all dialog and field work on the main thread whatever thread delivered the
		// result.
		if (handler != null)
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String trackDescription = item.description;
					String shoutcastInfo;
					// The empty result is matched by identity with the shared StreamInfo.empty()
					// instance, as well as by null.
					if (info == null || info == StreamInfo.empty())
					{
						trackInfoTitle = item.title;
						shoutcastInfo = "";
					} else
					{
						String lineSeparator = System.getProperty("line.separator");
						// Example: item title Station and song title Tune give Station, two line
						// separators, then Tune; an empty song title keeps Station alone.
						trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
						// Status block: online when status is non-zero, else offline, then lines
						// for current and unique listeners, peak listeners, maximum listeners and
						// bitrate, one per line.
						shoutcastInfo = getString(info.status != 0
										? com.mivorio.dev396765.app385832.R.string.metadata_status_online
										: com.mivorio.dev396765.app385832.R.string.metadata_status_offline)
								+ lineSeparator
								+ getString(com.mivorio.dev396765.app385832.R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners)
								+ lineSeparator
								+ getString(com.mivorio.dev396765.app385832.R.string.metadata_peak_listeners,
								info.peakListeners)
								+ lineSeparator
								+ getString(com.mivorio.dev396765.app385832.R.string.metadata_max_listeners,
								info.maxListeners)
								+ lineSeparator
								+ getString(com.mivorio.dev396765.app385832.R.string.metadata_bitrate,
								info.bitrate);
					}
					trackInfoShoutcast = shoutcastInfo;
					// Artist, album and year are blanked so values from an earlier dialog do not
					// show; onPrepareDialog hides sections whose text is empty.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackDescription;
					// A new result starts scrolled to the top; onSaveInstanceState records the
					// live offset if the activity is recreated while it shows.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);
					// The event label depends on isNotLastBad for the item URI as it stands when
					// this posted runnable runs.
					Analytics.trackEvent(
							"Radio", "Show Track Info", (isNotLastBad(item.uri) ?
									"Valid 7.html" : "Invalid 7.html"));
				}
			}
			);
	}

	/**
	 * False for a null URI or one equal to lastBad7Html; true otherwise, including whenever
	 * lastBad7Html is null.
	 */
	private boolean isNotLastBad(String someUrl)
	{
		return someUrl != null && !someUrl.equals(lastBad7Html);
	}

	/**
	 * Sets the mode on the activity's playlist and on the service's playlist, which can be a
	 * different object, then stores the mode name under KEY_PLAYLIST_MODE so getShuffleMode reads
	 * it back. A non-empty message is shown as a toast; menu callers pass null for none.
	 */
	private void setShuffleMode(Playlist.ShuffleMode type, String message)
	{
		if (playlist != null)
			playlist.shuffleMode = type;
		Playlist tempPlaylist = null;
		if (audioService != null)
			tempPlaylist = audioService.getPlaylist();
		if (tempPlaylist != null)
			tempPlaylist.shuffleMode = type;
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(KEY_PLAYLIST_MODE, type.name());
				// commit writes synchronously, so a getShuffleMode call right after this sees the
				// new mode.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Same pattern as setShuffleMode, but the service is told through setRepeatMode and the name
	 * is stored under KEY_REPEAT_MODE. The playlist handlers in PlaylistManagerReceiver reset
	 * repeatMode to OFF without reading this key.
	 */
	private void setRepeatMode(Playlist.RepeatMode type, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(type);
		if (playlist != null)
			playlist.repeatMode = type;
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(KEY_REPEAT_MODE, type.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Shows pause and hides play only when startAnimation is true and the service is playing this
	 * activity's playlist; in every other case play is shown and pause hidden. The buttons are
	 * looked up on first need and cached.
	 */
	private void updatePlayPauseButtons(boolean startAnimation)
	{
		boolean hidePlay = startAnimation && isPlayingPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(com.mivorio.dev396765.app385832.R.id.play);
		if (playButton != null)
		{
			if (hidePlay)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(com.mivorio.dev396765.app385832.R.id.pause);
		if (pauseButton != null)
		{
			if (hidePlay)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Reuses one Toast so rapid calls replace its text instead of queueing several; null or empty
	 * messages are ignored.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * swatchColor -1 means no swatch: the primary color then comes from the toolbar theme, or
	 * keeps its previous value when the theme attribute resolves to 0. The play, pause and stop
	 * icons and the title and time texts are tinted with the primary color.
	 */
	private void applyColors(int swatchColor)
	{
		if (swatchColor == -1)
		{
			int themeIdent = ThemeUtils.getThemeResId(this, com.mivorio.dev396765.app385832.R.attr.toolbar_theme);
			if (themeIdent != 0)
			{
				swatchColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeIdent));
				primaryColor = swatchColor;
			}
		} else
		{
			primaryColor = swatchColor;
		}
		// The secondary color starts equal to the primary and is replaced by the theme's secondary
		// color when the toolbar theme exists.
		secondaryColor = primaryColor;
		int themeIdent = ThemeUtils.getThemeResId(this, com.mivorio.dev396765.app385832.R.attr.toolbar_theme);
		if (themeIdent != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeIdent), primaryColor);
		}

		ImageView button = (ImageView) findViewById(com.mivorio.dev396765.app385832.R.id.play);
		if (button != null)
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		button = (ImageView) findViewById(com.mivorio.dev396765.app385832.R.id.pause);
		if (button != null)
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		TextView text = (TextView) findViewById(com.mivorio.dev396765.app385832.R.id.track_title);
		if (text != null)
			text.setTextColor(primaryColor);
		text = (TextView) findViewById(com.mivorio.dev396765.app385832.R.id.time_current);
		if (text != null)
			text.setTextColor(primaryColor);

		button = (ImageView) findViewById(com.mivorio.dev396765.app385832.R.id.stop);
		if (button != null)
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and, for the ringtone type, that the device has telephony. Any
	 * failing check shows a long toast and stops.
	 */
	private void setRingtone(int index, int type)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem selectedItem = null;
				if (playlist.isValidIndex(index))
				{
					selectedItem = playlist.getItem(index);
				}
				if (selectedItem != null)
				{
					if (selectedItem.type.isLiveStream())
					{
						Toast.makeText(Radio71329.this, Radio71329.this
								.getString(com.mivorio.dev396765.app385832.R.string.unable_to_set_live_stream,
										getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else
					{
						// isPhoneDevice is false only when telephony reports PHONE_TYPE_NONE;
						// notification and alarm sounds are still allowed on such devices.
						if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(Radio71329.this, com.mivorio.dev396765.app385832.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else
						{
							// The service receives the item, the playlist folder and the
							// RingtoneManager type, which is all it needs to locate the file.
							Intent setRingtoneIntent = new Intent(Radio71329.this, SetRingtoneService.class);
							setRingtoneIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", selectedItem);
							setRingtoneIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setRingtoneIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", type);
							startService(setRingtoneIntent);
						}
					}
				} else
					Toast.makeText(Radio71329.this, getString(com.mivorio.dev396765.app385832.R.string.error_could_not_get_selected_item),
							Toast.LENGTH_LONG).show();
			} else
			{
				Toast.makeText(Radio71329.this, getString(com.mivorio.dev396765.app385832.R.string.error_no_playlist), Toast.LENGTH_LONG).show();
			}
		} else
		{
			Toast.makeText(Radio71329.this, getString(com.mivorio.dev396765.app385832.R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks the time view up on first use and caches it; onStop does not clear this field.
	 */
	private void setTimeText(String text)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(com.mivorio.dev396765.app385832.R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Marks index as current in the playlist, reads the item through the adapter and stops if
	 * there is none. With a service it hands over the playlist and starts the play action with the
	 * index; with no service nothing is sent.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);
		TrackListAdapter adapter = ((TrackListAdapter) recycler.getAdapter());
		// An out-of-range or missing adapter ends the call here, after the playlist's current
		// index has already moved.
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item == null)
			return;

		Intent serviceIntent;
		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			serviceIntent = new Intent(audioService.getPlayAction(),
					null, Radio71329.this, audioService.getClass());
			serviceIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", index);
			startService(serviceIntent);
			// Dropping the cached title view makes updateNowPlaying set a fresh title, since it
			// only sets one when this field is null.
			trackTitleView = null;
			// If not bound yet, binds with the same intent and lets onServiceConnected refresh the
			// display; otherwise it refreshes now.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else
			{
				updateNowPlaying();
			}
		}
	}

	/**
	 * statusText mirrors the shown title so it can be saved across recreation and compared by the
	 * receivers.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(com.mivorio.dev396765.app385832.R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other value throws
	 * IllegalArgumentException, and the callers here pass only the three RingtoneManager
	 * constants.
	 */
	private String getRingtoneTypeName(int mode)
	{
		int titleId = 0;
		switch (mode)
		{
			case RingtoneManager.TYPE_ALARM:
				titleId = com.mivorio.dev396765.app385832.R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				titleId = com.mivorio.dev396765.app385832.R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				titleId = com.mivorio.dev396765.app385832.R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(mode));
		}
		return getString(titleId);
	}

	/**
	 * Returns "radio_event", the lower-cased screen type plus a suffix.
	 */
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Registers a freshly built playlist, with the same name, id and modes but no resource arrays
	 * applied, as the manager's last playlist, then asks the manager to expand the track arrays
	 * and save afterwards. The refresh animation runs until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist()
	{
		Intent playlistIntent = new Intent("com.mivorio.dev396765.app385832.Radio71329.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio71329_PlaylistManager.class);
		// Repeat is OFF and shuffle comes from getShuffleMode, matching the playlist onCreate
		// builds from the arrays.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Radio71329.this);
		builder.name = Radio71329_PLAYLIST_ID;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		final Playlist temporaryDefaultPlaylist = builder.build();
		Radio71329_PlaylistManager.setLastPlaylist(temporaryDefaultPlaylist);
		playlistIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev396765.app385832.R.array.Radio71329_track_files);
		playlistIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev396765.app385832.R.array.Radio71329_track_titles);
		playlistIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev396765.app385832.R.array.Radio71329_track_descriptions);
		playlistIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev396765.app385832.R.array.Radio71329_track_types);
		playlistIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", Radio71329_PLAYLIST_FILENAME);
		// The manager saves after expanding, so the PLAYLIST_EXPANDED handler does not save again.
		playlistIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistIntent);
		startRefreshAnimation();
	}

	/**
	 * On connect, takes the AudioService out of the binder's reference and refreshes the display.
	 * If the service holds a non-empty playlist, the activity adopts that object when isSameAs
	 * matches and otherwise leaves both alone; if it holds none or an empty one, the activity's
	 * playlist is pushed to it. A pending autoPlayTrack is then played once.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			updateNowPlaying();
			// A connect while this playlist is paused resumes the blink that onStop stopped.
			if (Radio71329.this.audioService != null &&
					isPlayingPlaylist() && Radio71329.this.audioService
					.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null)
					blinkTimer.start();
			}

			// Copy the service's saved playlist state to the activity
			if (playlist != null && audioService != null)
			{
				Playlist tempPlaylist = audioService.getPlaylist();
				if (tempPlaylist != null && tempPlaylist.size() != 0)
				{
					// Adopting the service's object means both sides share one current index and
					// playback state, and the adapter is pointed at it.
					if (playlist.isSameAs(tempPlaylist))
					{
						playlist = tempPlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						TrackListAdapter adapter = (TrackListAdapter) recycler.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(tempPlaylist);
					}
				} else
				{
					// Nothing is loaded in the service, so it receives the activity's playlist
					// without starting playback.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				// Played here because playTrack needs the bound service; clearing it keeps
				// refreshTrackList from playing it again.
				if (autoPlayTrack >= 0)
				{
					Radio71329.this.playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingFirstPlay = false;
				} else
				{
					if (pendingFirstPlay)
					{
						Radio71329.this.playTrack(0);
						pendingFirstPlay = false;
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only serviceBound is cleared here; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.requestMergeAndDelete("Radio71329_cache.dat");

		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheClient = null;
		}
	};

	final class CacheSyncTask extends AsyncTask
	{
		Radio71329 radio;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean isModified = false;
			if (radio.playlist != null && radio.audioCacheService != null)
			{
				// Check playlist audio items against cache service
				boolean isWifiAvailable = NetworkState.isStorageReadable();
				boolean isMobileAvailable = NetworkState.isConnected();
				if (radio.audioService != null)
				{
					boolean isPlaylistPlaying = radio.playlist.isSameAs(radio.audioService.getPlaylist());
					AudioItem currentItem = isPlaylistPlaying ? radio.audioService.getCurrentItem() : AudioItem.empty();
					int size = radio.playlist.size();
					for (int i = 0; i < size && !this.isCancelled(); i++)
					{
						AudioItem item = radio.playlist.getItem(i);
						if (item == null)
							continue;
						String key = item.uri;
						boolean isCurrentItem = item.isSameAs(currentItem);
						boolean isCached = radio.audioCacheService.isDownloaded(key);
						if (isCached)
						{
							CacheItem cacheItem = radio.audioCacheService.getCacheItem(key);
							if (cacheItem.downloaded)
							{
								boolean cacheExists = isWifiAvailable && radio.audioCacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists();
								if (!cacheExists)
								{
									radio.audioCacheService.setDownloaded(key, false);
									isModified = true;
								}
							} else
							{
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean cacheExists = isWifiAvailable && radio.audioCacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (cacheExists)
									{
										radio.audioCacheService.setDownloaded(key, true);
									} else
									{
										radio.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
									}
									isModified = true;
								}
							}
							CacheItem.CacheState state = cacheItem.state;
							if (isMobileAvailable && state == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
								{
									radio.audioCacheService.downloadFile(item.uri);
								}
							} else if (state == CacheItem.CacheState.PLAYING
									|| state == CacheItem.CacheState.STREAMING)
							{
								if (!isPlaylistPlaying || !isCurrentItem)
								{
									radio.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
									isModified = true;
								}
							}
						}
						if (isPlaylistPlaying && isCurrentItem)
						{
							if (radio.audioService.isPlaying())
							{
								if (radio.audioService.isStreaming())
									radio.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
								else
									radio.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
								isModified = true;
							} else if (radio.audioService.isPaused())
							{
								radio.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
								isModified = true;
							}
						}
					}
				} else
				{
					int size = radio.playlist.size();
					for (int i = 0; i < size && !this.isCancelled(); i++)
					{
						AudioItem item = radio.playlist.getItem(i);
						if (item == null)
							continue;
						String key = item.uri;
						boolean isCached = radio.audioCacheService.isDownloaded(key);
						if (isCached)
						{
							CacheItem cacheItem = radio.audioCacheService.getCacheItem(key);
							if (cacheItem.downloaded)
							{
								boolean cacheExists = isWifiAvailable && radio.audioCacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists();
								if (!cacheExists)
								{
									radio.audioCacheService.setDownloaded(key, false);
								} else
								{
									continue;
								}
							} else
							{
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean cacheExists = isWifiAvailable && radio.audioCacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (cacheExists)
									{
										radio.audioCacheService.setDownloaded(key, true);
									} else
									{
										radio.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
									}
								} else
								{
									continue;
								}
							}
							isModified = true;
						}
					}
				}
			} else if (radio.playlist != null)
			{
				AudioCacheService audioCacheService = radio.audioCacheService;
			}

			return isModified;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean isModified = (Boolean) result;
			if (this.isCancelled())
				return;
			if (isModified && radio.recycler != null)
			{
				RecyclerView.Adapter adapter = radio.recycler.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

	}
	/**
	 * Called periodically to update the progress bar.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Shows the service position as text, and on the seek bar when one is attached, then
			// reposts itself after one second while the service is playing. When playback ends the
			// chain stops until updateNowPlaying posts it again.
			if (audioService == null)
				return;
			if (seekBar != null)
			{
				int seekPosition = audioService.getPosition();
				// -1 means the service has no position; the text then shows 0:00.
				if (seekPosition != -1)
				{
					seekBar.setProgress(seekPosition);
					String positionText = TimeFormatter.format(seekPosition);
					setTimeText(positionText);
				} else
				{
					seekBar.setProgress(seekPosition);
					setTimeText("0:00");
				}
				// Posting on the seek bar ties the callback to a view that onStop can remove it
				// from.
				if (Radio71329.this.audioService.isPlaying())
					seekBar.postDelayed(progressRunnable, 1000);
			} else
			{
				int seekPosition = audioService.getPosition();
				if (seekPosition != -1)
				{
					String positionText = TimeFormatter.format(seekPosition);
					setTimeText(positionText);
				} else
				{
					setTimeText("0:00");
				}
				if (Radio71329.this.audioService.isPlaying())
					timeCurrentView.postDelayed(progressRunnable, 1000);
			}
		}
	};

	/**
	 * Inflates the control bar, wires the buttons, sets up the list and restores saved dialog and
	 * menu state. It then gets a playlist: if the manager is busy it only restores the refresh
	 * flags, if the arrays are expandable it asks the manager to load the saved file, and
	 * otherwise it builds the playlist from the arrays and shows it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(com.mivorio.dev396765.app385832.R.string.Radio71329_activity_title);

		ViewStub bottomLayoutStub = (ViewStub) findViewById(com.mivorio.dev396765.app385832.R.id.music_controls);
		if (bottomLayoutStub != null)
		{
			bottomLayoutStub.setLayoutResource(com.mivorio.dev396765.app385832.R.layout.radio_controls);
			// NO_ID lets the inflated root keep the id from its own layout instead of taking one
			// from the stub.
			bottomLayoutStub.setInflatedId(View.NO_ID);
			View bottomLayout = bottomLayoutStub.inflate();
			if (bottomLayout == null)
			{
				// Inflate failed; hide the stub
				bottomLayoutStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(com.mivorio.dev396765.app385832.R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(com.mivorio.dev396765.app385832.R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(com.mivorio.dev396765.app385832.R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		recycler = (RecyclerView) findViewById(com.mivorio.dev396765.app385832.R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		boolean needPlaylist = false;
		// Read once per instance; the -1 check skips the lookup if the field was already set.
		if (themeId == -1)
			themeId = AppUtils.getThemeId(this);
		if (savedInstanceState != null)
		{
			// needPlaylist is true when the info dialog or a pending lookup must be rebuilt, which
			// makes the load below ignore the file's age.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			needPlaylist = showingTrackInfo;
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			selectedItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (selectedItem != null)
			{
				needPlaylist = true;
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
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null)
		{
			// AutoPlayTrack is honored only on a fresh start; after recreation it is -1, so a
			// rotation does not replay the track.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingFirstPlay = false;

		// When the manager is idle, this screen decides how to obtain the playlist; otherwise it
		// waits for the manager's broadcast.
		if (!Radio71329_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					com.mivorio.dev396765.app385832.R.array.Radio71329_track_types,
					com.mivorio.dev396765.app385832.R.array.Radio71329_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Normally a saved file up to a day old is used; 0 is passed when the restored
				// dialog or lookup needs the playlist.
				loadPlaylist(!(showingTrackInfo || needPlaylist) ? DateUtils.DAY_IN_MILLIS : 0L);
			} else
			{
				// A non-expandable playlist is built from the four resource arrays with repeat OFF
				// and the saved shuffle mode, then attached to the list at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Radio71329.this);
				builder.name = Radio71329_PLAYLIST_ID;
				builder = builder.fromResources(Radio71329.this,
						com.mivorio.dev396765.app385832.R.array.Radio71329_track_files,
						com.mivorio.dev396765.app385832.R.array.Radio71329_track_titles,
						com.mivorio.dev396765.app385832.R.array.Radio71329_track_descriptions,
						com.mivorio.dev396765.app385832.R.array.Radio71329_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshTrackList();
			}
		} else
		{
			// On a fresh start the refresh flags are computed here; after recreation they were
			// already restored from the bundle.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
						com.mivorio.dev396765.app385832.R.array.Radio71329_track_types,
						com.mivorio.dev396765.app385832.R.array.Radio71329_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Resumes the spinner for an expansion still in progress, so a rotated screen keeps
			// showing it.
			if (Radio71329_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentAdLayout = (LinearLayout) findViewById(com.mivorio.dev396765.app385832.R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);

		// Remember the current screen rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
				getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();
		// -1 makes applyColors take the theme's color until onToolbarSwatchReady supplies a
		// swatch.
		int swatchColor = -1;
		applyColors(swatchColor);
	}

	@Override
	protected void onRestoreInstanceState(Bundle outState)
	{
		super.onRestoreInstanceState(outState);
	}

	/**
	 * Writes the keys that onCreate reads back, so the info dialog, pending lookup, title and
	 * refresh state survive recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (selectedItem != null)
			outState.putParcelable("GettingTrackInfo", selectedItem);
		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read live from the dialog only while it shows, so onPrepareDialog
		// can restore the same position.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(com.mivorio.dev396765.app385832.R.id.scrollview);
			if (scrollView != null)
			{
				int scrollY = scrollView.getScrollY();
				trackInfoScrollY = scrollY;
				outState.putInt("TrackInfoScrollY", scrollY);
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
	 * Returning from the stopped state with an expandable playlist, refreshes ads and acts on the
	 * manager's stored status; statuses other than EXPANDED and SAVED do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus playlistStatus = Radio71329_PlaylistManager.readStatus(Radio71329.this);
			// EXPANDED repeats the expansion and SAVED reloads the file with a one-day maximum
			// age.
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			} else
			{
			}
		}
	}

	/**
	 * Colors the control bar with the toolbar background when one is given, -1 meaning none, and
	 * re-tints the controls with the foreground, where -1 again makes applyColors use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int background, int foreground)
	{
		if (background != -1)
		{
			toolbarColor = background;
			LinearLayout topLayout = (LinearLayout) findViewById(com.mivorio.dev396765.app385832.R.id.music_controls);
			if (topLayout != null)
			{
				topLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyColors(foreground);
	}

	@Override
	protected void setContentView()
	{
		setContentView(com.mivorio.dev396765.app385832.R.layout.audio_main);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binds with the start action unless a bind is done or pending; this is where the
		// connection normally begins, and onStop undoes it.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent serviceIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.START",
					null, Radio71329.this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);

			bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
		}
		// Each receiver is registered once; onStop unregisters and nulls it, so the next onStart
		// registers it again.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.Radio71329.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev396765.app385832.Radio71329.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev396765.app385832.Radio71329.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev396765.app385832.Radio71329.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev396765.app385832.Radio71329.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		// Returns early until the service connects; onServiceConnected repeats the call.
		updateNowPlaying();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Saves the list scroll position on every pause so restoreScrollPosition can return to it.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	/**
	 * Saves the expandable playlist, cancels the sync task, unbinds, unregisters every receiver
	 * and stops the blink and progress callbacks. Cached view references are dropped so the
	 * lookups find current views later.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		// Skipped while the manager is already saving or expanding, so two writes to the playlist
		// file do not overlap from this screen.
		if (playlistExpandable && !Radio71329_PlaylistManager.isSavingOrExpanding(this))
			savePlaylistState();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinds even when only a bind was requested, and resets both flags so onStart binds
		// again.
		if (serviceBound || bindRequested)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The blink and the progress updates restart when the service connects again.
		if (blinkTimer != null)
			blinkTimer.stop();
		if (timeCurrentView != null)
		{
			timeCurrentView.removeCallbacks(progressRunnable);
			timeCurrentView.setVisibility(View.VISIBLE);
		}
		if (seekBar != null)
			seekBar.removeCallbacks(progressRunnable);
		// With the title view dropped, the next updateNowPlaying sets the title again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Cancels a running track-info lookup so its listener does not act after the screen is gone,
	 * then drops the selection and service reference before the base class tears down.
	 */
	@Override
	public void onDestroy()
	{
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		selectedItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(com.mivorio.dev396765.app385832.R.string.Radio71329_activity_title);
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
		return getResources().getStringArray(com.mivorio.dev396765.app385832.R.array.activity_000_classes);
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
	 * Back from the write-settings screen: if the permission is now held and a request is pending,
	 * resumes it through requestRingtoneSet, which may still ask for storage permission; otherwise
	 * the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				// Both fields must be set; a cleared request is not resumed.
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
					requestRingtoneSet(pendingRingtoneType, pendingTrackIndex);
			} else
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes 1 to 3 are the ringtone types passed by requestRingtoneSet. A grant sets the
	 * sound for the pending index; a denial, or an empty result from an interrupted request, does
	 * nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Every path, including other codes handed to the base class, ends with no pending
		// request.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Records that the framework is retaining an instance; onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Dispatches control taps by view id. Play, pause and stop become start-service intents and do
	 * nothing without a connected service. Previous and next go to the service when it plays this
	 * playlist; otherwise they only move the playlist's current index and redraw the list.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;
		switch (v.getId())
		{
			case com.mivorio.dev396765.app385832.R.id.play:
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent playIntent = new Intent(audioService.getPlayAction(),
							null, Radio71329.this, audioService.getClass());
					// Plays from the playlist's current index, or from 0 when there is no
					// playlist.
					playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio71329");
				}
			}
			break;
			case com.mivorio.dev396765.app385832.R.id.pause:
			{
				if (audioService != null)
				{
					Intent serviceIntent = new Intent(audioService.getPauseAction(),
							null, Radio71329.this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			break;
			case com.mivorio.dev396765.app385832.R.id.stop:
			{
				if (audioService != null)
				{
					Intent serviceIntent = new Intent(audioService.getStopAction(),
							null, Radio71329.this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			break;
			case com.mivorio.dev396765.app385832.R.id.prev:
			{
				// isPlayingPlaylist also confirms audioService is not null before its actions are
				// read.
				if (isPlayingPlaylist())
				{
					Intent serviceIntent = new Intent(audioService.getPreviousAction(),
							null, Radio71329.this, audioService.getClass());
					startService(serviceIntent);
				} else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else
					{
						Toast.makeText(Radio71329.this, getString(com.mivorio.dev396765.app385832.R.string.error_no_playlist), Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
			case com.mivorio.dev396765.app385832.R.id.next:
			{
				if (isPlayingPlaylist())
				{
					Intent serviceIntent = new Intent(audioService.getNextAction(),
							null, Radio71329.this, audioService.getClass());
					startService(serviceIntent);
				} else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else
					{
						Toast.makeText(Radio71329.this, getString(com.mivorio.dev396765.app385832.R.string.error_no_playlist), Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
			case com.mivorio.dev396765.app385832.R.id.indicator_shuffle:
			{
				// Toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL, each
				// with a toast.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.mivorio.dev396765.app385832.R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.mivorio.dev396765.app385832.R.string.audio_shuffle_is_off));
			}
			break;
			case com.mivorio.dev396765.app385832.R.id.indicator_repeat:
			{
				// Advance to the next repeat mode
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the mode
				// counts as OFF, so the first tap selects ONE_TRACK.
				switch (mode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.mivorio.dev396765.app385832.R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.mivorio.dev396765.app385832.R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(com.mivorio.dev396765.app385832.R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
			break;
		}
	}

	/**
	 * Plays the tapped row and logs a play event.
	 */
	@Override
	public void onTrackClick(int position)
	{
		// Negative positions are ignored.
		if (position < 0)
			return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio71329");
	}

	/**
	 * Each item's group id names the action and its item id carries the track position;
	 * onContextItemSelected switches on the group and reads the position back. Invalid positions
	 * produce an empty menu.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// Track info is offered only when the position yields an item; a null item leaves
				// just the generic header.
				menu.add(6, position, 0, com.mivorio.dev396765.app385832.R.string.audio_context_menu_track_info);
			} else
			{
				menu.setHeaderTitle(com.mivorio.dev396765.app385832.R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs telephony, matching the check in setRingtone.
			if (ringtoneEnabled && isPhoneDevice())
				menu.add(1, position, 0, com.mivorio.dev396765.app385832.R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, position, 0, com.mivorio.dev396765.app385832.R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, position, 0, com.mivorio.dev396765.app385832.R.string.audio_context_menu_alarm_sound);
			if (contextShareEnabled)
				menu.add(4, position, 0, com.mivorio.dev396765.app385832.R.string.audio_context_menu_share);
		}
	}

	/**
	 * Builds managed dialogs once; onPrepareDialog fills them on every show. Unknown ids go to the
	 * base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog pdialog = new ProgressDialog(this);
				dialog = pdialog;
				pdialog.setMessage(getString(com.mivorio.dev396765.app385832.R.string.getting_track_info));
				pdialog.setIndeterminate(true);
				// Cancelling the progress dialog stops a running lookup, so no info dialog
				// follows.
				pdialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							selectedItem = null;
							// removeDialog discards the managed instance, so the next showDialog
							// creates a new one.
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
			}
			break;
			case DIALOG_SHOW_TRACK_INFO:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(com.mivorio.dev396765.app385832.R.layout.audio_track_info, null);
			}
			// The info dialog wraps the newly inflated trackInfoView; OK or cancel clears
			// showingTrackInfo, which onSaveInstanceState then records.
			AlertDialog mDialog = new AlertDialog.Builder(this)
					.setTitle(com.mivorio.dev396765.app385832.R.string.track_info_dialog_title)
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
			dialog = mDialog;
			break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Runs on each show of a managed dialog. The info dialog is filled section by section from the
	 * trackInfo fields, hiding heading, divider and text when a value is empty. The progress
	 * dialog starts a lookup for selectedItem that ends in showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(final int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DIALOG_SHOW_TRACK_INFO:
			{
				// Once the dialog has been closed, a later show is not refilled.
				if (!showingTrackInfo)
					return;
				if (trackInfoView != null)
				{
					TextView title = (TextView) trackInfoView.findViewById(com.mivorio.dev396765.app385832.R.id.title_text);
					if (title != null)
						title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
								getString(com.mivorio.dev396765.app385832.R.string.track_has_no_title));
					View header = trackInfoView.findViewById(com.mivorio.dev396765.app385832.R.id.artist_heading);
					View headerDivider = trackInfoView.findViewById(com.mivorio.dev396765.app385832.R.id.artist_line);
					TextView text = (TextView) trackInfoView.findViewById(com.mivorio.dev396765.app385832.R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (header != null)
							header.setVisibility(View.VISIBLE);
						if (headerDivider != null)
							headerDivider.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (header != null)
							header.setVisibility(View.GONE);
						if (headerDivider != null)
							headerDivider.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}
					header = trackInfoView.findViewById(com.mivorio.dev396765.app385832.R.id.album_heading);
					headerDivider = trackInfoView.findViewById(com.mivorio.dev396765.app385832.R.id.album_line);
					text = (TextView) trackInfoView.findViewById(com.mivorio.dev396765.app385832.R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (header != null)
							header.setVisibility(View.VISIBLE);
						if (headerDivider != null)
							headerDivider.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (header != null)
							header.setVisibility(View.GONE);
						if (headerDivider != null)
							headerDivider.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}
					header = trackInfoView.findViewById(com.mivorio.dev396765.app385832.R.id.year_heading);
					headerDivider = trackInfoView.findViewById(com.mivorio.dev396765.app385832.R.id.year_line);
					text = (TextView) trackInfoView.findViewById(com.mivorio.dev396765.app385832.R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (header != null)
							header.setVisibility(View.VISIBLE);
						if (headerDivider != null)
							headerDivider.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (header != null)
							header.setVisibility(View.GONE);
						if (headerDivider != null)
							headerDivider.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}
					header = trackInfoView.findViewById(com.mivorio.dev396765.app385832.R.id.shoutcast_heading);
					headerDivider = trackInfoView.findViewById(com.mivorio.dev396765.app385832.R.id.shoutcast_line);
					text = (TextView) trackInfoView.findViewById(com.mivorio.dev396765.app385832.R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (header != null)
							header.setVisibility(View.VISIBLE);
						if (headerDivider != null)
							headerDivider.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (header != null)
							header.setVisibility(View.GONE);
						if (headerDivider != null)
							headerDivider.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}
					header = trackInfoView.findViewById(com.mivorio.dev396765.app385832.R.id.description_heading);
					headerDivider = trackInfoView.findViewById(com.mivorio.dev396765.app385832.R.id.description_line);
					text = (TextView) trackInfoView.findViewById(com.mivorio.dev396765.app385832.R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (header != null)
							header.setVisibility(View.VISIBLE);
						if (headerDivider != null)
							headerDivider.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.mivorio.dev396765.app385832.R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll runs after layout, when the content height
								// is known; it restores trackInfoScrollY.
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
					} else
					{
						if (header != null)
							header.setVisibility(View.GONE);
						if (headerDivider != null)
							headerDivider.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}
				}
			}
			break;
			case DIALOG_GETTING_TRACK_INFO:
			{
				// Without a selection there is nothing to look up; the close is posted because
				// this runs during the dialog's own preparation.
				final AudioItem item = selectedItem;
				if (item == null)
				{
					if (handler != null)
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
						);
					Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
					return;
				}

				// Live streams use ShoutcastInfoTask on their URI, except when the URI equals
				// lastBad7Html, where an empty result is shown directly without a network request.
				if (item.type.isLiveStream())
				{
					if (isNotLastBad(item.uri))
					{
						selectedItem = item;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfo(StreamInfo info)
							{
								showTrackInfo(item, info);
								// A real result clears lastBad7Html and an empty one records this
								// URI, so the next request for it skips the lookup.
								if (info != null && info != StreamInfo.empty())
								{
									lastBad7Html = null;
								} else
								{
									lastBad7Html = item.uri;
								}
							}
						};
						ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(listener);
						infoTask = shoutcastInfoTask;
						shoutcastInfoTask.execute(item.uri);
					} else
					{
						showTrackInfo(item, StreamInfo.empty());
					}
				} else
				{
					selectedItem = item;
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
					{
						@Override
						public void onTrackInfo(StreamInfo info)
						{
							showTrackInfo(item, info);
						}
					};
					// Assets are opened through the asset manager and read by AssetInfoTask; other
					// items go to StreamInfoTask with their URI.
					if (item.isAsset())
					{
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						infoTask = assetInfoTask;
						try
						{
							String assetPath = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// A non-empty playlist folder is prefixed: folder radio and URI a.mp3
							// give radio/a.mp3.
							if (folder != null && !"".equals(folder))
								assetPath = folder + "/" + assetPath;
							AssetFileDescriptor fileDescriptor = Radio71329.this.getAssets().openFd(assetPath);
							assetInfoTask.execute(fileDescriptor);
						} catch (IOException e)
						{
							// When the asset cannot be opened, the lookup is abandoned and the
							// progress dialog closed, so no info dialog appears.
							e.printStackTrace();
							infoTask = null;
							selectedItem = null;
							if (handler != null)
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_GETTING_TRACK_INFO);
									}
								}
								);
							return;
						}
					} else
					{
						StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
						infoTask = streamInfoTask;
						streamInfoTask.execute(item.uri);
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
	 * The share item is pinned as an action when enabled and removed otherwise. The refresh item
	 * is kept only when needRefreshAction is set, and an animation requested earlier starts once
	 * that item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.mivorio.dev396765.app385832.R.menu.radio_list_options_menu, menu);
		if (optionsShareEnabled)
		{
			MenuItem item = menu.findItem(com.mivorio.dev396765.app385832.R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(com.mivorio.dev396765.app385832.R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(com.mivorio.dev396765.app385832.R.id.share);
		// Keeping refreshItem lets startRefreshAnimation and stopRefreshAnimation expand and
		// collapse it later.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(com.mivorio.dev396765.app385832.R.id.refresh);
			if (startProgressWhenReady)
				startRefreshAnimation();
		} else
		{
			refreshItem = null;
			menu.removeItem(com.mivorio.dev396765.app385832.R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(com.mivorio.dev396765.app385832.R.id.contentAdLayout));
	}

	/**
	 * Does nothing unless the service plays this playlist. With a track it sets the title if the
	 * cached view was dropped, shows the position and restarts the one-second progress loop while
	 * playing; without one it shows 0:00. The buttons then follow isPlaying.
	 */
	private void updateNowPlaying()
	{
		if (audioService == null || !isPlayingPlaylist())
			return;
		if (Radio71329.this.audioService.hasTrack())
		{
			if (trackTitleView == null)
				setTrackTitle(Radio71329.this.audioService.getNowPlayingText());
			int seekPosition = Radio71329.this.audioService.getPosition();
			String positionText;
			if (seekPosition != -1)
			{
				positionText = TimeFormatter.format(seekPosition);
			} else
				positionText = "0:00";
			setTimeText(positionText);

			if (Radio71329.this.audioService.isPlaying() && timeCurrentView != null)
			{
				// Removing first keeps a single progress chain running when this is called
				// repeatedly.
				timeCurrentView.removeCallbacks(progressRunnable);
				timeCurrentView.postDelayed(progressRunnable, 1000);
			}
		} else
		{
			String positionText = "0:00";
			setTimeText(positionText);
		}
		updatePlayPauseButtons(Radio71329.this.audioService.isPlaying());
	}

	/**
	 * Creates the adapter on first use, otherwise swaps its playlist, then scrolls to the saved
	 * position. With playlist and service ready, a pending autoPlayTrack plays only when the
	 * service is stopped or paused on another playlist, so an ongoing session here is not
	 * interrupted; the request is consumed either way.
	 */
	private void refreshTrackList()
	{
		if (recycler == null)
			return;
		// The adapter receives this activity as both click and context-menu listener, matching the
		// interfaces it implements.
		if (recycler.getAdapter() == null)
		{
			recycler.setAdapter(new TrackListAdapter(Radio71329.this,
					Radio71329.this, Radio71329.this, playlist,
					com.mivorio.dev396765.app385832.R.layout.audio_list_row_radio71329));
		} else
		{
			TrackListAdapter adapter = (TrackListAdapter) recycler.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else
			{
				if (pendingFirstPlay)
				{
					boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist))
					{
						playTrack(0);
					}
				} else
				{
					return;
				}
			}
			pendingFirstPlay = false;
		}
	}

	/**
	 * List position, player state and current track are kept in this activity's own preferences by
	 * saveListState.
	 */
	final static String KEY_LIST_INDEX = "listIndex";
	final static String KEY_PLAYER_STATE = "playerState";
	final static String KEY_CURRENT_TRACK = "currentTrack";
	/**
	 * Shuffle and repeat modes are stored as enum names in the shared settings file read by
	 * getAppPreferences.
	 */
	static String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
	static String KEY_REPEAT_MODE = "REPEAT_MODE";
	private final static String SETTINGS_FILE_NAME = "com.mivorio.dev396765.app385832.AudioActivity";

	private SharedPreferences getAppPreferences()
	{
		return getSharedPreferences(SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The saved preference wins; otherwise the activity's playlist, then the service, then
	 * SEQUENTIAL. Enum valueOf throws IllegalArgumentException if the stored name matches no
	 * constant.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		String savedMode = getAppPreferences().getString(KEY_PLAYLIST_MODE, null);
		Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Scrolls to the index saved by saveListState, or to the top when none was saved.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int currentIndex = prefs.getInt(KEY_LIST_INDEX, 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(currentIndex);
		}
	}

	/**
	 * Stores the first fully visible row; -1, when no row is fully visible, is saved as 0. With a
	 * playlist it also stores the playback state name and the current index.
	 */
	private void saveListState()
	{
		if (layoutManager == null)
			return;
		int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (currentIndex == -1)
			currentIndex = 0;
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt(KEY_LIST_INDEX, currentIndex);
				if (playlist != null)
				{
					editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
					editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * True only with a connected service whose playlist isSameAs the activity's; receivers and
	 * controls use it to ignore other sessions.
	 */
	private boolean isPlayingPlaylist()
	{
		return audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Before Android 6.0 write-settings access is granted at install, so it counts as held.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		} else return true;
	}

	/**
	 * Only an explicit PHONE_TYPE_NONE marks a device as phone-less; a missing telephony manager
	 * counts as a phone.
	 */
	private boolean isPhoneDevice()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		boolean isPhoneDevice = true;
		if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			isPhoneDevice = false;
		return isPhoneDevice;
	}

	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
			return true;
		return false;
	}

	/**
	 * Remembers the request when the menu does not exist yet; onCreateOptionsMenu replays it.
	 */
	private void startRefreshAnimation()
	{
		startProgressWhenReady = true;
		if (refreshItem != null)
		{
			startProgressWhenReady = false;
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	/**
	 * Also clears a remembered request, so a later menu creation does not start the spinner.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		startProgressWhenReady = false;
	}

	/**
	 * The intent carries only the file name; the playlist itself reaches the manager through
	 * setLastPlaylist, which must be called before the service starts.
	 */
	private void savePlaylistState()
	{
		Intent playlistIntent = new Intent("com.mivorio.dev396765.app385832.Radio71329.PlaylistManager.action.SAVE",
				null, Radio71329.this, Radio71329_PlaylistManager.class);
		playlistIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", Radio71329_PLAYLIST_FILENAME);

		Radio71329_PlaylistManager.setLastPlaylist(playlist);

		startService(playlistIntent);
	}

	/**
	 * Handles options items and returns true when handled, else defers to the base class. Share
	 * builds its text from the service's now-playing text plus a remote URI, then from the
	 * playlist's current item, then falls back to the app name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent shareIntent;
		boolean handled = false;
		switch (item.getItemId())
		{
			case com.mivorio.dev396765.app385832.R.id.goto_current_track:
				Toast.makeText(Radio71329.this, getString(com.mivorio.dev396765.app385832.R.string.no_current_track), Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case com.mivorio.dev396765.app385832.R.id.refresh:
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh", "Radio71329");
				Analytics.trackEvent("Radio", "Refresh", null);
				handled = true;
				break;
			case com.mivorio.dev396765.app385832.R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case com.mivorio.dev396765.app385832.R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case com.mivorio.dev396765.app385832.R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case com.mivorio.dev396765.app385832.R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case com.mivorio.dev396765.app385832.R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case com.mivorio.dev396765.app385832.R.id.share:
				String shareMessage = "";
				// The service's text is used unless it equals the no_track placeholder.
				if (audioService != null && audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 &&
							!trackTitle.equals(getString(com.mivorio.dev396765.app385832.R.string.no_track)))
					{
						shareMessage = getString(com.mivorio.dev396765.app385832.R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (shareMessage.length() > 0)
							shareMessage = shareMessage + " ";
						shareMessage += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Without a playing track the playlist's current item is formatted by
					// getNowPlayingText.
					AudioItem currentItem = playlist.getCurrentItem();
					shareMessage = getNowPlayingText(currentItem);
				}
				// An empty message falls back to the app name, so the share is never blank.
				if (shareMessage.length() == 0)
				{
					shareMessage = getString(com.mivorio.dev396765.app385832.R.string.listening_to, AppUtils.getAppName(Radio71329.this, themeId));
				}
				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
				startActivity(shareIntent);
				handled = true;
				break;
			case com.mivorio.dev396765.app385832.R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, Radio71329.this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
		}

		if (handled)
			return true;
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The first switch handles the groups added by onCreateTrackContextMenu; unhandled groups go
	 * to a second switch for play and cache actions, and unknown ones to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int groupId = menuItem.getGroupId();
		int itemId = menuItem.getItemId();
		// An item id of -1 carries no track position and is left to the base class.
		if (itemId == -1)
			return super.onContextItemSelected(menuItem);
		Intent intent = null;
		boolean handled = false;
		switch (groupId)
		{
			case 1: // set ringtone
				if (ringtoneEnabled)
				{
					// Write-settings access is checked before storage permission;
					// requestRingtoneSet handles the second step.
					if (canWriteSettings())
						requestRingtoneSet(1, itemId);
					else
						requestWriteSettingsPermission(1, itemId);
				}
				handled = true;
				break;
			case 2: // set notification sound
				if (notificationEnabled)
				{
					if (canWriteSettings())
						requestRingtoneSet(2, itemId);
					else
						requestWriteSettingsPermission(2, itemId);
				}
				handled = true;
				break;
			case 3: // set alarm sound
				if (alarmEnabled)
				{
					if (canWriteSettings())
						requestRingtoneSet(3, itemId);
					else
						requestWriteSettingsPermission(3, itemId);
				}
				handled = true;
				break;
			case 4: // share
				if (contextShareEnabled)
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(itemId);
						if (item != null)
						{
							String shareMessage = getNowPlayingText(item);
							if (shareMessage.length() == 0)
								shareMessage = getString(com.mivorio.dev396765.app385832.R.string.listening_to, AppUtils.getAppName(Radio71329.this, themeId));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
						} else
							Toast.makeText(Radio71329.this, getString(com.mivorio.dev396765.app385832.R.string.error_could_not_get_selected_item),
									Toast.LENGTH_LONG).show();
					} else
						Toast.makeText(Radio71329.this, getString(com.mivorio.dev396765.app385832.R.string.error_no_playlist), Toast.LENGTH_LONG).show();
					if (intent != null)
						startActivity(intent);
				}
				handled = true;
				break;
			// Setting selectedItem before showDialog lets onPrepareDialog start the lookup for
			// this item.
			case 6: // track info
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(itemId);
					if (item != null)
					{
						selectedItem = item;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				handled = true;
				break;
		}
		if (!handled)
		{
			// Groups 14 and 15 play the track at the item id, like a row tap.
			switch (groupId)
			{
				case 14:
				case 15:
					playTrack(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio71329");
					break;
				// Group 11 downloads to the cache and then plays: a play intent for the track and
				// a pending intent that reloads the playlist file are wrapped as PendingIntents
				// for the cache to fire.
				case 11: // play from the cache
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(itemId);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream())
						{
							// Each PendingIntent gets its own request code from
							// RequestCodes.next(); PendingIntents that differ only in extras would
							// otherwise be treated as the same one.
							int requestCode = RequestCodes.next();
							Playlist playlist = this.playlist;
							String title = item.title;
							intent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY", null, Radio71329.this, AudioService.class);
							intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", itemId);
							intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
							if (playlist != null)
								intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", playlist.id);
							intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX", Radio71329_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
								intent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", title);
							// The load intent lets the playlist be reloaded from its file when the
							// play intent runs.
							Intent loadIntent = Radio71329_PlaylistManager.createLoadIntent(Radio71329.this, Radio71329_PLAYLIST_FILENAME);
							intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(Radio71329.this, RequestCodes.next(), loadIntent, 0));
							final PendingIntent playIntent = PendingIntent.getService(Radio71329.this,
									requestCode, intent, 0);
							if (playIntent != null)
							{
								// With a connected cache service the call goes direct; otherwise
								// AudioCacheService is started with the same request as intent
								// extras.
								if (audioCacheService != null)
								{
									audioCacheService.download(item.uri, false, true, playIntent);
								} else
								{
									intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, Radio71329.this.getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", item.uri);
									intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", playIntent);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
								Analytics.trackEvent("Radio", "Play", "Radio71329");
							} else
								Toast.makeText(Radio71329.this, getString(com.mivorio.dev396765.app385832.R.string.error_unable_to_start_audio_service), Toast.LENGTH_LONG).show();
						}
					}
					break;
				case 19: // delete the cached file
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(itemId);
						if (item != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteFile(item.uri);
							} else
							{
								intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE", null, Radio71329.this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", item.uri);
								startService(intent);
							}
						}
					}
					break;
				case 13: // cancel caching
					if (playlist != null && audioCacheService != null)
					{
						AudioItem item = playlist.getItem(itemId);
						if (item != null)
						{
							audioCacheService.cancelDownload(item.uri);
						}
					}
					break;
				case 12: // download to the cache
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(itemId);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.downloadFile(item.uri);
							} else
							{
								intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, Radio71329.this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", item.uri);
								intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 16: // pause
					// Pause and stop act only when the item is the current track of the playlist
					// the service is playing; otherwise the item is still reported as handled.
					if (audioService == null || playlist == null)
						return true;
					if (playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(itemId))
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						intent = new Intent(audioService.getPauseAction(),
								null, Radio71329.this, audioService.getClass());
						startService(intent);
						return true;
					}
					break;
				case 17: // stop
					if (audioService == null || playlist == null)
						return true;
					if (playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(itemId))
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						intent = new Intent(audioService.getStopAction(),
								null, Radio71329.this, audioService.getClass());
						startService(intent);
						return true;
					}
					break;
				case 18: // remove from the cache
					// Group 18 stops playback first when the item is current, then resets its
					// cached progress to 0 and redraws the list; without a cache service, nothing
					// is reset for a non-current item.
					boolean shouldRefresh = false;
					if (audioService == null || playlist == null)
						return true;
					if (playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(itemId))
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
						shouldRefresh = true;
					} else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(itemId), 0);
						shouldRefresh = true;
					}
					if (shouldRefresh)
					{
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					break;
				// Groups not listed here belong to the base class.
				default:
					return super.onContextItemSelected(menuItem);
			}
		}
		return true;
	}

	/**
	 * Turns service broadcasts into screen updates: STATE_CHANGED drives buttons, blink and title
	 * and redraws the list, POSITION_CHANGED updates time and seek bar, NOW_PLAYING_TEXT_CHANGED
	 * sets the title, and ERROR shows the message in the title line.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts about another playlist are ignored, so this screen only mirrors its own
			// session.
			if (!isPlayingPlaylist())
				return;

			if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action))
			{
				String audioState = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
				intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);

				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(audioState);
				switch (state)
				{
					// A stop resets the position to 0:00, shows play and steadies the time text.
					case Stopped:
						if (Radio71329.this.seekBar == null)
							Radio71329.this.seekBar = (SeekBar) findViewById(com.mivorio.dev396765.app385832.R.id.seekbar);
						if (Radio71329.this.seekBar != null)
							Radio71329.this.seekBar.setProgress(0);
						setTimeText("0:00");

						updatePlayPauseButtons(false);
						if (blinkTimer != null && timeCurrentView != null)
						{
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// The title is cleared unless it already shows the no_track placeholder.
						if (statusText != null && !statusText.equals(getString(com.mivorio.dev396765.app385832.R.string.no_track)))
							setTrackTitle("");
						break;
					// While preparing, the title shows the upcoming track and pause is shown
					// before playback starts.
					case Preparing:
						if (Radio71329.this.audioService != null)
							setTrackTitle(Radio71329.this.audioService.getNowPlayingText());
						updatePlayPauseButtons(true);

						if (blinkTimer != null && timeCurrentView != null)
						{
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (Radio71329.this.seekBar != null)
							Radio71329.this.seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					case Playing:
						updateNowPlaying();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && timeCurrentView != null)
						{
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused keeps play visible and blinks the elapsed time.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
							blinkTimer.start();
						break;
					default:
						break;
				}
				// Rows redraw so the adapter can show the new state.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action))
			{
				if (Radio71329.this.seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
					Radio71329.this.seekBar.setProgress(seekPosition);
					String positionText = TimeFormatter.format(seekPosition);
					setTimeText(positionText);
				} else
				{
					int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
					String positionText = TimeFormatter.format(seekPosition);
					setTimeText(positionText);
				}
			} else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track; a non-empty one while the service is stopped
				// becomes empty unless the title already shows no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(com.mivorio.dev396765.app385832.R.string.no_track);
				else if (Radio71329.this.audioService != null && Radio71329.this.audioService.getState() ==
						AudioService.PlaybackState.Stopped)
				{
					if (statusText != null &&
							!statusText.equals(getString(com.mivorio.dev396765.app385832.R.string.no_track)))
						nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action))
			{

			} else if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Nothing to do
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
				// Nothing to do
			} else if ("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR".equals(action))
			{
				// Nothing to do
			}
		}
	}

	/**
	 * LOADED and EXPANDED adopt the manager's last playlist, with repeat OFF and the saved shuffle
	 * mode, and hand it to the service. NOT_LOADED falls back to expanding the resource arrays,
	 * and an ERROR with ERROR_EXPANDING stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev396765.app385832.Radio71329.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced, so it compares the service with the
				// previous playlist.
				boolean copyState = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio71329_PlaylistManager.getLastPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Hand the loaded playlist to the service, keeping its current track
					do
					{
						// The do-while(false) lets break skip the handover when the service holds
						// an unrelated playlist.
						if (audioService == null || playlist == null)
							break;
						Playlist tempPlaylist = audioService.getPlaylist();
						if (tempPlaylist != null)
						{
							Playlist.prepare();
							// When the service's playlist does not match, the current track is
							// carried over by index if it still points at the playing item, else
							// found in the loaded list by identity and then by URI.
							if (!tempPlaylist.matches(playlist))
							{
								if (!tempPlaylist.isSameAs(loadedPlaylist))
								{
									break;
								}
								// Example: the service plays URI u at index 4 of the old list; if
								// index 4 no longer holds that item, u is found at index 6 of the
								// loaded list and 6 becomes current.
								int index = tempPlaylist.getCurrentIndex();
								if (index == -1 || !AudioItem.areSame(tempPlaylist.getItem(index),
										audioService.getCurrentItem()))
								{
									AudioItem currentAudioItem = audioService.getCurrentItem();
									if (currentAudioItem != null)
									{
										index = loadedPlaylist.indexOf(currentAudioItem);
										if (index == -1)
											index = loadedPlaylist.indexOfUri(currentAudioItem.uri);
									} else
										index = -1;
								}
								if (loadedPlaylist.isValidIndex(index))
									loadedPlaylist.setCurrentIndex(index);
							}
							// The playback state is copied so the loaded playlist reports the same
							// state as the service.
							loadedPlaylist.playbackState = audioService.getState();
						}
						// Reached when the service held no playlist or a matching one.
						audioService.setPlaylist(loadedPlaylist);
						audioService.playerType = 3;
					} while (false);
					refreshTrackList();

					// A loaded playlist is written back to the file; after expansion the manager
					// saves it itself.
					savePlaylistState();

					// The service gets the new playlist when it had none or was playing the
					// previous one.
					if (copyState)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();

					if (Radio71329.this.audioService != null && isPlayingPlaylist() && Radio71329.this.audioService
							.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			} else if ("com.mivorio.dev396765.app385832.Radio71329.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Without a saved file, the playlist is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev396765.app385832.Radio71329.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean copyState = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio71329_PlaylistManager.getLastPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Hand the expanded playlist to the service, keeping its current track
					do
					{
						if (audioService == null || playlist == null)
							break;
						Playlist tempPlaylist = audioService.getPlaylist();
						if (tempPlaylist != null)
						{
							Playlist.prepare();
							if (!tempPlaylist.matches(playlist))
							{
								if (!tempPlaylist.isSameAs(loadedPlaylist))
								{
									break;
								}
								int index = tempPlaylist.getCurrentIndex();
								if (index == -1 || !AudioItem.areSame(tempPlaylist.getItem(index),
										audioService.getCurrentItem()))
								{
									AudioItem currentAudioItem = audioService.getCurrentItem();
									if (currentAudioItem != null)
									{
										index = loadedPlaylist.indexOf(currentAudioItem);
										if (index == -1)
											index = loadedPlaylist.indexOfUri(currentAudioItem.uri);
									} else
										index = -1;
								}
								if (loadedPlaylist.isValidIndex(index))
									loadedPlaylist.setCurrentIndex(index);
							}
							loadedPlaylist.playbackState = audioService.getState();
						}
						audioService.setPlaylist(loadedPlaylist);
						audioService.playerType = 3;
					} while (false);
					// Redraws with the expanded playlist and restores the saved scroll position.
					refreshTrackList();

					if (copyState)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner stops whether or not an expanded playlist came back.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev396765.app385832.Radio71329.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			} else if ("com.mivorio.dev396765.app385832.Radio71329.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String playlistStatus = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
				if (playlistStatus != null)
				{
					// The status extra names a PlaylistStatus constant; only ERROR_EXPANDING needs
					// handling here.
					PlaylistStatus playlistStatusValue = PlaylistStatus.valueOf(playlistStatus);
					switch (playlistStatusValue)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			} else
			{
			}
		}
	}

	/**
	 * The file name and playlist id identify this screen's playlist to the manager; expandPlaylist
	 * and onCreate build playlists with the same name.
	 */
	private static final String Radio71329_PLAYLIST_FILENAME = "Radio71329_playlist" + ".json";
	private static final String Radio71329_PLAYLIST_ID = "Radio71329/radio_playlist_72";
}
