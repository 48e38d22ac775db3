/*
 * Shows a list of audio tracks and drives their playback through a bound AudioService, with a
 * separate cache service handling downloads. The playlist either comes straight from the track
 * resource arrays or, when those are expandable, from Radio114678_PlaylistManager, which loads,
 * expands and saves it in the background and reports back by local broadcast to
 * PlaylistManagerReceiver. Playback state flows the other way: AudioServiceReceiver turns service
 * broadcasts into title, time and play/pause updates, and drops any that concern another playlist.
 * onStart binds the service and registers the receivers, and onStop saves the playlist, unbinds
 * and unregisters, so each visible period holds at most one connection and one set of receivers.
 * The track context menu, the options menu and the player buttons lead to play, download, share,
 * track info and set-as-sound paths, and the set-as-sound path chains settings and permission
 * requests.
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

/**
 * Activity that lists the radio stations and controls playback.
 */
public class Radio114678 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener
{
	/**
	 * Request codes 1 to 3 serve three roles: the context menu group of each set-as-sound entry,
	 * the value kept in pendingRequestGroup, and the request code passed to
	 * ActivityCompat.requestPermissions, so onRequestPermissionsResult can map a result straight
	 * back to ringtone, notification or alarm.
	 */
	private static final int PHONE_PERMISSION_RING_REQUEST = 1;
	private static final int PHONE_PERMISSION_NOTIFICATION_REQUEST = 2;
	private static final int PHONE_PERMISSION_ALARM_REQUEST = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it and resumes
	 * the pending set-as-sound request.
	 */
	private static final int RC_WRITE_SETTINGS = 50;

	/**
	 * Ids of the managed dialogs: showDialog makes onCreateDialog run once per id and
	 * onPrepareDialog run on each showing, and removeDialog discards the instance so the next
	 * showing creates a new one.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	private static boolean isFirstRun = true;
	/**
	 * Static, so one helper is shared by every instance; isParentReachable is where it is used.
	 */
	private static ParentChecker themeHelper = new ParentChecker();

	// Themes, layouts, and UI state.
	int themeId = -1;
	/**
	 * Set by requestSoundPermission and requestWriteSettingsThenSetSound before any dialog opens,
	 * so the click listeners, onActivityResult and onRequestPermissionsResult can recover the
	 * sound type and the list index. A value of -1 in either means nothing is pending, and each
	 * deny, cancel or finished result resets both.
	 */
	private int pendingRequestGroup = -1;
	private int pendingRequestType = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int primaryColor = -536870913;
	private int accentColor = -536870913;

	// Services.
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * bindRequested is set as soon as bindService is called, while serviceBound is set only once
	 * onServiceConnected runs. onStop unbinds when either is true, so a bind still in flight is
	 * undone as well.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean cacheBound;
	/**
	 * These flags gate both the entries added in onCreateTrackContextMenu and their handling in
	 * onContextItemSelected; with these initial values, share is the only one of groups 1 to 4
	 * that is added.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareInToolbar = true;
	private LocalBroadcastManager broadcastManager;

	// Playlist view.
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Remembers that refresh progress was asked for while refreshItem did not exist yet, so
	 * onCreateOptionsMenu can show it once the item is found; it survives recreation as
	 * StartProgressWhenActionReady.
	 */
	private boolean progressRunning;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable
	 * when the playlist is set up.
	 */
	private boolean refreshNeeded;
	/**
	 * True when the track resources describe an expandable playlist. Such a playlist goes through
	 * the playlist manager to be loaded, expanded and saved, and onRestart and onStop act only
	 * when this is set.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to start once both the playlist and the service are ready. autoPlayTrack,
	 * when 0 or more, names a specific track and takes precedence; onCreate sets it from the
	 * AutoPlayTrack intent extra only on a fresh start, and both are cleared once used.
	 */
	private boolean autoPlayPending;

	// Playlist shown in the list.
	private Playlist playlist;
	/**
	 * Cancelled and dropped in onStop; the task reads the activity's fields through its radio
	 * reference.
	 */
	private CacheSyncTask cacheSyncTask;
	private boolean retainingInstance;

	private boolean timeVisible = false;

	// Track info dialog.
	private View trackInfoView;
	/**
	 * True from showTrackInfo until the dialog's OK button or a cancel. onPrepareDialog fills the
	 * view only while it is set, and it survives recreation in the saved state.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the description, captured in onSaveInstanceState and reapplied after the
	 * dialog's layout; showTrackInfo resets it to 0 for each new item.
	 */
	int trackInfoScrollY;

	// Strings needed for track info dialog.
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// Track info lookup; lastBadHtml prevents GETing a 7.html that is already known to be bad.
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isNewBadHtml so a stream whose info lookup already came back empty is not
	 * fetched again; volatile so a write from any thread is seen by the next read.
	 */
	volatile String lastBadHtml;

	// Track list receivers.
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	// Track position indicator.
	private SeekBar seekBar;

	// Track to start playing automatically.
	private int autoPlayTrack = -1;

	// Current time indicator.
	private TextView currentTimeView;

	// Current status text.
	private String statusText;

	// Play/pause controls.
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;

	private int swatchColor;
	/**
	 * Created on the thread that builds the activity, so runnables posted here touch dialogs and
	 * views on that thread, whatever thread a task listener calls from.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;

	// Monitor audio service connection.

	private ServiceConnection audioConnection = new ServiceConnection()
	{

		// Runs on each connection: it stores the service, refreshes the player UI, restarts the
		// blink when paused on this list, reconciles the two playlists and then performs any
		// pending auto-play.
		public final void onServiceConnected(ComponentName className, IBinder serv)
		{
			// The binder must be a ServiceBinder; the steps below test audioService for null
			// rather than assume the lookup succeeded.
			ServiceBinder binder = (ServiceBinder) serv;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			// Runs before the playlist sync, so it shows the service's state only if the
			// activity's list was already the one being played.
			updatePlaybackUi();

			// Start timer if we're paused.
			if (audioService != null && isPlayingThisPlaylist())
			{
				// A paused track on this playlist makes the elapsed time flash, the same as the
				// Paused branch in AudioServiceReceiver.
				AudioService.PlaybackState state = audioService.getState();
				if (state == AudioService.PlaybackState.Paused)
				{
					if (blinkTask != null)
					{
						blinkTask.start();
					}
				}

			}

			// Sync up the playlist.
			if (playlist != null && audioService != null)
			{
				Playlist newPlaylist = audioService.getPlaylist();
				// A service with no list, or an empty one, is handed the activity's list instead;
				// a non-empty list that is not the same one is left alone.
				if (newPlaylist != null && newPlaylist.size() != 0)
				{
					// If the service has the same list, switch to using the list that is already playing.
					if (playlist.isSameAs(newPlaylist))
					{
						// Adopting the service's own instance means the current index and mode
						// changes the service makes are what the rows show; the adapter switches
						// to the same object.
						playlist = newPlaylist;
						// Every hand-over of a playlist to the service sets playerType to 3, the
						// value also sent as the PLAYER_TYPE extra, and turns auto start off.
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						TrackListAdapter listAdapter = (TrackListAdapter) recyclerView.getAdapter();
						if (listAdapter != null)
						{
							listAdapter.setPlaylist(newPlaylist);
						}
					}
				} else
				{
					// Otherwise give the service our playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}

				// Play now?
				if (autoPlayTrack >= 0)
				{
					// A specific track wins over autoPlayPending, and both are cleared so a later
					// reconnection does not start playback again. This is reached only with a
					// non-null playlist; otherwise the requests wait for refreshPlaylistView.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

		}

		public final void onServiceDisconnected(ComponentName className)
		{
			// bindRequested stays true, so onStart does not bind again and onStop still unbinds.
			serviceBound = false;
		}

	};

	// Monitor cache service connections.

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public final void onServiceConnected(ComponentName className, IBinder serv)
		{
			ServiceBinder binder = (ServiceBinder) serv;
			// Same binder pattern as the audio connection; both cache calls run on every
			// connection with the fixed file names given here.
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.requestMergeAndDelete("Radio114678_cache.dat");
		}

		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// Dropped together with the cache connection.
			infoLoadTask = null;
		}
	};

	// Cleared when the cache service disconnects.
	private TrackInfoTask infoLoadTask;

	// Run a timer to flash the current time text.
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
	{
		// Each tick flips currentTimeView between visible and invisible, and timeVisible holds the
		// state the next tick will apply. onServiceConnected and the Paused broadcast start the
		// timer; Preparing, Stopped, Playing and onStop stop it, and those broadcast branches
		// force the text visible again.
		public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	// Update the playback position every second while playing.
	private Runnable progressUpdater = new Runnable()
	{
		// Reads the service position, shows it, and reposts itself one second later only while the
		// service reports playing, so the chain ends by itself on pause or stop. updatePlaybackUi
		// starts it and onStop removes it; a position of -1 is shown as "0:00".
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int pos = audioService.getPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else
					{
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}

					// The repost goes through whichever view is available: the seek bar when
					// present, otherwise the time view.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else
				{
					int pos = audioService.getPosition();
					if (pos != -1)
					{
						setCurrentTime(TimeFormatter.format(pos));
					} else
					{
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
					{
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Build a string to show which track is playing and by whom.
	 *
	 * @param item <code>AudioItem</code> identifying the track.
	 */
	private String buildTrackTitle(AudioItem item)
	{
		// Worked examples: title "Song", artist "Band" and year "1999" give "Song (Band, 1999)".
		// An album alone gives "Song (Album)". A remote item then adds a space and its location.
		// With no title, the location is used alone. A non-empty text goes through listening_to,
		// and an empty one comes back empty.
		String trackTitle = "";
		// A null item gives an empty string, which both share paths replace with the listening_to
		// text built from the app name.
		if (item != null)
		{
			if (item.title != null && item.title.length() > 0)
			{
				final String title = item.title;
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				// A field counts as present only when non-null and non-empty, so "" behaves like
				// null.
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;

				// Get the track's name.
				trackTitle = title;

				// Add any metadata.
				if (hasArtist || hasAlbum || hasYear)
				{
					trackTitle += " (";
					// More cases: artist, album and year give "Song (Band, Album, 1999)", album
					// and year give "Song (Album, 1999)", and a year alone gives "Song (1999)";
					// every field after the first is joined with ", ".
					if (hasArtist)
					{
						trackTitle += artist;
						if (hasAlbum)
							trackTitle += ", " + album;

						if (hasYear)
							trackTitle += ", " + year;
					} else
					{
						if (hasAlbum)
						{
							trackTitle += album;
							if (hasYear)
								trackTitle += ", " + year;
						} else
						{
							if (hasYear)
								trackTitle += year;
						}
					}
					trackTitle += ")";
				}

				// The location is appended even when no metadata was added, giving the title, a
				// space, then the uri.
				if (item.isRemote())
				{
					if (trackTitle.length() > 0)
					{
						trackTitle += " ";
					}
					trackTitle += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0)
			{
				// Reached for any item with an empty title, remote or not, so a local item can
				// also show its raw uri.
				trackTitle = item.uri;
			}
		}

		return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
	}

	/**
	 * Before saving a sound to use as a ringtone, notification sound, or alarm sound we need permission to write
	 * to the external storage.
	 *
	 * @param soundType One of the PHONE_PERMISSION_*_REQUEST values.
	 * @param selectedItem Index of the item in the list.
	 */
	private void requestSoundPermission(final int soundType, final int selectedItem)
	{
		// Stored before any branch so each later callback, including a permission result that
		// arrives after the activity was paused, can tell which item and sound type were meant.
		pendingRequestGroup = soundType;
		pendingRequestType = selectedItem;

		// First see if we can write to the external storage.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// The rationale dialog defers the system request to its OK button; the negative
				// button, back or a touch outside drop the pending request.
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{

							public final void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										// The request code is read from pendingRequestGroup when
										// the button is pressed, and onRequestPermissionsResult
										// switches on that code.
										ActivityCompat
												.requestPermissions(
														Radio114678.this,
														new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
														pendingRequestGroup);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestGroup = -1;
										pendingRequestType = -1;
										break;
								}
							}
						}
						,
						new DialogInterface.OnCancelListener()
						{

							public final void onCancel(DialogInterface dialog)
							{
								pendingRequestGroup = -1;
								pendingRequestType = -1;
							}
						}
				);
			} else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat
						.requestPermissions(
								this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								soundType
						);
			}
		} else
		{
			// On to the next step.
			switch (soundType)
			{
				// With the permission already held the sound is set at once; codes 1, 2 and 3 map
				// to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, and any other value sets
				// nothing.
				case PHONE_PERMISSION_RING_REQUEST:
					setAsSound(selectedItem, RingtoneManager.TYPE_RINGTONE);
					break;

				case PHONE_PERMISSION_NOTIFICATION_REQUEST:
					setAsSound(selectedItem, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case PHONE_PERMISSION_ALARM_REQUEST:
					setAsSound(selectedItem, RingtoneManager.TYPE_ALARM);
					break;
			}

			// Cleared here only for the immediate path; the asynchronous branches above leave the
			// pending values for the dialog or the permission result to clear.
			pendingRequestGroup = -1;
			pendingRequestType = -1;
		}
	}

	/**
	 * Start a background task to load playlist from the saved file.
	 *
	 * @param maxAge Maximum age, in milliseconds, for the playlist.
	 */
	private void loadPlaylist(long maxAge)
	{
		// The result is expected as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, both
		// handled in PlaylistManagerReceiver; the latter makes the receiver expand the playlist
		// from the resources instead.
		Intent loadIntent = new Intent(
				"com.mivorio.dev396765.app385832.Radio114678.PlaylistManager.action.LOAD",
				null,
				this,
				Radio114678_PlaylistManager.class
		);
		loadIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio114678_playlist.json");
		// Callers pass either 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, or 0 from onCreate
		// when a track info dialog was showing.
		loadIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(loadIntent);
	}

	/**
	 * Display the track info dialog with the provided StreamInfo object and AudioItem.
	 *
	 * @param item <code>AudioItem</code> to contain track metadata.
	 * @param info <code>StreamInfo</code> containing details about the stream.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		// Cleared first, so a later cancel of the progress dialog no longer reaches a finished
		// task and onSaveInstanceState stops saving the item as still being fetched.
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null)
		{
			// All dialog work is posted to handler so it runs on the activity's thread even when
			// this is called from a task listener.
			handler.post(
					new Runnable()
					{
						public final void run()
						{
							// The progress dialog is discarded, not only dismissed, so the next
							// request gets a new one and onPrepareDialog starts a new lookup.
							removeDialog(DIALOG_GETTING_TRACK_INFO);

							String shoutcast = "";
							// StreamInfo.empty() is compared by identity and marks a failed
							// lookup, which is shown the same as having no info.
							if (info != null && info != StreamInfo.empty())
							{
								// The song title goes below the item title after a blank line:
								// "Station" with song "Tune" gives "Station", two line separators,
								// then "Tune". An empty song title leaves the item title alone.
								trackInfoTitle =
										info.getSongTitle().length() > 0 ? item.title + System.getProperty("line.separator") + System.getProperty("line.separator") + info.getSongTitle() : item.title;

								// Build track info string.
								String crnl = System.getProperty("line.separator");
								// Five lines joined with the platform line separator: online or
								// offline from status (0 means offline), current and unique
								// listeners, peak, maximum and bitrate.
								shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
										crnl +
										getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
										crnl +
										getString(R.string.metadata_peak_listeners, info.peakListeners) +
										crnl +
										getString(R.string.metadata_max_listeners, info.maxListeners) +
										crnl +
										getString(R.string.metadata_bitrate, info.bitrate);
							} else
							{
								trackInfoTitle = item.title;
							}
							trackInfoShoutcast = shoutcast;
							// Artist, album and year are cleared on this path, so onPrepareDialog
							// hides those three rows.
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoDescription = item.description;
							// Each newly shown item starts at the top; only a restored dialog
							// keeps a saved offset.
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);

							// The label is "Valid 7.html" when the item's uri differs from
							// lastBadHtml, which the Shoutcast listener has already updated by the
							// time this runnable runs.
							Analytics.trackEvent(
									getActivityTypeForAnalytics(),
									"Show Track Info",
									isNewBadHtml(item.uri) ?
											"Valid 7.html" :
											"Invalid 7.html"
							);
						}
					}
			);
		}
	}

	/**
	 * Set the playback mode for the playlist.
	 *
	 * @param mode <code>ShuffleMode</code> to use.
	 * @param message Optional message to display after selecting playback mode. May be <code>null</code>.
	 */
	private void setPlaybackMode(Playlist.ShuffleMode mode, String message)
	{
		// Sync up the shared playlist and the active instance, if possible.
		if (playlist != null)
		{
			// Both the activity's list and the service's list are set, since they may be different
			// objects; when they are the same instance the second write repeats the first.
			playlist.shuffleMode = mode;
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
		}

		// Mode is cached so we can set it on new playlists.
		SharedPreferences settings = getAppPreferences();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				// Stored by enum name in the shared AudioActivity preferences; getPlaybackMode
				// reads it back with valueOf for each playlist built or loaded later. commit
				// writes before returning.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Show the mode selected.
		if (message != null && message.length() > 0)
		{
			// Menu callers pass null and get no toast; the shuffle and repeat indicator buttons
			// pass a text.
			showToast(message);
		}
	}

	/**
	 * Set the repeat mode for the playlist.
	 *
	 * @param mode <code>RepeatMode</code> to use.
	 * @param message Optional message to display after selecting playback mode. May be <code>null</code>.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// Copied to a local so the null test and the call use the same reference. Repeat mode goes
		// through the service's setter, while setPlaybackMode writes shuffle mode straight into
		// the service's playlist.
		AudioService audioService = this.audioService;
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		// Sync up the shared playlist and the active instance, if possible.
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		// Mode is cached so we can set it on new playlists.
		SharedPreferences settings = getAppPreferences();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				// Stored under REPEAT_MODE in the same file as PLAYLIST_MODE.
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// Show the mode selected.
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Display a permission dialog.
	 *
	 * @param message What to tell the user about why we need the permission.
	 * @param listener Listener for <code>DialogInterface.OnClickListener</code> events.
	 * @param cancelListener Listener for <code>DialogInterface.OnCancelListener</code> events.
	 */
	private void showPermissionDialog(
			String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener
	)
	{
		// One listener serves both buttons and tells them apart by the which argument; back or a
		// touch outside goes to cancelListener instead, which is why callers clear the pending
		// request in both places.
		Dialog dialog = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create();

		dialog.show();
	}

	/**
	 * Update the play buttons to reflect the current state.
	 *
	 * @param playing <code>true</code> if we're playing; <code>false</code> if we're paused or stopped.
	 */
	private void updatePlayButtons(boolean playing)
	{
		// A playing service counts only if it plays this activity's list, so playback started from
		// another screen leaves the play button showing.
		playing = playing && isPlayingThisPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			// Play and pause swap visibility, so exactly one of them shows once both are found;
			// the views are looked up lazily and cached in their fields.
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

	/**
	 * Check whether a URL differs from the last one that returned an invalid 7.html.
	 *
	 * @param html URL to check.
	 * @return <code>true</code> if the URL is not <code>null</code> and doesn't match the last invalid one.
	 */
	private boolean isNewBadHtml(String html)
	{
		// With lastBadHtml null every non-null uri counts as new; after a failed lookup of uri A,
		// A gives false and any other uri gives true. A null uri is never new.
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Ask the user to allow changing system settings before setting the ringtone, notification sound, or alarm
	 * sound.
	 *
	 * @param soundType One of the PHONE_PERMISSION_*_REQUEST values.
	 * @param selectedItem Index of the item in the list.
	 */
	private void requestWriteSettingsThenSetSound(final int soundType, final int selectedItem)
	{
		// Same pending bookkeeping as requestSoundPermission. The chain is this dialog, the system
		// settings screen, onActivityResult, and then requestSoundPermission for the storage
		// permission.
		pendingRequestGroup = soundType;
		pendingRequestType = selectedItem;

		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{

					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The data uri names this app's package so the settings screen
								// opens on the app's own entry.
								intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
								startActivityForResult(intent, RC_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestGroup = -1;
								pendingRequestType = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{

					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestGroup = -1;
						pendingRequestType = -1;
					}
				}
		);
	}

	/**
	 * Show a toast with some text, if we have some.
	 *
	 * @param text String to show. If empty or <code>null</code>, we don't show a toast.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			// One Toast is created lazily and reused, so a new text replaces the one on screen
			// instead of queueing behind it.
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

	/**
	 * Use a color to update interactive elements when the toolbar changes color.
	 *
	 * @param color Used to set primaryColor and accentColor; -1 takes the color from the toolbar theme.
	 */
	private void applyToolbarColors(int color)
	{
		// -1 asks for the toolbar theme's primary color; if the theme attribute resolves to 0,
		// primaryColor keeps its previous value. onCreate passes -1, and onToolbarSwatchReady
		// passes the title swatch, which may also be -1.
		if (color == -1)
		{
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
				primaryColor = color;
			}
		} else
		{
			primaryColor = color;
		}
		// accentColor starts as the primary color and is refined from the toolbar theme when one
		// resolves.
		accentColor = primaryColor;

		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
		}

		// The primary color tints play, pause and stop through SRC_IN and colors the title and
		// time texts; views missing from the layout are skipped.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}

		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Start the service that sets the selected track as a ringtone, notification sound or alarm sound.
	 *
	 * @param selectedItem Index of the item to copy.
	 * @param soundType {@code RingtoneManager.TYPE_RINGTONE}, {@code TYPE_NOTIFICATION}, or {@code TYPE_ALARM}.
	 */
	private void setAsSound(int selectedItem, int soundType)
	{
		// Checks run in order: external storage mounted, a playlist, a valid index, not a live
		// stream, and for ringtones a phone radio. The first failing check shows its toast and
		// nothing else happens.
		if (hasExternalStorage())
		{
			if (playlist != null)
			{
				// Find the file that is selected.
				AudioItem item = null;
				if (playlist.isValidIndex(selectedItem))
				{
					item = playlist.getItem(selectedItem);
				}

				if (item != null)
				{
					// A live stream cannot be set as any of the three sound types.
					if (item.type.isLiveStream())
					{
						// Streams can't be set as ringtones.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
					} else
					{
						// Start the service to set the ringtone.
						if (hasPhoneService() || soundType != RingtoneManager.TYPE_RINGTONE)
						{
							// Notification and alarm sounds skip the phone check. The service gets
							// the item, the playlist folder and the RingtoneManager type;
							// SetRingtoneReceiver is registered for its RINGTONE_SET and ERROR
							// broadcasts.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
						} else
						{
							// Ringtones can't be set on devices that don't have a phone.
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Display the elapsed track time.
	 *
	 * @param time String showing the current track position.
	 */
	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	/**
	 * Start playing the specified track.
	 *
	 * @param index Index of the track to play, within the playlist.
	 */
	private void playTrack(int index)
	{
		// Select item in the playlist.
		if (playlist != null)
		{
			// The index is set on the activity's list before the service receives that list, so
			// the service starts from the chosen row.
			playlist.setCurrentIndex(index);
		}

		TrackListAdapter listAdapter = (TrackListAdapter) recyclerView.getAdapter();
		// The item comes from the adapter; with no adapter or no item at that index nothing is
		// sent, though the list index above has already changed.
		AudioItem selectedItem = listAdapter != null ? (AudioItem) listAdapter.getItem(index) : null;
		if (selectedItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			// One intent serves both calls: startService keeps the service running past the unbind
			// in onStop, and bindService uses it only when no connection exists yet.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", index);

			// Start the service if it isn't running already.
			startService(intent);

			// Forget the cached title view.
			trackTitleView = null;

			// Bind to the audio service if we aren't bound yet.
			if (!serviceBound)
			{
				bindRequested = true;
				// Setting bindRequested first makes onStop unbind even if the connection has not
				// arrived yet.
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else
			{
				// trackTitleView was nulled above because updatePlaybackUi rewrites the title only
				// when that cached view is null; when not yet bound, onServiceConnected calls
				// updatePlaybackUi instead.
				updatePlaybackUi();
			}

		}
	}

	/**
	 * Display the track title.
	 *
	 * @param text String to show.
	 */
	private void setTrackTitle(String text)
	{
		// statusText keeps the last text for onSaveInstanceState and for the Stopped checks that
		// compare it with no_track.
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

	/**
	 * Convert a RingtoneManager type into its corresponding string.
	 *
	 * @param soundType {@code RingtoneManager.TYPE_RINGTONE}, {@code TYPE_NOTIFICATION}, or {@code TYPE_ALARM}.
	 */
	private String soundTypeName(int soundType)
	{
		int stringId;
		// Every caller here passes one of the three RingtoneManager types; any other value throws
		// IllegalArgumentException.
		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return getString(stringId);
	}

	/**
	 * @return Lower-case string identifying the event.
	 */
	private static String analyticsEventName()
	{
		// Always "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Ask the playlist manager to expand the playlist from the track resources.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent(
				"com.mivorio.dev396765.app385832.Radio114678.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Radio114678_PlaylistManager.class
		);
		// The builder prepares a named playlist with the automatic source, the current shuffle
		// mode, repeat OFF and this class as owner. It is placed in the manager through a static
		// setter before the service starts, and the four resource array ids go along as extras.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Radio114678/radio_playlist_3";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaybackMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio114678_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", R.array.Radio114678_track_files);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio114678_track_titles);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio114678_track_descriptions);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio114678_track_types);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio114678_playlist.json");
		// Passes the same file name that loadPlaylist and savePlaylist use.
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Progress stays on until PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING reaches
		// PlaylistManagerReceiver, or until onStop hides it.
		showRefreshProgress();
	}

	/**
	 * Show the current playlist in the list and start any pending auto-play.
	 */
	private void refreshPlaylistView()
	{
		// Without the recycler nothing is shown and the auto-play requests stay pending.
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			// The first call creates the adapter with this activity as click and context menu
			// listener; later calls swap the playlist into the existing adapter.
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio114678));
		} else
		{
			TrackListAdapter listAdapter = (TrackListAdapter) recyclerView.getAdapter();
			if (listAdapter != null)
			{
				listAdapter.setPlaylist(playlist);
			}
		}
		// Scrolls to the row saved by saveListPosition, or row 0 when none was saved.
		restoreListPosition();
		// Without a service both auto-play requests stay pending for onServiceConnected.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Reads as isStopped() || (isPaused() && !isThisPlaylist): a stopped service
				// always takes the request, a paused one only when paused on another list, and a
				// playing one never. autoPlayTrack is cleared either way.
				if (audioService.isStopped() || audioService.isPaused() && !isThisPlaylist)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else
			{
				// Without a pending request the method returns before clearing autoPlayPending,
				// which is already false then.
				if (!autoPlayPending)
				{
					return;
				}
				boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isThisPlaylist)
				{
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * One preferences file shared by name holds PLAYLIST_MODE and REPEAT_MODE; the list position
	 * uses getPreferences, which is private to this activity class.
	 */
	private SharedPreferences getAppPreferences()
	{
		return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlaybackMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences settings = getAppPreferences();
		// The order is: saved preference, then the activity's list, then the service, then
		// SEQUENTIAL. setPlaybackMode writes the preference with mode.name(), which valueOf turns
		// back into the constant.
		String savedMode = settings != null ? settings.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null)
		{
			mode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			} else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			} else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void restoreListPosition()
	{
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			// Defaults to row 0 when nothing was saved.
			int position = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(position);
			}
		}
	}

	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// The first fully visible row is saved; -1, returned when no row is fully visible,
			// becomes 0. The playback state name and the current index are saved alongside when a
			// playlist exists.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1)
			{
				position = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", position);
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

	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		// Before API 23 there is no runtime check for writing system settings, so it counts as
		// granted.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE, as on devices
		// without a phone radio, gives false.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean hasExternalStorage()
	{
		// Only MEDIA_MOUNTED passes; a read-only mount, MEDIA_MOUNTED_READ_ONLY, fails.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Show progress on the refresh action, or remember to do so once the action exists.
	 */
	private void showRefreshProgress()
	{
		// With the menu item present the action view expands at once and progressRunning ends
		// false; without it progressRunning is set, so onCreateOptionsMenu calls this again once
		// refreshItem exists.
		boolean pending;
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		} else
		{
			pending = true;
		}
		progressRunning = pending;
	}

	/**
	 * Also clears a deferred request, so a later menu creation does not show progress.
	 */
	private void hideRefreshProgress()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressRunning = false;
	}

	/**
	 * Update the track title, time and play buttons from the audio service.
	 */
	private void updatePlaybackUi()
	{
		// Does nothing unless the service plays this list.
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasTrack())
			{
				// The title is rewritten only when the cached view reference is null, which
				// playTrack and onStop arrange; otherwise broadcasts keep it current.
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int pos = audioService.getPosition();
				setCurrentTime(pos != -1 ? TimeFormatter.format(pos) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null)
				{
					// Removing before reposting keeps a single progressUpdater chain even when
					// this runs several times in a row.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else
			{
				// With this list shared but no track loaded in the service, the time shows "0:00".
				setCurrentTime("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}

	private void savePlaylist()
	{
		Intent intent = new Intent(
				"com.mivorio.dev396765.app385832.Radio114678.PlaylistManager.action.SAVE",
				null,
				this,
				Radio114678_PlaylistManager.class
		);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio114678_playlist.json");
		// The playlist is passed through the manager's static slot, not the intent; a
		// PLAYLIST_SAVED broadcast is received and ignored.
		Radio114678_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Keep the playlist of the audio service in step with a newly loaded playlist.
	 *
	 * @param newPlaylist The playlist that was just loaded or expanded.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Callers assign newPlaylist to the playlist field first, so the matches check below
		// compares the service's list with the new one as well.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// When the service's list matches, the index search is skipped and only the
				// playback state is copied. When it neither matches nor isSameAs the new list, the
				// method returns and the service keeps its own list.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					// Find the current track by item, or by location if that fails.
					int track = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if it points at the item the service is
					// playing. Otherwise the new list is searched with indexOf, then by uri: a
					// current item that moved from row 2 to row 4 yields 4, and one found by
					// neither search leaves -1, which isValidIndex rejects, so the new list keeps
					// its own index.
					if (track == -1 || !AudioItem.areSame(servicePlaylist.getItem(track), audioService.getCurrentItem()))
					{
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null)
						{
							track = newPlaylist.indexOf(currentTrack);
							if (track == -1)
							{
								track = newPlaylist.indexOfUri(currentTrack.uri);
							}
						} else
						{
							track = -1;
						}
					}
					if (newPlaylist.isValidIndex(track))
					{
						newPlaylist.setCurrentIndex(track);
					}
				}
				// The new list takes the service's state, which saveListPosition later stores as
				// playerState.
				newPlaylist.playbackState = audioService.getState();
			}
			// Also reached when the service had no playlist, which then simply receives the new
			// one.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * @return <code>true</code> if the cached file exists.
	 */
	private boolean isCacheFileAvailable(String fileName)
	{
		// False while the cache service is unbound or the name is empty; otherwise the file at the
		// service's path for that name must exist.
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}

	// Subclass methods

	@Override
	public final void onTrackClick(int index)
	{
		// Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (index < 0)
		{
			return;
		}

		playTrack(index);

		analyticsEventName();
		getActivityTitleForAnalytics();
		// Each play path logs the same "Play" event labeled Radio114678.
		Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Radio114678");
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index)
	{
		// The item id of each entry is the row index and the group id selects the action, which is
		// how onContextItemSelected decodes a pick. An invalid index adds nothing at all.
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// Group 6: track info.
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Groups 1 to 3: ringtone, notification sound, alarm sound.
			if (ringtoneEnabled && hasPhoneService())
			{
				// Ringtone also needs a phone radio, the same rule setAsSound enforces.
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
			{
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			// Group 4: share.
			if (shareEnabled)
			{
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio114678_activity_title);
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
		// Decided by the static helper for the "material" name.
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only the write-settings round trip is handled here; the decision is read from
		// canWriteSettings, not from resultCode.
		if (requestCode == RC_WRITE_SETTINGS)
		{
			// When granted, the flow continues into requestSoundPermission, which may still ask
			// for the storage permission; when refused, the pending request is dropped.
			if (canWriteSettings())
			{
				// Continue with the pending request, now that we have permission.
				if (pendingRequestGroup != -1 && pendingRequestType != -1)
				{
					requestSoundPermission(pendingRequestGroup, pendingRequestType);
				}
			} else
			{
				pendingRequestGroup = -1;
				pendingRequestType = -1;
			}
		}

		// super runs afterwards for every request code.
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
		if (view == null)
		{
			return;
		}

		switch (view.getId())
		{
			// Play resumes the list's current index, or 0 without a list, after handing this list
			// to the service; without a service the tap does nothing.
			case R.id.play:
				// Start audio service playing the current track.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);

					// Start the service if it isn't running already.
					startService(intent);

					analyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Radio114678");
				}
				break;

			// Pause and stop only send their actions; the buttons and texts change when the
			// service broadcasts its new state.
			case R.id.pause:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.prev:
				// When the service plays this list it moves the track; otherwise only the list's
				// current index moves and the rows are redrawn, with no audio started.
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;

			case R.id.next:
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;

			case R.id.indicator_shuffle:
				// Toggles by the saved mode: SEQUENTIAL turns shuffle on, any other mode turns it
				// off.
				if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else
				{
					setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;

			case R.id.indicator_repeat:
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing list or repeat
				// mode counts as OFF, so the first tap selects ONE_TRACK.
				switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
				{
					case OFF:
						setRepeatMode(
								Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song)
						);
						break;

					case ONE_TRACK:
						setRepeatMode(
								Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs)
						);
						break;

					case ALL_TRACKS:
						setRepeatMode(
								Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off)
						);
						break;
				}
				break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the row index given when the menu was built; -1 means the entry has no
		// row and goes to super.
		int selectedIndex = item.getItemId();
		if (selectedIndex == -1)
		{
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId())
		{
			// Play the selected track.
			case 14:
			// Groups 14 and 15 both play the row.
			case 15:
				playTrack(selectedIndex);
				analyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Radio114678");
				break;

			// Groups 16 and 17 pause or stop only when the service plays this list and the row is
			// its current track; otherwise the pick does nothing.
			case 16:
				if (audioService != null && playlist != null)
				{
					// See if the current list is in use.
					boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (isThisPlaylist)
					{
						if (playlist.isCurrentIndex(selectedIndex))
						{
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;

			case 17:
				if (audioService != null && playlist != null)
				{
					// See if the current list is in use.
					boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (isThisPlaylist)
					{
						if (playlist.isCurrentIndex(selectedIndex))
						{
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;

			case 18:
				if (audioService != null && playlist != null)
				{
					// Group 18 resets the saved progress of the row's uri to 0, stopping playback
					// first if that row is playing on this list. The reset needs the cache
					// service, and rows are redrawn only when something changed.
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex))
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(selectedIndex), 0);
						}
						changed = true;
					} else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(selectedIndex), 0);
						changed = true;
					}

					if (changed)
					{
						// Update the current list.
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 6:
				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(selectedIndex);
					if (currentItem != null)
					{
						pendingItem = currentItem;
						// Group 6 keeps the item in pendingItem and shows the progress dialog;
						// onPrepareDialog starts the lookup from there.
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			// Groups 1 to 3 go to the settings screen first when system settings cannot be
			// written, otherwise straight to the storage permission step.
			case 1:
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						requestSoundPermission(PHONE_PERMISSION_RING_REQUEST, selectedIndex);
					} else
					{
						requestWriteSettingsThenSetSound(PHONE_PERMISSION_RING_REQUEST, selectedIndex);
					}
				}
				break;

			case 2:
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						requestSoundPermission(PHONE_PERMISSION_NOTIFICATION_REQUEST, selectedIndex);
					} else
					{
						requestWriteSettingsThenSetSound(PHONE_PERMISSION_NOTIFICATION_REQUEST, selectedIndex);
					}
				}
				break;

			case 3:
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						requestSoundPermission(PHONE_PERMISSION_ALARM_REQUEST, selectedIndex);
					} else
					{
						requestWriteSettingsThenSetSound(PHONE_PERMISSION_ALARM_REQUEST, selectedIndex);
					}
				}
				break;

			case 4:
				if (shareEnabled)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem currentItem = playlist.getItem(selectedIndex);
						if (currentItem != null)
						{
							String text = buildTrackTitle(currentItem);
							// The text is empty for an item with neither title nor uri, and the
							// app name is used instead.
							if (text.length() == 0)
							{
								text = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				break;

			// Download the track and play it.
			case 11:
				// Group 11 downloads the file and then plays it; a live stream or an item that is
				// not downloadable is ignored.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(selectedIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Start audio service playing this file.
						int requestCode = RequestCodes.next();
						// The play request travels as a PendingIntent for AudioService's PLAY
						// action with the row index, player type 3, the playlist id, the manager's
						// key prefix and the title, plus a nested PendingIntent that loads the
						// saved playlist.
						Playlist currentPlaylist = playlist;
						String trackTitle = audioItem.title;
						Intent playIntent = new Intent(
								"com.mivorio.dev396765.app385832.audio.action.PLAY",
								null,
								this,
								AudioService.class
						);
						playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", selectedIndex);
						playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);

						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", currentPlaylist.id);
						}

						// This is URI prefix for playlist load/save broadcasts.
						playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX", Radio114678_PlaylistManager.getKeyPrefix());

						// Set title for individual tracks.
						if (trackTitle != null && !trackTitle.isEmpty())
						{
							playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", trackTitle);
						}

						// Add the request to load the playlist so it will be there.
						Intent loadIntent = Radio114678_PlaylistManager.createLoadIntent(this, "Radio114678_playlist.json");
						playIntent.putExtra(
								"com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0)
						);

						// Each PendingIntent gets a fresh RequestCodes.next() value; with flag 0,
						// an existing PendingIntent with an equal intent and code would be
						// returned unchanged with its old extras.
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingIntent != null)
						{
							// A bound cache service gets the request directly; otherwise the
							// service is started with the same uri and PendingIntent as DOWNLOAD
							// extras, with AUTOPLAY true.
							if (audioCacheService != null)
							{
								// Use the cache service which is already running.
								audioCacheService.download(audioItem.uri, false, true, pendingIntent);
							} else
							{
								// Start the cache service to download and play the file.
								Intent intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", pendingIntent);

								startService(intent);
							}

							analyticsEventName();
							getActivityTitleForAnalytics();
							Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Radio114678");
						} else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// Download the track without playing it.
			case 12:
				// Group 12 downloads only; when the cache service has to be started, AUTOPLAY is
				// false.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(selectedIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.downloadFile(audioItem.uri);
						} else
						{
							// Start the service if it isn't running already.
							Intent intent = new Intent(
									"com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class
							);
							intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			// Delete the cached track.
			case 19:
				// Group 19 deletes the cached file for the row's uri, starting the cache service
				// with the DELETE action when it is not bound.
				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(selectedIndex);
					if (currentItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteFile(currentItem.uri);
						} else
						{
							// Start the service if it isn't running already.
							Intent intent = new Intent(
									"com.mivorio.dev396765.app385832.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class
							);
							intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", currentItem.uri);
							startService(intent);
						}
					}
				}
				break;

			// Cancel the download of the track.
			case 13:
				// Group 13 cancels a download only through a bound cache service; unbound, the
				// pick is still reported as handled.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem currentItem = playlist.getItem(selectedIndex);
					if (currentItem != null)
					{
						audioCacheService.cancelDownload(currentItem.uri);
					}
				}
				break;

			// Unknown groups go to super, whose result is returned; every group handled above
			// returns true.
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// onStart needs this manager to register the three receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio114678_activity_title);

		// Initialize player UI. Hide it if it couldn't be inflated.
		ViewStub vsControls = (ViewStub) findViewById(R.id.music_controls);
		// The controls stub is inflated with radio_controls; View.NO_ID keeps the inflated root's
		// own id instead of replacing it. If inflation gives null the stub is hidden.
		if (vsControls != null)
		{
			vsControls.setLayoutResource(R.layout.radio_controls);
			vsControls.setInflatedId(View.NO_ID);
			View controls = vsControls.inflate();
			if (controls == null)
			{
				vsControls.setVisibility(View.GONE);
			}
		}

		// The buttons are looked up after the stub inflates, and all three route to onClick.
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

		// Show scrolling playlist view.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Used without a null check, so the layout must contain R.id.recycler; refreshPlaylistView
		// also relies on the layoutManager set just below.
		recyclerView.setHasFixedSize(true);

		// Connect the layout manager.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// themeId starts at -1 on a new instance, so the theme id is looked up here.
		if (themeId == -1)
		{
			themeId = AppUtils.getThemeId(this);
		}

		boolean isDialogShowing;
		// Restores what onSaveInstanceState stored, under the same keys; isDialogShowing ends true
		// when the info dialog was up or a lookup was under way.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			isDialogShowing = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			isDialogShowing = isDialogShowing || pendingItem != null;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// A saved status text is shown straight away, before the service connects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else
		{
			isDialogShowing = false;
		}

		// Auto-play?
		Intent intent = getIntent();
		if (intent != null)
		{
			// Auto-play comes from the AutoPlayTrack extra only on a fresh start, so a recreated
			// activity does not restart playback from the old intent.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// Build playlist from files built into the APK?
		if (!Radio114678_PlaylistManager.isLoading(this))
		{
			// When the manager is not already loading, the resources decide: expandable lists go
			// through loadPlaylist, others are built here at once.
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Radio114678_track_types,
					R.array.Radio114678_track_files
			);
			// maxAge is 0 when a dialog was showing and one day, 86,400,000 ms, otherwise;
			// refreshNeeded keeps the refresh menu item.
			if (playlistExpandable)
			{
				// Load from the saved file if it isn't too old; no age limit while a dialog is showing.
				long maxAge = showingTrackInfo || isDialogShowing ?
						0 :
						24 * 60 * 60 * 1000;
				refreshNeeded = true;
				loadPlaylist(maxAge);
			} else
			{
				// Build playlist from the contents embedded in the package.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Radio114678/radio_playlist_3";
				// Built synchronously from the four resource arrays with the saved shuffle mode
				// and repeat OFF, then shown at once, with no broadcast involved.
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
						R.array.Radio114678_track_files,
						R.array.Radio114678_track_titles,
						R.array.Radio114678_track_descriptions,
						R.array.Radio114678_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getPlaybackMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();

				// And add the rows to the list.
				refreshPlaylistView();
			}
		} else
		{
			// There's an existing list so load it instead of the static arrays.
			if (savedInstanceState == null)
			{
				// While the manager is loading, the playlist arrives later by broadcast; only a
				// fresh start recomputes expandability, since a recreation restored it from the
				// bundle.
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Radio114678_track_types,
						R.array.Radio114678_track_files
				);
				refreshNeeded = playlistExpandable;
			}
			// An expansion already running shows progress, deferred until the menu exists.
			if (Radio114678_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		// Initialize last rotation.
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// Applies the theme colors now; onToolbarSwatchReady may replace them later.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			// Cancelling the progress dialog cancels the running lookup with interruption, clears
			// pendingItem and discards the dialog; with no task set, the cancel only closes it.
			case DIALOG_GETTING_TRACK_INFO:
				// If the dialog is canceled then kill the task and clear pendingItem.
				ProgressDialog infoDialog = new ProgressDialog(this);
				dialog = infoDialog;
				infoDialog.setMessage(getString(R.string.getting_track_info));
				infoDialog.setIndeterminate(true);
				infoDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{
							public final void onCancel(DialogInterface dialog)
							{
								if (trackInfoTask != null)
								{
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									pendingItem = null;
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							}
						}
				);
				break;

			// The info view is inflated once per dialog instance and kept in trackInfoView so
			// onPrepareDialog and onSaveInstanceState can reach it.
			case DIALOG_TRACK_INFO:
				// Filled in by onPrepareDialog.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				// Create the track info dialog.
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener()
								{
									public final void onClick(DialogInterface dialog, int which)
									{
										// OK and cancel both clear showingTrackInfo, so the dialog
										// is neither refilled nor saved as open.
										showingTrackInfo = false;
									}
								}
						)
						.setOnCancelListener(
								new DialogInterface.OnCancelListener()
								{
									public final void onCancel(DialogInterface dialog)
									{
										showingTrackInfo = false;
									}
								}
						)
						.create();
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;

		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// With shareInToolbar set, the share item always shows as an action with its icon;
		// otherwise it is removed.
		if (shareInToolbar)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				// Set the icon.
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
		{
			menu.removeItem(R.id.share);
		}

		// refreshItem is kept only while refreshNeeded; a deferred progress request is replayed
		// now that the item exists.
		if (refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);

			if (progressRunning)
			{
				showRefreshProgress();
			}
		} else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// A super overload receives the inflater, the menu and true.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		// The content ad goes into the same layout as in onCreate.
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
	}

	@Override
	public void onDestroy()
	{
		// The lookup task is cancelled and the item dropped so no callback shows a dialog for this
		// destroyed activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// processed starts true; items that set it false, or match no case, also go to super.
		boolean processed = true;
		switch (item.getItemId())
		{
			// Only shows the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.refresh:
				// Refresh the audio list.
				saveListPosition();
				// The scroll position is saved before expansion so refreshPlaylistView can restore
				// it when PLAYLIST_EXPANDED arrives.
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent(getActivityTypeForAnalytics(), "Refresh", "Radio114678");
				// Two Refresh events are logged, one labeled and one without a label.
				Analytics.trackEvent(getActivityTypeForAnalytics(), "Refresh", null);
				break;

			case R.id.shuffle_mode_on:
				setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
				// Shuffle items apply the mode and still pass through to super.
				processed = false;
				break;

			case R.id.shuffle_mode_off:
				setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				processed = false;
				break;

			case R.id.repeat_mode_off:
				// Repeat items act only with a playlist; without one they fall through to super.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else
				{
					processed = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else
				{
					processed = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else
				{
					processed = false;
				}
				break;

			case R.id.stop:
				// Stop audio service so it stops playing and doesn't show the notification entry.
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.share:
			{
				String text = "";
				// Share text prefers the service's now-playing text unless it equals no_track,
				// adds the uri for a remote item, falls back to the list's current item, then to
				// the app name. Now-playing "Tune" on a remote item gives the listening_to text
				// for "Tune", a space, then its uri.
				if (audioService != null && audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote())
					{
						if (text.length() > 0)
						{
							text += " ";
						}
						text += audioItem.uri;
					}
				} else if (playlist != null)
				{
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1)
					{
						text = buildTrackTitle(playlist.getCurrentItem());
					}
				}

				if (text.length() == 0)
				{
					text = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);

				startActivity(shareIntent);
			}
			break;

			default:
				processed = false;
		}
		// super runs only when processed is false.
		return processed || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Saved on every pause so restoreListPosition finds it after a refresh or a recreation.
		saveListPosition();
		// Set by onRetainCustomNonConfigurationInstance and cleared on each pause.
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// The view is filled only while showingTrackInfo; each of the five sections shows
				// heading, divider and text when its string is non-empty and hides all three
				// otherwise.
				if (showingTrackInfo && trackInfoView != null)
				{
					// Track title.
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						// A null or empty title falls back to track_has_no_title.
						String title = getString(R.string.track_has_no_title);
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							title = trackInfoTitle;
						}
						textView.setText(title);
					}

					// Artist string.
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					// Album string.
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					// Year text.
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					// Shoutcast text.
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					// Description text.
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollview != null)
							{
								// Posted so the scroll runs after the text is laid out; scrollTo
								// before layout would be clamped to the old content height.
								scrollview.post(
										new Runnable()
										{
											public final void run()
											{
												scrollview.scrollTo(0, trackInfoScrollY);
											}
										}
								);
							}
						}
					} else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}
				break;

			// Each showing of the progress dialog starts one lookup; its listener later calls
			// showTrackInfo, which removes this dialog.
			case DIALOG_GETTING_TRACK_INFO:
				// Start a task to get the track's description in the background.
				final AudioItem item = pendingItem;
				if (item != null)
				{
					// Live streams query Shoutcast metadata unless the same uri failed last time,
					// in which case empty info is shown at once with no request.
					if (item.type.isLiveStream())
					{
						// Check Shoutcast metadata (which needs an HTML GET).
						if (isNewBadHtml(item.uri))
						{
							pendingItem = item;

							// Get the stream's metadata.
							TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
							{
								// A null result means the task was cancelled and the dialog's
								// cancel listener already cleaned up. An empty result records the
								// uri in lastBadHtml and any other result clears it, so only the
								// latest failure is remembered.
								public final void onTrackInfo(StreamInfo streamInfo)
								{
									// If the task was cancelled then it returns null here, skip it!
									if (streamInfo != null)
									{
										// Remember a bad 7.html response.
										if (streamInfo == StreamInfo.empty())
										{
											lastBadHtml = item.uri;
										} else
										{
											lastBadHtml = null;
										}

										// And show the track info dialog.
										showTrackInfo(item, streamInfo);
									}
								}
							};
							ShoutcastInfoTask streamInfoTask = new ShoutcastInfoTask(callback);
							// Kept so the progress dialog's cancel and onDestroy can stop the
							// task.
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(item.uri);
						} else
						{
							// This is a known bad URL so update the track info dialog.
							showTrackInfo(item, StreamInfo.empty());
						}
					} else
					{
						// Get the file's metadata.
						pendingItem = item;
						// Files use the same listener shape, except that a null result clears the
						// task and item and removes the progress dialog here.
						TrackInfoTask.Listener infoCallback = new TrackInfoTask.Listener()
						{
							public final void onTrackInfo(StreamInfo streamInfo)
							{
								// If the task was cancelled then it returns null here, skip it!
								if (streamInfo != null)
								{
									showTrackInfo(item, streamInfo);
								} else
								{
									trackInfoTask = null;
									pendingItem = null;
									if (handler != null)
									{
										handler.post(
												new Runnable()
												{
													public final void run()
													{
														removeDialog(DIALOG_GETTING_TRACK_INFO);
													}
												}
										);
									}
								}
							}

						};
						if (item.isAsset())
						{
							AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
							trackInfoTask = assetTask;
							try
							{
								String filename = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Asset paths join a non-empty playlist folder with the uri:
								// folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or
								// empty folder uses the uri alone.
								String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
								assetTask.execute(getAssets().openFd(path));
							} catch (IOException e)
							{
								// An asset that cannot be opened still ends in the info dialog
								// with empty stream info, so the title and description show.
								e.printStackTrace();
								trackInfoTask = null;
								pendingItem = null;
								if (handler != null)
								{
									handler.post(
											new Runnable()
											{
												public final void run()
												{
													removeDialog(DIALOG_GETTING_TRACK_INFO);
													showTrackInfo(item, StreamInfo.empty());
												}
											}
									);
								}
							}
						} else
						{
							// Non-asset files are read from their uri.
							StreamInfoTask fileTask = new StreamInfoTask(infoCallback);
							trackInfoTask = fileTask;
							fileTask.execute(item.uri);
						}
					}
				} else
				{
					// With no pending item the progress dialog is removed without a lookup and the
					// case is logged.
					if (handler != null)
					{
						handler.post(
								new Runnable()
								{
									public final void run()
									{
										removeDialog(DIALOG_GETTING_TRACK_INFO);
									}
								}
						);
					}
					Analytics.trackEvent(getActivityTypeForAnalytics(), "Show Track Info", "Error (AudioItem null)");
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode, String[] permissions, int[] grantResults
	)
	{
		// An empty grantResults array means the request was interrupted; only a grant of the first
		// permission sets the sound, using the list index kept in pendingRequestType.
		switch (requestCode)
		{
			case PHONE_PERMISSION_RING_REQUEST:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case PHONE_PERMISSION_NOTIFICATION_REQUEST:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case PHONE_PERMISSION_ALARM_REQUEST:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// Cleared after every result, including codes handled by super.
		pendingRequestGroup = -1;
		pendingRequestType = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Runs when coming back from the stopped state; only expandable lists are refreshed, based
		// on the manager's stored status.
		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Radio114678_PlaylistManager.readStatus(this);
			// EXPANDED re-expands from the resources, SAVED reloads the file with the one-day
			// limit, and any other status leaves the list as it is.
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			} else
			{
				if (status == PlaylistStatus.SAVED)
				{
					loadPlaylist(24 * 60 * 60 * 1000);
				}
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
		// Set during a configuration change and cleared again in onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The keys match the reads in onCreate; pendingItem is stored only while a lookup is under
		// way, so a recreated activity knows a dialog was showing.
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The live scroll offset is read only while the info dialog is open; otherwise no offset
		// is written and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null)
			{
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// The refresh and playlist flags are stored so the menu and onRestart behave the same
		// after recreation.
		outState.putBoolean("StartProgressWhenActionReady", progressRunning);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Get the player type preference.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to Audio Service.
		if (!serviceBound && !bindRequested)
		{
			// Binds once per start with the START action and the PLAYER_TYPE 3 extra; the reply
			// comes through audioConnection.
			bindRequested = true;

			Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only while its field is null, and onStop
		// unregisters and nulls it, so each start after a stop registers each receiver once.
		if (audioServiceReceiver == null)
		{
			// Filter for all audio service broadcasts that we need.
			IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
			// Five service actions with the default category feed AudioServiceReceiver.
			serviceFilter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
			serviceFilter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
			serviceFilter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Register our receiver for audio service broadcasts.
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			// We need notification when a "set as..." service is complete.
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}

		// Five manager actions feed PlaylistManagerReceiver.
		if (playlistManagerReceiver == null)
		{
			// Filter for all playlist manager broadcasts that we need to know about.
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev396765.app385832.Radio114678.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev396765.app385832.Radio114678.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev396765.app385832.Radio114678.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev396765.app385832.Radio114678.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev396765.app385832.Radio114678.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Register our receiver for playlist manager broadcasts.
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
			}
		}

		// Update play/pause button visibility and track title based on playback state.
		updatePlaybackUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Save the playlist if needed.
		if (playlistExpandable && !Radio114678_PlaylistManager.isSaving(this))
		{
			// The playlist is saved on every stop unless the manager is already saving.
			savePlaylist();
		}

		// Kill the Cache Sync task if it is running.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Disconnect from audio service.
		if (serviceBound || bindRequested)
		{
			// Unbinds when bound or when a bind is still pending; both flags are cleared so the
			// next onStart binds again.
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// Unwire the Audio Service event listeners.
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unwire the Ringtone receivers.
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Unwire the Playlist Manager event listeners.
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The blink and the progress updates restart when the service connects again.
		if (blinkTask != null)
		{
			// Blink and progress updates stop here; updatePlaybackUi and the service broadcasts
			// start them again.
			blinkTask.stop();
		}
		if (currentTimeView != null)
		{
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null)
		{
			seekBar.removeCallbacks(progressUpdater);
		}

		// Cached views are dropped so the next start looks them up again; a null trackTitleView
		// also makes updatePlaybackUi rewrite the title.
		trackTitleView = null;
		seekBar = null;

		// Stop showing progress for the refresh button.
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int fabSwatch, int titleSwatch)
	{
		// -1 means no swatch: the controls keep their background, and applyToolbarColors falls
		// back to the theme color when the title swatch is -1 as well.
		if (fabSwatch != -1)
		{
			swatchColor = fabSwatch;
			LinearLayout playerUi = (LinearLayout) findViewById(R.id.music_controls);
			if (playerUi != null)
			{
				playerUi.setBackgroundColor(swatchColor);
			}
		}
		applyToolbarColors(titleSwatch);
	}

	@Override
	protected void onUserLeaveHint()
	{
		// Nothing to do.
	}

	/**
	 * Set the content view to the layout for this activity.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Receiver for broadcast messages from the Set Ringtone Service.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{

		public void onReceive(Context context, Intent intent)
		{
			// Handles the RINGTONE_SET and ERROR broadcasts registered in onStart.
			String action = intent.getAction();
			if (!"com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev396765.app385832.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Receiver that ensures we get the playlist just loaded or expanded.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{

		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// LOADED and EXPANDED both adopt the manager's current playlist with repeat OFF and
			// the saved shuffle mode; LOADED also saves it and refreshes the player UI.
			if ("com.mivorio.dev396765.app385832.Radio114678.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Does the service play this playlist?
				boolean playing = true;
				// Decided before the list is replaced: true when a service exists and either has
				// no playlist or plays a list isSameAs the old one, false without a service.
				if (audioService == null ||
						audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
				{
					playing = false;
				}
				Playlist.RepeatMode oldMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();

				Playlist newList = Radio114678_PlaylistManager.getCurrentPlaylist();
				if (newList != null)
				{
					// The field is replaced before syncServicePlaylist, which compares the
					// service's list with this field.
					playlist = newList;
					playlist.repeatMode = oldMode;
					playlist.shuffleMode = shuffleMode;

					// Sync up the current track with the service.
					syncServicePlaylist(playlist);

					// Display the new list.
					refreshPlaylistView();

					// Save the playlist so the list will be up-to-date.
					savePlaylist();

					// Tell the service to use the new list.
					if (playing)
					{
						// syncServicePlaylist may already have handed the list over; this repeats
						// it when the service was playing the old list.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();
					// Restarts the blink for a paused track, as onServiceConnected does.
					if (audioService != null && isPlayingThisPlaylist())
					{
						AudioService.PlaybackState playState = audioService.getState();
						if (playState == AudioService.PlaybackState.Paused)
						{
							if (blinkTask != null)
							{
								blinkTask.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev396765.app385832.Radio114678.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Without a usable saved file the list is rebuilt from the resources, which also
				// shows refresh progress.
				expandPlaylist();
			} else if ("com.mivorio.dev396765.app385832.Radio114678.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Does the service play this playlist?
				boolean playing = true;
				if (audioService == null ||
						audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
				{
					playing = false;
				}
				Playlist.RepeatMode oldMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();

				Playlist newList = Radio114678_PlaylistManager.getCurrentPlaylist();
				if (newList != null)
				{
					playlist = newList;
					playlist.repeatMode = oldMode;
					playlist.shuffleMode = shuffleMode;

					// Sync up the current track with the service.
					syncServicePlaylist(playlist);

					// Display the new list.
					refreshPlaylistView();

					// Tell the service to use the new list.
					if (playing)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Progress hides even when the manager had no playlist to hand over.
				hideRefreshProgress();
			} else if ("com.mivorio.dev396765.app385832.Radio114678.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do.
			} else if ("com.mivorio.dev396765.app385832.Radio114678.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// The STATUS extra is a PlaylistStatus name; only ERROR_EXPANDING changes
					// anything, resetting the refresh item.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							// Change the Refresh button to the standard icon.
							hideRefreshProgress();
							break;
					}
				}
			}
		}
	}

	/**
	 * Receiver for broadcast messages from the Audio Cache Service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{

		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Receiver for broadcast messages from the Audio Service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{

		public void onReceive(Context context, Intent intent)
		{
			// Ignore it if the service isn't playing this playlist.
			String action = intent.getAction();
			// Broadcasts about another playlist, or arriving while no service is bound, are
			// dropped.
			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
				intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);

				// The STATE extra is an AudioService.PlaybackState name.
				switch (AudioService.PlaybackState.valueOf(stateString))
				{
					// Preparing shows the pause button early, stops the blink and resets the
					// position to 0.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayButtons(true);
						if (blinkTask != null && currentTimeView != null)
						{
							blinkTask.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// Set the initial position.
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");

						break;

					case Stopped:
						// Stopped looks the seek bar up lazily, resets the position, shows play,
						// and clears the title unless it already reads no_track.
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");

						updatePlayButtons(false);
						if (blinkTask != null && currentTimeView != null)
						{
							blinkTask.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}

						break;

					case Playing:
						// Playing goes through updatePlaybackUi, which restarts the progress
						// chain.
						updatePlaybackUi();
						updatePlayButtons(true);
						if (blinkTask != null && currentTimeView != null)
						{
							blinkTask.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						break;

					// Paused keeps the position and makes the time flash.
					case Paused:
						updatePlayButtons(false);
						if (blinkTask != null)
						{
							blinkTask.start();
						}

						break;

					default:
						break;

				}

				// Update the list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Rows are redrawn after each state change so they show the new state.
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action))
			{
				// Use seek bar if it's there.
				if (seekBar != null)
				{
					// The SEEK_POSITION extra defaults to 0 and is formatted the same way as in
					// progressUpdater.
					int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else
				{
					int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track; while stopped, a real title is blanked unless the
				// status already reads no_track.
				if (title == null || title.length() == 0)
				{
					title = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					// Ignore track title if we're stopped.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						title = "";
					}
				}
				setTrackTitle(title);
			} else if ("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing to do.
			} else if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action))
			{
				// Show error when it occurs.
				String msg = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
				if (msg != null)
				{
					// An error message replaces the title line; a missing message changes nothing.
					setTrackTitle(msg);
				}
			}
		}
	}

	/**
	 * A background task which syncs up the cache.
	 */
	final class CacheSyncTask extends AsyncTask
	{

		/**
		 * Must be set before execute, since doInBackground reads the playlist and both services
		 * through it without a check.
		 */
		Radio114678 radio;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Runs on a background thread and reconciles the cache service's records with the
			// playlist: download flags are matched to files on disk, queued downloads are
			// restarted and playback states updated. The returned flag tells onPostExecute whether
			// to redraw.
			Playlist currentPlaylist = radio.playlist;
			boolean changed = false;
			if (currentPlaylist != null && radio.audioCacheService != null)
			{
				// wifi holds NetworkState.isStorageReadable() and gates every file check;
				// allowBackgroundDownloads holds isConnected() and gates restarting queued
				// downloads.
				boolean wifi = NetworkState.isStorageReadable();
				boolean allowBackgroundDownloads = NetworkState.isConnected();

				if (radio.audioService != null)
				{
					// Figure out which track is the current track.
					boolean playing = radio.playlist.isSameAs(radio.audioService.getPlaylist());
					// When the service plays another list, playing is false, so PLAYING or
					// STREAMING records are stopped and no row is marked as current.
					AudioItem currentItem = playing ? radio.audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = radio.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem item = radio.playlist.getItem(i);
						if (item != null)
						{
							String filename = item.uri;
							boolean isCurrentTrack = item.isSameAs(currentItem);

							// Check to see if this file is in the cache.
							if (radio.audioCacheService.isDownloaded(filename))
							{
								CacheItem cacheItem = radio.audioCacheService.getCacheItem(filename);
								// A record flagged downloaded whose file is missing or unreadable
								// loses the flag; a record in DOWNLOADED state without the flag
								// gains it when the file exists and drops to NONE when it does
								// not.
								if (cacheItem.downloaded)
								{
									// Remove it if not there.
									if (!(wifi && radio.isCacheFileAvailable(cacheItem.fileName)))
									{
										radio.audioCacheService.setDownloaded(filename, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (wifi && radio.isCacheFileAvailable(cacheItem.fileName))
									{
										radio.audioCacheService.setDownloaded(filename, true);
									} else
									{
										radio.audioCacheService.setStatus(filename, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								// Restart queued downloads, and stop tracks that are no longer playing.
								CacheItem.CacheState state = cacheItem.state;
								if (allowBackgroundDownloads && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										radio.audioCacheService.downloadFile(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playing || !isCurrentTrack))
								{
									// A PLAYING or STREAMING record for any row that is not the
									// service's current track on this list becomes STOPPED.
									radio.audioCacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// Mark the current track as playing, streaming or paused.
							if (playing && isCurrentTrack)
							{
								CacheItem.CacheState newState;
								// The current track becomes STREAMING or PLAYING while playing and
								// PAUSED while paused; when stopped, continue leaves its record as
								// it is. This runs whether or not the file was in the cache.
								if (radio.audioService.isPlaying())
								{
									if (radio.audioService.isStreaming())
									{
										newState = CacheItem.CacheState.STREAMING;
									} else
									{
										newState = CacheItem.CacheState.PLAYING;
									}
								} else
								{
									if (!radio.audioService.isPaused())
									{
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								radio.audioCacheService.setStatus(filename, newState);
								changed = true;
							}
						}
					}
				} else
				{
					// Without a service only the file reconciliation runs; continue skips rows
					// that already agree, and any other downloaded row sets changed.
					int trackCount = radio.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem item = radio.playlist.getItem(i);
						if (item != null)
						{
							String filename = item.uri;
							if (radio.audioCacheService.isDownloaded(filename))
							{
								CacheItem cacheItem = radio.audioCacheService.getCacheItem(filename);
								if (cacheItem.downloaded)
								{
									if (wifi && radio.isCacheFileAvailable(cacheItem.fileName))
									{
										continue;
									}
									radio.audioCacheService.setDownloaded(filename, false);
								} else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (wifi && radio.isCacheFileAvailable(cacheItem.fileName))
									{
										radio.audioCacheService.setDownloaded(filename, true);
									} else
									{
										radio.audioCacheService.setStatus(filename, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (radio.playlist != null)
			{
				AudioCacheService service = radio.audioCacheService;
			}

			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// The Boolean from doInBackground is unboxed; a cancelled task or a missing recycler
			// skips the redraw.
			Boolean changed = (Boolean) result;

			// Show the updated download status for each row, if there was a change.
			if (!isCancelled() && changed && radio.recyclerView != null)
			{
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
